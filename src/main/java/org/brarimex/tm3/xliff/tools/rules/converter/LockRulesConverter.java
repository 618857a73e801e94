/*
 * Builds LockTxlfRules from a configuration and locks both match kinds by default, whether the
 * configuration is null or only lacks a key.
 */
package org.brarimex.tm3.xliff.tools.rules.converter;

import static org.brarimex.tm3.xliff.tools.rules.constants.LockTxlfConfiguration.LOCK_EXACT_MATCH_PROPERTY;
import static org.brarimex.tm3.xliff.tools.rules.constants.LockTxlfConfiguration.LOCK_IN_CONTEXT_MATCH_PROPERTY;

import org.apache.commons.configuration.Configuration;
import org.brarimex.tm3.xliff.tools.rules.LockTxlfRules;

public class LockRulesConverter extends RulesConverter<LockTxlfRules> {

	/**
	 * getDefaultRules and the per-key fallback in handleConfigKeys both use this constant, so
	 * changing it changes both paths.
	 */
	private static final boolean DEFAULT_LOCK_IN_CONTEXT_MATCH = true;
	
	private static final boolean DEFAULT_LOCK_EXACT_MATCH = true;
	
	@Override
	protected LockTxlfRules getDefaultRules() {
		return new LockTxlfRules(DEFAULT_LOCK_IN_CONTEXT_MATCH, DEFAULT_LOCK_EXACT_MATCH);
	}

	@Override
	protected LockTxlfRules handleConfigKeys(Configuration configuration) {
		// Each key is read on its own, so if one key is missing it falls back to true while the
		// other still takes its configured value.
		boolean lockInContextMatch = configuration.getBoolean(LOCK_IN_CONTEXT_MATCH_PROPERTY, DEFAULT_LOCK_IN_CONTEXT_MATCH);
		boolean lockExactMatch = configuration.getBoolean(LOCK_EXACT_MATCH_PROPERTY, DEFAULT_LOCK_EXACT_MATCH);
		return new LockTxlfRules(lockInContextMatch, lockExactMatch);
	}

}
