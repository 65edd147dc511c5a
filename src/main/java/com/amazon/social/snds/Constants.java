package com.amazon.social.snds;

/**
 * Constants shared by the SNDS operations and the share tasks.
 */
public class Constants {

    /**
     * How many times a photo or video post is tried; more than the three tries of a text post.
     */
    public static final int NUM_MEDIA_POST_TRIES = 5;

    /** Twitter resource that posts a status. */
    public static final String TWITTER_RESOURCE_STATUS_UPDATE = "statuses/update.json";

    /** Twitter resource that posts a status with a photo. */
    public static final String TWITTER_RESOURCE_STATUS_UPDATE_WITH_MEDIA = "statuses/update_with_media.json";
}
