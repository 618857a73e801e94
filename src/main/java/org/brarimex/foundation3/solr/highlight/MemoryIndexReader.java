/*
 * Presents one analyzed text as a single-document Lucene leaf reader. The document has ID 0 and
 * one field, CONTENT. Terms come from a TermNodeIndex whose nodes each hold a term and an array of
 * InfoNode entries with position, offsets and payload. The nested Fields, Terms, TermsEnum and
 * PostingsEnum classes share that index and use a node's index as the term ordinal. Lookups go
 * through TermNodeIndex.binarySearch, and norms are whatever NumericDocValues the constructor
 * receives. Doc values, stored fields and field infos are not provided.
 */
package org.brarimex.foundation3.solr.highlight;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.OrdTermState;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

class MemoryIndexReader extends LeafReader {

    /**
     * Exposes one field whose terms are shared by every enumerator made from it.
     */
    static class MemoryFields extends Fields {

        final MemoryTerms _terms;

        MemoryFields(TermNodeIndex nodes) {
            _terms = new MemoryTerms(nodes);
        }

        @Override
        public Iterator<String> iterator() {
            // Yields CONTENT once, after which hasNext is false.
            return new Iterator<String>() {

                boolean pending = true;

                @Override
                public boolean hasNext() {
                    return pending;
                }

                @Override
                public String next() {
                    if (pending) {
                        pending = false;

                        return "CONTENT";
                    } else {
                        return null;
                    }
                }
            };
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public Terms terms(String field) {
            // Returns the same terms whatever field name is asked for.
            return _terms;
        }
    }

    /**
     * Postings of one term in document 0. _doc starts at -1 and goes to 0 and then to
     * Integer.MAX_VALUE, the no-more-docs value. _pointer indexes the term's InfoNode array.
     */
    static class MemoryPostingsEnum extends PostingsEnum {

        int _doc = -1;

        int _pointer = -1;

        final TermNodeIndex.InfoNode[] _infos;

        MemoryPostingsEnum(TermNodeIndex.InfoNode[] infos) {
            _infos = infos;
        }

        @Override
        public int advance(int target) throws IOException {
            // Any target of 0 or below lands on document 0, and anything higher is exhausted; for
            // example advance(1) returns Integer.MAX_VALUE.
            if (target <= 0) {
                _doc = 0;

                return 0;
            } else {
                _doc = Integer.MAX_VALUE;

                return Integer.MAX_VALUE;
            }
        }

        @Override
        public long cost() {
            return 0;
        }

        @Override
        public int docID() {
            return _doc;
        }

        @Override
        public int endOffset() throws IOException {
            return _infos[_pointer].end;
        }

        @Override
        public int freq() throws IOException {
            // Every entry is an occurrence in document 0, so the frequency is the array length.
            return _infos.length;
        }

        @Override
        public BytesRef getPayload() throws IOException {
            return _infos[_pointer].payload;
        }

        @Override
        public int nextDoc() throws IOException {
            // The first call moves to document 0 and every later call ends the enumeration.
            if (_doc < 0) {
                _doc = 0;

                return _doc;
            } else {
                _doc = Integer.MAX_VALUE;

                return Integer.MAX_VALUE;
            }
        }

        @Override
        public int nextPosition() throws IOException {
            // Pre-increments, so the first call reads entry 0. Callers may call it at most freq()
            // times, and the offset and payload getters read whichever entry it last moved to.
            return _infos[++_pointer].position;
        }

        @Override
        public int startOffset() throws IOException {
            // Valid only after nextPosition, since _pointer starts at -1.
            return _infos[_pointer].start;
        }
    }

    static class MemoryTerms extends Terms {

        final TermNodeIndex _nodes;

        MemoryTerms(TermNodeIndex nodes) {
            _nodes = nodes;
        }

        @Override
        public int getDocCount() {
            // One document holds all terms, so the count is 1 unless there are no terms.
            return size() > 0 ? 1 : 0;
        }

        @Override
        public long getSumDocFreq() {
            // Each term occurs in exactly one document, so the sum equals the number of terms.
            return size();
        }

        @Override
        public long getSumTotalTermFreq() {
            // Sums occurrences across terms; for example, nodes with 2 and 3 entries give 5.
            int result = 0;

            for (int i = 0; i < _nodes.size(); i++) {
                result += _nodes.get(i).infos.length;
            }

            return result;
        }

        @Override
        public boolean hasFreqs() {
            return true;
        }

        @Override
        public boolean hasOffsets() {
            return true;
        }

        @Override
        public boolean hasPayloads() {
            return true;
        }

        @Override
        public boolean hasPositions() {
            return true;
        }

        @Override
        public TermsEnum iterator() {
            // A new enumerator, positioned before the first term, on each call.
            return new MemoryTermsEnum(_nodes);
        }

