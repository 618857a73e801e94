/*
 * Static helpers let a glossary connector run its synchronizers either on demand or periodically
 * on a timer. synchronize checks the connection, then runs the synchronizer for each synchronizer
 * info in turn and gathers all returned statistics into one list. A thrown error becomes a
 * statistics entry through handleError and does not stop the other synchronizers. Each
 * synchronizer's progress is remapped into its own 100-unit slice of a combined total, so the
 * caller's listener sees one continuous bar. The timer task from scheduleSynchronize calls
 * connector.synchronize with the connector's background listener.
 */
package org.brarimex.tm3.commonlayer.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.glossary.GlossarySynchronizerInfo;
import org.brarimex.tm3.api.glossary.GlossarySynchronizerManager;
import org.brarimex.tm3.api.glossary.IGlossarySynchronizer;
import org.brarimex.tm3.api.glossary.ISynchronizableGlossaryConnector;
import org.brarimex.tm3.api.glossary.SynchronizationStatistics;
import org.brarimex.tm3.util.ProgressListenerUtils;

/**
 * This class adds to the ISynchronizableGlossaryConnector interface the
 * following useful methods:<br>
 * <ul>
 * <li>Executing background synchronization</li>
 * <li>Synchronizing all the GlossarySynchronizerInfo elements</li>
 * </ul>
 * It is designed to exclude as much code as possible from the connectors'
 * implementation.
 */
public class SynchronizableGlossaryHelper {

	private static final Log _logger = LogFactory.getLog(SynchronizableGlossaryHelper.class);

	/**
	 * Logs the throwable and appends exactly one entry to the list, which must be mutable. The
	 * entry's parse exception text is the message (or toString when the message is blank),
	 * followed by a space and the direct cause's message or toString. Only one level of cause is
	 * included.
	 */
	public static void handleError(Throwable e, List<SynchronizationStatistics> statistics) {
		_logger.error(null, e);
		SynchronizationStatistics errorStats = new SynchronizationStatistics();
		String errorMessage = e.getMessage();
		if (StringUtils.isBlank(errorMessage)) {
			errorMessage = e.toString();
		}
		Throwable cause = e.getCause();
		if (cause != null) {
			String causeMessage = cause.getMessage();
			if (StringUtils.isBlank(causeMessage)) {
				causeMessage = cause.toString();
			}
			errorMessage += " " + causeMessage;
		}
		errorStats.setParseException(errorMessage);
		statistics.add(errorStats);
	}

