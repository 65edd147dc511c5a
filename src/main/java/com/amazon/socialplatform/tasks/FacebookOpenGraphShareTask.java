package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.util.List;

import org.json.JSONException;

/**
 * Task that performs a Facebook Open Graph post.
 */
public class FacebookOpenGraphShareTask extends BaseFacebookShareTask {
    private static final String METRIC_SOURCE = FacebookOpenGraphShareTask.class.getSimpleName();
    private static final String TAG = FacebookOpenGraphShareTask.class.getName();

    private final String mLinkUrl;
    private final String mCustomAction;
    private final String mObjectType;
    private final List<String> mUserPhotos;

    /**
     * Instantiates a FacebookOpenGraphShareTask
     *
     * @param ctx The Android context object.
     * @param linkUrl The Facebook link URL to share.
     * @param customAction The Facebook custom action to execute.
     * @param message The message to share.
     * @param placeId Facebook Place ID.
     * @param hereWithFriends Facebook users to tag in this post.
     * @param audience Facebook audience level that can see the post.
     */
    public FacebookOpenGraphShareTask(final Context ctx,
                                      final String linkUrl,
                                      final String customAction,
                                      final String objectType,
                                      final List<String> userPhotos,
                                      final String message,
                                      final String placeId,
                                      final List<BaseFacebookUser> hereWithFriends,
                                      final String audience) {
        super(ctx, message, placeId, hereWithFriends, audience);

        mLinkUrl = linkUrl;
        mCustomAction = customAction;
        mObjectType = objectType;
        mUserPhotos = userPhotos;
    }

    /**
     * Posts a link to Facebook.
     * @return ShareResult containing status of this operation.
     */
    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        // Runs once per try, not once per execute.
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_OpenGraphShareTaskExecuteCount");

        // One post per try, so a retry repeats the whole Open Graph post.
        getSNDSClient().makeSNDSFacebookOpenGraphPost(mLinkUrl, mCustomAction, mObjectType,
                mMessage, mAudience, mPlaceId, mHereWithFriends, mUserPhotos);

        return new ShareResult();
    }

    /**
     * Record metrics related to the status of the post.
     * @param result The ShareResult that indicates pass/failure of the share operation.
     * @param startTime The time when the share operation started.
     * @param numRetries Number of retries that were attempted.
     */
    @Override
    protected void recordMetrics(final ShareResult result, final long startTime, final int numRetries) {
        // Only OK counts as success; a null result counts as a failure.
        final boolean success = (result != null && result.getShareStatus() == ShareResult.ShareStatus.OK);

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_OpenGraphPost_Count");
        // startTime is the start of the last try, so the timer excludes earlier tries and retry
        // sleeps.
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE, "FB_OpenGraphPostTimer", startTime);
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "FB_OpenGraphPost_Retries", numRetries);
        }
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_OpenGraphPost_Success");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_OpenGraphPost_Failure");
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * Logs debug information about this task at the start of the share operation.
     */
    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Facebook OpenGraph share");
    }

    /**
     * Get number of times to try the client call. Facebook Open Graph posts are tried up to three times.
     * @return The number of tries.
     */
    @Override
    protected int getNumTries() {
        // With the inherited 500 ms sleep, a post that fails every try waits 1000 ms across the
        // two retries.
        return 3;
    }
}
