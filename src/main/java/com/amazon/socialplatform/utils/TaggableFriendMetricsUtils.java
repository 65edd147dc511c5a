/*
 * Turns an error code or an exception's class into a counter metric name and records one increment
 * under the caller's tag through AmazonMetricsUtil.
 */
package com.amazon.socialplatform.utils;

import com.amazon.social.snds.util.AmazonMetricsUtil;

/**
 * Methods to upload TaggableFriendMetrics
 */
public class TaggableFriendMetricsUtils {

    //Metrics
    public static final String TAGGABLE_FRIEND_MAX_RETRIES = "FB_TaggableFriendMaxRetries";
    /**
     * The error code is appended with no separator, so each distinct code gets its own counter;
     * code "abc" gives "FB_TaggableFriendExceptionabc".
     */
    public static final String TAGGABLE_FRIEND_FACEBOOK_EXCEPTION_FORMAT = "FB_TaggableFriendException%s";
    public static final String TAGGABLE_FRIEND_JAVA_EXCEPTION_FORMAT = "FB_JavaException_%s";

    public static void logTaggableFriendsFacebookException(final String tag, final String exceptionMessage) {
        AmazonMetricsUtil.recordCountIncrementByOne(tag, String.format(TAGGABLE_FRIEND_FACEBOOK_EXCEPTION_FORMAT, exceptionMessage));
    }

    public static void logTaggableFriendsJavaException(final String tag, final Throwable exception) {
        // getName gives the fully qualified class name, so an IOException is counted as
        // "FB_JavaException_java.io.IOException".
        AmazonMetricsUtil.recordCountIncrementByOne(tag, String.format(TAGGABLE_FRIEND_JAVA_EXCEPTION_FORMAT, exception.getClass().getName()));
    }

}
