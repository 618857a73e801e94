package org.brarimex.foundation3.solr.update;

import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;

/**
 * The collection-specific part of ContextInitializerUpdateProcessor: prepares each command and
 * bounds how long one request may run.
 */
public interface ContextInitializer {

	/**
	 * Prepares the add and returns the id of the document to add, or null to let one be generated.
	 */
	String setupAdd(AddUpdateCommand cmd) throws Exception;

	/**
	 * Prepares the delete and returns the text that identifies it in the response.
	 */
	String setupDelete(DeleteUpdateCommand cmd) throws Exception;

	/**
	 * Milliseconds after which the rest of a request is skipped and the result marked partial.
	 */
	long timeout();
}
