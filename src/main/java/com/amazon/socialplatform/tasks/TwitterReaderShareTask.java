/*
 * Posts a reader share to Twitter by sending the stored share parameters through the KCW client,
 * and reports how each attempt went through the metrics utility. The constructor tags the
 * parameter map with the target network, performShareTask counts the run and makes the post, and
 * recordMetrics turns the returned result, the elapsed time and the retry count into counters and
 * a duration.
 */
package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.socialplatform.R;

import java.util.HashMap;

import org.json.JSONException;

public class TwitterReaderShareTask extends BaseSocialShareTask {
    private static String TAG = TwitterReaderShareTask.class.getName();
    private static String METRIC_SOURCE = TwitterReaderShareTask.class.getSimpleName();

    private HashMap<String, String> mKcwParams;
    
    /**
     * Constructor.
     * 
     * @param caller the calling context
     * @param kcwParams the share parameters; the target network is added to them
     */
    public TwitterReaderShareTask(Context caller, HashMap<String, String> kcwParams) {
        mCaller = caller;
        mKcwParams = kcwParams;
        // The caller's own map is changed here, since it is stored by reference; any earlier
        // "target_networks" value is overwritten.
        mKcwParams.put("target_networks", "twitter");
    }

    @Override
    protected ShareResult performShareTask() throws SocialNetworkException, JSONException {
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                "TW_ReaderShareShareTaskExecuteCount");

        // Any SocialNetworkException or JSONException from the post leaves the method before a
        // result is built.
        getKCWClient().makeKCWSharePost(mKcwParams);
        
        return new ShareResult();
    }

    @Override
    protected void recordMetrics(final ShareResult result, final long timerValue,
            final int internalRetryCount) {
        // A null result, or any status other than OK, counts as a failure.
        final boolean bSuccess = (result != null && (result.getShareStatus() == ShareResult.ShareStatus.OK));

        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                "TW_ReaderSharePost_Count");
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE,
                "TW_ReaderSharePostTimer", timerValue);
        // Retries are recorded only when at least one happened, so a first-try success adds no
        // retry sample.
        if (internalRetryCount > 0) {
            AmazonMetricsUtil.recordCount(METRIC_SOURCE,
                    "TW_ReaderSharePost_Retries",
                    internalRetryCount);
        }
        if (bSuccess) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                    "TW_ReaderSharePost_Success");
        } else {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE,
                    "TW_ReaderSharePost_Failure");
        }
    }
    
    @Override
    protected int getNumTries() {
        return 3;
    }

    @Override
    protected void logBeforeTaskStart() {
        Log.d(TAG, "Twitter Reader share");
    }

    @Override
    protected ShareResult handleSpecificErrorCases(final SocialNetworkException se) {
        // No Twitter-specific error is mapped to a result; null is returned for every exception.
        return null;
    }

    @Override
    protected String getSocialNetworkName() {
        // The name comes from a string resource through the context stored by the constructor.
        return mCaller.getString(R.string.twitter);
    }
}
