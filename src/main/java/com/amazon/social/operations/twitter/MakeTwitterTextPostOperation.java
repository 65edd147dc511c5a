package com.amazon.social.operations.twitter;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.Constants;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation responsible for posting a text tweet through SNDS.
 */
public class MakeTwitterTextPostOperation extends BaseTwitterOperation {

    private static final String TAG = MakeTwitterTextPostOperation.class.getName();

    public MakeTwitterTextPostOperation(Context context) {
        super(context);
    }

    /**
     * Publishes a tweet and returns a link to it, or null when the reply gives no usable URL.
     */
    public URL makeSNDSTwitterTextPost(final String status) throws SocialNetworkException, JSONException {
        JSONObject snRequest = new JSONObject();
        snRequest.put("__type", "com.amazon.identity.socialnetworkdataimportservice#TwitterRequest");
        snRequest.put("resource", Constants.TWITTER_RESOURCE_STATUS_UPDATE);

        JSONObject parametersObj = new JSONObject();
        parametersObj.put("status", status);
        snRequest.put("parameters", parametersObj);

        JSONObject requestBodyObj = new JSONObject();
        requestBodyObj.put("context", getSocialNetworkContext());
        requestBodyObj.put("snRequest", snRequest);

        final String response = makeSNDSTextPostOperation(requestBodyObj);
        URL postUrl = null;
        try {
            postUrl = getPostUrlFromResponse(response);
        } catch (MalformedURLException urlEx) {
            // No need to rethrow exception from here as network call is successful.
            Log.w(TAG, "Non-fatal MalformedURLException, post successful but cannot generate URL to it", urlEx);
        }
        return postUrl;
    }
}
