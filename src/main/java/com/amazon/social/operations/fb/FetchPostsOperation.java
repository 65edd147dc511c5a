/*
 * Fetches pages of Facebook posts through the SNDS Graph proxy, either from one profile's posts
 * path or from the me/home feed, and turns each returned JSON entry into a FacebookPost. Both
 * public methods run the same steps: join the static field list, add paging parameters, send the
 * GET through the base class, unwrap the nested SNDS reply with parsePostList, then convert each
 * post. A post that fails to parse is counted as a metric and skipped. An empty reply yields null
 * rather than a list, and a reply with a missing layer throws JSONException.
 */
package com.amazon.social.operations.fb;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.snds.exceptions.SyncPageFailedException;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.FacebookPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation responsible for fetching posts from Facebook API.
 */
public class FetchPostsOperation extends BaseFacebookOperation {

	/** Logging tag */
	private final static String TAG = FetchPostsOperation.class.getName();

	/**
	 * Metrics source
	 */
	private static final String METRIC_SOURCE = FetchPostsOperation.class
			.getSimpleName();

	/** Basic post fields */
	private static final List<String> sStandardPostFields;
	static {
		// Built once when the class loads and only read afterwards; both fetch methods join it
		// into the fields parameter, so a name added here is requested by both.
		sStandardPostFields = initializePostFields();
	}

	/**
	 * Main constructor
	 *
	 * @param context
	 */
	public FetchPostsOperation(final Context context) {
		super(context);
	}


	/**
	 * Perform this operation
	 *
	 * @return List of FacebookPost, the results
	 *
	 * @throws JSONException
	 *
	 */
	public List<FacebookPost> fetchFacebookUserPosts(final String fbId, int offset, int limit)
			throws JSONException, SyncPageFailedException {
		// Replaced by null when SNDS returns an empty body, so callers must tell a failed fetch
		// (null) from an empty page (empty list).
		List<FacebookPost> result = new ArrayList<FacebookPost>();

		long now = System.nanoTime();
		String metricName = "GetPostsFromFacebookTimer";

		// Each name is followed by a comma, e.g. "id,from,...,status_type,". The list always holds
		// entries, so the deleteCharAt below always has a trailing comma to remove.
		StringBuffer fields = new StringBuffer();
		for (String field : sStandardPostFields) {
			fields.append(field).append(",");
		}
		// get rid of last character
		fields.deleteCharAt(fields.length() - 1);

		JSONObject parametersObj = new JSONObject();

		parametersObj.put("fields", fields);
		parametersObj.put("offset", Integer.toString(offset));
		parametersObj.put("limit", Integer.toString(limit));

		// An fbId of 123 gives the Graph path 123/posts; offset and limit go as decimal strings,
		// so offset 20 with limit 10 asks for the third page of ten.
		final String requestPath = fbId + "/" + "posts";
		final String response = makeSNDSFacebookGraphAPIGetRequest(requestPath,
				parametersObj);

		// An empty body returns null and skips the duration metric; a non-empty body that lacks
		// the expected layers instead throws out of parsePostList.
		if (TextUtils.isEmpty(response)) {
			Log.e(TAG, "Empty response from SNDS");
			result = null;
		} else {
			final JSONArray posts = parsePostList(response);

			Log.d(TAG, "getFacebookUserPosts FBid=" + fbId + ", offset="
					+ offset+", limit="+limit+" retrieved " + posts.length()
					+ " in the current pagination request.");

			// A JSONException for one entry is counted and logged, then the loop goes on, so a bad
			// post shortens the page instead of failing it.
			for (int i = 0; i < posts.length(); i++) {
				try {

					JSONObject postAsJSON = posts.getJSONObject(i);

					FacebookPost facebookPost = FacebookPost
							.valueOf(postAsJSON);

					result.add(facebookPost);
				} catch (JSONException e) {
					AmazonMetricsUtil.recordCount(METRIC_SOURCE,
							"GetPostsFromFacebookFailure", 1);
					Log.w(TAG,
							"Fail to parse one fetched post, continue with the next one",
							e);
				}
			}

			// Measured from the nanoTime start taken before the request, and recorded only when a
			// reply was parsed.
			AmazonMetricsUtil
					.recordDuration(METRIC_SOURCE, metricName, now);
		}

		return result;
	}


