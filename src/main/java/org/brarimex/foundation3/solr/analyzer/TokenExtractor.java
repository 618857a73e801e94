/*
 * Runs text through an analyzer for one fixed field and collects the result as index terms, plain
 * strings or detailed token records. Each collecting method follows the token stream contract: get
 * the stream, reset, pull tokens until incrementToken returns false, call end, and let
 * try-with-resources close it so the analyzer can hand the stream out again. Any failure,
 * including one raised inside the analyzer chain, is rethrown as SolrAnalyzerException. The
 * list-returning overloads only fill a new ArrayList through their collection counterparts.
 */
package org.brarimex.foundation3.solr.analyzer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;
import org.brarimex.foundation3.solr.model.SolrAnalyzerException;

public class TokenExtractor
{

    private final Analyzer _analyzer;

    /**
     * Field name passed to the analyzer, which may choose its components per field, and stored in
     * every Term produced.
     */
    private final String _field;

    TokenExtractor(Analyzer analyzer, String field)
    {
        _analyzer = analyzer;
        _field = field;
    }

    public void termsFromAnalysis(Collection<Term> tokens, String text)
    {
        try (TokenStream stream = _analyzer.tokenStream(_field, text))
        {
            // Unlike addAttribute, getAttribute throws IllegalArgumentException when the chain
            // does not supply the attribute. It is fetched before reset, as the stream contract
            // requires.
            TermToBytesRefAttribute termAtt = stream.getAttribute(TermToBytesRefAttribute.class);
            stream.reset();
            while (stream.incrementToken())
            {
                BytesRef ref = termAtt.getBytesRef();
                // The attribute reuses one BytesRef for every token, so a deep copy keeps each
                // stored Term from seeing later tokens' bytes.
                tokens.add(new Term(_field, BytesRef.deepCopyOf(ref)));
            }
            stream.end();
        }
        catch (Exception e)
        {
            // The catch also covers failures while opening the stream, and the original exception
            // is kept as the cause.
            throw new SolrAnalyzerException(Messages.getString("TokenExtractor.2"), e);
        }
    }

    public List<Term> termsFromAnalysis(String text)
    {
        List<Term> result = new ArrayList<>();

        termsFromAnalysis(result, text);

        return result;
    }

    public void tokensFromAnalysis(Collection<String> tokens, String text)
    {
        try (TokenStream stream = _analyzer.tokenStream(_field, text))
        {
            CharTermAttribute termAtt = stream.addAttribute(CharTermAttribute.class);
            stream.reset();
            while (stream.incrementToken())
            {
                // The term buffer can be longer than the term, so only the first length()
                // characters are copied into the new String.
                tokens.add(new String(termAtt.buffer(), 0, termAtt.length()));
            }
            stream.end();
        }
        catch (Exception e)
        {
            throw new SolrAnalyzerException(Messages.getString("TokenExtractor.2"), e);
        }
    }

    @Deprecated
    public void tokensFromAnalysis(Collection<String> tokens, String fieldName, String text)
    {
        // A null field name yields no tokens; any other value is ignored in favour of the field
        // given at construction.
        if (fieldName == null)
        {
            return;
        }

        tokensFromAnalysis(tokens, text);
    }

    public List<String> tokensFromAnalysis(String text)
    {
        List<String> result = new ArrayList<>();

        tokensFromAnalysis(result, text);

        return result;
    }

    public void tokensFromAnalysisWithInfo(Collection<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> tokens, String text)
    {
        try (TokenStream stream = _analyzer.tokenStream(_field, text))
        {
            CharTermAttribute termAtt = stream.addAttribute(CharTermAttribute.class);
            OffsetAttribute offAttribute = stream.addAttribute(OffsetAttribute.class);
            PositionIncrementAttribute posAttribute = stream.addAttribute(PositionIncrementAttribute.class);
            PayloadAttribute payloadAttribute = stream.addAttribute(PayloadAttribute.class);

            stream.reset();
            while (stream.incrementToken())
            {
                String tokenText = new String(termAtt.buffer(), 0, termAtt.length());
                int start = offAttribute.startOffset();
                int end = offAttribute.endOffset();
                // This is the increment relative to the previous token, not an absolute position;
                // consecutive words give 1, 1, 1.
                int pos = posAttribute.getPositionIncrement();
                BytesRef ref = payloadAttribute.getPayload();

                byte[] payload = null;
                // The payload is copied out of the shared BytesRef, honouring its offset; a token
                // with no payload or an empty one gets null.
                if (ref != null && ref.length > 0)
                {
                    payload = new byte[ref.length];
                    System.arraycopy(ref.bytes, ref.offset, payload, 0, ref.length);
                }

                org.brarimex.foundation3.solr.model.analyzer.TokenInfo info = new org.brarimex.foundation3.solr.model.analyzer.TokenInfo();
                info.setPosition(pos);
                info.setText(tokenText);
                info.setStart(start);
                info.setEnd(end);
                info.setPayload(payload);

                tokens.add(info);
            }
            stream.end();
        }
        catch (Exception e)
        {
            throw new SolrAnalyzerException(Messages.getString("TokenExtractor.3"), e);
        }
    }

    public List<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> tokensFromAnalysisWithInfo(String text)
    {
        List<org.brarimex.foundation3.solr.model.analyzer.TokenInfo> result = new ArrayList<>();
        tokensFromAnalysisWithInfo(result, text);
        return result;
    }

}
