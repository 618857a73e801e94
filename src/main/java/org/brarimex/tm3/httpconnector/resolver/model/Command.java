/*
 * Pairs each command with the string it is known by outside the Java code.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

public enum Command {

    CONNECT( "connect" ),

    DISCONNECT( "disconnect" ),

    UPDATE( "update" ),

    DELETE( "delete" ),

    SEGMENT_SEARCH( "segmentSearch" ),

    CONCORDANCE_SEARCH( "concordanceSearch" ),

    LEVERAGE_SEARCH( "leverageSearch" );

    private final String _name;

    private Command( String name )
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * Looks up by that string, not the constant name, with a case-sensitive linear scan:
     * "segmentSearch" gives SEGMENT_SEARCH, while "SEGMENT_SEARCH", an unknown value or null gives
     * null.
     */
    public static Command get( String name )
    {
        if ( name == null )
        {
            return null;
        }

        for ( Command val : values() )
        {
            if ( name.equals( val.getName() ) )
            {
                return val;
            }
        }
        return null;
    }

}
