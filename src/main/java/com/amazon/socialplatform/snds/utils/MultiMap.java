package com.amazon.socialplatform.snds.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The <code>MultiMap</code> is utility class that helps to build the
 * <i>Key-> one or more values</i>relationship.
 * 
 */
public class MultiMap extends HashMap<String, List<String>> {
	List<String> values = null;

	public MultiMap() {
		values = new LinkedList<String>();
	}

	/**
	 * Return the list of values for the specified key.
	 * 
	 * @param key
	 *            The key.
	 */
	@Override
	public List<String> get(Object key) {
		return (super.get(key));
	}

	/**
	 * Add to the list of existing values for this key.
	 * 
	 * @param key
	 *            The key.
	 * @param value
	 *            The value to add.
	 */
	@Override
	public List<String> put(String key, List<String> value) {
		// Merges rather than replaces. A new key stores the caller's list itself, so later puts
		// append to that list. An existing key gets the values appended, and the merged list is
		// returned instead of the previous value.
		List<String> currValue = get(key);
		if (currValue == null) {
			return super.put(key, value);
		} else {
			currValue.addAll(value);
			return currValue;
		}
	}

	/**
	 * Add a single value to the list of values for this key.
	 * 
	 * @param key
	 *            The key.
	 * @param value
	 *            The value to add.
	 */
	public void put(String key, String value) {
		// Each new key gets its own list, so single-value puts never share storage between keys.
		List<String> currValue = get(key);
		if (currValue == null) {
			currValue = new LinkedList<String>();
			currValue.add(value);
			super.put(key, currValue);
		} else {
			currValue.add(value);
		}
	}

}
