package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.Constants;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.snds.util.SNDSUtils;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.util.List;

import org.json.JSONException;

/**
 * Share task for posts to Facebook with photo content.
 *
 */
public class FacebookPhotoShareTask extends BaseFacebookShareTask {
    /**
     * Full class name, used as the log tag and returned by getLogTag.
     */
    private static String TAG = FacebookPhotoShareTask.class.getName();

    /**
     * Simple class name, so every counter in this task is grouped under one metric source.
     */
    private static String METRIC_SOURCE = FacebookPhotoShareTask.class.getSimpleName();

    /** The uri of the photo to be shared. */
    private final Uri mPhotoUri;
    /** The local id of the album to which to post the photo. */
    private final String mAlbumId;

    /**
     * Class is instantiated with relevant post information.
     * 
     * @param caller
     *            The calling context.
     * @param message
     *            The photo caption.
     * @param photoUri
     *            The uri of the photo.
     * @param placeId
     *            The place id associated with the post.
     * @param albumId
     *            The local album id of the album to which to post.
     * @param hereWithFriends
     *            The friends with whom the post is associated.
     * @param audience
     *            The privacy audience associated with the post.
     */
    public FacebookPhotoShareTask(
            Context caller,
            String message,
            Uri photoUri,
            String placeId,
            String albumId,
            List<BaseFacebookUser> hereWithFriends,
            String audience) {
        super(caller, message, placeId, hereWithFriends, audience);
        mPhotoUri = photoUri;
        mAlbumId = albumId;
    }

    /**
     * Any failure in the SNDS call leaves as an exception, so this method only ever returns an OK
     * result. The execute count goes up on every call, including repeated tries.
     */
    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteCount");

        // The URI's last path segment is sent as the file name. Uri returns null for it when the
        // path has no segments.
        getSNDSClient().makeSNDSFacebookPhotoPost(
                mCaller.getContentResolver(),
                mMessage,
                mPhotoUri.getLastPathSegment(),
                mPhotoUri,
                mAudience,
                mPlaceId,
                mAlbumId,
                mHereWithFriends);

        return new ShareResult();
    }

    /**
     * A null result counts as a failure. The duration is keyed by the photo's size, read again
     * through the content resolver at this point. The retries counter is only written when there
     * was at least one retry, so a first-try success adds no retries entry.
     */
    @Override
    protected void recordMetrics(ShareResult result, long startTime, int numRetries) {
        boolean success = result != null && result.getShareStatus() == ShareResult.ShareStatus.OK;

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_PhotoPost_Count");
        AmazonMetricsUtil.recordFacebookPhotoPostDuration(
                SNDSUtils.getFileSize(mCaller.getContentResolver(), mPhotoUri),
                startTime);
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "FB_PhotoPost_Retries", numRetries);
        }
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_PhotoPost_Success");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_PhotoPost_Failure");
        }

        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteSuccessCount");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteFailureCount");
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * Media posts use the shared media try count rather than the fixed three used for text shares.
     */
    @Override
    protected int getNumTries() {
        return Constants.NUM_MEDIA_POST_TRIES;
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Facebook photo share");
    }
}
