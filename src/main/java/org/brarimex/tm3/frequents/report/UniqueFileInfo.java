/*
 * Pairs a file name with a segment count that stays zero until set; getSegmentsNumber and
 * setSegmentNumber share that one field.
 */
package org.brarimex.tm3.frequents.report;

public class UniqueFileInfo {

	private String _fileName;
	private int _segmentNumber = 0;
	
	public String getFileName() {
		return _fileName;
	}

	public int getSegmentsNumber() {
		return _segmentNumber;
	}

	public void setFileName(String fileName) {
		this._fileName = fileName;
	}

	public void setSegmentNumber(int segmentNumber) {
		this._segmentNumber = segmentNumber;
	}
	
}
