/*
 * Checked exception for split and merge operations, carrying a message and optionally an
 * underlying cause.
 */
package org.brarimex.tm3.segmenter.splitmerge;

public class SplitMergeException extends Exception {

	private static final long serialVersionUID = -1498388476726485320L;

	public SplitMergeException(String message) {
		super(message);
	}

	public SplitMergeException(String message, Throwable cause) {
		super(message, cause);
	}

}
