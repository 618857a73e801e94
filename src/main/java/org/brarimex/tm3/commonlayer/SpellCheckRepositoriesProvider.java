/*
 * Fans spell-check requests out to the spell-check connector holders and combines their answers
 * into one result. The class is both the provider and the checker, so getChecker hands back this
 * same object. Each query callback first requires a non-null input and a passing
 * RepositoriesProviderHelper.checkQuery for the locale; otherwise it yields null instead of
 * calling that holder's checker. List results are gathered through doForAll with a ListCollector,
 * and two of the three list methods then run postProcessSpellCheckResults once on the combined
 * list. Word suggestions from all holders are merged into one ordered, duplicate-free set.
 */
package org.brarimex.tm3.commonlayer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.spellcheck.ISpellCheckConnector;
import org.brarimex.tm3.api.spellcheck.ISpellChecker;
import org.brarimex.tm3.api.spellcheck.ISpellCheckerProvider;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.brarimex.tm3.api.spellcheck.SpellCheckConnectionInfo;
import org.brarimex.tm3.api.spellcheck.SuggestionInfo;
import org.brarimex.tm3.commonlayer.model.SpellCheckConnectorHolder;

public class SpellCheckRepositoriesProvider
        extends
            AbstractRepositoriesProvider<SpellCheckConnectorHolder, ISpellCheckerProvider>
        implements
            ISpellCheckerProvider, ISpellChecker {
    public SpellCheckRepositoriesProvider(ConnectorProvider connectorProvider,
            List<ConnectionInfo> connectionInfos) throws TmException {
        super(connectorProvider, connectionInfos,
                SpellCheckConnectionInfo.class);
    }

    /**
     * Returns this provider itself, so checker calls go through the same instance and its holders.
     */
    public ISpellChecker getChecker() {
        return this;
    }

    @Override
    public List<SegmentSuggestionHit> getSegmentSuggestions(final String segment,
            final Locale locale) throws TmException {
        final List<SegmentSuggestionHit> result = doForAll(new ListCollector<SegmentSuggestionHit>() {
            @Override
            public List<SegmentSuggestionHit> execute(SpellCheckConnectorHolder holder)
                    throws TmException {
                // A null segment or a failed locale check yields null, so that holder's checker is
                // not called for this query.
                return segment != null
                        && RepositoriesProviderHelper.checkQuery(locale, holder)
                                ? holder.getChecker().getSegmentSuggestions(segment,
                                        locale)
                                : null;
            }
        });
        // Post-processing runs once on the list combined from all holders, not once per holder.
        return RepositoriesProviderHelper.postProcessSpellCheckResults(result);
    }

    @Override
    public List<SegmentSuggestionHit> getSegmentSuggestions(final XliffSegment segment)
            throws TmException {
        final List<SegmentSuggestionHit> result = doForAll(new ListCollector<SegmentSuggestionHit>() {
            @Override
            public List<SegmentSuggestionHit> execute(SpellCheckConnectorHolder holder)
                    throws TmException {
                // The locale checked is the segment's target locale, not a separate argument. A
                // missing segment, target text or target locale yields null before any checker is
                // called.
                return segment != null && segment.getTarget() != null
                        && segment.getTargetLocale() != null && RepositoriesProviderHelper.checkQuery(
                                segment.getTargetLocale(),
                                holder)
                                        ? holder.getChecker()
                                                .getSegmentSuggestions(
                                                        segment)
                                        : null;
            }
        });
        return RepositoriesProviderHelper.postProcessSpellCheckResults(result);
    }

    @Override
    public List<SegmentSuggestionHit> getSegmentSuggestionsWithoutPostProcessing(
            final String segment, final Locale locale) throws TmException {
        // Uses the same per-holder checks as the string overload, but calls each holder's
        // non-post-processed variant and returns the collected list as it is.
        return doForAll(new ListCollector<SegmentSuggestionHit>() {

            @Override
            public List<SegmentSuggestionHit> execute(SpellCheckConnectorHolder holder)
                    throws TmException {
                return segment != null
                        && RepositoriesProviderHelper.checkQuery(locale, holder)
                                ? holder.getChecker().getSegmentSuggestionsWithoutPostProcessing(segment,
                                        locale)
                                : null;
            }
        });
    }

    @Override
    public SuggestionInfo getSuggestions(final String word, final Locale locale)
            throws TmException {

        // This set is shared by the callbacks below. As a LinkedHashSet, it drops duplicate
        // suggestions and keeps them in the order they were first collected.
        final Set<String> temp = new LinkedHashSet<String>();
        doForAll(new BaseCallback<Void, SuggestionInfo>() {
            @Override
            public void collectValue(SpellCheckConnectorHolder holder,
                    SuggestionInfo value) {
                // Only results flagged as misspelled contribute. A holder that reports the word as
                // correct adds nothing, even if its result carries suggestions.
                if (value != null && value.isMisspelled()) {
                    String[] suggestions = value.getSuggestions();
                    if (suggestions != null) {
                        for (String s : suggestions) {
                            temp.add(s);
                        }
                    }
                }
            }

            @Override
            public SuggestionInfo execute(SpellCheckConnectorHolder holder)
                    throws TmException {
                return word != null && RepositoriesProviderHelper.checkQuery(locale, holder)
                        ? holder.getChecker().getSuggestions(word, locale)
                        : null;
            }

            @Override
            public boolean isOptimistic() {
                return true;
            }
        });

        // The merged answer is misspelled exactly when at least one suggestion was collected.
        // Example: holder A suggests receive and relieve, and holder B suggests receive; the
        // result is misspelled with [receive, relieve]. If every holder reports a misspelling but
        // none gives suggestions, the result is false with a null array.
        return new SuggestionInfo(!temp.isEmpty(),
                temp.isEmpty() ? null : temp.toArray(new String[temp.size()]));
    }

    @Override
    protected SpellCheckConnectorHolder createConnectorHolder(
            IConnector connector) {
        // The cast requires a spell-check connector; any other connector type raises
        // ClassCastException here.
        return new SpellCheckConnectorHolder((ISpellCheckConnector) connector,
                this);
    }

    @Override
    protected Class<ISpellCheckerProvider> getComponentProviderInteface() {
        return ISpellCheckerProvider.class;
    }
}
