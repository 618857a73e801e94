/*
 * Renders one phase's statistics as an insertion-ordered map of display strings, forming one row
 * of the table built by PhasesTableTransformer.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.data.PhaseData;

public class PhaseRowTransformer {

	protected static final String PHASE_NAME = "phaseName";
	protected static final String MEASURED_WORDS = "measuredWords";
	protected static final String MEASURED_SEGMENTS = "measuredSegments";
	protected static final String TOTAL_WORDS = "totalWords";
	protected static final String TOTAL_SEGMENTS = "totalSegments";
	protected static final String TOTAL_TARGET_CHANGED = "totalTargetChanged";
	protected static final String PERCENT_TARGET_CHANGED = "percentTargetChanged";
	protected static final String WEIGHTED_EDIT_DISTANCE = "weightedEditDistance";
	protected static final String EDITING_TIME = "editingTime";

	private final PercentageCreator _percentCreator = new PercentageCreator();
	private final NumberFormatter _numberFormatter = new NumberFormatter();
	private final TimeFormatter _timeFormatter = new TimeFormatter();

	public NumberFormatter getNumberFormatter() {
		return _numberFormatter;
	}

	public Object transform(PhaseData phase) {
		// Insertion order fixes the column order: name, edit distance, the word and segment
		// counts, the changed ratio and count, then time.
		Map<String, Object> transformedPhase = new LinkedHashMap<>();

		transformedPhase.put(PHASE_NAME, phase.getPhaseName());

		// The average edit distance is taken as already in percent and is not scaled, e.g. 12.5
		// gives "12.50%"; a negative value gives "N/A".
		double averageEditDistance = phase.getAverageEditDistance();
		transformedPhase.put(WEIGHTED_EDIT_DISTANCE, getPercentCreator().create(averageEditDistance));
		transformedPhase.put(MEASURED_WORDS, getNumberFormatter().format(phase.getMeasuredWords()));
		transformedPhase.put(MEASURED_SEGMENTS, getNumberFormatter().format(phase.getMeasuredSegments()));
		transformedPhase.put(TOTAL_WORDS, getNumberFormatter().format(phase.getTotalWords()));
		transformedPhase.put(TOTAL_SEGMENTS, getNumberFormatter().format(phase.getTotalSegments()));
		// Unlike the edit distance, this ratio is computed here from counts, e.g. 3 changed of 12
		// segments gives "25.00%", and zero segments gives "N/A".
		transformedPhase.put(PERCENT_TARGET_CHANGED,
				getPercentCreator().create(phase.getTargetChanged(), phase.getTotalSegments()));
		transformedPhase.put(TOTAL_TARGET_CHANGED, getNumberFormatter().format(phase.getTargetChanged()));
		transformedPhase.put(EDITING_TIME, getTimeFormatter().format(phase.getEditingTime()));

		return transformedPhase;
	}

	private PercentageCreator getPercentCreator() {
		return _percentCreator;
	}

	private TimeFormatter getTimeFormatter() {
		return _timeFormatter;
	}
}
