/*
 * Selects which revisions of a segment to keep for a list of phases and returns their positions as
 * an ascending int array. filterRevisions picks the strategy: with lastRevisionOnly it merges the
 * results of a non-review filter and a review filter, otherwise one filter matches revisions of
 * any kind. Each filter runs once per phase, from the last phase in the list to the first, and
 * appends to one shared list. A HashSet then drops positions that were found more than once.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SegmentRevisionFilter {

	protected static final String AT_LEAST_ONE_PHASE_MUST_BE_PASSED_EXCEPTION_MESSAGE = Messages.getString(
			"SegmentRevisionFilter.0");

	/**
	 * Keeps the first ReviewXliffRevision of the phase at or after the start index; if none is
	 * found, nothing is added and 0 is returned.
	 */
	private static class LastReviewRevisionFilter implements RevisionsFilter {

		private final boolean _includeRevsFromPrevPhases;

		public LastReviewRevisionFilter(boolean includeRevsFromPrevPhases) {
			_includeRevsFromPrevPhases = includeRevsFromPrevPhases;
		}

		@Override
		public int processRevisions(List<Revision> revisions, int index, List<Integer> targetRevisionIndices,
				String phase) {
			boolean found = false;
			while (!found) {
				if (index == revisions.size()) {
					index = 0;
					found = true;
					continue;
				}

				Revision revision = revisions.get(index);
				// Every revision needs a non-null phase name, or this call throws a
				// NullPointerException.
				if (revision instanceof ReviewXliffRevision && revision.getPhaseName().equals(phase)) {
					targetRevisionIndices.add(index);
					found = true;
					if (_includeRevsFromPrevPhases) {
						index++;
						index = includeRevisionsFromPreviousPhases(revisions, targetRevisionIndices, phase, index);
					}
				}
				index++;
			}
			return index;
		}

		/**
		 * Skips review revisions and adds the first position of each run of a new phase name; e.g.
		 * for [T p2, R p2, T p1, T p1, T p0] with the match at 1, it scans from 2 and adds 2 and
		 * 4.
		 */
		private int includeRevisionsFromPreviousPhases(List<Revision> revisions, List<Integer> targetRevisionIndices,
				String phase, int index) {
			for (; index < revisions.size(); index++) {
				Revision revision = revisions.get(index);
				if (!(revision instanceof ReviewXliffRevision) && !revision.getPhaseName().equals(phase)) {
					targetRevisionIndices.add(index);
					phase = revision.getPhaseName();
				}
			}
			return index;
		}
	}

	/**
	 * Same scan as the review filter, except the first match must not be a ReviewXliffRevision.
	 */
	private static class LastTargetRevisionFilter implements RevisionsFilter {

		private final boolean _includeRevsFromPrevPhases;

		public LastTargetRevisionFilter(boolean includeRevsFromPrevPhases) {
			_includeRevsFromPrevPhases = includeRevsFromPrevPhases;
		}

		@Override
		public int processRevisions(List<Revision> revisions, int index, List<Integer> targetRevisionIndices,
				String phase) {
			boolean found = false;
			while (!found) {
				if (index == revisions.size()) {
					index = 0;
					found = true;
					continue;
				}

				Revision revision = revisions.get(index);
				if (!(revision instanceof ReviewXliffRevision) && revision.getPhaseName().equals(phase)) {
					targetRevisionIndices.add(index);
					found = true;
					if (_includeRevsFromPrevPhases) {
						index++;
						index = includeRevisionsFromPreviousPhases(revisions, targetRevisionIndices, phase, index);
					}
				}
				index++;
			}
			return index;
		}

		private int includeRevisionsFromPreviousPhases(List<Revision> revisions, List<Integer> targetRevisionIndices,
				String phase, int index) {
			for (; index < revisions.size(); index++) {
				Revision revision = revisions.get(index);
				if (!(revision instanceof ReviewXliffRevision) && !revision.getPhaseName().equals(phase)) {
					targetRevisionIndices.add(index);
					phase = revision.getPhaseName();
				}
			}
			return index;
		}
	}

	/**
	 * Implementations add matching positions to targetRevisionIndices in place; the returned
	 * position is not used by this class.
	 */
	private interface RevisionsFilter {
		int processRevisions(List<Revision> revisions, int index, List<Integer> targetRevisionIndices, String phase);
	}

	/**
	 * Keeps every revision of the phase, of any kind; e.g. phase names [p2, p1, p2, p0] give 0 and
	 * 2 for p2, but with the flag the first match also adds every later position, giving 0, 1, 2,
	 * 3.
	 */
	private static class TargetAndReviewRevisionFilter implements RevisionsFilter {

		private final boolean _includeRevsFromPrevPhases;

		public TargetAndReviewRevisionFilter(boolean includeRevisionsFromPrevPhases) {
			_includeRevsFromPrevPhases = includeRevisionsFromPrevPhases;
		}

		@Override
		public int processRevisions(List<Revision> revisions, int index, List<Integer> targetRevisionIndices,
				String phase) {
			for (; index < revisions.size(); index++) {
				Revision revision = revisions.get(index);
				if (revision.getPhaseName().equals(phase)) {
					targetRevisionIndices.add(index);
					if (_includeRevsFromPrevPhases) {
						index++;
						index = includeRevisionsFromPreviousPhases(revisions, targetRevisionIndices, index);
					}
				}
			}
			// A scan with no inner pass ends at size and is reset to 0; after an inner pass the
			// extra increment leaves size + 1.
			if (index == revisions.size()) {
				index = 0;
			}
			return index;
		}

		private int includeRevisionsFromPreviousPhases(List<Revision> revisions, List<Integer> targetRevisionIndices,
				int index) {
			for (; index < revisions.size(); index++) {
				targetRevisionIndices.add(index);
			}
			return index;
		}
	}

	/**
	 * An empty revision list or an empty phase list yields an empty array.
	 */
	public int[] filterRevisions(List<String> phases, List<Revision> revisions, boolean lastRevisionOnly,
			boolean includeRevsFromPrevPhases) {

		Set<Integer> revisionIndices = new HashSet<>();
		if (!revisions.isEmpty()) {
			if (lastRevisionOnly) {
				revisionIndices.addAll(provideFilteredRevisionIndices(phases, revisions, new LastTargetRevisionFilter(
						includeRevsFromPrevPhases)));
				revisionIndices.addAll(provideFilteredRevisionIndices(phases, revisions, new LastReviewRevisionFilter(
						includeRevsFromPrevPhases)));
			} else {
				revisionIndices.addAll(provideFilteredRevisionIndices(phases, revisions,
						new TargetAndReviewRevisionFilter(includeRevsFromPrevPhases)));
			}
		}
		return convertToArray(revisionIndices);
	}

	private int[] convertToArray(Set<Integer> indicesArray) {
		return indicesArray.stream().distinct().sorted((i, j) -> i.compareTo(j)).mapToInt(Integer::intValue).toArray();
	}

	private List<Integer> provideFilteredRevisionIndices(List<String> phases, List<Revision> revisions,
			RevisionsFilter revisionFilter) {

		// Never advanced, so every phase is matched from position 0.
		int revisionIndex = 0;
		List<Integer> targetRevisions = new ArrayList<>();
		// iterate over phases starting with latest
		for (int phaseId = phases.size() - 1; phaseId >= 0; phaseId--) {
			String phase = phases.get(phaseId);
			revisionFilter.processRevisions(revisions, revisionIndex, targetRevisions, phase);
		}
		return targetRevisions;
	}
}
