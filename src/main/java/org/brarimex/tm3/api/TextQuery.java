/*
 * Segment query of String values; iterating it walks the list returned by the inherited getValues.
 */
package org.brarimex.tm3.api;

import java.util.Iterator;

public class TextQuery extends AbstractSegmentQuery<String> {

    public TextQuery() {
	super();
    }

    public TextQuery(TextQuery q) {
	super(q);
    }

    @Override
    public Iterator<String> iterator() {
	return getValues().iterator();
    }

}
