/*
 * Stand-in for the device platform's settings cache. It keeps the application context through
 * which settings are read from the device's global settings.
 */
package com.amazon.dcp.settings;

import android.content.Context;

public final class SettingsCache {
    private static Context sContext;

    private SettingsCache() {
    }

    public static void setContext(final Context context) {
        sContext = context.getApplicationContext();
    }

    static Context getContext() {
        return sContext;
    }
}
