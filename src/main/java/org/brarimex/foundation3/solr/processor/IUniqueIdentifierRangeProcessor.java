package org.brarimex.foundation3.solr.processor;

import org.brarimex.foundation3.solr.util.UniqueIdentifierRange;

public interface IUniqueIdentifierRangeProcessor {

	/**
	 * Handles the ids of one range; false marks the run as failed.
	 */
	boolean process(UniqueIdentifierRange range);
}
