/*
 * Lazily creates one shared instance that holds the application context and reads the screen width
 * in pixels from its current display metrics.
 */
package com.garriro.paimai.view.timeselector.Utils;

import android.content.Context;

/**
 * Screen size in pixels, read from the application's current display metrics.
 */
public class ScreenUtil {
    private static ScreenUtil instance;
    private Context context;

    private ScreenUtil(Context context) {
        // Keeping the application context rather than the caller's keeps the shared instance from
        // holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static ScreenUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenUtil(context);
        }
        return instance;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
