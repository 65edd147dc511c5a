/*
 * Stand-in for the sign-in platform's token names.
 */
package com.amazon.identity.auth.device.api;

public final class TokenKeys {
    private TokenKeys() {
    }

    public static String getAccessTokenKeyForPackage(final String packageName) {
        return "access_token." + packageName;
    }
}
