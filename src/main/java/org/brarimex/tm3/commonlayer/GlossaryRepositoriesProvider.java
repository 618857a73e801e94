/*
 * Exposes a set of glossary connectors as one searcher and updater. Each search or update builds
 * an anonymous collector and passes it to the inherited doForAll or doForAllQuiet. The collector's
 * execute receives one connector holder and first asks RepositoriesProviderHelper whether that
 * holder accepts the query or item. Only then does it call the holder's own searcher or updater.
 * Segment-term hit lists are re-sorted with the configured term sort. Concordance pages are
 * trimmed and optionally re-ordered by score. The two settings are plain fields read at call time,
 * so setters affect later calls only.
 */
package org.brarimex.tm3.commonlayer;

import static org.brarimex.tm3.commonlayer.RepositoriesProviderHelper.canUpdate;
import static org.brarimex.tm3.commonlayer.RepositoriesProviderHelper.checkQuery;
import static org.brarimex.tm3.commonlayer.RepositoriesProviderHelper.checkUpdate;
import static org.brarimex.tm3.commonlayer.RepositoriesProviderHelper.filterUpdate;
import static org.brarimex.tm3.commonlayer.RepositoriesProviderHelper.postProcessPage;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.api.glossary.GlossarySortConfiguration;
import org.brarimex.tm3.api.glossary.IGlossaryComponentProvider;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.IGlossarySearcherProvider;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.IGlossaryUpdaterProvider;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.model.GlossaryConnectorHolder;
import org.brarimex.tm3.commonlayer.util.GlossarySearchHelper;

