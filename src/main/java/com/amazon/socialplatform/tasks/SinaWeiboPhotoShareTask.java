/*
 * Posts a photo with a message to Sina Weibo through the SNDS client, which is given the caller's
 * content resolver to read the photo from its URI. Metrics record a count, a duration keyed by the
 * photo's file size, any retries, and success or failure. The base Sina Weibo share task holds the
 * context and the message.
 */
package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.Constants;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.snds.util.SNDSUtils;

import org.json.JSONException;

/**
 * Share task for posts to SinaWeibo with photo content.
 *
 */
public class SinaWeiboPhotoShareTask extends BaseSinaWeiboShareTask {
    private static String TAG = SinaWeiboPhotoShareTask.class.getName();

    private static String METRIC_SOURCE = SinaWeiboPhotoShareTask.class.getSimpleName();

    /** The uri of the photo to be shared. */
    private final Uri mPhotoUri;

    /**
     * Class is instantiated with relevant post information.
     * 
     * @param caller
     *            The calling context.
     * @param message
     *            The post message.
     * @param photoUri
     *            The uri of the photo.
     */
    public SinaWeiboPhotoShareTask(Context caller, String message, Uri photoUri) {
        super(caller, message);
        mPhotoUri = photoUri;
    }

    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        // The URI's last path segment is passed alongside the URI itself; Uri returns null for
        // that segment when the path is empty. A normal return yields an OK result.
        getSNDSClient().makeSNDSSinaWeiboPhotoPost(mCaller.getContentResolver(), mMessage, mPhotoUri.getLastPathSegment(), mPhotoUri);
        return new ShareResult();
    }

    @Override
    protected int getNumTries() {
        // Photo posts take their try count from the shared media constant rather than the fixed
        // three used by the text task.
        return Constants.NUM_MEDIA_POST_TRIES;
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "SinaWeibo photo share");
    }

    @Override
    protected void recordMetrics(ShareResult result, long startTime, int numRetries) {
        boolean success = result != null && result.getShareStatus() == ShareResult.ShareStatus.OK;

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_PhotoPost_Count");
        // The file size is looked up again through the content resolver at metric time, so it
        // reflects the file at that moment.
        AmazonMetricsUtil.recordSinaWeiboPhotoPostDuration(SNDSUtils.getFileSize(mCaller.getContentResolver(), mPhotoUri), startTime);
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "SW_PhotoPost_Retries", numRetries);
        }
        // Each outcome increments both the photo-post counter and the general Sina Weibo task
        // counter.
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_PhotoPost_Success");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_SinaWeiboShareTaskExecuteSuccessCount");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_PhotoPost_Failure");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_SinaWeiboShareTaskExecuteFailureCount");
        }
    }
}
