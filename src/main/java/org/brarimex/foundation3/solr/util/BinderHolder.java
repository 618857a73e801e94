package org.brarimex.foundation3.solr.util;

import org.apache.solr.client.solrj.beans.DocumentObjectBinder;

/**
 * The one binder shared by all bean conversions; it caches the field layout of each bean class.
 */
public class BinderHolder {

	private static final DocumentObjectBinder BINDER = new DocumentObjectBinder();

	public static DocumentObjectBinder get() {
		return BINDER;
	}

	private BinderHolder() {
	}
}
