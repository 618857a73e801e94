/*
 * Builds SwapTxlfRules from a configuration and by default leaves both the target and the notes
 * untouched, whether the configuration is null or a key is missing.
 */
package org.brarimex.tm3.xliff.tools.rules.converter;

import static org.brarimex.tm3.xliff.tools.rules.constants.SwapTxlfConfiguration.CLEAR_TARGET_PROPERTY;
import static org.brarimex.tm3.xliff.tools.rules.constants.SwapTxlfConfiguration.REMOVE_NOTES_PROPERTY;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.xliff.tools.rules.SwapTxlfRules;

public class SwapRulesConverter extends RulesConverter<SwapTxlfRules> {

    private static final boolean DEFAULT_CLEAR_TARGET_PROPERTY = false;

    private static final boolean DEFAULT_REMOVE_NOTES_PROPERTY = false;

    @Override
    protected SwapTxlfRules getDefaultRules() {
	return new SwapTxlfRules(DEFAULT_CLEAR_TARGET_PROPERTY, DEFAULT_REMOVE_NOTES_PROPERTY);
    }

    @Override
    protected SwapTxlfRules handleConfigKeys(Configuration configuration) {
	// Both flags are read independently: a configuration that sets only the clear-target key to
	// true gives clearTarget true and removeNotes false.
	boolean clearTarget = configuration.getBoolean(CLEAR_TARGET_PROPERTY, DEFAULT_CLEAR_TARGET_PROPERTY);
	boolean removeNotes = configuration.getBoolean(REMOVE_NOTES_PROPERTY, DEFAULT_REMOVE_NOTES_PROPERTY);
	return new SwapTxlfRules(clearTarget, removeNotes);
    }

}
