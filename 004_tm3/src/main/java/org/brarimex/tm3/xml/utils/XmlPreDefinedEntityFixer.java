package org.brarimex.tm3.xml.utils;

public class XmlPreDefinedEntityFixer
{
}
