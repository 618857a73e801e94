package org.brarimex.tm3.tmx.importexport.util;

public class ReaderResult
{
}
