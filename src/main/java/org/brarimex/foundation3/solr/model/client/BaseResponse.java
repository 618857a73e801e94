package org.brarimex.foundation3.solr.model.client;

import org.apache.solr.client.solrj.response.SolrResponseBase;

/**
 * The response type created by BaseRequest; the raw response is read with getResponse().
 */
public class BaseResponse extends SolrResponseBase {

	private static final long serialVersionUID = -2453154226612302712L;
}
