/*
 * Turns a report configuration into a list of single-row maps, each holding a label under "key"
 * and a string under "value", in the fixed order of the addElement calls. Booleans become "true"
 * or "false" through String.valueOf, and the phase and process lists are each joined into one
 * string. Eleven rows are always present. The diff highlight option row appears only when diff
 * highlight is on and an option is set, and the all-sources row only when that setting is true, so
 * the list holds 11 to 13 rows.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesDifferenceHighlightOption;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesReporterConfiguration;

public class ConfigurationTransformer {

	/**
	 * Joins list items; e.g. [P1, P2] becomes "P1, P2".
	 */
	protected static final String DELIMETER = ", ";
	protected static final String DIFF_HIGHLIGHT_OPTION = "Diff Highlightoption";
	protected static final String INCLUDE_ALL_PHASES_BEFORE = "Include all phases before";
	protected static final String KEY = "key";
	/**
	 * Stands for a null list, so a null list and a list holding only the string "null" print the
	 * same.
	 */
	protected static final String NULL = "null";
	protected static final String PHASES = "Phases";
	protected static final String PROCESSES = "Processes";
	protected static final String SHOW_COMMENTS = "Show Comments";
	protected static final String SHOW_DIFF_HIGHLIGHT = "Show Diff Highlight";
	protected static final String SHOW_EDIT_DISTANCE = "Show Edit Distance";
	protected static final String SHOW_ALL_SEGMENTS = "Show all segments";
	protected static final String SHOW_ALL_SOURCES = "Show all sources";
	protected static final String SHOW_NOTES = "Show Notes";
	protected static final String SHOW_ONLY_LAST_REVISION = "Show only last revision";
	protected static final String SHOW_RATINGS = "Show Ratings";
	protected static final String SHOW_SEGMENT_STATE = "Show segment state";
	protected static final String VALUE = "value";

	public Object transform(SegmentChangesReporterConfiguration config) {
		List<Object> transformedConfiguration = new ArrayList<>();
		addElement(transformedConfiguration, PHASES, getAsString(config.getPhases()));
		addElement(transformedConfiguration, PROCESSES, getAsString(config.getProcesses()));
		addElement(transformedConfiguration, SHOW_ONLY_LAST_REVISION, String.valueOf(config.isShowOnlyLastRevision()));
		addElement(transformedConfiguration, INCLUDE_ALL_PHASES_BEFORE,
				String.valueOf(config.isIncludeAllPhasesBefore()));
		addElement(transformedConfiguration, SHOW_NOTES, String.valueOf(config.isShowNotes()));
		addElement(transformedConfiguration, SHOW_COMMENTS, String.valueOf(config.isShowComments()));
		addElement(transformedConfiguration, SHOW_RATINGS, String.valueOf(config.isShowRatings()));
		boolean showDiffHighlight = config.isShowDiffHighlight();
		addElement(transformedConfiguration, SHOW_DIFF_HIGHLIGHT, String.valueOf(showDiffHighlight));
		if (showDiffHighlight) {
			SegmentChangesDifferenceHighlightOption diffHighlightOption = config.getDiffHighlightOption();
			if (diffHighlightOption != null) {
				// Uses the option's toString(), which String.valueOf calls for non-null objects.
				addElement(transformedConfiguration, DIFF_HIGHLIGHT_OPTION, String.valueOf(diffHighlightOption));
			}
		}
		addElement(transformedConfiguration, SHOW_EDIT_DISTANCE, String.valueOf(config.isShowEditDistance()));
		addElement(transformedConfiguration, SHOW_ALL_SEGMENTS, String.valueOf(config.isShowAllSegments()));
		if (config.isShowAllSources()) {
			// Only reached when the setting is true, so this row's value is always "true".
			addElement(transformedConfiguration, SHOW_ALL_SOURCES, String.valueOf(config.isShowAllSources()));
		}
		addElement(transformedConfiguration, SHOW_SEGMENT_STATE, String.valueOf(config.isShowSegmentState()));
		return transformedConfiguration;
	}

	private void addElement(List<Object> transformedConfiguration, String key, String value) {
		// A fresh HashMap per row; the caller's list, not this map, carries the order.
		Map<String, String> element = new HashMap<>();
		element.put(KEY, key);
		element.put(VALUE, value);
		transformedConfiguration.add(element);
	}

	/**
	 * An empty list gives an empty string, while a null list gives the "null" text.
	 */
	private String getAsString(List<String> stringsList) {
		String value;
		if (stringsList != null) {
			StringJoiner joiner = new StringJoiner(DELIMETER);
			stringsList.forEach(string -> joiner.add(string));
			value = joiner.toString();
		} else {
			value = NULL;
		}
		return value;
	}
}
