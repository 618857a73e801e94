package org.brarimex.foundation3.solr.update;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.solr.common.SolrInputField;
import org.apache.solr.update.AddUpdateCommand;
import org.brarimex.foundation3.solr.model.update.ExtendedAddUpdateCommand;

/**
 * Gives the add command once, with its id set when one is given. With current set, the command
 * carries a "_current_" field for the history the merge produces.
 */
class SimpleAddIterator implements Iterator<ExtendedAddUpdateCommand> {

	private ExtendedAddUpdateCommand _next;

	SimpleAddIterator(AddUpdateCommand cmd, String id, boolean current) {
		if (id != null) {
			cmd.solrDoc.setField("_id_", id);
		}
		_next = new ExtendedAddUpdateCommand(cmd, current ? new SolrInputField("_current_") : null);
	}

	@Override
	public boolean hasNext() {
		return _next != null;
	}

	@Override
	public ExtendedAddUpdateCommand next() {
		if (_next == null) {
			throw new NoSuchElementException();
		}
		ExtendedAddUpdateCommand result = _next;
		_next = null;
		return result;
	}
}
