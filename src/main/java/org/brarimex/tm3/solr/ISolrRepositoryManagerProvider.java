/*
 * Supplies new LocalSolrRepositoryManager instances through one factory method.
 */
package org.brarimex.tm3.solr;

public interface ISolrRepositoryManagerProvider {
  LocalSolrRepositoryManager createLocalRepositoryManager();
}
