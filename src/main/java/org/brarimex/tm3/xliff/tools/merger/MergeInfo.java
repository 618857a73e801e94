package org.brarimex.tm3.xliff.tools.merger;

import java.util.ArrayList;
import java.util.List;

public class MergeInfo extends DocumentInfo {

	private final List<String> _filePaths;

	private final int _numExpected;

	/**
	 * The list gets numExpected null slots up front so addFile can fill any position in any order.
	 * A negative count fails in the ArrayList constructor.
	 */
	public MergeInfo(int numExpected) {
		_numExpected = numExpected;
		_filePaths = new ArrayList<String>(numExpected);

		initializeFilePaths();
	}

	/**
	 * Add a merge file path to this {@link MergeInfo}
	 * 
	 * @param numIndex
	 *            File order in merge
	 * @param fileName
	 *            File path to add
	 */
	public void addFile(int numIndex, String fileName) {
		// numIndex is one-based, so index 1 fills slot 0. An index outside 1..numExpected throws
		// IndexOutOfBoundsException, and a repeated index keeps the last path.
		_filePaths.set(numIndex - 1, fileName);
	}

	/**
	 * @return {@link List} of merge file paths in this {@link MergeInfo}
	 */
	public List<String> getFilePaths() {
		return _filePaths;
	}

	/**
	 * @return Number of files expected to receive in merge
	 */
	public int getNumExpected() {
		return _numExpected;
	}

	private final void initializeFilePaths() {
		for (int i = 0; i < _numExpected; i++) {
			_filePaths.add(null);
		}
	}
}
