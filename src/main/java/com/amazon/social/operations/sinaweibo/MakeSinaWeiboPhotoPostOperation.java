package com.amazon.social.operations.sinaweibo;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.operations.MakeMediaPostOperation;
import com.amazon.social.snds.util.SNDSUtils;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Operation responsible for posting a photo to Sina Weibo through the SNDS media stream.
 */
public class MakeSinaWeiboPhotoPostOperation extends BaseSinaWeiboOperation {

	public MakeSinaWeiboPhotoPostOperation(Context context) {
		super(context);
	}

	/**
	 * Uploads the photo with the status as its text.
	 *
	 * @return the URL of the new post, or null if it cannot be built
	 */
	public URL makeSNDSSinaWeiboPhotoPost(ContentResolver resolver, String status, String fileName, Uri data)
			throws SocialNetworkException, JSONException {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("status", status);

		MakeMediaPostOperation mediaPost = new MakeMediaPostOperation(mContext, mOAuth,
				SNDSUtils.SNDS_EXTERNAL_SINAWEIBO_STREAMING_URL, mDirectedId);
		return getPostUrlOrNull(mediaPost.makeSNDSMediaPost(resolver, fileName, data, parameters));
	}
}
