/*
 * Formality options, each mapping a constant to the lowercase text that getValue returns.
 */
package org.brarimex.tm3.mt.model;

public enum DeepLFormality
{
    DEFAULT("default"),
    MORE("more"),
    LESS("less");

    private String _value;

    private DeepLFormality(String value)
    {
        _value = value;
    }

    public String getValue()
    {
        return _value;
    }
}
