/*
 * Fetches a Goodreads profile as JSON with an authenticated GET. The constructor takes the
 * Goodreads ID as a URI and keeps its last path segment as the profile ID; get formats both into
 * the request URL, reads the whole body as UTF-8 and parses it. Stream and connection are released
 * in a finally block whether or not the request succeeds.
 */
package com.amazon.social.kcw.operations;

import android.net.Uri;
import android.text.TextUtils;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.social.snds.util.SNDSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGoodreadsProfileOperation {
    private static final String GOODREADS_PROFILE_URL =
            "https://kca.amazon.com/kca/profile:goodreads/%s?viewer_uri=%s";

    private final String mProfileId;
    private final AuthenticationMethod mAuthenticationMethod;
    private final String mGoodreadsId;

    public GetGoodreadsProfileOperation(final AuthenticationMethod authenticationMethod,
            final String goodreadsId) {
        mAuthenticationMethod = authenticationMethod;
        mGoodreadsId = goodreadsId;
        // For an ID whose path is /user/show/42 the profile ID becomes 42; an ID with no path
        // segment yields null or empty and is rejected below, so every constructed instance has a
        // profile ID.
        final Uri profileUri = Uri.parse(mGoodreadsId);
        mProfileId = profileUri.getLastPathSegment();
        if (TextUtils.isEmpty(mProfileId)) {
            throw new IllegalArgumentException("Goodreads profile URI has invalid format, cannot determine profile ID.");
        }
    }

    /**
     * Never returns null: ret is set or an exception escapes. An error status makes getInputStream
     * throw IOException, and a body that is not JSON throws JSONException.
     */
    public JSONObject get() throws IOException, JSONException {
        JSONObject ret = null;
        HttpURLConnection conn = null;
        InputStream responseStream = null;
        try {
            conn = createAndPrepareConnection();
            conn.connect();
            responseStream = conn.getInputStream();
            final String profileJsonString = new String(SNDSUtils.readInputStream(responseStream),
                    "UTF-8");
            ret = new JSONObject(profileJsonString);
        }
        finally {
            SNDSUtils.closeQuietly(responseStream);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * The only point where a connection is opened; subclasses can override it to supply another
     * one.
     */
    protected HttpURLConnection openConnection(final URL url) throws IOException {
        return AuthenticatedURLConnection.openConnection(url, mAuthenticationMethod);
    }

    private HttpURLConnection createAndPrepareConnection() throws IOException {
        // The first placeholder takes the extracted profile ID and the second the full goodreadsId,
        // encoded as a query value.
        final String url = String.format(GOODREADS_PROFILE_URL, mProfileId, Uri.encode(mGoodreadsId));
        final URL kcwUrl = new URL(url);
        final HttpURLConnection conn = openConnection(kcwUrl);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        return conn;
    }
}
