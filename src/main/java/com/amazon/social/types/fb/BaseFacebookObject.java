package com.amazon.social.types.fb;

/**
 * Base of the Facebook objects: each is known by its Facebook id.
 */
public class BaseFacebookObject {

	protected String mId;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}
}
