/*
 * Turns repetition cache values into byte arrays and back by delegating to the commons-lang
 * serialization helpers.
 */
package org.brarimex.tm3.solr.tm.repetitioncache.utils;

import java.io.Serializable;

import org.apache.commons.lang.SerializationUtils;
import org.brarimex.tm3.solr.tm.repetitioncache.model.TempData;

/**
 * Java serialization of the repetition cache values stored in SOURCE_STORED_VALUES.
 */
public class SerilalizationUtils {

	/**
	 * The cast means that bytes holding any object other than TempData fail with
	 * ClassCastException.
	 */
	public static TempData deserialize(byte[] bytes) {
		return (TempData) SerializationUtils.deserialize(bytes);
	}

	public static byte[] serialize(Serializable data) {
		return SerializationUtils.serialize(data);
	}

	private SerilalizationUtils() {
	}
}
