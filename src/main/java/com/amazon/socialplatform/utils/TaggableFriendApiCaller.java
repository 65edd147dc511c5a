package com.amazon.socialplatform.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.social.snds.client.NetworkUtilities;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.snds.util.SNDSUtils;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to run Graph API calls and parse responses.
 * Currently hard coded to work with Taggable friends.
 */
public class TaggableFriendApiCaller {
    /**
     * Graph API version sent in the socialNetworkPlatform object of every SNDS request.
     */
    private static final String OPEN_GRAPH_API_VERSION = "v2.0";
    private static final String TAG = TaggableFriendApiCaller.class.getName();
    private static final String METRIC_TAG = TaggableFriendApiCaller.class.getSimpleName();

    private static final String OPEN_GRAPH_EDGE_TAGGABLE_FRIENDS = "taggable_friends";
    private static final String OPEN_GRAPH_NODE_ME = "me";
    /**
     * Sent as the fields parameter on every page request; pictures are requested at 200x200.
     */
    private static final String OPEN_GRAPH_EDGE_TAGGABLE_FRIENDS_FIELDS = "id,name,first_name,middle_name,last_name,picture.width(200).height(200)";
    private static final String SNDS_PARAMETER_VERSION = "version";
    private static final String SNDS_PARAMETER_FIELDS = "fields";
    private static final String SNDS_PARAMETER_SOCIAL_NETWORK_PLATFORM = "socialNetworkPlatform";
    private static final String SNDS_SOCIAL_NETWORK_ERROR_CODE = "socialNetworkErrorCode";

    /** Keys used for JSON response data from SNDS/Facebook */
    private static final String OPEN_GRAPH_RESPONSE_TAGGABLE_FRIENDS_LIST_KEY = "data";
    private static final String OPEN_GRAPH_RESPONSE_PAGING_KEY = "paging";
    private static final String OPEN_GRAPH_RESPONSE_PAGING_NEXT_PAGE_KEY = "next";

    private URL mSNDSUrl;
    private final AuthenticationMethod mOAuth;

    /**
     * The OAuth method and the SNDS endpoint are both bound to the directed id returned by
     * getAccount here. An instance keeps using that account for every request.
     */
    public TaggableFriendApiCaller(final Context context) {
        // Initialize the OAuth portion of the request using the MAP directed id
        final MAPAccountManager accountManager = new MAPAccountManager(context);
        final String directedId = accountManager.getAccount();
        final AuthenticationMethodFactory factory = new AuthenticationMethodFactory(context, directedId);
        mOAuth = factory.newAuthenticationMethod(AuthenticationType.OAuth);

        // Get the SNDS endpoint URL
        try {
            mSNDSUrl = SNDSUtils.getSNDSEndpoint(context, directedId);
        } catch (final MalformedURLException e) {
            Log.e(TAG, "Invalid SNDS URL");
        }
    }

    /**
     * gets the SNDS app scope to use for the SNDS request
     * @return an SNDS appscope JSONObject
     * @throws JSONException
     */
    private static JSONObject getAppScope() throws JSONException {
        final JSONObject appScope = new JSONObject();
        appScope.put("app", "Kindle");
        appScope.put("domain", "amazon.com");
        return appScope;
    }

    /**
     * This method creates & prepares an http url connection that we can configure to make the SNDS call
     * to get the taggable friends data from Facebook
     *
     * @return the connection
     * @throws IOException if the connection could not be created
     */
    private HttpURLConnection createAndPrepareSNDSConnection() throws IOException {
        Log.d(TAG, "createAndPrepareSNDSConnection()");
        // The OAuth method passed here authenticates the request. Only the method and headers are
        // set in this method; nothing is sent until the output stream is written.
        final HttpURLConnection connection = AuthenticatedURLConnection.openConnection(mSNDSUrl, mOAuth);
        Log.d(TAG, "SNDS URL " + mSNDSUrl.toString());
        connection.setRequestMethod("POST");

        // A JSON body goes out and a JSON response comes back, so both directions are enabled.
        connection.setDoOutput(true);
        connection.setDoInput(true);

        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("connection", "keep-alive");
        connection.setRequestProperty("x-requested-with", "XMLHttpRequest");
        connection.setRequestProperty("accept", "application/json, text/javascript, */*");
        connection.setRequestProperty("content-encoding", "amz-1.0");

        return connection;
    }

