package com.amazon.social.snds.exceptions;

/**
 * A page of a Facebook sync could not be fetched.
 */
public class SyncPageFailedException extends Exception {

    private static final long serialVersionUID = 1L;
}
