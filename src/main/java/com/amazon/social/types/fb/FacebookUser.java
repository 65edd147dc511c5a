/*
 * Holds the contact, work and picture fields of a Facebook profile on top of the inherited
 * identity fields, built from JSON by valueOf and checked against a newer copy by
 * compareBasicProfile. valueOf reads either an FQL result or a Graph result, and the flag picks
 * the key names for the id, location and update time. The string setters turn null into an empty
 * string. With the field defaults, this means the getters return "" rather than null.
 */
package com.amazon.social.types.fb;

import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.snds.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents facebook user information.
 */
public class FacebookUser extends BaseFacebookUser {

	/**
	 * The class name is used as the log tag for the comparison failure messages in
	 * compareBasicProfile.
	 */
	private final static String TAG = FacebookUser.class.getName();

	/**
	 * Each string field starts as "" and is set only through a setter that maps null to "".
	 * Callers can therefore compare or print it without a null check.
	 */
	private String mMiddleName = "";
	private String mPhone = "";
	private String mEmail = "";
	private String mBirthday = "";
	private String mWebsite = "";
	private String mLocation = "";
	/**
	 * Stays 0 until setUpdatedTime is called; valueOf passes whatever optLongWrapper returns for
	 * the chosen key.
	 */
	private long mUpdatedTime = 0;
	private String mWorkEmployer = "";
	private String mWorkPosition = "";
	private String mWorkLocation = "";

	/**
	 * valueOf never sets this flag, so a parsed user reads as not deleted unless
	 * setIsDeleted(true) is called afterwards.
	 */
	private boolean mIsDeleted = false;

	/*
	 * Getters
	 */
	public String getMiddleName() {
		return mMiddleName;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public String getLocation() {
		return mLocation;
	}

	public long getUpdatedTime() {
		return mUpdatedTime;
	}

	public String getWorkEmployer() {
		return mWorkEmployer;
	}

	public String getWorkPosition() {
		return mWorkPosition;
	}

	/* Tracks where the user's job is. */
	public String getWorkLocation() {
		return mWorkLocation;
	}

	/* Determines whether the user is deleted */
	public boolean getIsDeleted() {
		return mIsDeleted;
	}

	/*
	 * Setters
	 */
	public void setMiddleName(String middleName) {
		mMiddleName = middleName == null ? "" : middleName;
	}

	public void setEmail(String email) {
		mEmail = email == null ? "" : email;
	}

	public void setPhone(String phone) {
		mPhone = phone == null ? "" : phone;
	}

	public void setBirthday(String birthday) {
		mBirthday = birthday == null ? "" : birthday;
	}

	public void setWebsite(String website) {
		mWebsite = website == null ? "" : website;
	}

	public void setLocation(String location) {
		mLocation = location == null ? "" : location;
	}

	public void setUpdatedTime(long updatedTime) {
		mUpdatedTime = updatedTime;
	}

	public void setWorkEmployer(String workEmployer) {
		mWorkEmployer = workEmployer == null ? "" : workEmployer;
	}

	public void setWorkPosition(String workPosition) {
		mWorkPosition = workPosition == null ? "" : workPosition;
	}

	public void setWorkLocation(String workLocation) {
		mWorkLocation = workLocation == null ? "" : workLocation;
	}

	public void setIsDeleted(boolean isDeleted) {
		mIsDeleted = isDeleted;
	}

	/**
	 * Creates a facebook user object from JSON object.
	 * 
	 * @param userAsJSON
	 *            - JSON object.
	 * @param FQLResult
	 *            - if true then userAsJSON result of FQL graph request.
	 * @return
	 */
	public static FacebookUser valueOf(JSONObject userAsJSON, boolean FQLResult) {
		String id;
		// FQL rows carry the user id under "uid", while Graph responses use "id".
		if (FQLResult) {
			id = JSONUtils.optStringWrapper(userAsJSON, "uid");
		} else {
			id = JSONUtils.optStringWrapper(userAsJSON, "id");
		}
		String name = JSONUtils.optStringWrapper(userAsJSON, "name");
		String firstName = JSONUtils.optStringWrapper(userAsJSON, "first_name");
		String lastName = JSONUtils.optStringWrapper(userAsJSON, "last_name");
		String middleName = JSONUtils.optStringWrapper(userAsJSON,
				"middle_name");
		String email = JSONUtils.optStringWrapper(userAsJSON, "email");
		// The phone is the first non-empty value among mobile_phone, cell and other_phone. For
		// example, mobile_phone missing and cell "555" gives "555", and other_phone is never read.
		String phone = JSONUtils.optStringWrapper(userAsJSON, "mobile_phone");
		if (TextUtils.isEmpty(phone)) {
			phone = JSONUtils.optStringWrapper(userAsJSON, "cell");
		}
		if (TextUtils.isEmpty(phone)) {
			phone = JSONUtils.optStringWrapper(userAsJSON, "other_phone");
		}
		String birthday = JSONUtils.optStringWrapper(userAsJSON, "birthday");

		String website = JSONUtils.optStringWrapper(userAsJSON, "website");
		// There are 2 different json responses for the location. FQL request
		// returns location of the curront user in "current_location"-section
		// So we check for a different keyword for fql adn graph requests
		JSONObject locationObj = null;
		if (FQLResult) {
			locationObj = userAsJSON.optJSONObject("current_location");
		} else {
			locationObj = userAsJSON.optJSONObject("location");
		}
		// Stays "" when the chosen location object is absent or not a JSON object.
		String location = "";
		if (locationObj != null) {
			location = JSONUtils.optStringWrapper(locationObj, "name");
		}
		JSONArray workArray = userAsJSON.optJSONArray("work");
		String workEmployer = "";
		String workLocation = "";
		String workPosition = "";
		// Only the first entry of the work array is read. With two jobs listed, the employer,
		// location and position all come from index 0, and any sub-object that is missing leaves
		// its value as "".
		if (workArray != null && workArray.length() > 0) {
			JSONObject work = workArray.optJSONObject(0);
			if (work != null) {
				JSONObject employerObject = work.optJSONObject("employer");
				if (employerObject != null) {
					workEmployer = JSONUtils.optStringWrapper(employerObject,
							"name");
				}
				JSONObject workLocationObject = work.optJSONObject("location");
				if (workLocationObject != null) {
					workLocation = JSONUtils.optStringWrapper(workLocationObject,
							"name");
				}
				JSONObject positionObject = work.optJSONObject("position");
				if (positionObject != null) {
					workPosition = JSONUtils.optStringWrapper(positionObject,
							"name");
				}
			}
		}
		String picUrl = "";
		JSONObject picObj = userAsJSON.optJSONObject("picture");
		// The nested form is picture.data.url. The NULL check skips a picture value that is JSON
		// null before data is looked up.
		if (picObj != null && !picObj.equals(JSONObject.NULL)) {
			JSONObject data = picObj.optJSONObject("data");
			if (data != null) {
				picUrl = JSONUtils.optStringWrapper(data, "url");
			}
		}
		// if we were not able to find user profile url, we check for a possible
		// "picture"-tag
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = JSONUtils.optStringWrapper(userAsJSON, "picture");
		}
		long updateTime = 0;
		// The update time key depends on the source: "profile_update_time" for FQL and
		// "updated_time" for Graph.
		if (FQLResult) {
			updateTime = JSONUtils.optLongWrapper(userAsJSON,
					"profile_update_time");
		} else {
			updateTime = JSONUtils.optLongWrapper(userAsJSON, "updated_time");
		}
		FacebookUser user = new FacebookUser();
		user.setId(id);
		user.setName(name);
		user.setFirstName(firstName);
		user.setMiddleName(middleName);
		user.setLastName(lastName);
		user.setEmail(email);
		user.setPhone(phone);
		user.setLocation(location);
		user.setBirthday(birthday);
		user.setWebsite(website);
		user.setPictureUrl(picUrl);
		user.setUpdatedTime(updateTime);
		user.setWorkEmployer(workEmployer);
		user.setWorkPosition(workPosition);
		user.setWorkLocation(workLocation);
		return user;
	}

