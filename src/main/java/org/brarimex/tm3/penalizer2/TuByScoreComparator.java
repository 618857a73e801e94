package org.brarimex.tm3.penalizer2;

import java.util.Comparator;

import org.brarimex.tm3.api.TmSegmentMatch;

/**
 * Compares matches by descending score. Equal scores compare as 0, so a stable sort keeps their
 * order.
 */
public class TuByScoreComparator implements Comparator<TmSegmentMatch> {

	@Override
	public int compare(TmSegmentMatch s1, TmSegmentMatch s2) {
		return Integer.compare(s2.getScore(), s1.getScore());
	}
}
