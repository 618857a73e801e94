/*
 * Keeps one TmgrKey per session id in a concurrent map. Connect checks the project through the
 * factory, stores the key and returns its session as the user id. Every other call looks that key
 * up again and reaches the glossary or blacklist operations through the factory, failing with "Not
 * connected." for an unknown id. Disconnect drops the key and closes both sides, and the searches
 * build a TextQuery from the segment, choosing the side by the given locales.
 */
package org.brarimex.tm3.httpconnector.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.TmgrKey;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.GlossaryServer;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.TermManagerServerInfo;

/**
 * The term-manager form protocol over the glossary and blacklist of a project, through the same
 * repository sessions as the v2 service. Connect opens the project's glossary and blacklist (a
 * project needs one of them) and answers their locales; its user id is the session key that every
 * later call sends back. The arguments are named as the term-manager servlets pass them.
 */
class RepositoryGlossaryServer implements GlossaryServer {

    /**
     * Serves the glossary side itself and the blacklist side through blacklist().
     */
    private final RepositoryOperationsFactory _factory;

    /**
     * Session id to key; an entry lives from connect to disconnect.
     */
    private final Map<String, TmgrKey> _sessions = new ConcurrentHashMap<>();

    RepositoryGlossaryServer(RepositoryOperationsFactory factory) {
        _factory = factory;
    }

    private RepositoryOperations operations(TmgrKey key, boolean blacklist) throws OperationsException {
        // The same key reaches either side; the factory keeps the two apart because its session
        // key includes the kind.
        return (RepositoryOperations) (blacklist ? _factory.blacklist().getOperations(key) : _factory.getOperations(key));
    }

    private RepositoryOperations operations(String userId, boolean blacklist) throws TmException {
        // A null id becomes the empty string because ConcurrentHashMap rejects null keys; sessions
        // are UUIDs, so that id is never found.
        TmgrKey key = _sessions.get(StringUtils.defaultString(userId));
        if (key == null) {
            throw new TmException("Not connected.");
        }
        try {
            return operations(key, blacklist);
        } catch (OperationsException e) {
            // Factory refusals of every category become a TmException with the same message.
            throw new TmException(e.getMessage(), e);
        }
    }

    private IGlossaryConnector glossary(String userId) throws TmException {
        return (IGlossaryConnector) operations(userId, false).getConnector();
    }

    @Override
    public TermManagerServerInfo connect(String project, String user, String password) throws TmException {
        // Locales are not known yet; the repositories supply them below.
        TmgrKey key = TmgrKey.newKey(project, user, password, null, null);
        Set<Locale> locales = new LinkedHashSet<>();
        ServerInfo info = null;
        // Glossary first, then blacklist: info keeps the first side found, so with both present
        // the glossary's name and locales are answered and the blacklist only adds its locale to
        // the set.
        for (boolean blacklist : new boolean[] { false, true }) {
            try {
                ServerInfo found = operations(key, blacklist).getConnector().getServerInfo();
                info = info == null ? found : info;
                // A blacklist has only a target locale, so its null source is skipped.
                if (found.getSourceLocale() != null) {
                    locales.add(found.getSourceLocale());
                }
                // The set keeps first-seen order and drops duplicates: a glossary en/de with a
                // blacklist for fr gives [en, de, fr], and with a blacklist for de gives [en, de].
                locales.add(found.getTargetLocale());
            } catch (OperationsException e) {
                // A project without a glossary or a blacklist is refused as AUTHORIZATION.
                if (e.getValue() != OperationsExceptionValue.AUTHORIZATION) {
                    // Any other refusal, a wrong password for example, ends connect at once.
                    throw new TmException(e.getMessage(), e);
                }
            }
        }
        // Reached only when both sides were refused as AUTHORIZATION.
        if (info == null) {
            throw new TmException(String.format("Project %s has no glossary and no blacklist.", project));
        }
        // The session is stored only after a side opened, so a refused connect leaves no entry
        // here.
        _sessions.put(key.getSession(), key);
        return new TermManagerServerInfo(info.getName(), info.getSourceLocale(), info.getTargetLocale(),
                info.getVersion(), locales.toArray(new Locale[0]), user, key.getSession());
    }

    @Override
    public void disconnect(String userId) {
        // Removing first makes a repeated disconnect, or one with an unknown id, do nothing.
        TmgrKey key = _sessions.remove(StringUtils.defaultString(userId));
        for (boolean blacklist : new boolean[] { false, true }) {
            try {
                if (key != null) {
                    // The factory returns the side's open operations or opens them; a side the
                    // project lacks throws and is skipped.
                    operations(key, blacklist).disconnect();
                }
            } catch (OperationsException e) {
                // Nothing of that kind was open.
            }
        }
    }

