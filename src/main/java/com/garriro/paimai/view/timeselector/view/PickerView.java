package com.garriro.paimai.view.timeselector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of strings. The selected item is drawn large in the middle, its neighbours
 * smaller and fainter above and below. Dragging moves the wheel one item per item height; on
 * release the item in the middle becomes the selection and is reported to the listener (a tap
 * without a drag reports the current item again). With loop on, the list wraps around at both
 * ends; with loop off, the wheel stops at the first and last item. setSelected reports the item
 * it selects to the listener (AddressSelector relies on it to fill the city wheel); setData does
 * not.
 */
public class PickerView extends View {
    /**
     * Items drawn on each side of the selected one.
     */
    private static final int SIDE_COUNT = 3;

    private List<String> mDataList = new ArrayList<>();
    private int mCurrentSelected;
    private boolean loop = true;
    private onSelectListener mSelectListener;

    private Paint mPaint;
    private float mMaxTextSize;
    private float mMinTextSize;
    private float mItemHeight;
    private float mBackSpeed;
    private static final int MAX_ALPHA = 255;
    private static final int MIN_ALPHA = 100;

    private float mLastY;
    /**
     * How far the wheel is dragged off its rest position, in pixels (positive = downwards).
     */
    private float mMoveLen = 0;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        mItemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        mBackSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.parseColor("#333333"));
    }

    public interface onSelectListener {
        void onSelect(String text);
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Replaces the items (the list is copied) and selects the first one.
     */
    public void setData(List<String> datas) {
        mDataList = datas == null ? new ArrayList<String>() : new ArrayList<>(datas);
        mCurrentSelected = 0;
        mMoveLen = 0;
        invalidate();
    }

    /**
     * Selects the item at the given index and reports it; an index outside the list is ignored.
     */
    public void setSelected(int selected) {
        if (selected >= 0 && selected < mDataList.size()) {
            mCurrentSelected = selected;
            mMoveLen = 0;
            invalidate();
            performSelect();
        }
    }

    public void setIsLoop(boolean isLoop) {
        loop = isLoop;
        invalidate();
    }

    private void performSelect() {
        if (mSelectListener != null && !mDataList.isEmpty()) {
            mSelectListener.onSelect(mDataList.get(mCurrentSelected));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = mDataList.size();
        if (size == 0) {
            return;
        }
        int above = SIDE_COUNT;
        int below = SIDE_COUNT;
        if (loop) {
            // a short wrapped list draws each item once, e.g. 2 items: the other one below only
            above = Math.min(SIDE_COUNT, (size - 1) / 2);
            below = Math.min(SIDE_COUNT, size - 1 - above);
        }
        drawItem(canvas, 0);
        for (int i = 1; i <= above; i++) {
            drawItem(canvas, -i);
        }
        for (int i = 1; i <= below; i++) {
            drawItem(canvas, i);
        }
    }

    private void drawItem(Canvas canvas, int offset) {
        int size = mDataList.size();
        int index = mCurrentSelected + offset;
        if (loop) {
            index = ((index % size) + size) % size;
        } else if (index < 0 || index >= size) {
            return;
        }
        float centerY = getHeight() / 2f;
        float y = centerY + offset * mItemHeight + mMoveLen;
        // 1 in the middle, falling to 0 at SIDE_COUNT items away
        float distance = Math.abs(y - centerY) / (mItemHeight * SIDE_COUNT);
        float scale = Math.max(0f, 1f - distance * distance);
        mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * scale);
        mPaint.setAlpha((int) (MIN_ALPHA + (MAX_ALPHA - MIN_ALPHA) * scale));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float baseline = y - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(mDataList.get(index), getWidth() / 2f, baseline, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mBackRunnable);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                doMove(event.getY() - mLastY);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                post(mBackRunnable);
                performSelect();
                break;
        }
        return true;
    }

    /**
     * Moves the wheel by dy; each half item height crossed selects the neighbouring item.
     */
    private void doMove(float dy) {
        int size = mDataList.size();
        if (size == 0) {
            return;
        }
        mMoveLen += dy;
        // dragged down: the item above comes to the middle
        while (mMoveLen > mItemHeight / 2) {
            if (!loop && mCurrentSelected == 0) {
                mMoveLen = mItemHeight / 2;
                break;
            }
            mCurrentSelected = (mCurrentSelected - 1 + size) % size;
            mMoveLen -= mItemHeight;
        }
        // dragged up: the item below comes to the middle
        while (mMoveLen < -mItemHeight / 2) {
            if (!loop && mCurrentSelected == size - 1) {
                mMoveLen = -mItemHeight / 2;
                break;
            }
            mCurrentSelected = (mCurrentSelected + 1) % size;
            mMoveLen += mItemHeight;
        }
        invalidate();
    }

    /**
     * Slides the wheel back to rest after a release, a few pixels every 10 ms.
     */
    private final Runnable mBackRunnable = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(mMoveLen) <= mBackSpeed) {
                mMoveLen = 0;
                invalidate();
                return;
            }
            mMoveLen -= Math.signum(mMoveLen) * mBackSpeed;
            invalidate();
            postDelayed(this, 10);
        }
    };
}
