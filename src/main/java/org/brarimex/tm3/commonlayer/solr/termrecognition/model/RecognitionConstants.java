/*
 * String constants for the match kind names (exact, case, fuzzy, stem and their folded forms) and
 * a hyphen used as the language separator.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.model;

public class RecognitionConstants {
  public static final String FUZZY = "FUZZY"; //$NON-NLS-1$
  public static final String STEM = "STEM"; //$NON-NLS-1$
  public static final String EXACT = "EXACT"; //$NON-NLS-1$
  public static final String CASE = "CASE"; //$NON-NLS-1$
  public static final String FOLDFUZZY = "FOLDFUZZY"; //$NON-NLS-1$
  public static final String FOLDSTEM = "FOLDSTEM"; //$NON-NLS-1$

  public static final String LANGUAGE_SEPARATOR = "-"; //$NON-NLS-1$
}