	/**
	 * Same steps as fetchFacebookUserPosts, but the request path is fixed to me/home, so no
	 * profile id is taken.
	 */
	public List<FacebookPost> fetchFacebookNewsfeedPosts(int offset, int limit)
		throws JSONException, SyncPageFailedException {

		List<FacebookPost> result = new ArrayList<FacebookPost>();

		long now = System.nanoTime();
		String metricName = "GetPostsFromFacebookTimer";

		StringBuffer fields = new StringBuffer();
		for (String field : sStandardPostFields) {
			fields.append(field).append(",");
		}
		// get rid of last character
		fields.deleteCharAt(fields.length() - 1);

		JSONObject parametersObj = new JSONObject();

		parametersObj.put("fields", fields);
		parametersObj.put("offset", Integer.toString(offset));
		parametersObj.put("limit", Integer.toString(limit));

		final String response = makeSNDSFacebookGraphAPIGetRequest("me/home", parametersObj);

		if (TextUtils.isEmpty(response)) {
			Log.e(TAG, "Empty response from SNDS");
			result = null;
		} else {
			final JSONArray posts = parsePostList(response);

			Log.d(TAG, "getFacebookNewsfeedPosts offset="
					+ offset+", limit="+limit+" retrieved " + posts.length()
					+ " in the current pagination request.");

			for (int i = 0; i < posts.length(); i++) {
				try {

					JSONObject postAsJSON = posts.getJSONObject(i);

					FacebookPost facebookPost = FacebookPost
							.valueOf(postAsJSON);

					result.add(facebookPost);
				} catch (JSONException e) {
					AmazonMetricsUtil.recordCount(METRIC_SOURCE,
							"GetPostsFromFacebookFailure", 1);
					Log.w(TAG,
							"Fail to parse one fetched post, continue with the next one",
							e);
				}
			}

			AmazonMetricsUtil
					.recordDuration(METRIC_SOURCE, metricName, now);
		}

		return result;
	}

    // throws a JSONException if either data or response parameters are empty
    private JSONArray parsePostList(String response) throws JSONException {
        // Unwraps two layers: the SNDS body holds a data object whose response value is a string
        // of Facebook JSON, and that JSON holds a data array of posts. A missing posts array also
        // throws, and none of these exceptions are caught by the fetch methods.
        JSONArray posts = null;

        JSONObject dataObj = new JSONObject(response).optJSONObject("data");
        if (dataObj == null) {
            Log.e(TAG, "Empty data JSON from SNDS");
            throw new JSONException("Missing expected 'data' object in SNDS response");
        } else {
	        final String fbResponseString = dataObj.optString("response");

	        if (TextUtils.isEmpty(fbResponseString)) {
	        	Log.e(TAG, "Empty response JSON from SNDS");
	        	throw new JSONException("Missing expected 'response' string in SNDS response");
	        } else {
		        // The response value is JSON text rather than a nested object, so it is parsed a
		        // second time here; malformed text throws JSONException.
		        JSONObject fbResponseObject = new JSONObject(fbResponseString);
		        posts = fbResponseObject.optJSONArray("data");

		        if (posts == null) {
		            throw new JSONException(
		                    "Missing expected 'data' key in friends list");
		        }
	        }
        }

        return posts;
    }

    /**
     * Lists the 23 Graph post fields requested on every fetch; the order only sets the order of
     * names in the joined string.
     */
    private static List<String> initializePostFields() {
        List<String> fields = new ArrayList<String>();
        fields.add("id");
        fields.add("from");
        fields.add("to");
        fields.add("message");
        fields.add("message_tags");
        fields.add("picture");
        fields.add("link");
        fields.add("name");
        fields.add("description");
        fields.add("caption");
        fields.add("source");
        fields.add("properties");
        fields.add("icon");
        fields.add("type");
        fields.add("place");
        fields.add("story");
        fields.add("story_tags");
        fields.add("with_tags");
        fields.add("object_id");
        fields.add("created_time");
        fields.add("updated_time");
        fields.add("shares");
        fields.add("status_type");
        return fields;
    }

}
