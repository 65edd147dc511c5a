/*
 * Posts a text-only message to Sina Weibo through the SNDS client and records count, duration,
 * retry and outcome metrics. The base Sina Weibo share task holds the context and message; this
 * class adds the post call, a try count of three and a log line.
 */
package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.util.AmazonMetricsUtil;

import org.json.JSONException;

/**
 * Share task for posts to SinaWeibo with text content.
 *
 */
public class SinaWeiboTextShareTask extends BaseSinaWeiboShareTask {
    private static String TAG = SinaWeiboTextShareTask.class.getName();

    private static String METRIC_SOURCE = SinaWeiboTextShareTask.class.getSimpleName();

    /**
     * Class is instantiated with relevant post information.
     * 
     * @param caller
     *            The calling context.
     * @param message
     *            The post message.
     */
    public SinaWeiboTextShareTask(Context caller, String message) {
        super(caller, message);
    }

    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        // Only the message goes into the request. A normal return yields an OK result, and
        // failures leave as exceptions.
        getSNDSClient().makeSNDSSinaWeiboTextPost(mMessage);
        return new ShareResult();
    }

    @Override
    protected int getNumTries() {
        return 3;
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "SinaWeibo text share");
    }

    @Override
    protected void recordMetrics(ShareResult result, long startTime, int numRetries) {
        // A null result is treated as a failure, like any non-OK status.
        boolean success = result != null && result.getShareStatus() == ShareResult.ShareStatus.OK;

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_TextPost_Count");
        // The duration is measured from the startTime passed in, not from anything stored in this
        // task.
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE, "SW_TextPostTimer", startTime);
        if (numRetries > 0) {
            // This is recorded only when numRetries is positive.
            AmazonMetricsUtil.recordCount(METRIC_SOURCE, "SW_TextPost_Retries", numRetries);
        }
        if (success) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_TextPost_Success");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_SinaWeiboShareTaskExecuteSuccessCount");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_TextPost_Failure");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_SinaWeiboShareTaskExecuteFailureCount");
        }
    }
}
