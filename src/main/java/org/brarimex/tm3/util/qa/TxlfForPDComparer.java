package org.brarimex.tm3.util.qa;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.dom4j.Document;
import org.brarimex.foundation3.xml.XmlParser;

/**
 * Utility class
 * Applies XLIFF "QA Prep" class and DiffHelper
 */
public class TxlfForPDComparer 
	{
	public String getDiffReport() {
		return diffReport;
	}

	public String[] getSourceLines() {
		return sourceLines;
	}

	public String[] getTargetLines() {
		return targetLines;
	}

	private String diffReport;
	private Diff.change diffScript;
	private String[] sourceLines, targetLines;
	/**
	 * Once setWideDiff has been called, the flag stays false for later calls; nothing sets it
	 * back.
	 */
	private boolean diffStringValue = true; // true = string value output, false = XML output
	
	
	/**
	 * Compares for PD
	 * @param source -Input Stream (initial)
	 * @param target - Input Stream (updated/expected)
	 * @return true if match, false if mismatch
	 */
	public boolean compareForPD(InputStream source, InputStream target) 
		{
		// both source and target files are loaded
		Document docSrc = XmlParser.parseInputStream(source);
		Document docTrg = XmlParser.parseInputStream(target);

		StringWriter sw1 = new StringWriter();
		StringWriter sw2 = new StringWriter();
		
		// to generate QA file (both source and target get done)
		// ...use the same object preparer to ensure exact same logic is applied
		try
			{
			// Call "prepareForQA" on each file
			TxlfForQAPreparer prepOne = new TxlfForQAPreparer();
			// One preparer for both documents. prepareForQA resets its segment counter, so target
			// numbering restarts at 1 and lines up with the source.
			prepOne.prepareForQA(docSrc, sw1, false,  diffStringValue); // false = not target
			prepOne.prepareForQA(docTrg, sw2, true, diffStringValue); // true = is target
			} 
		catch (IOException e) 
			{
			// convert to non-checked exception...
			throw new RuntimeException(e);
			}		
		
		String sSource = sw1.toString();
		String sTarget = sw2.toString();
		
		// release both writers
		sw1 = null;
		sw2 = null;
		
		// Exact string equality. On a match the report, script and line fields are left null,
		// as before any comparison.
		diffReport = null;
		diffScript = null;
		sourceLines = null;
		targetLines = null;
		if (sSource.equals(sTarget) == true) // EXACT 100% MATCH - 
			return(true);
		else  // MISMATCH - build diff report...
			{	
			// The lines are kept so callers can read getSourceLines/getTargetLines by the same
			// indices the diff script uses.
			sourceLines = sSource.split("\r?\n|\r");
			targetLines = sTarget.split("\r?\n|\r");
			diffScript = DiffHelper.diffStringArrays(sourceLines, targetLines);		
			diffReport = DiffHelper.printArrayToContextDiff(sourceLines, targetLines, diffScript);
			return (false);	
			}
		}
	
	/**
	 * @return the diffScript
	 */
	public Diff.change getDiffScript() 
		{
		return diffScript;
		}
	
	/**
	 * Sets the wide diff flag (after instantiation)
	 */
	public void setWideDiff()
		{
		diffStringValue = false;
		}



	}
