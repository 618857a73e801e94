package org.brarimex.tm3.xliff.tools.merger;

/**
 * Describes one piece of a split file: its path, its position and the total number of pieces. The
 * counters stay 0 and the original name stays null until set.
 */
public class SplitInfo extends DocumentInfo {

	private final String _filePath;

	private int _numCurrent;

	private int _numTotal;

	private String _originalSplitFileName;

	public SplitInfo(String filePath) {
		_filePath = filePath;
	}

	/**
	 * @return The file path of this {@link SplitInfo}
	 */
	public String getFilePath() {
		return _filePath;
	}

	/**
	 * @return Position of the current split in a file
	 */
	public int getNumCurrent() {
		return _numCurrent;
	}

	/**
	 * @return Total number of split pieces that are expected to exist for the
	 *         original file
	 */
	public int getNumTotal() {
		return _numTotal;
	}

	/**
	 * @return Original file name of the file that is being split
	 */
	public String getOriginalSplitFileName() {
		return _originalSplitFileName;
	}

	/**
	 * Set number of current
	 * 
	 * @param numCurrent
	 *            Number of current to set
	 */
	public void setNumCurrent(int numCurrent) {
		// The position is stored as given and is not checked against the total.
		_numCurrent = numCurrent;
	}

	/**
	 * Set total number of split pieces
	 * 
	 * @param numTotal
	 *            Total number of split pieces to set
	 */
	public void setNumTotal(int numTotal) {
		_numTotal = numTotal;
	}

	/**
	 * Set original split file name
	 * 
	 * @param originalSplitFileName
	 *            Original split file name to set
	 */
	public void setOriginalSplitFileName(String originalSplitFileName) {
		_originalSplitFileName = originalSplitFileName;
	}
}
