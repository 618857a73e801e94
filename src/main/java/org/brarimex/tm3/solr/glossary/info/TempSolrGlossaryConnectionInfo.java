/*
 * A glossary connection info whose constructor sets the name to temp-solr-glossary; the batch
 * sizes and session key keep the inherited defaults.
 */
package org.brarimex.tm3.solr.glossary.info;

public class TempSolrGlossaryConnectionInfo extends AbstractSolrGlossaryConnectionInfo {

  private static final long serialVersionUID = 5562355552981534744L;

  private static final String SOLR_TEMP_GLOSSARY_DISPLAY_NAME = "temp-solr-glossary";

  public TempSolrGlossaryConnectionInfo() {
    setName(SOLR_TEMP_GLOSSARY_DISPLAY_NAME);
  }
}
