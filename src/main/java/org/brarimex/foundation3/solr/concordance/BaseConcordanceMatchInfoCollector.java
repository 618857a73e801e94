package org.brarimex.foundation3.solr.concordance;

/**
 * Receives the matches a concordance scorer finds while it advances: a phrase match, the matches
 * of a single-word query, or the matches of a sloppy query.
 */
public abstract class BaseConcordanceMatchInfoCollector {

	/**
	 * Collects nothing; scorers use it until a collector is installed.
	 */
	public static final BaseConcordanceMatchInfoCollector NOOP_COLLECTOR = new BaseConcordanceMatchInfoCollector() {

		@Override
		protected void phrase(BaseConcordanceScorer scorer) {
		}

		@Override
		protected void single(BaseConcordanceScorer scorer) {
		}

		@Override
		protected void sloppy(BaseConcordanceScorer scorer) {
		}
	};

	protected abstract void phrase(BaseConcordanceScorer scorer);

	protected abstract void single(BaseConcordanceScorer scorer);

	protected abstract void sloppy(BaseConcordanceScorer scorer);
}
