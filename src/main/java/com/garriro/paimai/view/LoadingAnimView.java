/*
 * Draws a looping four-dot loading bar. onLayout sizes the dots from the view size and places them
 * through initPosition. onDraw paints each dot as a filled circle, then updatePointPosition moves
 * the dots one step and schedules the next redraw after mRepeatInterval ms. Dot 0 grows and fades
 * in while dot 3 shrinks and fades out, and once dot 0 nears dot 1 all dots are reset, so the
 * cycle repeats.
 */
package com.garriro.paimai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garriro.paimai.R;

/**
 * 动画 加载条
 */
public class LoadingAnimView extends View {
    private int mWidth;
    private int mHeight;
    /**
     * A color resource id, not a color value. init resolves it once, so a later change only
     * reaches the paint in debug mode, where onDraw resolves it again for each dot.
     */
    public int mPointColor = R.color.color_green;
    private Paint mPaint;
    /**
     * 每次重绘的时间间隔
     */
    private int mRepeatInterval = 70;
    /**
     * 每轮动画分成的步数
     */
    private int repeatTimes = 6;
    /**
     * 每轮动画的移动距离
     */
    public int mTotalMoveLength;
    /**
     * 开始位置
     */
    public int mPointStartPosition;

    public float[] mPointPositions;
    public float[] mPointWidths;
    public float[] mPointAlphas;
    private int mPointMinWidth = 20;
    private int mPointWidth = 20;
    private int mPadding = 10;
    public int mPointCount = 4;

    public LoadingAnimView(Context context) {
        this(context, null);
    }

    public LoadingAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 是否显示debug模式
     */
    private boolean isDebug = false;

    /**
     * 初始化画笔
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(mPointColor));
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = getWidth();
        mHeight = getHeight();
        if (mWidth > 0 && mHeight > 0) {
            // Narrow views shrink the dot so that four dots plus padding fit; otherwise the dot
            // width comes from the height. Example: width 400 and height 40 give (400 - 20) / 4 =
            // 95, which is not below 20, so the width is 40 - 10 / 2 = 35.
            if (mWidth > mPadding * 2 && (mWidth - mPadding * 2) / mPointCount < mPointMinWidth) {
                mPointWidth = (mWidth - mPadding * 2) / mPointCount;
            } else {
                mPointWidth = mHeight - mPadding / 2;
            }
            mPointPositions = new float[mPointCount];
            mPointAlphas = new float[mPointCount];
            mPointWidths = new float[mPointCount];
            // With that example the start is (400 - 20 - 70) / 4 = 77 after int division, and the
            // same value is the distance dots 0 and 3 travel per cycle.
            mPointStartPosition = (mWidth - mPadding * 2 - mPointWidth * 2) / 4;
            mTotalMoveLength = mPointStartPosition;
            initPosition();
            mPaint.setStrokeWidth(mPointWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = mHeight / 2;
        for (int i = 0; i < mPointCount; i++) {
            if (isDebug) {
                mPaint.setColor(getResources().getColor(mPointColor));
            }
            float alpha = mPointAlphas[i];
            // Alphas drift outside 0..255 during a cycle, so they are clamped before the int cast
            // for setAlpha.
            if (mPointAlphas[i] > 255) {
                alpha = 255;
            } else if (mPointAlphas[i] < 0f) {
                alpha = 0f;
            }
            mPaint.setAlpha((int) alpha);
            canvas.drawCircle(mPointPositions[i],
                    centerY, mPointWidths[i] / 2, mPaint);
            if (isDebug) {
                mPaint.setColor(Color.BLACK);
                mPaint.setTextSize(mPointWidth / 2);
                canvas.drawText(String.valueOf(i), mPointPositions[i], centerY, mPaint);
            }
        }
//      每次刷新动画
        updatePointPosition();
    }

    /**
     * 初始化位置、透明度和大小
     */
    private void initPosition() {
        // Writes indices 0 to 3 only, so mPointCount must be at least 4. With the example the dots
        // start at 77, 159, 204 and 249.
        mPointPositions[0] = mPointStartPosition;
        mPointAlphas[0] = 25f;
        mPointWidths[0] = mPointWidth * 0.5f;
        mPointPositions[1] = mPointStartPosition + mTotalMoveLength + mPadding / 2;
        mPointAlphas[1] = 255f;
        mPointWidths[1] = mPointWidth * 1.0f;
        mPointPositions[2] = mPointPositions[1] + mPointWidth + mPadding;
        mPointAlphas[2] = 255f;
        mPointWidths[2] = mPointWidth * 1.0f;
        mPointPositions[3] = mPointPositions[2] + mPointWidth + mPadding;
        mPointAlphas[3] = 240f;
        mPointWidths[3] = mPointWidth * 0.95f;
    }

    /**
     * 每次重绘位置改变
     * 圆心的位置
     */
    private void updatePointPosition() {
        // These are int divisions. With the example, dots 0 and 3 move 77 / 6 = 12 px per step and
        // dots 1 and 2 move 35 / 6 = 5 px. Alpha 0 rises by 38 per step and alpha 3 drops by 40.
        mPointPositions[0] += mTotalMoveLength / repeatTimes;
        mPointAlphas[0] += 230 / repeatTimes;
        mPointWidths[0] += mPointWidth * 0.5 / repeatTimes;
        mPointPositions[3] += mTotalMoveLength / repeatTimes;
        mPointAlphas[3] -= 240 / repeatTimes;
        mPointWidths[3] -= mPointWidth * 0.5 / repeatTimes;
        mPointPositions[1] += mPointWidth / repeatTimes;
        mPointAlphas[1] -= 1;
        mPointPositions[2] += mPointWidth / repeatTimes;
//        如果 0 追到距离 1 不超过 mPointWidth 的位置, 重新开始
        if (mPointPositions[0] >= mPointPositions[1] - mPointWidth) {
            initPosition();
        }
        // Scheduling from onDraw keeps the loop running for as long as the view keeps being drawn.
        postInvalidateDelayed(mRepeatInterval);
    }
}
