package com.amazon.socialplatform.activities;

import amazon.widget.AutoCompleteSearchView;
import amazon.widget.EnhancedListView;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amazon.social.snds.client.SNDSClient;
import com.amazon.social.snds.util.SNDSUtils;
import com.amazon.social.types.fb.FacebookPlace;
import com.amazon.socialplatform.BaseActivity;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.adapter.FacebookLocationListAdapter;
import com.amazon.socialplatform.adapter.FacebookLocationListItem;
import com.amazon.socialplatform.adapter.FacebookLocationListItem.FacebookLocationListItemType;
import com.amazon.socialplatform.helpers.LocationHelper;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Activity used to select a facebook location. This activity has two parts: the
 * places near user's location and locations searched by the user
 */
public class FacebookLocationSelectorActivity extends BaseActivity implements
	TextWatcher, LocationListener {
    private static final String TAG = FacebookLocationSelectorActivity.class
	    .getName();

    public static final String EXTRA_LOCATION_ID_KEY = "locationId";
    public static final String EXTRA_LOCATION_NAME_KEY = "locationName";

    /**
     * The updated location is needed as fast as possible. However we don't want
     * to hinder user interaction. Wait a while before starting a search based
     * on user's location
     */
    private static final int WAIT_BEFORE_LOCATION_LOCK_MILLIS = 500;
    /**
     * the location is polled again every 1000 ms until one is available
     */
    private static final int LOCATION_LOCK_PERIOD_MILLIS = 1000;

    /**
     * Search for places by name only if there is a continuous absence of key
     * presses for at least 300ms. This reduces the number of
     * requests made to the server
     */
    private static final int WAIT_BEFORE_SEARCH_POI_BY_NAME_MILLIS = 300;

    private FacebookLocationListAdapter mAdapter = null;

    private Timer mSearchByNameTimer = null;

    private Timer mSearchByLocationTimer = null;

    private String mRecentLocationsGroupHeader;

    private String mNearbyLocationsGroupHeader;

    /**
     * the headers/categories that the user is presented with
     */
    private List<String> mLocationGroups = null;

    /**
     * the locations for a corresponding category
     */
    private HashMap<String, List<FacebookLocationListItem>> mLocationGroupChildListMap = null;

    private Location mCurrentLocation = null;

    /**
     * lock guarding mCurrentLocation, which is read from timer threads
     */
    private final Object mCurrentLocationLock = new Object();

    private LocationHelper mLocationHelper = new LocationHelper();

    private Context mContext = null;

    private EnhancedListView mListView = null;

    /**
     * stores the place passed in as already selected, if any
     */
    private FacebookPlace mSelectedFacebookPlace = null;

    /**
     * when activity is created, retrieve as much info as cached about user's
     * recently used and last current locations
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	mContext = this;
	setContentView(R.layout.facebook_location_selector);
	initialize();
    }

    /**
     * The location polling and the location listener end with the screen, even when no location
     * fix ever came.
     */
    @Override
    protected void onDestroy() {
	if (mSearchByLocationTimer != null) {
	    mSearchByLocationTimer.cancel();
	}
	((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE))
		.removeUpdates(this);
	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
	Log.d(TAG, "onBackPressed");
	// If a place was passed in, going back returns it with RESULT_OK and caches it again, so
	// leaving keeps the earlier choice instead of clearing it.
	if (mSelectedFacebookPlace != null) {
	    returnSelectedLocation(mSelectedFacebookPlace);
	}
	finish();
    }

    /**
     * store the location only if it is better than the current location.
     * 
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public void onLocationChanged(Location newLocation) {
	Log.d(TAG, "onLocationChanged");

	// LocationHelper decides whether the new fix is kept. A kept fix is also cached in shared
	// preferences, so the next start of this activity begins from it.
	boolean shouldReplaceCurrent =
		LocationHelper.shouldReplaceLocation(
			mCurrentLocation, newLocation);

	if (!shouldReplaceCurrent) {
	    Log.d(TAG, "Current location rocks");
	} else {
	    Log.d(TAG, "Found a better current location");
	    LocationHelper.storeCachedLocation(SNDSUtils.getSharedPreferences(mContext),
        		newLocation);
	    // Writes are taken under the lock because the timer tasks copy mCurrentLocation on their
	    // own threads.
	    synchronized (mCurrentLocationLock) {
		mCurrentLocation = newLocation;
	    }
	}
    }

    @Override
    public void onProviderDisabled(String provider) {
	Log.d(TAG, "onProviderDisabled " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
	Log.d(TAG, "onProviderEnabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
	Log.d(TAG, "onStatusChanged " + provider + " " + status);
    }

    /**
     * initialize fields and view components. Retrieve any cached location.
     * Start a timer that, after a small delay (500ms) and then every 1000 ms,
     * checks for a current location and searches for places near it once
     * one is available
     */
    private void initialize() {

	// get the most recently stored location
	synchronized (mCurrentLocationLock) {
	    // The cached location is read before the polling timer starts. If a cached location
	    // exists, the first poll at 500 ms can search right away without waiting for a fresh fix.
	    mCurrentLocation =
		    LocationHelper.getCachedLocation(SNDSUtils
			    .getSharedPreferences(mContext));
	}
	findFieldsAndViews();

	updateHeader(R.drawable.ic_my_location_amazon_dark,
		R.string.facebook_location_selector_label);
	mNegativeButton.setOnClickListener(new OnClickListener() {
	    public void onClick(View view) {
		if (mSelectedFacebookPlace != null) {
		    returnSelectedLocation(mSelectedFacebookPlace);
		}
		finish();
	    }
	});

	// we'll treat the close button as cancel instead; don't need 2 cancel
	// buttons
	mPositiveButton.setVisibility(View.GONE);

	AutoCompleteSearchView searchBar =
		(AutoCompleteSearchView) findViewById(R.id.search_bar);
	searchBar.addTextChangedListener(this);
	
	// In test perf mode the search bar is disabled and location polling below is skipped, so the
	// list shows only recent locations.
	if (SocialPlatformUtils.isTestPerfMode()) {
	    searchBar.setEnabled(false);
	}

	// This must run before initializeLocationsListView, which removes mSelectedFacebookPlace from
	// the recent list and so needs it already set.
	initializeSelectedLocationViews();
	initializeLocationsListView();

	searchBar.requestFocus();
	if (!SocialPlatformUtils.isTestPerfMode()) {
	    /**
	     * Want to get the most accurate updated location as fast as possible.
	     * Start polling for the location in a separate thread
	     * without blocking user access to UI;
	     */
	    mSearchByLocationTimer = new Timer();
	    // The first run is after 500 ms and then every 1000 ms, for example at 0.5 s, 1.5 s and
	    // 2.5 s, until a location is available. The task cancels this timer itself once that
	    // happens.
	    mSearchByLocationTimer.schedule(new SearchPOIByLocationTask(),
		    WAIT_BEFORE_LOCATION_LOCK_MILLIS,
		    LOCATION_LOCK_PERIOD_MILLIS);
	    // This adds the nearby group after any recent group, so nearby always appears second. It
	    // also registers this activity as the LocationListener.
	    getCurrentLocation();
	}
    }

    /**
     * initialize the recent locations part of the list view.
     * The currently selected place is left out of the list
     */
    private void initializeLocationsListView() {

	mRecentLocationsGroupHeader =
		getString(R.string.fb_recent_locations);
	mNearbyLocationsGroupHeader =
		getString(R.string.fb_nearby_locations);
	mLocationGroups = new ArrayList<String>();
	mLocationGroupChildListMap =
		new HashMap<String, List<FacebookLocationListItem>>();

	List<FacebookPlace> recentlyTaggedLocations = LocationHelper
		.getRecentFBLocations(SNDSUtils.getSharedPreferences(this));
	if (recentlyTaggedLocations != null) {

	    if (mSelectedFacebookPlace != null) {
		// Removal relies on FacebookPlace equality. The selected place is built only from an id
		// and a name.
		recentlyTaggedLocations.remove(mSelectedFacebookPlace);
	    }

	    // An empty recent list adds no group and no header.
	    if (!recentlyTaggedLocations.isEmpty()) {

		ArrayList<FacebookLocationListItem> recentLocations =
			new ArrayList<FacebookLocationListItem>(
				recentlyTaggedLocations.size());

		for (FacebookPlace place : recentlyTaggedLocations) {
		    recentLocations.add(new FacebookLocationListItem(place
			    .getName(), FacebookLocationListItemType.TYPE_LOCATION,
			    place));
		}
		mLocationGroupChildListMap.put(mRecentLocationsGroupHeader,
			recentLocations);
		mLocationGroups.add(mRecentLocationsGroupHeader);
	    }
	}

	mAdapter =
		new FacebookLocationListAdapter(this, mLocationGroups,
			mLocationGroupChildListMap);
	mListView = (EnhancedListView) findViewById(R.id.locationsList);
	SocialPlatformUtils.prepareForTestPerf(mListView);
	
	mListView.setAdapter(mAdapter);

	mListView
		.setOnChildClickListener(new OnChildClickListener() {
		    public boolean onChildClick(ExpandableListView parent,
			    View v, int groupPosition, int childPosition, long id) {

			// Children are looked up by header string. Every entry in mLocationGroups therefore
			// needs a matching key in the map.
			FacebookLocationListItem childItem = mLocationGroupChildListMap
				.get(mLocationGroups.get(groupPosition)).get(
					childPosition);
			// Progress and not-found rows carry no place and are ignored.
			if (childItem.mType == FacebookLocationListItemType.TYPE_LOCATION
				&& childItem.mPlace != null) {
			    returnSelectedLocation(childItem.mPlace);
			}
			return false;
		    }
		});
    }

    /**
     * prepares and sets result for this activity's caller. store this location
     * in cache
     */
    private void returnSelectedLocation(FacebookPlace place) {
	Intent returnIntent = new Intent();
	returnIntent.putExtra(EXTRA_LOCATION_ID_KEY, place.getId());
	returnIntent.putExtra(EXTRA_LOCATION_NAME_KEY, place.getName());
	LocationHelper.storeFBLocationInCache(
		SNDSUtils.getSharedPreferences(mContext), place);
	setResult(RESULT_OK, returnIntent);
	finish();
    }

    /**
     * initialize the layout where the location the user has selected is
     * displayed
     */
    private void initializeSelectedLocationViews() {
	Intent intent = getIntent();
	String selectedLocationId = intent.getStringExtra(EXTRA_LOCATION_ID_KEY);
	String selectedLocationName =
		intent.getStringExtra(EXTRA_LOCATION_NAME_KEY);
	// A selected place is set up only when both the id and the name are non-empty.
	if (!TextUtils.isEmpty(selectedLocationId)
		&& !TextUtils.isEmpty(selectedLocationName)) {

	    mSelectedFacebookPlace = new FacebookPlace();
	    mSelectedFacebookPlace.setId(selectedLocationId);
	    mSelectedFacebookPlace.setName(selectedLocationName);

	    final ViewGroup selectedLocationLayout =
		    (ViewGroup) findViewById(R.id.selectedLocationLayout);
	    selectedLocationLayout.setVisibility(View.VISIBLE);
	    selectedLocationLayout.setContentDescription(
			    getString(R.string.talkback_selected_location,
			    selectedLocationName));

	    TextView selectedLocationText =
		    (TextView) findViewById(R.id.selectedLocationText);
	    selectedLocationText.setText(selectedLocationName);

	    ImageButton removeSelectedLocationButton =
		    (ImageButton) findViewById(R.id.removeSelectedLocation);

	    removeSelectedLocationButton
		    .setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    selectedLocationLayout.setVisibility(View.GONE);
			    finish();
			}
		    });
	}
    }

    /**
     * adds the nearby locations group with a progress item, shown while the
     * current location is being fetched
     */
    private void updateNearbyLocationsInfo() {

	FacebookLocationListItem fetchingLocationItem =
		new FacebookLocationListItem(
			getString(R.string.fb_getting_location),
			FacebookLocationListItemType.TYPE_PROGRESS, null);
	ArrayList<FacebookLocationListItem> childList =
		new ArrayList<FacebookLocationListItem>();
	childList.add(fetchingLocationItem);
	mLocationGroups.add(mNearbyLocationsGroupHeader);
	mLocationGroupChildListMap.put(mNearbyLocationsGroupHeader, childList);
	// The group is expanded so that the progress row is visible straight away.
	mListView.expandGroup(mLocationGroups
		.indexOf(mNearbyLocationsGroupHeader));
	mListUpdateHandler.sendEmptyMessage(0);
    }

    /**
     * START the process of getting the permitted location from the location
     * APIs
     */
    private void getCurrentLocation() {
	updateNearbyLocationsInfo();
	mLocationHelper.getLocation(getApplicationContext(), this);
	Log.d(TAG, "Called LocationHelper.getLocation");
    }

    /**
     * cancel the old timer. create a new timer that makes a server call to
     * retrieve POI matching the string the user has entered
     */
    public void afterTextChanged(Editable s) {

	// This debounces the search: each edit cancels the pending search. For example, keys at 0 ms
	// and 200 ms lead to a single search at 500 ms for the full text. Empty text cancels without
	// scheduling anything, and the list is left as it was.
	if (mSearchByNameTimer != null) {
	    Log.d(TAG, "Cancelling old timer");
	    mSearchByNameTimer.cancel();
	}

	if (!TextUtils.isEmpty(s)) {
	    Log.d(TAG, "Scheduling timer");
	    mSearchByNameTimer = new Timer();
	    Location currentLocation = null;
	    synchronized (mCurrentLocationLock) {
		if (mCurrentLocation != null) {
		    // A copy is taken under the lock so the search uses a snapshot that later location
		    // updates cannot change.
		    currentLocation = new Location(mCurrentLocation);
		}
	    }
	    mSearchByNameTimer.schedule(new SearchPOIByNameTask(s.toString(),
		    currentLocation), WAIT_BEFORE_SEARCH_POI_BY_NAME_MILLIS);
	}
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * send a request to the server to get locations near the current location
     * 
     * @param currentLocation
     * @return the list of locations parsed from the server response
     */
    private List<FacebookPlace> getPlacesNearLocation(
	    Location currentLocation) {
	try {
	    SNDSClient ssClient =
		    new SNDSClient(FacebookLocationSelectorActivity.this);
	    return ssClient.getPlacesNearLocation(currentLocation);

	} catch (JSONException e) {
	    Log.e(TAG, "JSON Exception while trying to get places near location",
		    e);
	} catch (Exception e) {
	    Log.e(TAG, "Exception while trying to get places near location", e);
	}
	// Any failure returns null. The caller treats null the same as an empty result.
	return null;
    }

    /**
     * update list with POI matching the string user has entered up till that
     * timestamp if there's a current location, use it too for search
     */
    class SearchPOIByNameTask extends TimerTask {
	private String mQuery = null;
	private Location mLocation = null;

	public SearchPOIByNameTask(String query, Location location) {
	    Log.d(TAG, "SearchPOIByNameTask");
	    mQuery = query;
	    mLocation = location;
	}

	@Override
	public void run() {
	    Log.d(TAG, "SearchPOIByNameTask.run");

	    SNDSClient client =
		    new SNDSClient(FacebookLocationSelectorActivity.this
			    .getApplicationContext());

	    List<FacebookPlace> searchedLocations = null;
	    try {
		searchedLocations = client.getPlacesByName(mLocation, mQuery);
	    } catch (JSONException e) {
		Log.e(TAG, "Unable to get locations by name", e);
	    }
	    // A null result leaves the list unchanged. A result, even an empty one, replaces all
	    // groups, recent and nearby included, with a single group keyed by the literal
	    // "DO_NOT_SHOW_HEADER". The adapter reads the groups on the UI thread, so they are
	    // replaced there.
	    if (searchedLocations != null) {
		final ArrayList<FacebookLocationListItem> searchedLocationsList =
			new ArrayList<FacebookLocationListItem>();
		for (FacebookPlace place : searchedLocations) {
		    searchedLocationsList.add(new FacebookLocationListItem(place
			    .getName(), FacebookLocationListItemType.TYPE_LOCATION,
			    place));
		}
		runOnUiThread(new Runnable() {
		    public void run() {
			mLocationGroups.clear();
			mLocationGroupChildListMap.clear();
			mLocationGroupChildListMap.put("DO_NOT_SHOW_HEADER",
				searchedLocationsList);
			mLocationGroups.add("DO_NOT_SHOW_HEADER");
			mListUpdateHandler.sendEmptyMessage(0);
		    }
		});
	    }
	}
    }

    /**
     * once a current location is available, stop polling and update the list
     * view with POI near that location
     */
    class SearchPOIByLocationTask extends TimerTask {
	public SearchPOIByLocationTask() {
	    Log.d(TAG, "SearchPOIByLocationTask");
	}

	@Override
	public void run() {
	    Log.d(TAG, "SearchPOIByLocationTask.run");

	    Location currentLocation = null;
	    synchronized (mCurrentLocationLock) {
		if (mCurrentLocation != null) {
		    currentLocation = new Location(mCurrentLocation);
		}
	    }

	    if (currentLocation != null) {
		Log.d(TAG, "Locked location");
		// Cancelling from inside the task stops later runs. The current run still finishes and
		// starts the nearby search exactly once.
		if (mSearchByLocationTimer != null) {
		    Log.d(TAG, "Cancelling further SearchPOIByLocationTask runs");
		    mSearchByLocationTimer.cancel();
		}

		// get the places near update location
		new GetPlacesNearLocationTask().execute(currentLocation);
	    }
	}
    }

    /**
     * get places near the updated location if the server call is succesful,
     * update the list view with those
     * 
     */
    private class GetPlacesNearLocationTask extends
	    AsyncTask<Location, Void, Void> {
	@Override
	protected Void doInBackground(Location... params) {
	    List<FacebookPlace> nearbyLocations = null;
	    Location location = params[0];
	    if (location != null) {
		nearbyLocations = getPlacesNearLocation(location);
	    }

	    if (nearbyLocations != null && mSelectedFacebookPlace != null) {
		nearbyLocations.remove(mSelectedFacebookPlace);
	    }

	    // A null location, a failed request or zero results besides the selected place replace
	    // the progress row with a single not-found row. The adapter reads the map on the UI
	    // thread, so the nearby group is put there.
	    if (location == null || nearbyLocations == null
		    || nearbyLocations.size() < 1) {
		Log.d(TAG, "No locations returned");
		FacebookLocationListItem noLocationFoundItem =
			new FacebookLocationListItem(
				getString(R.string.fb_no_location_found),
				FacebookLocationListItemType.TYPE_LOCATION_NOT_FOUND,
				null);
		final ArrayList<FacebookLocationListItem> childList =
			new ArrayList<FacebookLocationListItem>();
		childList.add(noLocationFoundItem);
		runOnUiThread(new Runnable() {
		    public void run() {
			mLocationGroupChildListMap.put(
				mNearbyLocationsGroupHeader, childList);
		    }
		});
	    } else {

		if (!nearbyLocations.isEmpty()) {
		    final ArrayList<FacebookLocationListItem> nearbyLocationsList =
			    new ArrayList<FacebookLocationListItem>();
		    ArrayList<FacebookLocationListItem> recentLocationsList =
			    (ArrayList<FacebookLocationListItem>) mLocationGroupChildListMap
				    .get(mRecentLocationsGroupHeader);

		    for (FacebookPlace place : nearbyLocations) {
			FacebookLocationListItem nearbyPlace =
				new FacebookLocationListItem(place.getName(),
					FacebookLocationListItemType.TYPE_LOCATION,
					place);

			// skip places already shown among the recent locations
			if (recentLocationsList != null) {
			    // A nearby place equal to an item already in the recent group is skipped, so that
			    // place is listed only once.
			    int indexInRecent =
				    recentLocationsList.indexOf(nearbyPlace);
			    if (indexInRecent >= 0) {
				continue;
			    }
			}

			nearbyLocationsList.add(nearbyPlace);

		    }
		    runOnUiThread(new Runnable() {
			public void run() {
			    mLocationGroupChildListMap.put(
				    mNearbyLocationsGroupHeader, nearbyLocationsList);
			}
		    });
		}
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	    // The refresh is sent through mListUpdateHandler, as every other list change here is.
	    mListUpdateHandler.sendEmptyMessage(0);
	}
    }

    private Handler mListUpdateHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // All list changes end in a message to this handler, so the adapter refresh runs in
	    // handleMessage and not on the timer threads.
	    mAdapter.notifyDataSetChanged();
	}
    };
}
