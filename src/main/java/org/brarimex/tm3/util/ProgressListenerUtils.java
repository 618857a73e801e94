/*
 * Carries progress as CSV lines: reportProgress and the listener from wrap write lines to a
 * stream, and processLine turns a parsed line back into a listener call and an ImportStatistics. A
 * three-field line holds count, percentage and message, and an eight-field line holds counts plus
 * error and fatal error code and text. A listener IOException and a UserAbortException are
 * converted into each other so an abort keeps travelling across the stream.
 */
package org.brarimex.tm3.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.foundation3.io.utils.CsvLineBuilder;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.brarimex.tm3.util.rest.ErrorCode;

public class ProgressListenerUtils {

	/**
	 * Joins the message and the cause message with a space, uses the cause message alone when the
	 * error's own message is blank, and uses toString when both are blank.
	 */
	public static String getErrorText(final Throwable error) {
		final StringBuilder builder = new StringBuilder();
		final String message = error.getMessage();
		String causeMessage = null;
		final Throwable cause = error.getCause();
		if (cause != null) {
			causeMessage = cause.getMessage();
		}
		if (StringUtils.isNotBlank(message)) {
			builder.append(message);
			if (StringUtils.isNotBlank(causeMessage)) {
				builder.append(' ').append(causeMessage);
			}
		} else if (StringUtils.isNotBlank(causeMessage)) {
			builder.append(causeMessage);
		} else {
			builder.append(error.toString());
		}
		return builder.toString();
	}

	public static void notifyListener(final ProcessStatusListener listener, final int entryCount,
			final int totalEntryCount, final String listenerMessage) throws IOException {
		if (listener != null) {
			if (totalEntryCount > 0) {
				// Computed in double so integer division does not drop to zero: 50 of 200 gives
				// 25, while 250 of 200 gives 125, which is capped to 100 below.
				int percentage = (int) ((double) entryCount / totalEntryCount * 100.0D);
				if (percentage > 100) {
					percentage = 100;
				}
				listener.listen(entryCount, percentage, String.format(listenerMessage, percentage));
			} else if (totalEntryCount == 0) {
				listener.listen(entryCount, 0, String.format(listenerMessage, 0));
			} else {
				// A negative total sends percentage -1, and the format string receives entryCount
				// instead of a percentage.
				listener.listen(entryCount, -1, String.format(listenerMessage, entryCount));
			}
		}
	}

	public static void processLine(final String csvLine, final ProcessStatusListener listener,
			final MutableObject statsHolder) {
		String[] fields = new CsvLineParser(csvLine).parseLine();
		// Three fields is the shape written by the listener from wrap; any other count is read as
		// the eight-field line from reportProgress.
		if (fields.length == 3) {
			final int processed = Integer.parseInt(fields[0]);
			final ImportStatistics stats = new ImportStatistics();
			stats.incrementTotalCount(processed);
			stats.incrementItemsToImportCount(processed);
			statsHolder.setValue(stats);
			if (listener != null) {
				try {
					listener.listen(processed, Integer.parseInt(fields[1]), fields[2]);
				} catch (IOException e) {
					// A listener IOException is rethrown unchecked as an abort.
					throw new UserAbortException();
				}
			}
		} else {
			final ImportStatistics stats = new ImportStatistics();
			// Indexes follow reportProgress: 2 processed, 3 committed, 5 error text, 7 fatal error
			// text.
			stats.incrementTotalCount(Integer.parseInt(fields[2]));
			stats.incrementItemsToImportCount(Integer.parseInt(fields[3]));
			if (StringUtils.isNotBlank(fields[5])) {
				stats.addErrorCause(fields[5]);
			}
			if (StringUtils.isNotBlank(fields[7])) {
				stats.setParseException(fields[7]);
			}
			statsHolder.setValue(stats);
		}
	}

	public static void reportProgress(final OutputStream stream, final int entryCount, final int totalEntryCount,
			final int processed, final int committed, final Throwable error, final Throwable fatalError)
			throws IOException, UnsupportedEncodingException {
		String errorCode = null;
		String errorMessage = null;
		if (error != null) {
			errorCode = Integer.toString(ErrorCode.getErrorCode(error).getCode());
			errorMessage = getErrorText(error);
		}
		String fatalErrorCode = null;
		String fatalErrorMessage = null;
		if (fatalError != null) {
			fatalErrorCode = Integer.toString(ErrorCode.getErrorCode(fatalError).getCode());
			fatalErrorMessage = getErrorText(fatalError);
		}
		// Eight fields in the order processLine and RmiUtils.wrap read them, with null passed
		// where there is no error.
		final String progressLine = CsvLineBuilder.buildLine(new String[] { Integer.toString(entryCount),
				Integer.toString(totalEntryCount), Integer.toString(processed), Integer.toString(committed), errorCode,
				errorMessage, fatalErrorCode, fatalErrorMessage }) + "\n";
		stream.write(progressLine.getBytes(Encoding.UTF_8.getEncoding()));
		// Flushed after each line so the reader gets every update as it is written.
		stream.flush();
	}

	public static ProcessStatusListener wrap(final OutputStream stream, final Log logger, final String abortLogMessage) {
		return new ProcessStatusListener() {

			@Override
			public void listen(final int entryCount, final int percentage, final String message) throws IOException {
				final String progressLine = CsvLineBuilder.buildLine(new String[] { Integer.toString(entryCount),
						Integer.toString(percentage), message }) + "\n";
				try {
					stream.write(progressLine.getBytes(Encoding.UTF_8.getEncoding()));
					stream.flush();
				} catch (UserAbortException e) {
					if (logger.isDebugEnabled()) {
						logger.debug(abortLogMessage);
					}
					throw new IOException();
				}
			}
		};
	}
}
