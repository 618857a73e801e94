/*
 * Checks the fields of one split blacklist line, returning a format string with a %d for the line
 * number when there are no fields and null otherwise.
 */
package org.brarimex.tm3.solr.importer.reader.blacklist.util;

public class WfBlacklistChecker {

    public static String checkBlacklist(String[] blacklistTerm) {
        if (blacklistTerm.length < 1) {
            return "Blacklist line %d: Invalid blacklist term:\n"; //$NON-NLS-1$
        }
        return null;
    }
}
