package org.brarimex.tm3.xmx.common;

import org.brarimex.tm3.tmx.common.TmxDtdResolver;

/**
 * Serves the XMX DTD from the class path for any system id naming an xmx DTD; any other external
 * entity resolves to nothing.
 */
public class XmxDtdResolver extends TmxDtdResolver
{
    public XmxDtdResolver()
    {
        super("(?i).*xmx[0-9]*\\.dtd", "/properties/xmx/xmx10.dtd");
    }
}
