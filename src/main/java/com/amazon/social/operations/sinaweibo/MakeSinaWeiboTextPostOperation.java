package com.amazon.social.operations.sinaweibo;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation responsible for posting text to Sina Weibo through SNDS.
 */
public class MakeSinaWeiboTextPostOperation extends BaseSinaWeiboOperation {

	private static final String TAG = MakeSinaWeiboTextPostOperation.class.getName();

	public MakeSinaWeiboTextPostOperation(Context context) {
		super(context);
	}

	/**
	 * Publishes a status and returns a link to it, or null when the reply gives no usable URL.
	 */
	public URL makeSNDSSinaWeiboTextPost(final String status) throws SocialNetworkException, JSONException {
		JSONObject snRequest = new JSONObject();
		snRequest.put("__type", "com.amazon.identity.socialnetworkdataimportservice#SinaWeiboRequest");
		snRequest.put("resource", "statuses/update.json");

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
			Log.w(TAG, "Non-fatal MalformedURLException, post successful but cannot generate URL to it", urlEx);
		}
		return postUrl;
	}
}
