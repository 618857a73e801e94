/*
 * A checked exception that carries an OperationsExceptionValue category along with the message and
 * optional cause; the value is fixed at construction and is null if the caller passes null.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

public class OperationsException extends Exception
{
    private static final long serialVersionUID = 2018030151654815602L;

    private final OperationsExceptionValue _value;

    public OperationsException( String message, Throwable cause, OperationsExceptionValue value )
    {
        super( message, cause );

        this._value = value;
    }

    public OperationsException( String message, OperationsExceptionValue value )
    {
        super( message );

        this._value = value;
    }

    public OperationsExceptionValue getValue()
    {
        return _value;
    }
}
