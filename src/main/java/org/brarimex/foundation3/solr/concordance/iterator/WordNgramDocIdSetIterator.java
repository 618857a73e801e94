/*
 * Finds the documents in which every word of an n-gram occurs, then merges the words' positions
 * inside each one to find places where all of them line up at their offsets. Each such place is
 * recorded as a ConcordanceMatchInfo. doNext joins at document level and setValidPosition at
 * position level. fillCurrentState keeps a place only when its payload mask shares no bit with the
 * configured mask, and passes it to the calculator. Callers walk the matches with resetInfoIndex
 * and getNextInfo. A null holders array gives an iterator that is empty from the start.
 */
package org.brarimex.foundation3.solr.concordance.iterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.brarimex.foundation3.solr.concordance.Messages;
import org.brarimex.foundation3.solr.concordance.WordNgramCalculator;
import org.brarimex.foundation3.solr.concordance.WordNgramScorer.PostingsHolder;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceMatchInfo;

public class WordNgramDocIdSetIterator extends DocIdSetIterator {

    private long                               _cost           = 0;
    private boolean                            _done           = false;
    private PostingsHolder                     _firstHolder;
    private PostingsHolder[]                   _holders;
    private WordNgramCalculator                _calculator;
    private int                                _infoCount      = 0;
    private int                                _infoIndex      = 0;
    /**
     * Reused between documents and doubled when full; only the first _infoCount entries belong to
     * the current document.
     */
    private ConcordanceMatchInfo[]             _infos          = new ConcordanceMatchInfo[8];
    private PostingsHolder                     _lastHolder;
    /**
     * Bits set here reject any match whose info mask has one of them set.
     */
    private int                                _mask;
    private int                                _matchDoc       = -1;
    private int                                _offset;
    private int                                _repeat;
    private int                                _wordPositionLength;

    public WordNgramDocIdSetIterator(PostingsHolder[] holders, int repeat,
            WordNgramCalculator calculator, int correction) {

        if (holders == null) {
            _done = true;
            _wordPositionLength = 0;
        } else {
            // First and last holders are taken before the sort reorders the array by cost; they
            // give the match's character offsets and its length. Example: words at offsets 0, 1, 2
            // with correction 1 give length 3.
            _firstHolder = holders[0];
            _lastHolder = holders[holders.length - 1];
            _wordPositionLength = correction + _lastHolder.getOffset();
            // Ascending cost puts the cheapest postings at index 0, which leads both joins and
            // sets _cost. Long.signum reduces the long difference to -1, 0 or 1.
            Arrays.sort(holders, new Comparator<PostingsHolder>() {

                public int compare(PostingsHolder o1, PostingsHolder o2) {

                    return Long.signum(o1.getCost() - o2.getCost());
                }
            });
            _cost = holders[0].getPostings()
                    .cost();
        }
        _holders = holders;
        _repeat = repeat;
        _calculator = calculator;
    }

    @Override
    public int advance(int target) throws IOException {

        if (_done) {
            return done();
        }
        return doNext(_holders[0].getPostings()
                .advance(target));
    }

    public float calculate() {

        return _calculator.calculate(_infoCount);
    }

    @Override
    public long cost() {

        return _cost;
    }

    @Override
    public int docID() {

        return _matchDoc;
    }

    public int getCurrentPosition() {

        // resetInfoIndex sets -1, meaning no match is selected yet.
        if (_infoIndex < 0) {
            // not valid
            return -1;
        }
        return _infos[_infoIndex].getStart() - _offset;
    }

    public ConcordanceMatchInfo getInfo() {

        return _infos[_infoIndex];
    }

    public int getInfoCount() {

        return _infoCount;
    }

    public int getInfoIndex() {

        return _infoIndex;
    }

    public ConcordanceMatchInfo[] getInfos() {

        return _infos;
    }

    public ConcordanceMatchInfo getNextInfo() {

        // Steps forward; past the end it steps back so the index stays on the last match. Example:
        // two matches starting from -1 give indexes 0, then 1, then null with the index left at 1.
        if (++_infoIndex < _infoCount) {
            return _infos[_infoIndex];
        }
        _infoIndex--;
        return null;
    }

    public int getOffset() {

        return _offset;
    }

    public int getRepeat() {

        return _repeat;
    }

    public int getWordPositionLength() {

        return _wordPositionLength;
    }

    public int infoCount() {

        return _infoCount;
    }

    @Override
    public int nextDoc() throws IOException {

        if (_done) {
            return done();
        }
        return doNext(_holders[0].getPostings()
                .nextDoc());
    }

    public void resetInfoIndex() {

        _infoIndex = -1;
    }

    public void setMask(int mask) {

        _mask = mask;
    }

    public void setOffset(int offset) {

        _offset = offset;
    }

    private int done() {
        _done = true;
        _infoCount = 0;
        _matchDoc = NO_MORE_DOCS;
        return NO_MORE_DOCS;
    }

