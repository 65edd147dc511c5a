/*
 * Posts a plain text message to Twitter through the SNDS client and records how the attempt went.
 * The message is handed to BaseTwitterShareTask by the constructor and read back as mMessage when
 * the post is made. recordMetrics logs a count, a duration, any retries, and a success or failure
 * outcome in two counter families.
 */
package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.util.AmazonMetricsUtil;

import org.json.JSONException;

public class TwitterTextShareTask extends BaseTwitterShareTask {
   
    private static String TAG = TwitterTextShareTask.class.getName();
    private static String METRIC_SOURCE = TwitterTextShareTask.class.getSimpleName();

    /**
     * Constructor.
     * 
     * @param caller the calling context
     * @param message the text to be posted
     */
    public TwitterTextShareTask(final Context caller, final String message) {
        super(caller, message);
    }

    @Override
    protected int getNumTries() {
        return 3;
    }

    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        // An exception from the post leaves the method before a result is built.
        getSNDSClient().makeSNDSTwitterTextPost(mMessage);
        return new ShareResult();
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Twitter text share");
    }

    @Override
    protected void recordMetrics(final ShareResult result, final long timerValue,
            final int internalRetryCount) {
        // A null result, or any status other than OK, counts as a failure.
        final boolean bSuccess = (result != null && (result.getShareStatus() == ShareResult.ShareStatus.OK));

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                "TW_TextPost_Count");
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE,
                "TW_TextPostTimer", timerValue);
        // Retries are recorded only when at least one happened.
        if (internalRetryCount > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE,
                    "TW_TextPost_Retries",
                    internalRetryCount);
        }
        // Each outcome increments two counters: the text-post counter and the task-execute
        // counter.
        if (bSuccess) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                    "TW_TextPost_Success");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                    "TW_TwitterShareTaskExecuteSuccessCount");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                    "TW_TextPost_Failure");
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                    "TW_TwitterShareTaskExecuteFailureCount");
        }
    }
}
