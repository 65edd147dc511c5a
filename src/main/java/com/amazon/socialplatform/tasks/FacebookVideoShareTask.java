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
 * Share task for posts to Facebook with video content.
 *
 */
public class FacebookVideoShareTask extends BaseFacebookShareTask {
    /**
     * Full class name, used as the log tag and returned by getLogTag.
     */
    private static String TAG = FacebookVideoShareTask.class.getName();

    private static String METRIC_SOURCE = FacebookVideoShareTask.class.getSimpleName();

    /** The uri of the video to be shared. */
    private final Uri mVideoUri;

    /**
     * Class is instantiated with relevant post information.
     * 
     * @param caller
     *            The calling context.
     * @param message
     *            The video title.
     * @param videoUri
     *            The uri of the video.
     * @param placeId
     *            The place id associated with the post.
     * @param hereWithFriends
     *            The friends with whom the post is associated.
     * @param audience
     *            The privacy audience associated with the post.
     */
    public FacebookVideoShareTask(
            Context caller,
            String message,
            Uri videoUri,
            String placeId,
            List<BaseFacebookUser> hereWithFriends,
            String audience) {
        super(caller, message, placeId, hereWithFriends, audience);
        // The URI is not read here; it is resolved at post time and again when metrics are
        // recorded.
        mVideoUri = videoUri;
    }

    /**
     * The execute count goes up on every call, including repeated tries. Failures leave as
     * exceptions, so this method only ever returns an OK result.
     */
    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteCount");

        // No album id is sent, unlike photo shares. The URI's last path segment is the file name,
        // and Uri returns null for it when the path is empty.
        getSNDSClient().makeSNDSFacebookVideoPost(
                mCaller.getContentResolver(),
                mMessage,
                mVideoUri.getLastPathSegment(),
                mVideoUri,
                mAudience,
                mPlaceId,
                mHereWithFriends);

        return new ShareResult();
    }

    /**
     * A null result counts as a failure. The duration is keyed by the video's size, read through
     * the content resolver at this point. The retries counter is only written when at least one
     * retry happened.
     */
    @Override
    protected void recordMetrics(ShareResult result, long startTime, int numRetries) {
        boolean success = result != null && result.getShareStatus() == ShareResult.ShareStatus.OK;

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_Video_Post_Count");
        AmazonMetricsUtil.recordFacebookVideoPostDuration(
                SNDSUtils.getFileSize(mCaller.getContentResolver(), mVideoUri),
                startTime);
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "FB_Video_Post_Retries", numRetries);
        }
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_Video_Post_Success");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_Video_Post_Failure");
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
     * Video posts share the media try count with photo posts.
     */
    @Override
    protected int getNumTries() {
        return Constants.NUM_MEDIA_POST_TRIES;
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Facebook video share");
    }
}
