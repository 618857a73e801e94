/*
 * One parsing state: each handle call consumes a character and returns the state for the next one.
 */
package org.brarimex.tm3.penalizer.util;

import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;

public interface TextTagHandler {
    TextOrTag getItem();

    TextTagHandler handle(char c);
}
