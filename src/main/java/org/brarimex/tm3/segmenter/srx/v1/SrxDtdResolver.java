package org.brarimex.tm3.segmenter.srx.v1;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the SRX DTD or schema, and any other external entity, to nothing: files are read without
 * validation, and a missing attribute is read as absent rather than taken from a DTD default, so
 * the parser never needs to read the network or a file beside the rules.
 */
public class SrxDtdResolver implements EntityResolver
{
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    {
        return new InputSource(new StringReader(""));
    }
}
