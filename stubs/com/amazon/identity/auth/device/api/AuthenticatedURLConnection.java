/*
 * Stand-in for the sign-in platform's signed connections: the URL's own connection, with an
 * Authorization header that names the account.
 */
package com.amazon.identity.auth.device.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AuthenticatedURLConnection {
    private AuthenticatedURLConnection() {
    }

    public static HttpURLConnection openConnection(final URL url, final AuthenticationMethod method)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        final String authorization = method.getAuthorization();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
    }
}
