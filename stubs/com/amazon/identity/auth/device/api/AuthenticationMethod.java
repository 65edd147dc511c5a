/*
 * Stand-in for the sign-in platform's authentication method: which account signs a request and
 * how. There are no real credentials here; the request only names the account.
 */
package com.amazon.identity.auth.device.api;

public class AuthenticationMethod {
    private final String mDirectedId;
    private final AuthenticationType mType;

    AuthenticationMethod(final String directedId, final AuthenticationType type) {
        mDirectedId = directedId;
        mType = type;
    }

    /** The value of the Authorization header, or null when there is no account. */
    String getAuthorization() {
        return mDirectedId == null ? null : mType + " " + mDirectedId;
    }
}
