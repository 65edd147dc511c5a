/*
 * Holds one Facebook user's id, display name, first and last name, picture URL and a local raw
 * contact id, and moves it between JSON, Android parcels and sorted collections. The public
 * setters replace null with an empty string, so parsed or parcelled users normally carry non-null
 * text. Instances sort by first name and then last name, but equality and hashing use only the id
 * and display name, so two users can compare as 0 yet be unequal. Parceling writes and reads the
 * six fields in one fixed order.
 */
package com.amazon.social.types.fb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.social.snds.util.JSONUtils;

import org.json.JSONObject;

/**
 * Representation of a user from Facebook
 */
public class BaseFacebookUser extends BaseFacebookObject implements Comparable<BaseFacebookUser>, Parcelable {
	private static final String	LOG_TAG			= BaseFacebookUser.class.getName();

	/**
	 * Not filled by valueOf, so it stays 0 until setRawContactId is called; it does travel through
	 * the parcel.
	 */
	protected long				mRawContactId	= 0;
	/**
	 * These empty defaults and the null-to-empty setters let compareTo call String.compareTo on
	 * the name fields without null checks.
	 */
	protected String			mName			= "";
	protected String			mFirstName		= "";
	protected String			mLastName		= "";
	protected String			mPictureUrl		= "";

	public BaseFacebookUser() {
		mId = "";
	}

	/**
	 * The constructor called by the static "CREATOR" below
	 * 
	 * @param in
	 *            the Parcel that contains the data to be read
	 */
	private BaseFacebookUser(Parcel in) {
		// Read in the data in the same order as writeToParcel
		mRawContactId = in.readLong();
		mId = in.readString();
		mName = in.readString();
		mFirstName = in.readString();
		mLastName = in.readString();
		mPictureUrl = in.readString();
	}

	public long getRawContactId() {
		return mRawContactId;
	}

	public String getName() {
		return mName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getPictureUrl() {
		return mPictureUrl;
	}

	public void setRawContactId(long rawContactId) {
		mRawContactId = rawContactId;
	}

	@Override
	public void setId(String id) {
		// Overridden so the id follows the same null-to-empty rule as the other text fields.
		mId = (id == null) ? "" : id;
	}

	public void setName(String name) {
		mName = (name == null) ? "" : name;
	}

	public void setFirstName(String firstName) {
		mFirstName = (firstName == null) ? "" : firstName;
	}

	public void setLastName(String lastName) {
		mLastName = (lastName == null) ? "" : lastName;
	}

	public void setPictureUrl(String pictureUrl) {
		mPictureUrl = (pictureUrl == null) ? "" : pictureUrl;
	}

	/********************************************************************************************************************
	 * Functions for the Comparable implementation
	 ********************************************************************************************************************/
	@Override
	public int compareTo(BaseFacebookUser another) {
		// String.compareTo is case-sensitive, so "ann" sorts after "Zoe". For "Ann Lee" against
		// "Ann Moss", the first names tie at 0, and "Lee" against "Moss" then gives a negative
		// result.
		int result = mFirstName.compareTo(another.getFirstName());
		if (result == 0) {
			result = mLastName.compareTo(another.getLastName());
		}

		return (result);
	}

	/********************************************************************************************************************
	 * Functions for overriding Object methods
	 ********************************************************************************************************************/
	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal users always hash alike;
		// "ab" plus "c" and "a" plus "bc" share a hash, which is allowed.
		return ((mId + mName).hashCode());
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// A subclass instance also passes this check, so it equals a plain user with the same id
		// and name.
		if (o != null && o instanceof BaseFacebookUser) {
			if (o == this) {
				// It is the same object!
				result = true;
			} else {
				// Compare their fields
				BaseFacebookUser fbContact = (BaseFacebookUser) o;
				
				// The null branches cover protected fields that a subclass has assigned directly,
				// where the setters' empty-string rule was bypassed.
				result = ((((mId == null) ? fbContact.getId() == null : mId.equals(fbContact.getId())) && 
						   ((mName == null) ? fbContact.getName() == null : mName.equals(fbContact.getName()))));
			}
		}
		
		return (result);
	}

	/********************************************************************************************************************
	 * Parcelable functions
	 ********************************************************************************************************************/

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is what the private Parcel constructor reads back; a new field must be
		// added at the same position in both places, or later values land in the wrong fields.
		dest.writeLong(mRawContactId);
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mPictureUrl);
	}

	/**
	 * Android uses this static CREATOR to rebuild parcelled users through the private constructor.
	 */
	public static final Parcelable.Creator<BaseFacebookUser> CREATOR = new Parcelable.Creator<BaseFacebookUser>() {
		private final String	CREATOR_LOG_TAG	= Parcelable.Creator.class.getName();

		@Override
		public BaseFacebookUser createFromParcel(Parcel in) {
			Log.d(CREATOR_LOG_TAG, "Creating BaseFacebookUser from parcel");
			return new BaseFacebookUser(in);
		}

		@Override
		public BaseFacebookUser[] newArray(int size) {
			return new BaseFacebookUser[size];
		}
	};

	/********************************************************************************************************************
	 * Functions for converting from JSON form
	 ********************************************************************************************************************/

	/**
	 * Parses JSON, looks for fields and creates an BaseFacebookUser item
	 * 
	 * @param userAsJSON
	 *            JSON representing an BaseFacebookUser, with fields: id, name, first_name,
	 *            last_name and picture
	 * @return BaseFacebookUser item which was on the JSON
	 */
	public static BaseFacebookUser valueOf(JSONObject userAsJSON) {
		String id = JSONUtils.optStringWrapper(userAsJSON, "id");
		String name = JSONUtils.optStringWrapper(userAsJSON, "name");
		String firstName = JSONUtils.optStringWrapper(userAsJSON, "first_name");
		String lastName = JSONUtils.optStringWrapper(userAsJSON, "last_name");
		String pictureUrl = "";

		// Reads the nested form {"picture":{"data":{"url":...}}}; if any level is missing,
		// pictureUrl stays empty and the fallback below runs.
		JSONObject pictureObj = userAsJSON.optJSONObject("picture");
		if (pictureObj != null && !pictureObj.equals(JSONObject.NULL)) {
			JSONObject picture = pictureObj.optJSONObject("data");
			if (picture != null) {
				pictureUrl = JSONUtils.optStringWrapper(picture, "url");
			}
		}

		// Fall back to a plain "picture" string field
		if (TextUtils.isEmpty(pictureUrl)) {
			pictureUrl = JSONUtils.optStringWrapper(userAsJSON, "picture");
		}

		// Going through the setters turns any null parsed value into an empty string.
		BaseFacebookUser result = new BaseFacebookUser();
		result.setId(id);
		result.setName(name);
		result.setFirstName(firstName);
		result.setLastName(lastName);
		result.setPictureUrl(pictureUrl);

		return result;
	}
}
