package org.brarimex.tm3.xliff.tools.rules.constants;

public class LockTxlfConfiguration {

	/**
	 * The &quot;lock in context-match&quot; property value key.
	 */
	public static final String LOCK_IN_CONTEXT_MATCH_PROPERTY = "lock.txlf.context.match";

	/**
	 * The &quot;lock exact match&quot; property value key.
	 */
	public static final String LOCK_EXACT_MATCH_PROPERTY = "lock.txlf.exact.match";

	/**
	 * Private, so the class serves only as a holder of key constants.
	 */
	private LockTxlfConfiguration() {

	}

}
