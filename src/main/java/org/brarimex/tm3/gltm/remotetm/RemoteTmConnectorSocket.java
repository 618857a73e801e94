/*
 * Runs the client side of a binary TCP protocol to a remote translation-memory server. connect
 * opens the socket, wraps its streams in a crypter, sends a fixed 159-byte login record
 * (TNetMsgIdent) and reads a 4-byte status to check it, then starts a daemon ReaderThread. Callers
 * send commands as 8-byte headers plus an optional UTF-16LE argument (TNetMsgCmd), then block on
 * two ConditionalEvents that the reader thread signals after storing the status, file pointer and
 * result string in fields shared by both threads. The usual order is sendCommand (or
 * postCommandWaitStatus), then waitStatus, waitResult or getReplyData. I/O failures and timeouts
 * disconnect, and reconnect retries with a growing wait.
 */
package org.brarimex.tm3.gltm.remotetm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.network.NetworkInfo;
import org.brarimex.foundation3.network.VirtualMachineID;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;

/**
 * A class to connect to a Wordfast GlobalLink server via TCP/IP.
 * 
 */
public class RemoteTmConnectorSocket implements RemoteTmConnector {

	/**
	 * Public and non-final so the two-argument constructor can replace it before init runs; the
	 * inner classes log through this same field.
	 */
	public Log m_logger = LogFactory.getLog(RemoteTmConnector.class);
	/**
	 * Shared padding arrays assigned by reference: Other2 always gets FOUR_ZEROS, and SoftId gets
	 * TWO_ZEROS unless setSoftId finds an id, in which case it allocates a new array instead of
	 * writing into this one.
	 */
	private static final byte[] TWO_ZEROS = new byte[2];
	private static final byte[] FOUR_ZEROS = new byte[4];
	/**
	 * Used only in the debug log of results, where each carriage return is replaced by the
	 * platform line separator.
	 */
	private static transient String EOL = System.getProperty("line.separator");

	/**
	 * MacAddress(es)
	 */
	private static String MAC_ADDRESS = null;
	/**
	 * Created on the first login record and reused by every later one in the JVM, as is
	 * MAC_ADDRESS above.
	 */
	private static VirtualMachineID MACHINE_ID = null;

	/**
	 * Numbers the reader threads for their names; it is incremented under a lock on
	 * ReaderThread.class because connects may run on different threads.
	 */
	static int s_readerThreadCount = 0;

	// TNetMsgCmd net message types
	public static final int cmdNetNulle = 0;
	/**
	 * These codes travel in the Cmd byte of every 8-byte net header; ReaderThread.run dispatches
	 * on them and TNetMsg2String names them.
	 */
	public static final int cmdNetPostCommand = 1;
	public static final int cmdNetPutStatus = 2;
	public static final int cmdNetPutResult = 3;
	public static final int cmdNetGetReplyData = 4;
	public static final int cmdAreYouAlive = 5;
	public static final int cmdNetPopup = 6;

	/**
	 * Maps the configured tm.glserver.softid value to a 16-bit id that setSoftId writes into the
	 * login record; a name not in this map leaves SoftId as two zero bytes.
	 */
	private static final Map<String, Integer> s_softIDMap = new HashMap<String, Integer>();
	static {
		// For example 55555 is sent as the bytes 3, 217, since 55555 % 256 = 3 and 55555 / 256 =
		// 217.
		s_softIDMap.put("Wordfast Pro", 55555);
		s_softIDMap.put("AP Cmdline", 55556);
		s_softIDMap.put("Project Director", 55557);
	}

	/**
	 * Login message
	 * 
	 */
	private class TNetMsgIdent {

		/**
		 * 22 chars, sent as 44 bytes, two per char, low byte first.
		 */
		public char[] Login; // Login name
		/**
		 * Written as 8 bytes, low byte first, straight after the login name.
		 */
		public long NoVersion;
		/**
		 * 26 chars, sent as 52 bytes, two per char, low byte first.
		 */
		public char[] PassWord; // Password
		/**
		 * Text form of the local address, one byte per char, 16 bytes with the last always zero.
		 */
		public byte[] IPStr; // IP address
		/**
		 * Sent in the record and then passed to the crypter's initializeKey once the record has
		 * been written.
		 */
		public int CodeCrypt; // encryption id
		/**
		 * 27 bytes: the 8-char machine ID, a '.' at index 8, the MAC text from index 9 on, and a
		 * zero at index 26.
		 */
		public byte[] SerialNo; // Serial number.
		public byte[] Other2; // Other stuff
		public byte[] SoftId;
		/**
		 * toByteArray does not read this array; it writes the same two flag bytes itself from
		 * encryptConnection.
		 */
		public byte[] Other3;
		/**
		 * Kept so login can compare the server's token with a value built from this same address.
		 */
		InetAddress m_ipAddress = null;

		/**
		 * Each setter fills one fixed-size field; encryptConnection and m_softId are read from the
		 * enclosing connector, so init must have run before a login if they are to take effect.
		 */
		public TNetMsgIdent(String login, String password) {
			setLogin(login);
			NoVersion = 281474977431553L;
			setPassword(password);
			// Takes the first address resolved for the local host name; login later builds its
			// check value from getIpAddress, so both use the same choice.
			setIpAddress(getLocalHostAddresses()[0]);
			setCryptKey();
			setSerialNumber();
			Other2 = FOUR_ZEROS;
			setSoftId();
			// Wordfast java API currently should set Other3[1] to zero, but
			// Other3[0] should be 1 if the connection is encrypted.
			Other3 = new byte[2];
			// When the connection is not encrypted, both bytes stay at their default of zero.
			if (encryptConnection) {
				Other3[0] = (byte) 1;
				Other3[1] = (byte) 0;
			}
		}

		/**
		 * Copies at most 21 chars and silently drops the rest; the slots after the copied text
		 * keep Java's default '\0'. For example "abc" fills slots 0 to 2, and slots 3 to 21 stay
		 * zero.
		 */
		public void setLogin(String login) {
			Login = new char[22];
			Login[21] = '\0';
			int max = Math.min(21, login.length());
			for (int i = 0; i < max; i++) {
				Login[i] = login.charAt(i);
			}
		}

		/**
		 * Copies at most 25 chars and drops the rest; unused slots and the final one stay '\0'.
		 */
		public void setPassword(String password) {
			PassWord = new char[26];
			PassWord[25] = '\0';
			int max = Math.min(25, password.length());
			for (int i = 0; i < max; i++) {
				PassWord[i] = password.charAt(i);
			}
		}

		public void setIpAddress(InetAddress ip) {
			m_ipAddress = ip;
			String address = ip.getHostAddress();
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("    IP address=" + address);
			}
			IPStr = new byte[16];
			IPStr[15] = '\0';
			int max = Math.min(15, address.length());
			for (int i = 0; i < max; i++) {
				IPStr[i] = (byte) address.charAt(i);
			}
		}

