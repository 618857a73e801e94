/*
 * Holds the Solr field names for bilingual glossary documents as shared string constants, so code
 * that writes documents and code that reads them use the same spelling. Most names join a SOURCE
 * or TARGET part to a type-like ending. The constants named PREFIX or SUFFIX hold pieces of names
 * rather than whole names.
 */
package org.brarimex.tm3.solr.glossary.util;

public class BilingualFields {

  public static final String CREATION_DATE = "CREATION_DATE_LONG";

  public static final String CREATION_USER = "CREATION_USER_STRING";

  /**
   * ID is wrapped in underscores and has no type-like ending, unlike the other names here.
   */
  public static final String ID = "_id_";
  
  public static final String METADATA_SUFFIX = "_METADATA_STRING";
  
  public static final String MODIFICATION_DATE = "MODIFICATION_DATE_LONG";

  public static final String MODIFICATION_USER = "MODIFICATION_USER_STRING";

  public static final String NGRAM_SUFFIX = "NGRAM_INDEX";
  
  public static final String POSITION = "POSITION_LONG";

  public static final String STORE_SORT_SUFFIX = "STRING_BASIC_SORT";

  public static final String SOURCE = "SOURCE_STRING_STORE";

  public static final String SOURCE_ATTRIBUTES = "SOURCE_ATTRIBUTE_STRING_MULTI";

  public static final String SOURCE_CHECKSUM = "SOURCE_STRING_INDEX";

  public static final String SOURCE_INTERNAL = "SOURCE_INTERNAL";

  /**
   * SOURCE_PREFIX and TARGET_PREFIX equal the leading part of the full names, e.g. SOURCE_PREFIX +
   * "_STRING_STORE" gives the value of SOURCE.
   */
  public static final String SOURCE_PREFIX = "SOURCE";

  public static final String SOURCE_STATUS = "SOURCE_STATUS_STRING";

  public static final String SOURCE_WITH_ATTRIBUTES_CHECKSUM = "SOURCE_A_STRING_INDEX";

  public static final String SUB_FUZZY_SUFFIX = "SUB-STEMMED_INDEX";
  
  public static final String SUB_SUFFIX = "SUB_INDEX";

  public static final String SUBCOLLECTION_ID = "SUBCOLLECTION_ID_STRING_INDEX";

  public static final String TARGET = "TARGET_STRING_STORE";

  public static final String TARGET_ATTRIBUTES = "TARGET_ATTRIBUTE_STRING_MULTI";

  public static final String TARGET_INTERNAL = "TARGET_INTERNAL";

  public static final String TARGET_PREFIX = "TARGET";

  public static final String TARGET_STATUS = "TARGET_STATUS_STRING";
}
