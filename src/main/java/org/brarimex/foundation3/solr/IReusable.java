package org.brarimex.foundation3.solr;

/**
 * A component kept in a per-thread cache: reset prepares it for the next use, close releases
 * what a use left behind.
 */
public interface IReusable<T> {

	T close();

	T reset();
}
