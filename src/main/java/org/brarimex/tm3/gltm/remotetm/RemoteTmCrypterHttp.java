package org.brarimex.tm3.gltm.remotetm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteTmCrypterHttp extends RemoteTmCrypterSocket {
	private static final String COOKIE_SUBMIT_DISCONNECT = "Disconnect";
	private static final String COOKIE_SUBMIT_WRITE_LENGTH = "WriteLength";
	private static final String COOKIE_SUBMIT_READ_LENGTH = "ReadLength";
	private static final String HTTP_REQUEST_METHOD = "POST";
	private static final String HTTP_REQUEST_COOKIE = "Cookie";
	private static final String HTTP_RESPONSE_COOKIE = "Set-Cookie";
	private static final String HTTP_COOKIE_CRUMB_SEPARATOR = "; ";

	private URL m_url;
	private String m_session_cookie;

	public RemoteTmCrypterHttp(URL url) {
		super();
		this.m_url = url;
	}

	/**
	 * Read data from the glserver via HTTP. This sends a request for data to
	 * the Java servlet that pretends to be the TM server. The servlet will
	 * attempt to read up to len bytes from the glserver into the b array.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		log("Requested HTTP readLength = " + len);
		HttpURLConnection conn = null;
		InputStream in = null;
		int pos = 0;
		int read = 0;
		int available = 0;
		
		try {
			conn = getHTTPConnection(len, COOKIE_SUBMIT_READ_LENGTH);
			if (conn == null) {
				log("httpConnection is null");
				return 0;
			}
			in = conn.getInputStream();
			saveSession(conn);
			log("Bytes available from HTTP stream before read = " + in.available());
			read = in.read(b, off, len);
			log("Bytes from HTTP stream =  " + read);
			available = in.available();
			log("Bytes available from HTTP stream after read   " + available);
			pos += read;
			log("Total bytes read from HTTP = " + pos);
			
			while ((pos < len) && (available > 0)) {
				log("Bytes available from HTTP stream before read = " + in.available());
				read = in.read(b, off + pos, len - pos);
				log("Bytes from HTTP stream =  " + read);
				available = in.available();
				log("Bytes available from HTTP stream after read = " + available);
				pos += read;
				log("Total bytes read from HTTP = " + pos);
			}
			
			// The Crypter decrypts the data received.
			offsetIn = crypt(b, off, pos, offsetIn);
		}
		finally {
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return pos;
	}

	/**
	 * Encrypts the data and writes it to the glserver through a single
	 * HttpURLConnection.
	 */
	@Override
	public synchronized void write(byte[] b) throws IOException {
		log("Requested HTTP writeLength = " + b.length);

		// Crypto the data to be written, after which, we cannot touch
		// the buffer b again.
		offsetOut = crypt(b, 0, b.length, offsetOut);

		HttpURLConnection httpConnection = getHTTPConnection(b.length,
				COOKIE_SUBMIT_WRITE_LENGTH);
		if (httpConnection == null) {
			return;
		}

		OutputStream out = null;
		InputStream in = null;
		try {
			out = httpConnection.getOutputStream();
			out.write(b);
			out.flush();

			in = httpConnection.getInputStream();
			saveSession(httpConnection);
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			finally {
				httpConnection.disconnect();
			}
		}

	}

	/**
	 * Close the connection to the HTTP servlet
	 */
	@Override
	public void close() {
		log("Closing");
		try {
			// Advise the servlet to destroy the HttpSession information
			HttpURLConnection httpConnection = getHTTPConnection(1,
					COOKIE_SUBMIT_DISCONNECT);
			if (httpConnection == null) {
				return;
			}
			InputStream in = null;
			try {
				in = httpConnection.getInputStream();
			}
			finally {
				if (in != null) {
					in.close(); // don't bother to read
				}
				httpConnection.disconnect();
			}

			m_session_cookie = null;
		} catch (IOException ioe) {
			log("Caught " + ioe.getClass().getName() + "("
					+ ioe.getMessage() + ") caused by "
					+ ioe.getCause());
		}
		log("Closed");
	}

	/**
	 * Return an HTTP connection to the host
	 * 
	 * @param amount
	 *            To put inside the cookiename
	 * @param cookieName
	 *            The cookie name to use
	 * @return URLConnection The URL connection configured to the host URL.
	 * @exception IOException
	 *                One was thrown connecting to the Servlet.
	 */
	private HttpURLConnection getHTTPConnection(int amount, String cookieName)
			throws IOException {
		if (m_url == null) {
			return null;
		}

		Map<String, String> cookieMap = null;
		if (amount > 0) {
			cookieMap = addToCookie(cookieName, String.valueOf(amount),
					cookieMap);
		}

		try {
			HttpURLConnection httpConnection = (HttpURLConnection) m_url
					.openConnection();

			String cookieToSend = buildCookieToSend(cookieMap);
			if (cookieToSend.length() > 0) {
				httpConnection.setRequestProperty(HTTP_REQUEST_COOKIE,
						cookieToSend);
			}
			httpConnection.setDoOutput(true);
			httpConnection.setDoInput(true);
			httpConnection.setAllowUserInteraction(true);
			httpConnection.setRequestMethod(HTTP_REQUEST_METHOD);
			log("This is session " + m_session_cookie + " called with '"
					+ cookieToSend + "'");

			return httpConnection;
		} catch (Throwable t) {
			throw new IOException(t.getMessage());
		}
	}

	/**
	 * Add a key-value pair to the Cookie prior to sending to the glserver
	 * 
	 * @param key
	 *            Name of the key for the cookie
	 * @param value
	 *            Value attached to the key
	 * @param cookieMap
	 *            Map of cookies into which to add the key-value pair
	 * @return Map Cookie structure with the updated key-value pair
	 */
	private Map<String, String> addToCookie(String key, String value,
			Map<String, String> cookieMap) {
		Map<String, String> cookieClone = cookieMap == null ? new HashMap<String, String>()
				: cookieMap;
		cookieClone.put(key, value);

		return cookieClone;
	}

	/**
	 * Construct the cookie to send: the given key-value pairs followed by the
	 * session cookie received in earlier HTTP responses.
	 */
	private String buildCookieToSend(Map<String, String> cookieMap) {
		String cookie = "";

		// If other cookies being used in this module, add them here.
		if (cookieMap != null && cookieMap.size() > 0) {
			Iterator<String> i = cookieMap.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next();
				String value = cookieMap.get(key);
				if (cookie.length() > 0) {
					cookie += HTTP_COOKIE_CRUMB_SEPARATOR;
				}
				cookie += key + "=" + value;
			}
		}

		// Add in our session cookie.
		if (m_session_cookie != null) {
			cookie += HTTP_COOKIE_CRUMB_SEPARATOR + m_session_cookie;
		}

		return cookie;
	}

	/**
	 * Save the session back from the HTTP Servlet (in the response) This is
	 * sent back and forth during the life of the connection to represent the
	 * session.
	 */
	private void saveSession(HttpURLConnection httpConnection) {
		if (m_session_cookie == null) {
			m_session_cookie = httpConnection
					.getHeaderField(HTTP_RESPONSE_COOKIE);
			log("Cookie session saved as " + m_session_cookie);
		}
	}

	/**
	 * Method to print message to the log when debug is enabled
	 */
	private void log(String message) {
		if (m_logger.isDebugEnabled()) {
			StringBuffer logEntry = new StringBuffer();
			logEntry.append("Thread id:" + Thread.currentThread().getId()
					+ ", ");
			logEntry.append("Session cookie:" + m_session_cookie + ", ");
			logEntry.append("Message:" + message);
			m_logger.debug(logEntry.toString());
		}
	}

}
