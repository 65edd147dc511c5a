package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.socialplatform.R;

/**
 * Maps Twitter errors to statuses that end the share without another try. Retries wait the base
 * class's 500 ms.
 */
public abstract class BaseTwitterShareTask extends BaseSocialShareTask {

    //Twitter 403 Error Messages
    private static final String TWITTER_ERROR_MESSAGE_STATUS_OVER_LIMIT = "Status is over 140 characters.";
    private static final String TWITTER_ERROR_MESSAGE_DUPLICATE = "Status is a duplicate.";

    //Twitter Error Codes
    private static final String TWITTER_ERROR_CODE_403 = "403"; // Forbidden. Could be because the tweet could be a duplicate,
                                                                // or over 140 chars.
    private static final String TWITTER_ERROR_CODE_429 = "429"; // Too many requests.
    private static final String TWITTER_ERROR_CODE_187 = "187"; //Duplicate tweet
    private static final String TAG = BaseTwitterShareTask.class.getName();

    public BaseTwitterShareTask(final Context caller, final String message) {
        mCaller = caller;
        mMessage = message;
    }

    @Override
    protected String getSocialNetworkName() {
        return mCaller.getString(R.string.twitter);
    }

    /**
     * Specifically handle Twitter errors.
     * @param se SocialNetworkException caught during share attempt.
     * @return ShareResult object to return if error is not required to retry sharing, or null.
     */
    @Override
    protected ShareResult handleSpecificErrorCases(final SocialNetworkException se) {
        //Check for social network specific errors
        ShareResult.ShareStatus status = null;
        // A 403 is split by its exact error message. A 403 with any other message is left to the
        // common cases and then retried.
        if (TWITTER_ERROR_CODE_403.equals(se.getSocialNetworkErrorCode())) {
            // Case-sensitive match on the whole message string, including the final period.
            if (TWITTER_ERROR_MESSAGE_DUPLICATE.equals(se.getMessage())) {
                status = ShareResult.ShareStatus.DUPLICATE_POST_ERROR;
            } else if (TWITTER_ERROR_MESSAGE_STATUS_OVER_LIMIT.equals(se.getMessage())){
                status = ShareResult.ShareStatus.POST_TOO_LONG_ERROR;
            }
        } else if (TWITTER_ERROR_CODE_187.equals(se.getSocialNetworkErrorCode())) {
            status = ShareResult.ShareStatus.DUPLICATE_POST_ERROR;
        } else if (TWITTER_ERROR_CODE_429.equals(se.getSocialNetworkErrorCode())) {
            status = ShareResult.ShareStatus.THROTTLING_ERROR;
        }

        if (status != null){
            // TAG is private to this class, so subclasses log under this class's name.
            Log.d(BaseTwitterShareTask.TAG, "Got unretriable error code " + se.getSocialNetworkErrorCode() + ", message: " + se.getMessage());
            return new ShareResult(status, se);
        } else {
            return null;
        }
    }

}
