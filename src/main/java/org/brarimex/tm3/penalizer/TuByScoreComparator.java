package org.brarimex.tm3.penalizer;

/**
 * Compares matches by descending score, as the penalizer2 comparator of the same name does.
 */
public class TuByScoreComparator extends org.brarimex.tm3.penalizer2.TuByScoreComparator {
}
