/*
 * Contract that maps an item's error message to the status applied to that item.
 */
package org.brarimex.tm3.solr.importer.handler;

import org.brarimex.tm3.solr.importer.model.ItemStatus;

public interface ItemErrorHandler
{
    public ItemStatus handle( String errorMessage );
}
