/*
 * Remote glossary service reached over Java RMI, so every method declares RemoteException next to
 * the application's TmException. A client connects with credentials and a database name, adds
 * terms or runs term, concordance and blacklist searches, and disconnects by glossary name.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;

public interface GlossaryServer extends Remote {

  /**
   * Adds one source/target term pair, each side with its own part of speech and definition, on
   * behalf of a user into the named glossary, and returns a String.
   */
  String addTerm(String srcTerm, String srcPos, String srcDefinition, String trgTerm,
      String trgPos, String trgDefinition, String user, String glossaryName)
      throws TmException, RemoteException;

  /**
   * Batch form of searchSegmentTerms that sends a map of segments in one remote call, with the
   * same locale, case and exact-match options.
   */
  List<SegmentTermHit> batchSegmentTermsSearch(Map<String, String> segments,
      Locale[] sourceLocales, Locale[] targetLocales, boolean caseSensitive, boolean exactMatch,
      String sourceSegmentation) throws TmException, RemoteException;

  /**
   * Runs a concordance query for one locale pair and returns a Page of matching terms.
   */
  Page<Term> concordanceSearch(Locale sourceLocale, Locale targetLocale,
      GlossaryConcordanceQuery query, String sourceSegmentation)
      throws TmException, RemoteException;

  /**
   * Logs in with a user id and password against the named database and returns a
   * TermManagerServerInfo.
   */
  TermManagerServerInfo connect(String uid, String password, String databaseName)
      throws TmException, RemoteException;

  /**
   * Declares only RemoteException, unlike the other methods, which also declare TmException.
   */
  void disconnect(String glossaryName) throws RemoteException;

  /**
   * Looks for blacklisted terms in a single segment for the given locales.
   */
  List<SegmentBlacklistTermHit> searchSegmentBlacklistTerms(String segment, Locale[] locales,
      String sourceSegmentation) throws TmException, RemoteException;

  List<SegmentTermHit> searchSegmentTerms(String segment, Locale[] sourceLocales,
      Locale[] targetLocales, boolean caseSensitive, boolean exactMatch, String sourceSegmentation)
      throws TmException, RemoteException;
}
