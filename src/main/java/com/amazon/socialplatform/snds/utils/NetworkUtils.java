package com.amazon.socialplatform.snds.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Utilities for network-related calls.
 */
public class NetworkUtils {

    /**
     * Checks for internet connectivity.
     * @param context the Android context.
     * @return true if user has internet.
     */
    public static boolean hasConnection(final Context context) {
        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as a connection. No request is made to confirm that the
        // internet is actually reachable.
        return connManager.getActiveNetworkInfo() != null;
    }

}
