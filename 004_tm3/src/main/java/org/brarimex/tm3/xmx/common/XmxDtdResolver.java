package org.brarimex.tm3.xmx.common;

public class XmxDtdResolver
{
}
