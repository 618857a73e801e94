package org.brarimex.tm3.util.qa;

import java.io.StringWriter;

/**
 * Helper class for QA comparisons, built on Diff and DiffPrint
 */
public class DiffHelper 
	{
	/**
	 * Splits both strings into lines and diffs them
	 */
	public static Diff.change diffStrings(String src, String target) 
		{
		// Breaks on CRLF, LF or lone CR. String.split drops trailing empty strings, so "a\r\nb\n"
		// gives ["a","b"], while an empty input gives one empty line.
		String[] sSource = src.split("\r?\n|\r");
		String[] sTarget = target.split("\r?\n|\r");
		return(diffStringArrays(sSource, sTarget));
		}
	
	/**
	 * Applies "Diff2" entry point for arrays of strings
	 */
	public static Diff.change diffStringArrays(String[] sSource, String[] sTarget)
		{
		Diff df2 = new Diff(sSource, sTarget);
		df2.heuristic = false; // heuristic disabled
		// A null script makes both printing methods return null rather than an empty report.
		Diff.change script = df2.diff_2(false);						
		return(script);
		}
	
	/**
	 * Base printing method (String-to-String)
	 */
	public static String printToContextDiff(String src, String target, Diff.change script)
		{
		if (script == null)
			return(null);
		else
			{
			// Must use the same split pattern as diffStrings so the script's line indices match
			// these arrays.
			String[] sSource = src.split("\r?\n|\r");
			String[] sTarget = target.split("\r?\n|\r");
			return(printArrayToContextDiff(sSource, sTarget, script));
			}
		}
	
	/**
	 * Base printing method (array/change to String)
	 * Uses DiffPrint.ContextPrint to generate the printout
	 */
	public static String printArrayToContextDiff(String[] sSource, String[] sTarget, Diff.change script)
		{
		if (script == null)
			return(null);
		else
			{
			StringWriter outputWriter = new StringWriter();
			DiffPrint.Base diffprint = new DiffPrint.ContextPrint(sSource, sTarget);
			diffprint.setOutput(outputWriter);
			// Header labels are always "source" and "target".
			diffprint.print_header("source", "target");
			diffprint.print_script(script);
			return(outputWriter.toString());
			}
		}	
	}
