/*
 * Base for operations that call the SNDS service for one social network. The constructor
 * initialises metrics and settings, reads the account's directed ID, builds an OAuth method and
 * resolves the SNDS endpoint; subclasses supply the network type, the request context and how to
 * read a post URL from a reply. isSocialNetworkLinked asks the service for connection status and
 * copies the answer into the local SNDSClient store, while makeSNDSStatusPost wraps a status in a
 * publish request sent through makeSNDSTextPostOperation. Both JSON calls share
 * createAndPrepareSNDSConnection and differ in their x-amz-target header and body.
 */
package com.amazon.social.operations;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dcp.settings.SettingsCache;
import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.snds.api.SNDSClient;
import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.client.NetworkUtilities;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.snds.util.SNDSUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSocialOperation {
    private static final String TAG = BaseSocialOperation.class.getName();
    private static final String METRIC_SOURCE = BaseSocialOperation.class.getSimpleName();
    protected String mDirectedId;
    protected Context mContext;
    protected URL mSNDSUrl;
    protected AuthenticationMethod mOAuth;

    public BaseSocialOperation(Context p_context) {
        mContext = p_context;
        AmazonMetricsUtil.init(mContext);
        SettingsCache.setContext(mContext);
        MAPAccountManager mapAccountManager = new MAPAccountManager(mContext);
        mDirectedId = mapAccountManager.getAccount();
        AuthenticationMethodFactory authMethodFactory = new AuthenticationMethodFactory(mContext, mDirectedId);
        mOAuth = authMethodFactory.newAuthenticationMethod(AuthenticationType.OAuth);
        try {
            // On a malformed endpoint the error is only logged and mSNDSUrl stays null, so the
            // constructor still completes.
            mSNDSUrl = SNDSUtils.getSNDSEndpoint(mContext, mDirectedId);
        } catch (MalformedURLException e) {
            Log.e(TAG, " Invalid SNDS URL");
        }
    }

    /**
     * Sends {"context": <subclass context>} as a getConnectionStatus call and returns the parsed
     * status after storing it locally. Any exception skips both the local update and the duration
     * metric.
     */
    public boolean isSocialNetworkLinked() throws IOException, JSONException {
        long startTime = System.nanoTime();
        HttpURLConnection conn = null;
        boolean status = false;

        try {
            final JSONObject context = getSocialNetworkContext();

            final JSONObject request = new JSONObject();
            request.put("context", context);

            conn = createAndPrepareSNDSConnection();
            conn.setRequestProperty("x-amz-target", "SocialNetworkDataImportServiceExternal.getConnectionStatus");

            final String data = request.toString();
            // HttpURLConnection hands back the same stream on each getOutputStream call, so the
            // next line closes the stream just written; on Android getBytes encodes as UTF-8,
            // matching the Content-Type.
            conn.getOutputStream().write(data.getBytes());
            conn.getOutputStream().close();
            Log.v(TAG, "Request sent.");

            final String rawResult = new String(NetworkUtilities.readInputStream(conn.getInputStream()), "UTF-8");
            status = parseLinkStatusResponse(rawResult);
            updateDCPLinkStatus(getSocialNetworkType(), status);
        } catch (FileNotFoundException exception) {
            // HttpURLConnection throws FileNotFoundException for statuses such as 404; the error
            // body is read only for the log and the original exception is rethrown.
            final String errResponse = new String(NetworkUtilities.readInputStream(conn.getErrorStream()), "UTF-8");
            Log.e(TAG, "Unable to make request : " + errResponse);
            throw exception;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        AmazonMetricsUtil.recordDuration(METRIC_SOURCE, "CheckSocialNetworkLinkStatusTimer",
                startTime);

        Log.d(TAG, "SocialNetwork link status is: " + status);
        return status;
    }

    /**
     * Builds a new object on each call, so a caller may add fields without affecting others.
     */
    protected static JSONObject getAppScope() throws JSONException {
        final JSONObject appScope = new JSONObject();
        appScope.put("app", "Kindle");
        appScope.put("domain", "amazon.com");
        return appScope;
    }

    /**
     * Sets the method and headers common to every JSON call; callers still add x-amz-target and
     * write the body before reading the response.
     */
    protected HttpURLConnection createAndPrepareSNDSConnection() throws IOException {
        final HttpURLConnection conn = AuthenticatedURLConnection.openConnection(mSNDSUrl, mOAuth);
        Log.d(TAG," SNDS URL " + mSNDSUrl.toString());
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("connection", "keep-alive");
        conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
        conn.setRequestProperty("accept", "application/json, text/javascript, */*");
        conn.setRequestProperty("content-encoding", "amz-1.0");
        return conn;
    }

    /**
     * getBoolean throws JSONException when isConnected or optIn is absent or cannot be read as a
     * boolean. The result is true only when both are true and no error_code key is present:
     * {"isConnected":true,"optIn":true,"error_code":"E"} gives false.
     */
    private boolean parseLinkStatusResponse(String rawResult) throws JSONException {
        boolean status = false;
        JSONObject result = new JSONObject(rawResult);
        boolean isConnected = result.getBoolean("isConnected");
        boolean isOptIn = result.getBoolean("optIn");
        boolean hasErrors = result.has("error_code");
        Log.d(TAG, "connection status is : " + isConnected);
        Log.d(TAG, "optIn status is : " + isOptIn);
        status = isConnected & isOptIn;
        if (hasErrors) {
            status = false;
        }
        return status;
    }

    // update DCP link status with social network Provider
    private void updateDCPLinkStatus(SNDSConstants.SocialNetworkType socialNetworkType,
                                     final boolean isLinked) throws JSONException {
        Log.i(TAG, "updateDCPLinkStatus socialNetworkType=" + socialNetworkType + ", status=" +
                isLinked);
        // Checks only for null, so an empty directed ID is still passed to SNDSClient, unlike
        // getDCPSocialNetworkLinkStatus, which tests for empty.
        if (mDirectedId == null) {
            Log.d(TAG, "No amazon account found.");
        } else {
            final SNDSClient dcpSNDSClient = new SNDSClient(mContext);
            dcpSNDSClient.setSocialNetworkAccountLinkStatus(mContext, mDirectedId,
                    socialNetworkType, isLinked);
        }
    }

    // get DCP link status
    public boolean getDCPSocialNetworkLinkStatus(SNDSConstants.SocialNetworkType socialNetworkType) throws JSONException{
        // Reads the link status from the local SNDSClient store without a network call, and
        // returns false when there is no account.
        Log.i(TAG, "getDCPLinkStatus socialNetworkType=" + socialNetworkType);
        boolean linked = false;
        if (TextUtils.isEmpty(mDirectedId)) {
            Log.d(TAG, "No amazon account found. directed id is null");
        } else {
            final SNDSClient dcpSNDSClient = new SNDSClient(mContext);
            linked = dcpSNDSClient.isSocialNetworkAccountLinked(mContext, mDirectedId,
                    socialNetworkType);
        }
        return linked;
    }

    /**
     * Passed to the local link-status store after every successful status check.
     */
    protected abstract SNDSConstants.SocialNetworkType getSocialNetworkType();

    /**
     * Placed under "context" in both the status request and the publish request.
     */
    protected abstract JSONObject getSocialNetworkContext() throws JSONException;

    /**
     * makeSNDSStatusPost reaches this through getPostUrlOrNull, which turns MalformedURLException
     * into null, while a JSONException still propagates.
     */
    public abstract URL getPostUrlFromResponse(String responseBody) throws JSONException, MalformedURLException;

    /**
     * The link to a post that is already made, or null when the reply gives no usable URL: the
     * post stands either way, so a MalformedURLException is only logged.
     */
    protected URL getPostUrlOrNull(final String responseBody) throws JSONException {
        try {
            return getPostUrlFromResponse(responseBody);
        } catch (MalformedURLException ex) {
            Log.w(TAG, "Non-fatal MalformedURLException, post successful but cannot generate URL to it", ex);
            return null;
        }
    }

    /**
     * Publishes a status, such as a tweet or a Weibo post, as the network's request type to its
     * resource, and returns a link to it, or null when the reply gives no usable URL.
     */
    protected URL makeSNDSStatusPost(final String requestType, final String resource, final String status)
            throws SocialNetworkException, JSONException {
        // The body sent has the shape {"context": ..., "snRequest": {"__type": requestType,
        // "resource": resource, "parameters": {"status": status}}}.
        JSONObject snRequest = new JSONObject();
        snRequest.put("__type", requestType);
        snRequest.put("resource", resource);

        JSONObject parametersObj = new JSONObject();
        parametersObj.put("status", status);
        snRequest.put("parameters", parametersObj);

        JSONObject requestBodyObj = new JSONObject();
        requestBodyObj.put("context", getSocialNetworkContext());
        requestBodyObj.put("snRequest", snRequest);

        return getPostUrlOrNull(makeSNDSTextPostOperation(requestBodyObj));
    }

    /**
     * Sends a JSON body as a publishSocialNetworkData call and returns the raw response text. An
     * I/O failure is turned into a SocialNetworkException by SNDSUtils.handleSNDSIOException,
     * which also receives the connection, and the connection is disconnected in every case.
     */
    public String makeSNDSTextPostOperation(final JSONObject data) throws SocialNetworkException {
        HttpURLConnection conn = null;
        String finalResult = null;

        try {
            conn = createAndPrepareSNDSConnection();
            //builds json string
            final String jsonData = data.toString();

            conn.setRequestProperty("x-amz-target", "SocialNetworkDataImportServiceExternal" +
                    ".publishSocialNetworkData");
            conn.getOutputStream().write(jsonData.getBytes());
            conn.getOutputStream().close();
            finalResult = new String(NetworkUtilities.readInputStream(conn.getInputStream()), "UTF-8");

            // Finally check the response code
            conn.getResponseCode();

        } catch (IOException exception) {
            throw SNDSUtils.handleSNDSIOException(conn, exception);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return finalResult;
    }
}
