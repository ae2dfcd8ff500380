/*
 * Keeps one shared handler for uncaught exceptions. Each init call records the given Activity's
 * class name and installs the handler if it is not already the default, saving the handler it
 * replaces. A crash is logged with the most recently recorded screen and then forwarded.
 */
package com.ixderex.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Logs an uncaught exception with the screen it happened on, then hands it to the previous handler. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String activityName = "";

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context app, Activity act) {
        activityName = act.getClass().getSimpleName();
        // Without this check, a second init would save this handler as its own predecessor, and
        // forwarding would call uncaughtException on itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "crash in " + activityName + " on " + thread.getName(), ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