public class GlossaryRepositoriesProvider
		extends AbstractRepositoriesProvider<GlossaryConnectorHolder, IGlossaryComponentProvider>
		implements IGlossarySearcher, IGlossaryUpdater, IGlossarySearcherProvider, IGlossaryUpdaterProvider {

	/**
	 * Defaults to false, so concordance results keep their collected order unless
	 * setSortConcordanceByScore(true) is called.
	 */
	private boolean _sortConcordanceByScore;
	/**
	 * Stays null until setTermSortConfiguration is called, and is then passed as is to
	 * GlossarySearchHelper.sortTerms.
	 */
	private GlossarySortConfiguration _sortConfiguration;

	public GlossaryRepositoriesProvider(ConnectorProvider provider, List<ConnectionInfo> connectionInfos)
			throws TmException {
		super(provider, connectionInfos, GlossaryConnectionInfo.class);
	}

	@Override
	public boolean addTerm(final Term term, final UpdateOption option) throws TmException {
		return doForAll(new BooleanCollector() {

			@Override
			public Boolean execute(GlossaryConnectorHolder holder) throws TmException {
				// The && skips the updater when the holder rejects the term. checkUpdate wraps an
				// invalid term (null, or missing locale or text) into a TmParseException instead
				// of returning false.
				return checkUpdate(term, holder) && holder.getUpdater().addTerm(term, option);
			}
		});
	}

	@Override
	public BatchProcessResult addTerms(final List<Term> terms, final UpdateOption option) {
		return doForAllQuiet(new BatchProcessResultCollector() {

			@Override
			public BatchProcessResult execute(GlossaryConnectorHolder holder) throws TmException {
				// Keeps only the terms this holder accepts. If any term is invalid, the whole call
				// for this holder throws rather than dropping just that term.
				List<Term> r = filterUpdate(terms, holder);
				// An empty filtered list yields null rather than calling the updater with nothing
				// to add.
				return r.isEmpty() ? null : holder.getUpdater().addTerms(r, option);
			}
		}).getResult();
	}

	@Override
	public List<SegmentTermHit> batchSegmentTermsSearch(final BatchSegmentSearchQuery query) throws TmException {
		List<SegmentTermHit> hits = new ArrayList<SegmentTermHit>();
		// The collected hits are copied into a fresh list so that sortTerms works on a list owned
		// by this method.
		hits.addAll(doForAll(new ListCollector<SegmentTermHit>() {

			@Override
			public List<SegmentTermHit> execute(GlossaryConnectorHolder connectionHolder) throws TmException {
				return checkQuery(query, connectionHolder) ? connectionHolder.getSearcher().batchSegmentTermsSearch(query)
						: null;
			}
		}));
		return GlossarySearchHelper.sortTerms(hits, getSortConfiguration());
	}

	@Override
	public Page<Term> concordanceSearch(final GlossaryConcordanceQuery query)
	{
		Page<Term> page = doForAllQuiet(new PageCollector<Term>() {

			@Override
			public Page<Term> execute(GlossaryConnectorHolder connectionHolder) throws TmException {
				return checkQuery(query, connectionHolder) ? connectionHolder.getSearcher().concordanceSearch(query) : null;
			}
		}).getResult();
		// Returns early without trimming when the page carries an error or has no results.
		// Otherwise it keeps at most query.getMaxResults() terms, sorting them by descending score
		// first when the flag is set.
		postProcessPage(page, query.getMaxResults(), isSortConcordanceByScore());
		return page;
	}

	/**
	 * The provider itself is the searcher, so callers always search across all connectors.
	 */
	public IGlossarySearcher getSearcher() {
		return this;
	}

	/**
	 * The provider itself is the updater, so each update fans out to every connector that accepts
	 * it.
	 */
	public IGlossaryUpdater getUpdater() {
		return this;
	}

	public boolean isSortConcordanceByScore() {
		return _sortConcordanceByScore;
	}

	@Override
	public boolean removeAllTerms() throws TmException {
		return doForAll(new BooleanCollector() {

			@Override
			public Boolean execute(GlossaryConnectorHolder holder) throws TmException {
				// Uses canUpdate instead of checkUpdate because there is no term whose locales
				// could be checked. Every updatable holder that has server info is cleared.
				return canUpdate(holder) && holder.getUpdater().removeAllTerms();
			}
		});
	}

	@Override
	public boolean removeTerm(final Term term) throws TmException {
		return doForAll(new BooleanCollector() {

			@Override
			public Boolean execute(GlossaryConnectorHolder holder) throws TmException {
				return checkUpdate(term, holder) && holder.getUpdater().removeTerm(term);
			}
		});
	}

	@Override
	public List<SegmentTermHit> searchSegmentTerms(final SegmentSearchQuery query) throws TmException {
		List<SegmentTermHit> hits = new ArrayList<SegmentTermHit>();
		// Unlike the TextQuery overload, this one uses a collector bounded by the query's
		// maxResults. The merged hits are still sorted afterwards.
		hits.addAll(doForAll(new LimitedListCollector<SegmentTermHit>(query.getMaxResults()) {

			@Override
			public List<SegmentTermHit> execute(GlossaryConnectorHolder connectionHolder) throws TmException {
				return checkQuery(query, connectionHolder) ? connectionHolder.getSearcher().searchSegmentTerms(query)
						: null;
			}
		}));
		return GlossarySearchHelper.sortTerms(hits, getSortConfiguration());
	}

	@Override
	public List<SegmentTermHit> searchSegmentTerms(final TextQuery query) throws TmException {
		List<SegmentTermHit> hits = new ArrayList<SegmentTermHit>();
		hits.addAll(doForAll(new ListCollector<SegmentTermHit>() {

			@Override
			public List<SegmentTermHit> execute(GlossaryConnectorHolder connectionHolder) throws TmException {
				return checkQuery(query, connectionHolder) ? connectionHolder.getSearcher().searchSegmentTerms(query)
						: null;
			}
		}));
		return GlossarySearchHelper.sortTerms(hits, getSortConfiguration());
	}

	@Override
	public SegmentSearchResult<Term> searchTerms(final SegmentQuery query) throws TmException {
		return doForAll(new SegmentSearchCollector<Term>() {

			@Override
			public SegmentSearchResult<Term> execute(GlossaryConnectorHolder connectionHolder) throws TmException {
				return checkQuery(query, connectionHolder) ? connectionHolder.getSearcher().searchTerms(query) : null;
			}
		});
	}

	@Override
	public SegmentSearchResult<Term> searchTerms(final TextQuery query) throws TmException {
		return doForAll(new SegmentSearchCollector<Term>() {

			@Override
			public SegmentSearchResult<Term> execute(GlossaryConnectorHolder connectionHolder) throws TmException {
				return checkQuery(query, connectionHolder) ? connectionHolder.getSearcher().searchTerms(query) : null;
			}
		});
	}

	public void setSortConcordanceByScore(boolean sortConcordanceByScore) {
		_sortConcordanceByScore = sortConcordanceByScore;
	}

	public void setTermSortConfiguration(GlossarySortConfiguration sortConfiguration) {
		_sortConfiguration = sortConfiguration;
	}

	private GlossarySortConfiguration getSortConfiguration() {
		return _sortConfiguration;
	}

	@Override
	protected GlossaryConnectorHolder createConnectorHolder(IConnector connector) {
		// The cast fails with a ClassCastException for a connector that is not an
		// IGlossaryConnector. The holder is also given this provider.
		return new GlossaryConnectorHolder((IGlossaryConnector) connector, this);
	}

	@Override
	protected Class<IGlossaryComponentProvider> getComponentProviderInteface() {
		return IGlossaryComponentProvider.class;
	}
}
