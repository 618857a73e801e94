package org.brarimex.foundation3.solr;

import java.util.Properties;

import org.brarimex.foundation3.solr.util.UniqueIdentifierRange;

/**
 * Copies a collection into a new one built from another configuration and schema, one id range
 * at a time.
 */
public interface IReindexHandler {

	int batchSize();

	/**
	 * The class path resource of the new configuration.
	 */
	String config();

	/**
	 * The header persisted with the collection after the run.
	 */
	Properties header();

	int poolSize();

	/**
	 * Copies the documents of one id range from the source collection to the target; false stops
	 * the run as failed.
	 */
	boolean process(ISolrClient client, String source, String target, UniqueIdentifierRange range);

	/**
	 * False when the collection needs no rebuild; only the header is then persisted.
	 */
	boolean reindex();

	String schema();

	/**
	 * The number of documents to copy; negative means failure.
	 */
	long total(ISolrClient client, String name);
}
