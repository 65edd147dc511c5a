/*
 * Maps Sina Weibo error codes from a failed share to statuses that end the share without retrying,
 * and leaves any other code to the base class's common handling and retry loop. Subclasses still
 * supply the actual post, the try count, the start-of-task logging and the metrics. The
 * constructor only fills the inherited context and message fields.
 */
package com.amazon.socialplatform.tasks;

import android.content.Context;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.socialplatform.R;

/**
 * Base Sina Weibo sharing task.
 */
public abstract class BaseSinaWeiboShareTask extends BaseSocialShareTask {

    // Sina Weibo Error Codes
    private static final String SINAWEIBO_ERROR_CODE_10007 = "10007";
    /**
     * 10012 is classed with the illegal-content codes in handleSpecificErrorCases, not with its
     * numeric neighbours.
     */
    private static final String SINAWEIBO_ERROR_CODE_10012 = "10012";
    private static final String SINAWEIBO_ERROR_CODE_10016 = "10016"; // Missing required parameter.
    private static final String SINAWEIBO_ERROR_CODE_20005 = "20005";
    private static final String SINAWEIBO_ERROR_CODE_20006 = "20006"; // File size too large.
    private static final String SINAWEIBO_ERROR_CODE_20012 = "20012"; // Post too long.
    private static final String SINAWEIBO_ERROR_CODE_20013 = "20013"; // Post too long.
    private static final String SINAWEIBO_ERROR_CODE_20017 = "20017"; // Duplicate post.
    private static final String SINAWEIBO_ERROR_CODE_20018 = "20018";
    private static final String SINAWEIBO_ERROR_CODE_20019 = "20019"; // Duplicate post.
    private static final String SINAWEIBO_ERROR_CODE_20020 = "20020"; // Illegal content.
    private static final String SINAWEIBO_ERROR_CODE_20021 = "20021"; // Illegal content.
    /**
     * 20104 and 20018 carry no label here but are classed as illegal content below.
     */
    private static final String SINAWEIBO_ERROR_CODE_20104 = "20104";
    private static final String SINAWEIBO_ERROR_CODE_20111 = "20111"; // Duplicate post.
    private static final String SINAWEIBO_ERROR_CODE_20202 = "20202"; // Illegal content.
    private static final String SINAWEIBO_ERROR_CODE_20302 = "20302"; // Illegal content.
    private static final String SINAWEIBO_ERROR_CODE_20307 = "20307"; // Illegal content.
    private static final String SINAWEIBO_ERROR_CODE_20703 = "20703"; // Illegal topic.
    private static final String SINAWEIBO_ERROR_CODE_20605 = "20605"; // Illegal topic.
    private static final String SINAWEIBO_ERROR_CODE_20606 = "20606"; // Duplicate post.


    /**
     * Uses the base class name, so log lines from this handler read the same for every subclass.
     */
    private static final String TAG = BaseSinaWeiboShareTask.class.getName();

    /**
     * Fills the inherited fields directly; mCaller must be non-null because getSocialNetworkName
     * and the base class's client factories read it.
     */
    public BaseSinaWeiboShareTask(final Context caller, final String message) {
        mCaller = caller;
        mMessage = message;
    }

    @Override
    protected String getSocialNetworkName() {
        // Resolves the display name from string resources on each call.
        return mCaller.getString(R.string.sinaweibo);
    }


    /**
     * Specifically handle Sina Weibo errors.
     *
     * @param se SocialNetworkException caught during share attempt.
     * @return ShareResult object to return if error is not required to retry sharing, or null.
     */
    @Override
    protected ShareResult handleSpecificErrorCases(final SocialNetworkException se) {
        //Check for social network specific errors
        ShareResult.ShareStatus status = null;
        // Each branch calls equals on a constant, so a null error code matches nothing and the
        // method returns null. The code lists do not overlap, so branch order does not change any
        // outcome. For example, "20606" becomes DUPLICATE_POST_ERROR.
        if (SINAWEIBO_ERROR_CODE_20017.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20019.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20111.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20606.equals(se.getSocialNetworkErrorCode())) {
            status = ShareResult.ShareStatus.DUPLICATE_POST_ERROR;
        } else if (SINAWEIBO_ERROR_CODE_10012.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20104.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20021.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20018.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20020.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20202.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20302.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20307.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20703.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20605.equals(se.getSocialNetworkErrorCode())) {
            // Reached for the illegal-content and illegal-topic codes, and also for 10012, 20018
            // and 20104.
            status = ShareResult.ShareStatus.ILLEGAL_CONTENT_ERROR;
        } else if (SINAWEIBO_ERROR_CODE_10007.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20005.equals(se.getSocialNetworkErrorCode())) {
            // 10007 and 20005 both map to the unsupported-media status.
            status = ShareResult.ShareStatus.UNSUPPORTED_MEDIA_TYPE_ERROR;
        } else if (SINAWEIBO_ERROR_CODE_20006.equals(se.getSocialNetworkErrorCode())) {
            status = ShareResult.ShareStatus.MEDIA_TOO_LARGE_ERROR;
        } else if (SINAWEIBO_ERROR_CODE_20012.equals(se.getSocialNetworkErrorCode()) ||
                SINAWEIBO_ERROR_CODE_20013.equals(se.getSocialNetworkErrorCode())) {
            // Either post-too-long code, 20012 or 20013, lands here.
            status = ShareResult.ShareStatus.POST_TOO_LONG_ERROR;
        } else if (SINAWEIBO_ERROR_CODE_10016.equals(se.getSocialNetworkErrorCode())) {
            status = ShareResult.ShareStatus.MISSING_REQUIRED_PARAMETER_ERROR;
        }

        // A non-null status means execute returns this result at once and records its metrics. A
        // null result passes se on to handleCommonErrorCases, and if that also returns null,
        // execute sleeps and tries again.
        if (status != null) {
            Log.d(TAG, "Got unretriable error code: " + se.getSocialNetworkErrorCode() + ", message: " + se.getMessage());
            return new ShareResult(status, se);
        } else {
            // Reached for any code not listed above; for example, "99999" makes the base class try
            // its common cases next.
            return null;
        }
    }


}
