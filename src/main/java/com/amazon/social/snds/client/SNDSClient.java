/*
 * Gives callers one method per SNDS task: Facebook, Twitter and Sina Weibo posts, Facebook album
 * and place lookups, and link checks for the three networks. Each method builds its operation from
 * the stored Context and returns that operation's result and exceptions unchanged. The client
 * holds no state of its own beyond the Context, so its calls need no order.
 */
package com.amazon.social.snds.client;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.operations.fb.BaseFacebookOperation;
import com.amazon.social.operations.fb.GetFacebookAlbumsOperation;
import com.amazon.social.operations.fb.GetFacebookLocationsOperation;
import com.amazon.social.operations.fb.MakeFacebookOpenGraphPostOperation;
import com.amazon.social.operations.fb.MakeFacebookPhotoPostOperation;
import com.amazon.social.operations.fb.MakeFacebookTextPostOperation;
import com.amazon.social.operations.fb.MakeFacebookVideoPostOperation;
import com.amazon.social.operations.sinaweibo.BaseSinaWeiboOperation;
import com.amazon.social.operations.sinaweibo.MakeSinaWeiboPhotoPostOperation;
import com.amazon.social.operations.sinaweibo.MakeSinaWeiboTextPostOperation;
import com.amazon.social.operations.twitter.BaseTwitterOperation;
import com.amazon.social.operations.twitter.MakeTwitterPhotoPostOperation;
import com.amazon.social.operations.twitter.MakeTwitterTextPostOperation;
import com.amazon.social.types.fb.Album;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.social.types.fb.FacebookPlace;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;

/**
 * Entry point of the social library: each call hands on to the operation that talks to SNDS.
 * A new operation is made per call, so each call reads the current account and endpoint.
 */
public class SNDSClient {

    /**
     * This is the only state kept; it is handed to every operation, which reads the account and
     * endpoint through it.
     */
    private final Context mContext;

    public SNDSClient(Context context) {
        mContext = context;
    }

    /**
     * Link, audience, place and friends may each be null; the tests post with all four null.
     */
    public URL makeSNDSFacebookTextPost(String message, String link, String audience, String placeId,
            List<BaseFacebookUser> hereWithFriends) throws SocialNetworkException, JSONException {
        return new MakeFacebookTextPostOperation(mContext).makeSNDSFacebookTextPost(message, link,
                audience, placeId, hereWithFriends);
    }

    /**
     * With an album id the upload goes to that album's photos, as "900002/photos" in the tests,
     * and the description is sent as the caption.
     */
    public URL makeSNDSFacebookPhotoPost(ContentResolver resolver, String description, String fileName,
            Uri photoUri, String audience, String placeId, String albumId,
            List<BaseFacebookUser> hereWithFriends) throws SocialNetworkException, JSONException {
        return new MakeFacebookPhotoPostOperation(mContext).makeSNDSFacebookPhotoPost(resolver,
                description, fileName, photoUri, audience, placeId, albumId, hereWithFriends);
    }

    /**
     * The operation posts to the user's videos, tags the given friends on the upload and returns
     * null when no URL can be built from the reply.
     */
    public URL makeSNDSFacebookVideoPost(ContentResolver resolver, String description, String fileName,
            Uri videoUri, String audience, String placeId, List<BaseFacebookUser> hereWithFriends)
            throws SocialNetworkException, JSONException {
        return new MakeFacebookVideoPostOperation(mContext).makeSNDSFacebookVideoPost(resolver,
                description, fileName, videoUri, audience, placeId, hereWithFriends);
    }

    public URL makeSNDSFacebookOpenGraphPost(String link, String customActionName, String objectType,
            String message, String audience, String placeId, List<BaseFacebookUser> hereWithFriends,
            List<String> userGeneratedImages) throws SocialNetworkException, JSONException {
        return new MakeFacebookOpenGraphPostOperation(mContext).makeSNDSFacebookOpenGraphPost(link,
                customActionName, objectType, message, audience, placeId, hereWithFriends,
                userGeneratedImages);
    }

    public URL makeSNDSTwitterTextPost(String status) throws SocialNetworkException, JSONException {
        return new MakeTwitterTextPostOperation(mContext).makeSNDSTwitterTextPost(status);
    }

    /**
     * Unlike the other photo posts, this takes the photo as bytes rather than a Uri; the tests
     * find the bytes Base64-encoded under media[] of a statuses/update_with_media.json request.
     */
    public URL makeSNDSTwitterPhotoPost(String status, String fileName, byte[] photo)
            throws SocialNetworkException, JSONException {
        return new MakeTwitterPhotoPostOperation(mContext).makeSNDSTwitterPhotoPost(status, fileName, photo);
    }

    public URL makeSNDSSinaWeiboTextPost(String status) throws SocialNetworkException, JSONException {
        return new MakeSinaWeiboTextPostOperation(mContext).makeSNDSSinaWeiboTextPost(status);
    }

    /**
     * Streams the photo through the Sina Weibo streaming URL with the status as its text, and
     * returns null when no post URL can be built.
     */
    public URL makeSNDSSinaWeiboPhotoPost(ContentResolver resolver, String status, String fileName,
            Uri photoUri) throws SocialNetworkException, JSONException {
        return new MakeSinaWeiboPhotoPostOperation(mContext).makeSNDSSinaWeiboPhotoPost(resolver, status,
                fileName, photoUri);
    }

    /**
     * Returns null rather than an empty list when SNDS answers with nothing, and throws
     * JSONException when the reply lacks its nested data.
     */
    public List<Album> getAlbums() throws JSONException {
        return new GetFacebookAlbumsOperation(mContext).getAlbums();
    }

    /**
     * Place lookups declare only JSONException, so SNDS refusals cannot reach callers as
     * SocialNetworkException.
     */
    public List<FacebookPlace> getPlacesNearLocation(Location location) throws JSONException {
        return new GetFacebookLocationsOperation(mContext).getPlacesNearLocation(location);
    }

    public List<FacebookPlace> getPlacesByName(Location location, String query) throws JSONException {
        return new GetFacebookLocationsOperation(mContext).getPlacesByName(location, query);
    }

    /**
     * Each link check asks the server afresh through a new base operation, so the tests see a
     * change on the server reflected at once.
     */
    public boolean isFacebookLinked() throws IOException, JSONException {
        return new BaseFacebookOperation(mContext).isSocialNetworkLinked();
    }

    public boolean isTwitterLinked() throws IOException, JSONException {
        return new BaseTwitterOperation(mContext).isSocialNetworkLinked();
    }

    public boolean isSinaWeiboLinked() throws IOException, JSONException {
        return new BaseSinaWeiboOperation(mContext).isSocialNetworkLinked();
    }
}
