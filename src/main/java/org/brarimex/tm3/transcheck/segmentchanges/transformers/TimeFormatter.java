/*
 * Formats a count of seconds as hours:minutes:seconds, each part padded to at least two digits.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

public class TimeFormatter {

	public String format(long timeInSeconds) {
		StringBuilder formattedTime = new StringBuilder();
		// Hours do not wrap at 24 and may run past two digits: 3725 gives "01:02:05", and 360000
		// gives "100:00:00".
		long hours = timeInSeconds / 3600;
		formattedTime.append(hours < 10 ? "0" + hours : hours);
		long leftTimeInSeconds = (timeInSeconds) - (hours * 3600);
		long minutes = leftTimeInSeconds / 60;
		formattedTime.append(String.format(":%s", minutes < 10 ? "0" + minutes : minutes));
		leftTimeInSeconds -= (minutes * 60);
		long seconds = leftTimeInSeconds;
		formattedTime.append(String.format(":%s", seconds < 10 ? "0" + seconds : seconds));
		return formattedTime.toString();
	}
}
