/*
 * Paints a filled circle behind the ImageView's own image, in the theme colour or a darker shade
 * while the view is pressed. The pressed shade is worked out once in the constructor. Each
 * drawable state change forces a redraw, so onDraw can choose the colour from isPressed.
 */
package com.garriro.paimai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garriro.paimai.R;

/**
 * A round image button: its image is drawn on a filled circle in the theme colour, which darkens
 * while pressed.
 */
public class CircleButton extends ImageView {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor;
    private int mPressedColor;

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mColor = getResources().getColor(R.color.color_theme);
        float[] hsv = new float[3];
        Color.colorToHSV(mColor, hsv);
        // Scaling only the HSV value by 0.8 darkens the colour but keeps its hue and saturation,
        // e.g. a value of 1.0 becomes 0.8; alpha is carried over separately.
        hsv[2] = hsv[2] * 0.8f;
        mPressedColor = Color.HSVToColor(Color.alpha(mColor), hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCirclePaint.setColor(isPressed() ? mPressedColor : mColor);
        // The circle fits the shorter side, so a 100x60 view gets a radius of 30 centred at (50,
        // 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCirclePaint);
        // super.onDraw runs after the circle so that the image is painted on top of it.
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without invalidate, pressing changes the state but the circle keeps its old colour until
        // some other redraw.
        invalidate();
    }
}
