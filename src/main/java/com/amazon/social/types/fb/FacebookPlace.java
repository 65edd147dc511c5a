package com.amazon.social.types.fb;

import com.amazon.social.snds.util.JSONUtils;

import org.json.JSONObject;

/**
 * A Facebook place that a post can be tagged with. Two places are the same place when their ids
 * match.
 */
public class FacebookPlace extends BaseFacebookObject {

	private String mName;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * Parses a place with fields id and name.
	 *
	 * @return the place, or null for a null JSON object
	 */
	public static FacebookPlace valueOf(JSONObject placeAsJSON) {
		if (placeAsJSON == null) {
			return null;
		}
		FacebookPlace place = new FacebookPlace();
		place.setId(JSONUtils.optStringWrapper(placeAsJSON, "id"));
		place.setName(JSONUtils.optStringWrapper(placeAsJSON, "name"));
		return place;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FacebookPlace)) {
			return false;
		}
		String otherId = ((FacebookPlace) o).getId();
		return mId == null ? otherId == null : mId.equals(otherId);
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
}