	/**
	 * Compares current cached profile with a new one.
	 * 
	 * @param newFacebookUser
	 * @return
	 */
	public boolean compareBasicProfile(FacebookUser newFacebookUser) {
		// The first and last name fields are compared only when the full names differ. For
		// example, cached "Ann Lee" against new "Ann B. Lee" still passes if first, middle and
		// last names all match. newFacebookUser must not be null.
		boolean differsFullName = !TextUtils.equals(mName,
				newFacebookUser.getName());
		if (differsFullName) {
			boolean differs = !TextUtils.equals(mFirstName,
					newFacebookUser.getFirstName());
			differs |= !TextUtils.equals(this.mMiddleName,
					newFacebookUser.getMiddleName());
			differs |= !TextUtils.equals(mLastName,
					newFacebookUser.getLastName());
			if (differs) {
				Log.d(TAG, "Failed name comparison");
				return false;
			}
		}
		// Each later field is checked in order, and the first mismatch logs its field and returns
		// false. mUpdatedTime and mIsDeleted are never compared, so two users differing only in
		// those count as equal.
		if (!TextUtils.equals(mPhone, newFacebookUser.getPhone())) {
			Log.d(TAG, "Failed phone comparison");
			return false;
		}
		if (!TextUtils.equals(mEmail, newFacebookUser.getEmail())) {
			Log.d(TAG, "Failed email comparison");
			return false;
		}
		if (!TextUtils.equals(mBirthday,
				newFacebookUser.getBirthday())) {
			Log.d(TAG, "Failed birthday comparison");
			return false;
		}
		if (!TextUtils.equals(mWebsite,
				newFacebookUser.getWebsite())) {
			Log.d(TAG, "Failed website comparison");
			return false;
		}
		if (!TextUtils.equals(mLocation,
				newFacebookUser.getLocation())) {
			Log.d(TAG, "Failed location comparison");
			return false;
		}
		if (!TextUtils.equals(mWorkEmployer,
				newFacebookUser.getWorkEmployer())) {
			Log.d(TAG, "Failed employer comparison");
			return false;
		}
		if (!TextUtils.equals(mWorkPosition,
				newFacebookUser.getWorkPosition())) {
			Log.d(TAG, "Failed work position comparison");
			return false;
		}
		if (!TextUtils.equals(mWorkLocation,
				newFacebookUser.getWorkLocation())) {
			Log.d(TAG, "Failed work location comparison");
			return false;
		}
		if (!TextUtils.equals(mPictureUrl,
				newFacebookUser.getPictureUrl())) {
			Log.d(TAG, "Failed photo comparison");
			return false;
		}
		return true;
	}
}