	/**
	 * Schedules the background synchronization by using the given period and
	 * delay.
	 * 
	 * @param connector
	 *            - input/output data access
	 * @return the scheduled timer, or null if no automatic synchronization is
	 *         scheduled
	 */
	public static Timer scheduleSynchronize(final ISynchronizableGlossaryConnector connector) {

		GlossarySynchronizerManager synchronizerManager = connector.getSynchronizerManager();
		if (synchronizerManager == null) {
			return null;
		}

		Timer timer = null;
		boolean automaticSynchronization = synchronizerManager.isAutomaticSynchronization();
		// Delay and period are configured in seconds and converted to milliseconds, so a delay of
		// 5 becomes 5000. A negative delay is clamped to 0 because Timer.schedule rejects negative
		// delays.
		long delay = 1000L * synchronizerManager.getSynchronizeDelay();
		if (delay < 0) {
			delay = 0;
		}
		long period = 1000L * synchronizerManager.getSynchronizePeriod();
		// A non-positive period turns scheduling off even when the manager's automatic flag is
		// set, since Timer.schedule needs a positive period.
		if (period <= 0) {
			automaticSynchronization = false;
		}
		if (automaticSynchronization) {
			// new Timer() starts a non-daemon thread. The caller owns the returned timer and must
			// cancel it to stop further runs.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					connector.synchronize(connector.getBackgroundListener());
				}
			}, delay, period);
		}

		return timer;
	}

	/**
	 * Synchronizes all the elements from a connector by using the related
	 * connector synchronizer.<br>
	 * 
	 * @param connector
	 *            - input/output data access
	 * @param listener
	 *            - progress monitor listener
	 * @return a list containing a statistics object for each elements that has
	 *         been synchronized (e.g. to represent faults/warnings/successes)
	 */
	public static List<SynchronizationStatistics> synchronize(ISynchronizableGlossaryConnector connector,
			final ProcessStatusListener listener) {
		List<SynchronizationStatistics> statistics = new ArrayList<SynchronizationStatistics>();

		try {
			// An unreachable connection yields a single error entry, and no synchronizer is run.
			connector.assertConnection();
		} catch (TmIoException e) {
			handleError(e, statistics);
			return statistics;
		}

		final GlossarySynchronizerManager synchronizerManager = connector.getSynchronizerManager();
		if (synchronizerManager == null) {
			return statistics;
		}
		List<GlossarySynchronizerInfo> synchronizerInfos = synchronizerManager.getSynchronizerInfos();
		if (CollectionUtils.isNotEmpty(synchronizerInfos)) {
			// Each synchronizer gets 100 symbolic units. With 3 infos the total is 300, and the
			// second synchronizer reports inside the 100..200 range.
			final int symbolicTotal = 100 * synchronizerInfos.size();
			String listenerMessage = Messages.getString("SynchronizableGlossaryHelper.0"); //$NON-NLS-1$
			try {
				// If this first notification throws IOException, the run stops before any
				// synchronizer and returns an empty list.
				ProgressListenerUtils.notifyListener(listener, 0, symbolicTotal, listenerMessage);
			} catch (IOException e) {
				return statistics;
			}
			int accumulation = 0;
			for (GlossarySynchronizerInfo synchronizerInfo : synchronizerInfos) {
				// The slice start is copied into an effectively final local for the proxy.
				// accumulation moves on to the slice end, which is used for the notification after
				// the run.
				final int tempAccumulation = accumulation;
				accumulation += 100;
				// Records that the outer listener threw inside the proxy. The catch of Throwable
				// below would only log that exception, so this flag is what stops the loop, even
				// if the synchronizer catches the exception itself.
				final MutableBoolean userInterrupted = new MutableBoolean(false);
				ProcessStatusListener listenerProxy = null;
				// With no listener the proxy stays null, and the synchronizer receives null.
				if (listener != null) {
					listenerProxy = new ProcessStatusListener() {

						@Override
						public void listen(int entryCount, int percentage, String message) throws IOException {
							// Negative percentages are dropped, and values above 100 are clamped
							// so a slice cannot spill into the next. Example: slice start 100,
							// total 300, percentage 50 gives entry count 150 and overall
							// percentage 150*100/300 = 50.
							if (percentage >= 0) {
								if (percentage > 100) {
									percentage = 100;
								}
								try {
									listener.listen(tempAccumulation + percentage,
											(tempAccumulation + percentage) * 100 / symbolicTotal, message);
								} catch (IOException e) {
									userInterrupted.setValue(true);
									throw e;
								}
							}
						}
					};
				}

				try {
					IGlossarySynchronizer synchronizer = GlossarySynchronizerManager.getSynchronizer(connector,
							synchronizerInfo);
					if (synchronizer != null) {
						List<SynchronizationStatistics> synchronizerStats = null;
						// Locking on the info object keeps two threads running this method with
						// the same info object from running its synchronizer at the same time.
						synchronized (synchronizerInfo) {
							synchronizerStats = synchronizer.synchronize(listenerProxy);
						}
						if (synchronizerStats != null) {
							statistics.addAll(synchronizerStats);
						}
					}
				} catch (Throwable e) {
					// Any Throwable, including Errors, becomes an error entry, and the loop goes
					// on to the next synchronizer.
					handleError(e, statistics);
				}

				if (userInterrupted.booleanValue()) {
					return statistics;
				}

				try {
					// After each synchronizer, progress jumps to the slice end, for example 200 of
					// 300 after the second one. An IOException here ends the run early.
					ProgressListenerUtils.notifyListener(listener, accumulation, symbolicTotal, listenerMessage);
				} catch (IOException e) {
					return statistics;
				}
			}
		}

		return statistics;
	}
}
