package org.brarimex.tm3.importer.util;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.importer.ImportListener;

public class ListenerHelper {

	/**
	 * Try to get exception message. If the exception has a message and its
	 * cause has one too, the cause message is appended. If only the cause has
	 * a message, that one is used. If both are absent, toString is used.
	 * 
	 * @param e
	 *            - exception
	 * @return String - error description
	 */
	public static String getErrorText(Throwable e) {
		StringBuilder b = new StringBuilder();
		String message = e.getMessage();
		String causeMessage = null;
		Throwable cause = e.getCause();
		if (cause != null) {
			causeMessage = cause.getMessage();
		}
		if (StringUtils.isNotBlank(message)) {
			b.append(message);
			if (StringUtils.isNotBlank(causeMessage)) {
				// Message and cause message are joined by a single space.
				b.append(' ').append(causeMessage);
			}
		} else {
			if (StringUtils.isNotBlank(causeMessage)) {
				b.append(causeMessage);
			} else {
				// last case
				b.append(e.toString());
			}
		}
		return b.toString();
	}

	/**
	 * Helper methods for importers. Allow for notify listener.
	 * 
	 * @param aListener
	 *            - listener implementation
	 * @param aCounter
	 *            - current number
	 * @param aMaxCounter
	 *            - max number
	 * @param aMessage
	 *            - message which will be passed into listener
	 * @throws IOException
	 */
	public static void notifyListener(ImportListener aListener, int aCounter, int aMaxCounter, String aMessage)
			throws IOException {
		// A null listener makes this a no-op.
		if (aListener != null) {
			if (aMaxCounter > 0) {
				// "%d%%" - % % in string template
				int percentage = (int) (((double) aCounter / aMaxCounter) * 100);
				if (percentage > 100)
					percentage = 100;
				// aMessage must hold one integer placeholder. It receives the percentage here.
				aListener.listen(aCounter, percentage, String.format(aMessage, percentage));
			} else if (aMaxCounter == 0) {
				// "%d%%" - % % in string template
				aListener.listen(aCounter, 0, String.format(aMessage, 0));
			} else {
				// aMaxCounter < 0 - we don't know progress bar
				aListener.listen(aCounter, -1, String.format(aMessage, aCounter));
			}
		}
	}
}
