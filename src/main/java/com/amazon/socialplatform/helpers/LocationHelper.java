package com.amazon.socialplatform.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.types.fb.FacebookPlace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to get location for the caller.
 */
public class LocationHelper {
    private static final String TAG = LocationHelper.class.getName();
    private static final String[] PROVIDERS = {
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
    };

    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000), the unit of Location.getTime().
     * Locations further apart than this are judged by age alone.
     */
    static final int MAX_TIME_DELTA = 2 * 60 * 1000;
    /**
     * Compared with the difference of two getAccuracy() values, which are radii in meters, so this
     * is 200 meters.
     */
    static final int ACCURACY_DELTA = 200;

    /**
     * The max number of recently selected posting locations to keep
     */
    private static final int MAX_RECENT_FB_LOCATIONS = 2;

    /**
     * Returns the most recently cached posting locations
     * @return a list of FacebookPlace objects whose location was cached the most recently.
     * Returns a non-null list with no items in it if no recent locations are available.
     */
    public static List<FacebookPlace> getRecentFBLocations(SharedPreferences prefs) {
        List<FacebookPlace> recentLocations = new ArrayList<FacebookPlace>();

        // The preference has a JSON array stored, which should have entries of the form
        // {
        //   "id": "...",
        //   "name": "..."
        // }
        // So convert from a string to an actual JSON array, parse the individual entries
        // and build up the resulting array

        try {
            // The "[]" default makes a missing key yield an empty list rather than an exception.
            String recentLocationsStr = prefs.getString("RECENT_FBLOCATIONS", "[]");
            JSONArray recentLocationsJson = new JSONArray(recentLocationsStr);
            for (int i = 0; i < recentLocationsJson.length(); i++) {
                // Entries are written as JSON strings rather than nested objects, so each one is
                // turned back into text and parsed again.
                String locationStr = recentLocationsJson.get(i).toString();
                // An entry that is not a JSON object, such as an empty string, throws here and
                // ends the loop. Places already added are still returned.
                JSONObject locationJson = new JSONObject(locationStr);
                FacebookPlace location = FacebookPlace.valueOf(locationJson);
                if (location != null) {
                    recentLocations.add(location);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing recent locations json");
        }

        return recentLocations;
    }

    /**
     * Caches the posting location selected
     * @param facebookPlace the selected posting location
     */
    public static void storeFBLocationInCache(SharedPreferences prefs, FacebookPlace facebookPlace) {
        List<FacebookPlace> recentFBLocations = getRecentFBLocations(prefs);

        // Insert or promote the recent location to the top
        recentFBLocations.remove(facebookPlace);
        recentFBLocations.add(0, facebookPlace);

        // Lists written here hold at most MAX_RECENT_FB_LOCATIONS entries, so one removal after
        // the insert restores the cap. For example, [B, C] plus A gives [A, B, C], and C is
        // dropped.
        if (recentFBLocations.size() > MAX_RECENT_FB_LOCATIONS) {
            recentFBLocations.remove(MAX_RECENT_FB_LOCATIONS);
        }

        // Convert the list of Facebook Location objects to a JSONArray containing JSONObjects. it is necessary to
        // save the location in this format so that we have access to both the name and ID
        JSONArray locationsJsonArray = new JSONArray();
        for (FacebookPlace location : recentFBLocations) {
            // Each place goes in as a string element, which is the shape getRecentFBLocations
            // parses.
            locationsJsonArray.put(fbPlaceAsJsonString(location));
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RECENT_FBLOCATIONS", locationsJsonArray.toString());
        editor.commit();
    }

    /**
     * Retrieves the current location if any
     *
     * @param geoListener The listener to receive the location informations
     */
    public void getLocation(Context context, LocationListener geoListener) {

        // Each enabled provider can produce two callbacks, the last known fix and then one live
        // update, so the listener may be called several times in PROVIDERS order.
        Log.d(TAG, "getLocation");

        // Get a reference to the LocationManager object.
        if (mLocationManager == null) {
            mLocationManager =
                    (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }

        // Loop through the PROVIDERS array, pass on the last known location for each enabled one
        // and request a single update from it.
        for (String provider : PROVIDERS) {
            if (!mLocationManager.isProviderEnabled(provider)) {
                // Move onto next provider
                Log.d(TAG, "Skipping disabled provider " + provider);
                continue;
            }

            Log.d(TAG, "Requesting location from provider=" + provider);
            // getLastKnownLocation returns null when the provider has no fix, so the listener can
            // receive null here.
            geoListener.onLocationChanged(mLocationManager.getLastKnownLocation(provider));
            // A null Looper delivers the update on the calling thread's Looper, so this must be
            // called from a thread that has one.
            mLocationManager.requestSingleUpdate(provider, geoListener, null);
        }
    }

    /**
     * Cached the given location in shared preferences.
     *
     * @param location Location to cache, or null to clear any cached location
     */
    public static void storeCachedLocation(SharedPreferences prefs, Location location) {
        SharedPreferenceUtil.setCachedLocation(prefs, location);
    }

    /**
     * Returns a previously cached location from shared preferences if any, otherwise returns null.
     */
    public static Location getCachedLocation(SharedPreferences prefs) {
        return SharedPreferenceUtil.getCachedLocation(prefs);
    }

    /**
     * Clears any location currently in the cache.
     */
    public static void clearCachedLocation(SharedPreferences prefs) {
        SharedPreferenceUtil.clearCachedLocation(prefs);
    }

    /**
     * Given two locations compute the likelihood of whether the
     * candidate location should replace the current location
     * @param currentLocation   The current location being used
     * @param candidateLocation The new location being considered to replace the current.
     * @return true if the candidate location should replace the current; false otherwise.
     */
    public static boolean shouldReplaceLocation(Location currentLocation,
                                                Location candidateLocation) {
        // Starting with the current location, determine if the new one should replace it.
        // Whether the location was received significantly earlier or later dictates whether
        // the new one replaces the existing one.
        boolean replace = false;
        // A null candidate never replaces, and any non-null candidate replaces a null current.
        if (candidateLocation == null) {
            replace = false;
        } else if (currentLocation == null) {
            replace = true;
        } else {
            // Positive means the current fix is newer. Exactly 120000 ms apart is not significant,
            // because the comparisons below are strict.
            long timeDelta = currentLocation.getTime() - candidateLocation.getTime();
            boolean currentTimeSignificantlyNewer = timeDelta > MAX_TIME_DELTA;
            boolean candidateTimeSignificantlyNewer = timeDelta < -MAX_TIME_DELTA;
            boolean currentTimeIsNewer = timeDelta > 0;
            if (currentTimeSignificantlyNewer) {
                Log.d(TAG, "Current location is significantly newer");
            } else if (candidateTimeSignificantlyNewer) {
                Log.d(TAG, "Candidate location is significantly newer");
                // A candidate significantly newer than the existing location must be the best
                // we can get
                replace = true;
            } else {
                // A smaller accuracy value is a tighter fix. The int cast truncates, so 10.7 -
                // 10.2 gives 0 and counts as equal.
                int accuracyDelta = (int) (currentLocation.getAccuracy() - candidateLocation.getAccuracy());

                // Any negative delta keeps the current fix whatever the times. For example,
                // current 50 m and candidate 100 m gives -50.
                boolean currentIsMoreAccurate = accuracyDelta < 0;
                boolean candidateIsLessAccurate = accuracyDelta > 0;
                boolean candidateAlmostAsAccurate = accuracyDelta <= ACCURACY_DELTA;
                boolean fromSameProvider =
                        TextUtils.equals(currentLocation.getProvider(),
                                candidateLocation.getProvider());
                if (currentIsMoreAccurate) {
                    Log.d(TAG, "Current location is more accurate");
                } else if (currentTimeIsNewer && !candidateIsLessAccurate) {
                    Log.d(TAG, "Current location is newer and and not less accurate");
                } else if (currentTimeIsNewer && candidateAlmostAsAccurate && fromSameProvider) {
                    Log.d(TAG, "Current location is newer and and not significantly less accurate and from same provider");
                } else {
                    Log.d(TAG, "No good reason to keep current location, switching to candidate location");
                    replace = true;
                }
            }
        }
        return replace;
    }

    /**
     * Returns a JSON-ified version of the Location for storing in SharedPreferences.
     */
    private static String fbPlaceAsJsonString(FacebookPlace facebookPlace) {
        // A null place or a failed put yields "", which is still stored as an array element.
        if (facebookPlace != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("id", facebookPlace.getId());
                json.put("name", facebookPlace.getName());
                return json.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Error creating JSON from Facebookplace" + e.getMessage());
            }
        }
        return "";
    }

    public final boolean isLBSEnabled(Context context) {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }

        // This setting lists the enabled providers separated by commas. Null or empty means none
        // are enabled.
        final String locationProvidersAllowed =
                Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        return !TextUtils.isEmpty(locationProvidersAllowed);
    }

    /**
     * Cached reference to the LocationManager
     */
    private LocationManager mLocationManager;
}
