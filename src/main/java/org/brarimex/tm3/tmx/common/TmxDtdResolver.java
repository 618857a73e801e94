package org.brarimex.tm3.tmx.common;

import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Serves the TMX DTD from the class path for any system id naming a TMX DTD (tmx14.dtd, tmx13.dtd,
 * a URL ending in one ...): one DTD that also takes the lang attribute of TMX before 1.4. Any other
 * external entity resolves to nothing, so the parser never reads the network or a missing file.
 */
public class TmxDtdResolver implements EntityResolver
{
    private final String m_systemIdPattern;
    private final String m_resource;

    public TmxDtdResolver()
    {
        this("(?i).*tmx[0-9a-z]*\\.dtd", "/properties/tmx/tmx14.dtd");
    }

    protected TmxDtdResolver(String p_systemIdPattern, String p_resource)
    {
        m_systemIdPattern = p_systemIdPattern;
        m_resource = p_resource;
    }

    @Override
    public InputSource resolveEntity(String p_publicId, String p_systemId)
    {
        if (p_systemId != null && p_systemId.matches(m_systemIdPattern))
        {
            InputStream dtd = TmxDtdResolver.class.getResourceAsStream(m_resource);
            if (dtd != null)
            {
                InputSource result = new InputSource(dtd);
                result.setSystemId(p_systemId);
                return result;
            }
        }
        return new InputSource(new StringReader(""));
    }
}
