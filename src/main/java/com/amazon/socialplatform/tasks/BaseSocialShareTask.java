package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.kcw.client.KCWClient;
import com.amazon.social.snds.Constants;
import com.amazon.social.snds.client.SNDSClient;
import com.amazon.social.snds.util.AmazonMetricsUtil;

import org.json.JSONException;

/**
 * Represents a base class for social sharing tasks. Implementors will define the different steps of a share operation.
 */
public abstract class BaseSocialShareTask {
    private static final String TAG = BaseSocialShareTask.class.getName();
    private static final String METRIC_SOURCE = BaseSocialShareTask.class.getSimpleName();

    protected Context mCaller;
    protected String mMessage;

    /**
     * Executes a general share operation.
     *
     * @return A ShareResult that may include a status such as OK or an error code.
     */
    public ShareResult execute() {
        // Called once per execute, not once per try.
        logBeforeTaskStart();

        SocialNetworkException lastKnownError = null;

        // With numTries of 0 or less the loop never runs, and UNKNOWN_ERROR is returned.
        final int numTries = getNumTries();
        // Overwritten at the start of each try, so the time passed to recordMetrics covers only
        // the last attempt.
        long startTimeTry = System.nanoTime();

        for (int try_count = 0; try_count < numTries; try_count++) {
            Log.d(TAG, "Try " + (try_count + 1) + " out of " + numTries);

            ShareResult result = null;
            try {
                // The first try starts at once and only later tries wait. For example, 3 tries at
                // 500 ms sleep 1000 ms in total.
                if (try_count > 0) {
                    try {
                        Thread.sleep(getSleepTimeBeforeRetry());
                    } catch (final InterruptedException e) {
                        //Ignored - proceed with the retry
                    }
                }
                startTimeTry = System.nanoTime();
                result = performShareTask();
                // try_count is zero-based, so a success on the third try records 2 retries.
                recordMetrics(result, startTimeTry, try_count);
                return result;
            } catch (SocialNetworkException se) {
                Log.d(TAG, "Caught SocialNetworkException: " + se, se);
                lastKnownError = se;
                AmazonMetricsUtil.recordException(METRIC_SOURCE, se);
                // The network-specific mapping is consulted before the common one, so it decides
                // when both would match.
                result = handleSpecificErrorCases(se);
                if (result != null) {
                    recordMetrics(result, startTimeTry, try_count);
                    return result;
                } else {
                    result = handleCommonErrorCases(se);
                    if (result != null) { //Common error is not required to retry
                        recordMetrics(result, startTimeTry, try_count);
                        return result;
                    } else {
                        //Unknown error, continue to retry
                        Log.w(TAG, "Try " + (try_count + 1) + " out of " + Constants.NUM_MEDIA_POST_TRIES + ", unable to make request: " + se);
                        continue;
                    }
                }

            } catch (JSONException e) {
                // A JSON failure is not retried: it returns SERVER_ERROR at once.
                Log.e(TAG, "Caught JSONException", e);
                result = new ShareResult(ShareResult.ShareStatus.SERVER_ERROR, null);
                recordMetrics(result, startTimeTry, try_count);
                return result;
            }
        }

        ShareResult failedResult;
        // Every try that gets this far failed with a SocialNetworkException. So lastKnownError is
        // null only when no try ran.
        if (lastKnownError != null) {
            failedResult = new ShareResult(ShareResult.ShareStatus.NETWORK_ERROR, lastKnownError);
        } else {
            failedResult = new ShareResult(ShareResult.ShareStatus.UNKNOWN_ERROR, null);
        }

        // Every try failed, so the retries are the tries after the first.
        recordMetrics(failedResult, startTimeTry, numTries - 1);
        return failedResult;
    }

    /**
     * Cases that are common between Twitter/FB/SinaWeibo
     */
    protected ShareResult handleCommonErrorCases(final SocialNetworkException se) {
        //--- Common errors
        ShareResult result = null;

        // A null Amazon error code matches neither branch and leads to another try.
        if ("NotConnectedException".equals(se.getAmazonErrorCode()) ||
                "SessionNotValidException".equals(se.getAmazonErrorCode())) {
            Log.d(TAG, "Account failure");
            result = new ShareResult(ShareResult.ShareStatus.AUTH_ERROR, se);
        } else if ("InvalidInputException".equals(se.getAmazonErrorCode())) {
            Log.d(TAG, "Invalid input");
            result = new ShareResult(ShareResult.ShareStatus.UNKNOWN_ERROR, se);
        }

        return result;
    }

    /**
     * Informs how many times a share operation should be attempted.
     *
     * @return The number of share operation attempts.
     */
    protected abstract int getNumTries();

    /**
     * Returns the social provider's name, such as "Facebook".
     *
     * @return The social provider's name.
     */
    protected abstract String getSocialNetworkName();

    /**
     * Logs debug information about this task at the start of the share operation.
     */
    protected abstract void logBeforeTaskStart();

    /**
     * Performs a social share task, be it for Twitter, Facebook, or other social providers.
     *
     * @return A ShareResult that may include a status such as OK or an error code.
     */
    protected abstract ShareResult performShareTask() throws SocialNetworkException, JSONException;

    /**
     * Specifically handle specific social network errors.
     *
     * @param se SocialNetworkException caught during share attempt.
     * @return ShareResult object to return if error is not required to retry sharing, or null.
     */
    protected abstract ShareResult handleSpecificErrorCases(final SocialNetworkException se);

    /**
     * Subclasses may override this. BaseFacebookShareTask returns the same 500 ms.
     */
    protected long getSleepTimeBeforeRetry() {
        return 500L;
    }

    /**
     * Records application metrics related to this share attempt.
     *
     * @param result  The ShareResult that indicates pass/failure of the share operation.
     * @param timeNs  The time when the share operation started.
     * @param retries Number of retries that were attempted.
     */
    protected abstract void recordMetrics(final ShareResult result, final long timeNs, final int retries);

    /**
     * Instantiates an SNDSClient for the caller context.
     *
     * @return An SNDSClient instance.
     */
    protected SNDSClient getSNDSClient() {
        // Builds a new client on every call.
        return new SNDSClient(mCaller);
    }

    protected KCWClient getKCWClient() {
        return new KCWClient(mCaller);
    }
}
