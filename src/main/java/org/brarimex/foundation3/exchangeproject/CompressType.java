package org.brarimex.foundation3.exchangeproject;

/**
 * How an exchanged project is stored: a plain folder or one zip file.
 */
public enum CompressType
{
	NONE, ZIP
}
