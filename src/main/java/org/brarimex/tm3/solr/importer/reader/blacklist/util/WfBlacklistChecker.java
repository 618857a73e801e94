/*
 * Returns a message template when the term array is empty, and null otherwise.
 */
package org.brarimex.tm3.solr.importer.reader.blacklist.util;

public class WfBlacklistChecker {
  public static String checkBlacklist(String[] blacklistTerm) {
    if (blacklistTerm.length < 1) {
      return "Blocklist line %d: Invalid blocklist term:\n";
    }
    return null;
  }
}
