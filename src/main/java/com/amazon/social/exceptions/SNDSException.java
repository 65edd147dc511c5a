package com.amazon.social.exceptions;

/**
 * An error answered by SNDS. Its error body names the exception class, such as
 * "com.amazon.identity.socialnetwork.common#NotConnectedException"; the part after '#' is the
 * Amazon error code that callers compare.
 */
public class SNDSException extends SocialNetworkException {

    private static final long serialVersionUID = 1L;

    /**
     * An SNDS failure with no readable error body.
     */
    public SNDSException() {
        this(null, null, null, null);
    }

    /**
     * @param exceptionClass the "__type" of the error body, or null
     * @param errorCode the "errorcode" of the error body, used when there is no exception class
     * @param message the error message
     * @param socialNetworkErrorCode the social network's own error code, or null
     */
    public SNDSException(String exceptionClass, String errorCode, String message,
            String socialNetworkErrorCode) {
        super(exceptionClass == null ? errorCode
                : exceptionClass.substring(exceptionClass.lastIndexOf('#') + 1),
                socialNetworkErrorCode, message);
    }
}
