/*
 * Publishes a status text with one attached photo through SNDS and returns a URL to the new tweet.
 * The method builds a JSON body from the inherited Twitter context plus a request naming the media
 * status-update resource, with the photo Base64-encoded as a file blob under media[] and the text
 * under parameters.status. It sends that body on a connection from the inherited
 * createAndPrepareSNDSConnection, reads the reply, and turns it into a link with
 * getPostUrlFromResponse. I/O failures are converted into a SocialNetworkException by
 * SNDSUtils.handleSNDSIOException.
 */
package com.amazon.social.operations.twitter;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.Constants;
import com.amazon.social.snds.client.NetworkUtilities;
import com.amazon.social.snds.util.SNDSUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeTwitterPhotoPostOperation extends BaseTwitterOperation {

    private static final String TAG = MakeTwitterPhotoPostOperation.class.getName();

    public MakeTwitterPhotoPostOperation(Context context) {
        super(context);
    }

    public URL makeSNDSTwitterPhotoPost(final String status, final String fileName, final byte[] toSend)
            throws SocialNetworkException, JSONException {
        Log.d(TAG, " makeSNDSTwitterPhotoPost ");
        JSONObject socialNetworkContext = getSocialNetworkContext();

        JSONObject snRequest = new JSONObject();
        snRequest.put("__type", "com.amazon.identity.socialnetworkdataimportservice#TwitterRequest");
        snRequest.put("resource", Constants.TWITTER_RESOURCE_STATUS_UPDATE_WITH_MEDIA);

        JSONObject photoObj = new JSONObject();
        // toSend must not be null, since it is both encoded and its length logged.
        String dataString = Base64.encodeToString(toSend, Base64.DEFAULT);
        Log.d(TAG, " photo bytes length =" + toSend.length);
        photoObj.put("__type", "com.amazon.identity.socialnetworkdataimportservice#FileBlob");
        photoObj.put("data", dataString);
        photoObj.put("fileName", fileName);

        JSONObject mediaParametersObj = new JSONObject();
        mediaParametersObj.put("media[]", photoObj);
        snRequest.put("mediaParameters", mediaParametersObj);

        JSONObject parametersObj = new JSONObject();
        parametersObj.put("status", status);
        snRequest.put("parameters", parametersObj);


        JSONObject requestBodyObj = new JSONObject();
        requestBodyObj.put("context", socialNetworkContext);
        requestBodyObj.put("snRequest", snRequest);

        String urlParams = requestBodyObj.toString();
        URL postUrl = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = createAndPrepareSNDSConnection();
            // Target the SNDS publish operation
            urlConnection.setRequestProperty("x-amz-target", "SocialNetworkDataImportServiceExternal.publishSocialNetworkData");
            // getBytes uses the platform default charset, and the output stream is closed before
            // the reply is read so the request body is complete first.
            urlConnection.getOutputStream().write(urlParams.getBytes());
            urlConnection.getOutputStream().close();
            byte[] responseBuffer = NetworkUtilities.readInputStream(urlConnection.getInputStream());
            String responseStr = new String(responseBuffer, "UTF-8");
            // A malformed link is only logged and the method then returns null, because the post
            // itself already went through; a JSONException from parsing still reaches the caller.
            try {
                postUrl = getPostUrlFromResponse(responseStr);
            } catch (MalformedURLException urlEx) {
                // No need to rethrow exception from here as network call is successful.
                Log.w(TAG, "Non-fatal MalformedURLException, post successful but cannot generate URL to it", urlEx);
            }

        } catch (IOException e) {
            // This also covers HTTP error statuses, since getInputStream throws IOException for
            // them; the helper reads the error body to build the exception, so it must run before
            // disconnect in the finally block.
            throw SNDSUtils.handleSNDSIOException(urlConnection, e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return postUrl;
    }
}