		public InetAddress getIpAddress() {
			return m_ipAddress;
		}

		/**
		 * A fresh SecureRandom is made for each record, so every connect, including each
		 * reconnect, sends a new key.
		 */
		public void setCryptKey() {
			CodeCrypt = Math.abs(new SecureRandom().nextInt());
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("    Cryptkey=" + CodeCrypt);
			}
		}

		/**
		 * getMachineID always returns exactly 8 chars, so indices 0 to 7 hold the ID before the
		 * '.' goes in at 8. A 17-char MAC text such as "AA-BB-CC-DD-EE-FF" fills indices 9 to 25
		 * and leaves the terminator at 26; a text of 18 chars would overwrite the terminator, and
		 * a longer one would throw ArrayIndexOutOfBoundsException.
		 */
		public void setSerialNumber() {
			SerialNo = new byte[27];
			SerialNo[26] = '\0';
			String serial = getMachineID();
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("    Serial=" + serial);
			}
			int max = serial.length();
			for (int i = 0; i < max; i++) {
				SerialNo[i] = (byte) serial.charAt(i);
			}
			SerialNo[8] = (byte) '.';

			// put MAC address in SerialNumber field
			String mac_address = getMacAddress();
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("    MAC address=" + mac_address);
			}
			max = mac_address.length();
			for (int i = 0; i < max; i++) {
				SerialNo[i + 9] = (byte) mac_address.charAt(i);
			}
		}

		/**
		 * Leaves the shared two zero bytes when no soft id is configured or the name is not in
		 * s_softIDMap.
		 */
		public void setSoftId() {
			SoftId = TWO_ZEROS;
			if (m_softId == null) {
				return;
			}
			Integer id = s_softIDMap.get(m_softId);
			if (id == null) {
				return;
			}
			SoftId = new byte[2];
			// low-high format
			SoftId[0] = (byte) (id.intValue() % 256);
			SoftId[1] = (byte) (id.intValue() / 256);
		}

		/**
		 * A failed lookup becomes a RuntimeException, which connect catches to disconnect before
		 * rethrowing it.
		 */
		public InetAddress[] getLocalHostAddresses() {
			try {
				InetAddress localhost = InetAddress.getLocalHost();
				InetAddress[] addresses = InetAddress.getAllByName(localhost.getHostName());
				return addresses;
			} catch (UnknownHostException ignore) {
				throw new RuntimeException(ignore);
			}
		}

		/**
		 * @return the Mac address
		 */
		public synchronized String getMacAddress() {
			// The result is cached in a static field; on IOException a fixed fallback text is
			// logged and cached, so later logins do not query the network again.
			if (MAC_ADDRESS == null) {
				try {
					MAC_ADDRESS = NetworkInfo.getMacAddress();
				} catch (IOException ex) {
					m_logger.warn("Could not get MAC address", ex);
					MAC_ADDRESS = "DE-AD-00-00-BE-EF";
				}
			}
			return MAC_ADDRESS;
		}

		/**
		 * @return an 8-character ID that is unique for the machine
		 */
		public synchronized String getMachineID() {
			// The ID object is built once per JVM and cached statically.
			if (MACHINE_ID == null) {
				MACHINE_ID = new VirtualMachineID();
			}
			// Pads on the right with '0' and cuts to 8 chars. For example "12ab" becomes
			// "12ab0000" and "123456789" becomes "12345678".
			return StringUtils.rightPad(MACHINE_ID.getAddress(), 8, '0').substring(0, 8);
		}

		/**
		 * Layout, with byte offsets: login 0 to 43, version 44 to 51, password 52 to 103, IP 104
		 * to 119, key 120 to 123, serial 124 to 150, Other2 151 to 154, soft id 155 to 156, and
		 * two flag bytes 157 to 158. That totals 159 bytes, so index ends at exactly the array
		 * length.
		 */
		public byte[] toByteArray() {
			byte[] result = new byte[159];
			assert result.length == 159;
			int index = 0;

			int max = Login.length;
			for (int i = 0; i < max; i++) {
				char ch = Login[i];
				// little-endian format
				result[index++] = (byte) (ch & 0xFF);
				result[index++] = (byte) (ch >> 8);
			}

			result[index++] = (byte) ((NoVersion >> 0) & (0xFF));
			result[index++] = (byte) ((NoVersion >> 8) & (0xFF));
			result[index++] = (byte) ((NoVersion >> 16) & (0xFF));
			result[index++] = (byte) ((NoVersion >> 24) & (0xFF));
			result[index++] = (byte) ((NoVersion >> 32) & (0xFF));
			result[index++] = (byte) ((NoVersion >> 40) & (0xFF));
			result[index++] = (byte) ((NoVersion >> 48) & (0xFF));
			result[index++] = (byte) ((NoVersion >> 56) & (0xFF));

			max = PassWord.length;
			for (int i = 0; i < max; i++) {
				char ch = PassWord[i];
				// little-endian format
				result[index++] = (byte) (ch & 0xFF);
				result[index++] = (byte) (ch >> 8);
			}

			max = IPStr.length;
			for (int i = 0; i < max; i++) {
				result[index++] = IPStr[i];
			}

			// The call sees the array after its first 120 bytes are filled and before the key and
			// later fields are written; the writes below go into whatever array it returns.
			if (encryptConnection) {
				result = CryptHelper.crypt(result, result.length - 2, CodeCrypt);
			}

			// The key goes out low byte first; for example 258 is written as 2, 1, 0, 0.
			result[index++] = (byte) ((CodeCrypt >> 0) & (0xFF));
			result[index++] = (byte) ((CodeCrypt >> 8) & (0xFF));
			result[index++] = (byte) ((CodeCrypt >> 16) & (0xFF));
			result[index++] = (byte) ((CodeCrypt >> 24) & (0xFF));

			max = SerialNo.length;
			for (int i = 0; i < max; i++) {
				result[index++] = SerialNo[i];
			}

			max = Other2.length;
			for (int i = 0; i < max; i++) {
				result[index++] = Other2[i];
			}

			max = SoftId.length;
			for (int i = 0; i < max; i++) {
				result[index++] = SoftId[i];
			}
			// These two bytes carry the same values that the constructor puts in Other3: 1 then 0
			// when encrypting, otherwise 0 then 0.
			if (encryptConnection) {
				result[index++] = (byte) 1;
			} else {
				result[index++] = (byte) 0;
			}
			result[index++] = (byte) 0;

			return result;
		}
	}

	/**
	 * Command message
	 * 
	 */
	private static class TNetMsgCmd {

		/**
		 * Msg, Cmd and SCmd are ints, but toByteArray keeps only their low byte each.
		 */
		public int Msg; // status message
		public int Cmd; // net message type
		public int SCmd; // TM server command
		public byte z1;
		/**
		 * Counts payload bytes, including the 2-byte terminator; readNetMsgCmd fills it from bytes
		 * 4 to 7 of an incoming header.
		 */
		public int Siz; // size of argument
		public String argument;

		public TNetMsgCmd() {
			clear();
		}

		public void clear() {
			// Msg starts at 1 rather than 0; sendCommand and getReplyData overwrite it before
			// sending.
			Msg = 1;
			Cmd = 0;
			SCmd = 0;
			z1 = 0;
			Siz = 0;
			argument = null;
		}

		public void setArgument(String arg) {
			argument = arg;
			// Two bytes per char plus a 2-byte terminator. For example "abc" gives (3 + 1) * 2 =
			// 8, so the whole frame is 16 bytes; a null or empty argument gives 0 and no payload.
			if (!StringUtils.isEmpty(arg)) {
				Siz = (arg.length() + 1) * 2;
			} else {
				Siz = 0;
			}
		}

		/**
		 * @return the byte array representation of this TNetMsgCmd.
		 */
		public byte[] toByteArray() {
			byte[] result;
			// A payload is written only when both Siz is positive and argument is non-null.
			// getReplyData sets Siz to 8192 with a null argument, so its header announces 8192 but
			// the frame is only these 8 bytes.
			if (Siz > 0 && argument != null) {
				result = new byte[8 + Siz];
			} else {
				result = new byte[8];
			}

			int index = 0;
			result[index++] = (byte) Msg;
			result[index++] = (byte) Cmd;
			result[index++] = (byte) SCmd;
			result[index++] = z1;

			// little-endian format.
			result[index++] = (byte) (Siz >> 0 & 0xFF);
			result[index++] = (byte) (Siz >> 8 & 0xFF);
			result[index++] = (byte) (Siz >> 16 & 0xFF);
			result[index++] = (byte) (Siz >> 24 & 0xFF);

			if (Siz > 0 && argument != null) {
				int max = argument.length();
				// Sizing relies on Siz having been set by setArgument for this same argument.
				for (int i = 0; i < max; i++) {
					char ch = argument.charAt(i);
					// little-endian format
					result[index++] = (byte) (ch & 0xFF);
					result[index++] = (byte) (ch >> 8);
				}
				result[index++] = 0;
				result[index++] = 0;
			}
			return result;
		}

	}

	/**
	 * Status message
	 * 
	 */
	private class TStatus {

		/**
		 * Filled straight from single bytes of the stream, so a code above 127 is held as a
		 * negative int.
		 */
		public int Msg; // The status code of command status
		public int Cmd; // The command code of command status
		public byte Res1;
		public byte Res2;

		public TStatus() {
			clear();
		}

		public void clear() {
			// Msg defaults to 1, which TMsgNo2String names as "command done".
			Msg = 1;
			Cmd = 0;
			Res1 = 0;
			Res2 = 0;
		}

		public int LoWord() {
			return Cmd << 8 + Msg;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// This calls the connector's naming methods, which is why TStatus is an inner class
			// and not a static one.
			StringBuffer result = new StringBuffer();
			result.append("[");
			result.append("Msg=").append(TMsgNo2String(Msg));
			result.append(" Cmd=").append(TCmd2String(Cmd));
			result.append(" Res1=").append(Res1);
			result.append(" Res2=").append(Res2);
			result.append("]");
			return result.toString();
		}
	}// TStatus ends

	/**
	 * All timeouts are in milliseconds; init can replace each of them from the configuration.
	 */
	protected int connectionTimeout = 15000;
	protected long shortTimeout = 15000L; // 15 seconds
	protected long longTimeout = 45000L; // 45 seconds
	/**
	 * With the defaults, reconnect sleeps 2000, 4000, 6000, 8000 and then 10000 ms before its five
	 * attempts, 30 seconds in all if every attempt fails.
	 */
	protected int connectionRetryCount = 5;
	protected long connectionRetryWait = 2000L;
	protected long connectionRetryIncrement = 2000L;
	private String m_softId = null;

	/**
	 * Null while disconnected; writeNetMsgCmd refuses to write when it is null or not connected.
	 */
	private Socket m_socket = null;
	protected ReaderThread m_readerThread;
	/**
	 * Every protocol read and write goes through this wrapper around the socket streams, and login
	 * keys it.
	 */
	protected RemoteTmCrypter m_crypter;

	/**
	 * Signalled by the reader thread for each status that is not a ping reply, and directly by the
	 * local cmdIsConnected branch.
	 */
	private ConditionalEvent m_receiveStatus = new ConditionalEvent(false, true);
	/**
	 * Signalled by the reader thread once a result's file pointer and string are stored.
	 */
	private ConditionalEvent m_receiveData = new ConditionalEvent(false, true);

	/**
	 * Login sets it to the status it read, and getReplyData points it at the current status object
	 * before deciding whether to ask for data.
	 */
	private TStatus m_oldStatus;
	/**
	 * The reader thread replaces this object with each new status rather than changing its fields;
	 * setStatusCmd and setStatusMsg do change the fields of the current object.
	 */
	private TStatus m_status = new TStatus();
	/**
	 * The last status as one 32-bit value, with its four bytes in order and the first byte lowest.
	 */
	private int m_statusInt;
	/**
	 * The file pointer of the last result message; getFilePointer and getTmSize return it.
	 */
	private long m_resultNumber;
	/**
	 * Replaced by both result and popup messages, so it holds whichever of them arrived last.
	 */
	private String m_result;

	// used for autoreconnect
	protected String m_user;
	/**
	 * connect stores all five connection values before trying the socket, so reconnect can replay
	 * them even after a failed attempt.
	 */
	protected String m_password;
	protected String m_host;
	protected int m_port;
	protected String m_protocol;
	/**
	 * TNetMsgIdent reads this while building and serializing the login record, so it must be set,
	 * through init, before connect.
	 */
	protected boolean encryptConnection = false;
	/**
	 * When true, ping and pong handling is also printed to standard error.
	 */
	private boolean debugPingPong = false;

	/**
	 * Default constructor.
	 */
	public RemoteTmConnectorSocket() {
	}

	/**
	 * Constructor that sets the timeout settings from a Configuration object.
	 * 
	 * @param config
	 *            <tt>Configuration</tt> supplying timeouts to use
	 */
	public RemoteTmConnectorSocket(Configuration config) {
		// Reads every setting through init; keys that are missing keep the field defaults.
		init(config);
	}

	/**
	 * Constructor that sets the timeout settings from a Configuration object and uses the given logger.
	 * 
	 * @param config
	 *            <tt>Configuration</tt> supplying timeouts to use
	 * @param p_logger
	 *            logger to use
	 */
	public RemoteTmConnectorSocket(Configuration config, Log p_logger) {
		// Set before init so that anything logged from then on goes to the given logger.
		m_logger = p_logger;
		init(config);
	}

	/**
	 * Each key falls back to the field's current value; for example, without
	 * tm.glserver.retry.count the retry count stays 5.
	 */
	protected void init(Configuration config) {
		// TM server connection timeout settings
		connectionTimeout = config.getInt("tm.glserver.connectiontimeout", connectionTimeout);
		shortTimeout = config.getLong("tm.glserver.shorttimeout", shortTimeout);
		longTimeout = config.getLong("tm.glserver.longtimeout", longTimeout);
		connectionRetryCount = config.getInt("tm.glserver.retry.count", connectionRetryCount);
		connectionRetryWait = config.getLong("tm.glserver.retry.wait", connectionRetryWait);
		connectionRetryIncrement = config.getLong("tm.glserver.retry.increment", connectionRetryIncrement);
		m_softId = config.getString("tm.glserver.softid", m_softId);
		encryptConnection = config.getBoolean("tm.glserver.encrypt.connection", encryptConnection);
	}

	private void setStatusMsg(int msg) {
		m_status.Msg = msg;
	}

	/**
	 * Resets Msg to cmdNetNulle (0), which TMsgNo2String names "command in progress", until a
	 * later setStatusMsg records the outcome.
	 */
	private void setStatusCmd(int cmd) {
		m_status.Msg = cmdNetNulle;
		m_status.Cmd = cmd;
	}

	/**
	 * @return the status message.
	 */
	@Override
	public int getStatusMsg() {
		// sendCommand copies this value into the Msg byte of the next outgoing command.
		return m_status.Msg;
	}

	/**
	 * @return the pointer to the record in the GL file.
	 */
	@Override
	public long getFilePointer() {
		return m_resultNumber;
	}

	/**
	 * Connects and logs in to the specified WF GLServer host and port.
	 */
	@Override
	public void connect(String protocol, String host, int port, String user, String password) throws TmException {
		// Saved before any I/O so that reconnect can repeat this exact call even if it fails.
		m_protocol = protocol;
		m_host = host;
		m_port = port;
		m_user = user;
		m_password = password;
		try {
			SocketAddress addr = new InetSocketAddress(host, port);
			m_socket = new Socket();
			m_socket.connect(addr, getConnectionTimeout());
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("<-> connected to " + host + ":" + port);
			}

			m_crypter = new RemoteTmCrypterSocket(m_socket.getInputStream(), m_socket.getOutputStream());
			// login either returns true or throws IOException, so the reader thread starts only
			// after a good login. Login reads its status directly before the reader exists, so no
			// other thread competes for the stream.
			if (login(user, password)) {
				m_readerThread = new ReaderThread();
				m_readerThread.start();
			}
		} catch (RuntimeException ex) {
			disconnect();
			throw ex;
		} catch (IOException ex) {
			if (m_crypter != null) {
				m_crypter.close();
				m_crypter = null;
			}
			if (m_socket != null) {
				try {
					m_socket.close();
				} catch (Throwable ignore) {
				}
			}
			m_socket = null;
			throw new TmException("Could not connect to TM server " + host + " as " + user + " (" + ex.getMessage()
			        + ")");
		}
	}

	/**
	 * Disconnect and reconnect. Call this after a socket exception to make sure the connection is usable again.
	 * 
	 * @throws TmException
	 */
	@Override
	public void reconnect() throws TmException {
		// Each attempt starts with disconnect, the first one included, so any half-open socket or
		// running reader is torn down first.
		m_logger.info("Disconnecting and reconnecting to " + m_user + "@" + m_host + ":" + m_port);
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
				m_logger.info("Reconnecting to " + m_user + "@" + m_host + ":" + m_port + " retry " + retryCount
				        + " after " + retryWait + "ms");
				connect(m_protocol, m_host, m_port, m_user, m_password);
				connected = true;
			} catch (TmException ex) {
				exception = ex;
				// The wait grows by the increment after each failure; with the defaults 2000
				// becomes 4000, then 6000.
				retryWait += connectionRetryIncrement;
			} catch (InterruptedException ex) {
				exception = ex;
				// Setting the count to its maximum ends the loop after an interrupt without
				// another sleep.
				retryCount = connectionRetryCount;
				interrupted = true;
			}
		}
		if (!connected) {
			if (interrupted) {
				m_logger.error("Connection retry got interrupted, giving up", exception);
			}
			// The cause attached is the last failure, either the final TmException or the
			// InterruptedException.
			throw new TmException("Reconnection to " + m_user + "@" + m_host + ":" + m_port + " failed "
			        + connectionRetryCount + " times, giving up.", exception);
		}
	}

	/**
	 * Disconnects from the server.
	 */
	@Override
	public void disconnect() {
		// Safe to call repeatedly. The reader's closing flag is set before the interrupt and
		// before the socket is closed, so the reader treats the resulting read failure as a normal
		// shutdown. Nulling m_readerThread also makes the exiting reader skip its own cleanup.
		if (m_socket != null) {
			try {
				if (m_readerThread != null) {
					m_readerThread.setIsClosing(true);
					m_readerThread.interrupt();
					m_readerThread = null;
				}

				if (m_socket != null) {
					try {
						m_socket.close();
					} catch (Throwable ignore) {
					}
				}
				if (m_crypter != null) {
					m_crypter.close();
					m_crypter = null;
				}
				m_logger.debug("Disconnected from server " + m_host);
			} catch (Throwable ex) {
				m_logger.error("unexpected error disconnecting from server", ex);
			}
		}
		// The fields are cleared even when the socket was already null or closing failed.
		m_crypter = null;
		m_socket = null;
		m_readerThread = null;
	}

	/**
	 * The record is written first, then the crypter is keyed with the code it carried, and only
	 * then is the reply read. Success requires Res2 to be 0 and the status token to equal the
	 * value built from the local address; otherwise the text for Res2 becomes the IOException
	 * message.
	 */
	protected boolean login(String p_user, String p_password) throws IOException {
		TNetMsgIdent ident = new TNetMsgIdent(p_user, p_password);
		byte[] bytes = ident.toByteArray();
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("--> logging in as " + p_user + " cryptcode=" + ident.CodeCrypt);
		}
		m_crypter.write(bytes);
		m_crypter.initializeKey(ident.CodeCrypt);

		TStatus status = readStatus();
		m_oldStatus = status;
		// Keeps the Res1 byte from the login reply in the current status object.
		m_status.Res1 = m_oldStatus.Res1;

		int token = status.LoWord();
		byte address[] = ident.getIpAddress().getAddress();
		int myip = address[2] << 8 + address[3];
		if (status.Res2 == 0 && token == myip) {
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("<-> logged in to " + m_host + " as " + m_user + " (token=" + token + " myip=" + myip
				        + ")");
			}
			return true;
		} else {
			if (m_logger.isDebugEnabled()) {
				m_logger.debug("<-> login failed, token=" + token + " myip=" + myip + " (" + address[2] + "."
				        + address[3] + ") msg=" + TMsgNo2String(status.Res2));
			}
			throw new IOException(TMsgNo2String(status.Res2));
		}
	}

	/**
	 * Writes the specified <code>TNetMsgCmd</code> to the server.
	 * 
	 * @param cmd
	 *            The <code>TNetMsgCmd</code> to write
	 * @throws IOException
	 */
	public synchronized void writeNetMsgCmd(TNetMsgCmd cmd) throws IOException {
		// Synchronized on the connector, so a pong written by the reader thread and a command
		// written by a caller never interleave their bytes on the stream.
		if (m_socket == null || !m_socket.isConnected()) {
			throw new IOException("Not connected.");
		}
		byte[] bytes = cmd.toByteArray();
		m_crypter.write(bytes);
	}

	/**
	 * Sends a command to the TM server. Results (if any) are NOT sent back - client must still call getReplyData().
	 * 
	 * @param cmd
	 *            TM server command to perform.
	 * @param arg
	 *            The argument string for the command
	 * @throws TmException
	 */
	@Override
	public synchronized void sendCommand(int cmd, String arg) throws TmException {
		// Out-of-range codes are rejected before any status is reset or any byte is sent.
		if (cmd < 0 || cmd > LASTCMD) {
			throw new TmException("Invalid wordfast command " + cmd);
		}

		try {
			switch (cmd) {
			// internal command that does not go to the server
			case cmdIsConnected:
				m_receiveStatus.reset();
				setStatusCmd(cmd);
				if (m_socket != null && m_socket.isConnected()) {
					setStatusMsg(msgEndJob); // command done
					m_receiveStatus.signalAll();
				} else {
					setStatusMsg(msgNotConnected); // not connected to server
					m_receiveStatus.signalAll();
				}
				break;
			default:
				TNetMsgCmd command = new TNetMsgCmd();

				// The outgoing header carries the Msg of the current status in its first byte.
				command.Msg = getStatusMsg();
				command.Cmd = cmdNetPostCommand;
				command.SCmd = cmd;
				command.setArgument(arg);
				if (m_logger.isDebugEnabled()) {
					m_logger.debug("--> cmd=" + TCmd2String(cmd) + "(" + cmd + ") arg=" + arg);
				}
				// Both events are reset before the write, not after, so a reply the reader signals
				// right after the write is not wiped out.
				m_receiveStatus.reset();
				m_receiveData.reset();
				writeNetMsgCmd(command);
				break;
			}
		} catch (IOException ex) {
			// Any write failure drops the connection before the TmIoException goes up; the caller
			// can then use reconnect.
			m_logger.error("Lost server connection: " + ex);
			disconnect();
			throw new TmIoException("Server I/O error", ex);
		}
	}

	/**
	 * Sends a command to the TmServer, then waits for its status.
	 * 
	 * @param cmd
	 *            The command to send
	 * @param arg
	 *            The argument for the command
	 * @return status returned from the server
	 * @throws TmException
	 */
	@Override
	public int postCommandWaitStatus(int cmd, String arg, long timeout) throws TmException {
		// The same cmd is given to waitStatus so that statuses for other commands are skipped.
		sendCommand(cmd, arg);
		return waitStatus(cmd, timeout);
	}

	/**
	 * Gets the data from the TM server, set by sendCommand().
	 * 
	 * @param resultNum
	 *            receives the result number, or -1 if there is no result.
	 * @return result
	 * @throws TmException
	 */
	@Override
	public String getReplyData(MutableLong resultNum) throws TmException {
		try {
			// Both names now refer to one object, which the reader thread may replace in m_status
			// at any time. Data is requested only when that status is msgEndJob for one of the
			// block-reading commands listed below; every other case, and a wait that times out,
			// yields -1 and null.
			m_oldStatus = m_status;

			if (m_oldStatus.Msg == msgEndJob) {
				switch (m_oldStatus.Cmd) {
				case cmdSearchContext:
				case cmdGetNextTU:
				case cmdGetPreviousTU:
				case cmdGetNextBlock:
				case cmdGetPreviousBlock:
				case cmdGetBlocASync:
				case cmdReadNextGloBloc:
				case cmdReadPreviousGloBloc:
					TNetMsgCmd command = new TNetMsgCmd();

					// Prepare command
					command.Msg = m_oldStatus.Msg;
					command.Cmd = cmdNetGetReplyData;
					command.SCmd = m_oldStatus.Cmd;
					command.setArgument(null);
					// Set after setArgument(null) has zeroed it, so the header announces 8192
					// while toByteArray sends no payload.
					command.Siz = 8192;

					if (m_logger.isDebugEnabled()) {
						m_logger.debug("-=> cmd=" + TCmd2String(m_oldStatus.Cmd) + "(" + m_oldStatus.Cmd + ")");
					}
					m_receiveData.reset();
					writeNetMsgCmd(command);

					try {
						if (m_receiveData.waitForSignal(getShortTimeout())) {
							resultNum.setValue(m_resultNumber);
							return m_result;
						}
					} catch (InterruptedException ignore) {
						// If the data arrived just as the wait was interrupted, it is still
						// returned.
						if (m_receiveData.isSignalled()) {
							resultNum.setValue(m_resultNumber);
							return m_result;
						}
					}
					break;
				default:
					break;
				}
			}
			resultNum.setValue(-1L);
			return null;
		} catch (IOException ex) {
			m_logger.error("Lost server connection", ex);
			disconnect();
			throw new TmIoException("Server I/O error", ex);
		}
	}

	/**
	 * A signal for a different command resets the event and waits again with the full timeout, so
	 * the total wait can be longer than timeout while unrelated statuses keep arriving. A timeout
	 * or an interrupt disconnects and throws TmIoException.
	 */
	private int waitStatus(int cmd, long timeout) throws TmException {
		try {
			boolean signalled = false;
			do {
				signalled = m_receiveStatus.waitForSignal(timeout);
				if (signalled) {
					if (m_status.Cmd == cmd) {
						return m_status.Msg;
					}
					// if the status we got wasn't correct, we must reset the
					// flag so that we don't return immediately.
					m_receiveStatus.reset();
				}
			} while (m_status.Cmd != cmd && signalled);
		} catch (InterruptedException ignore) {
		}
		m_logger.error("receive status not signalled for command " + TCmd2String(cmd) + " (timeout=" + timeout + "ms)");
		disconnect();
		throw new TmIoException("Server I/O error (timeout exceeded, cmd=" + cmd + " " + TCmd2String(cmd) + ")");
	}

	/**
	 * Wait for the result of a command previously executed.
	 * 
	 * @param cmd
	 *            The command code
	 * @param timeout
	 *            timeout in milliseconds
	 * @return result
	 */
	@Override
	public String waitResult(int cmd, long timeout) throws TmException {
		// A status other than msgEndJob returns null and keeps the connection; only a missing
		// status or missing data disconnects and throws. The data wait gets the same timeout
		// again.
		try {
			int status = waitStatus(cmd, timeout);
			if (status != msgEndJob) {
				m_logger.error("waitResult() for command " + TCmd2String(cmd) + " was `" + TMsgNo2String(status) + "'");
				return null;
			}
			if (m_receiveData.waitForSignal(timeout)) {
				return m_result;
			}
		} catch (InterruptedException ignore) {
		}
		m_logger.error("waitResult() not signalled for command " + TCmd2String(cmd) + " (timeout=" + timeout + "ms)");
		disconnect();
		throw new TmIoException("Server I/O error (timeout exceeded, cmd=" + cmd + " " + TCmd2String(cmd) + ")");
	}

	@Override
	public long getTmSize() throws TmException {
		// Returns m_resultNumber as soon as any status signal comes within the short timeout; it
		// does not check which command that status is for.
		sendCommand(cmdGetCountTUs, null);
		try {
			if (m_receiveStatus.waitForSignal(getShortTimeout())) {
				return m_resultNumber;
			}
		} catch (InterruptedException ignore) {
		}
		disconnect();
		throw new TmIoException("Server I/O error");
	}

	@Override
	public String getRawSegmentMatches(String wfSegment) throws TmException {
		sendCommand(cmdSearchSegment, wfSegment);
		// Segment searches use the long timeout, 45 seconds by default, instead of the short one.
		return waitResult(cmdSearchSegment, getLongTimeout());
	}

	/**
	 * Used only by login, before the reader thread exists. The socket read timeout is set to the
	 * connection timeout for these 4 bytes, so a silent server causes a SocketTimeoutException, an
	 * IOException that connect turns into a TmException.
	 */
	private TStatus readStatus() throws IOException {
		TStatus result = new TStatus();
		byte[] buf = new byte[4];
		int oldTimeout = m_socket.getSoTimeout();
		m_socket.setSoTimeout(getConnectionTimeout());
		m_crypter.read(buf, 0, 4);
		m_socket.setSoTimeout(oldTimeout);
		result.Msg = buf[0];
		result.Cmd = buf[1];
		result.Res1 = buf[2];
		result.Res2 = buf[3];
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("<-- status " + buf[0] + " " + buf[1] + " " + buf[2] + " " + buf[3] + " msg="
			        + TMsgNo2String(result.Msg) + " cmd=" + TCmd2String(result.Cmd));
			m_logger.debug("read 4 bytes, " + m_crypter.getInputAvailable() + " available");
		}
		return result;
	}

	@Override
	public String TMsgNo2String(int msgno) {
		// Codes 0 to 56 have fixed texts; any other code gives, for example, "message code 57".
		switch (msgno) {
		case 0:
			return "command in progress (0)";
		case 1:
			return "command done (1)";
		case 2:
			return "command was interrupted (2)";
		case 3:
			return "command not started (3)";
		case 4:
			return "index out of sync (4)";
		case 5:
			return "TM needs to be reorganized (5)";
		case 6:
			return "TM not open (6)";
		case 7:
			return "not connected to server (7)";
		case 8:
			return "license is not valid (8)";
		case 9:
			return "invalid workspace (9)";
		case 10:
			return "unknown client (10)";
		case 11:
			return "TM in use (11)";
		case 12:
			return "not on self (12)";
		case 13:
			return "not administrator (13)";
		case 14:
			return "internal command (14)";
		case 15:
			return "internal command (15)";
		case 16:
			return "not authorized (16)";
		case 17:
			return "already connected (17)";
		case 18:
			return "TCP IP Error (18)";
		case 19:
			return "TM is locked for reorganization (19)";
		case 20:
			return "internal memory error (20)";
		case 21:
			return "TM is used by another process (21)";
		case 22:
			return "TM does not exist (22)";
		case 23:
			return "maximum number of logins exceeded (23)";
		case 24:
			return "encryption required (24)";
		case 25:
			return "user disabled (25)";
		case 26:
			return "bad password (26)";
		case 27:
			return "bad user (27)";
		case 28:
			return "workspace not defined (28)";
		case 29:
			return "server overloaded (29)";
		case 30:
			return "does not exist (30)";
		case 31:
			return "already exists (31)";
		case 32:
			return "invalid parameter (32)";
		case 33:
			return "TU not deleted (33)";
		case 34:
			return "bad pointer (34)";
		case 35:
			return "index out of date (35)";
		case 36:
			return "invalid TU (36)";
		case 37:
			return "server crashed (37)";
		case 38:
			return "Languages not declared for glossary (38)";
		case 39:
			return "Account not activated (39)";
		case 40:
			return "Glossary already open (40)";
		case 41:
			return "Glossary does not exist (41)";
		case 42:
			return "Time out (42)";
		case 43:
			return "Bad URL (43)";
		case 44:
			return "No workgroup (44)";
		case 45:
			return "LangID or GroupID violation (45)";
		case 46:
			return "Glossary not indexed (46)";
		case 47:
			return "Glossary is locked (47)";
		case 48:
			return "Glossary not open (48)";
		case 49:
			return "Glossary not defined (49)";
		case 50:
			return "Glossary not assigned (50)";
		case 51:
			return "Forbidden in Demo Mode (51)";
		case 52:
			return "Invalid glossary entry (52)";
		case 53:
			return "Confirmation request (53)";
		case 54:
			return "Invalid command (54)";
		case 55:
			return "Insufficient parameters (55)";
		case 56:
			return "No target index (56)";
		default:
			return "message code " + msgno;
		}
	}

	@Override
	public String TCmd2String(int cmd) {
		// Codes 0 to 68 map to names; any other code gives, for example, "command code 69".
		switch (cmd) {
		case 0:
			return "cmdNull";
		case 1:
			return "cmdPackIndex";
		case 2:
			return "cmdCreateTM";
		case 3:
			return "cmdOpenTM";
		case 4:
			return "cmdIndexTM";
		case 5:
			return "cmdSearchSegment";
		case 6:
			return "cmdDelSegment";
		case 7:
			return "cmdAddPhrase";
		case 8:
			return "cmdSearchTU";
		case 9:
			return "cmdDeleteTUs";
		case 10:
			return "cmdAddTU";
		case 11:
			return "cmdDeleteLastTU";
		case 12:
			return "cmdIncLastTU";
		case 13:
			return "cmdGetURL";
		case 14:
			return "cmdNext";
		case 15:
			return "cmdSearchContext";
		case 16:
			return "cmdAppendTM";
		case 17:
			return "cmdInitFirstTU";
		case 18:
			return "cmdGetNextTU";
		case 19:
			return "cmdGetPreviousTU";
		case 20:
			return "cmdGetCountTUs";
		case 21:
			return "cmdGetTMFileName";
		case 22:
			return "cmdConnect";
		case 23:
			return "cmdGetNextBlock";
		case 24:
			return "cmdGetPreviousBlock";
		case 25:
			return "cmdDisConnect";
		case 26:
			return "cmdGetBlocASync";
		case 27:
			return "cmdCloseTM";
		case 28:
			return "cmdGetVersionNumber";
		case 29:
			return "cmdDoBreak";
		case 30:
			return "cmdGetStrError";
		case 31:
			return "cmdGetDNS";
		case 32:
			return "cmdSetLicense";
		case 33:
			return "cmdCreateWkSpace";
		case 34:
			return "cmdSelectWkSpace";
		case 35:
			return "cmdGetLanguage";
		case 36:
			return "cmdDeleteWkSpace";
		case 37:
			return "cmdCreateClient";
		case 38:
			return "cmdSelectClient";
		case 39:
			return "cmdGetNbClient";
		case 40:
			return "cmdDeleteClient";
		case 41:
			return "cmdPingSelf";
		case 42:
			return "cmdIsLicenseOk";
		case 43:
			return "cmdIsConnected";
		case 44:
			return "cmdReplaceTu";
		case 45:
			return "cmdDelAllTUs";
		case 46:
			return "cmdCrypt";
		case 47:
			return "cmdAddSearch";
		case 48:
			return "cmdInitGroupID";
		case 49:
			return "cmdSetParam";
		case 50:
			return "cmdGetParam";
		case 51:
			return "cmdSearchGlossaryEntry";
		case 52:
			return "cmdAddGlossaryEntry";
		case 53:
			return "cmdDeleteGlossaryEntry";
		case 54:
			return "cmdGetNextEntry";
		case 55:
			return "cmdGetPreviousEntry";
		case 56:
			return "cmdDelEntriesID";
		case 57:
			return "cmdDelTUsID";
		case 58:
			return "cmdIndexGlos";
		case 59:
			return "cmdPurgeTM";
		case 60:
			return "cmdPurgeGlo";
		case 61:
			return "cmdGetParamClient";
		case 62:
			return "cmdLiteMode";
		case 63:
			return "cmdConfirmation";
		case 64:
			return "cmdShutdown";
		case 65:
			return "cmdRestart";
		case 66:
			return "cmdSearchContextExt";
		case 67:
			return "cmdReadNextGloBloc";
		case 68:
			return "cmdReadPreviousGloBloc";
		default:
			return "command code " + cmd;
		}
	}// TCmd2String ends

	@Override
	public String TNetMsg2String(int msg) {
		// Names the net message types carried in the Cmd byte of a header; unknown values give
		// "net message " plus the number.
		switch (msg) {
		case cmdNetNulle:
			return "cmdNetNulle";
		case cmdNetPostCommand:
			return "cmdNetPostCommand";
		case cmdNetPutStatus:
			return "cmdNetPutStatus";
		case cmdNetPutResult:
			return "cmdNetPutResult";
		case cmdNetGetReplyData:
			return "cmdNetGetReplyData";
		case cmdAreYouAlive:
			return "cmdAreYouAlive";
		case cmdNetPopup:
			return "cmdNetPopup";
		default:
			return "net message " + msg;
		}
	}

	/**
	 * Reader class to read messages from the server.
	 * 
	 */
	protected class ReaderThread extends Thread {

		/**
		 * Set by disconnect from another thread, or by run itself after a read failure; run stops
		 * looping once it is true.
		 */
		private boolean m_closing = false;
		/**
		 * One header object is reused for every incoming message and cleared before each read;
		 * ping headers are echoed back from it.
		 */
		private TNetMsgCmd m_netMsgCmd = new TNetMsgCmd();

		/**
		 * Daemon, so a reader still blocked on the socket does not keep the JVM alive.
		 */
		public ReaderThread() {
			int threadCount;
			synchronized (ReaderThread.class) {
				threadCount = s_readerThreadCount++;
			}
			setName("GLServer Reader " + threadCount);
			setDaemon(true);
		}

		public void setIsClosing(boolean arg) {
			m_closing = arg;
		}

		public boolean isClosing() {
			return m_closing;
		}

		/**
		 * Bytes 4 to 7 hold Siz, low byte first, and each byte is masked to drop sign extension.
		 * For example the bytes 16, 0, 0, 0 give 16, and the byte -1 adds 255 rather than -1.
		 */
		public void readNetMsgCmd() throws IOException {
			byte[] buf = new byte[8];
			m_netMsgCmd.clear();

			int len = m_crypter.read(buf, 0, 8);
			if (len == -1) {
				m_logger.error("NO MORE DATA FROM SERVER");
				throw new IOException("NO MORE DATA FROM SERVER");
			}
			m_netMsgCmd.Msg = buf[0];
			m_netMsgCmd.Cmd = buf[1];
			m_netMsgCmd.SCmd = buf[2];
			m_netMsgCmd.z1 = buf[3];

			m_netMsgCmd.Siz = 0;
			// Little-endian format
			m_netMsgCmd.Siz += (buf[4] << 0) & 0x000000FF;
			m_netMsgCmd.Siz += (buf[5] << 8) & 0x0000FF00;
			m_netMsgCmd.Siz += (buf[6] << 16) & 0x00FF0000;
			m_netMsgCmd.Siz += (buf[7] << 24) & 0xFF000000;

			if (m_logger.isDebugEnabled()) {
				m_logger.debug("read 8 bytes, " + m_crypter.getInputAvailable() + " available, siz=" + m_netMsgCmd.Siz
				        + " z1=" + m_netMsgCmd.z1 + " (buf[4..7]=" + buf[4] + "," + buf[5] + "," + buf[6] + "," + buf[7]
				        + ")");
			}
		}

		/**
		 * Same 4-byte layout as the login status, and the same bytes are also packed into
		 * m_statusInt, low byte first.
		 */
		public TStatus readStatus() throws IOException {
			TStatus result = new TStatus();
			byte[] buf = new byte[4];

			int len = m_crypter.read(buf, 0, 4);
			if (len == -1) {
				m_logger.error("NO MORE DATA FROM SERVER");
				throw new IOException("NO MORE DATA FROM SERVER");
			}
			result.Msg = buf[0];
			result.Cmd = buf[1];
			result.Res1 = buf[2];
			result.Res2 = buf[3];

			m_statusInt = 0;
			m_statusInt += (buf[0] << 0) & 0x000000FF;
			m_statusInt += (buf[1] << 8) & 0x0000FF00;
			m_statusInt += (buf[2] << 16) & 0x00FF0000;
			m_statusInt += (buf[3] << 24) & 0xFF000000;

			if (m_logger.isDebugEnabled()) {
				m_logger.debug("read 4 bytes, " + m_crypter.getInputAvailable() + " available, statusInt=" + m_statusInt);
			}

			return result;
		}

		/**
		 * Bytes 4 to 7 are cast to long before shifting, because an int shift distance only counts
		 * modulo 32. For example the bytes 44, 1, 0, 0, 0, 0, 0, 0 give 44 + 256 = 300.
		 */
		public long readFilePointer() throws IOException {
			long result = 0;
			byte[] buf = new byte[8];

			int len = m_crypter.read(buf, 0, 8);
			if (len == -1) {
				m_logger.error("NO MORE DATA FROM SERVER");
				throw new IOException("NO MORE DATA FROM SERVER");
			}
			// Little-endian format
			result += (buf[0] << 0) & 0x000000FF;
			result += (buf[1] << 8) & 0x0000FF00;
			result += (buf[2] << 16) & 0x00FF0000;
			result += (buf[3] << 24) & 0xFF000000L;
			result += ((long) buf[4] << 32) & 0x000000FF00000000L;
			result += ((long) buf[5] << 40) & 0x0000FF0000000000L;
			result += ((long) buf[6] << 48) & 0x00FF000000000000L;
			result += ((long) buf[7] << 56) & 0xFF00000000000000L;

			if (m_logger.isDebugEnabled()) {
				m_logger.debug("read 8 bytes, " + m_crypter.getInputAvailable() + " available - fp=" + result
				        + " (buf[0..7]=" + buf[0] + "," + buf[1] + "," + buf[2] + "," + buf[3] + "," + buf[4] + ","
				        + buf[5] + "," + buf[6] + "," + buf[7] + ")");
			}

			return result;
		}

		/**
		 * Reads exactly Siz bytes in chunks of at most 8192, then drops the final 2-byte
		 * terminator and decodes the rest as UTF-16LE. For example Siz 8 gives 6 bytes, which is 3
		 * chars. A Siz below 2 returns "" without reading anything.
		 */
		public String readResultString() throws IOException {
			int size = m_netMsgCmd.Siz;
			int read = 0;
			if (size < 2) {
				m_logger.info("reading empty result? size=" + size + ", treating as empty string");
				return "";
			}
			// the buffer grows with the bytes actually received, not with the announced size
			byte[] chunk = new byte[Math.min(size, 8192)];
			ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
			// Loops because a single read may return fewer bytes than asked for; -1 means the
			// server closed the stream.
			while (read != size) {
				int len = m_crypter.read(chunk, 0, Math.min(chunk.length, size - read));
				if (len == -1) {
					m_logger.error("NO MORE DATA FROM SERVER");
					throw new IOException("NO MORE DATA FROM SERVER");
				}
				received.write(chunk, 0, len);
				read += len;
			}
			byte[] buf = received.toByteArray();

			String result = new String(buf, 0, read - 2, "UTF-16LE");

			if (m_logger.isDebugEnabled()) {
				m_logger.debug("read " + read + " bytes, " + m_crypter.getInputAvailable() + " available - result = "
				        + result);
			}

			return result;
		}

		@Override
		public void run() {
			// Processes one message per pass: a status replaces m_status and wakes waiters, a
			// result stores the pointer and then the string before waking waiters, a popup is only
			// logged, and a ping is echoed back. A read failure ends the loop by setting the
			// closing flag.
			while (!Thread.interrupted() && !isClosing()) {
				try {
					readNetMsgCmd();
					if (m_logger.isDebugEnabled()) {
						m_logger.debug("<== net message=" + TNetMsg2String(m_netMsgCmd.Cmd));
					}

					switch (m_netMsgCmd.Cmd) {
					case cmdNetPutStatus:
						TStatus status = readStatus();
						// Stored before the signal, so a woken waitStatus sees this status.
						m_status = status;
						if (m_logger.isDebugEnabled()) {
							m_logger.debug("<== status=" + status);
						}
						// Replies to a ping do not signal, so they never wake a caller that is
						// waiting for its own command.
						if (status.Cmd == cmdPingSelf) {
							m_logger.debug("Ignoring pong status reply.");
							if (debugPingPong) {
								System.err.println("Ignoring pong status reply.");
							}
						} else {
							m_receiveStatus.signal();
						}
						break;
					case cmdNetPutResult:
						// The file pointer comes before the string in the stream, so these two
						// reads must keep this order.
						m_resultNumber = readFilePointer();
						m_result = readResultString();
						if (m_logger.isDebugEnabled()) {
							m_logger.debug("<== num=" + m_resultNumber + " result=" + EOL
							        + m_result.replaceAll("\r", EOL));
						}
						m_receiveData.signal();
						break;
					case cmdNetPopup:
						m_result = readResultString();
						m_logger.info("Message from Wordfast: " + m_result);
						break;
					case cmdAreYouAlive:
						// The header is sent back unchanged, through the synchronized writer
						// shared with callers.
						writeNetMsgCmd(m_netMsgCmd);
						m_logger.debug("Ping from server, sending pong.");
						if (debugPingPong) {
							System.err.println("Ping from server, sending pong.");
						}
						break;
					default:
						m_logger.debug("incorrect net command: " + m_netMsgCmd.Cmd);
					}
				} catch (IOException ex) {
					// When disconnect caused the failure, the flag is already set and nothing is
					// logged.
					if (!isClosing()) {
						m_logger.warn("Unexpected exception reading from server", ex);
						setIsClosing(true);
					}
				} catch (Throwable th) {
					if (!isClosing()) {
						m_logger.warn("Unexpected throwable reading from server", th);
						setIsClosing(true);
					}
				}
			}
			// When disconnect has already cleared or replaced m_readerThread, this thread leaves
			// without touching the socket, so a reader from an older connection never closes one
			// opened by reconnect.
			if (m_readerThread != this) {
				return;
			}
			// After the server drops the connection, these fields are cleared so the next
			// writeNetMsgCmd throws "Not connected." and callers see the failure.
			m_readerThread = null;
			if (m_socket != null) {
				try {
					m_socket.close();
				} catch (Throwable ignore) {
				}
			}
			m_socket = null;
			if (m_crypter != null) {
				m_crypter.close();
				m_crypter = null;
			}
		}
	} // END of ReaderThread

	/**
	 * @return How many milliseconds the client should wait for a connection to the server.
	 */
	@Override
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @param connectionTimeout
	 *            How many milliseconds the client should wait for a connection to the server.
	 */
	@Override
	public void setConnectionTimeout(int connectionTimeout) {
		// Takes effect at the next connect and at the next login status read.
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * @return the milliseconds long timeout for WF GLServer commands.
	 */
	@Override
	public long getLongTimeout() {
		return longTimeout;
	}

	/**
	 * @param longTimeout
	 *            the long timeout for WF GLServer commands.
	 */
	@Override
	public void setLongTimeout(long longTimeout) {
		// Read by getRawSegmentMatches on each call.
		this.longTimeout = longTimeout;
	}

	/**
	 * @return Timeout for short-timeout commands.
	 */
	@Override
	public long getShortTimeout() {
		return shortTimeout;
	}

	/**
	 * @param shortTimeout
	 *            timeout for short-timeout commands.
	 */
	@Override
	public void setShortTimeout(long shortTimeout) {
		// Read by getReplyData and getTmSize on each call.
		this.shortTimeout = shortTimeout;
	}

}
