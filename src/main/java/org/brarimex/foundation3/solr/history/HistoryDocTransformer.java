/*
 * Expands the encoded revision snapshots in a result document's _history_ field into readable
 * documents. transform removes the field, decodes each entry through getHistory, numbers the
 * entries in _revision_ and stores the list under [history]. setContext must run first, because
 * getHistory reads the schema from the context's request.
 */
package org.brarimex.foundation3.solr.history;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.lucene.index.IndexableField;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.response.transform.DocTransformer;
import org.apache.solr.response.transform.TransformContext;
import org.apache.solr.schema.SchemaField;
import org.brarimex.foundation3.solr.util.ObjectEncoder;

@Deprecated
public class HistoryDocTransformer extends DocTransformer {
	private TransformContext _context;

	@Override
	public String getName() {
		return "[history]";
	}

	@Override
	public void setContext(TransformContext context) {
		_context = context;
	}

	@Override
	public void transform(SolrDocument doc, int docId) throws IOException {
		// Removing the field keeps the raw encoded values out of the response. A missing or empty
		// list leaves the document unchanged.
		List<?> historyList = (List<?>) doc.remove("_history_");

		if (CollectionUtils.isEmpty(historyList)) {
			return;
		}

		List<SolrInputDocument> result = new ArrayList<>(historyList.size());

		int count = 0;
		for (Object obj : historyList) {
			SolrInputDocument history = getHistory(obj);

			// Revision numbers are list positions as strings, so three entries become "0", "1" and
			// "2".
			history.setField("_revision_", Integer.toString(count));

			result.add(history);

			count++;
		}

		doc.setField(getName(), result);
	}

	private SolrInputDocument getHistory(Object obj) throws IOException {
		if (obj instanceof IndexableField) {
			IndexableField f = (IndexableField) obj;
			// A stored Lucene field is converted to its Java value through the schema type first,
			// so that a binary field yields bytes the check below can decode.
			SchemaField sf = _context.req.getSchema().getFieldOrNull(f.name());
			obj = sf.getType().toObject(f);
		}

		if (obj instanceof ByteBuffer || obj instanceof byte[]) {
			return (SolrInputDocument) ObjectEncoder.decode(obj);
		}

		throw new IOException(Messages.getString("HistoryDocTransformer.0")); //$NON-NLS-1$
	}
}
