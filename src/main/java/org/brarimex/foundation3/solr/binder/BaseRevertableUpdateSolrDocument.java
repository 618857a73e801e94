package org.brarimex.foundation3.solr.binder;

/**
 * Base of the update beans whose changes the history update processors can revert; the fields
 * of the subclasses hold atomic update maps.
 */
public abstract class BaseRevertableUpdateSolrDocument extends BaseSolrDocument {
}