    /**
     * Same leapfrog as the phrase iterator, over raw postings. Each holder checked has its
     * position cursor reset (index 0, pos -1) so setValidPosition scans the document from its
     * first position.
     */
    private int doNext(int root) throws IOException {

        if (root == NO_MORE_DOCS) {
            return done();
        }
        int count = 0;
        while (true) {
            if (count == _holders.length) {
                // No position passed the mask, so the cheapest postings move to their next
                // document and the join restarts.
                if (setValidPosition()) {
                    _matchDoc = root;
                    return root;
                }
                root = _holders[0].getPostings()
                        .nextDoc();
                if (root == NO_MORE_DOCS) {
                    return done();
                }
                count = 0;
            } else {

                PostingsEnum post = _holders[count].getPostings();
                _holders[count].setIndex(0);
                _holders[count].setPos(-1);
                int doc = post.docID();
                if (doc < root) {
                    if (post.advance(root) == NO_MORE_DOCS) {
                        return done();
                    }
                } else if (doc > root) {
                    root = doc;
                    count = 0;
                } else {
                    count++;
                }
            }
        }
    }

    /**
     * This does not reposition, the calling method must do that first
     */
    private boolean fillCurrentState(int start) throws IOException {

        // The info is written into slot _infoCount either way; a rejected one is overwritten by
        // the next because the count does not grow.
        ConcordanceMatchInfo info = makeInfo(start);

        // check mask
        if ((_mask & info.getMask()) == 0) {
            _calculator.addScoreMultiplier(info);
            _infoCount++;
            return true;
        }
        return false;
    }

    private ConcordanceMatchInfo makeInfo(int start) throws IOException {

        // use xor to invert everything
        int result = 0;
        // Each holder's first payload byte is xor'ed with its mask and the results or'ed, so a bit
        // is set if any word's payload differs from its holder's mask there. Example: payload 0101
        // with mask 0100 gives 0001.
        for (PostingsHolder holder : _holders) {
            int mask = holder.getMask();
            PostingsEnum p = holder.getPostings();
            BytesRef ref = p.getPayload();
            if (ref == null || ref.bytes == null || ref.length < 1) {
                throw new IOException(
                        Messages.getString("WordNgramScorer.2")); //$NON-NLS-1$
            }
            int payload = ref.bytes[ref.offset] & 0xff;
            result |= (payload ^ mask);
        }
        // Capacity doubles: 8, then 16, then 32.
        if (_infoCount == _infos.length) {
            _infos = Arrays.copyOf(_infos, _infoCount * 2);
        }
        ConcordanceMatchInfo info = _infos[_infoCount];
        if (info == null) {
            info = new ConcordanceMatchInfo();
            _infos[_infoCount] = info;
        }
        info.setStart(start);
        info.setEnd(start + _wordPositionLength);
        info.setMask(result);
        info.setStartOffset(_firstHolder.getPostings()
                .startOffset());
        info.setEndOffset(_lastHolder.getPostings()
                .endOffset());
        return info;
    }

    /**
     * Returns false once freq positions are consumed. The stored pos subtracts the holder's
     * offset, so holders that line up share one value, the n-gram's start. Example: the word at
     * offset 2 seen at position 12 stores 10.
     */
    private boolean positionIncremented(int id) throws IOException {
        PostingsHolder holder = _holders[id];
        PostingsEnum postings = holder.getPostings();
        if (holder.getIndex() >= postings.freq()) {
            return false;
        }
        holder.setPos(postings.nextPosition() - holder.getOffset());
        holder.setIndex(holder.getIndex() + 1);
        return true;
    }

    /**
     * Uses a merge-sort algorithm to find valid positions that may match
     */
    private boolean setValidPosition() throws IOException {

        // Position-level leapfrog: a holder behind the root's pos is advanced, and one ahead
        // becomes the new root. When all agree, the match is recorded and holder 0 moves on, so
        // the others then count as behind. Scanning ends when any holder runs out. The result is
        // true if at least one match passed the mask.
        _infoCount = 0;
        int count = 0;
        int root = 0;
        boolean result = false;
        _calculator.reset();
        if (!positionIncremented(0)) {
            return result;
        }
        while (true) {
            if (count == _holders.length) {
                // fillCurrentState is called before the || so it runs even after an earlier match
                // has set result.
                result = fillCurrentState(_holders[0].getPos()) || result;
                count = 0;
                root = 0;
                if (!positionIncremented(0)) {
                    return result;
                }
            } else {
                if (_holders[count].getPos() < _holders[root].getPos()) {
                    if (!positionIncremented(count)) {
                        return result;
                    }
                } else if (_holders[count].getPos() > _holders[root].getPos()) {
                    root = count;
                    count = 0;
                } else {
                    count++;
                }
            }
        }
    }

    public float getScoreMultiplier() {

        return _calculator.getScoreMultiplier();
    }

}
