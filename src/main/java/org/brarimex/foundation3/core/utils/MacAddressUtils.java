/*
 * Formats the hardware address of the network interface that carries the local host's address as
 * dash-separated uppercase hex pairs. It returns null if the host has no such interface or the
 * interface reports no hardware address, and it rethrows any other failure unchecked.
 */
package org.brarimex.foundation3.core.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MacAddressUtils
{
	private static final Log _logger = LogFactory.getLog(MacAddressUtils.class);
	private static final String DASH = "-";
	private static final String HEX_FOMRATTER = "%02X%s";

	public static String getMacAddress()
	{
		StringBuffer addressBuffer = new StringBuffer();
		try
		{
			InetAddress address = InetAddress.getLocalHost();
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
			if (networkInterface == null)
			{
				_logger.info(Messages.getString("MacAddressUtils.3"));
				return null;
			}
			byte[] addressBytes = networkInterface.getHardwareAddress();
			if (addressBytes == null)
			{
				_logger.info(Messages.getString("MacAddressUtils.2"));
				return null;
			}

			for (int i = 0; i < addressBytes.length; i++)
			{
				// Each byte becomes two uppercase hex digits followed by a dash, except after the
				// last byte. For example, bytes 0x0A, 0xFF, 0x1B give "0A-FF-1B", because a
				// negative byte is formatted as its unsigned value.
				addressBuffer.append(String.format(HEX_FOMRATTER, addressBytes[i], (i < addressBytes.length - 1) ? DASH : ""));
			}
		}
		catch (Exception e)
		{
			// Lookup failures such as an unresolvable host name are wrapped, so the method
			// declares no checked exception.
			throw new RuntimeException(e);
		}
		return addressBuffer.toString();
	}
}
