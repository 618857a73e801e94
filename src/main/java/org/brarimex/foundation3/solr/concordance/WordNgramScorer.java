/*
 * Lucene scorer for one word n-gram query. The constructor wraps the per-term postings holders,
 * repeat count, calculator and offset correction in a WordNgramDocIdSetIterator. Every other
 * method delegates to that iterator, including score (its calculate) and freq (its infoCount).
 * PostingsHolder bundles one term's postings with its cost, start offset in the text and flag
 * mask. It also holds mutable index and pos cursors, which start at 0 and -1 and change through
 * the setters.
 */
package org.brarimex.foundation3.solr.concordance;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.concordance.iterator.WordNgramDocIdSetIterator;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceMatchInfo;

public class WordNgramScorer
    extends Scorer
{
    public static class PostingsHolder
    {
        /**
         * Taken from the postings' own cost() when the holder is built.
         */
        final long cost;

        int index;
        
        final int mask;
        
        /**
         * Code-point start of this term within the query text, for example 0 and 2 for "abcd" and
         * "cdef" in "abcdef".
         */
        final int offset;

        final PostingsEnum postings;

        int pos;

        PostingsHolder( long cost, PostingsEnum postings, int offset, int mask )
        {
            this.cost = cost;
            this.index = 0;
            this.postings = postings;
            this.offset = offset;
            this.mask = mask;
            // -1 marks that no position has been read for this holder yet.
            this.pos = -1;
        }

        public long getCost()
        {
            return cost;
        }

        public int getIndex()
        {
            return index;
        }

        public int getMask()
        {
            return mask;
        }

        public int getOffset()
        {
            return offset;
        }

        public int getPos()
        {
            return pos;
        }

        public PostingsEnum getPostings()
        {
            return postings;
        }

        public void setIndex( int index )
        {
            this.index = index;
        }

        public void setPos( int pos )
        {
            this.pos = pos;
        }
    }

    private WordNgramDocIdSetIterator _iterator;
    
    public WordNgramScorer( Weight weight, WordNgramCalculator calculator, PostingsHolder[] holders, int correction, int repeat )
        throws IOException
    {
        super( weight );
        
        // All scoring and match state lives in the iterator; this scorer only forwards calls to
        // it.
        _iterator = new WordNgramDocIdSetIterator( holders, repeat, calculator, correction );
    }

    @Override
    public int docID()
    {
        return _iterator.docID();
    }

    @Override
    public int freq()
        throws IOException
    {
        return _iterator.infoCount();
    }

    public int getCurrentPosition()
    {
        return _iterator.getCurrentPosition();
    }
    
    public ConcordanceMatchInfo getInfo()
    {
    	return _iterator.getInfo();
    }
    
    public int getInfoCount()
    {
        return _iterator.getInfoCount();
    }

    public int getInfoIndex()
    {
        return _iterator.getInfoIndex();
    }

    public ConcordanceMatchInfo[] getInfos()
    {
        return _iterator.getInfos();
    }

    public ConcordanceMatchInfo getNextInfo()
    {
        return _iterator.getNextInfo();
    }

    public int getOffset()
    {
        return _iterator.getOffset();
    }
    
    public int getRepeat()
    {
    	return _iterator.getRepeat();
    }

    public int getWordPositionLength()
    {
        return _iterator.getWordPositionLength();
    }

    @Override
    public DocIdSetIterator iterator()
    {
        return _iterator;
    }

    public void resetInfoIndex()
    {
    	_iterator.resetInfoIndex();
    }
    
    @Override
    public float score()
        throws IOException
    {
    	// The score is whatever the iterator calculates for its current document.
    	return _iterator.calculate();
    }

    public void setMask( int mask )
    {
        _iterator.setMask( mask );
    }
    
    public void setOffset( int offset )
    {
        _iterator.setOffset( offset );
    }
    
    float getScoreMultiplier()
    {
    	return _iterator.getScoreMultiplier();
    }
}
