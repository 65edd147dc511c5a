package com.amazon.social.operations.twitter;

import android.content.Context;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.Constants;

import java.net.URL;

import org.json.JSONException;

/**
 * Operation responsible for posting a text tweet through SNDS.
 */
public class MakeTwitterTextPostOperation extends BaseTwitterOperation {

    public MakeTwitterTextPostOperation(Context context) {
        super(context);
    }

    /**
     * Publishes a tweet and returns a link to it, or null when the reply gives no usable URL.
     */
    public URL makeSNDSTwitterTextPost(final String status) throws SocialNetworkException, JSONException {
        return makeSNDSStatusPost("com.amazon.identity.socialnetworkdataimportservice#TwitterRequest",
                Constants.TWITTER_RESOURCE_STATUS_UPDATE, status);
    }
}
