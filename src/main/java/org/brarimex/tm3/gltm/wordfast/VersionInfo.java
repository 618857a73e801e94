/*
 * Holds version strings and a build date and time in mutable static fields shared by every caller.
 * Setters change what all later getters return.
 */
package org.brarimex.tm3.gltm.wordfast;

@Deprecated
public class VersionInfo {
    private static String MEMORY_VERSION = "v.545";
    private static String GLOSSARY_VERSION = "552c";

    private static String _buildDate = "";
    private static String _buildTime = "";

    /**
     * Joins version, date and time with underscores, so with date and time never set the result is
     * "v.545__".
     */
    public static String getMemoryBuildNumber() {
        return MEMORY_VERSION + "_" + _buildDate + "_" + _buildTime;
    }

    public static String getBuildDate() {
        return _buildDate;
    }

    public static void setBuildDate(String buildDate) {
        _buildDate = buildDate;
    }

    public static String getMemoryVersion() {
        return MEMORY_VERSION;
    }

    public static String getGlossaryVersion() {
        return GLOSSARY_VERSION;
    }

    public static void setMemoryVersion(String version) {
        MEMORY_VERSION = version;
    }

    public static void setGlossaryVersion(String version) {
        GLOSSARY_VERSION = version;
    }

    public static void setBuildTime(String buildTime) {
        _buildTime = buildTime;
    }

    public static String getBuildTime() {
        return _buildTime;
    }
}
