/*
 * A DraweeView that only passes on the three standard view constructors and adds no behavior of
 * its own.
 */
package com.photoselector.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.DraweeView;

public class GestureDrewView extends DraweeView {
    public GestureDrewView(Context context) {
        super(context);
    }

    public GestureDrewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureDrewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
