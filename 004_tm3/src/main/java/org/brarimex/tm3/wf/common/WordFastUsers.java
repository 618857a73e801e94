package org.brarimex.tm3.wf.common;

public class WordFastUsers
{
}
