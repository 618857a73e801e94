/*
 * Prepares add and delete commands for the revision-history processing further down the update
 * chain. For each add it assigns a missing _id_, reads the _revision_ command and keeps or drops
 * _revision_ and _session_ before forwarding. For each delete-by-query it merges the request's fq
 * filters into the query. The protected methods are hooks with default behaviour for subclasses.
 * Downstream failures are logged and added to the response, together with the collection name, the
 * timestamp and the command index, instead of being rethrown.
 */
package org.brarimex.foundation3.solr.history;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.brarimex.foundation3.solr.model.update.SolrUpdateProcessorException;
import org.brarimex.foundation3.solr.util.SolrExceptionMapper;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;

@Deprecated
public class HistoryPredistributeUpdateProcessor extends UpdateRequestProcessor {
	/**
	 * System property holding a comma-separated list, read by getIdFields.
	 */
	private static final String GS4TR_SOLR_ID_FIELDS = "gs4tr.solr.id.fields";
	private static final Log _logger = LogFactory.getLog(HistoryPredistributeUpdateProcessor.class);
	private String _collectionName;
	/**
	 * Zero-based index of the current command within this request. Starting at -1 means the first
	 * increment gives 0.
	 */
	private int _count;
	private SolrQueryResponse _rsp;
	private SolrParams _params;

	public HistoryPredistributeUpdateProcessor(SolrQueryRequest req, SolrQueryResponse rsp,
			UpdateRequestProcessor next) {
		super(next);

		_collectionName = getCollectionName(req);
		_rsp = rsp;

		_params = getParams(req);

		_count = -1;
	}

	@Override
	public void processAdd(AddUpdateCommand cmd) throws IOException {
		_count++;

		SolrInputDocument doc = cmd.getSolrInputDocument();
		if (doc == null) {
			return;
		}

		long timestamp = makeTimestamp();

		boolean keepHistory = keepHistory(_params, doc, timestamp);

		handleId(doc, _params);

		Object obj = doc.getFieldValue("_revision_"); //$NON-NLS-1$
		boolean isAdd = false;
		String revisionCommand = null;
		if (obj != null) {
			if (obj instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) obj;
				// When the value is a map, such as an atomic-update map, its first value is taken
				// as the command.
				revisionCommand = map.values().iterator().next().toString();
			} else {
				revisionCommand = obj.toString();
			}
			// A skip command returns without forwarding, so the document is not passed down the
			// chain.
			if ("skip".equals(revisionCommand)) { //$NON-NLS-1$
				return;
			}
			isAdd = "add".equals(revisionCommand); //$NON-NLS-1$
		}

		if (!keepHistory) {
			doc.removeField("_revision_"); //$NON-NLS-1$
		}

		preprocessSolrInputDocument(doc, _params, timestamp);

		String session = getSession(doc, _params, timestamp);
		// A session is kept only for an add that keeps history. If the hook supplies none, a new
		// UUID starts one. In every other case any _session_ the client sent is removed.
		if (keepHistory && isAdd) {
			if (session == null) {
				session = makeNewId();
			}
			doc.setField("_session_", session); //$NON-NLS-1$
		} else {
			doc.removeField("_session_"); //$NON-NLS-1$
		}

		try {
			super.processAdd(cmd);
		} catch (Exception e) {
			// The error is reported through the response rather than thrown, so this call returns
			// normally.
			handleException(timestamp, false, e);
		}
	}

	@Override
	public void processDelete(DeleteUpdateCommand cmd) throws IOException {
		_count++;

		long timestamp = makeTimestamp();

		// Only delete-by-query is rewritten; deletes by id pass through unchanged.
		if (!cmd.isDeleteById()) {
			String[] arr = _params.getParams("fq"); //$NON-NLS-1$

			List<String> queries = new ArrayList<String>();
			if (arr != null && arr.length > 0) {
				queries.addAll(Arrays.asList(arr));
			}
			queries.add(cmd.getQuery());

			preprocessDeleteQueries(queries, _params, timestamp);

			// With several queries, each becomes a required nested clause. For example, fq type:a
			// plus query id:1 deletes only documents matching both. A lone query is used as it is.
			if (queries.size() > 1) {
				SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
				for (String q : queries) {
					builder.mustNested(q);
				}
				cmd.setQuery(builder.buildQuery());
			} else {
				cmd.setQuery(queries.get(0));
			}
		}

		try {
			super.processDelete(cmd);
		} catch (Exception e) {
			handleException(timestamp, false, e);
		}
	}

	protected String getCollectionName(SolrQueryRequest req) {
		String result = req.getCore().getCoreDescriptor().getCollectionName();
		// Falls back to the core name when the descriptor has no collection name.
		if (StringUtils.isEmpty(result)) {
			result = req.getCore().getName();
		}
		return result;
	}

	protected String[] getIdFields() {
		try {
			String prop = System.getProperty(GS4TR_SOLR_ID_FIELDS);
			if (StringUtils.isEmpty(prop)) {
				return null;
			}
			return prop.split(",");
		} catch (Exception e) {
			return null;
		}
	}

	protected SolrParams getParams(SolrQueryRequest req) {
		return req.getParams();
	}

	protected String getSession(SolrInputDocument doc, SolrParams params, long timestamp) {
		return null;
	}

	protected void handleException(long time, boolean onWrite, Exception e) {
		if (_logger.isErrorEnabled()) {
			_logger.error(e.getMessage(), e);
		}

		SolrUpdateProcessorException sbe = new SolrUpdateProcessorException(_collectionName, time, _count, e);
		SolrExceptionMapper.addExceptionToSolrQueryResponse(_rsp, sbe);
	}

	protected void handleId(SolrInputDocument doc, SolrParams params) {
		if (doc.getFieldValue("_id_") == null) { //$NON-NLS-1$
			doc.setField("_id_", makeNewId()); //$NON-NLS-1$
		}
	}

	protected boolean keepHistory(SolrParams params, SolrInputDocument doc, long timestamp) {
		return true;
	}

	protected String makeNewId() {
		return UUID.randomUUID().toString();
	}

	protected long makeTimestamp() {
		return new Date().getTime();
	}

	protected void preprocessDeleteQueries(List<String> queries, SolrParams params, long timestamp) {
	}

	protected void preprocessSolrInputDocument(SolrInputDocument doc, SolrParams params, long timestamp) {
	}
}
