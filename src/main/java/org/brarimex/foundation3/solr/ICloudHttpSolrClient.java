package org.brarimex.foundation3.solr;

/**
 * A client reaching a SolrCloud cluster over HTTP.
 */
public interface ICloudHttpSolrClient extends ISolrClient {
}
