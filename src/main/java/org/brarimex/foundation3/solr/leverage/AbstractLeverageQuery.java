package org.brarimex.foundation3.solr.leverage;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.brarimex.foundation3.solr.analyzer.LuceneAnalyzerBuilder;

/**
 * Base of the leverage sub-queries built from attributes: keeps the analyzer and the attributes
 * and turns an attribute value into the terms its field analyzes it to.
 */
public abstract class AbstractLeverageQuery {

	private final Analyzer _analyzer;

	private final List<LeverageAttribute> _attributes;

	AbstractLeverageQuery(Analyzer analyzer, List<LeverageAttribute> attributes) {
		_analyzer = analyzer;
		_attributes = attributes;
	}

	protected Analyzer getAnalyzer() {
		return _analyzer;
	}

	protected List<LeverageAttribute> getAttributes() {
		return _attributes;
	}

	protected List<Term> getTokensFromAttribute(Analyzer analyzer, LeverageAttribute attribute) {
		return LuceneAnalyzerBuilder.newTokenExtractor(analyzer, attribute.getFieldName())
				.termsFromAnalysis(attribute.getFieldValue());
	}
}
