package org.brarimex.tm3.gltm.remotetm;

import java.net.URL;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.brarimex.tm3.api.TmException;

public class RemoteTmConnectorHttp extends RemoteTmConnectorSocket {
	private URL m_url;

	public RemoteTmConnectorHttp(Configuration conf) {
		super(conf);
	}

	public RemoteTmConnectorHttp(Configuration conf, Log p_logger) {
		super(conf, p_logger);
	}

	/**
	 * Open a connection to the remote TM
	 * 
	 * @param protocol
	 *            Protocol
	 * @param host
	 *            Host name or IP address
	 * @param port
	 *            Port number
	 * @exception TmException
	 *                Connection error
	 */
	@Override
	public void connect(String protocol, String host, int port, String user,
			String password) throws TmException {
		m_protocol = protocol;
		m_host = host;
		m_port = port;
		m_user = user;
		m_password = password;

		try {
			m_url = new URL(protocol, host, port, ""); // Will throw exception

			if (m_logger.isDebugEnabled())
				m_logger.debug("<-> connected to " + host + ":" + port);
			m_crypter = new RemoteTmCrypterHttp(m_url); // create the Http
			// crypter which
			// talks Http

			if (login(user, password)) {
				m_readerThread = new ReaderThread(); // Create the input
				// stream looper
				m_readerThread.start();
			}
		} catch (Throwable t) {
			if (m_crypter != null) {
				m_crypter.close();
				m_crypter = null;
			}

			m_url = null;
			throw new TmException("Could not connect to TM server " + host
					+ " as " + user + " (" + t.getMessage() + ")");
		}
	}

	/**
	 * Reconnect to glserver reusing previously connection settings. This gets
	 * invoked if connection to server drops.
	 * 
	 * @throws TmException
	 *             Connection error
	 */
	@Override
	public void reconnect() throws TmException {
		m_logger.info("Disconnecting and reconnecting to " + m_user + "@"
				+ m_host + ":" + m_port);

		boolean connected = false;
		boolean interrupted = false;
		Exception exception = null;
		int retryCount = 0;
		long retryWait = connectionRetryWait;

		while (!connected && retryCount < connectionRetryCount) {
			retryCount++;

			disconnect();

			try {
				Thread.sleep(retryWait);
				m_logger.info("Reconnecting to " + m_user + "@" + m_host + ":"
						+ m_port + " retry " + retryCount + " after "
						+ retryWait + "ms");

				connect(m_protocol, m_host, m_port, m_user, m_password);

				connected = true;
			} catch (TmException e) {
				exception = e;

				// increase waiting for next retry
				retryWait += connectionRetryIncrement;
			} catch (InterruptedException e) {
				exception = e;
				retryCount = connectionRetryCount; // terminates retries
				interrupted = true;
			}
		}

		if (!connected) {
			if (interrupted) {
				m_logger.error("Connection retry got interrupted, giving up",
						exception);
			}

			throw new TmException("Reconnection to " + m_user + "@" + m_host
					+ ":" + m_port + " failed " + connectionRetryCount
					+ " times, giving up.", exception);
		}
	}

	/**
	 * Disconnect from the database. Close the I/O streams and stops the data
	 * thread.
	 * 
	 */
	@Override
	public void disconnect() {
		if (m_readerThread != null) {
			m_readerThread.interrupt();
			m_readerThread = null;
		}
		if (m_crypter != null) {
			m_crypter.close();
			m_crypter = null;
		}
		m_url = null;
	}

	/**
	 * Background Thread that reads from the glserver
	 */
	protected class ReaderThread extends
			RemoteTmConnectorSocket.ReaderThread {
		protected ReaderThread() {
			super();

		}
	}
}
