package com.amazon.social.snds.util;

import org.json.JSONObject;

/**
 * Reads optional values from JSON, treating an absent key and a JSON null alike.
 */
public class JSONUtils {

	/**
	 * Returns "" for an absent or null value, so callers never get null or the text "null".
	 */
	public static String optStringWrapper(JSONObject jsonObj, String key) {
		return SNDSUtils.optStringWrapper(jsonObj, key, true);
	}

	/**
	 * Returns 0 for an absent, null or non-numeric value.
	 */
	public static int optIntWrapper(JSONObject jsonObj, String key) {
		return jsonObj.isNull(key) ? 0 : jsonObj.optInt(key);
	}

	/**
	 * Returns 0 for an absent, null or non-numeric value.
	 */
	public static long optLongWrapper(JSONObject jsonObj, String key) {
		return jsonObj.isNull(key) ? 0 : jsonObj.optLong(key);
	}
}
