/*
 * Categories of operation outcome, each paired with a lowercase string name.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

public enum OperationsExceptionValue {

    OK( "ok" ),

    AUTHENTICATION( "authentication" ),

    AUTHORIZATION( "authorization" ),

    DISABLED( "disabled" ),

    EXECUTION( "execution" ),

    VERSION( "version" );

    /**
     * Finds the constant by its string name with an exact, case-sensitive match: "version" gives
     * VERSION, while "Version", an unknown string or null gives null.
     */
    public static OperationsExceptionValue get( String name )
    {
        if ( name == null )
        {
            return null;
        }
        for ( OperationsExceptionValue val : values() )
        {
            if ( name.equals( val.getName() ) )
            {
                return val;
            }
        }
        return null;
    }

    private final String _name;

    private OperationsExceptionValue( final String name )
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }
}
