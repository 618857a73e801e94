/*
 * Runs SimpleWordTokenizer and ConcordanceNgramTokenizer behind a MappingCharFilter that turns
 * &amp; into &. Each offset after the mapping sits four characters later in the original text than
 * in the filtered text. Both tests follow the Lucene consumer order: setReader, addAttribute,
 * reset, incrementToken until false, end, then close through try-with-resources.
 */
package org.brarimex.foundation3.solr.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.charfilter.MappingCharFilter;
import org.apache.lucene.analysis.charfilter.NormalizeCharMap;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;
import org.junit.jupiter.api.Test;

import com.ibm.icu.util.ULocale;

/** Word tokens and their offsets in the text as it was before a character filter. */
class SimpleWordTokenizerTest {

	@Test
	void offsetsPointIntoTheTextBeforeACharFilter() throws Exception {
		LocaleHolder holder = new LocaleHolder();
		holder.setLocale(ULocale.US);
		NormalizeCharMap.Builder map = new NormalizeCharMap.Builder();
		map.add("&amp;", "&");
		List<String> tokens = new ArrayList<>();
		try (SimpleWordTokenizer tokenizer = new SimpleWordTokenizer(holder)) {
			tokenizer.setReader(new MappingCharFilter(map.build(), new StringReader("salt &amp; pepper")));
			CharTermAttribute term = tokenizer.addAttribute(CharTermAttribute.class);
			OffsetAttribute offset = tokenizer.addAttribute(OffsetAttribute.class);
			tokenizer.reset();
			while (tokenizer.incrementToken()) {
				// A CharTermAttribute prints as its term text.
				tokens.add(term + " " + offset.startOffset() + "-" + offset.endOffset());
			}
			tokenizer.end();
			// After end() the end offset is the length of the original text, 17, not the filtered
			// 13.
			tokens.add("end " + offset.endOffset());
		}
		// The & token spans the whole "&amp;" (5-10), and pepper sits at 11-17 rather than the
		// filtered 7-13.
		assertEquals(List.of("salt 0-4", "& 5-10", "pepper 11-17", "end 17"), tokens);
	}

	@Test
	void concordanceOffsetsPointIntoTheTextBeforeACharFilter() throws Exception {
		LocaleHolder holder = new LocaleHolder();
		holder.setLocale(ULocale.US);
		NormalizeCharMap.Builder map = new NormalizeCharMap.Builder();
		map.add("&amp;", "&");
		int lastEnd = -1;
		try (ConcordanceNgramTokenizer tokenizer = new ConcordanceNgramTokenizer(holder)) {
			// The original text has 12 characters; the filtered one has 8.
			tokenizer.setReader(new MappingCharFilter(map.build(), new StringReader("&amp; pepper")));
			OffsetAttribute offset = tokenizer.addAttribute(OffsetAttribute.class);
			tokenizer.reset();
			while (tokenizer.incrementToken()) {
				// The largest end offset over all n-grams is taken, whatever order they come in.
				lastEnd = Math.max(lastEnd, offset.endOffset());
			}
			tokenizer.end();
		}
		assertEquals(12, lastEnd);
	}
}
