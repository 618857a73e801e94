package org.brarimex.tm3.tmx.common;

public interface TmxConstants
{
}
