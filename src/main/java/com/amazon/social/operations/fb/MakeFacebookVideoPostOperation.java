package com.amazon.social.operations.fb;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Operation responsible for making video posts on Facebook through SNDS.
 */
public class MakeFacebookVideoPostOperation extends BaseFacebookOperation {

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
        putMediaTags(parameters, hereWithFriends);

        return getPostUrlOrNull(makeSNDSFacebookMediaPost(resolver, fileName, data, audience, placeId, parameters));
    }
}
