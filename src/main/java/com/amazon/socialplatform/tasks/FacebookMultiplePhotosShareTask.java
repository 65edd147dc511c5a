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
 * Task that posts each photo of a list to Facebook as a separate photo post.
 */
public class FacebookMultiplePhotosShareTask extends BaseFacebookShareTask {
    private static final String TAG = FacebookMultiplePhotosShareTask.class.getName();
    private static final String METRIC_SOURCE = FacebookMultiplePhotosShareTask.class.getSimpleName();

    /**
     * Stored as given, without copying. An empty list posts nothing and still returns OK.
     */
    private final List<Uri> mMultiplePhotoUris;
    private final String mAlbumId;

    /**
     * Instantiates a FacebookMultiplePhotosShareTask
     *
     * @param ctx The Android context object.
     * @param message The message to share.
     * @param imageUris The List of URIs representing photos to share.
     * @param placeId Facebook Place ID.
     * @param albumId Facebook Album ID.
     * @param hereWithFriends Facebook users to tag in this post.
     * @param audience Facebook audience level that can see the post.
     */
    public FacebookMultiplePhotosShareTask(final Context ctx,
                                           final String message,
                                           final List<Uri> imageUris,
                                           final String placeId,
                                           final String albumId,
                                           final List<BaseFacebookUser> hereWithFriends,
                                           final String audience) {
        super(ctx, message, placeId, hereWithFriends, audience);

        mMultiplePhotoUris = imageUris;
        mAlbumId = albumId;
    }

    /**
     * Posts each photo to Facebook.
     * @return ShareResult containing status of this operation.
     */
    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        // Runs once per try, so three tries add three to this count.
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteCount");
        // All photos post within one try. A failure on any photo makes the retry start again from
        // the first photo, posting the earlier ones again.
        for (Uri uriPhoto : mMultiplePhotoUris) {
            final long startTime = System.nanoTime();
            // The last path segment of each URI is passed as the photo's name.
            getSNDSClient().makeSNDSFacebookPhotoPost(mCaller.getContentResolver(),
                    mMessage, uriPhoto.getLastPathSegment(), uriPhoto, mAudience, mPlaceId, mAlbumId, mHereWithFriends);
            // The file size is read only after the post returns. A post that throws skips this
            // duration metric.
            AmazonMetricsUtil.recordFacebookPhotoPostDuration(SNDSUtils.getFileSize(mCaller.getContentResolver(), uriPhoto), startTime);
        }

        return new ShareResult();
    }

    /**
     * Records application metrics.
     * @param result The ShareResult that indicates pass/failure of the share operation.
     * @param startTime The time when the photo post started.
     * @param numRetries Number of retries that were attempted.
     */
    @Override
    protected void recordMetrics(final ShareResult result, final long startTime, final int numRetries) {
        final boolean success = (result != null && result.getShareStatus() == ShareResult.ShareStatus.OK);

        // No duration is recorded here; per-photo durations are recorded as each photo posts.
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "FB_MultiPhotoPost_Retries", numRetries);
        }
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_MultiPhotoPost_Count");
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_MultiPhotoPost_Success");
            // Counted once per execute, while the execute count in performShareTask grows once per
            // try.
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteSuccessCount");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_MultiPhotoPost_Failure");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_FacebookShareTaskExecuteFailureCount");
        }
    }

    /**
     * Returns the appropriate logging tag for this task.
     * @return The name of this class.
     */
    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * Get number of times to retry client call in the event of failure.
     * @return The number of tries.
     */
    @Override
    protected int getNumTries() {
        return Constants.NUM_MEDIA_POST_TRIES;
    }

    /**
     * Logs debug information about this task at the start of the share operation.
     */
    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Facebook photo share");
    }
}
