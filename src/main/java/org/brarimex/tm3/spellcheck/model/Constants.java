/*
 * Holds the file extensions of the two files that make up a Hunspell dictionary.
 */
package org.brarimex.tm3.spellcheck.model;

public class Constants {
    public static final String HUNSPEL_DIC_EXTENSION = ".dic";
    public static final String HUNSPEL_AFF_EXTENSION = ".aff";
}
