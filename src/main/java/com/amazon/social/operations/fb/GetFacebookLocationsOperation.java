/*
 * Searches Facebook places through the SNDS Graph proxy, either near a location within a fixed
 * radius or by a name query, and converts each result into a FacebookPlace. getPlacesNearLocation
 * calls getPlacesByName with a null query. The main method builds the search parameters, sends the
 * GET, unwraps the nested SNDS reply and builds the list. It records a call count, a success or
 * failure count and a duration metric. Empty replies or missing layers return null, while an
 * absent place array or invalid JSON throws.
 */
package com.amazon.social.operations.fb;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.FacebookPlace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation responsible for fetching locations from Facebook API.
 */
public class GetFacebookLocationsOperation extends BaseFacebookOperation {
    /**
     * Logging tag
     */
    private static final String TAG = GetFacebookLocationsOperation.class
            .getName();
    
    /**
     * Metrics source
     */
    private static final String METRIC_SOURCE = GetFacebookLocationsOperation.class
            .getSimpleName();

    /** Default facebook search radius */
    private static final long FACEBOOK_DEFAULT_LOCATION_SEARCH_RADIUS = 1000;

    /** Facebook search radius */
    private long mFacebookLocationSearchRadius;

    /**
     * Main constructor
     * 
     * @param context
     */
    public GetFacebookLocationsOperation(final Context context) {
        super(context);

        // Every instance starts with the default radius; it is sent as the distance parameter only
        // on searches without a query.
        mFacebookLocationSearchRadius = FACEBOOK_DEFAULT_LOCATION_SEARCH_RADIUS;
        
    }


    public List<FacebookPlace> getPlacesNearLocation(Location location) throws JSONException {
    	// A null query makes getPlacesByName take the distance branch, so this is a radius search
    	// around the given location.
    	return this.getPlacesByName(location, null);
    }

    public List<FacebookPlace> getPlacesByName(Location location, String query) throws JSONException {
        String metricName = "FbGetPlacesNearLocationTimer";
        long now = System.nanoTime();
        
        JSONObject parametersObj = new JSONObject();
        
        // A null location sends no center at all; latitude 47.6 and longitude -122.3 give the
        // value "47.6,-122.3".
        if (location != null) {
	        String centerValue = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
	        parametersObj.put("center", centerValue);
        }
        // A query replaces the radius: the search sends q without distance and is timed under the
        // by-name metric instead.
        if (!TextUtils.isEmpty(query)) {
            parametersObj.put("q" ,query);
            metricName = "FbGetPlacesByNameTimer";
        }
        else {
            parametersObj.put("distance", String.valueOf(mFacebookLocationSearchRadius));
        }
        parametersObj.put("type", "place");

        // Counted before the request, so every call counts even if the request itself throws; that
        // throw happens outside the try, so no success or failure count follows it.
        AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_GetFacebookLocations_Count");
        final String response = makeSNDSFacebookGraphAPIGetRequest("search", parametersObj);
        // Set on every early return and throw inside the try, so the finally block below can tell
        // which outcome count to record.
        boolean failure = false;
        List<FacebookPlace> facebookPlacesList = new ArrayList<FacebookPlace>();
        
        try {
            // Each early null return here still passes through finally and is counted as a
            // failure, but no duration is recorded.
            if (TextUtils.isEmpty(response)) {
                failure = true;
                Log.e(TAG, "Empty response from SNDS");
                return null;
            }
                
            JSONObject locationJSONResponse = new JSONObject(response);
            
            JSONObject dataJSON = locationJSONResponse.optJSONObject("data");
            if (dataJSON == null) {
                Log.e(TAG, "Empty data JSON from SNDS");
                failure = true;
                return null;
            } 

            // Get the response string that is returned by Facebook
            String fbResponseString = dataJSON.optString("response");
            if (TextUtils.isEmpty(fbResponseString)) {
                Log.e(TAG, "Empty response JSON from SNDS");
                failure = true;
                return null;
            }
            JSONObject fbResponseObject = new JSONObject(fbResponseString);
            JSONArray locationListJSON = fbResponseObject.optJSONArray("data");
            if (locationListJSON == null) {
                failure = true;
                throw new JSONException(
                        "Missing expected 'data' key");
            }

            Log.d(TAG, "Found " + locationListJSON.length() + " locations");
            // A place that fails to parse is recorded as an exception and skipped, and it does not
            // set failure, so a partly parsed list still counts as a success.
            for (int i = 0; i < locationListJSON.length(); i++) {
                try {

                    JSONObject locationAsJSON = locationListJSON
                            .getJSONObject(i);

                    FacebookPlace facebookPlace = FacebookPlace
                            .valueOf(locationAsJSON);

                    facebookPlacesList.add(facebookPlace);
                } catch (JSONException e) {
                    AmazonMetricsUtil.recordException(METRIC_SOURCE, e);
                    Log.e(TAG,
                            "Fail to parse one facebook place, continue with the next one",
                            e);
                }
            }
            
        } catch (JSONException e) {
            // A body or inner response string that is not valid JSON fails the request too.
            failure = true;
            throw e;
        } finally {
            // Runs on every exit from the try, including the null returns and the rethrow, so each
            // attempt that reaches the try gets exactly one of the two counts.
            if (failure) {
                AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_GetFacebookLocations_Failure");
            } else {
                AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "FB_GetFacebookLocations_Success");
            }
        }

        // Reached only when the list was built, so the timer covers successful searches alone.
        AmazonMetricsUtil.recordDuration(METRIC_SOURCE, metricName, now);
        return facebookPlacesList;
    }
}
