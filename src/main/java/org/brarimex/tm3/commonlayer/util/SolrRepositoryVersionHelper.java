package org.brarimex.tm3.commonlayer.util;

import org.brarimex.tm3.commonlayer.model.SolrServerType;

public class SolrRepositoryVersionHelper {

  public final static String CONFIGURATION_NAME = "config"; //$NON-NLS-1$
  public final static String STADANDARD_SUBFOLDER = "standard"; //$NON-NLS-1$

  private static final String FOLDER_SEPARATOR = "/"; //$NON-NLS-1$
  private static final String VERSION_SEPARATOR = "_"; //$NON-NLS-1$
  private static final String VERSION_START = "v"; //$NON-NLS-1$

  private static final String TEMP_FOLDER = "temp"; //$NON-NLS-1$
  private static final String INRAM = "inram"; //$NON-NLS-1$
  private static final String PERSISTANT = "persistant"; //$NON-NLS-1$

  /**
   * Yields config/standard/<version folder>/solrconfig.xml for the given server type; the schema
   * variant below differs only in the file name.
   */
  public static String getStandardCurrentConfigPath(SolrServerType solrServerType) {
    return getStandardConfigVersionPath(solrServerType).concat(FOLDER_SEPARATOR)
        .concat("solrconfig.xml"); //$NON-NLS-1$
  }

  public static String getStandardCurrentSchemaPath(SolrServerType solrServerType) {
    return getStandardConfigVersionPath(solrServerType).concat(FOLDER_SEPARATOR)
        .concat("schema.xml"); //$NON-NLS-1$
  }

  /**
   * The untyped temp variants fix the in-RAM or persistent subfolder; the typed overloads below
   * pick one of these from the server type.
   */
  public static String getTempStandardCurrentConfigPath() {
    return CONFIGURATION_NAME.concat(FOLDER_SEPARATOR).concat(TEMP_FOLDER)
        .concat(FOLDER_SEPARATOR).concat(INRAM).concat(FOLDER_SEPARATOR).concat("solrconfig.xml"); //$NON-NLS-1$
  }

  public static String getTempStandardCurrentSchemaPath() {
    return CONFIGURATION_NAME.concat(FOLDER_SEPARATOR).concat(TEMP_FOLDER)
        .concat(FOLDER_SEPARATOR).concat(INRAM).concat(FOLDER_SEPARATOR).concat("schema.xml"); //$NON-NLS-1$
  }

  public static String getPersistantTempStandardCurrentSchemaPath() {
    return CONFIGURATION_NAME.concat(FOLDER_SEPARATOR).concat(TEMP_FOLDER)
        .concat(FOLDER_SEPARATOR).concat(PERSISTANT).concat(FOLDER_SEPARATOR).concat("schema.xml"); //$NON-NLS-1$
  }

  public static String getPersitstantTempStandardCurrentConfigPath() {
    return CONFIGURATION_NAME.concat(FOLDER_SEPARATOR).concat(TEMP_FOLDER)
        .concat(FOLDER_SEPARATOR).concat(PERSISTANT).concat(FOLDER_SEPARATOR).concat("solrconfig.xml"); //$NON-NLS-1$
  }

  /**
   * DISK_TEMP_TM maps to the persistant folder and INRAM_TEMP_TM to inram. Any other type raises
   * IllegalArgumentException, and so does null, because equals is called on the constant.
   */
  public static String getTempStandardCurrentConfigPath(SolrServerType solrServerType) {
    if (SolrServerType.DISK_TEMP_TM.equals(solrServerType)) {
      return CONFIGURATION_NAME.concat(FOLDER_SEPARATOR).concat(TEMP_FOLDER)
          .concat(FOLDER_SEPARATOR).concat(PERSISTANT).concat(FOLDER_SEPARATOR)
          .concat("solrconfig.xml"); //$NON-NLS-1$
    } else if (SolrServerType.INRAM_TEMP_TM.equals(solrServerType)) {
      return CONFIGURATION_NAME.concat(FOLDER_SEPARATOR).concat(TEMP_FOLDER)
          .concat(FOLDER_SEPARATOR).concat(INRAM).concat(FOLDER_SEPARATOR).concat("solrconfig.xml"); //$NON-NLS-1$
    } else {
      throw new IllegalArgumentException(Messages.getString("SolrRepositoryVersionHelper.8")); //$NON-NLS-1$
    }

  }

  /**
   * Same mapping as the config overload, ending in schema.xml instead.
   */
  public static String getTempStandardCurrentSchemaPath(SolrServerType solrServerType) {
    if (SolrServerType.DISK_TEMP_TM.equals(solrServerType)) {
      return CONFIGURATION_NAME.concat(FOLDER_SEPARATOR).concat(TEMP_FOLDER)
          .concat(FOLDER_SEPARATOR).concat(PERSISTANT).concat(FOLDER_SEPARATOR)
          .concat("schema.xml"); //$NON-NLS-1$
    } else if (SolrServerType.INRAM_TEMP_TM.equals(solrServerType)) {
      return CONFIGURATION_NAME.concat(FOLDER_SEPARATOR).concat(TEMP_FOLDER)
          .concat(FOLDER_SEPARATOR).concat(INRAM).concat(FOLDER_SEPARATOR).concat("schema.xml"); //$NON-NLS-1$
    } else {
      throw new IllegalArgumentException(Messages.getString("SolrRepositoryVersionHelper.9")); //$NON-NLS-1$
    }
  }

  /**
   * Drops the first character and parses the rest as a float, so "v5.3" gives 5.3f; a non-numeric
   * remainder throws NumberFormatException.
   */
  public static float getVersionNumber(String currentVersionFolder) {
    return Float.parseFloat(currentVersionFolder.substring(1));
  }

  /**
   * Appends "v" plus the characters at indices 1, 3 and 4 of the version, each preceded by "_";
   * e.g. a version "abcde" gives "v_b_d_e". A version shorter than five characters throws
   * StringIndexOutOfBoundsException.
   */
  private static void appendFolderVersion(StringBuilder builder, SolrServerType solrServerType) {
    String version = solrServerType.getVersion();

    builder.append(VERSION_START);
    builder.append(VERSION_SEPARATOR).append(version.charAt(1));
    builder.append(VERSION_SEPARATOR).append(version.charAt(3));
    builder.append(VERSION_SEPARATOR).append(version.charAt(4));
  }

  private static String getStandardConfigVersionPath(SolrServerType solrServerType) {
    // The builder starts from config/standard/ and ends with the version folder, with no trailing
    // separator, so callers add one before the file name.
    StringBuilder builder = new StringBuilder(CONFIGURATION_NAME);
    builder.append(FOLDER_SEPARATOR);
    builder.append(STADANDARD_SUBFOLDER);
    builder.append(FOLDER_SEPARATOR);

    appendFolderVersion(builder, solrServerType);

    return builder.toString();
  }
}
