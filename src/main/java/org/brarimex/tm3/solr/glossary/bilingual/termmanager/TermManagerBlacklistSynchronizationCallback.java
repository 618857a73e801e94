/*
 * Callback for blacklist synchronization that can add blacklist terms, delete all of them and
 * report their count.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.util.List;

import org.brarimex.tm3.api.blacklist.BlacklistTerm;

public interface TermManagerBlacklistSynchronizationCallback {

  public void addBlacklistTerms(List<BlacklistTerm> blacklistTerms);

  void deleteAllBlacklistedTerms();

  public int getBlacklistTermsCount();

}
