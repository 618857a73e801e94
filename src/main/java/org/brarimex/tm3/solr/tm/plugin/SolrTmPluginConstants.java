package org.brarimex.tm3.solr.tm.plugin;

/**
 * A utility class that contains the string constants the TM as a service API
 * expects in the SolrParams or as update chain names
 */
public class SolrTmPluginConstants {
    /**
     * Request parameter names read by the update processors. The workgroup key also scopes deletes
     * and is part of the deterministic ID.
     */
    public static final String SUBCOLLECTION_ID_KEY = "tm.scid";
    public static final String SESSION_USER_KEY = "tm.su";
    public static final String SESSION_DATE_KEY = "tm.sd";
    public static final String WORKGROUP_KEY = "tm.wg";
    public static final String SOURCE_LOCALE_KEY = "tm.sloc";
    public static final String TARGET_LOCALE_KEY = "tm.tloc";
    public static final String KEEP_HISTORY_KEY = "tm.kh";
    public static final String STRICT_WORKGROUP_KEY = "tm.sw";
    public static final String SESSION_VERSION_KEY = "tm.sv";
    public static final String SECURITY_TICKET_KEY = "tm.st";
    /**
     * Stored as WORKGROUP_STRING when a request carries no workgroup parameter.
     */
    public static final String PUBLIC_WORKGROUP = "###";
    public static final String TM_UPDATE_CHAIN = "tmUpdateChain";
    public static final String TM_REBUILD_CHAIN = "tmRebuildChain";
}
