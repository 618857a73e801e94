/*
 * Export formats a Term Manager synchronization can use, each with its type string.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

public enum TermManagerExportFormat {
  CSV("CSV"), JSON("JSON");
  private String _type;

  private TermManagerExportFormat(String type) {
    _type = type;
  }

  public String getType() {
    return _type;
  }
}
