/*
 * Keeps a per-document revision history inside the document, driven by the _revision_ command of
 * each add. _history_ holds encoded snapshots, oldest first. add appends a snapshot, and clear
 * collapses the history to its newest snapshot. Any other value reverts the document to an earlier
 * snapshot and drops the snapshots after it. The field filters decide which fields are saved and
 * restored.
 */
package org.brarimex.foundation3.solr.history;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.brarimex.foundation3.solr.util.ObjectEncoder;

@Deprecated
public class HistoryUpdateProcessor extends UpdateRequestProcessor {
	private static final String GS4TR_SOLR_HISTORY_LIMIT = "gs4tr.solr.history.limit";

	public HistoryUpdateProcessor(UpdateRequestProcessor next) {
		super(next);
	}

	@Override
	public void processAdd(AddUpdateCommand cmd) throws IOException {
		final SolrInputDocument doc = cmd.getSolrInputDocument();

		preProcess(cmd);

		String revision = (String) doc.getFieldValue("_revision_"); //$NON-NLS-1$
		if (revision != null) {
			if ("clear".equals(revision)) { //$NON-NLS-1$
				doClear(doc);
			} else if ("add".equals(revision)) { //$NON-NLS-1$
				doAdd(doc);
			} else {
				doRevert(cmd, revision);
			}
		}

		postProcess(cmd);

		super.processAdd(cmd);
	}

	private void clear(SolrInputDocument doc) {
		Iterator<String> ite = doc.keySet().iterator();
		while (ite.hasNext()) {
			String fName = ite.next();
			// Removes each field the revert filter accepts, plus _session_. With the default
			// filter that is every field, including _history_ and _revision_, which the callers
			// set again afterwards.
			if (!shouldRevertFromHistoryField(fName) && !"_session_".equals(fName)) {
				continue;
			}
			ite.remove();
		}
	}

	private void doAdd(SolrInputDocument doc) throws IOException {
		SolrInputDocument historyDoc = new SolrInputDocument();

		Iterator<String> ite = doc.keySet().iterator();
		while (ite.hasNext()) {
			String fName = ite.next();
			// The snapshot leaves out _revision_ and _history_, so history never nests inside
			// itself.
			if ((!shouldAddToHistoryField(fName) && !"_session_".equals(fName)) || "_revision_".equals(fName)
					|| "_history_".equals(fName)) {
				continue;
			}
			historyDoc.put(fName, doc.get(fName));
		}

		SolrInputField historyField = doc.getField("_history_");
		if (historyField == null) {
			doc.addField("_history_", ObjectEncoder.encode(historyDoc));
		} else {
			Collection<Object> values = historyField.getValues();
			// At the limit the oldest snapshot is dropped first. With a limit of 3 and three
			// entries, the list stays at three.
			if (values.size() >= getHistoryLimit()) {
				Iterator<Object> iterator = values.iterator();
				iterator.next();
				iterator.remove();
			}
			values.add(ObjectEncoder.encode(historyDoc));
			historyField.setValue(values, 1.0F);
		}

		// _revision_ becomes the index of the newest snapshot, for example 0 after the first add.
		doc.setField("_revision_", doc.getFieldValues("_history_").size() - 1);
	}

	private void doClear(SolrInputDocument doc) {
		List<?> coll = (List<?>) doc.getFieldValues("_history_");

		if (CollectionUtils.isEmpty(coll)) {
			return;
		}

		clear(doc);

		// The newest snapshot becomes both the document's fields and its only history entry, at
		// revision 0.
		Object obj = coll.get(coll.size() - 1);
		SolrInputDocument last = (SolrInputDocument) ObjectEncoder.decode(obj);
		put(last, doc);

		doc.setField("_history_", obj);
		doc.setField("_revision_", 0);
	}

	private void doRevert(AddUpdateCommand cmd, String revision) throws IOException {
		SolrInputDocument doc = cmd.getSolrInputDocument();
		List<?> coll = (List<?>) doc.getFieldValues("_history_");
		String session = getSessionFromDoc(doc);

		if (CollectionUtils.isEmpty(coll)) {
			return;
		}

		int rev = -1;

		if ("last".equals(revision)) {
			// last targets the snapshot before the newest, index size-2. It keeps the current
			// session so the loop can step back past snapshots from that session. A numeric
			// revision clears the session instead.
			rev = coll.size() - 2;
		} else {
			try {
				rev = Integer.parseInt(revision);
			} catch (NumberFormatException e) {
				return;
			}
			session = null;
		}

		if (rev >= coll.size()) {
			return;
		}

		clear(doc);

		SolrInputDocument result;
		while (true) {
			// Negative targets, from last with a single entry or from a negative number, are
			// clamped to 0.
			if (rev < 0) {
				rev = 0;
			}

			result = (SolrInputDocument) ObjectEncoder.decode(coll.get(rev));
			String resultSession = getSessionFromDoc(result);

			// Example: snapshot sessions s1, s1, s2, s2 with current session s2. last starts at 2,
			// steps back to 1, and stops there because its session differs.
			if (rev == 0 || resultSession == null || session == null || !resultSession.equals(session)) {
				break;
			}

			rev--;
		}

		// History keeps entries 0 through rev.
		List<?> revised = coll.subList(0, rev + 1);

		put(result, doc);

		doc.setField("_history_", revised);
		doc.setField("_revision_", rev);
	}

	private String getSessionFromDoc(SolrInputDocument doc) {
		Object session = doc.getFieldValue("_session_");
		return session == null ? null : session.toString();
	}

	private void put(SolrInputDocument src, SolrInputDocument des) {
		for (Map.Entry<String, SolrInputField> entry : src.entrySet()) {
			if (!this.shouldRevertFromHistoryField(entry.getKey()) && !"_session_".equals(entry.getKey())) {
				continue;
			}
			des.put(entry.getKey(), entry.getValue());
		}
	}

	protected int getHistoryLimit() {
		try {
			// An unset or non-numeric property makes parseInt throw, which gives an unlimited
			// history.
			return Integer.parseInt(System.getProperty(GS4TR_SOLR_HISTORY_LIMIT));
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	protected void postProcess(AddUpdateCommand cmd) {
	}

	protected void preProcess(AddUpdateCommand cmd) {
	}

	protected boolean shouldAddToHistoryField(String fieldName) {
		return true;
	}

	protected boolean shouldRevertFromHistoryField(String fieldName) {
		return true;
	}
}