    /**
     * gets the SNDS social network context to use for the SNDS request
     * @return an SNDS socialnetworkcontext JSONObject
     * @throws JSONException
     */
    private JSONObject getSocialNetworkContext() throws JSONException {
        final JSONObject context = new JSONObject();
        context.put("__type", "com.amazon.identity.socialnetwork.common#FacebookFederationContext");
        context.put("appScope", getAppScope());
        return context;
    }

    /**
     * This method sends an SNDS Graph API request to get taggable friends, if applicable.
     * If the call fails, an error message is written to the log
     *
     * @param path
     *            the Graph API request path, either "me/taggable_friends" for
     *            the first request or the paging URL returned by Facebook for
     *            subsequent pages
     *
     * @param parameterJSON optional additional parameters (may be null)
     *            that will be passed as parameters for this SNDS Graph Api request
     *
     * @return a string containing the full SNDS response from Facebook if the
     *         call was successful, otherwise null
     * @throws JSONException is thrown if the SNDS request object could not be instantiated
     */
    private String makeSNDSFacebookGraphAPIGetRequest(final String path, final JSONObject parameterJSON)
            throws JSONException {
        // Build the SNDS context
        final JSONObject context = getSocialNetworkContext();

        // Build the SNDS request
        final JSONObject socialNetworkPlatform = new JSONObject();
        socialNetworkPlatform.put(SNDS_PARAMETER_VERSION, OPEN_GRAPH_API_VERSION);

        final JSONObject snRequest = new JSONObject();
        snRequest.put("__type", "com.amazon.identity.socialnetworkdataimportservice#FBGraphGetRequest");
        snRequest.put("path", path);
        snRequest.put(SNDS_PARAMETER_SOCIAL_NETWORK_PLATFORM, socialNetworkPlatform);
        if (parameterJSON != null) {
            snRequest.put("parameters", parameterJSON);
        }

        // Final body shape: {"context": {...}, "snRequest": {"__type", "path",
        // "socialNetworkPlatform", optional "parameters"}}.
        final JSONObject finalRequest = new JSONObject();
        finalRequest.put("context", context);
        finalRequest.put("snRequest", snRequest);

        String strResponse = null;

        //Set the connection request header and body
        String exceptionMessage = "";
        HttpURLConnection myConnection = null;
        try {
            myConnection = createAndPrepareSNDSConnection();
            // if we're using OAuth, we need to manually set the target
            final String serviceTarget = "com.amazon.identity.socialnetworkdataimportserviceexternal.SocialNetworkDataImportServiceExternal.getSocialNetworkData";
            // Must be set before the output stream is opened, because HttpURLConnection rejects
            // header changes once the request is under way.
            myConnection.setRequestProperty("x-amz-target", serviceTarget);
            myConnection.getOutputStream().write(finalRequest.toString().getBytes());
            myConnection.getOutputStream().close();

            final InputStream inputStream = myConnection.getInputStream();
            final byte[] responseBody = NetworkUtilities.readInputStream(inputStream);
            // The response body is decoded as UTF-8, the charset named in the request
            // Content-Type.
            strResponse = new String(responseBody, "UTF-8");

        } catch (final FileNotFoundException e) {
            AmazonMetricsUtil.recordException(METRIC_TAG, e);
            if (myConnection != null) {
                try {
                    final byte[] errorStream = NetworkUtilities.readInputStream(myConnection.getErrorStream());
                    exceptionMessage = new String(errorStream, "UTF-8");
                    // The social network's error code is counted as its own metric only when
                    // present and non-empty. An error body that isn't JSON is logged, and the
                    // method still returns null.
                    final String errorCode =
                            new JSONObject(exceptionMessage).optString(SNDS_SOCIAL_NETWORK_ERROR_CODE);
                    if (!TextUtils.isEmpty(errorCode)) {
                        TaggableFriendMetricsUtils.logTaggableFriendsFacebookException(METRIC_TAG, errorCode);
                    }

                } catch (final IOException ex) {
                    Log.w(TAG, "Unable to read the error stream", ex);
                } catch (final JSONException exc) {
                    Log.w(TAG, "Unable to inflate error stream into a JSON response");
                }
            }
            Log.e(TAG, "Unable to make request : " + exceptionMessage);
            // return null on failure
            return null;
        } catch (final Exception e) {
            // Any other failure also returns null. The Java metric records the exception's class
            // name.
            AmazonMetricsUtil.recordException(METRIC_TAG, e);
            Log.w(TAG, "Caught generic exception while sending data to SNDS: " + e.getMessage());
            // return null on failure
            TaggableFriendMetricsUtils.logTaggableFriendsJavaException(METRIC_TAG, e);
            return null;
        } finally {
            // disconnect runs on every path once a connection exists, including both early returns
            // above.
            if (myConnection != null) {
                myConnection.disconnect();
            }
        }

        return strResponse;
    }

