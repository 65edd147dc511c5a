/*
 * Stand-in for the device's parental controls. Device policy is on while Android's global setting
 * parental_controls_enabled is 1; a permission such as protect.socialnetworking is blocked while
 * the global setting of that name is 1. A run can set both.
 */
package com.amazon.android.settings;

import android.content.Context;
import android.provider.Settings;

public class GlobalControlSettingsProvider {
    static final String POLICY_SETTING = "parental_controls_enabled";

    private final Context mContext;

    public GlobalControlSettingsProvider(final Context context) {
        mContext = context;
    }

    public boolean isDevicePolicyEnabled() {
        return getPermissionValue(POLICY_SETTING);
    }

    public boolean getPermissionValue(final String permissionName) {
        return Settings.Global.getInt(mContext.getContentResolver(), permissionName, 0) == 1;
    }
}
