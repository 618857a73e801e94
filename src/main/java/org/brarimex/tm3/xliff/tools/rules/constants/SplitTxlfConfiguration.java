package org.brarimex.tm3.xliff.tools.rules.constants;

/**
 * Key names read by SplitRulesConverter. A renamed key falls back to its default; for example, max
 * entries becomes 2.
 */
public class SplitTxlfConfiguration {

	/**
	 * The &quot;custom location&quot; property value key.
	 */
	public static final String CUSTOM_LOCATION_PROPERTY = "split.txlf.custom.location";

	/**
	 * The &quot;subfolder name&quot; property value key.
	 */
	public static final String SUBFOLDER_NAME_PROPERTY = "split.txlf.subfolder.name";

	/**
	 * The &quot;max entries&quot; property value key.
	 */
	public static final String MAX_ENTRIES_PROPERTY = "split.txlf.max.entries";

	private SplitTxlfConfiguration() {

	}
}
