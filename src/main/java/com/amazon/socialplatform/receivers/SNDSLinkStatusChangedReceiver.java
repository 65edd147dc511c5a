package com.amazon.socialplatform.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.socialplatform.helpers.SharedPreferenceUtil;

/**
 * SNDS link status detection receiver. When SNDS reports that it is no longer linked,
 * {@link SNDSLinkStatusChangedReceiver#SNDSUnlinkDetected} is set to true and the shared preferences are cleared.
 * Action: com.amazon.dcp.snds.action.SNDS.link_status.changed
 */
public class SNDSLinkStatusChangedReceiver extends BroadcastReceiver{

    private static final String TAG =  SNDSLinkStatusChangedReceiver.class.getSimpleName();

    private static final String SNDS_LINK_STATUS_CHANGED_INTENT_ACTION = "com.amazon.dcp.snds.action.SNDS.link_status.changed";

    /**
     * This receiver only ever sets the flag to true, on an unlink report. Nothing here resets it
     * when a later intent reports the device as linked.
     */
    public static boolean SNDSUnlinkDetected = false;


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Intents with any other action are ignored and leave the preferences untouched.
        if (SNDS_LINK_STATUS_CHANGED_INTENT_ACTION.equals(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            // Bundle.getBoolean returns false when the key is missing, so an intent without
            // "SNDS.is.linked" is treated as an unlink.
            final boolean isLinked = extras.getBoolean("SNDS.is.linked");
            Log.d(TAG, "Receive link status change: isLinked = " + isLinked);
            if (!isLinked) {
                //Here we see that SNDS is no longer linked. Flag the unlink and clear the stored preferences.
                SNDSUnlinkDetected = true;
                SharedPreferenceUtil.clearSharedPreference(context);
            }
        }
    }
}
