/*
 * Feeds a HistoryDocumentMerger revision commands one at a time. Each command is packed into a
 * _context_ field of the stored document and merge() is called on it. The test checks the document
 * that results when a removal arrives before the revision it undoes.
 */
package org.brarimex.foundation3.solr.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.update.AddUpdateCommand;
import org.brarimex.foundation3.solr.model.update.RevisionCommand;
import org.junit.jupiter.api.Test;

/** Revision commands merged into a stored document, as the history update chain sends them. */
class HistoryDocumentMergerTest {

	/**
	 * Session ids are 32-character strings; only whether two of them are equal matters here.
	 */
	private static final String A = "0000000000000000000000000000000a", B = "0000000000000000000000000000000b",
			C = "0000000000000000000000000000000c";

	@Test
	void removingASessionThatArrivesEarlyUndoesOnlyThatSession() {
		HistoryDocumentMerger merger = new HistoryDocumentMerger(FieldNameTool.ALL, 0);
		SolrInputDocument doc = new SolrInputDocument();
		doc.setField("_id_", "1");
		// Revision 1, in session A, sets f to a.
		merge(merger, doc, RevisionCommand.ADD, 1, A, "a", null);
		// revision 3 undoes session B before revision 2 (session B) has come, so it waits
		merge(merger, doc, RevisionCommand.REMOVE, 3, C, null, B);
		merge(merger, doc, RevisionCommand.ADD, 2, B, "b", null);
		// Revision 2's session was already removed, so f keeps the value from session A.
		// _revision_ holds the highest revision seen, 3.
		assertEquals("a", doc.getFieldValue("f"));
		assertEquals(3, doc.getFieldValue("_revision_"));
	}

	/**
	 * value is the session to be removed; f, when given, becomes the payload's f field.
	 */
	private static void merge(HistoryDocumentMerger merger, SolrInputDocument doc, RevisionCommand command, int revision,
			String session, String f, String value) {
		NamedList<Object> context = new NamedList<Object>();
		context.add("_command_", command.param());
		context.add("_revision_", revision);
		context.add("_session_", session);
		if (f != null) {
			SolrInputDocument payload = new SolrInputDocument();
			payload.setField("f", f);
			context.add("_payload_", payload);
		}
		if (value != null) {
			context.add("_value_", value);
		}
		doc.setField("_context_", context);
		AddUpdateCommand cmd = new AddUpdateCommand(null);
		cmd.solrDoc = doc;
		merger.merge(cmd);
		// Taken off again so the asserted document holds only merged fields.
		doc.removeField("_context_");
	}
}
