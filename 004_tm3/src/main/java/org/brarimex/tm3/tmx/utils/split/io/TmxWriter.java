package org.brarimex.tm3.tmx.utils.split.io;

public class TmxWriter
{
}
