package org.brarimex.tm3.gltm.remotetm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * This class is the Encryption/Decryption mechanism used between the client and glserver. This is
 * used for both HTTP/HTTPS and Socket based connections.
 */
public class RemoteTmCrypterSocket implements RemoteTmCrypter {

	private static final int KEYSIZE = 0x8000;
	private byte[] key;
	private long myrandom = 0;
	protected int offsetIn = 0;
	protected int offsetOut = 0;

	// Input and output streams to the GLServer
	private InputStream m_in;
	private OutputStream m_out;

	public Log m_logger = LogFactory.getLog(RemoteTmConnector.class);

	public RemoteTmCrypterSocket() {
	}

	public RemoteTmCrypterSocket(int key) {
		this.myrandom = key;
	}

	/**
	 * Create a Crypter which will be used to translate data from the gltm to
	 * the glserver. Open streams are provided for the two way communication.
	 * 
	 * @param in
	 *            The input stream from the glserver.
	 * @param out
	 *            The output stream to the glserver.
	 */
	public RemoteTmCrypterSocket(InputStream in, OutputStream out) {
		m_in = in;
		m_out = out;
	}

	/**
	 * Create a "random" number
	 * 
	 * @return long A pseudo-random number that is repeatable.
	 */
	@Override
	public long random() {
		// The calculation is kept within an unsigned 32-bit range
		// so that overflow happens the same way as with a DWORD.
		long factor = 134775813;
		long term = 1;
		myrandom = myrandom * factor + term;
		myrandom = myrandom & 0xFFFFFFFFL;
		return myrandom;
	}

	/**
	 * Initialize the key that this Crypter will use for all communication with
	 * the reader/writer thread.
	 * 
	 * The key is a byte[] of length 1024*32 filled from the pseudo-random
	 * sequence seeded with the given value.
	 * 
	 * @param key
	 *            The seed for the key; 0 disables encryption.
	 */
	@Override
	public void initializeKey(int key) {
		myrandom = key;

		if (key == 0) {
			// if there's no key, then there is no require to decrypt the
			// info being sent from the server
			this.key = null;
		} else {
			this.key = new byte[KEYSIZE];
			long r;
			int max = this.key.length;

			// Iterate around the randomised bytes that we create ourselves
			for (int i = 0; i < max; i += 4) {
				r = random();
				this.key[i] = (byte) (r & 0xFF);
				this.key[i + 1] = (byte) ((r >> 8) & 0xFF);
				this.key[i + 2] = (byte) ((r >> 16) & 0xFF);
				this.key[i + 3] = (byte) ((r >> 24) & 0xFF);
			}
			offsetOut = offsetIn = 0;
		}
	}

	/**
	 * Crypt the buffer starting at the given offset, for specified length, and
	 * the given pointer in the stream
	 * 
	 * @param b
	 *            The buffer to be un/encrypted
	 * @param off
	 *            The offset in b at which to start
	 * @param len
	 * @param p
	 */
	protected int crypt(byte[] b, int off, int len, int p) {
		if (key != null && len > 0) {
			int max = off + len;
			for (int i = off; i < max; i++) {
				b[i] = (byte) (b[i] ^ key[p]);
				p = (p + 1) & (KEYSIZE - 1);
			}
		}

		// Return the p back to the caller so it can access
		// the stream at the appropriate point in the stream
		return p;
	}

	/**
	 * Read data from the GLServer and un-encrypt it.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = m_in.read(b, off, len);
		offsetIn = crypt(b, off, read, offsetIn);
		return read;
	}

	/**
	 * Write data to the outputstream for the glserver. Before writing this
	 * data, the buffer is encrypted (or masked).
	 */
	@Override
	public void write(byte[] b) throws IOException {
		offsetOut = crypt(b, 0, b.length, offsetOut);
		m_out.write(b);
		m_out.flush();
	}

	/**
	 * Close the input and output streams, and the sockets they are bound to.
	 */
	@Override
	public void close() {
		if (m_out != null) {
			try {
				m_out.close();
			} catch (Throwable t) {
			}
		}
		if (m_in != null) {
			try {
				m_in.close();
			} catch (Throwable t) {
			}
		}

		m_out = null;
		m_in = null;
	}

	/**
	 * How much data is available on the input stream?
	 */
	@Override
	public int getInputAvailable() throws IOException {
		return m_in == null ? 0 : m_in.available();
	}

}
