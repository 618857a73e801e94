/*
 * Exposes a remote glossary through a wrapped RemoteTmServer. Connection, naming, permission and
 * size calls pass straight through, while term searches, edits and paging exchange tab-separated
 * term lines with the server. Searches take the language direction from the query's location and
 * switch the server's active pair only when the stored direction differs. The carriage-return
 * separated reply is then parsed into Term objects stamped with the cached glossary and server
 * names. connect must run before searches so those names are set. The search, edit and paging
 * methods are synchronized because they share the active direction.
 */
package org.brarimex.tm3.gltm.remotetm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.LanguageDirection;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;

public class RemoteGlossaryServer {
  private RemoteTmServer server;
  private String glossaryName;
  private String serverName;
  /**
   * True while the server's active pair is target-to-source. Each search compares it with the
   * requested location, so activateLangPair is called only on a change of direction.
   */
  private boolean inverted;

  public RemoteGlossaryServer(Configuration config,
      String displayName, boolean secondary) {
	  server = new RemoteTmServer(config, displayName, secondary);
  }

  public void connect(String url) throws TmException {
    server.connect(url);
    // with a workgroup id, activate the default language pair
    if (server.haveWorkgroupId()) {
      server.activateLangPair(server.getSourceLanguage(), server.getTargetLanguage());
    }
    // Cached once here because convertMatch stamps every parsed term with them. glossaryName holds
    // the display name and serverName holds the TM name.
    this.glossaryName = this.getGlossaryName();
    this.serverName = this.getServerName();
  }

  public void disconnect() {
	  server.disconnect();
  }
  
  public void reconnect() throws TmException{
    server.reconnect();
  }

  public LanguageDirection getGlossaryLanguages()
      throws TmException {
    return server.getTmLanguages();
  }

  public String getServerName() throws TmException {
    return server.getTmName();
  }

  public String getGlossaryName() throws TmException {
    return server.getDisplayName();
  }

  public long getGlossarySize() throws TmException {
    return server.countEntries();
  }

  public String getServerVersion() throws TmException {
    return server.getServerVersion();
  }

  public String getWorkgroupId() {
    return server.getWorkgroupId();
  }

  public void setReadWrite(String password) throws TmException {
    server.setGlossaryReadWrite(password);
  }

  public void switchToAdmin(String password) throws TmException {
    server.switchToAdmin(password);
  }

  public boolean isAdmin() throws TmException {
    return server.isAdmin();
  }

  public boolean isReadWrite() throws TmException {
	    return server.isGlossaryReadWrite();
  }

  /**
   * Source and source-and-target both search in the normal direction, and any other location
   * leaves the result empty. Each query segment adds one entry of terms to the result, in order.
   */
  public synchronized SegmentSearchResult<Term> searchTerms(
      SegmentQuery query) throws TmException {
    SegmentSearchResult<Term> result = new SegmentSearchResult<Term>();
    QueryMatchLocation location = query.getLocation();
    if (QueryMatchLocation.SOURCE.equals(location) || QueryMatchLocation
        .SOURCE_AND_TARGET.equals(location)) {
      if (inverted) {
    	  server.activateLangPair(server.getSourceLanguage(), server.getTargetLanguage());
    	  inverted = false;
      }
    	  for (String segment: query) {
    	      result.add(parseMatches(server.getTermMatches(segment), false));
      }
    } else if (QueryMatchLocation.TARGET.equals(location)) {
      if (!inverted) {
    	  server.activateLangPair(server.getTargetLanguage(), server.getSourceLanguage());
    	  inverted = true;
      }
      for (String segment: query) {
    	  result.add(parseMatches(server.getTermMatches(segment), true));
      }
    }
    return result;
  }

  /**
   * Same flow as the SegmentQuery overload, applied to a text query's segments.
   */
  public synchronized SegmentSearchResult<Term> searchTerms(
      TextQuery query) throws TmException {
    SegmentSearchResult<Term> result = new SegmentSearchResult<Term>();
    QueryMatchLocation location = query.getLocation();
    if (QueryMatchLocation.SOURCE.equals(location) || QueryMatchLocation
        .SOURCE_AND_TARGET.equals(location)) {
      if (inverted) {
    	  server.activateLangPair(server.getSourceLanguage(), server.getTargetLanguage());
    	  inverted = false;
      }
      for (String segment: query) {
    	  result.add(parseMatches(server.getTermMatches(segment), false));
      }
    } else if (QueryMatchLocation.TARGET.equals(location)) {
      if (!inverted) {
    	  server.activateLangPair(server.getTargetLanguage(), server.getSourceLanguage());
    	  inverted = true;
      }
      for (String segment: query) {
    	  result.add(parseMatches(server.getTermMatches(segment), true));
      }
    }
    return result;
  }
  
