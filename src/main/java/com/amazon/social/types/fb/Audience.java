package com.amazon.social.types.fb;

import com.amazon.social.snds.util.JSONUtils;

import org.json.JSONObject;

/**
 * A Facebook Audience object with specific Audience fields
 */
public class Audience extends BaseFacebookObject {

	private static final String	TAG				= Audience.class.getName();
	private static final String	METRIC_SOURCE	= Audience.class.getSimpleName();
	
	// Audience properties
	private String	mName;
	private String	mType;
	/**
	 * Selection state for a list of audiences; it is never read from JSON and starts false.
	 */
	private boolean mSelected = false;
    /**
     * Stays 0 unless set through the constructor or setResourceId.
     */
    private int mResourceId;

	/**
	 * Default constructor
	 */
	public Audience() {

	}

	/**
	 * Public full constructor
	 * 
	 * @param id
	 *            The id of the audience
	 * @param name
	 *            The Name of the audience
	 * @param type
	 *            The type of this audience
	 * @param resourceId
	 *            The resource id of this audience
	 */
	public Audience(String id, String name, String type, int resourceId) {
		mId = id;
		mName = name;
		mType = type;
		mResourceId = resourceId;
	}

	/**
	 * Getter which returns the Name
	 * 
	 * @return A string with the Audience's Name
	 */
	public String getName() {

		return mName;
	}

	/**
	 * Gets the type of this Audience
	 * 
	 * @return A string with the type of this Audience
	 */
	public String getType() {

		return mType;
	}

	/**
	 * Sets the Name
	 * 
	 * @param name
	 *            A string with the Audience's Name
	 */
	public void setName(String name) {

		mName = name;
	}

	/**
	 * Set the type of this Audience
	 * 
	 * @param type
	 *            A string with the type of this Audience
	 */
	public void setType(String type) {

		mType = type;
	}
	
	public void setResourceId(int resourceId) {
        mResourceId = resourceId;
	}

    public int getResourceId() {
        return mResourceId;
    }

    /**
     * @return boolean true if the item is selected in a list of items.
     */
    public boolean isSelected() {
        return mSelected;
    }
    
    /**
     * @param selected true if the item is selected
     */
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

	/***
	 * Parses JSON, looks for fields and creates an Audience item
	 * 
	 * @param audienceAsJSON
	 *            JSON representing an Audience, with fields: id, name and list_type
	 * @return Audience item which was on the JSON
	 */
	public static Audience valueOf(JSONObject audienceAsJSON) {

		// JSONException is checked and not declared here, so a missing field cannot abort parsing
		// the way it does in Album.valueOf.
		String id = JSONUtils.optStringWrapper(audienceAsJSON, "id");
		String name = JSONUtils.optStringWrapper(audienceAsJSON, "name");
		String type = JSONUtils.optStringWrapper(audienceAsJSON, "list_type");

		// Resource id and selection keep their defaults (0 and false); the caller has to set them
		// after parsing.
		Audience result = new Audience();
		result.setId(id);
		result.setName(name);
		result.setType(type);

		return result;
	}

}
