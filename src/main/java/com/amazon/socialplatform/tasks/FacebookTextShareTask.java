package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.util.List;

import org.json.JSONException;

/**
 * Share task for posts to Facebook with text content.
 *
 */
public class FacebookTextShareTask extends BaseFacebookShareTask {
    /**
     * Full class name, used as the log tag and returned by getLogTag.
     */
    private static String TAG = FacebookTextShareTask.class.getName();

    private static String METRIC_SOURCE = FacebookTextShareTask.class.getSimpleName();

    /** The link (if any) to be shared. */
    private final String mLinkUrl;

    /**
     * Class is instantiated with relevant post information.
     * 
     * @param caller
     *            The calling context.
     * @param message
     *            The post message.
     * @param linkUrl
     *            The url of the article to be shared, if there is one.
     * @param placeId
     *            The place id associated with the post.
     * @param hereWithFriends
     *            The friends with whom the post is associated.
     * @param audience
     *            The privacy audience associated with the post.
     */
    public FacebookTextShareTask(
            Context caller,
            String message,
            String linkUrl,
            String placeId,
            List<BaseFacebookUser> hereWithFriends,
            String audience) {
        super(caller, message, placeId, hereWithFriends, audience);
        // The link is stored as given and passed to the SNDS call unchanged.
        mLinkUrl = linkUrl;
    }

    /**
     * The execute count goes up on every call. Failures leave as exceptions, so this method only
     * ever returns an OK result.
     */
    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteCount");

        // Unlike photo and video shares, this call needs no content resolver and no file name.
        getSNDSClient().makeSNDSFacebookTextPost(
                mMessage,
                mLinkUrl,
                mAudience,
                mPlaceId,
                mHereWithFriends);

        return new ShareResult();
    }

    /**
     * A null result counts as a failure. Text posts use a plain timer rather than a size-keyed
     * duration. The per-type and network-wide outcome counters are written in the same branch, so
     * they always move together.
     */
    @Override
    protected void recordMetrics(ShareResult result, long startTime, int numRetries) {
        boolean success = result != null && result.getShareStatus() == ShareResult.ShareStatus.OK;

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_TextPost_Count");
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE, "FB_TextPostTimer", startTime);
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "FB_TextPost_Retries", numRetries);
        }
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_TextPost_Success");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteSuccessCount");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_TextPost_Failure");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteFailureCount");
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * Fixed at three tries, fewer than media posts may use.
     */
    @Override
    protected int getNumTries() {
        return 3;
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Facebook text share");
    }
}
