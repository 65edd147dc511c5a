/*
 * Stand-in for the sign-in platform's store of social network link status: one flag per account
 * and network, kept in the app's private preferences.
 */
package com.amazon.identity.snds.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Link flags live only in this app's preferences, keyed by directed id and network; the
 * constructor's context is unused.
 */
public class SNDSClient {
    private static final String PREFERENCES = "DCPSocialNetworkLinkStatus";

    public SNDSClient(final Context context) {
    }

    public void setSocialNetworkAccountLinkStatus(final Context context, final String directedId,
            final SNDSConstants.SocialNetworkType socialNetworkType, final boolean isLinked) {
        preferences(context).edit().putBoolean(key(directedId, socialNetworkType), isLinked).commit();
    }

    public boolean isSocialNetworkAccountLinked(final Context context, final String directedId,
            final SNDSConstants.SocialNetworkType socialNetworkType) {
        return preferences(context).getBoolean(key(directedId, socialNetworkType), false);
    }

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String key(final String directedId, final SNDSConstants.SocialNetworkType type) {
        return directedId + "/" + type;
    }
}
