package org.brarimex.tm3.rtf;

public class RtfAPI
{
}
