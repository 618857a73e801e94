/*
 * Pairs a Lucene Term with a BytesRef payload. Both fields can be replaced through setters after
 * construction.
 */
package org.brarimex.foundation3.solr.model.highlight;

import java.util.Arrays;

import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

public class PayloadTerm {

    private Term _term;
    private BytesRef _payload;

    public PayloadTerm(Term term, BytesRef payload) {
        _term = term;
        _payload = payload;
    }

    public PayloadTerm() {
        super();
    }

    public Term getTerm() {
        return _term;
    }

    public void setTerm(Term term) {
        this._term = term;
    }

    public BytesRef getPayload() {
        return _payload;
    }

    public void setPayload(BytesRef payload) {
        this._payload = payload;
    }

    @Override
    public String toString() {
        // Decodes the term's bytes as UTF-8 but prints the payload's whole backing array, not only
        // its offset and length slice. Both fields must be set before this is called.
        return "(" + _term.bytes().utf8ToString() + "," + Arrays.toString(_payload.bytes) + ")";
    }
}
