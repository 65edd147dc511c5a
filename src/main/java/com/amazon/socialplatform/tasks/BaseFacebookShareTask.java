package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.R;

import java.util.List;

/**
 * Maps Facebook error codes to statuses that end the share without another try. Retries wait 500
 * ms.
 */
public abstract class BaseFacebookShareTask extends BaseSocialShareTask {

    //Facebook Error Codes
    private static final String FACEBOOK_ERROR_CODE_1 = "1";
    private static final String FACEBOOK_ERROR_CODE_2 = "2";
    private static final String FACEBOOK_ERROR_CODE_4 = "4"; // User request limit reached.
    private static final String FACEBOOK_ERROR_CODE_10 = "10"; // Permission denied.
    private static final String FACEBOOK_ERROR_CODE_17 = "17"; // User request limit reached.
    private static final String FACEBOOK_ERROR_CODE_102 = "102"; // Session key invalid or no longer valid.
    private static final String FACEBOOK_ERROR_CODE_190 = "190"; // Invalid OAuth 2.0 Access Token.
    private static final String FACEBOOK_ERROR_CODE_200 = "200"; // Permissions error.
    private static final String FACEBOOK_ERROR_CODE_299 = "299"; // Permissions error.
    private static final String FACEBOOK_ERROR_CODE_341 = "341"; // User request limit reached.
    private static final String FACEBOOK_ERROR_CODE_506 = "506"; // Duplicate post.

    /**
     * Stored as given, without copying.
     */
    protected final List<BaseFacebookUser> mHereWithFriends;
    protected final String mAudience;
    protected final String mPlaceId;

    public BaseFacebookShareTask(final Context caller, final String message, final String placeId,
                                 final List<BaseFacebookUser> herewithFriends, final String audience){
        mCaller = caller;
        mMessage = message;
        mPlaceId = placeId;
        mHereWithFriends = herewithFriends;
        mAudience = audience;
    }

    @Override
    protected String getSocialNetworkName() {
        return mCaller.getString(R.string.facebook);
    }

    /**
     * Specifically handle Facebook errors.
     * @param se SocialNetworkException caught during share attempt.
     * @return ShareResult object to return if error is not required to retry sharing, or null.
     */
    @Override
    protected ShareResult handleSpecificErrorCases(SocialNetworkException se) {
        //Check for social network specific errors
        ShareResult.ShareStatus status = null;
        // The first matching branch wins. Code 10 is checked before the 200-299 range. The range
        // takes three-digit codes only, whose String order is their numeric order, so codes such
        // as 21 or 2500 stay out of it.
        if (FACEBOOK_ERROR_CODE_1.equals(se.getSocialNetworkErrorCode()) ||
                FACEBOOK_ERROR_CODE_2.equals(se.getSocialNetworkErrorCode()) ||
                FACEBOOK_ERROR_CODE_4.equals(se.getSocialNetworkErrorCode()) ||
                FACEBOOK_ERROR_CODE_17.equals(se.getSocialNetworkErrorCode()) ||
                FACEBOOK_ERROR_CODE_341.equals(se.getSocialNetworkErrorCode())) {
            status = ShareResult.ShareStatus.THROTTLING_ERROR;
        } else if (FACEBOOK_ERROR_CODE_10.equals(se.getSocialNetworkErrorCode()) || //Missing permission errors shouldn't be retried and users should allow the needed privileges.
                (se.getSocialNetworkErrorCode().length() == FACEBOOK_ERROR_CODE_200.length() &&
                FACEBOOK_ERROR_CODE_200.compareTo(se.getSocialNetworkErrorCode()) <= 0 &&
                FACEBOOK_ERROR_CODE_299.compareTo(se.getSocialNetworkErrorCode()) >= 0)) {
            // Reached for 10, or for any code from 200 to 299; for example, "250" lands here.
            status = ShareResult.ShareStatus.MISSING_PERMISSION_ERROR;
        } else if (FACEBOOK_ERROR_CODE_102.equals(se.getSocialNetworkErrorCode()) || //Need to reauthenticate user
                FACEBOOK_ERROR_CODE_190.equals(se.getSocialNetworkErrorCode())) { //Need to reauthenticate user
            status = ShareResult.ShareStatus.AUTH_ERROR;
        } else if (FACEBOOK_ERROR_CODE_506.equals(se.getSocialNetworkErrorCode())) {
            status = ShareResult.ShareStatus.DUPLICATE_POST_ERROR;
        }

        // A null return tells execute to try the common error cases, and then another try if those
        // don't match either.
        if (status != null){
            Log.d(getLogTag(), "Got unretriable error code " + se.getSocialNetworkErrorCode() + ", message: " + se.getMessage());
            return new ShareResult(status, se);
        } else {
            return null;
        }
    }

    /**
     * Time to sleep before retrying an error. For Facebook, it will be 500ms.
     * @return time in millis of how long to sleep before retrying.
     */
    @Override
    protected long getSleepTimeBeforeRetry() {
        // The same value as the base class default.
        return 500L;
    }

    /**
     * Returns the logging tag for the child class.
     * @return The logging tag of the child class.
     */
    public abstract String getLogTag();
}
