/*
 * Turns Solr update responses and Solr client exceptions into this API's exception types and batch
 * results. Both response methods read errors from an UpdateResponse through SolrExceptionMapper:
 * handleSingleException throws the first one, while makeBatchProcessResult adds each one as a
 * cause to the caller's TmBatchOperationException and takes the causes off the processed count.
 * processException walks the cause chain of any throwable and returns the first matching exception
 * type, wrapping the original throwable. No state is shared between the calls.
 */
package org.brarimex.tm3.solr.util;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrException;
import org.brarimex.foundation3.solr.model.AdminAction;
import org.brarimex.foundation3.solr.model.SolrAdminException;
import org.brarimex.foundation3.solr.model.update.SolrUpdateProcessorException;
import org.brarimex.foundation3.solr.util.SolrExceptionMapper;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmLoadRepositoryException;
import org.brarimex.tm3.api.TmLockedException;
import org.brarimex.tm3.api.TmRemoteServerException;
import org.brarimex.tm3.api.TmServerNotFoundIoException;
import org.brarimex.tm3.api.TmUnauthorizedIoException;
import org.brarimex.tm3.api.TmUpdateException;

public class ExceptionHelper {

	/**
	 * Only the first mapped exception is thrown; any others in the response are dropped.
	 */
	public static void handleSingleException(UpdateResponse res) throws SolrUpdateProcessorException {
		List<SolrUpdateProcessorException> exceptions = SolrExceptionMapper.makeExceptionsFromResponse(res.getResponse());
		if (CollectionUtils.isNotEmpty(exceptions)) {
			throw exceptions.get(0);
		}
	}

	/**
	 * exc must not be null; it collects the causes. Each cause counts as one more skipped item.
	 * For example, total 10, skipped 2 and 3 causes give 5 processed. The returned exception is
	 * null when there are no causes.
	 */
	public static BatchProcessResult makeBatchProcessResult(int total, int skipped, UpdateResponse res,
			TmBatchOperationException exc) {
		// A null response skips mapping, so only causes the caller already put in exc affect the
		// result.
		if (res != null) {
			List<SolrUpdateProcessorException> exceptions = SolrExceptionMapper
					.makeExceptionsFromResponse(res.getResponse());
			if (CollectionUtils.isNotEmpty(exceptions)) {
				for (SolrUpdateProcessorException entry : exceptions) {
					// Each mapped error becomes one cause; its count goes into that cause but is
					// not used in the skipped total below.
					exc.addCause("Batch update exception.", entry.getCause(), (int) entry.getCount());
				}
			}
		}
		if (exc.getCauses().isEmpty()) {
			exc = null;
		} else {
			// Counts every cause in exc, including ones added before this call, not just those
			// from res.
			skipped += exc.getCauses().size();
		}
		return new BatchProcessResult(total, total - skipped, exc);
	}

	@SuppressWarnings("deprecation")
	public static TmException processException(Throwable e, String text) {
		Throwable temp = e;
		// Only the top-level throwable is returned unchanged; a TmException deeper in the chain is
		// wrapped like anything else.
		if (temp instanceof TmException) {
			return (TmException) e;
		}
		while (temp != null) {
			if (temp instanceof SolrAdminException) {
				AdminAction action = ((SolrAdminException) temp).getAction();
				if (action == AdminAction.LOAD) {
					return new TmLoadRepositoryException(Messages.getString("ExceptionHelper.4"), e);
				} else if (action == AdminAction.LOCK) {
					return new TmLockedException(Messages.getString("ExceptionHelper.5"), e);
				}
				// An admin exception with any action other than LOAD or LOCK does not end the
				// walk, so its causes are still checked.
				temp = temp.getCause();
			} else if (temp instanceof SolrUpdateProcessorException) {
				// Unlike the other branches, this one keeps the caller's text as the message.
				return new TmUpdateException(text, e);
			} else if (temp instanceof LockObtainFailedException) {
				return new TmLockedException(Messages.getString("ExceptionHelper.0"), e);
			} else if (temp instanceof HttpSolrClient.RemoteSolrException) {
				HttpSolrClient.RemoteSolrException remote = (HttpSolrClient.RemoteSolrException) temp;
				// Only 401 and 404 get their own types; any other status ends up as
				// TmRemoteServerException.
				SolrException.ErrorCode code = SolrException.ErrorCode.getErrorCode(remote.code());
				switch (code) {
				case UNAUTHORIZED:
					return new TmUnauthorizedIoException(Messages.getString("ExceptionHelper.1"), e);
				case NOT_FOUND:
					return new TmServerNotFoundIoException(Messages.getString("ExceptionHelper.2"), e);
				default:
					break;
				}
				return new TmRemoteServerException(Messages.getString("ExceptionHelper.3"), e);
			} else {
				temp = temp.getCause();
			}
		}
		// Reached when nothing in the chain matches, or when e is null.
		return new TmException(text, e);
	}

}
