package com.amazon.social.operations.fb;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.snds.exceptions.SyncPageFailedException;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.social.types.fb.FacebookUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operation which fetch friend list from SNDS
 */
public class FetchFriendsOperation extends BaseFacebookOperation {
    private static final String TAG = FetchFriendsOperation.class.getName();
    private static final String METRIC_SOURCE = FetchFriendsOperation.class
            .getSimpleName();
    
    /**
     * These lists are built once when the class loads and are shared by all instances. They are
     * only read after that.
     */
    private static final List<String> sStandardUserFields = initializeUserFields(); 
    private static final List<String> sMinimalUserFields = initializeMinimalUserFields();
    private static final List<String> sStandardUserFieldsbyFQL = initializeFQLUserFields();
    private static final List<String> sMinimalUserFieldsbyFQL = initializeMinimalFQLUserFields();
    private static final List<String> sUserFieldsForPhoto = initializeUserFieldsForPhoto();
    private static final List<String> sUserFieldsForThumbnailPhoto = initializeUserFieldsForThumbnailPhoto();
    
    /**
     * @see com.amazon.social.operations.BaseSocialOperation#BaseSocialOperation(Context)
     */
    public FetchFriendsOperation(Context context) {
        super(context);
    }
    
    /**
     * Fetched the facebook friend list
     * @param offset the offset of the first profile record.
     * @param limit the count limit of the returning profiles.
     * @return a list of detailed user profiles for the friend.
     * @throws JSONException
     * @throws SyncPageFailedException 
     */
    public List<FacebookUser> fetchFacebookFriends(final int offset, final int limit) throws JSONException, SyncPageFailedException {
        
        List<FacebookUser> friendList = new ArrayList<FacebookUser>();
        final long startNano = System.nanoTime();
        final String timeTag = "GetFriendsFromFacebookTimer";
        
        // This joins the fields into "id,name,...". deleteCharAt() needs at least one field, or it
        // would index -1.
        StringBuffer fields = new StringBuffer();
        for (final String field : sStandardUserFields) {
            fields.append(field + ",");
        }
        fields.deleteCharAt(fields.length() - 1); //remove the last comma
        
        JSONObject parametersObj = new JSONObject();
        parametersObj.put("fields", fields);
        // Offset and limit travel as strings inside the parameters JSON.
        parametersObj.put("offset", Integer.toString(offset));
        parametersObj.put("limit", Integer.toString(limit));
        
        String response = makeSNDSFacebookGraphAPIGetRequest("me/friends", parametersObj);
        // This returns null rather than an empty list, so callers can tell a failed request apart
        // from a page with no friends. The duration metric is not recorded on this path.
        if (TextUtils.isEmpty(response)) {
            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "GetFriendsFromFacebookFailure");
            Log.e(TAG, "Empty response from SNDS");
            return null;
        }
        
        JSONArray friends = parseFriendList(response);
        