        @Override
        public long size() {
            return _nodes.size();
        }
    }

    static class MemoryTermsEnum extends TermsEnum {

        /**
         * Starts at -1 so the first next() lands on ordinal 0.
         */
        int _ord = -1;

        final TermNodeIndex _nodes;

        MemoryTermsEnum(TermNodeIndex nodes) {
            _nodes = nodes;
        }

        @Override
        public int docFreq() {
            return 1;
        }

        @Override
        public BytesRef next() {
            _ord++;

            // Past the last term, _ord stays at the size and term() and postings() return null.
            if (_ord >= _nodes.size()) {
                return null;
            } else {
                return _nodes.get(_ord).term;
            }
        }

        @Override
        public long ord() {
            return _ord;
        }

        @Override
        public PostingsEnum postings(PostingsEnum reuse, int flags) {
            if (_ord < _nodes.size()) {
                return new MemoryPostingsEnum(_nodes.get(_ord).infos);
            } else {
                return null;
            }
        }

        @Override
        public SeekStatus seekCeil(BytesRef text) {
            // A negative result is read as minus the insertion point minus one; for example, -3
            // puts the enum on ordinal 2. An insertion point equal to the size means no term is
            // greater.
            _ord = _nodes.binarySearch(text);

            if (_ord < 0) {
                _ord = -_ord - 1;

                if (_ord >= _nodes.size()) {
                    return SeekStatus.END;
                } else {
                    return SeekStatus.NOT_FOUND;
                }
            } else {
                return SeekStatus.FOUND;
            }
        }

        @Override
        public boolean seekExact(BytesRef text) {
            // On a miss the ordinal stays negative.
            _ord = _nodes.binarySearch(text);

            return _ord >= 0;
        }

        @Override
        public void seekExact(BytesRef term, TermState state) throws IOException {
            // Restores the ordinal saved by termState(); the term bytes are not searched again.
            seekExact(((OrdTermState) state).ord);
        }

        @Override
        public void seekExact(long ord) {
            _ord = (int) ord;
        }

        @Override
        public BytesRef term() {
            if (_ord < _nodes.size()) {
                return _nodes.get(_ord).term;
            } else {
                return null;
            }
        }

        @Override
        public TermState termState() throws IOException {
            // Only the ordinal is kept, which is enough to reposition this enum.
            OrdTermState ts = new OrdTermState();

            ts.ord = _ord;

            return ts;
        }

        @Override
        public long totalTermFreq() {
            // Reads the node at the current ordinal, so it needs a positioned enum.
            return _nodes.get(_ord).infos.length;
        }
    }

    private final MemoryFields _fields;

    /**
     * Handed to callers for any field name.
     */
    private final NumericDocValues _norms;

    MemoryIndexReader(TermNodeIndex nodes, NumericDocValues norms) {
        _norms = norms;
        _fields = new MemoryFields(nodes);
    }

    @Override
    public void addCoreClosedListener(CoreClosedListener listener) {
        // Core-closed listeners are registered as reader-closed listeners on this reader.
        addCoreClosedListenerAsReaderClosedListener(this, listener);
    }

    @Override
    public void checkIntegrity() throws IOException {
        // do nothing
    }

    @Override
    protected void doClose() {
        // do nothing
    }

    @Override
    public void document(int docID, StoredFieldVisitor visitor) {
        // do nothing
    }

    @Override
    public Fields fields() {
        return _fields;
    }

    @Override
    public BinaryDocValues getBinaryDocValues(String field) {
        return null;
    }

    @Override
    public Bits getDocsWithField(String field) throws IOException {
        return null;
    }

    @Override
    public FieldInfos getFieldInfos() {
        return null;
    }

    @Override
    public Bits getLiveDocs() {
        // Null tells Lucene that no document is deleted.
        return null;
    }

    @Override
    public NumericDocValues getNormValues(String field) {
        return _norms;
    }

    @Override
    public NumericDocValues getNumericDocValues(String field) {
        return null;
    }

    @Override
    public SortedDocValues getSortedDocValues(String field) {
        return null;
    }

    @Override
    public SortedNumericDocValues getSortedNumericDocValues(String field) {
        return null;
    }

    @Override
    public SortedSetDocValues getSortedSetDocValues(String field) {
        return null;
    }

    @Override
    public Fields getTermVectors(int docID) {
        // Document 0's term vectors are the same fields that postings use.
        if (docID == 0) {
            return fields();
        } else {
            return null;
        }
    }

    @Override
    public int maxDoc() {
        return 1;
    }

    @Override
    public int numDocs() {
        return 1;
    }

    @Override
    public void removeCoreClosedListener(CoreClosedListener listener) {
        removeCoreClosedListenerAsReaderClosedListener(this, listener);
    }
}
