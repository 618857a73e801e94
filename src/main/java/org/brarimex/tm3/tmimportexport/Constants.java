package org.brarimex.tm3.tmimportexport;

import java.io.File;

import org.brarimex.tm3.tmx.Version;

/**
 * Values shared by the TM import and export code.
 */
public final class Constants
{
    /** The creation tool version written into the headers of exported TMs. */
    public static final String AP_CREATIONTOOL_VERSION = Version.getVersion();

    /** Separator between a folder and a file name. */
    public static final String SEPARATOR = File.separator;

    private Constants()
    {
    }
}
