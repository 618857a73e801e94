package org.brarimex.foundation3.solr;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.brarimex.foundation3.solr.model.EmbeddedCollectionCreationInfo;
import org.brarimex.foundation3.solr.model.EmbeddedCollectionDeletionInfo;

/**
 * A client of an in-process Solr container whose collections live in instance directories
 * addressed by path. Loads are reference counted and each directory is guarded by a file lock.
 */
public interface IEmbeddedSolrClient extends ISolrClient {

	/**
	 * True when the directory holds a collection that no other process has locked.
	 */
	boolean canLoad(String path);

	void createCollection(EmbeddedCollectionCreationInfo info);

	void deleteCollection(EmbeddedCollectionDeletionInfo info);

	/**
	 * Runs the callback while the directory is locked.
	 */
	<T> T executeCallback(String instanceDir, Callable<T> callback);

	boolean exists(String path);

	/**
	 * True for a collection loaded through this client; the header, when given, receives its
	 * stored header properties.
	 */
	boolean exists(String path, Properties header);

	/**
	 * Loads the collection (or adds a reference) and returns its collection name.
	 */
	String load(String path);

	String load(String instanceDir, Properties header);

	void overwriteHeader(String instanceDir, Properties header);

	Path tempDirectory();

	void unload(String instanceDir);

	void unloadForced(String instanceDir);

	/**
	 * Rebuilds the collection with the handlers the factory creates from its header.
	 */
	void updateCollection(String instanceDir, IReindexHandlerFactory factory);
}
