/*
 * Turns one FileChangesData into an insertion-ordered map of display values for a per-file
 * segment-changes report. Counts become grouped number strings, editing time goes through
 * TimeFormatter, and the changed-target ratio becomes a percentage string. When the data carries
 * an error, only the error is added after the counts. Otherwise it adds the locale codes and RTL
 * flags, the phase table from PhasesTableTransformer, and two revision tables built from the same
 * segment list by the source and target table transformers. Each helper is created once per
 * instance and reused for every call.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.transcheck.segmentchanges.data.FileChangesData;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentData;

public class FileChangesTransformer {

	/**
	 * Keys written only in the no-error branch of transform; the protected keys below are written
	 * for every file.
	 */
	private static final String PHASE_CHANGES = "phaseChanges";
	private static final Object SOURCE_LOCALE = "sourceLocale";
	private static final String SOURCE_LOCALE_RTL = "sourceLocaleRtl";
	private static final String SOURCE_REVISIONS_TABLE = "sourceRevisionsTable";
	private static final String TARGET_LOCALE = "targetLocale";
	private static final String TARGET_LOCALE_RTL = "targetLocaleRtl";
	private static final String TARGET_REVISIONS_TABLE = "targetRevisionsTable";

	protected static final String ERROR = "error";
	protected static final String FILE_NAME = "fileName";
	protected static final String TOTAL_SEGMENTS = "totalSegments";
	protected static final String TOTAL_WORDS = "totalWords";
	protected static final String PERCENT_TARGET_CHANGED = "percentTargetChanged";
	protected static final String EDITING_TIME = "editingTime";
	protected static final String MEASURED_WORDS = "measuredWords";
	protected static final String MEASURED_SEGMENTS = "measuredSegments";
	protected static final String TOTAL_TARGET_CHANGED = "totalTargetChanged";

	private final ErrorTransformer _errorTransformer = new ErrorTransformer();
	private final PhasesTableTransformer _phaseTransformer = new PhasesTableTransformer();
	private final SourceTableRevisionsTransformer _sourceTableRevisionsTransformer = new SourceTableRevisionsTransformer();
	private final TargetTableRevisionsTransformer _targetTableRevisionsTransformer = new TargetTableRevisionsTransformer();
	private final PercentageCreator _percentTransformer = new PercentageCreator();
	private final NumberFormatter _numberFormatter = new NumberFormatter();
	private final TimeFormatter _timeFormatter = new TimeFormatter();

	private NumberFormatter getNumberFormatter() {
		return _numberFormatter;
	}

	public Object transform(FileChangesData fileChanges) {
		// LinkedHashMap keeps entries in the order they are put, so the counts always come first
		// and the error or locale entries follow them.
		Map<Object, Object> transformedFileChanges = new LinkedHashMap<>();
		transformedFileChanges.put(FILE_NAME, fileChanges.getFileName());
		transformedFileChanges.put(TOTAL_SEGMENTS, getNumberFormatter().format(fileChanges.getTotalSegments()));
		transformedFileChanges.put(TOTAL_WORDS, getNumberFormatter().format(fileChanges.getTotalWords()));
		transformedFileChanges.put(EDITING_TIME, getTimeFormatter().format(fileChanges.getEditingTime()));
		transformedFileChanges.put(MEASURED_WORDS, getNumberFormatter().format(fileChanges.getMeasuredWords()));
		transformedFileChanges.put(MEASURED_SEGMENTS, getNumberFormatter().format(fileChanges.getMeasuredSegments()));
		// Changed target segments as a share of all segments, e.g. 5 of 20 gives "25.00%"; with
		// zero total segments PercentageCreator returns "N/A".
		transformedFileChanges.put(PERCENT_TARGET_CHANGED, getPercentTransformer()
				.create(fileChanges.getTargetSegmentsChanged(), fileChanges.getTotalSegments()));
		transformedFileChanges.put(TOTAL_TARGET_CHANGED,
				getNumberFormatter().format(fileChanges.getTargetSegmentsChanged()));

		// A null or empty error string counts as no error, so the full report branch runs.
		if (StringUtils.isNotEmpty(fileChanges.getError())) {
			transformedFileChanges.put(ERROR, getErrorTransformer().transform(fileChanges.getError()));
		} else {
			// The source locale is dereferenced without a check and must be present here; the
			// target locale may be absent, which gives an empty code and a false RTL flag.
			transformedFileChanges.put(SOURCE_LOCALE, fileChanges.getSourceLocale().getCode());
			Locale targetLocale = fileChanges.getTargetLocale();
			transformedFileChanges.put(TARGET_LOCALE, ((targetLocale != null) ? targetLocale.getCode() : ""));
			transformedFileChanges.put(SOURCE_LOCALE_RTL, fileChanges.getSourceLocale().isRTL());
			transformedFileChanges.put(TARGET_LOCALE_RTL, ((targetLocale != null) ? targetLocale.isRTL() : false));
			// The list returned by getPhases is reversed in place by this call, so it is in
			// reverse order afterwards.
			transformedFileChanges.put(PHASE_CHANGES, getPhaseTransformer().transform(fileChanges.getPhases()));
			// The same segment list and MT-score flag feed both tables, so source and target rows
			// are drawn from one set of segments.
			List<SegmentData> revisions = fileChanges.getSegmentRevisions();
			boolean hideMtScore = fileChanges.isHideMtScore();
			transformedFileChanges.put(SOURCE_REVISIONS_TABLE,
					getSourceTableRevisionsTransformer().transform(revisions, hideMtScore));
			transformedFileChanges.put(TARGET_REVISIONS_TABLE,
					getTargetTableRevisionsTransformer().transform(revisions, hideMtScore));
		}

		return transformedFileChanges;
	}

	private ErrorTransformer getErrorTransformer() {
		return _errorTransformer;
	}

	private PercentageCreator getPercentTransformer() {
		return _percentTransformer;
	}

	private PhasesTableTransformer getPhaseTransformer() {
		return _phaseTransformer;
	}

	private SourceTableRevisionsTransformer getSourceTableRevisionsTransformer() {
		return _sourceTableRevisionsTransformer;
	}

	private TargetTableRevisionsTransformer getTargetTableRevisionsTransformer() {
		return _targetTableRevisionsTransformer;
	}

	private TimeFormatter getTimeFormatter() {
		return _timeFormatter;
	}
}
