/*
 * Sends a reader share to Facebook by posting a caller-supplied map of KCW parameters through the
 * KCW client, after tagging that map with target_networks set to facebook. The class fills in the
 * hooks of BaseSocialShareTask: the post itself, metrics keyed on the ShareResult status, a fixed
 * try count of three, the network display name and a log line.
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
 * Reader share task for posts to Facebook.
 *
 */
public class FacebookReaderShareTask extends BaseSocialShareTask {
    private static String TAG = FacebookReaderShareTask.class.getName();

    private static String METRIC_SOURCE = FacebookReaderShareTask.class.getSimpleName();

    /** KCW parameters included in the request. */
    private HashMap<String, String> mKcwParams;

    /**
     * Class is instantiated with relevant post information.
     * 
     * @param caller
     *            The calling context.
     * @param kcwParams
     *            The parameters to be sent with the KCW request.
     */
    public FacebookReaderShareTask(Context caller, HashMap<String, String> kcwParams) {
        this.mCaller = caller;
        this.mKcwParams = kcwParams;
        // This changes the caller's own map, not a copy, and overwrites any target_networks value
        // already in it; a null map throws NullPointerException here.
        mKcwParams.put("target_networks", "facebook");
    }

    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        AmazonMetricsUtil.recordCountIncrementByOne(
                METRIC_SOURCE,
                "FB_ReaderShareShareTaskExecuteCount");

        // Every key the caller put in the map goes into the request. A normal return yields an OK
        // result, and failures leave only as thrown exceptions.
        getKCWClient().makeKCWSharePost(mKcwParams);

        return new ShareResult();
    }

    @Override
    protected void recordMetrics(ShareResult result, long startTime, int numRetries) {
        // A null result counts as failure, as does any status other than OK.
        boolean success = result != null && result.getShareStatus() == ShareResult.ShareStatus.OK;

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_ReaderSharePost_Count");
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE, "FB_ReaderSharePostTimer", startTime);
        // With zero retries no retry count is recorded, so only runs that needed another try
        // appear in this metric.
        if (numRetries > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "FB_ReaderSharePost_Retries", numRetries);
        }
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_ReaderSharePost_Success");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_ReaderSharePost_Failure");
        }
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Facebook Reader share");
    }

    @Override
    protected ShareResult handleSpecificErrorCases(SocialNetworkException se) {
        // Returns null for every exception, so no reader-specific ShareResult is built here.
        return null;
    }

    @Override
    protected String getSocialNetworkName() {
        return mCaller.getString(R.string.facebook);
    }

    @Override
    protected int getNumTries() {
        return 3;
    }
}
