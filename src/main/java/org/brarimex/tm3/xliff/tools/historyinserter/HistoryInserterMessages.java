/*
 * Looks up message templates by key in a resource bundle that is loaded once when the class
 * initializes. A missing key returns the key wrapped in exclamation marks, for example "!x!",
 * rather than throwing, so callers formatting the result still get text.
 */
package org.brarimex.tm3.xliff.tools.historyinserter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class HistoryInserterMessages {

    private static final String HISTORYINSERTER_MESSAGES = "org.brarimex.tm3.xliff.tools.historyinserter.messages";

    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle(HISTORYINSERTER_MESSAGES);

    private HistoryInserterMessages() { }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return "!%s!".formatted(key);
        }
    }
}
