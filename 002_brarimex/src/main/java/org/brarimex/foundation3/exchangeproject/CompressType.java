package org.brarimex.foundation3.exchangeproject;

/**
 * How an exchanged project is stored: NONE is a plain folder holding content.xml and the files, ZIP
 * one zip file of the same layout.
 */
public enum CompressType
{
	NONE, ZIP
}
