/*
 * The two kinds of recognition a configuration can name.
 */
package org.brarimex.tm3.api.termrecognition;

public enum RecognitionType {
	CONCORDANCE, SUBDOCUMENT
}
