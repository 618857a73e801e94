/*
 * Holds leverage results as a list of inner result lists, plus an optional map from names to
 * execution times. initialize sets up the empty slots, and addExecutionTime builds the map on
 * first use.
 */
package org.brarimex.tm3.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LeverageSearchResult< T > extends ArrayList< ArrayList< T >> implements Serializable
{
    private static final long        serialVersionUID = 3165143932396163384L;
    /**
     * Null until addExecutionTime or setExecutionTimes fills it, so getExecutionTimes can return
     * null.
     */
    private Map< String, ExecutionTime > _executionTimes;

    public LeverageSearchResult()
    {
    }

    public void addExecutionTime( String name, ExecutionTime time )
    {
        if( _executionTimes == null )
        {
            _executionTimes = new HashMap< String, ExecutionTime >();
        }
        // A repeated name replaces the time stored earlier under that name.
        _executionTimes.put( name, time );
    }

    public Map< String, ExecutionTime > getExecutionTimes()
    {
        return _executionTimes;
    }

    /**
     * Inserts searchResult empty lists at positions 0 to n-1. On an empty object, initialize(3)
     * gives three empty slots at indexes 0, 1 and 2. If entries already exist, each insert pushes
     * them toward the end. Zero or a negative count adds nothing.
     */
    public void initialize( int searchResult )
    {
        for( int index = 0; index < searchResult; index++ )
        {
            this.add( index, new ArrayList< T >() );
        }
    }

    public void setExecutionTimes( Map< String, ExecutionTime > executionTimes )
    {
        _executionTimes = executionTimes;
    }
}
