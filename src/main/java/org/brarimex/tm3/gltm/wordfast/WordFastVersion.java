package org.brarimex.tm3.gltm.wordfast;

public class WordFastVersion {

    /**
     * Fixed at compile time, unlike VersionInfo, whose memory version has a setter.
     */
    private static final String MEMORY_VERSION = "v.546";

    /**
     * @return the memory version number
     */
    public static String getMemoryVersion() {
        return MEMORY_VERSION;
    }

}
