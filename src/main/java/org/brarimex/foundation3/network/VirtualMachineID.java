package org.brarimex.foundation3.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Identifies this machine by its local host address.
 */
public class VirtualMachineID {

	private final String _address;

	/**
	 * Takes the address the local host name resolves to, or 127.0.0.1 when it does not resolve.
	 */
	public VirtualMachineID() {
		byte[] bytes;
		try {
			bytes = InetAddress.getLocalHost().getAddress();
		} catch (UnknownHostException e) {
			bytes = InetAddress.getLoopbackAddress().getAddress();
		}
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			result.append(String.format("%02X", b));
		}
		_address = result.toString();
	}

	/**
	 * The address bytes as upper-case hex: 8 digits for IPv4 (e.g. "C0A80001"), 32 for IPv6.
	 */
	public String getAddress() {
		return _address;
	}
}
