package com.amazon.social.operations.fb;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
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
 * Operation responsible for making photo posts on Facebook through SNDS.
 */
public class MakeFacebookPhotoPostOperation extends BaseFacebookOperation {

    /** Logging tag */
    private static final String TAG = MakeFacebookPhotoPostOperation.class.getName();

    /**
     * Main constructor.
     * 
     * @param context
     */
    public MakeFacebookPhotoPostOperation(final Context context) {
        super(context);
    }
    
    /**
     * Publishes a photo post through SNDS.
     *
     * @return the URL of the new post, or null if it cannot be built
     */
    public URL makeSNDSFacebookPhotoPost(ContentResolver resolver, String description, String fileName, Uri data, 
            String audience, String placeId, String albumId, List<BaseFacebookUser> hereWithFriends) throws JSONException,
            SocialNetworkException {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // An empty or null albumId posts to "me/photos", otherwise to "<albumId>/photos".
        final String appendedAlbumId = TextUtils.isEmpty(albumId) ? "me" : albumId;

        final String photoPath = appendedAlbumId + "/" + "photos";

        parameters.put("path", photoPath);
        // Put even when description is null, because HashMap accepts null values.
        parameters.put("caption", description);

        if (hereWithFriends != null && hereWithFriends.size() > 0) {
            JSONArray withTags = new JSONArray();
            for (BaseFacebookUser friend : hereWithFriends) {
                // Photo tags are objects such as {"tag_uid": id}, unlike the plain id arrays used
                // by text and Open Graph posts.
                JSONObject friendTag = new JSONObject();
                friendTag.put("tag_uid", friend.getId());

                withTags.put(friendTag);
            }

            parameters.put("tags", withTags.toString());
        }


        // Audience and placeId are passed separately and are not placed in the parameters map.
        final String response = makeSNDSFacebookMediaPost(resolver, fileName, data, audience, placeId, parameters);
        
        URL url = null;

        try {
            // The photo is already posted here, so a bad URL only yields null.
            url = getPostUrlFromResponse(response);
        } catch (MalformedURLException ex) {
            // non-fatal error, if the post succeeded but viewing URL cannot be
            // constructed
            Log.w(
                    TAG,
                    "Non-fatal MalformedURLException, post successful but cannot generate URL to it",
                    ex);
            url = null;
        }
        
        return url;
    }
}
