/*
 * Stand-in for the sign-in platform's factory of authentication methods for one account.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class AuthenticationMethodFactory {
    private final String mDirectedId;

    public AuthenticationMethodFactory(final Context context, final String directedId) {
        mDirectedId = directedId;
    }

    public AuthenticationMethod newAuthenticationMethod(final AuthenticationType type) {
        return new AuthenticationMethod(mDirectedId, type);
    }
}
