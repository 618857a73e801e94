/*
 * Creates the element iterator through initIterator on first use and reuses it afterwards.
 * Subclasses supply initIterator and next.
 */
package org.brarimex.foundation3.tbx;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Iterates wrappers of the elements initIterator selects on first use.
 */
public abstract class AbstractTbxElementIterator<T>
		implements Iterator<T> {

	private Iterator<Element> _elementIterator;

	@Override
	public boolean hasNext() {
		// A null from initIterator means there are no elements, so hasNext answers false.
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
