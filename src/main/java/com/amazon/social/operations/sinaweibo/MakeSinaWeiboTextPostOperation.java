package com.amazon.social.operations.sinaweibo;

import android.content.Context;

import com.amazon.social.exceptions.SocialNetworkException;

import java.net.URL;

import org.json.JSONException;

/**
 * Operation responsible for posting text to Sina Weibo through SNDS.
 */
public class MakeSinaWeiboTextPostOperation extends BaseSinaWeiboOperation {

	public MakeSinaWeiboTextPostOperation(Context context) {
		super(context);
	}

	/**
	 * Publishes a status and returns a link to it, or null when the reply gives no usable URL.
	 */
	public URL makeSNDSSinaWeiboTextPost(final String status) throws SocialNetworkException, JSONException {
		return makeSNDSStatusPost("com.amazon.identity.socialnetworkdataimportservice#SinaWeiboRequest",
				"statuses/update.json", status);
	}
}
