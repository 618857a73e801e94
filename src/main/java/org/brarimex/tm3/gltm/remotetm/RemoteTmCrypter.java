/*
 * Declares a masking byte channel: seed it with initializeKey, then read and write bytes that the
 * implementations unmask and mask.
 */
package org.brarimex.tm3.gltm.remotetm;

import java.io.IOException;

public interface RemoteTmCrypter {
	public long random();

	public void initializeKey(int key);

	public int read(byte[] bytes, int offset, int length) throws IOException;

	public void write(byte[] bytes) throws IOException;

	public void close();

	public int getInputAvailable() throws IOException;

}
