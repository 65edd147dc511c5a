/*
 * Stand-in for the device platform's integer setting: the value of the device's global setting
 * of that name, or the default when it is not set or the cache has no context yet.
 */
package com.amazon.dcp.settings;

import android.content.Context;
import android.provider.Settings;

public class SettingInteger {
    private final String mKey;
    private final int mDefaultValue;

    public SettingInteger(final String key, final int defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public int getValue() {
        final Context context = SettingsCache.getContext();
        if (context == null) {
            return mDefaultValue;
        }
        return Settings.Global.getInt(context.getContentResolver(), mKey, mDefaultValue);
    }
}
