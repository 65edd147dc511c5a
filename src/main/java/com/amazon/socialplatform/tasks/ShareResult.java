package com.amazon.socialplatform.tasks;

import com.amazon.social.exceptions.SocialNetworkException;

/**
 * A post's share status and, if the status is an error status, an exception object containing more information.
 *
 */
public class ShareResult {
    /**
     * Set by both constructors. It is null only if a caller passes null to the two-argument one.
     */
    private ShareStatus mStatus;
    private SocialNetworkException mSocialNetworkException;

    /** Constructor for {@link ShareStatus#OK} result. */
    public ShareResult() {
        // OK results carry no exception, so getSocialNetworkException returns null for them.
        mStatus = ShareStatus.OK;
        mSocialNetworkException = null;
    }

    /**
     * Constructor for non-{@link ShareStatus#OK} result.
     * 
     * @param status
     *            The non-{@link ShareStatus#OK} result.
     * @param sndsException
     *            The exception associated with the share result.
     */
    public ShareResult(ShareStatus status, SocialNetworkException sndsException) {
        // Both values are stored as given. Neither the status nor the exception is checked.
        mStatus = status;
        mSocialNetworkException = sndsException;
    }

    /**
     * Get the share status.
     * 
     * @return The post's share status.
     */
    public ShareStatus getShareStatus() {
        // Task metrics treat only OK as success; every other value counts as a failure.
        return mStatus;
    }

    /**
     * If the status of the post is an error, get the error's exception.
     * 
     * @return The post exception status.
     */
    public SocialNetworkException getSocialNetworkException() {
        // Null for results built by the no-argument constructor.
        return mSocialNetworkException;
    }

    /**
     * Status of the post.
     *
     */
    public enum ShareStatus {
        /** The post was successfully pushed to the server and was accepted. */
        OK,
        /** The post cannot be shared due to a server error. */
        SERVER_ERROR,
        /** The post cannot be shared due to a local network error. */
        NETWORK_ERROR,
        /** The post cannot be shared due to a throttling error. */
        THROTTLING_ERROR,
        /** The post cannot be shared due to a duplicate post error. */
        DUPLICATE_POST_ERROR,
        /** The post cannot be shared due an authorization error. */
        AUTH_ERROR,
        /** The post cannot be shared because a required parameter was missing. */
        MISSING_REQUIRED_PARAMETER_ERROR,
        /** The post cannot be shared due to it being too long for the supporting network. */
        POST_TOO_LONG_ERROR,
        /** The post cannot be shared due to an unsupported media posting error. */
        UNSUPPORTED_MEDIA_TYPE_ERROR,
        /** The post cannot be shared because the associated media is too large. */
        MEDIA_TOO_LARGE_ERROR,
        /** The post cannot be shared because it contains illegal content for the network. */
        ILLEGAL_CONTENT_ERROR,
        /** The post cannot be shared because of a missing permissions. */
        MISSING_PERMISSION_ERROR,
        /** The post cannot be shared because of an error of unknown origin. */
        UNKNOWN_ERROR;
    }
}
