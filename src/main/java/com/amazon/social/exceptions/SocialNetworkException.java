package com.amazon.social.exceptions;

/**
 * A share or query that a social network, or the Amazon service in front of it, refused.
 */
public class SocialNetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String mAmazonErrorCode;
    private final String mSocialNetworkErrorCode;

    /**
     * @param amazonErrorCode the Amazon service's error, such as "NotConnectedException", or null
     * @param socialNetworkErrorCode the social network's own error code, or null
     * @param message the error message
     */
    public SocialNetworkException(String amazonErrorCode, String socialNetworkErrorCode,
            String message) {
        super(message);
        mAmazonErrorCode = amazonErrorCode;
        // Callers compare this code with String.compareTo, so a missing code is kept as "".
        mSocialNetworkErrorCode = socialNetworkErrorCode == null ? "" : socialNetworkErrorCode;
    }

    public String getAmazonErrorCode() {
        return mAmazonErrorCode;
    }

    /**
     * @return the social network's error code, "" when there is none; never null
     */
    public String getSocialNetworkErrorCode() {
        return mSocialNetworkErrorCode;
    }
}
