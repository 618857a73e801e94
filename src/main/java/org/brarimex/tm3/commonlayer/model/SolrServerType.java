/*
 * Lists the repository kinds, each bound to a fixed version string that getVersion returns. The
 * glossary and blacklist kinds share one version string, and the TM kinds share another.
 */
package org.brarimex.tm3.commonlayer.model;

public enum SolrServerType {

	LOCAL_BLACKLIST("v2.00"),
	LOCAL_GLOSSARY("v2.00"),
	LOCAL_TM("v1.90"),
	INRAM_TEMP_TM("v1.90"),
	DISK_TEMP_TM("v1.90"),
	TEMP_GLOSSARY("v2.00"),
	TM_SERVER("v1.90"),
	TMGR_GLOSSARY("v2.00");

	private final String _version;

	SolrServerType(final String version){
		_version = version;
	}

	public String getVersion() {
		return _version;
	}
}
