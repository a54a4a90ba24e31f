/*
 * Stand-in for Crashlytics, a crash reporting service that is not rebuilt: the kit that
 * Fabric.with() starts. Here it only logs uncaught exceptions before the default handler runs.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public void start() {
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("Crashlytics", "Crash in " + thread.getName(), throwable);
                if (next != null) {
                    next.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
