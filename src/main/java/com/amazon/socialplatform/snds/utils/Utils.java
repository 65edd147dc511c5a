package com.amazon.socialplatform.snds.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.amazon.socialplatform.ActivityConstants;
import com.amazon.socialplatform.R;

/**
 * Helpers for the SNDS endpoint the device is set to.
 */
public final class Utils {
    private static final String TAG = Utils.class.getName();

    private Utils() {
    }

    /**
     * @param sndsEndpoint the SNDS endpoint host, may be null.
     * @return true if the endpoint is the China SNDS endpoint.
     */
    public static boolean isSNDSEndpointChina(final String sndsEndpoint) {
        return ActivityConstants.SNDS_ENDPOINT_CN.equals(sndsEndpoint);
    }

    /**
     * Tells the user that the social network cannot be used where the device is registered; the
     * activity finishes when the dialog goes away.
     */
    public static void socialNetworkDisallowedDialogHandler(final Activity activity) {
        Log.i(TAG, "Social network not allowed for this endpoint");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.restricted_socialnetwork_error_title)
                .setMessage(R.string.sn_blocked_in_location)
                .setPositiveButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        activity.finish();
                    }
                })
                .show();
    }
}
