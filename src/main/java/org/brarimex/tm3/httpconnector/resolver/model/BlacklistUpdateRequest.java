/*
 * Fixes the item type of the generic update request to BlacklistTerm; list behaviour and the
 * update option come unchanged from BaseUpdateRequest, and each constructor only forwards to it.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

import java.util.Collection;

import org.brarimex.tm3.api.blacklist.BlacklistTerm;

public class BlacklistUpdateRequest extends BaseUpdateRequest<BlacklistTerm>
{
    private static final long serialVersionUID = -3449686174228348369L;

    public BlacklistUpdateRequest()
    {
        super();
    }

    public BlacklistUpdateRequest( Collection<? extends BlacklistTerm> c )
    {
        super( c );
    }

    public BlacklistUpdateRequest( int initialCapacity )
    {
        super( initialCapacity );
    }

}
