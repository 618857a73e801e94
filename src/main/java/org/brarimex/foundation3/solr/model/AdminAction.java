package org.brarimex.foundation3.solr.model;

/**
 * The administrative operation of the embedded client during which a {@link SolrAdminException}
 * was raised.
 */
public enum AdminAction {
	INIT, SHUTDOWN, CREATE, DELETE, LOAD, UNLOAD, HEADER, REINDEX, LOCK, EXISTS, CUSTOM
}
