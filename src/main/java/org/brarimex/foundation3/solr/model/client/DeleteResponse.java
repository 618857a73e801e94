package org.brarimex.foundation3.solr.model.client;

import org.apache.solr.client.solrj.response.UpdateResponse;

/**
 * The response type created by DeleteRequest.
 */
public class DeleteResponse extends UpdateResponse {

	private static final long serialVersionUID = -8067343104398870461L;
}