    /**
     * Descriptions come as "type=value" pairs, each closed by U+241E. Without an option the new term
     * is stored under its own id (APPEND would store a new one), which is answered.
     */
    @Override
    public String addTerm(String project, String sourceLocale, String targetLocale, String source,
            String sourceDescription, String target, String targetDescription, String userId) throws TmException {
        Term term = new Term(source, Locale.makeLocale(sourceLocale), target, Locale.makeLocale(targetLocale));
        addAttributes(term.getSourceAttributes(), sourceDescription);
        addAttributes(term.getTargetAttributes(), targetDescription);
        // A false answer from the updater becomes an exception naming the source text.
        if (!glossary(userId).getUpdater().addTerm(term, null)) {
            throw new TmException(String.format("Term '%s' was not added.", source));
        }
        return term.getId();
    }

    private static void addAttributes(List<TermAttribute> attributes, String descriptions) {
        // split drops empty pieces, so a null description or a trailing separator adds nothing:
        // "Domain=IT" U+241E "Note=x" U+241E yields the pairs Domain=IT and Note=x.
        for (String pair : StringUtils.split(StringUtils.defaultString(descriptions), '\u241E')) {
            // A pair needs a non-empty type before its first '=': "=x" and "x" are skipped, while
            // "a=b=c" gives the type a with the value b=c.
            if (pair.indexOf('=') > 0) {
                attributes.add(new TermAttribute(StringUtils.substringBefore(pair, "="),
                        StringUtils.substringAfter(pair, "=")));
            }
        }
    }

    /**
     * The segment is searched on the glossary side whose locale the source locales name; the
     * clients swap the locales for a target search.
     */
    @Override
    public List<SegmentTermHit> searchSegmentTerms(String segment, Locale[] sourceLocales, Locale[] targetLocales,
            boolean includeFuzzy, boolean markCaseDiffFuzzy, String userId) throws TmException {
        IGlossaryConnector glossary = glossary(userId);
        ServerInfo info = glossary.getServerInfo();
        // The source side wins when the glossary's source locale is listed, then the target side:
        // a glossary en to de searched with sourceLocales [de] looks at its target terms.
        QueryMatchLocation location = ArrayUtils.contains(sourceLocales, info.getSourceLocale())
                ? QueryMatchLocation.SOURCE
                : ArrayUtils.contains(sourceLocales, info.getTargetLocale()) ? QueryMatchLocation.TARGET : null;
        // No matching locale or a blank segment gives an empty list without searching.
        if (location == null || StringUtils.isBlank(segment)) {
            return new ArrayList<>();
        }
        TextQuery query = new TextQuery();
        query.addValue(segment);
        query.setLocation(location);
        query.setFuzzy(includeFuzzy);
        query.setMarkCaseDiffFuzzy(markCaseDiffFuzzy);
        return glossary.getSearcher().searchSegmentTerms(query);
    }

    /**
     * The segments map ids to texts; each hit carries a segment with its id, which the servlet
     * writes in front of the hit.
     */
    @Override
    public List<SegmentTermHit> batchSegmentTermsSearch(Map<String, String> segments, Locale[] sourceLocales,
            Locale[] targetLocales, boolean includeFuzzy, boolean markCaseDiffFuzzy, String userId)
            throws TmException {
        List<SegmentTermHit> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : segments.entrySet()) {
            // The map key is set as the id attribute of the segment element before the copy is
            // made, and the copy is what the hits carry.
            XliffTmSegment segment = new XliffTmSegment(entry.getValue(), null, "", null);
            segment.getSegmentElement().addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), entry.getKey());
            segment = new XliffTmSegment(segment);
            // Each text is searched alone, so the locale choice and blank handling are those of
            // searchSegmentTerms; a blank text adds no hits.
            for (SegmentTermHit hit : searchSegmentTerms(entry.getValue(), sourceLocales, targetLocales, includeFuzzy,
                    markCaseDiffFuzzy, userId)) {
                // All hits of one text share the same segment object.
                hit.setSegment(segment);
                result.add(hit);
            }
        }
        // Hits follow the map's iteration order, grouped by text.
        return result;
    }

    @Override
    public Page<Term> concordanceSearch(Locale sourceLocale, Locale targetLocale, GlossaryConcordanceQuery query,
            String userId) throws TmException {
        return glossary(userId).getSearcher().concordanceSearch(query);
    }

    @Override
    public List<SegmentBlacklistTermHit> searchSegmentBlacklistTerms(String segment, Locale[] locales, String userId)
            throws TmException {
        // A project without a blacklist fails here through the factory and is wrapped as a
        // TmException.
        IBlacklistConnector blacklist = (IBlacklistConnector) operations(userId, true).getConnector();
        // Only the blacklist's one locale, its target, is checked: a blacklist for de answers only
        // when de is among the locales.
        if (!ArrayUtils.contains(locales, blacklist.getServerInfo().getTargetLocale()) || StringUtils.isBlank(segment)) {
            return new ArrayList<>();
        }
        TextQuery query = new TextQuery();
        query.addValue(segment);
        // Blacklist terms are matched on the target side, where its locale is.
        query.setLocation(QueryMatchLocation.TARGET);
        return blacklist.getSearcher().searchSegmentTerms(query);
    }
}
