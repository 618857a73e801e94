/*
 * Writes a context-style listing of a chain of Diff.change runs over two line arrays. Base holds
 * both arrays and a PrintWriter that targets standard output until setOutput replaces it.
 * ContextPrint walks the chain and gathers nearby runs into hunks. For each hunk, it prints the
 * window of each side with a two-character mark per line, and it flushes after the header and
 * after the whole script.
 */
package org.brarimex.tm3.util.qa;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Prints a {@link Diff} script of two line arrays.
 */
public class DiffPrint
	{
	/**
	 * Common part of the printers: the two line arrays and the output.
	 */
	public static abstract class Base
		{
		protected final Object[] file0;
		protected final Object[] file1;
		protected PrintWriter outfile = new PrintWriter(System.out);

		protected Base(Object[] a, Object[] b)
			{
			file0 = a;
			file1 = b;
			}

		public void setOutput(Writer wtr)
			{
			outfile = new PrintWriter(wtr);
			}

		public abstract void print_header(String filea, String fileb);

		public abstract void print_script(Diff.change script);
		}

	/**
	 * Context diff: hunks of changed lines with up to three unchanged lines around them; "- "
	 * deleted, "+ " inserted, "! " replaced.
	 */
	public static class ContextPrint extends Base
		{
		protected int context = 3;

		public ContextPrint(Object[] a, Object[] b)
			{
			super(a, b);
			}

		@Override
		public void print_header(String filea, String fileb)
			{
			outfile.println("*** " + filea);
			outfile.println("--- " + fileb);
			outfile.flush();
			}

		@Override
		public void print_script(Diff.change script)
			{
			Diff.change hunk = script;
			while (hunk != null)
				{
				// Runs closer than twice the context share one hunk.
				Diff.change last = hunk;
				while (last.link != null && last.link.line0 - (last.line0 + last.deleted) <= 2 * context)
					last = last.link;
				printHunk(hunk, last);
				hunk = last.link;
				}
			outfile.flush();
			}

		private void printHunk(Diff.change first, Diff.change last)
			{
			// Each window reaches context lines before the first run and after the last one,
			// clamped to the array: first.line0 = 1 gives from0 = 0.
			int from0 = Math.max(0, first.line0 - context);
			int to0 = Math.min(file0.length, last.line0 + last.deleted + context);
			int from1 = Math.max(0, first.line1 - context);
			int to1 = Math.min(file1.length, last.line1 + last.inserted + context);
			boolean anyDeleted = false, anyInserted = false;
			for (Diff.change c = first; c != last.link; c = c.link)
				{
				anyDeleted |= c.deleted > 0;
				anyInserted |= c.inserted > 0;
				}
			outfile.println("***************");
			outfile.println("*** " + range(from0, to0) + " ****");
			if (anyDeleted)
				printSide(file0, from0, to0, first, last, true);
			outfile.println("--- " + range(from1, to1) + " ----");
			if (anyInserted)
				printSide(file1, from1, to1, first, last, false);
			}

		private void printSide(Object[] lines, int from, int to, Diff.change first, Diff.change last, boolean old)
			{
			Diff.change c = first;
			for (int i = from; i < to; i++)
				{
				// This relies on the chain being in ascending line order. Since i only rises, c
				// only moves forward, skipping each run that ends at or before line i.
				while (c != last.link && (old ? c.line0 + c.deleted : c.line1 + c.inserted) <= i)
					c = c.link;
				String mark = "  ";
				if (c != last.link && inRun(c, i, old))
					mark = c.deleted > 0 && c.inserted > 0 ? "! " : (old ? "- " : "+ ");
				outfile.println(mark + lines[i]);
				}
			}

		private static boolean inRun(Diff.change c, int i, boolean old)
			{
			return old ? i >= c.line0 && i < c.line0 + c.deleted : i >= c.line1 && i < c.line1 + c.inserted;
			}

		/**
		 * 1-based "first,last", a single number for one line, the line before for none.
		 */
		private static String range(int from, int to)
			{
			// from and to are 0-based with to exclusive: (4, 9) gives "5,9", (4, 5) gives "5" and
			// the empty (4, 4) gives "4".
			if (to - from == 1)
				return String.valueOf(to);
			if (to <= from)
				return String.valueOf(from);
			return (from + 1) + "," + to;
			}
		}
	}
