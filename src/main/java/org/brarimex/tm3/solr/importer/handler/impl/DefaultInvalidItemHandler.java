/*
 * Handles every invalid item the same way. It logs the message as a warning with ", skipping."
 * appended, then returns SKIP.
 */
package org.brarimex.tm3.solr.importer.handler.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.model.ItemStatus;

public class DefaultInvalidItemHandler
    implements InvalidItemHandler
{
    private static final Log logger = LogFactory.getLog( DefaultInvalidItemHandler.class );

    @Override
    public ItemStatus handleInvalidItem( String errorMessage )
    {
        logger.warn( errorMessage + ", skipping." );

        return ItemStatus.SKIP;
    }

}
