package org.brarimex.tm3.xliff.tools.rules.constants;

/**
 * Key names read by MergeRulesConverter. A renamed key is no longer found, and that setting
 * silently falls back to its default.
 */
public class MergeTxlfConfiguration {

	/**
	 * The &quot;custom location&quot; property value key.
	 */
	public static final String CUSTOM_LOCATION_PROPERTY = "merge.txlf.custom.location";

	/**
	 * The &quot;subfolder name&quot; property value key.
	 */
	public static final String SUBFOLDER_NAME_PROPERTY = "merge.txlf.subfolder.name";

	/**
	 * The &quot;create new merged&quot; property value key.
	 */
	public static final String CREATE_NEW_MERGED_PROPERTY = "merge.txlf.create.new.merged";

	/**
	 * The &quot;master directory&quot; property value key.
	 */
	public static final String MASTER_FILES_DIRECTORY_PROPERTY = "merge.txlf.master.directory";

}
