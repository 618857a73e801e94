package org.brarimex.tm3.tmx.utils;

public class TmxSplitter
{
}
