/*
 * Locks segments in TXLF files when their target state-qualifier matches rules converted from the
 * configuration: in-context match, exact match, or both. lock removes invalid paths from the
 * caller's list and records them as errors. It then opens, locks, saves and disposes each
 * remaining file, recording per-file counts or error messages in a statistics manager. _fileCount
 * and _fileTotal are written by the lock loop and read by speak and speakDone to report progress
 * to an optional listener. An IOException from the listener becomes UserAbortException.
 */
package org.brarimex.tm3.xliff.tools.locker;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.xliff.tools.rules.LockTxlfRules;
import org.brarimex.tm3.xliff.tools.rules.converter.LockRulesConverter;
import org.brarimex.tm3.xliff.tools.statistics.LockReportStatistics;
import org.brarimex.tm3.xliff.tools.statistics.LockerReportStatisticsManager;

public class TxlfLocker {


	private static final String PERFORMING_LOCKING_VIEWABLE = "Performing locking on the file '%s'";

	private static final Log LOG = LogFactory.getLog(TxlfLocker.class);

	/**
	 * One converter instance is shared by every TxlfLocker.
	 */
	private static final LockRulesConverter LOCK_TXLF_MANAGER = new LockRulesConverter();
	protected static final String INVALID_FILE_VIEWABLE = "Invalid file path and/or file type";
	protected static final String TXLF_EXTENSION = "txlf";

	private static final String NO_FILES_LOCKED_VIEWABLE = "None of the file(s) had their segment(s) successfully locked";


	private static final String SUCCESSFULLY_LOCKED_VIEWABLE = "%d file(s) had their segment(s) successfully locked";
	private ProcessStatusListener _listener;
	private Configuration _configuration;
	/**
	 * 1-based index of the file being processed; together with _fileTotal it drives the progress
	 * percentage.
	 */
	private int _fileCount;
	private int _fileTotal;

	/**
	 * Configuration and listener start null; lock passes _configuration to the converter as it is.
	 */
	public TxlfLocker() {
	}

	public TxlfLocker(final Configuration configuration) {
		this._configuration = configuration;
	}

	public TxlfLocker(final Configuration configuration, final ProcessStatusListener listener) {
		this._configuration = configuration;
		this._listener = listener;
	}

	/**
	 * The list must be modifiable, because invalid paths are removed from it through its iterator
	 * and the caller sees the shortened list.
	 */
	public LockReportStatistics lock(final List<String> filePaths) {
		final LockTxlfRules lockTxlfRules = readConfiguration();

		final boolean debugEnabled = LOG.isDebugEnabled();

		if (debugEnabled) {
			LOG.debug("Lock Rules (lock in context match segment(s): " + lockTxlfRules.isLockInContextMatch()
					+ ", lock exact match segment(s): " + lockTxlfRules.isLockExactMatch() + ")");
		}

		final LockerReportStatisticsManager statisticsManager = new LockerReportStatisticsManager();

		this.excludeInvalidFiles(filePaths, statisticsManager);
		// Snapshot of the ignored count after exclusion, so that failures during the loop can be
		// told apart from invalid paths.
		final int invalidCount = statisticsManager.getReportStatistics().getIgnoredCount();

		this._fileCount = 0;
		// Counts only the files that passed exclusion.
		this._fileTotal = filePaths.size();

		for (final var filePath : filePaths) {
			this._fileCount++;

			if (debugEnabled) {
				LOG.debug("Locking segment(s) on file " + filePath + " (" + this._fileCount + "/" + this._fileTotal + ")");
			}

			this.lockSingleFile(filePath, lockTxlfRules, statisticsManager);
		}

		final var statistics = statisticsManager.getReportStatistics();

		// Total minus the ignored entries added during the loop. For example, total 4 with ignored
		// going from 1 to 2 gives 3 files counted as locked.
		final int lockedCount = this._fileTotal - (statistics.getIgnoredCount() - invalidCount);
		if (debugEnabled) {
			LOG.debug(lockedCount + "/" + this._fileTotal + " file(s) had their segment(s) locked");
		}
		if (lockedCount > 0) {
			this.speakDone(String.format(SUCCESSFULLY_LOCKED_VIEWABLE, lockedCount));
		} else {
			this.speakDone(NO_FILES_LOCKED_VIEWABLE);
		}

		return statistics;
	}

	public final void setConfiguration(final Configuration configuration) {
		this._configuration = configuration;
	}

	public final void setListener(final ProcessStatusListener listener) {
		this._listener = listener;
	}

