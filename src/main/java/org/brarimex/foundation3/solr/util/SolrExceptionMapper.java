/*
 * Carries update-processor exceptions through a Solr response in a list under "updateExceptions".
 * On the writing side, each exception becomes a map of timestamp, collection, count and
 * "ClassName:message". On the reading side, each map is parsed back, and the cause is rebuilt by
 * reflection through a String constructor, or as a plain Exception when that fails.
 */
package org.brarimex.foundation3.solr.util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.response.SolrQueryResponse;
import org.brarimex.foundation3.solr.model.update.SolrUpdateProcessorException;

@Deprecated
public class SolrExceptionMapper {
	
	public static final String TIMESTAMP = "timestamp";
	public static final String EXCEPTION = "exception";
	public static final String COUNT = "count";
	public static final String UPDATE_EXCEPTIONS = "updateExceptions";
	public static final String COLLECTION = "collection";
	public static final String COLON = ":";

	/**
	 * Creates the list on first use, so several exceptions added to one response build up in the
	 * same list.
	 */
	public static void addExceptionToSolrQueryResponse(SolrQueryResponse res, SolrUpdateProcessorException exception) {
		List<Object> excList = (List<Object>) res.getValues().get(UPDATE_EXCEPTIONS);
		if (excList == null) {
			excList = new ArrayList<>();
			res.add(UPDATE_EXCEPTIONS, excList);
		}
		addException(excList, exception);
	}

	public static boolean hasUpdateException(NamedList<Object> response) {
		return response.get(UPDATE_EXCEPTIONS) != null;
	}

	/**
	 * Returns null for a null response or an absent or empty list; entries that are not NamedLists
	 * are skipped.
	 */
	public static List<SolrUpdateProcessorException> makeExceptionsFromResponse(NamedList<Object> response) {
		if (response == null) {
			return null;
		}
		List<?> list = (List<?>) response.get(UPDATE_EXCEPTIONS);
		if (CollectionUtils.isEmpty(list)) {
			return null;
		}
		List<SolrUpdateProcessorException> exceptions = new ArrayList<SolrUpdateProcessorException>(list.size());
		for (Object o : list) { // iterate through every item
			if (o instanceof NamedList) {
				NamedList<?> value = (NamedList<?>) o;
				addException(exceptions, value);
			}
		}
		return exceptions;
	}
	
	private static void addException(List<Object> list, SolrUpdateProcessorException e) {
		NamedList<Object> result = new SimpleOrderedMap<Object>();
		
		result.add(TIMESTAMP, e.getTimestamp());
		result.add(COLLECTION, e.getCollectionName());
		result.add(COUNT, e.getCount());
		
		// getCause() must not be null here; a null message becomes the text "null".
		String str = e.getCause().getClass().getName().concat(COLON).concat(String.valueOf(e.getCause().getMessage()));
		result.add(EXCEPTION, str);
		
		list.add(result);
	}

	/**
	 * A missing count or timestamp becomes 0; a value that is not a number makes parseLong throw
	 * NumberFormatException.
	 */
	private static void addException(List<SolrUpdateProcessorException> exceptions, NamedList<?> value) {
		long count = 0;
		Object obj = value.get(COUNT);
		if (obj != null) {
			count = Long.parseLong(obj.toString());
		}
		
		long timestamp = 0;
		obj = value.get(TIMESTAMP);
		if (obj != null) {
			timestamp = Long.parseLong(obj.toString());
		}

		String collection = null;
		obj = value.get(COLLECTION);
		if (obj != null) {
			collection = value.get(COLLECTION).toString();
		}
		
		Exception cause = null;
		obj = value.get(EXCEPTION);
		if (obj != null) {
			String str = value.get(EXCEPTION).toString();
			// Only text with exactly one colon is parsed: "java.io.IOException:disk full" gives
			// IOException("disk full"). A message that contains a colon, an unknown class, a
			// missing String constructor or a class that is not an Exception all lead to a plain
			// Exception holding the full text.
			String[] temp = str.split(COLON);
			if (temp != null && temp.length == 2) {
				try {
					Class<?> clazz = Class.forName(temp[0].trim());
					Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
					cause = (Exception) constructor.newInstance(temp[1].trim());
				} catch (Exception e) {
					cause = new Exception(str);
				}
			} else {
				cause = new Exception(str);
			}
		}
		exceptions.add(new SolrUpdateProcessorException(collection, timestamp, count, cause));
	}

}