  /**
   * Searches only the segment's source or target text, chosen by location, and passes the terms
   * found together with the query to the highlighter. An unmatched location highlights an empty
   * term list.
   */
  public synchronized List<SegmentTermHit> searchSegmentTerms(
	      SegmentSearchQuery query) throws TmException {
    List<org.brarimex.tm3.api.glossary.Term> result = new ArrayList<org.brarimex.tm3.api.glossary.Term>();
    String cleanSegment = null;
	    XliffSegment segment = query.getSegment();
	    QueryMatchLocation location = query.getLocation();
	    if (QueryMatchLocation.SOURCE.equals(location) || QueryMatchLocation
	        .SOURCE_AND_TARGET.equals(location)) {
	      if (inverted) {
	    	  server.activateLangPair(server.getSourceLanguage(), server.getTargetLanguage());
	    	  inverted = false;
	      }
	      cleanSegment = segment.getSource().getTextWithWhite();
	      result = parseMatches(server.getTermMatches(cleanSegment), false);
	    } else if (QueryMatchLocation.TARGET.equals(location)) {
	      if (!inverted) {
	    	  server.activateLangPair(server.getTargetLanguage(), server.getSourceLanguage());
	    	  inverted = true;
	      }
	      cleanSegment = segment.getTarget().getTextWithWhite();
	      result = parseMatches(server.getTermMatches(cleanSegment), true);
	    }
    
	    return SolrAnalyzerHelper.highlightSegmentGlossary(result, query);
  }

  /**
   * Each text from the query is searched on its own. Its hits are highlighted against that same
   * text using the query's fuzzy, case and acronym flags, and all hits are collected into one
   * list.
   */
  public synchronized List<SegmentTermHit> searchSegmentTerms(TextQuery query) 
		  throws TmException {
    List<SegmentTermHit> result = new ArrayList<SegmentTermHit>();
    String cleanSegment = null;
    Iterator<String> iterator = query.iterator();
    QueryMatchLocation location = query.getLocation();
    List<org.brarimex.tm3.api.glossary.Term> terms = new ArrayList<org.brarimex.tm3.api.glossary.Term>();

    if (QueryMatchLocation.SOURCE.equals(location) || QueryMatchLocation
        .SOURCE_AND_TARGET.equals(location)) {
      if (inverted) {
    	  server.activateLangPair(server.getSourceLanguage(), server.getTargetLanguage());
    	  inverted = false;
      }
      while (iterator.hasNext()) {
    	  cleanSegment = iterator.next();
    	  terms = parseMatches(server.getTermMatches(cleanSegment), false);
      	  result.addAll(SolrAnalyzerHelper.highlightTextGlossary(terms,
                cleanSegment, location, query.isFuzzy(), query
                    .isMarkCaseDiffFuzzy(), query.isCaseMatch(), query
                    .isIgnoreAcronymMismatch()));
	  }
    } else if (QueryMatchLocation.TARGET.equals(location)) {
      if (!inverted) {
    	  server.activateLangPair(server.getTargetLanguage(), server.getSourceLanguage());
    	  inverted = true;
      }
      while (iterator.hasNext()) {
    	  cleanSegment = iterator.next();
      	  terms = parseMatches(server.getTermMatches(cleanSegment), true);
      	  result.addAll(SolrAnalyzerHelper.highlightTextGlossary(terms, cleanSegment, 
      			  location, query.isFuzzy(), query
                  .isMarkCaseDiffFuzzy(), query.isCaseMatch(), query
                  .isIgnoreAcronymMismatch()));
      }
    }

    return result;
  }

  /**
   * Same lookup as the SegmentSearchQuery overload, but returns the raw terms without
   * highlighting.
   */
  public synchronized List<Term> searchSegmentTermsForConcordance(
      SegmentSearchQuery query) throws TmException {
    List<org.brarimex.tm3.api.glossary.Term> result = new ArrayList<org.brarimex.tm3.api.glossary.Term>();
    String cleanSegment = null;
    XliffSegment segment = query.getSegment();
    QueryMatchLocation location = query.getLocation();
    if (QueryMatchLocation.SOURCE.equals(location) || QueryMatchLocation
        .SOURCE_AND_TARGET.equals(location)) {
      if (inverted) {
    	  server.activateLangPair(server.getSourceLanguage(), server.getTargetLanguage());
    	  inverted = false;
      }
      cleanSegment = segment.getSource().getTextWithWhite();
      result = parseMatches(server.getTermMatches(cleanSegment), false);
    } else if (QueryMatchLocation.TARGET.equals(location)) {
      if (!inverted) {
    	  server.activateLangPair(server.getTargetLanguage(), server.getSourceLanguage());
    	  inverted = true;
      }
      cleanSegment = segment.getTarget().getTextWithWhite();
      result = parseMatches(server.getTermMatches(cleanSegment), true);
    }
    return result;
  }

