/*
 * Stand-in for the device's demo-mode library. A device is in demo mode while Android's global
 * setting device_demo_mode is 1, so a run can turn it on; the warnings are the stand-in's own.
 */
package com.amazon.kor.demo.lib;

import android.content.Context;
import android.provider.Settings;

public class DemoManager {
    static final String DEMO_MODE_SETTING = "device_demo_mode";

    private final Context mContext;

    public DemoManager(final Context context) {
        mContext = context;
    }

    public boolean isDemo() {
        return Settings.Global.getInt(mContext.getContentResolver(), DEMO_MODE_SETTING, 0) == 1;
    }

    public String getDemoWarningString(final String key) {
        if ("feature_not_available".equals(key)) {
            return "This feature is not available on a demo device.";
        }
        return "Not available in demo mode.";
    }
}
