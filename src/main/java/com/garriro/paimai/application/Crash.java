package com.garriro.paimai.application;

import android.content.Context;
import android.util.Log;

import com.garriro.paimai.util.L;

/**
 * Uncaught-exception handler: logs the crash, then hands it on to the handler that was the
 * default before init (normally the system's, which ends the process).
 */
public class Crash implements Thread.UncaughtExceptionHandler {

    private static Crash instance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized Crash getInstance() {
        if (instance == null) {
            instance = new Crash();
        }
        return instance;
    }

    public void init(Context context) {
        // A second init must not make this handler its own successor.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        L.e("crash in thread [" + thread.getName() + "]\n" + Log.getStackTraceString(ex));
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
