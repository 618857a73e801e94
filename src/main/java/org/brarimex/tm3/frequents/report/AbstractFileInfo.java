/*
 * Base for report file entries, carrying only the file name that ReportInfo stores.
 */
package org.brarimex.tm3.frequents.report;

public abstract class AbstractFileInfo {
	
	protected String _fileName;

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		this._fileName = fileName;
	}
	
}