    /**
     * Interface to call when a collection of friends has been received
     */
    public interface PageLoadedCallback {
        void onPageLoaded(final List<BaseFacebookUser> taggableFriendPage);
    }
    /**
     * Calls SNDS and blocks the caller thread to perform the network calls, parses the network responses,
     * and passes each page of taggable friends to the callback after it is received.
     *
     * Call from a threadpool or equivalent worker thread that is allowed to block for an extended
     * time to complete all this operations
     */
    public void cacheFacebookFriends(final PageLoadedCallback callback) throws JSONException {

        Log.d(TAG, "cacheFacebookFriends()");
        // The timer spans all pages, including the callbacks, since it is recorded after the loop.
        final long timerStart = System.nanoTime();
        // Prepare parameters to apply with SNDS request
        final JSONObject parametersObj = new JSONObject();
        parametersObj.put(SNDS_PARAMETER_FIELDS, OPEN_GRAPH_EDGE_TAGGABLE_FRIENDS_FIELDS);

        // Send the request until we do not have any URL paths for subsequent pages
        String nextPageUrlString = OPEN_GRAPH_NODE_ME + "/" + OPEN_GRAPH_EDGE_TAGGABLE_FRIENDS;

        // Send requests for each page and paginate (If applicable) until we don't have any more URLs
        int pageCount = 0;
        // Paging ends when a page has no next URL. It also ends after a failed request, because a
        // null response parses to a null next URL. A JSONException from parsing propagates and
        // stops paging, with earlier pages already delivered.
        while (!TextUtils.isEmpty(nextPageUrlString)) {
            final String response = makeSNDSFacebookGraphAPIGetRequest(nextPageUrlString, parametersObj);

            final List<BaseFacebookUser> fetchedFriends = new ArrayList<BaseFacebookUser>();
            nextPageUrlString = parseTaggableFriendsResponse(response, fetchedFriends);

            // Callback on each page loaded from SNDS
            callback.onPageLoaded(fetchedFriends);
            ++pageCount;
        }

        Log.d(TAG, "Queried " + pageCount + " pages of taggable friends");
        AmazonMetricsUtil.recordDuration(METRIC_TAG, "GetFriendsFromFacebookTimer", timerStart);
    }

