/*
 * Builds a Lucene query that matches a piece of text through terms made of four-code-point slices
 * of it. getInstance splits the text into four-code-point terms, plus a tail term overlapping the
 * last full chunk. It records each term's case-fold mask and computes two offset corrections.
 * createWeight resolves term statistics once per searcher. The anonymous Weight's scorer then
 * opens payload postings per leaf and passes each term's postings, start offset and flag mask to a
 * WordNgramScorer. The repeat count is read when scorer() runs, so incrementRepeat calls must come
 * before that.
 */
package org.brarimex.foundation3.solr.concordance;

import com.ibm.icu.text.UTF16;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.brarimex.foundation3.solr.model.analyzer.CharacterType;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceContext;
import org.brarimex.foundation3.solr.util.ICUHelper;

public class WordNgramQuery
    extends Query
{
    private String _text;

    private ConcordanceContext _context;
    
    private LinkedList<Term> _terms;

    private LinkedList<Byte> _masks;

    private int _totalOffsetCorrection;

    private int _lastOffsetCorrection;
    
    private boolean _skipStart;

    private boolean _skipEnd;

    private int _repeat;

    public static WordNgramQuery getInstance( ConcordanceContext context, String text, boolean skipStart,
                                              boolean skipEnd )
    {    	
    	// Null or empty text is rejected with IllegalStateException before anything else.
    	if ( StringUtils.isEmpty( text ) )
    	{
    		throw new IllegalStateException(Messages.getString("WordNgramQuery.0")); //$NON-NLS-1$	
    	}
        String fieldName = context.getFieldName();
        LinkedList<Term> terms = new LinkedList<Term>();
        LinkedList<Byte> masks = new LinkedList<Byte>();

        int length = 0;
        int currentSize = 0;

        ULocale locale = context.getLocale();

        // Walks the text by code point, so a surrogate pair counts once in length. Each time four
        // code points accumulate, that slice becomes a term and prev moves to its end. For
        // example, "abcdef" yields the term "abcd" and leaves "ef" pending.
        for ( int i = 0, prev = 0; i < text.length(); )
        {
            int c = UTF16.charAt( text, i );
            i += UTF16.getCharCount( c );
            currentSize++;
            length++;

            if ( currentSize == 4 )
            {
                addTermAndMask( fieldName, text.substring( prev, i ), terms, masks, locale );
                currentSize = 0;
                prev = i;
            }
        }

        int total;

        int div = length / 4;
        int mod = length % 4;
        // With fewer than four code points the loop added nothing, so the whole text is the single
        // term. Because length is at most 3 here, the total correction is 0.
        if ( div <= 0 )
        {
            addTermAndMask( fieldName, text, terms, masks, locale );
            total = length <= 3 ? 0 : ( length - 3 );
        }
        else
        {
            // A leftover shorter than four is not added on its own. Instead the last four code
            // points form a tail term that overlaps the previous chunk, so "abcdef" gets "cdef"
            // after "abcd". mod (2 here) is later passed on as the last offset correction.
            if ( mod != 0 )
            {
                currentSize = 0;
                int pos = text.length();
                // Steps back one code point per pass, which is two chars for a surrogate pair.
                // Validate throws IllegalArgumentException if a trail surrogate is not preceded by
                // a lead surrogate.
                do
                {
                    pos--;
                    if ( UTF16.isTrailSurrogate( text.charAt( pos ) ) )
                    {
                        pos--;
                        Validate.isTrue( UTF16.isLeadSurrogate( text.charAt( pos ) ) );
                    }
                }
                while ( ++currentSize != 4 );

                addTermAndMask( fieldName, text.substring( pos, text.length() ), terms, masks, locale );
            }

            // Text of four or more code points starts the total correction at 1.
            total = 1;
        }

        // The correction grows with the script of the final code points. A HAN or HANGUL last
        // character adds 1. With more than two code points, a HAN or HANGUL last character, or two
        // trailing KANA characters, adds another. Three Han characters give 0 + 1 + 1 = 2, while
        // Latin "abcdef" stays at 1.
        if ( length >= 2 )
        {
            int pos = text.length();

            pos--;
            if ( UTF16.isTrailSurrogate( text.charAt( pos ) ) )
            {
                pos--;
                Validate.isTrue( UTF16.isLeadSurrogate( text.charAt( pos ) ) );
            }
            CharacterType last = ICUHelper.getCharacterType( UTF16.charAt( text, pos ) );

            if ( last == CharacterType.HAN || last == CharacterType.HANGUL )
            {
                total++;
            }

            if ( length > 2 )
            {
                pos--;
                if ( UTF16.isTrailSurrogate( text.charAt( pos ) ) )
                {
                    pos--;
                    Validate.isTrue( UTF16.isLeadSurrogate( text.charAt( pos ) ) );
                }
                CharacterType beforeLast = ICUHelper.getCharacterType( UTF16.charAt( text, pos ) );

                if ( last == CharacterType.HAN || last == CharacterType.HANGUL ||
                		beforeLast == CharacterType.KANA && last == CharacterType.KANA )
                {
                    total++;
                }
            }
        }
        
        // mod becomes the last offset correction, and repeat starts at 0.
        return new WordNgramQuery( context, text, terms, masks, total, mod, skipStart, skipEnd, 0 );
    }

    private static void addTermAndMask( String fieldName, String text, LinkedList<Term> terms, LinkedList<Byte> masks,
                                        ULocale locale )
    {
        StringBuilder builder = new StringBuilder();
        
        // The helper receives an empty builder whose contents become the term text. Its int result
        // is narrowed to a byte here and widened back with & 0xFF in scorer().
        masks.add( (byte) ICUHelper.getCaseFoldMask( builder, text, 0, text.length(), locale ) );
        terms.add( new Term( fieldName, builder.toString() ) );
    }

    @Override
    public WordNgramQuery clone()
    {
    	// The clone shares the same term and mask lists and copies the current repeat count.
    	return new WordNgramQuery( _context, _text, _terms, _masks, 
    			_totalOffsetCorrection, _lastOffsetCorrection, _skipStart, _skipEnd, _repeat );
    }
    
    private WordNgramQuery( ConcordanceContext context, String text, LinkedList<Term> terms, 
    						LinkedList<Byte> masks, int totalOffsetCorrection, 
    						int lastOffsetCorrection, boolean skipStart, boolean skipEnd, int repeat )
    {
        _text = text;
    	_context = context;
        _terms = terms;
        _masks = masks;
        _totalOffsetCorrection = totalOffsetCorrection;
        _lastOffsetCorrection = lastOffsetCorrection;
        _skipStart = skipStart;
        _skipEnd = skipEnd;
        _repeat = repeat;
    }

    @Override
    public Weight createWeight( IndexSearcher searcher, boolean needsScores )
    	throws IOException
    {
        // Term statistics are built once against the top-level reader, then looked up per leaf in
        // scorer() by the leaf's ord.
        HashMap<Term, TermContext> termContexts = new HashMap<Term, TermContext>();
        
        IndexReaderContext context = searcher.getTopReaderContext();

        for ( Term term : _terms )
        {
            TermContext state = TermContext.build( context, term );
            termContexts.put( term, state );
        }
        
        // One calculator is created per weight, from needsScores and the full text, and every
        // per-leaf scorer of this weight shares it.
        final WordNgramCalculator calculator = WordNgramCalculator.newInstance( needsScores );

        calculator.addWeight( _text );
        
    	return new Weight( this )
    	{
			
			@Override
	        public Explanation explain( LeafReaderContext context, int doc )
	            throws IOException
	        {
	            // Builds a fresh scorer for the doc's leaf and advances it to doc. Only an exact
	            // landing on doc, with scores requested, gives a match. Its score is labelled as a
	            // product of the multiplier, the text's word weight and the info count.
	            WordNgramScorer scorer = (WordNgramScorer) scorer( context );
	            if ( scorer != null && needsScores )
	            {
	                int newDoc = scorer.iterator().advance( doc );
	                if ( newDoc == doc )
	                {
	                    float score = scorer.score();
	
	                    Explanation scoreExpl = Explanation.match( scorer.getScoreMultiplier(), "ScoreMultiplier" );
	                    Explanation weightExpl = Explanation.match( WordNgramCalculator.wordWeight( _text ), "WeightSqrt" );
	                    Explanation freqExpl = Explanation.match( scorer.getInfoCount(), "CountRecip" );
	
	                    return Explanation.match( score, "WordScore, product of:", scoreExpl, weightExpl, freqExpl );
	                }
	            }
	            return Explanation.noMatch( Messages.getString("WordNgramQuery.2") ); //$NON-NLS-1$
	        }
			
			@Override
			public void extractTerms( Set<Term> terms )
			{
				terms.addAll( _terms );
			}
			
			// Returning 1 here, together with the empty normalize, leaves query norm and boost
			// without effect on this weight.
			@Override
			public float getValueForNormalization()
				throws IOException
			{
				return 1;
			}
			
			@Override
			public void normalize( float queryNorm, float topLevelBoost )
			{
			}
			
			@Override
			public Scorer scorer( LeafReaderContext context )
				throws IOException
			{
	            // Terms and masks are parallel lists of equal size, so the two iterators advance
	            // together.
	            int size = _terms.size();
	            WordNgramScorer.PostingsHolder[] holders = new WordNgramScorer.PostingsHolder[size];
	            
	            Iterator<Term> termIte = _terms.iterator();
	            Iterator<Byte> maskIte = _masks.iterator();

	            for ( int i = 0; i < size; i++ )
	            {
	            	PostingsEnum postings = getPostings( termContexts, context, termIte.next() );
	                // If a term has no postings in this leaf, the holder array is set to null and
	                // the loop stops. The scorer is still built with that null array.
	                if ( postings == null )
	                {
	                    holders = null;
	                    break;
	                }
	                
	                int mask = maskIte.next() & 0xFF;

	                int offset;
	                // Offsets are the code-point starts of each term in the text, normally i * 4.
	                // The overlapping tail term starts at (i - 1) * 4 + mod instead, so for
	                // "abcdef" the terms "abcd" and "cdef" get offsets 0 and 2. A single term has
	                // i == 0 and always gets 0.
	                if ( i != 0 && i == size - 1 && _lastOffsetCorrection != 0 )
	                {
	                    offset = ( ( i - 1 ) * 4 ) + _lastOffsetCorrection;
	                }
	                else
	                {
	                    offset = i * 4;
	                }
	                
	                // flag bits for the first term
	                if ( i == 0 )
	                {
	                    // Value 2 marks the first term and 8 adds skipStart; 1 marks the last term
	                    // and 4 adds skipEnd. These flags are ORed onto the case-fold mask, and a
	                    // single-term query gets both the first and last flags.
	                    mask |= 2;	                    
	                	if ( _skipStart )
	                	{
	                		mask |= 8;
	                	}
	                }
	                // flag bits for the last term
	                if ( i == size - 1 )
	                {
	                    mask |= 1;
	                	if ( _skipEnd )
	                	{
	                		mask |= 4;
	                	}
	                }
	                
	                holders[i] = new WordNgramScorer.PostingsHolder( postings.cost(), postings, offset, mask );
	            }
	            
	            // The total offset correction and the current repeat count are read here, at
	            // scorer time.
	            return new WordNgramScorer( this, calculator, holders, _totalOffsetCorrection, _repeat );
			}
			
			private PostingsEnum getPostings( HashMap<Term, TermContext> termContexts, LeafReaderContext context, Term term )
	        	throws IOException
	        {
	            TermContext termContext = termContexts.get( term );
	            // A null state means the term does not occur in this leaf, which is reported as
	            // null postings.
	            TermState state = termContext.get( context.ord );
	            if ( state == null )
	            {
	                return null;
	            }
	            TermsEnum termsEnum = context.reader().terms( term.field() ).iterator();
	            termsEnum.seekExact( term.bytes(), state );

	            // Requesting PAYLOADS also brings positions. A missing enum after a successful
	            // seek is treated as an I/O error.
	            PostingsEnum result = termsEnum.postings( null, PostingsEnum.PAYLOADS );

	            if ( result == null )
	            {
	                throw new IOException( Messages.getString("WordNgramQuery.4") ); //$NON-NLS-1$
	            }
	            return result;
	        }			
		};
    }

    public void incrementRepeat( String token )
    {
    	// Counts only tokens exactly equal to the whole query text. Only scorers built afterwards
    	// see the new count.
    	if ( _text.equals( token ) )
    	{
    		_repeat++;
    	}
	}
    
    public boolean isSkipEnd()
    {
    	return _skipEnd;
    }
    
    public boolean isSkipStart()
    {
    	return _skipStart;
    }
    
    @Override
    public String toString( String field )
    {
    	// The field argument is ignored, and the repeat count is not shown.
    	StringBuilder builder = new StringBuilder( "WNQ(" );
    	builder.append( _context.getFieldName() );
    	builder.append( ":" ).append( _text );
    	builder.append( ",toc=" ).append( _totalOffsetCorrection );
    	builder.append( ",loc=" ).append( _lastOffsetCorrection );
    	builder.append( ",ss=" ).append( _skipStart );
    	builder.append( ",se=" ).append( _skipEnd );
    	builder.append( ")" );
    	
    	return builder.toString();
    }
}
