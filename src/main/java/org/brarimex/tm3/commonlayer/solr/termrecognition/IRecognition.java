/*
 * Declares the term-matching step shared by blacklist and glossary recognition. Each method takes
 * prepared recognition processors, the text to search and the candidate terms, and returns the
 * ranges where terms were found.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition;

import java.util.List;

import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionResult;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionResult;
import org.brarimex.tm3.commonlayer.solr.termrecognition.model.RecognitionProcessor;

public interface IRecognition {

  BlacklistRecognitionResult recognizeBlacklistTerms(RecognitionProcessor processor, String queryText,
                                                     List<BlacklistTerm> terms);

  GlossaryRecognitionResult recognizeTerms(RecognitionProcessor srcProcessor, RecognitionProcessor tgtProcessor,
                                           String sourceText, String targetText, List<Term> terms);
}
