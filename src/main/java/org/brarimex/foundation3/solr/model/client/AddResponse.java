package org.brarimex.foundation3.solr.model.client;

import org.apache.solr.client.solrj.response.UpdateResponse;

/**
 * The response type created by AddRequest.
 */
public class AddResponse extends UpdateResponse {

	private static final long serialVersionUID = 3125781473404937210L;
}
