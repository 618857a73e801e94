package org.brarimex.foundation3.tbx;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Iterates over wrappers of the elements that initIterator selects. The selection is made on the
 * first use, not at construction.
 */
public abstract class AbstractTbxElementIterator<T>
		implements Iterator<T> {

	private Iterator<Element> _elementIterator;

	@Override
	public boolean hasNext() {
		return getElementIterator() != null && getElementIterator().hasNext();
	}

	protected Iterator<Element> getElementIterator() {
		if (_elementIterator == null) {
			_elementIterator = initIterator();
		}
		return _elementIterator;
	}

	protected abstract Iterator<Element> initIterator();
}
