package com.amazon.socialplatform.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.snds.util.SNDSUtils;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferenceUtil {
    public static final String TAG = SharedPreferenceUtil.class.getName();

    /**
     * The maximum number of recently tagged friends that are stored
     */
    public static final int MAX_RECENTLY_TAGGED_FRIENDS = 10;
    /**
     * Falls back to "ALL_FRIENDS" when no audience has been saved.
     */
    public static String getLastSelectedAudience(Context context) {
        return SNDSUtils.getSharedPreferences(context).getString("FACEBOOK_RECENT_AUDIENCE", "ALL_FRIENDS");
    }
    public static void saveLastSelectedAudience(Context context, String uniqueAudienceId) {
        SharedPreferences.Editor editor = getEditor(context);
        Log.d(TAG, "Selected " + uniqueAudienceId);
        editor.putString("FACEBOOK_RECENT_AUDIENCE", uniqueAudienceId);
        editor.commit();
    }

    public static void clearSharedPreference(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        // This removes every key in these preferences, not only the ones this class names.
        editor.clear();
        editor.commit();
    }

    /**
     * Stores the provided taggedFriends as the new list of recently
     * tagged friends for photos. The list is limited to
     * <code>MAX_RECENTLY_TAGGED_FRIENDS</code> with new ones
     * replacing earlier ones.
     * @param context The context to use when storing the tagged
     * friends.
     * @param taggedFriends The friends to save as most recently
     * tagged.
     * @throws JSONException if the stored list cannot be parsed
     */
    public static void updateTaggedFriends(Context context, List<BaseFacebookUser> taggedFriends) throws JSONException {
        // Capture the set of newly tagged friends so that they
        // can be removed from the earlier priority recently tagged
        // list
        Set<String> newlyTaggedFriendIds = new HashSet<String>(taggedFriends.size());
        // The set covers all newly tagged IDs, even those later cut off by the cap, so such an ID
        // is also dropped from the old list.
        for(BaseFacebookUser taggedFriend : taggedFriends) {
            newlyTaggedFriendIds.add(taggedFriend.getId());
        }

        // Merge in the new tagged friend information with the old
        List<String> oldTaggedFriends = getTaggedFriends(context);
        // New tags come first, then older ones not retagged. For example, old [A, B, C] and new
        // [C, D] give [C, D, A, B].
        List<String> updatedTaggedFriendsIds = new ArrayList<String>(taggedFriends.size() + oldTaggedFriends.size());

        // First, add in the newly created tags
        for(BaseFacebookUser taggedFriend : taggedFriends) {
            // The cap is checked before each add, so more than 10 new tags keeps only the first
            // 10. Duplicates within taggedFriends are not merged.
            if(updatedTaggedFriendsIds.size() >= MAX_RECENTLY_TAGGED_FRIENDS) {
                break;
            }
            updatedTaggedFriendsIds.add(taggedFriend.getId());
        }

        // Now, add in those from the saved list,
        // making sure not to introduce any duplicates
        for(String oldTaggedFriendId : oldTaggedFriends) {
            if(updatedTaggedFriendsIds.size() >= MAX_RECENTLY_TAGGED_FRIENDS) {
                break;
            }

            if( !newlyTaggedFriendIds.contains(oldTaggedFriendId) ) {
                updatedTaggedFriendsIds.add(oldTaggedFriendId);
            }
        }

        JSONArray taggedFriendsJson = new JSONArray();
        for(String taggedFriendId : updatedTaggedFriendsIds) {
            // A null ID counts toward the cap but is not written, so the stored list can be
            // shorter than 10.
            if(taggedFriendId != null) {
                taggedFriendsJson.put(taggedFriendId);
            }
        }

        SharedPreferences.Editor editor = getEditor(context);
        editor.putString("FACEBOOK_TAGGED_FRIENDS", taggedFriendsJson.toString());

        Log.d(TAG, "updateTaggedFriends wrote:" + taggedFriendsJson);
        editor.commit();
    }

    /**
     * Retrieves a list of friend IDs which have most recently been
     * tagged in photos to be posted to Facebook.
     * @param context The context to use when accessing the shared preferences.
     * @return The list of most recently tagged friends.
     * @throws JSONException if the stored list cannot be parsed
     */
    public static List<String> getTaggedFriends(Context context) throws JSONException {
        List<String> taggedFriendIds = new ArrayList<String>();
        // A malformed stored value throws JSONException, which also stops updateTaggedFriends
        // before it writes.
        String taggedFriendsAsJSONString = SNDSUtils.getSharedPreferences(context).getString("FACEBOOK_TAGGED_FRIENDS", "[]");
        JSONArray taggedFriendsAsJSON = new JSONArray(taggedFriendsAsJSONString);
        for(int i=0; i<taggedFriendsAsJSON.length(); i++) {
            // Each element must be a string, or the cast throws ClassCastException.
            taggedFriendIds.add((String)taggedFriendsAsJSON.get(i));
        }
        return taggedFriendIds;
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences sharedPref = SNDSUtils.getSharedPreferences(context);
        return sharedPref.edit();
    }


    private static final String LOCATION_PROVIDER_KEY = "LOCATION_PROVIDER_KEY";
    private static final String LOCATION_LAT_KEY = "LOCATION_LAT_KEY";
    private static final String LOCATION_LON_KEY = "LOCATION_LON_KEY";
    private static final String LOCATION_TIME_KEY = "LOCATION_TIME_KEY";
    private static final String LOCATION_ACCURACY_KEY = "LOCATION_ACCURACY_KEY";

    /**
     * A stored time equal to -1 is indistinguishable from a missing time.
     */
    private static final long UNKNOWN_TIME = -1;

    private static double getDoubleFromPref(SharedPreferences prefs, String key)
            throws NumberFormatException {
        String valAsString = prefs.getString(key, "");
        if (TextUtils.isEmpty(valAsString)) {
            Log.w(TAG, "Saved location missing " + key);
            // Missing and unparseable values both surface as NumberFormatException, so callers
            // handle both in one catch.
            throw new NumberFormatException(valAsString);
        }
        return Double.valueOf(valAsString);
    }

    /**
     * Gets a Location object from the preferences.
     * @param prefs The shared preferences to use.
     * @return A valid Location object or null if there is no saved location.
     */
    public static Location getCachedLocation(SharedPreferences prefs) {
        // A Location comes back only when provider, latitude, longitude and time are all present.
        // Accuracy is optional and defaults to 0.
        String locationProvider = prefs.getString(LOCATION_PROVIDER_KEY, "");
        if (TextUtils.isEmpty(locationProvider)) {
            Log.w(TAG, "Saved location missing " + LOCATION_PROVIDER_KEY);
            return null;
        }
        Location savedLocation = new Location(locationProvider);
        savedLocation.setAccuracy(prefs.getFloat(LOCATION_ACCURACY_KEY, 0));

        try {
            savedLocation.setLatitude(getDoubleFromPref(prefs, LOCATION_LAT_KEY));
        } catch (NumberFormatException e) {
            Log.w(TAG, "Unexpeced format for latitude", e);
            return null;
        }

        try {
            savedLocation.setLongitude(getDoubleFromPref(prefs, LOCATION_LON_KEY));
        } catch (NumberFormatException e) {
            Log.w(TAG, "Unexpeced format for longitude", e);
            return null;
        }

        long locationTime = prefs.getLong(LOCATION_TIME_KEY, UNKNOWN_TIME);
        if (locationTime == UNKNOWN_TIME) {
            Log.w(TAG, "Saved location missing " + LOCATION_TIME_KEY);
            return null;
        }
        savedLocation.setTime(locationTime);

        return savedLocation;
    }

    /**
     * Stores the Location object in the preferences.
     * @param prefs The shared preferences to use.
     * @param location The location to store or null to clear any existing location.
     */
    public static void setCachedLocation(SharedPreferences prefs, Location location) {
        // Null clears the cache rather than writing partial values.
        if (location == null) {
            clearCachedLocation(prefs);
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LOCATION_PROVIDER_KEY, location.getProvider());
        // SharedPreferences has no double type, and putFloat would lose precision, so coordinates
        // are kept as strings.
        editor.putString(LOCATION_LAT_KEY, Double.toString(location.getLatitude()));
        editor.putString(LOCATION_LON_KEY, Double.toString(location.getLongitude()));
        editor.putLong(LOCATION_TIME_KEY, location.getTime());
        editor.putFloat(LOCATION_ACCURACY_KEY, location.getAccuracy());
        editor.commit();
    }

    /**
     * Clears a location that was previously stored earlier with {@link #setCachedLocation(SharedPreferences, Location)}.
     * @param prefs The shared preferences to use.
     */
    public static void clearCachedLocation(SharedPreferences prefs) {
        // All five keys go in a single commit, so a later read sees either all of them or none.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LOCATION_PROVIDER_KEY);
        editor.remove(LOCATION_LAT_KEY);
        editor.remove(LOCATION_LON_KEY);
        editor.remove(LOCATION_TIME_KEY);
        editor.remove(LOCATION_ACCURACY_KEY);
        editor.commit();
    }


}
