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
public class TxlfForQAComparer 
	{
	public TxlfForQAComparer()
		{
		super();
		}
	
	/**
	 * @return the diffReport
	 */
	public String getDiffReport()
		{
		return diffReport;
		}
	
	/**
	 * @param diffReport the diffReport to set
	 */
	public void setDiffReport(String diffReport)
		{
		this.diffReport = diffReport;
		}
	
	private String diffReport;
	/**
	 * Once setWideDiff has been called, the flag stays false; nothing sets it back.
	 */
	private boolean diffStringValue = true; // true = string value output, false = XML output
	
	
	/**
	 * Compares for QA
	 * @param source -Input Stream (initial)
	 * @param target - Input Stream (updated/expected)
	 * @return true if match, false if mismatch
	 */
	public boolean compareForQA(InputStream source, InputStream target) 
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
		
		// Exact string equality. On a match diffReport is left null, as before any comparison.
		diffReport = null;
		if (sSource.equals(sTarget) == true) // EXACT 100% MATCH - 
			return(true);
		else  // MISMATCH - build diff report...
			{	
			// diffStrings and printToContextDiff each split with the same pattern, so the script
			// indices match the printed lines.
			Diff.change script = DiffHelper.diffStrings(sSource, sTarget);						 
			setDiffReport(DiffHelper.printToContextDiff(sSource, sTarget, script));
			return (false);	
			}
		}
	
	/**
	 * Sets the wide diff flag (after instantiation)
	 */
	public void setWideDiff()
		{
		diffStringValue = false;
		}
	}
