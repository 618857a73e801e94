package org.brarimex.foundation3.xliff;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only list iterator over a list, from the start, from the end, or positioned on an item.
 */
public class XliffListIteratorImpl<T> implements ListIterator<T> {

    private final List<T> _list;

    private int _cursor;

    public XliffListIteratorImpl(List<T> list) {
        this(list, false);
    }

    /**
     * With fromLast the cursor stands after the last item, so previous() returns it.
     */
    public XliffListIteratorImpl(List<T> list, boolean fromLast) {
        _list = list;
        _cursor = fromLast ? list.size() : 0;
    }

    /**
     * Positioned as if next() had just returned the item at index.
     */
    public XliffListIteratorImpl(List<T> list, int index) {
        if (index < 0 || index >= list.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        _list = list;
        _cursor = index + 1;
    }

    @Override
    public boolean hasNext() {
        return _cursor < _list.size();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return _list.get(_cursor++);
    }

    @Override
    public boolean hasPrevious() {
        return _cursor > 0;
    }

    @Override
    public T previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return _list.get(--_cursor);
    }

    @Override
    public int nextIndex() {
        return _cursor;
    }

    @Override
    public int previousIndex() {
        return _cursor - 1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(T e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(T e) {
        throw new UnsupportedOperationException();
    }
}
