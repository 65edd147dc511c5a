/*
 * Publishes a plain Facebook text post through SNDS and returns the URL of the new post. The
 * method puts the message, explicit share flag and optional link, place, privacy and friend tags
 * into the base class's default post request. It wraps that request with the social network
 * context, sends it through makeSNDSTextPostOperation, then extracts the URL from the reply. A
 * reply whose URL cannot be built gives null instead of an error.
 */
package com.amazon.social.operations.fb;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation responsible for making text posts on Facebook.
 */
public class MakeFacebookTextPostOperation extends BaseFacebookOperation {

	/** Logging tag */
	private static final String TAG = MakeFacebookTextPostOperation.class
			.getName();

	/**
	 * Main constructor
	 * 
	 * @param context
	 */
	public MakeFacebookTextPostOperation(final Context context) {
		super(context);
	}

	public URL makeSNDSFacebookTextPost(final String msg, final String link,
			final String audience, final String placeId,
			final List<BaseFacebookUser> hereWithFriends)
			throws SocialNetworkException, JSONException {

		JSONObject context = getSocialNetworkContext();

		JSONObject snRequest = getDefaultPostRequest();

		JSONObject parametersObj = new JSONObject();

		// Always "1" on text posts; Open Graph posts carry their sharing flag under
		// fb:explicitly_shared instead.
		parametersObj.put("is_explicit_share", "1");

		if (!TextUtils.isEmpty(audience)) {
			parametersObj.put("privacy",
					createPrivacySettingsValue(audience));
		}

		// Set without a check, unlike the optional keys below; with org.json a null msg leaves no
		// message key, since put with null removes the name.
		parametersObj.put("message", msg);

		// Don't add a link if there isn't one
		if (!TextUtils.isEmpty(link)) {
			parametersObj.put("link", link);
		}

		if (!TextUtils.isEmpty(placeId)) {
			parametersObj.put("place", placeId);
		}

		// add herewith, or "tag" friends
		if (hereWithFriends != null && hereWithFriends.size() > 0) {
			JSONArray withTags = new JSONArray();
			for (BaseFacebookUser friend : hereWithFriends) {
				withTags.put(friend.getId());
			}

			// The ids go as the array's JSON text, e.g. ["1","2"], matching the Open Graph post.
			parametersObj.put("tags", withTags.toString());
		}

		snRequest.put("parameters", parametersObj);

		JSONObject root = new JSONObject();
		root.put("context", context);
		root.put("snRequest", snRequest);

		// Sends the whole root object; failures from the send surface here as the declared
		// exceptions, before any URL is parsed.
		final String response = makeSNDSTextPostOperation(root);
		URL url = null;

		try {
			url = getPostUrlFromResponse(response);
		} catch (MalformedURLException ex) {
			// non-fatal error, if the post succeeded but viewing URL cannot be
			// constructed
			Log.w(TAG,
					"Non-fatal MalformedURLException, post successful but cannot generate URL to it",
					ex);
			url = null;
		}

		return url;
	}
}
