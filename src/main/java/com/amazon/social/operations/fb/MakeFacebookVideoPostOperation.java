package com.amazon.social.operations.fb;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation responsible for making video posts on Facebook through SNDS.
 */
public class MakeFacebookVideoPostOperation extends BaseFacebookOperation {

    /** Logging tag */
    private static final String TAG = MakeFacebookVideoPostOperation.class.getName();

    public MakeFacebookVideoPostOperation(final Context context) {
        super(context);
    }

    /**
     * Uploads a video to the user's videos through SNDS.
     *
     * @return the URL of the new post, or null if it cannot be built
     */
    public URL makeSNDSFacebookVideoPost(ContentResolver resolver, String description, String fileName, Uri data,
            String audience, String placeId, List<BaseFacebookUser> hereWithFriends) throws JSONException,
            SocialNetworkException {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("path", "me/videos");
        parameters.put("description", description);

        if (hereWithFriends != null && hereWithFriends.size() > 0) {
            // Tagged the same way as photos: objects such as {"tag_uid": id}.
            JSONArray withTags = new JSONArray();
            for (BaseFacebookUser friend : hereWithFriends) {
                JSONObject friendTag = new JSONObject();
                friendTag.put("tag_uid", friend.getId());
                withTags.put(friendTag);
            }
            parameters.put("tags", withTags.toString());
        }

        final String response = makeSNDSFacebookMediaPost(resolver, fileName, data, audience, placeId, parameters);

        URL url = null;
        try {
            url = getPostUrlFromResponse(response);
        } catch (MalformedURLException ex) {
            // The video is already posted here, so a bad URL only yields null.
            Log.w(TAG, "Non-fatal MalformedURLException, post successful but cannot generate URL to it", ex);
        }
        return url;
    }
}
