/*
 * Mutable pair of source and target locales, with no checks on either one.
 */
package org.brarimex.tm3.api;

import org.brarimex.foundation.locale.Locale;

public class LanguageDirection
{
    private Locale _source;
    private Locale _target;

    /**
     * Either locale may be null, because both are stored as given.
     */
    public LanguageDirection( Locale source, Locale target )
    {
        _source = source;
        _target = target;
    }

    public Locale getSource()
    {
        return _source;
    }

    public Locale getTarget()
    {
        return _target;
    }

    public void setSource( Locale source )
    {
        _source = source;
    }

    public void setTarget( Locale target )
    {
        _target = target;
    }

    /**
     * String concatenation turns a null locale into the text null, so a direction with no target
     * prints with ":null" at its end.
     */
    @Override
    public String toString()
    {
        return _source + ":" + _target;
    }
}
