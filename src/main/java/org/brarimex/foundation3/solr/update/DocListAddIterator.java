/*
 * Iterates over the documents of a DocList, producing one ExtendedAddUpdateCommand per document.
 * Each hit's stored id is read through the searcher, then set on a deep copy of the original input
 * document, optionally together with a "_current_" field. Documents are read lazily, one per next
 * call.
 */
package org.brarimex.foundation3.solr.update;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocList;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.update.AddUpdateCommand;
import org.brarimex.foundation3.solr.model.update.ExtendedAddUpdateCommand;

/**
 * Turns one add command into one command per document the query found: each gets its own copy of
 * the input document with the found document's id.
 */
class DocListAddIterator implements Iterator<ExtendedAddUpdateCommand> {

	private static final String ID = "_id_";

	private final AddUpdateCommand _cmd;
	private final DocIterator _docs;
	private final SolrIndexSearcher _searcher;
	private final boolean _current;

	DocListAddIterator(AddUpdateCommand cmd, DocList list, SolrIndexSearcher searcher, boolean current) {
		_cmd = cmd;
		_docs = list.iterator();
		_searcher = searcher;
		_current = current;
	}

	@Override
	public boolean hasNext() {
		return _docs.hasNext();
	}

	@Override
	public ExtendedAddUpdateCommand next() {
		// The check follows the Iterator contract and stops nextDoc from reading past the list.
		if (!_docs.hasNext()) {
			throw new NoSuchElementException();
		}
		try {
			// Only the stored _id_ field is loaded, which keeps the document read small.
			String id = _searcher.doc(_docs.nextDoc(), Collections.singleton(ID)).get(ID);
			// The copy keeps the changes made to one command from reaching the others or the
			// original command.
			SolrInputDocument doc = _cmd.solrDoc.deepCopy();
			doc.setField(ID, id);
			ExtendedAddUpdateCommand result = new ExtendedAddUpdateCommand(_cmd,
					_current ? new SolrInputField("_current_") : null);
			result.solrDoc = doc;
			return result;
		} catch (IOException e) {
			// Iterator.next cannot throw checked exceptions, so a read failure surfaces as a
			// server error.
			throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, e);
		}
	}
}