	private void excludeInvalidFiles(final List<String> filePaths, final LockerReportStatisticsManager statisticsManager) {
		final Iterator<String> pathsIterator = filePaths.iterator();
		while (pathsIterator.hasNext()) {
			final var filePath = pathsIterator.next();
			// A path is kept if it is non-empty, exists on disk and has a case-insensitive "txlf"
			// extension; "a.TXLF" passes.
			if (this.isPathValid(filePath) && TXLF_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(filePath))) {
				continue;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Invalid file path and/or file type: " + filePath);
			}
			statisticsManager.handleError(filePath, INVALID_FILE_VIEWABLE);
			pathsIterator.remove();
		}
	}

	private boolean isPathValid(final String filePath) {
		// Null and empty strings are rejected; a whitespace-only path reaches the exists check.
		return StringUtils.isNotEmpty(filePath) && new File(filePath).exists();
	}

	private void lockSingleFile(final String filePath, final LockTxlfRules lockTxlfRules,
			final LockerReportStatisticsManager statisticsManager) {

		final var document = new XliffDocument(new File(filePath));

		// Reports progress with _fileCount already incremented, so the first of 4 files reports
		// 25.
		this.speak(String.format(PERFORMING_LOCKING_VIEWABLE, filePath));

		try {
			final int lockedCount = this.lockSingleFileInternally(document, lockTxlfRules);
			if (LOG.isDebugEnabled()) {
				LOG.debug(lockedCount + " segment(s) were locked on file'" + filePath + "'");
			}
			statisticsManager.addStatistics(filePath, lockedCount);
		} catch (final Exception e) {
			statisticsManager.handleError(filePath, e.getMessage());
		}
	}

	/**
	 * Walks pages, then paragraphs, then segments. Already locked segments are skipped, and a
	 * segment is locked only when shouldLockSegment accepts its target. The document is saved even
	 * when nothing was locked, and dispose runs even if saving throws.
	 */
	private int lockSingleFileInternally(final XliffDocument document, final LockTxlfRules lockTxlfRules) throws Exception {
		var lockedCount = 0;

		try {
			final boolean debugEnabled = LOG.isDebugEnabled();

			final var pageIterator = document.getPageIterator();

			while (pageIterator.hasNext()) {
				// Retrieve next page in the iterator
				final var page = pageIterator.next();

				// Iterate on paragraph iterator in the page
				final var paragraphIterator = page.getParagraphIterator();
				while (paragraphIterator.hasNext()) {
					// Retrieve next paragraph in the iterator
					final var paragraph = paragraphIterator.next();
					// Tracks whether this paragraph changed, so that only modified paragraphs are
					// updated.
					boolean update = false;

					final var segmentsIterator = paragraph.getSegmentsIterator();

					// Iterate on segments in the paragraph
					while (segmentsIterator.hasNext()) {
						final var segment = segmentsIterator.next();

						final var target = segment.getTarget();

						if (segment.isLocked()) {
							if (debugEnabled) {
								LOG.debug("Segment with id '" + segment.getId() + "' is already locked");
							}
							continue;
						}

						// A segment with no target is never locked.
						final boolean shouldLock = target != null ? this.shouldLockSegment(lockTxlfRules, target) : false;
						if (shouldLock) {
							segment.updateLocked(true);

							// Set update
							update = true;
							// Increment locked segments count
							lockedCount++;

							if (debugEnabled) {
								LOG.debug("Segment with id '" + segment.getId() + "' has been locked");
							}
						} else if (debugEnabled) {
							LOG.debug("Segment with id '" + segment.getId() + "' doesn't fit the locking standard");
						}
					}

					// Paragraph updates happen before the single save at the end of the document.
					if (update) {
						paragraph.update();
					}
				}
			}

			document.save();

			return lockedCount;
		} finally {
			document.dispose();
		}
	}

	private LockTxlfRules readConfiguration() {
		return LOCK_TXLF_MANAGER.convert(this._configuration);
	}

	/**
	 * Either rule is enough. With both flags false, no segment qualifies.
	 */
	private boolean shouldLockSegment(final LockTxlfRules lockTxlfRules, final XliffTarget target) {
		boolean shouldLock = lockTxlfRules.isLockInContextMatch()
				&& target.getStateQualifier() == XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH;

		if (!shouldLock) {
			shouldLock = lockTxlfRules.isLockExactMatch()
					&& target.getStateQualifier() == XliffTargetStateQualifierEnum.EXACT_MATCH;
		}

		return shouldLock;
	}

	private void speak(final String message) {
		if (this._listener == null) {
			return;
		}

		// Integer percentage capped at 99, so 100 comes only from speakDone: 3 of 4 gives 75, and
		// 4 of 4 gives 99. The zero check avoids division by zero.
		final var progress = this._fileTotal != 0 ? Math.min(99, this._fileCount * 100 / this._fileTotal) : 99;

		try {
			this._listener.listen(this._fileCount, progress, message);
		} catch (final IOException e) {
			// This is raised before lockSingleFile's try block, so it is not recorded as a file
			// error and ends the whole lock run.
			throw new UserAbortException();
		}
	}

	private void speakDone(final String message) {
		if (this._listener == null) {
			return;
		}

		try {
			// The final report uses the file total as the count and 100 as the progress.
			this._listener.listen(this._fileTotal, 100, message);
		} catch (final IOException e) {
			throw new UserAbortException();
		}
	}

}
