package com.amazon.socialplatform.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Utility class for obtaining device configuration details.
 */
public class DeviceConfiguration {

    /**
     * Checks if the hardware keyboard is available on the current device.
     *
     * @param ctx the context to be used
     * @return true if available, false otherwise (also when no context is given)
     */
    public static boolean isHardwareKeyboardAvailable(final Context ctx) {
        boolean res = false;
        if (ctx != null) {
            final Configuration configuration = ctx.getResources().getConfiguration();

            // KEYBOARD_NOKEYS and KEYBOARD_UNDEFINED both count as no keyboard, so only a reported
            // keyboard type such as QWERTY or 12-key gives true.
            res = configuration.keyboard != Configuration.KEYBOARD_NOKEYS &&
                    configuration.keyboard != Configuration.KEYBOARD_UNDEFINED;
        }
        return res;
    }
}
