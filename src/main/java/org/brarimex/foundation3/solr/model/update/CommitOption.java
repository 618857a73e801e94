package org.brarimex.foundation3.solr.model.update;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.params.UpdateParams;

/**
 * How an update request is committed, stored as the standard commit, softCommit and waitSearcher
 * parameters of the request: not at all, or by a soft commit that waits for the new searcher.
 */
public enum CommitOption {
	NONE(false, false, false), SOFT_WAIT(true, true, true);

	private final boolean _commit;
	private final boolean _soft;
	private final boolean _wait;

	private CommitOption(boolean commit, boolean soft, boolean wait) {
		_commit = commit;
		_soft = soft;
		_wait = wait;
	}

	/**
	 * Reads the option back from the parameters; anything but a waiting soft commit is NONE.
	 */
	public static CommitOption getOption(SolrParams params) {
		boolean commit = params.getBool(UpdateParams.COMMIT, false);
		boolean soft = params.getBool(UpdateParams.SOFT_COMMIT, false);
		boolean wait = params.getBool(UpdateParams.WAIT_SEARCHER, false);
		for (CommitOption option : values()) {
			if (option._commit == commit && option._soft == soft && option._wait == wait) {
				return option;
			}
		}
		return NONE;
	}

	/**
	 * A null option counts as NONE and removes the commit parameters.
	 */
	public static void setOption(ModifiableSolrParams params, CommitOption option) {
		params.remove(UpdateParams.COMMIT);
		params.remove(UpdateParams.SOFT_COMMIT);
		params.remove(UpdateParams.WAIT_SEARCHER);
		if (option != null && option._commit) {
			params.set(UpdateParams.COMMIT, true);
			params.set(UpdateParams.SOFT_COMMIT, option._soft);
			params.set(UpdateParams.WAIT_SEARCHER, option._wait);
		}
	}
}
