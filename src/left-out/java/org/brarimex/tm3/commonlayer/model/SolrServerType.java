/*
 * Lists server kinds, each bound to a fixed version string that getVersion returns. Several kinds
 * share the same version value.
 */
package org.brarimex.tm3.commonlayer.model;

public enum SolrServerType {
  LOCAL_BLACKLIST("v1.50"), LOCAL_GLOSSARY("v1.50"),
  LOCAL_TM("v1.50"), INRAM_TEMP_TM("v1.40"), DISK_TEMP_TM("v1.40"),
  TEMP_GLOSSARY("v1.20"),
  TM_SERVER("v1.20"), TMGR_GLOSSARY("v1.20");

  private final String _version;

  SolrServerType(String version) {
    _version = version;
  }

  public String getVersion() {
    return _version;
  }
}
