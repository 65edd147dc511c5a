/*
 * Stand-in for the sign-in platform's error of a failed token request.
 */
package com.amazon.identity.auth.device.api;

public class MAPCallbackErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public MAPCallbackErrorException(final String message) {
        super(message);
    }
}
