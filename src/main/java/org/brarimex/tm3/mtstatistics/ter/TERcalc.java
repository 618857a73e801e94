package org.brarimex.tm3.mtstatistics.ter;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Translation Edit Rate over whitespace-separated, case-sensitive words. A shift moves a run of up
 * to MAX_SHIFT_SIZE hypothesis words to where the same run stands in the reference and costs one
 * edit; shifts are chosen greedily, each time the one that lowers the word edit distance most, until
 * none lowers it. The edits are the shifts plus the remaining word edit distance.
 */
public final class TERcalc {

	private static final int MAX_SHIFT_SIZE = 10;

	private static final int MAX_SHIFT_DIST = 50;

	/** Word edit distance with the words of each side that it does not match. */
	private static class Alignment {
		int cost;
		boolean[] hypErr;
		boolean[] refErr;
		/** For each reference word, the hypothesis position it is aligned to or inserted before. */
		int[] refToHyp;
	}

	private TERcalc() {
	}

	public static TERalignment TER(String hypothesis, String reference) {
		String[] hyp = StringUtils.split(StringUtils.defaultString(hypothesis));
		String[] ref = StringUtils.split(StringUtils.defaultString(reference));
		TERalignment result = new TERalignment();
		Alignment current = align(hyp, ref);
		int shifts = 0;
		String[] shifted;
		while ((shifted = bestShift(hyp, ref, current)) != null) {
			hyp = shifted;
			current = align(hyp, ref);
			shifts++;
		}
		result.numEdits = shifts + current.cost;
		result.numWords = ref.length;
		return result;
	}

	private static String[] bestShift(String[] hyp, String[] ref, Alignment current) {
		String[] best = null;
		int bestCost = current.cost;
		for (int start = 0; start < hyp.length; start++) {
			for (int len = 1; len <= MAX_SHIFT_SIZE && start + len <= hyp.length; len++) {
				if (!ArrayUtils.contains(Arrays.copyOfRange(current.hypErr, start, start + len), true)) {
					continue;
				}
				String[] phrase = Arrays.copyOfRange(hyp, start, start + len);
				for (int r = 0; r + len <= ref.length; r++) {
					if (!Arrays.equals(phrase, Arrays.copyOfRange(ref, r, r + len))
							|| !ArrayUtils.contains(Arrays.copyOfRange(current.refErr, r, r + len), true)) {
						continue;
					}
					int dest = current.refToHyp[r];
					if ((dest >= start && dest <= start + len) || Math.abs(dest - start) > MAX_SHIFT_DIST) {
						continue;
					}
					String[] moved = move(hyp, start, len, dest);
					int cost = align(moved, ref).cost;
					if (cost < bestCost) {
						bestCost = cost;
						best = moved;
					}
				}
			}
		}
		return best;
	}

	/** Moves hyp[start, start+len) so that it stands before the word at dest of the original. */
	private static String[] move(String[] hyp, int start, int len, int dest) {
		String[] phrase = Arrays.copyOfRange(hyp, start, start + len);
		String[] rest = (String[]) ArrayUtils.addAll(Arrays.copyOfRange(hyp, 0, start),
				Arrays.copyOfRange(hyp, start + len, hyp.length));
		int at = dest > start ? dest - len : dest;
		return (String[]) ArrayUtils.addAll(ArrayUtils.addAll(Arrays.copyOfRange(rest, 0, at), phrase),
				Arrays.copyOfRange(rest, at, rest.length));
	}

	private static Alignment align(String[] hyp, String[] ref) {
		int n = hyp.length, m = ref.length;
		int[][] d = new int[n + 1][m + 1];
		for (int i = 0; i <= n; i++) {
			for (int j = 0; j <= m; j++) {
				if (i == 0 || j == 0) {
					d[i][j] = i + j;
				} else {
					int diagonal = d[i - 1][j - 1] + (hyp[i - 1].equals(ref[j - 1]) ? 0 : 1);
					d[i][j] = Math.min(diagonal, Math.min(d[i - 1][j], d[i][j - 1]) + 1);
				}
			}
		}
		Alignment result = new Alignment();
		result.cost = d[n][m];
		result.hypErr = new boolean[n];
		result.refErr = new boolean[m];
		result.refToHyp = new int[m];
		int i = n, j = m;
		while (i > 0 || j > 0) {
			if (i > 0 && j > 0 && d[i][j] == d[i - 1][j - 1] + (hyp[i - 1].equals(ref[j - 1]) ? 0 : 1)) {
				boolean error = d[i][j] != d[i - 1][j - 1];
				result.hypErr[--i] = error;
				result.refErr[--j] = error;
				result.refToHyp[j] = i;
			} else if (i > 0 && d[i][j] == d[i - 1][j] + 1) {
				result.hypErr[--i] = true;
			} else {
				result.refErr[--j] = true;
				result.refToHyp[j] = i;
			}
		}
		return result;
	}
}
