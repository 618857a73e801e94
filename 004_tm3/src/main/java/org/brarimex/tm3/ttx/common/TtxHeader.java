package org.brarimex.tm3.ttx.common;

public class TtxHeader
{
}