  public synchronized boolean addTerm(Term term) throws TmException {
	// Any description in the metadata must be a String.
	String description = term.getMetadata().get(
  			GlossaryField.DESCRIPTION);
	// The term is sent in the same tab-separated line layout that convertMatch reads.
	String wfTerm = createWfTerm(term.getSource(), term.getTarget(), description);  	
    return server.addTerm(wfTerm);
  }

  public synchronized boolean deleteTerm(Term term) throws TmException {
    String description = term.getMetadata().get(GlossaryField.DESCRIPTION);
	// The line is built exactly as in addTerm, so it carries the same normalized source, target
	// and description as an added term.
	String wfTerm = createWfTerm(term.getSource(), term.getTarget(), description);  	
    return server.deleteTerm(wfTerm);
  }

  public synchronized boolean deleteTerms() throws TmException {
    // Returns false without contacting the server.
    return false;
  }

  public synchronized Page<Term> getTermsPaged(GlossaryConcordanceQuery query)
      throws TmException {
    int offset = query.getOffset();
    int maxResults = query.getMaxResults();
    List<Term> result = new ArrayList<Term>(maxResults);
    // Only an admin session reads terms; other sessions get an empty page. Terms are streamed
    // block by block and the first offset ones are skipped. With offset 2 and maxResults 3,
    // iterations 0 and 1 discard terms, iterations 2 to 4 keep them, and an empty block ends the
    // loop early.
    if (this.isAdmin()) {
        // the first block is requested with "0", the following ones with ""
        String block = server.getTermBlock("0");
        List<Term> terms = parseMatches(block, false);
        for (int i = 0; i < offset + maxResults && terms != null; i++) {
            // A drained block is refilled from the next block, and an empty reply means no terms
            // are left.
            if (terms.size() == 0) {
                block = server.getTermBlock("");
                terms = parseMatches(block, false);
                if (terms == null || terms.size() == 0) {
                    break;
                }
            }
            Term term = terms.remove(0);
            if (i >= offset) {
                result.add(term);
            }
        }
    }

    // The first argument is offset plus the number of terms returned, for example 5 for offset 2
    // and 3 terms.
    return new Page<Term>(offset + result.size(), offset, result.size(), result);
  }

  /**
   * Each carriage-return separated line becomes one term. Lines that convertMatch rejects are
   * dropped, and a null reply gives an empty list.
   */
  private List<Term> parseMatches(String matches,boolean inverted) {
    List<Term> result = new ArrayList<Term>();
    if (matches == null) {
      return result;
    }
    String[] lines = matches.split("\r");
    for (int i = 0, max = lines.length; i < max; i++) {
      String line = lines[i];
      Term term = convertMatch(line,inverted);
      if (term != null) {
        result.add(term);
      }
    }
    return result;
  }

  private Term convertMatch(String match, boolean inverted) {
    if (StringUtils.isEmpty(match)) {
      return null;
    }
    String[] fields = match.split("\t");
    // if there aren't at least a source and a target, then ignore it:
    if (fields.length < 2) {
      return null;
    }
    // In an inverted search the two columns and their languages swap together.
    String source = inverted? fields[1]: fields[0];
    String target = inverted? fields[0]: fields[1];
    // Index 2 is skipped, and the description is the fourth column or else empty. Example:
    // cat\tgato\t\tanimal gives source cat, target gato and description animal when not inverted.
    String description = fields.length > 3 ? fields[3] : "";
    Term result = new Term(source,
    		inverted? server.getTargetLanguage(): server.getSourceLanguage(),
    		target,
    		inverted? server.getSourceLanguage(): server.getTargetLanguage());
    result.getMetadata().put(GlossaryField.DESCRIPTION, description);
    result.setGlossaryName(glossaryName);
    result.setServerName(serverName);
    return result;
  }

  /**
   * Builds source, target, an empty third column, the description and a closing tab.
   * normalizeSpace trims and collapses whitespace, including tabs and line breaks, so no value can
   * split the line. Example: "red  car", "coche rojo" and a blank description give red car\tcoche
   * rojo\t\t\t.
   */
  private String createWfTerm(String source, String target, String description) {
  	StringBuffer result = new StringBuffer();
  	result.append(StringUtils.normalizeSpace(source)).append('\t');
  	result.append(StringUtils.normalizeSpace(target)).append('\t');
  	result.append('\t');
  	if (StringUtils.isNotBlank(description)) {
  		result.append(StringUtils.normalizeSpace(description));
  	}
  	result.append('\t');
  	return result.toString();
  }
}
