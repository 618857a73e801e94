/*
 * Reports the hardware address of the first interface, in the order the platform lists them, that
 * is up, not loopback and has one.
 */
package org.brarimex.foundation3.network;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkInfo {

	/** Hardware address of the first up, non-loopback interface as "00-1A-2B-3C-4D-5E"; throws when none. */
	public static String getMacAddress() throws IOException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback()) {
				continue;
			}
			byte[] address = ni.getHardwareAddress();
			// An interface without an address is skipped rather than ending the search.
			if (address == null || address.length == 0) {
				continue;
			}
			StringBuilder result = new StringBuilder();
			for (byte b : address) {
				if (result.length() > 0) {
					result.append('-');
				}
				// The byte is formatted unsigned, so -1 gives "FF" and 10 gives "0A".
				result.append(String.format("%02X", b));
			}
			return result.toString();
		}
		throw new IOException("no network interface with a hardware address");
	}
}
