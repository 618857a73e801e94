/*
 * Lists four filename variants; the constants carry no data or behaviour.
 */
package org.brarimex.tm3.api.configuration.attributes;

public enum FilenameValue {

    FILENAME, ORIGINAL, PATH_ORIGINAL, PATH_FILENAME;

}
