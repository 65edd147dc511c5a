/*
 * Publishes a Facebook Open Graph post through SNDS and returns the URL of the new post. The
 * method wraps the base class's social network context with a request object, either for a named
 * custom action or the default Open Graph one, whose parameters carry the link, sharing flags,
 * images, message, place, privacy and tagged friends. It POSTs the serialized JSON on a connection
 * from the base class and reads the reply. The URL is then taken from that reply, and a reply
 * whose URL cannot be built gives null. IO failures are converted to the exception type that the
 * method declares.
 */
package com.amazon.social.operations.fb;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.client.NetworkUtilities;
import com.amazon.social.snds.util.SNDSUtils;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation responsible for making open graph posts on Facebook.
 */
public class MakeFacebookOpenGraphPostOperation extends BaseFacebookOperation {

	/** Main constructor */
	public MakeFacebookOpenGraphPostOperation(final Context context) {
		super(context);
	}

	/** Logging tag */
	private static final String TAG = MakeFacebookOpenGraphPostOperation.class
			.getName();

	/**
	 * Publishes an Open Graph post through SNDS.
	 *
	 * @return the URL of the new post, or null if it cannot be built
	 */
	public URL makeSNDSFacebookOpenGraphPost(final String link,
			final String customActionName, final String objectType,
			final String message, final String audience, final String placeId,
			final List<BaseFacebookUser> hereWithFriends,
			final List<String> userGeneratedImages) throws JSONException,
			SocialNetworkException {

		final JSONObject context = getSocialNetworkContext();

		final JSONObject snRequest;

		// select which request to use
		if (!TextUtils.isEmpty(customActionName)) {
			// A non-empty action name chooses the custom action request; null or empty falls back
			// to the default Open Graph request.
			snRequest = getCustomActionPostRequest(customActionName);
		} else {
			snRequest = getDefaultOGPostRequest();
		}

		JSONObject parametersObj = new JSONObject();

		if (audience != null) {
			if (!TextUtils.isEmpty(audience)) {
				parametersObj
						.put("privacy", createPrivacySettingsValue(audience));
			}
		}

		// fall back to "object" if no object type is given
		String objectTypeKey = "object";
		// The object type becomes the parameter key itself, so objectType "article" with link L
		// puts article=L; without a type the key is "object".
		if (!TextUtils.isEmpty(objectType)) {
			objectTypeKey = objectType;
		} else {
			objectTypeKey = "object";
		}

		parametersObj.put(objectTypeKey, link);
		parametersObj.put("fb:explicitly_shared", "true");

		// add user provided images
		if (userGeneratedImages != null && userGeneratedImages.size() > 0) {
			Log.d(TAG,
					"user generated photos = "
							+ userGeneratedImages.toString());
			// Images get indexed keys: two images give image[0][url], image[0][user_generated],
			// image[1][url] and image[1][user_generated], each flag set to "true".
			for (int i = 0; i < userGeneratedImages.size(); i++) {
				parametersObj.put("image[" + i + "][url]",
						userGeneratedImages.get(i));
				parametersObj
						.put("image[" + i + "][user_generated]", "true");
			}
		}

		if (message != null) {
			if (!TextUtils.isEmpty(message)) {
				parametersObj.put("message", message);
			}
		}

		if (placeId != null) {
			if (!TextUtils.isEmpty(placeId)) {
				parametersObj.put("place", placeId);
			}
		}

		// add herewith, or "tag" friends
		if (hereWithFriends != null && hereWithFriends.size() > 0) {
			// Holds each friend's id in list order; the array is sent as its JSON text, not as a
			// nested array.
			JSONArray withTags = new JSONArray();
			for (BaseFacebookUser friend : hereWithFriends) {
				withTags.put(friend.getId());
			}

			Log.d(TAG, "herewith = " + withTags.toString());
			// for Open graph use tags.
			parametersObj.put("tags", withTags.toString());
		}

		snRequest.put("parameters", parametersObj);

		JSONObject root = new JSONObject();
		root.put("context", context);
		root.put("snRequest", snRequest);

		URL url = null;

		// Serialized once before the connection opens, so a JSONException from building the
		// request is thrown before any network work.
		String input = root.toString();

		HttpURLConnection conn = null;

		try {
			conn = createAndPrepareSNDSConnection();

			// Selects the SNDS operation invoked by this POST; the same connection setup serves
			// other operations under other targets.
			conn.setRequestProperty("x-amz-target",
					"SocialNetworkDataImportServiceExternal.publishSocialNetworkData");

			// The body is encoded with the platform default charset, while the reply is decoded as
			// UTF-8 below.
			conn.getOutputStream().write(input.getBytes());
			conn.getOutputStream().close();

			String response = new String(NetworkUtilities.readInputStream(conn
					.getInputStream()), "UTF-8");

			try {
				url = getPostUrlFromResponse(response);
			} catch (MalformedURLException ex) {
				// non-fatal error, if the post succeeded but viewing URL cannot
				// be constructed
				Log.w(TAG,
						"Non-fatal MalformedURLException, post successful but cannot generate URL to it",
						ex);
				url = null;
			}
		} catch (IOException ex) {
			// Any IOException, including one from reading an error reply, leaves as the exception
			// built by SNDSUtils from the connection and the cause.
			throw SNDSUtils.handleSNDSIOException(conn, ex);
		} finally {
			// Runs on success and failure alike, so the connection is released even when the
			// exception is rethrown.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return url;
	}
}
