/*
 * A list of items to send in one update, extending ArrayList so every list operation applies, plus
 * one UpdateOption that stays null until setOption is called; the three constructors mirror
 * ArrayList's.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

import java.util.ArrayList;
import java.util.Collection;

import org.brarimex.tm3.api.UpdateOption;

public class BaseUpdateRequest<T> extends ArrayList<T>
{
    private static final long serialVersionUID = -7347201233877636803L;

    private UpdateOption _option;

    public BaseUpdateRequest()
    {
        super();
    }

    public BaseUpdateRequest( Collection<? extends T> c )
    {
        super( c );
    }

    public BaseUpdateRequest( int initialCapacity )
    {
        super( initialCapacity );
    }

    public UpdateOption getOption()
    {
        return _option;
    }

    public void setOption( UpdateOption option )
    {
        this._option = option;
    }
}
