package org.brarimex.tm3.util.qa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Line diff of two arrays (Myers' O(ND) shortest edit script). Elements are compared with equals.
 */
public class Diff
	{
	/**
	 * A run of deleted and inserted lines: deleted lines of the first array from line0 on, inserted
	 * lines of the second array from line1 on (0-based); link is the next run.
	 */
	public static class change
		{
		public change link;
		public final int deleted;
		public final int inserted;
		public final int line0;
		public final int line1;

		public change(int line0, int line1, int deleted, int inserted, change old)
			{
			this.line0 = line0;
			this.line1 = line1;
			this.deleted = deleted;
			this.inserted = inserted;
			this.link = old;
			}
		}

	/**
	 * When true, inputs that differ in more than a few hundred places get one run over the whole
	 * differing middle instead of a minimal script.
	 */
	public boolean heuristic = false;

	private static final int HEURISTIC_LIMIT = 256;

	private final Object[] a;
	private final Object[] b;

	public Diff(Object[] a, Object[] b)
		{
		this.a = a;
		this.b = b;
		}

	/**
	 * @param reverse true to link the runs from the last to the first
	 * @return the first run, or null when the arrays are equal
	 */
	public change diff_2(boolean reverse)
		{
		int start = 0, endA = a.length, endB = b.length;
		while (start < endA && start < endB && a[start].equals(b[start]))
			start++;
		while (endA > start && endB > start && a[endA - 1].equals(b[endB - 1]))
			{
			endA--;
			endB--;
			}
		boolean[] delA = new boolean[a.length];
		boolean[] insB = new boolean[b.length];
		if (!editScript(start, endA, endB, delA, insB))
			{
			Arrays.fill(delA, start, endA, true);
			Arrays.fill(insB, start, endB, true);
			}
		// Walk both arrays and gather consecutive marked lines into runs.
		List<change> runs = new ArrayList<change>();
		int i = 0, j = 0;
		while (i < a.length || j < b.length)
			{
			if (i < a.length && j < b.length && !delA[i] && !insB[j])
				{
				i++;
				j++;
				continue;
				}
			int i0 = i, j0 = j;
			while (i < a.length && delA[i])
				i++;
			while (j < b.length && insB[j])
				j++;
			runs.add(new change(i0, j0, i - i0, j - j0, null));
			}
		change first = null;
		for (int k = 0; k < runs.size(); k++)
			{
			change c = runs.get(reverse ? k : runs.size() - 1 - k);
			c.link = first;
			first = c;
			}
		return first;
		}

	/**
	 * Marks the lines to delete and insert between start and the two ends; false when the
	 * heuristic gave up.
	 */
	private boolean editScript(int start, int endA, int endB, boolean[] delA, boolean[] insB)
		{
		int n = endA - start, m = endB - start, max = n + m, off = max + 1;
		if (max == 0)
			return true;
		int[] v = new int[2 * max + 3];
		List<int[]> trace = new ArrayList<int[]>();
		int found = -1;
		for (int d = 0; d <= max && found < 0; d++)
			{
			if (heuristic && d > HEURISTIC_LIMIT)
				return false;
			trace.add(v.clone());
			for (int k = -d; k <= d; k += 2)
				{
				int x = (k == -d || (k != d && v[off + k - 1] < v[off + k + 1])) ? v[off + k + 1] : v[off + k - 1] + 1;
				int y = x - k;
				while (x < n && y < m && a[start + x].equals(b[start + y]))
					{
					x++;
					y++;
					}
				v[off + k] = x;
				if (x >= n && y >= m)
					{
					found = d;
					break;
					}
				}
			}
		// Back-track through the saved frontiers, one edit per step.
		int x = n, y = m;
		for (int d = found; d > 0; d--)
			{
			int[] pv = trace.get(d);
			int k = x - y;
			boolean down = k == -d || (k != d && pv[off + k - 1] < pv[off + k + 1]);
			int prevK = down ? k + 1 : k - 1;
			int prevX = pv[off + prevK], prevY = prevX - prevK;
			if (down)
				insB[start + prevY] = true;
			else
				delA[start + prevX] = true;
			x = prevX;
			y = prevY;
			}
		return true;
		}
	}
