/*
 * Simple bean carrying the count of blacklisted terms for a synchronization, settable by
 * constructor or setter.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

public class TermManagerSynchronizationHeader {

  private int _blacklistedTermsCount;

  public TermManagerSynchronizationHeader() {
  }

  public TermManagerSynchronizationHeader(int blacklistedTermsCount) {
    _blacklistedTermsCount = blacklistedTermsCount;
  }

  public int getBlacklistedTermsCount() {
    return _blacklistedTermsCount;
  }

  public void setBlacklistedTermsCount(int blacklistedTermsCount) {
    _blacklistedTermsCount = blacklistedTermsCount;
  }

}
