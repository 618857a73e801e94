package org.brarimex.foundation3.xliff;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only list iterator over a list, optionally starting at an index or after the last item.
 */
public class XliffListIteratorImpl<T> implements ListIterator<T> {

    private final List<T> _list;

    private int _cursor;

    public XliffListIteratorImpl(List<T> list) {
        this(list, 0);
    }

    /**
     * With fromLast the cursor stands after the last item, so previous() returns it.
     */
    public XliffListIteratorImpl(List<T> list, boolean fromLast) {
        this(list, fromLast ? list.size() : 0);
    }

    public XliffListIteratorImpl(List<T> list, int startIndex) {
        if (startIndex < 0 || startIndex > list.size()) {
            throw new IndexOutOfBoundsException(String.valueOf(startIndex));
        }
        _list = list;
        _cursor = startIndex;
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