    /**
     * Parses the taggable friends response from SNDS. This method is used to parse the response for both the
     * original request and subsequent paging requests.
     *
     * @param response Raw response string from SNDS request
     * @param parsedFriends Non-null empty list into which friends from {@code response} will be written
     * @return String URL for next page of an SNDS call that did not return all the requested friends; if no next page
     *         is needed, returns null
     * @throws JSONException
     */
    private String parseTaggableFriendsResponse(final String response, final List<BaseFacebookUser> parsedFriends)
            throws JSONException {
        // A null list throws instead of being treated as an empty result.
        if (parsedFriends == null) {
            throw new IllegalArgumentException("outputTaggableFriends cannot be null");
        }
        // We must determine if we requested any subsequent pages to process
        String nextPageUrlString = null;

        // As long as we have a raw response, process it
        if (!TextUtils.isEmpty(response)) {
            // Extract the data object if present
            final JSONObject jsonResponseObject = new JSONObject(response).optJSONObject(OPEN_GRAPH_RESPONSE_TAGGABLE_FRIENDS_LIST_KEY);
            // Response shape: {"data": {"response": "<Graph JSON as a string>"}}. The inner string
            // has its own data array and paging object. Outer text that isn't JSON throws
            // JSONException. A missing outer data object only logs and ends paging.
            if (jsonResponseObject == null) {
                Log.w(TAG, "Empty data JSON from SNDS");
            } else {
                // Extract the response portion
                final String jsonTaggableFriendsData = jsonResponseObject.optString("response");

                // We at least must have a data response to attempt continuing
                if (TextUtils.isEmpty(jsonTaggableFriendsData)) {
                    Log.e(TAG, "Empty response JSON from SNDS");
                } else {
                    // Create a JSON object from the response data so we can extract individual objects from it
                    final JSONObject taggableFriends = new JSONObject(jsonTaggableFriendsData);
                    // The inner key is also "data", but here it holds the array of friends.
                    final JSONArray items = taggableFriends.optJSONArray(OPEN_GRAPH_RESPONSE_TAGGABLE_FRIENDS_LIST_KEY);
                    // Walk all the individual friends objects and parse them into BaseFacebookUsers
                    if (items == null) {
                        //If the items array is null, then the response is probably malformed
                        throw new JSONException("Missing expected Taggable Friends data in Facebook JSON response");
                    }

                    // A missing array throws above instead of returning, which stops the caller's
                    // paging loop. Entries that aren't objects are counted and skipped, and the
                    // rest of the page is kept.
                    for (int i = 0; i < items.length(); ++i) {
                        JSONObject userAsJSON;
                        try {
                            userAsJSON = items.getJSONObject(i);
                        } catch (final JSONException e) {
                            AmazonMetricsUtil.recordCount(METRIC_TAG, "FB_GetFacebookTaggableFriendsError", 1);
                            // If one friend fails to parse, we should not fail for the entire request
                            Log.w(TAG, "Fail to parse one of the Taggable Friends, continuing", e);
                            continue;
                        }
                        final BaseFacebookUser facebookUser = BaseFacebookUser.valueOf(userAsJSON);
                        parsedFriends.add(facebookUser);
                    }
                    // In all cases we must determine if we need to requery for more paged data
                    final JSONObject pagingObject = taggableFriends.optJSONObject(OPEN_GRAPH_RESPONSE_PAGING_KEY);
                    if (pagingObject == null) {
                        Log.v(TAG, "No pagination URL available for this request");
                    } else {
                        // If success, we need to check if we need to page
                        nextPageUrlString =
                                pagingObject.optString(OPEN_GRAPH_RESPONSE_PAGING_NEXT_PAGE_KEY);
                        // optString gives an empty string when "next" is absent. Both absent and
                        // empty become null, so the caller's loop ends.
                        if (TextUtils.isEmpty(nextPageUrlString)) {
                            Log.v(TAG, "No pagination URL available for this request");
                            nextPageUrlString = null;
                        } else {
                            Log.v(TAG, "Next page available");
                        }
                    }
                }
            }
        } else {
            // A null or empty response, which is what a failed request returns, is counted as a
            // failure and yields no next page.
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_TAG, "GetFriendsFromFacebookFailure");
            Log.w(TAG, "Empty response from SNDS");
        }

        // This URL will be populated if more paged requests need to be made to complete
        // all pages of friends
        return nextPageUrlString;
    }
}
