/*
 * Supplies the Twitter-specific pieces that the shared social-operation base class asks for: the
 * network type, the JSON federation context placed in request bodies, and the parsing of a publish
 * response into a link to the created post. The context carries a fixed app name plus the scope
 * returned by the inherited getAppScope, and subclasses such as the photo post send it with their
 * requests.
 */
package com.amazon.social.operations.twitter;

import android.content.Context;
import android.util.Log;

import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.social.operations.BaseSocialOperation;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common class shared by Twitter operation related implementations
 */

public class BaseTwitterOperation extends BaseSocialOperation {
	private static final String TAG = BaseTwitterOperation.class.getName();
	private static final String METRIC_SOURCE = BaseTwitterOperation.class.getSimpleName();

	public BaseTwitterOperation(Context context) {
		super(context);
	}

	@Override
	protected SNDSConstants.SocialNetworkType getSocialNetworkType() {
		return SNDSConstants.SocialNetworkType.TWITTER;
	}

	@Override
	protected JSONObject getSocialNetworkContext() throws JSONException {
		JSONObject snContext = new JSONObject();
		snContext.put("__type", "com.amazon.identity.socialnetwork.common#TwitterFederationContext");
		snContext.put("twitterAppName", "Kindle");
		snContext.put("appScope", getAppScope());
        Log.d(TAG, "getSocialNetworkContext: " + snContext.toString());
		return snContext;
	}

	@Override
	public URL getPostUrlFromResponse(String responseBody) throws JSONException, MalformedURLException {
		// The response nests the tweet as a JSON string under output.data, so it is parsed twice.
		// A null or missing screen_name or id_str leaves that part of the link empty; for example,
		// user alice and id 42 give a URL ending in /alice/status/42.
		JSONObject responseObj = new JSONObject(responseBody);
		String postUrl = null;
		String postJsonString = responseObj.getJSONObject("output").optString("data");
		JSONObject postObj = new JSONObject(postJsonString);
		JSONObject userObj = postObj.optJSONObject("user");
		String userName = "";
		if(!userObj.isNull("screen_name")){
			userName = userObj.optString("screen_name");
		}
		String postId = "";
		if(!postObj.isNull("id_str")){
		    postId = postObj.optString("id_str");
	    }
		Log.d(TAG, "Twitter postId from snds response:" + postId);
		postUrl = "http://www.twitter.com/" + userName + "/status/" + postId;
		return new URL(postUrl);
	}
}
