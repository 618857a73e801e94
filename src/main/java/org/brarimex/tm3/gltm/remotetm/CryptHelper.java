package org.brarimex.tm3.gltm.remotetm;

/**
 * Masks the login record of an encrypted connection: the first bytes are XORed with the keystream
 * that RemoteTmCrypterSocket derives from the record's crypt code, starting at keystream position 0.
 */
final class CryptHelper {

	private CryptHelper() {
	}

	/**
	 * Masks data[0..length) in place and returns data. Applying it twice with the same key restores
	 * the bytes.
	 */
	static byte[] crypt(byte[] data, int length, int key) {
		RemoteTmCrypterSocket crypter = new RemoteTmCrypterSocket();
		crypter.initializeKey(key);
		crypter.crypt(data, 0, length, 0);
		return data;
	}
}
