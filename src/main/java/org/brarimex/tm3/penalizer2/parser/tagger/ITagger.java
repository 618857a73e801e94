/*
 * Contract for a scanner that parses from an index and reports where it stopped.
 */
package org.brarimex.tm3.penalizer2.parser.tagger;

public interface ITagger {

	int getCurrentPosition();

	String parse(int index, char[] array);

}
