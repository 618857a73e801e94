package org.brarimex.tm3.tmx.common;

public class TmxHeader
{
}
