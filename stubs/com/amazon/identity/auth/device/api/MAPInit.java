/*
 * Stand-in for the sign-in platform (MAP) initialisation. There is no sign-in service here, so
 * initialising only logs that it was done.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.util.Log;

public final class MAPInit {
    private static final String TAG = MAPInit.class.getName();
    private static MAPInit sInstance;

    private final Context mContext;

    private MAPInit(final Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized MAPInit getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new MAPInit(context);
        }
        return sInstance;
    }

    public void initialize() {
        Log.i(TAG, "MAP initialized for " + mContext.getPackageName());
    }
}
