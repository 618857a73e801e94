package org.brarimex.foundation3.solr;

import java.util.Properties;

public interface IReindexHandlerFactory {

	/**
	 * Creates the handler for a collection from its stored properties.
	 */
	IReindexHandler createHandler(Properties props);
}
