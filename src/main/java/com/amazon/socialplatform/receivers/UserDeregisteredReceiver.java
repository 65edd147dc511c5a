/*
 * Clears the app's stored shared preferences whenever a broadcast reaches this receiver; it checks
 * neither the intent action nor its extras, so every delivered intent causes the clear.
 */
package com.amazon.socialplatform.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.socialplatform.helpers.SharedPreferenceUtil;

/**
 * Receiver that gets called after device deregisters. The shared preferences are cleared.
 */
public class UserDeregisteredReceiver extends BroadcastReceiver{
    public static final String TAG = UserDeregisteredReceiver.class.getName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "Clearing shared preferences");
        SharedPreferenceUtil.clearSharedPreference(context);
    }
}
