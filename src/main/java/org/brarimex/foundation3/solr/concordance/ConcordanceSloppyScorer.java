/*
 * Scorer over several word n-gram sub-scorers. The constructor copies the sub-scorer array into a
 * separate heap array and shares it with a ConcordanceSloppyDocIDIterator, which drives docID()
 * and iteration. Scoring and collection go through the base class's calculator and collector, each
 * given this scorer, which exposes heap() and numScorers().
 */
package org.brarimex.foundation3.solr.concordance;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.concordance.iterator.ConcordanceSloppyDocIDIterator;

public class ConcordanceSloppyScorer
    extends BaseConcordanceScorer
{

    private WordNgramScorer[] _heap;

    private ConcordanceSloppyDocIDIterator _iterator;

    private int _numScorers;

    protected ConcordanceSloppyScorer( Weight weight, boolean needsScores, WordNgramScorer[] subScorers )
    {
        super( weight, needsScores, subScorers );
        _numScorers = subScorers.length;
        // The copy keeps the array passed to the base class separate from the one handed to the
        // iterator and returned by heap().
        _heap = Arrays.copyOf( subScorers, subScorers.length );
        _iterator = new ConcordanceSloppyDocIDIterator( subScorers.length, _heap, -1, this );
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
        // Frequency is fixed at 1, however many sub-scorers match.
        return 1;
    }

    @Override
    public DocIdSetIterator iterator()
    {
        return _iterator;
    }

    @Override
    public float score()
        throws IOException
    {
        return calculator().sloppy( this );
    }

    public void sloppy()
        throws IOException
    {
        collector().sloppy( this );
    }

    WordNgramScorer[] heap()
    {
        return _heap;
    }

    int numScorers()
    {
        return _numScorers;
    }
}
