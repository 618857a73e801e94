/*
 * Shared string and numeric constants: backup file names, relative config resource paths under
 * tmglossary/, name suffixes, property-key prefixes, the repository type and version, and a
 * service name. Everything is public static final, so the values are inlined wherever they are
 * referenced.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

public class Constants {

  public final static String BACKUP_ID_GENERATOR = "id-generator.dat";

  public final static String BACKUP_WF_DATA_FILE = "backup.wf.dat";

  public final static String BACKUP_WF_INDEX_FILE = "backup.wf.idx";

  public final static String CONVERTED_GLOSSARY_SUFFIX = "_converted";

  /**
   * Both DEFAULT_*_CONFIG_FILE values are relative paths rather than absolute ones.
   */
  public final static String DEFAULT_BACKUP_CONFIG_FILE = "tmglossary/wf-backup.properties";

  public final static String DEFAULT_ENGINE_CONFIG_FILE = "tmglossary/luceneengine.properties";

  public final static String METADATA_SUFFIX = "_METADATA";

  public final static String SOURCE_ATTRIBUTES_SUFFIX = "_SOURCE_ATTRIBUTE";

  public final static String TARGET_ATTRIBUTES_SUFFIX = "_TARGET_ATTRIBUTE";

  public static final String ATTRIBUTES_SUFFIX = "_ATTRIBUTE";

  public static final String DEFAULT_ATTRIBUTE_TYPE = "definition";

  /**
   * Unlike the FileExtension values, this one includes its leading dot.
   */
  public static final String PROPERTIES_FILE = ".properties";

  public static final String REPOSITORY_TYPE = "GLOSSARY";

  public static final int REPOSITORY_VERSION = 1;

  public static final String RMI_SERVICE_NAME = "glossary";

  public final static String TEMP_GLOSSARIES_CONTAINER = "temp-glossaries";

  /**
   * Both *_PROPERTY_BASE values end in a hyphen, so they form only the first part of a complete
   * property key.
   */
  public final static String TERM_MANAGER_SYNCHRONIZATION_DATE_PROPERTY_BASE = "term-manager-last-synchronization-date-";

  public final static String TERM_MANAGER_URL_PROPERTY_BASE = "term-manager-url-";

  public final static String TM2_PROPERTIES_FILE = "glossary.config";

}
