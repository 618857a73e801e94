package org.brarimex.tm3.xml.common;

public class XmlReader
{
}
