/*
 * Posts a share as a UTF-8 form-encoded body to the share endpoint using device authentication.
 * The constructor initialises metrics and settings with the context, takes the current account's
 * directed ID and builds a device-authenticator method, which every connection from
 * createAndPrepareKCWConnection uses. post writes the body built by getHttpQuery, then treats any
 * status other than 200 as failure; status and I/O errors both end as SocialNetworkException, and
 * the connection is disconnected in every case.
 */
package com.amazon.social.kcw.operations;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dcp.settings.SettingsCache;
import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.kcw.KCWConstants;
import com.amazon.social.snds.util.AmazonMetricsUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class MakeKCWSocialPostOperation {
    private static final String TAG = MakeKCWSocialPostOperation.class.getName();

    protected Context mContext;
    protected AuthenticationMethod mDeviceAuth;


    /**
     * This setup runs once per instance, and KCWClient makes a new instance for each post.
     */
    public MakeKCWSocialPostOperation(final Context context) {
        mContext = context;
        AmazonMetricsUtil.init(mContext);
        SettingsCache.setContext(mContext);

        MAPAccountManager mapAccountManager = new MAPAccountManager(mContext);
        String directedId = mapAccountManager.getAccount();
        AuthenticationMethodFactory authMethodFactory = new AuthenticationMethodFactory(mContext, directedId);
        mDeviceAuth = authMethodFactory.newAuthenticationMethod(AuthenticationType.DeviceAuthenticator);
    }

    protected HttpURLConnection createAndPrepareKCWConnection() throws IOException {
        final URL kcwUrl = new URL(KCWConstants.KCW_SHARE_ENDPOINT);
        final HttpURLConnection conn = AuthenticatedURLConnection.openConnection(kcwUrl,mDeviceAuth);
        Log.d(TAG," KCW URL " + kcwUrl.toString());
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        return conn;
    }

    public boolean post(HashMap<String, String> params) throws SocialNetworkException {

        HttpURLConnection conn = null;

        try {
            conn= createAndPrepareKCWConnection();
            //builds form encoded string
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getHttpQuery(params));
            // Closing the writer flushes its buffer into the request body and closes the
            // underlying stream; without it the buffered text might never be sent.
            writer.close();

            // getOutputStream has already opened the connection, so HttpURLConnection ignores this
            // call.
            conn.connect();

            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "KCW Share response HTTP code: " + responseCode);
            // Only 200 counts as success, so 201 or 204 also fail, with the status code as the
            // exception's first argument.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new SocialNetworkException(Integer.toString(responseCode), null, "KCW Share " +
                        "error");
            }
        } catch (IOException exception) {
            Log.e(TAG, "Exception - " + exception);
            throw new SocialNetworkException(null, null, exception.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return true;
    }


    /**
     * Walks KCW_SHARE_PARAMS in order, so keys outside it are ignored and null or empty values are
     * skipped; name and value are URL-encoded as UTF-8 and joined with &. For key="a b", guid=""
     * and version="2" the result is key=a+b&version=2.
     */
    private String getHttpQuery(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        final StringBuilder urlParameters = new StringBuilder();
        for(String paramName : KCWConstants.KCW_SHARE_PARAMS) {
            String value = params.get(paramName);
            if (!TextUtils.isEmpty(value)) {
                urlParameters.append(URLEncoder.encode(paramName, "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(value, "UTF-8"))
                        .append("&");
            }
        }

        // Drops the trailing &; with no pairs the builder is empty and nothing is deleted.
        if (!urlParameters.toString().isEmpty()) {
            urlParameters.deleteCharAt(urlParameters.length() - 1);
        }

        return urlParameters.toString();
    }
}
