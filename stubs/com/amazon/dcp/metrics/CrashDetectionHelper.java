/*
 * Stand-in for the device platform's crash detection library. It logs an uncaught exception
 * under the application's package and then hands it on to the handler that was there before.
 */
package com.amazon.dcp.metrics;

import android.app.Application;
import android.util.Log;

public final class CrashDetectionHelper {
    private static final String TAG = CrashDetectionHelper.class.getName();

    private CrashDetectionHelper() {
    }

    public static void setUpCrashDetection(final Application application) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final String packageName = application.getPackageName();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {
                Log.e(TAG, "Crash in " + packageName + " on thread " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