        Log.d(TAG, "fetchFacebookFriends offset=" + offset + ", limit=" + limit + " retrieved " + friends.length() + " in the current pagination request.");
        // A malformed entry is skipped and the rest of the page is still parsed, so the list can
        // be shorter than the page SNDS returned.
        for (int i = 0; i < friends.length(); ++i) {
            try {
                FacebookUser facebookUser = FacebookUser.valueOf(friends.getJSONObject(i), false);
                friendList.add(facebookUser);
            } catch (JSONException e) {
                AmazonMetricsUtil.recordException(METRIC_SOURCE, e);
                Log.w(TAG, "Fail to parse one fetched friend, continue with the next one",e);
            }
        }
        
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE,
                timeTag,
                startNano);
        
        return friendList;
    }
    
    /**
     * Fetch the facebook minimal friend list
     * @param offset the offset of the first profile record.
     * @param limit the count limit of the returning profiles.
     * @return a list of user profiles for the friend which only contains id/name/first_name/last_name/picture fields.
     * @throws JSONException
     * @throws SyncPageFailedException 
     */
    public List<BaseFacebookUser> fetchMinimalFacebookFriends(final int offset, final int limit) throws JSONException, SyncPageFailedException {
        List<BaseFacebookUser> friendList = new ArrayList<BaseFacebookUser>();
        final long startNano = System.nanoTime();
        final String timeTag = "GetMinFriendsFacebookTimer";

        StringBuffer fields = new StringBuffer();
        for (final String field : sMinimalUserFields) {
            fields.append(field + ",");
        }
        fields.deleteCharAt(fields.length() - 1); //remove the last comma
        
        JSONObject parametersObj = new JSONObject();
        parametersObj.put("fields", fields);
        parametersObj.put("offset", Integer.toString(offset));
        parametersObj.put("limit", Integer.toString(limit));
        
        String response = makeSNDSFacebookGraphAPIGetRequest("me/friends", parametersObj);
        // Unlike fetchFacebookFriends, an empty response here adds no failure count; only the log
        // line marks it.
        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "Empty response from SNDS");
            return null;
        }
        
        JSONArray friends = parseFriendList(response);
        
        Log.d(TAG, "fetchFacebookFriends offset=" + offset + ", limit=" + limit + " retrieved " + friends.length() + " in the current pagination request.");
        for (int i = 0; i < friends.length(); ++i) {
            try {
                JSONObject userAsJSON = friends.getJSONObject(i);
                BaseFacebookUser facebookUser = BaseFacebookUser.valueOf(userAsJSON);
                friendList.add(facebookUser);
            } catch (JSONException e) {
                AmazonMetricsUtil.recordCount(
                        METRIC_SOURCE,
                        "GetMinFriendsFacebookFailure", 1);
                AmazonMetricsUtil.recordException(METRIC_SOURCE, e);
                Log.w(TAG, "Fail to parse one fetched friend, continue with the next one",e);
            }
        }
        
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE,
                timeTag,
                startNano);

        return friendList;
    }
    
    /**
     * Fetch the facebook friend list updated since last sync
     * @param offset the offset of the first profile record.
     * @param limit the count limit of the returning profiles.
     * @param lastUpdateTime the last successful update time of the friend list
     * @return a list of detailed user profiles for the friend.
     * @throws JSONException
     * @throws SyncPageFailedException 
     */
    public List<FacebookUser> fetchUpdatedFacebookFriends(final int offset, final int limit, final long lastUpdateTime) throws JSONException, SyncPageFailedException {
        return fetchUpdatedFacebookFriendsInternal(offset, limit, lastUpdateTime, sStandardUserFieldsbyFQL);
    }
 
    /**
     * Fetch the facebook friend list updated since last sync
     * @param offset the offset of the first profile record.
     * @param limit the count limit of the returning profiles.
     * @param lastUpdateTime the last successful update time of the friend list
     * @return a list of minimal user profiles for the friend(userId, userName, lastUpdateTime).
     * @throws JSONException
     * @throws SyncPageFailedException 
     */
    public List<FacebookUser> fetchUpdatedFacebookFriendsMinimal(final int offset, final int limit, final long lastUpdateTime)
        throws JSONException, SyncPageFailedException {
        return fetchUpdatedFacebookFriendsInternal(offset, limit, lastUpdateTime, sMinimalUserFieldsbyFQL);
    }

    private List<FacebookUser> fetchUpdatedFacebookFriendsInternal(final int offset, final int limit,
                                    final long lastupdateTime, final List<String> userFqlFields)
        throws JSONException, SyncPageFailedException {
        List<FacebookUser> friendList = new ArrayList<FacebookUser>();
        final long startNano = System.nanoTime();
        final String timeTag = "UpdateFriendsFromFacebookTimer";
        
        StringBuffer fields = new StringBuffer();
        // This joins the fields without a trailing comma; for example, the minimal list gives
        // "uid,name,profile_update_time". An empty list would fail at get(-1).
        for (int index = 0; index < userFqlFields.size() - 1; index++) {
            fields.append(userFqlFields.get(index) + ",");
        }
        fields.append(userFqlFields.get(userFqlFields.size() - 1));

        // The whole query goes into a single "q" parameter against the "/fql" path, instead of
        // separate fields, offset and limit parameters.
        String fieldsQuery = buildFQLFieldsForUpdatedFriends(fields.toString(), offset, limit, lastupdateTime);
        
        JSONObject parametersObj = new JSONObject();
        parametersObj.put("q", fieldsQuery);
        
        String response = makeSNDSFacebookGraphAPIGetRequest("/fql", parametersObj);
        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "Empty response from SNDS");
            return null;
        }
        
        JSONArray friends = parseFriendList(response);
        Log.d(TAG, "fetchUpdatedFacebookFriendsInternal offset=" + offset + ", limit=" + limit + " retrieved " + friends.length() + " in the current pagination request.");
        for (int i = 0; i < friends.length(); ++i) {
            try {
                JSONObject userAsJSON = friends.getJSONObject(i);
                FacebookUser facebookUser = FacebookUser.valueOf(userAsJSON, true);
                friendList.add(facebookUser);
            } catch (JSONException e) {
                AmazonMetricsUtil.recordCount(METRIC_SOURCE, "UpdateFriendsFromFacebookFailure", 1);
                Log.w(TAG, "Fail to parse one fetched friend, continue with the next one",e);
            }
        }
        
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE,
                timeTag,
                startNano);

        return friendList;
        
    }

    /**
     * Fetch the photo URL for the entire facebook friend list
     * @param offset the offset of the first profile record.
     * @param limit the count limit of the returning profiles.
     * @param uidToPhotoUrl the friend's uid to photo url mapping
     * @throws JSONException
     * @throws SyncPageFailedException 
     */
    public boolean fetchFacebookFriendsPhoto(final int offset, final int limit, Map<String, String> uidToPhotoUrl) throws JSONException, SyncPageFailedException {
        return fetchFacebookFriendsPhotoInternal(offset, limit, uidToPhotoUrl, sUserFieldsForPhoto);
    }

    /**
     * Fetch the thumbnail photo URLs for the entire facebook friend list
     * @param offset the offset of the first profile record.
     * @param limit the count limit of the returning profiles.
     * @param uidToPhotoUrl the friend's uid to photo url mapping
     * @throws JSONException
     * @throws SyncPageFailedException
     */
    public boolean fetchFacebookFriendsThumbnailPhoto(final int offset, final int limit, Map<String, String> uidToPhotoUrl)
        throws JSONException, SyncPageFailedException {
        return fetchFacebookFriendsPhotoInternal(offset, limit, uidToPhotoUrl, sUserFieldsForThumbnailPhoto);
    }

    /**
     * Results go into the caller's map, keyed by uid. A repeated uid overwrites the earlier URL.
     * The method returns false only when the response is empty; entries that fail to parse are
     * counted and skipped.
     */
    private boolean fetchFacebookFriendsPhotoInternal(final int offset, final int limit, Map<String, String> uidToPhotoUrl,
            List<String> photoFields) throws JSONException, SyncPageFailedException {
        final long startNano = System.nanoTime();
        final String timeTag = "GetPhotoUrlFacebookTimer";
        
        StringBuffer fields = new StringBuffer();
        
        for (int index = 0; index < photoFields.size() - 1; index++) {
            fields.append(photoFields.get(index) + ",");
        }
        fields.append(photoFields.get(photoFields.size() - 1));
        
        JSONObject parametersObj = new JSONObject();
        parametersObj.put("fields", fields);
        parametersObj.put("offset", Integer.toString(offset));
        parametersObj.put("limit", Integer.toString(limit));
        
        String response = makeSNDSFacebookGraphAPIGetRequest("me/friends", parametersObj);
        if (TextUtils.isEmpty(response)) {
            Log.e(TAG, "Empty response from SNDS");
            return false;
        }
        
        JSONArray friends = parseFriendList(response);
        Log.d(TAG, "fetchFacebookFriendsPhotoInternal offset=" + offset + ", limit=" + limit + " retrieved " + friends.length() + " in the current pagination request.");
        for (int i = 0; i < friends.length(); ++i) {
            try {
                JSONObject userAsJSON = friends.getJSONObject(i);
                BaseFacebookUser facebookUser = BaseFacebookUser.valueOf(userAsJSON);
                String uid = facebookUser.getId();
                // An entry with an empty uid is skipped, so the map never holds an empty key.
                if (!TextUtils.isEmpty(uid)) {
                    uidToPhotoUrl.put(facebookUser.getId(), facebookUser.getPictureUrl());
                }
                else {
                    Log.d(TAG, "Retrieve empty uid from snds photo retrieval response");
                }
            } catch (JSONException e) {
                AmazonMetricsUtil.recordCount(METRIC_SOURCE, "GetFacebookFriendsPhotoUrlFailure", 1);
                Log.w(TAG, "Fail to parse one fetched friend's photo info, continue with the next one",e);
            }
        }
        
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE,
                timeTag,
                startNano);

        return true;
    }

    /**
     * Safely parse the friend list out of the SNDS response
     * @param responseString the raw response data from SNDS
     */
    private JSONArray parseFriendList(String responseString) throws JSONException {
        // The SNDS reply nests the Facebook reply as a string in data.response. That string is
        // parsed a second time to reach its own "data" array.
        JSONObject response = new JSONObject(responseString);
        JSONObject dataObj = response.optJSONObject("data");
        // When SNDS omits "data" or "response", as an error reply does, this throws a
        // JSONException like a missing inner array, so callers never get a null list.
        if (dataObj == null) {
        	Log.e(TAG, "Empty data JSON from SNDS");
        	throw new JSONException("Missing expected 'data' object in SNDS response");
        }
        
        String fbResponseString = dataObj.optString("response");
        if (TextUtils.isEmpty(fbResponseString)) {
        	Log.e(TAG, "Empty response JSON from SNDS");
        	throw new JSONException("Missing expected 'response' string in SNDS response");
        }
        
        response = new JSONObject(fbResponseString);
        JSONArray friends = response.optJSONArray("data");
        // A missing inner array is reported as a JSONException, which propagates to the caller.
        if (friends == null) {
        	throw new JSONException("Missing expected 'data' key in friends list");
        }
        
        return friends;
    }

    private static List<String> initializeMinimalUserFields() {
        List<String> fields = new ArrayList<String>();
            fields.add("id");
            fields.add("name");
            fields.add("first_name");
            fields.add("last_name");          
            // Minimal fields request a 200x200 picture, while the standard and photo lists request
            // 720x720.
            fields.add("picture.width(200).height(200)");

        return fields;
    }
    
    private static List<String> initializeUserFields() {
    	List<String> fields = new ArrayList<String>();
            fields.add("id");
            fields.add("name");
            fields.add("first_name");
            fields.add("middle_name");
            fields.add("last_name");
            fields.add("birthday");
            fields.add("work");
            fields.add("website");
            fields.add("picture.width(720).height(720)");
            fields.add("email");
            fields.add("location");
            fields.add("mobile_phone");
            fields.add("updated_time");
        return fields;
    }
    
    /** id -> uid, updated_time -> profile_update_time, location -> current_location, mobile_phone -> cell 
     */
    private static List<String> initializeFQLUserFields() {
    	List<String> fields = new ArrayList<String>();
            fields.add("uid");
            fields.add("name");
            fields.add("first_name");
            fields.add("middle_name");
            fields.add("last_name");
            fields.add("birthday");
            fields.add("work");
            fields.add("website");
            fields.add("email");
            fields.add("current_location");
            fields.add("cell");
            fields.add("other_phone");
            fields.add("profile_update_time");
        return fields;
    }
    
    private static List<String> initializeMinimalFQLUserFields() {
        List<String> fields = new ArrayList<String>();
            fields.add("uid");
            fields.add("name");
            fields.add("profile_update_time");
        return fields;
    }
    
    private static List<String> initializeUserFieldsForPhoto() {
        List<String> fields = new ArrayList<String>();
            fields.add("id");
            fields.add("picture.width(720).height(720)");
        return fields;
    }

    private static List<String> initializeUserFieldsForThumbnailPhoto() {
        List<String> fields = new ArrayList<String>();
        fields.add("id");
        fields.add("picture.width(200).height(200)");
       return fields;
    }
    
    /*
     * Builds an FQL query selecting the given fields of the current user's friends,
     * restricted to profiles updated since lastupdateTime when it is positive, and paged by LIMIT/OFFSET.
     */
    private String buildFQLFieldsForUpdatedFriends (final String requiredFields, final int offset, final int pageSize, final long lastupdateTime) {
        
        // With the minimal fields and no time filter, the query reads: SELECT
        // uid,name,profile_update_time FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE
        // uid1=me()) LIMIT 50 OFFSET 0.
        final String fieldsBaseQuery = "SELECT " + requiredFields + " FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())"; 
        
        StringBuilder fieldsQuery = new StringBuilder(fieldsBaseQuery);
        // A lastupdateTime of zero or less applies no filter and returns all friends. The
        // comparison is >=, so a profile updated exactly at lastupdateTime is returned again.
        if (lastupdateTime > 0) {
            fieldsQuery = fieldsQuery.append(" AND profile_update_time >= " + Long.toString(lastupdateTime));
        }
        // The offset counts rows, not pages; for example, pageSize 50 with offset 100 returns rows
        // 101 to 150.
        fieldsQuery.append(" LIMIT " + pageSize + " OFFSET " + offset);

        return fieldsQuery.toString();
        
    }
}
