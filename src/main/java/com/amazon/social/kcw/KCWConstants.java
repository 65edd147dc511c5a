/*
 * Defines the string constants for share posts: the endpoint, HTTP verb names, the form parameter
 * names, the values for target networks and keys for a Goodreads profile. KCW_SHARE_PARAMS is the
 * allow-list that MakeKCWSocialPostOperation walks when it builds the form body, so it decides
 * both which caller keys are sent and in what order.
 */
package com.amazon.social.kcw;

import java.util.Arrays;
import java.util.List;

public class KCWConstants {

    /**
     * MakeKCWSocialPostOperation POSTs the form body here with a device authentication method.
     */
    public static final String KCW_SHARE_ENDPOINT = "https://rexp-auth-proxy.amazon.com/social_post";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_GET = "GET";

    // KCW share service request parameters
    public static final String KCW_SHARE_PARAM_VERSION = "version";
    public static final String KCW_SHARE_PARAM_KEY = "key";
    public static final String KCW_SHARE_PARAM_DEVICE_FAMILY = "device_family";
    public static final String KCW_SHARE_PARAM_DEVICE_SOFTWARE_VERSION = "device_software_version";
    public static final String KCW_SHARE_PARAM_LANGUAGE = "language";
    public static final String KCW_SHARE_PARAM_GUID = "guid";
    public static final String KCW_SHARE_PARAM_SHARE_CONTENT_TYPE = "share_type";
    public static final String KCW_SHARE_PARAM_HIGHLIGHT_TEXT = "highlight_text";
    public static final String KCW_SHARE_PARAM_HIGHLIGHT_START = "highlight_start";
    public static final String KCW_SHARE_PARAM_HIGHLIGHT_END = "highlight_end";
    public static final String KCW_SHARE_PARAM_NOTE_TEXT = "note_text";
    public static final String KCW_SHARE_PARAM_NOTE_LOCATION = "note_location";
    /**
     * Wire names differ from constant names: this one sends "type" while SHARE_CONTENT_TYPE sends
     * "share_type", so requests carry these values, not the constant names.
     */
    public static final String KCW_SHARE_PARAM_SOURCE_TYPE = "type";
    public static final String KCW_SHARE_PARAM_GOODREADS_ID = "goodreads_id";
    public static final String KCW_SHARE_PARAM_TARGET_NETWORKS = "target_networks";

    public static final String KCW_SHARE_TARGET_NETWORK_FACEBOOK = "facebook";
    public static final String KCW_SHARE_TARGET_NETWORK_TWITTER = "twitter";
    public static final String KCW_SHARE_TARGET_NETWORK_GOODREADS = "goodreads";

    /**
     * Order here is the order of pairs in the body, and a parameter constant left out of this list
     * is never sent; Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> KCW_SHARE_PARAMS = Arrays.asList(
            KCW_SHARE_PARAM_GOODREADS_ID,
            KCW_SHARE_PARAM_KEY,
            KCW_SHARE_PARAM_SOURCE_TYPE,
            KCW_SHARE_PARAM_LANGUAGE,
            KCW_SHARE_PARAM_GUID,
            KCW_SHARE_PARAM_NOTE_TEXT,
            KCW_SHARE_PARAM_NOTE_LOCATION,
            KCW_SHARE_PARAM_HIGHLIGHT_TEXT,
            KCW_SHARE_PARAM_HIGHLIGHT_START,
            KCW_SHARE_PARAM_HIGHLIGHT_END,
            KCW_SHARE_PARAM_TARGET_NETWORKS,
            KCW_SHARE_PARAM_SHARE_CONTENT_TYPE,
            KCW_SHARE_PARAM_DEVICE_FAMILY,
            KCW_SHARE_PARAM_DEVICE_SOFTWARE_VERSION,
            KCW_SHARE_PARAM_VERSION
    );

    public static class GoodreadsProfile {
        // Goodreads profile keys:
        public static final String SOCIAL_NETWORKS_KEY = "social_networks";
        public static final String SOCIAL_NETWORK_FACEBOOK = "facebook";
        public static final String SOCIAL_NETWORK_TWITTER = "twitter";
    }
}
