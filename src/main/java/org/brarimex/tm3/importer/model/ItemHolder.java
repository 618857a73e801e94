package org.brarimex.tm3.importer.model;

import org.brarimex.tm3.solr.importer.model.ItemStatus;

/**
 * What a reader puts on the import queue: an item, or an error message for an item it could not
 * read, or only a status (FINISH, FAIL) that ends the reading. The status starts OK.
 */
public class ItemHolder<T> {

	private T _item;

	private String _errorMessage;

	private ItemStatus _status = ItemStatus.OK;

	public String getErrorMessage() {
		return _errorMessage;
	}

	public T getItem() {
		return _item;
	}

	public ItemStatus getStatus() {
		return _status;
	}

	public void setErrorMessage(String errorMessage) {
		_errorMessage = errorMessage;
	}

	public void setItem(T item) {
		_item = item;
	}

	public void setStatus(ItemStatus status) {
		_status = status;
	}
}
