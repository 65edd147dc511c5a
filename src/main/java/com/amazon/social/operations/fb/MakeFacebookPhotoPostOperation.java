package com.amazon.social.operations.fb;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Operation responsible for making photo posts on Facebook through SNDS.
 */
public class MakeFacebookPhotoPostOperation extends BaseFacebookOperation {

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
        putMediaTags(parameters, hereWithFriends);

        // Audience and placeId are passed separately and are not placed in the parameters map.
        // The photo is already posted when the URL is built, so a bad URL only yields null.
        return getPostUrlOrNull(makeSNDSFacebookMediaPost(resolver, fileName, data, audience, placeId, parameters));
    }
}
