/*
 * Sends a reader share to Goodreads by posting the caller-supplied KCW parameter map through the
 * KCW client. Unlike the Facebook reader task, it adds no target network key, so the map is posted
 * exactly as the caller built it. The class fills in the BaseSocialShareTask hooks for posting,
 * metrics, a try count of three, the network name and logging.
 */
package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.socialplatform.R;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Reader share task for posts to Goodreads.
 *
 */
public class GoodreadsShareTask extends BaseSocialShareTask {
    private static final String TAG = GoodreadsShareTask.class.getName();

    private static final String METRIC_SOURCE = GoodreadsShareTask.class.getSimpleName();

    /** The parameters to be placed in the KCW request. */
    private HashMap<String, String> mKcwParams;

    /**
     * Class is instantiated with relevant post information.
     * 
     * @param context
     *            The calling context.
     * @param kcwParams
     *            The parameters to be included in the KCW request.
     */
    public GoodreadsShareTask(Context context, HashMap<String, String> kcwParams) {
        mCaller = context;
        // Only the reference is kept, so changes the caller makes to the map before the post runs
        // are included in the request.
        mKcwParams = kcwParams;
    }

    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "GR_ReaderShareShareTaskExecuteCount");

        // Any failure leaves as an exception; a normal return always yields an OK result.
        getKCWClient().makeKCWSharePost(mKcwParams);
        return new ShareResult();
    }

    @Override
    protected ShareResult handleSpecificErrorCases(SocialNetworkException se) {
        // Returns null for every exception, so no Goodreads-specific ShareResult is built here.
        return null;
    }

    @Override
    protected String getSocialNetworkName() {
        return mCaller.getString(R.string.goodreads);
    }

    @Override
    protected int getNumTries() {
        return 3;
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Goodreads share");
    }

    @Override
    protected void recordMetrics(ShareResult result, long startTime, int numRetries) {
        // A null result and any non-OK status both count as failure.
        boolean success = result != null && result.getShareStatus() == ShareResult.ShareStatus.OK;

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "GR_ReaderSharePost_Count");
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE, "GR_ReaderSharePostTimer", startTime);
        // Retries are recorded only when at least one extra try was needed.
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "GR_ReaderSharePost_Retries", numRetries);
        }
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "GR_ReaderSharePost_Success");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "GR_ReaderSharePost_Failure");
        }
    }
}
