package com.amazon.social.types.fb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook Album object standard class
 */
public class Album extends BaseFacebookObject {

	public static final String TAG	= Album.class.getName();
	
	// Album properties
	private String	mName;
	private boolean mWritable;

	/**
	 * Public full constructor
	 * 
	 * @param id
	 *            The id of the album
	 * @param name
	 *            The name of the album
	 * @param isWritable
	 *            The write permission for the album
	 */
	public Album(String id, String name, boolean isWritable) {
		// Values are stored as given; a null id or name stays null.
		mId = id;
		mName = name;
		mWritable = isWritable;
	}

	/**
	 * Defines an empty Album
	 */
	public Album() {

	}

	/**
	 * Getter which returns the Name
	 * 
	 * @return A string with the Album's Name
	 */
	public String getName() {

		return mName;
	}

	/**
	 * Gets the write permission flag for this Album
	 * 
	 * @return A boolean with the write permission flag for this Album
	 */
	public boolean getWritable() {

		return mWritable;
	}

	/**
	 * Sets the Name
	 * 
	 * @param name
	 *            A string with the Album's Name
	 */
	public void setName(String name) {

		mName = name;
	}

	/**
	 * Set the write permission flag for this Album
	 * 
	 * @param isWritable
	 *            A boolean with the write permission flag for this Album
	 */
	public void setWritable(boolean isWritable) {

		mWritable = isWritable;
	}

	/***
	 * Parses JSON, looks for fields and creates an Album item
	 * 
	 * @param albumAsJSON
	 *            JSON representing an Album, with fields: id, name and can_upload
	 * @return Album item which was on the JSON
	 * 
	 * @throws JSONException
	 *             if one of the fields is missing or has the wrong type
	 */
	public static Album valueOf(JSONObject albumAsJSON) throws JSONException {

		// getString and getBoolean throw JSONException when a key is missing or has the wrong
		// type, so a partly filled Album is never returned. org.json's getBoolean also accepts the
		// strings "true" and "false".
		String id = albumAsJSON.getString("id");
		String name = albumAsJSON.getString("name");
		boolean writable = albumAsJSON.getBoolean("can_upload");

		// All three fields are required here, unlike Audience.valueOf, which cannot throw
		// JSONException.
		Album result = new Album();
		result.setId(id);
		result.setName(name);
		result.setWritable(writable);

		return result;
	}
}
