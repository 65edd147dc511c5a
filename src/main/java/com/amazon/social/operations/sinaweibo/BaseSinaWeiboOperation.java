/*
 * Supplies the Sina Weibo parts that the shared SNDS operation base asks for: the network type, a
 * federation context object typed for Sina Weibo that carries the app scope, and a post URL
 * rebuilt from the SNDS reply. The posting subclasses inherit all three.
 */
package com.amazon.social.operations.sinaweibo;

import android.content.Context;
import android.util.Log;

import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.social.operations.BaseSocialOperation;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common class shared by the Sina Weibo operations.
 */
public class BaseSinaWeiboOperation extends BaseSocialOperation {

	private static final String TAG = BaseSinaWeiboOperation.class.getName();

	public BaseSinaWeiboOperation(Context context) {
		super(context);
	}

	@Override
	protected SNDSConstants.SocialNetworkType getSocialNetworkType() {
		return SNDSConstants.SocialNetworkType.SINA_WEIBO;
	}

	@Override
	protected JSONObject getSocialNetworkContext() throws JSONException {
		JSONObject snContext = new JSONObject();
		snContext.put("__type", "com.amazon.identity.socialnetwork.common#SinaWeiboFederationContext");
		snContext.put("appScope", getAppScope());
		Log.d(TAG, "getSocialNetworkContext: " + snContext.toString());
		return snContext;
	}

	/**
	 * The reply carries Weibo's own answer as JSON text in output.data: the post's "idstr" and its
	 * author's "user.idstr".
	 */
	@Override
	public URL getPostUrlFromResponse(String responseBody) throws JSONException, MalformedURLException {
		// The data field is a string that holds JSON, so it is parsed a second time; a reply
		// without output or data throws JSONException.
		JSONObject postObj = new JSONObject(new JSONObject(responseBody).getJSONObject("output").getString("data"));
		String postId = postObj.isNull("idstr") ? "" : postObj.optString("idstr");
		JSONObject userObj = postObj.optJSONObject("user");
		// A missing or JSON-null id becomes "" rather than the text "null", so a reply of
		// {"idstr":"42"} with no user yields a URL whose path ends in "//42".
		String userId = (userObj == null || userObj.isNull("idstr")) ? "" : userObj.optString("idstr");
		Log.d(TAG, "Sina Weibo postId from snds response:" + postId);
		return new URL("http://weibo.com/" + userId + "/" + postId);
	}
}
