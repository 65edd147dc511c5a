package com.amazon.social.operations.fb;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.operations.BaseSocialOperation;
import com.amazon.social.operations.MakeMediaPostOperation;
import com.amazon.social.snds.client.NetworkUtilities;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.snds.util.SNDSUtils;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFacebookOperation extends BaseSocialOperation {

    private static final String TAG = BaseFacebookOperation.class.getName();

    private static final String METRIC_SOURCE = BaseFacebookOperation.class.getSimpleName();
    /**
     * The value is inserted as is between single quotes, so "abc" becomes {'value':'abc'}.
     */
    private static final String PRIVACY_VALUE_FORMAT = "{'value':'%s'}";
    /**
     * Given a privacy setting value string, return a JSON representation of the 
     * given value string to be passed to Facebook
     * @param privacySettings - The privacy setting value string
     * @return - A JSON representation of the given privacy setting string
     */
    public static String createPrivacySettingsValue(String privacySettings) {
        // The result stays null for null or empty input, so callers get null rather than an empty
        // JSON string.
        String privacySettingsValue = null;
        if(!TextUtils.isEmpty(privacySettings)) {
            privacySettingsValue = String.format(PRIVACY_VALUE_FORMAT, privacySettings);
            Log.d(TAG, "Privacy settings value = " + privacySettingsValue);
        }
        else {
            Log.d(TAG, "Empty privacy settings");
        }
        return privacySettingsValue;
    }
    
    /**
     * @see com.amazon.social.operations.BaseSocialOperation#BaseSocialOperation(Context)
     */
    public BaseFacebookOperation(Context context) {
        super(context);
        
    }

    @Override
    public URL getPostUrlFromResponse(String responseString) throws JSONException, MalformedURLException {
        JSONObject response = new JSONObject(responseString); // Convert raw response string into JSON
        JSONObject output = response.getJSONObject("output");
        String postId = output.isNull("id") ? "" : output.optString("id");
        Log.d(TAG, "Facebook postId from snds response:" + postId);
        return new URL("http://www.facebook.com/" + postId);
    }

    /**
     * @return The {@code SocialNetworkType} supported by this {@code BaseFacebookOperation}
     *         instance
     */
    @Override
    protected SNDSConstants.SocialNetworkType getSocialNetworkType() {
        return SNDSConstants.SocialNetworkType.FACEBOOK;
    }

    /**
     * @return - A JSONObject of the social network context used for SNDS requests
     */
    @Override
    protected JSONObject getSocialNetworkContext() throws JSONException {
        JSONObject context = new JSONObject();
        // The "__type" string names the context type that SNDS expects and must match it exactly.
        context.put("__type", "com.amazon.identity.socialnetwork.common#FacebookFederationContext");
        context.put("appScope", getAppScope());
        Log.d(TAG, "getSocialNetworkContext: " + context.toString());
        return context;
    }

    /**
     * @return - A JSONObject representing the default post request
     */
    protected JSONObject getDefaultPostRequest() throws JSONException {
        return getCustomActionPostRequest("feed");
    }

    /**
     * @return - A JSONObject representing the default OG post request 
     */
    protected JSONObject getDefaultOGPostRequest() throws JSONException {
        return getCustomActionPostRequest("amazon_social:post");
    }

    /**
     * @return - A JSONObject representing the custom action post request type of
     *            the given customAction string
     */
    protected JSONObject getCustomActionPostRequest(String customAction) throws JSONException {
        JSONObject snRequest = new JSONObject();
        snRequest.put("__type", "com.amazon.identity.socialnetworkdataimportservice#FBGraphPublishRequest");
        // "me" targets the user whose token signs the request, and objectType carries the action,
        // such as "feed" or "amazon_social:post".
        snRequest.put("id", "me");
        snRequest.put("objectType", customAction);
        return snRequest;
    }
    
    /**
     * Make a Facebook request via the SNDS graph API with the given uri. The method only supports HTTP Get request,
     * you can't use it for http Post/Put/Delete request.
     */
    protected String makeSNDSFacebookGraphAPIGetRequest(String uri, JSONObject parameterJSON) {
        // This starts as null so that the finally block disconnects only when a connection was
        // actually created.
        HttpURLConnection conn = null;
        String responseData = null;
        try {
            JSONObject context = getSocialNetworkContext();
            JSONObject snRequest = new JSONObject();
            snRequest.put("__type", "com.amazon.identity.socialnetworkdataimportservice#FBGraphGetRequest");
            snRequest.put("path", uri);
            snRequest.put("parameters", parameterJSON);
            JSONObject snGraphGetRequestJSON = new JSONObject();
            snGraphGetRequestJSON.put("context", context);
            snGraphGetRequestJSON.put("snRequest", snRequest);
            String snGraphGetRequest = snGraphGetRequestJSON.toString();
            conn = createAndPrepareSNDSConnection();
            // Request properties must be set before getOutputStream(), because HttpURLConnection
            // rejects header changes once it is connected.
            conn.setRequestProperty(
                    "x-amz-target",
                    "com.amazon.identity.socialnetworkdataimportserviceexternal.SocialNetworkDataImportServiceExternal.getSocialNetworkData");
            conn.getOutputStream().write(snGraphGetRequest.getBytes());
            conn.getOutputStream().close();
            // The response body is decoded as UTF-8.
            responseData = new String(NetworkUtilities.readInputStream(conn.getInputStream()), "UTF-8");
        }
        catch (FileNotFoundException fnfe) {
            String error = "";
            AmazonMetricsUtil.recordException(METRIC_SOURCE, fnfe);
            try {
                error = new String(NetworkUtilities.readInputStream(conn.getErrorStream()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "Unable to make request : "+ error);
        }catch (Exception e) {
            AmazonMetricsUtil.recordException(METRIC_SOURCE, e);
            Log.d(TAG, "Exception ", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return responseData;
    }

    /**
     * Tags the friends in a photo or video post. Media tags are objects such as {"tag_uid": id},
     * unlike the plain id arrays used by text and Open Graph posts.
     */
    protected static void putMediaTags(final HashMap<String, String> parameters,
            final List<BaseFacebookUser> hereWithFriends) throws JSONException {
        if (hereWithFriends != null && hereWithFriends.size() > 0) {
            JSONArray withTags = new JSONArray();
            for (BaseFacebookUser friend : hereWithFriends) {
                JSONObject friendTag = new JSONObject();
                friendTag.put("tag_uid", friend.getId());
                withTags.put(friendTag);
            }
            parameters.put("tags", withTags.toString());
        }
    }

    protected String makeSNDSFacebookMediaPost(ContentResolver contentResolver, String fileName, Uri mediaUri, String audience,
            String placeId, @SuppressWarnings("rawtypes") HashMap parameters) throws SocialNetworkException {
        // This writes into the caller's map, so the same map comes back with is_explicit_share
        // and, when given, privacy and place added.
        parameters.put("is_explicit_share", "1");
        // Only add privacy if the input audience string is not empty
        if(!TextUtils.isEmpty(audience)) {
           // The audience is sent in its JSON form; for example, "abc" is sent as {'value':'abc'}.
           parameters.put("privacy", createPrivacySettingsValue(audience)); 
        }
        if(!TextUtils.isEmpty(placeId)) {
            parameters.put("place", placeId);
        }
        MakeMediaPostOperation mediaPost = new MakeMediaPostOperation(mContext, mOAuth,
                SNDSUtils.SNDS_EXTERNAL_FACEBOOK_STREAMING_URL, mDirectedId);
        return mediaPost.makeSNDSMediaPost(contentResolver, fileName, mediaUri, parameters);
    }
    
}
