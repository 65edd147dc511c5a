/*
 * Stand-in for the sign-in platform's social network constants.
 */
package com.amazon.identity.snds.api;

public final class SNDSConstants {
    private SNDSConstants() {
    }

    public enum SocialNetworkType {
        FACEBOOK,
        TWITTER,
        SINA_WEIBO
    }
}
