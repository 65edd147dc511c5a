/*
 * Sends share posts: each call passes the parameter map through validateParameters and then posts
 * it with a new MakeKCWSocialPostOperation built from the stored context.
 */
package com.amazon.social.kcw.client;

import android.content.Context;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.kcw.operations.MakeKCWSocialPostOperation;

import java.util.HashMap;

public class KCWClient {
    private Context mContext;

    public KCWClient(Context context) {
        mContext = context;
    }
    /**
     * Returns true or throws SocialNetworkException; a failed post never yields false.
     */
    public boolean makeKCWSharePost(HashMap<String, String> p_params) throws SocialNetworkException {

        //internal validation before using this method
        validateParameters(p_params);
        MakeKCWSocialPostOperation op = new MakeKCWSocialPostOperation(mContext);
        return op.post(p_params);
    }

    // Currently performs no validation.
    private void validateParameters(HashMap<String,String> params) {
    }
}
