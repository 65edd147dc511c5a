/*
 * Posts a photo with a caption to Twitter by first reading the photo from its content URI into a
 * byte array and then handing those bytes to the SNDS client. The bytes are cached in mPhotoBytes,
 * so later tries reuse them instead of reading the URI again, and recordMetrics uses their length
 * for the duration metric. A failed or empty read becomes an UNSUPPORTED_MEDIA_TYPE_ERROR result
 * rather than an exception, and the client is not called in that case.
 */
package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazon.social.exceptions.SNDSException;
import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.Constants;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Share task for posts to Twitter with photo content.
 *
 */
public class TwitterPhotoShareTask extends BaseTwitterShareTask {
    private static String TAG = TwitterPhotoShareTask.class.getName();

    private static String METRIC_SOURCE = TwitterPhotoShareTask.class.getSimpleName();

    /** The uri for the photo associated with the post. */
    private final Uri mPhotoUri;
    /** The photo in byte format. Retrieved lazily. */
    private byte[] mPhotoBytes;

    /**
     * Class is instantiated with relevant post information.
     * 
     * @param caller
     *            The calling context.
     * @param message
     *            The photo caption.
     * @param photoUri
     *            The uri for the photo.
     */
    public TwitterPhotoShareTask(Context caller, String message, Uri photoUri) {
        super(caller, message);
        mPhotoUri = photoUri;
    }

    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        try {
            mPhotoBytes = getPhotoBytes();
        } catch (IOException e) {
            Log.w(TAG, "Error reading photo data from uri");
            // The read failure is returned as a ShareResult with a new SNDSException, so the
            // caller sees a status rather than an IOException.
            return new ShareResult(ShareResult.ShareStatus.UNSUPPORTED_MEDIA_TYPE_ERROR, new SNDSException());
        }

        ShareResult result = null;
        // This covers the helper returning null without throwing; that case gets the same error
        // status as a read failure.
        if (mPhotoBytes != null) {
            getSNDSClient().makeSNDSTwitterPhotoPost(
                    mMessage,
                    mPhotoUri.getLastPathSegment(),
                    mPhotoBytes);

            result = new ShareResult();
        } else {
            Log.w(TAG, "Could not retrieve photo information from uri");
            result = new ShareResult(ShareResult.ShareStatus.UNSUPPORTED_MEDIA_TYPE_ERROR, new SNDSException());
        }

        return result;
    }

    @Override
    protected int getNumTries() {
        return Constants.NUM_MEDIA_POST_TRIES;
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Twitter photo share");
    }

    @Override
    protected void recordMetrics(ShareResult result, long startTime, int numRetries) {
        // Both a null result and any non-OK status count as failure, including the media-type
        // errors built in performShareTask.
        boolean success = result != null && result.getShareStatus() == ShareResult.ShareStatus.OK;

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "TW_PhotoPost_Count");
        // When no bytes were read, no duration is recorded. Otherwise the byte count keys the
        // duration, for example 300000 for a 300000-byte photo.
        if (mPhotoBytes != null) {
            AmazonMetricsUtil.recordTwitterPhotoPostDuration(mPhotoBytes.length, startTime);
        }
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "TW_PhotoPost_Retries", numRetries);
        }
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "TW_PhotoPost_Success");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "TW_TwitterShareTaskExecuteSuccessCount");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "TW_PhotoPost_Failure");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "TW_TwitterShareTaskExecuteFailureCount");
        }
    }

    /**
     * Method which retrieves photo bytes, lazily.
     * 
     * @return The photo's bytes.
     * @throws IOException
     *             Thrown when some failure occurs while reading from the uri.
     */
    private byte[] getPhotoBytes() throws IOException {
        // A read that threw leaves the field null, so the next call tries the URI again; a
        // successful read is never repeated.
        if (mPhotoBytes == null) {
            mPhotoBytes = SocialPlatformUtils.getPhotoBytes(
                    mCaller.getContentResolver(),
                    mPhotoUri,
                    2048);
        }

        return mPhotoBytes;
    }

}
