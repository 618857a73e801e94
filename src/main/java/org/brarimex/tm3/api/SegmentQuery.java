/*
 * Narrows the segment query to XLIFF segments and turns its values into strings, taking each
 * segment's source or target text with whitespace kept.
 */
package org.brarimex.tm3.api;

import java.util.Iterator;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public class SegmentQuery extends AbstractSegmentQuery<XliffSegment> {

    public SegmentQuery() {
        super();
    }

    public SegmentQuery(SegmentQuery q) {
        super(q);
    }

    @Override
    public Iterator<String> iterator() {
        Iterator<String> iterator = new Iterator<String>() {

            // The values and the location are both read once, when iterator() is called, so later
            // changes to the query do not affect an iterator already handed out.
            private Iterator<XliffSegment> localIterator = getValues()
                    .iterator();
            QueryMatchLocation location = getLocation();

            @Override
            public boolean hasNext() {
                return localIterator.hasNext();
            }

            @Override
            public String next() {
                // Only SOURCE selects source text; every other location, SOURCE_AND_TARGET
                // included, yields target text.
                return (location.equals(QueryMatchLocation.SOURCE)) ? localIterator
                        .next().getSource().getTextWithWhite() : localIterator
                        .next().getTarget().getTextWithWhite();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        return iterator;
    }

}
