package com.amazon.socialplatform.utils;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.dcp.settings.SettingInteger;
import com.amazon.socialplatform.R;

/**
 * Provides a convenience layer for getting DCP settings in the case where a default value may
 * be required.  The default value must be stored in a resource.
 */
public class DCPSettingsHelper {

    /**
     * Name of the DCP setting to read; changing it reads a different setting, which then falls
     * back to the resource default.
     */
    private static final String KEY_FACEBOOK_MINIMUM_MILLISECONDS_BETWEEN_SUCCESSFUL_QUERIES = "FacebookMinimumMillisecondsBetweenSuccessfulQueries";

    public static int getFacebookMinMillisecondsBetweenSuccessfulQueries(final Context context) {
        final Resources resources = context.getResources();
        // A new SettingInteger is built on every call, so each call reads the value current at
        // that time.
        SettingInteger settingInteger = new SettingInteger(KEY_FACEBOOK_MINIMUM_MILLISECONDS_BETWEEN_SUCCESSFUL_QUERIES,
                resources.getInteger(R.integer.facebook_milliseconds_between_query_attempt));
        return settingInteger.getValue();
    }
}
