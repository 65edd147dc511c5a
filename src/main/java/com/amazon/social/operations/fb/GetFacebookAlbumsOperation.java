package com.amazon.social.operations.fb;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.Album;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation responsible for fetching the user's albums from the Facebook API.
 */
public class GetFacebookAlbumsOperation extends BaseFacebookOperation {

    private static final String TAG = GetFacebookAlbumsOperation.class.getName();

    private static final String METRIC_SOURCE = GetFacebookAlbumsOperation.class.getSimpleName();

    public GetFacebookAlbumsOperation(final Context context) {
        super(context);
    }

    /**
     * Returns the user's albums, or null when SNDS gives nothing back. The reply is wrapped like
     * the places search: an outer "data" object whose "response" string holds Facebook's reply.
     */
    public List<Album> getAlbums() throws JSONException {
        long now = System.nanoTime();
        final String response = makeSNDSFacebookGraphAPIGetRequest("me/albums", new JSONObject());
        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "Empty response from SNDS");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_GetAlbums_Failure");
            return null;
        }

        String fbResponseString = new JSONObject(response).getJSONObject("data").getString("response");
        JSONArray albumsJSON = new JSONObject(fbResponseString).getJSONArray("data");
        List<Album> albums = new ArrayList<Album>();
        for (int i = 0; i < albumsJSON.length(); i++) {
            albums.add(Album.valueOf(albumsJSON.getJSONObject(i)));
        }

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_GetAlbums_Success");
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE, "FbGetAlbumsTimer", now);
        return albums;
    }
}
