/*
 * Holds the fixed product version string and hands it out through one static getter.
 */
package org.brarimex.tm3;

public class Version {

  private static final String VERSION = "6.39.0";

  public static String getVersion() {
    return VERSION;
  }
}
