package org.brarimex.foundation3.network;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkInfo {

	/**
	 * The hardware address of the first interface (in the order the system lists them) that is up,
	 * is not a loopback and has one, as upper-case hex bytes joined by dashes, e.g.
	 * "00-1A-2B-3C-4D-5E". Throws when there is none.
	 */
	public static String getMacAddress() throws IOException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback()) {
				continue;
			}
			byte[] address = ni.getHardwareAddress();
			if (address == null || address.length == 0) {
				continue;
			}
			StringBuilder result = new StringBuilder();
			for (byte b : address) {
				if (result.length() > 0) {
					result.append('-');
				}
				result.append(String.format("%02X", b));
			}
			return result.toString();
		}
		throw new IOException("no network interface with a hardware address");
	}
}
