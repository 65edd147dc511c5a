/*
 * Stand-in for the sign-in platform's tokens. There are no credentials here: the access token of
 * an account names the token key and the account, and an unregistered device has none.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class TokenManagement {
    public TokenManagement(final Context context) {
    }

    public String getValue(final String directedId, final String key, final Bundle options,
            final long timeoutMillis)
            throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
        if (directedId == null) {
            throw new MAPCallbackErrorException("No registered account");
        }
        return key + ":" + directedId;
    }
}
