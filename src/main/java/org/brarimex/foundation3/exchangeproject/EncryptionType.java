package org.brarimex.foundation3.exchangeproject;

/**
 * Encryption of an exchanged project; archives are stored unencrypted.
 */
public enum EncryptionType
{
	NONE
}
