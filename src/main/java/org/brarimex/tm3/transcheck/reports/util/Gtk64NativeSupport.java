package org.brarimex.tm3.transcheck.reports.util;

import java.io.IOException;

/**
 * Opens URLs with the xdg-open command.
 */
public class Gtk64NativeSupport {

	private static final String XDG_OPEN = " xdg-open ";

	/**
	 * Opens the given URL with xdg-open.
	 * 
	 * @param url the URL to open.
	 * @throws IOException
	 */
	public void openURL(String url) throws IOException {

		// exec starts the process and returns at once. Only a failure to start it is reported, not
		// a failure inside xdg-open.
		Runtime rt = Runtime.getRuntime();

		// Pass the URL as a single argument so it cannot add further arguments.
		rt.exec(new String[] { XDG_OPEN.trim(), String.valueOf(url) });
	}
}
