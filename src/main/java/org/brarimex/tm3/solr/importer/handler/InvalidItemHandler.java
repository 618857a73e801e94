/*
 * Contract that maps an invalid item's error message to the status that item receives.
 */
package org.brarimex.tm3.solr.importer.handler;

import org.brarimex.tm3.solr.importer.model.ItemStatus;

public interface InvalidItemHandler
{
    public ItemStatus handleInvalidItem( String errorMessage );
}
