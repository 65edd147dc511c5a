/*
 * Holds the string constants shared by the social platform activities: intent extra keys, intent
 * actions, social network account identifiers and an SNDS host name. The private constructor means
 * the class is used only through its static fields.
 */
package com.amazon.socialplatform;

/**
 * Constants classes for social platform activities.
 */
public final class ActivityConstants {
    /**
     * Hidden constructor.
     */
    private ActivityConstants() {
    }

    // Intent extras
    public static final String EXTRA_CUSTOM_ACTION = "android.intent.extra.og.CUSTOM_ACTION";

    /**
     * The extra keys below must match between the activity that puts an extra and the one that
     * reads it.
     */
    public static final String EXTRA_OBJECT_TYPE = "android.intent.extra.og.OBJECT_TYPE";
    public static final String EXTRA_IS_OG = "android.intent.extra.og.IS_OPENGRAPH";
    public static final String EXTRA_IS_READER_SHARE = "android.intent.extra.rs.IS_READERSHARE";
    public static final String EXTRA_OG_PREVIEW_MIME = "android.intent.extra.og.PREVIEW_MIMETYPE";
    public static final String EXTRA_RESTORE_TEXT = "android.intent.extra.TEXT_RESTORE";
    /**
     * This key has no namespaced prefix, unlike the keys above it.
     */
    public static final String EXTRA_RESTORE_DIALOG = "restoreDialog";

    /** Extra containing caption of the share */
    public static final String EXTRA_SHARE_CAPTION = "android.intent.extra.SHARE_CAPTION";

    // secondary user generated photos
    public static final String EXTRA_USER_GENERATED_PHOTOS = "android.intent.extra.og.PHOTO_URL_STRINGS";

    // Social Nw Account constant names
    public static final String TWITTER_ACCOUNT = "TWITTER_ACCOUNT";
    /**
     * Callers match on these values, not on the constant names; SINAWEIBO_ACCOUNT stores
     * "WEIBO_ACCOUNT".
     */
    public static final String FACEBOOK_ACCOUNT = "FACEBOOK_ACCOUNT";
    public static final String GOODREADS_ACCOUNT = "GOODREADS_ACCOUNT";
    public static final String SINAWEIBO_ACCOUNT = "WEIBO_ACCOUNT";

    public static final String EXTRA_READER_SHARE_PARAMS = "ReaderShareParams";

    public static final String RESULT_REQUIRED = "RESULT_REQUIRED";

    /**
     * Key for the extra that carries one of the account values above; the key string itself is
     * "SOCIAL_NW_PROVIDER".
     */
    public static final String EXTRA_SOCIAL_NW_ACCOUNT = "SOCIAL_NW_PROVIDER";

    /**
     * Action strings for launching the social network linking flow and the Goodreads to Facebook
     * flow.
     */
    public static final String CONNECT_TO_SOCIAL_NETWORK_INTENT_ACTION = "com.amazon.kindle.otter.settings.LinkSocialNetwork";
    public static final String CONNECT_GOODREADS_TO_FACEBOOK_INTENT_ACTION = "com.amazon.kindle.otter.oobe.LAUNCH_GR_FB_FLOW";

    /*
     * SNDS related
     */

    /** Endpoint for SNDS China */
    public static final String SNDS_ENDPOINT_CN = "identity-snds-cn.amazon.com";
}
