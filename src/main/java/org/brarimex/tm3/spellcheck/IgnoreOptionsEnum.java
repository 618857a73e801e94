/*
 * Five named ignore options, with no data or behavior attached.
 */
package org.brarimex.tm3.spellcheck;

public enum IgnoreOptionsEnum {
    UPPERCASE, NUMBERS, URL, EMAIL, FILE_PATH;
}
