package org.brarimex.tm3.tmx.common;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity, DTDs included, to nothing, so a parse never reads them.
 */
public class EmptyDtdResolver implements EntityResolver
{
    @Override
    public InputSource resolveEntity(String p_publicId, String p_systemId)
    {
        return new InputSource(new StringReader(""));
    }
}
