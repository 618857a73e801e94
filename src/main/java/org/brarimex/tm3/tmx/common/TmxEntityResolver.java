package org.brarimex.tm3.tmx.common;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Supplies an empty DTD for one system id and leaves every other entity to default resolution.
 */
public class TmxEntityResolver implements EntityResolver
{
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
        // return an empty DTD for the "foo" system id, otherwise null
        // (default resolution)
        if (systemId.equals("foo"))
        {
            return new InputSource(new StringReader(""));
        }

        return null;
    }
}
