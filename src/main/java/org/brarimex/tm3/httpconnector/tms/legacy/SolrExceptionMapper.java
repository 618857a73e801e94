/*
 * Converts update-processor failures to and from the named-list form stored in a Solr response
 * under the updateExceptions key. On the server side, addExceptionToSolrQueryResponse appends one
 * map per failure. Each map holds the timestamp, the collection, the count and a
 * "className:message" text for the cause. On the client side, makeExceptionsFromResponse reads
 * those maps back into exception objects. The two private addException overloads are the matching
 * write and read halves, so the key constants and the colon separator must stay in step between
 * them.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.response.SolrQueryResponse;

public class SolrExceptionMapper {

    public static final String TIMESTAMP = "timestamp";
    public static final String EXCEPTION = "exception";
    public static final String COUNT = "count";

    public static final String UPDATE_EXCEPTIONS = "updateExceptions";
    public static final String COLLECTION = "collection";

    public static final String COLON = ":";

    /**
     * Reuses any list already stored under updateExceptions, so several failures in one request
     * collect in a single entry instead of adding a duplicate key.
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
     * Returns null, not an empty list, when the response is null or its updateExceptions entry is
     * missing or empty; entries that are not named lists are skipped.
     */
    public static List<SolrUpdateProcessorException> makeExceptionsFromResponse(NamedList<Object> response) {
        if (response == null) {
            return null;
        }

        List<?> list = (List<?>) response.get(UPDATE_EXCEPTIONS);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        List<SolrUpdateProcessorException> exceptions = new ArrayList<>(list.size());
        for (Object o : list) {
            if (o instanceof NamedList<?>) {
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

        // String.valueOf turns a null cause message into the text "null" instead of failing.
        String exceptionText = e.getCause().getClass().getName().concat(COLON)
                .concat(String.valueOf(e.getCause().getMessage()));
        result.add(EXCEPTION, exceptionText);

        list.add(result);
    }

    /**
     * A missing key falls back to zero for the count and timestamp and to null for the collection.
     */
    private static void addException(List<SolrUpdateProcessorException> exceptions, NamedList<?> value) {
        Object obj = value.get(COUNT);
        long count = 0L;
        if (obj != null) {
            count = Long.parseLong(obj.toString());
        }
        obj = value.get(TIMESTAMP);
        long timestamp = 0L;
        if (obj != null) {
            timestamp = Long.parseLong(obj.toString());
        }
        obj = value.get(COLLECTION);
        String collection = null;
        if (obj != null) {
            collection = value.get(COLLECTION).toString();
        }
        Exception cause = null;
        obj = value.get(EXCEPTION);
        if (obj != null) {
            String exceptionText = value.get(EXCEPTION).toString();
            // Only text that splits into exactly two parts is rebuilt as its original class, e.g.
            // "java.io.IOException:disk full" gives an IOException with message "disk full". A
            // message that itself contains a colon falls back to a plain Exception holding the
            // whole text. So does a class that cannot be loaded, is not an Exception, or has no
            // String constructor.
            String[] temp = exceptionText.split(COLON);
            if (temp != null && temp.length == 2) {
                try {
                    // Passing false for initialize avoids running the class's static initializers
                    // just to check its type.
                    Class<?> clazz = Class.forName(temp[0].trim(), false, SolrExceptionMapper.class.getClassLoader());
                    if (Exception.class.isAssignableFrom(clazz)) {
                        Constructor<? extends Exception> constructor = clazz.asSubclass(Exception.class)
                                .getDeclaredConstructor(String.class);
                        cause = constructor.newInstance(temp[1].trim());
                    } else {
                        cause = new Exception(exceptionText);
                    }
                } catch (Exception e) {
                    cause = new Exception(exceptionText);
                }
            } else {
                cause = new Exception(exceptionText);
            }
        }

        exceptions.add(new SolrUpdateProcessorException(collection, timestamp, count, cause));
    }
}
