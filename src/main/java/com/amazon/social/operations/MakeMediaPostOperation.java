package com.amazon.social.operations;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.client.NetworkUtilities;
import com.amazon.social.snds.util.SNDSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads a media file to SNDS as a streaming PUT. Authentication is the access-token header, not
 * the OAuth method.
 */
public class MakeMediaPostOperation {

    private static final String TAG = MakeMediaPostOperation.class.getName();
    private static final String METRIC_SOURCE = MakeMediaPostOperation.class.getSimpleName();
    private final String mToken;
    private final AuthenticationMethod mOAuth;
    private final Context mContext;

    /**
     * Base URL for uploading a media asset.
     * The URL has no parameters, one needs to append queryString to it (parameters must be provided there).
     */
    private final String SNDSMediaURL;

    /**
     * The access token is fetched once here and reused for every upload by this instance.
     */
    public MakeMediaPostOperation(final Context context, final AuthenticationMethod oAuth,
                                  final String SNDSMediaURL, final String directedId) {
        this.mContext = context;
        this.mOAuth = oAuth;
        this.SNDSMediaURL = SNDSMediaURL;
        this.mToken = generateAccessToken(directedId);
    }

    /**
     * Uploads the media file and blocks until the upload completes.
     * @param cr content resolver
     * @param fileName local file name of the file being posted
     * @param mediaUri URI of the file being posted
     * @param queryParams Query parameters required by SNDS
     * @return Upload result
     * @throws SocialNetworkException if the upload fails
     */
    public String makeSNDSMediaPost(final ContentResolver cr,
                                    final String fileName,
                                    final Uri mediaUri,
                                    final HashMap queryParams)
            throws SocialNetworkException {
        return makeSNDSMediaPostImpl(cr, fileName, mediaUri, queryParams);
    }

    /**
     * The token key is derived from this app's package name. Every caught failure is only logged
     * and leaves the result null.
     */
    private String generateAccessToken(String directedId) {
        String token = null;
        try {
            final TokenManagement tokenManagement = new TokenManagement(mContext);
            final String tokenKey = TokenKeys.getAccessTokenKeyForPackage( mContext.getPackageName() );
            token = tokenManagement.getValue( directedId, tokenKey, null, 2000L );
        } catch (MAPCallbackErrorException e) {
            Log.e(TAG, "MAPCallbackErrorException while generating access token");
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException while generating access token");
        } catch (ExecutionException e) {
            Log.e(TAG, "ExecutionException while generating access token");
        } catch (TimeoutException e) {
            Log.e(TAG, "TimeoutException while generating access token");
        }

        return token;
    }

    /**
     * Main workhorse method of this class.
     * Creates network connection, sets up output/input stream and
     * proxies data from input stream (media file) to the output stream (network connection).
     * Streaming mode is used to bound memory footprint.
     */
    private String makeSNDSMediaPostImpl(ContentResolver cr, String fileName, Uri mediaUri,
                                         HashMap queryParams)
            throws SocialNetworkException {
        HttpURLConnection conn = null;
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            inStream = cr.openInputStream(mediaUri);
            Long contentLength = SNDSUtils.getFileSize(cr, mediaUri);

            String fileType = null;
            // Failure to detect the MIME type is not fatal: any exception is logged and the name
            // is sent without an extension. For example, "image/jpeg" maps to "jpg", so "cover"
            // becomes "cover.jpg".
            try {
                final MimeTypeMap mtm = MimeTypeMap.getSingleton();
                fileType = mtm.getExtensionFromMimeType(cr.getType(mediaUri));
                Log.d(TAG, "Detected media file type:" + fileType);
            } catch (Exception e) {
                Log.w(TAG, "Filed to detect media type:", e);
            }

            // Append the file extension if it can be obtained, otherwise send just the file name
            if (TextUtils.isEmpty(fileType)) {
                // The caller's queryParams map is changed in place. fileName and fileSize
                // overwrite any existing entries.
                queryParams.put("fileName", fileName);
            } else {
                queryParams.put("fileName", fileName + "." + fileType);
            }

            queryParams.put("fileSize", String.valueOf(contentLength));
            final String queryStr = SNDSUtils.toQueryString(queryParams);

            conn = createSNDSExternalStreamConnection(queryStr);
            outStream = conn.getOutputStream();

            // The 16 KB copy buffer and the 32 KB chunked mode keep memory use bounded whatever
            // the file size.
            NetworkUtilities.copyStream(inStream, outStream, 16*1024, false);

            // The response is read only after the whole body has been written. Error statuses
            // surface here as IOException and are converted by handleSNDSIOException.
            return new String(NetworkUtilities.readInputStream(conn.getInputStream()), "UTF-8");

        } catch (IOException exception) {
            throw SNDSUtils.handleSNDSIOException(conn, exception);
        } finally {
            // Each close has its own try, so a failure closing one stream still lets the other
            // stream and the connection be released.
            if (inStream != null) {
                try {
                    inStream.close();
                }
                catch (IOException e) {
                    // Not a fatal error.
                    Log.w(TAG, "Non-fatal xception closing input stream:", e);
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                }
                catch (IOException e) {
                    // Not a fatal error.
                    Log.w(TAG, "Non-fatal exception closing output stream:", e);
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * urlParams is appended directly to the base URL, so it must carry its own leading separator.
     * The cast throws ClassCastException if the resulting URL is not https.
     */
    protected HttpURLConnection createSNDSExternalStreamConnection(final String urlParams) throws IOException {

        final URL url = new URL(SNDSMediaURL + urlParams);
        final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestMethod("PUT");

        conn.setDoOutput(true);
        conn.setDoInput(true);

        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        conn.setRequestProperty("connection", "keep-alive");
        conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
        conn.setRequestProperty("accept", "application/json, text/javascript, */*");
        conn.setRequestProperty("content-encoding", "amz-1.0");
        conn.setRequestProperty("x-amz-access-token", mToken);
        // This target selects the SNDS stream-publish operation.
        conn.setRequestProperty("x-amz-target", "com.amazon.identity.socialnetworkdataimportserviceexternal.SocialNetworkDataImportServiceExternal.publishSocialNetworkStream");

        // Stream the body in chunks instead of buffering it
        conn.setChunkedStreamingMode(32 * 1024);

        // Chunked mode is fixed before the connection is returned, because it cannot be set after
        // the caller has called getOutputStream.
        return conn;
    }
}
