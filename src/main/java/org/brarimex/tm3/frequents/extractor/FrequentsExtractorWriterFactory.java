/*
 * Picks the writer for extracted repetitions: one output per source file when extractPerFile is
 * set, otherwise a bounded writer split by word count when maxWordsPerFile is positive, else by
 * translation-unit count. Whichever is chosen receives the "frequents.extractor.uniqueByContext"
 * attribute list, empty by default.
 */
package org.brarimex.tm3.frequents.extractor;

import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.analyzer.XliffParagraphWriter;
import org.brarimex.tm3.analyzer.impl.AbstractXliffParagraphWriter;

public class FrequentsExtractorWriterFactory {
    public XliffParagraphWriter getFrequentsExtractorWriter(boolean extractPerFile, int maxWordsPerFile, String basename, Locale sourceLocale, 
			int maxTusPerFile, Configuration configuration) {
		AbstractXliffParagraphWriter result = null;
		
		if (extractPerFile) {
			result = new FrequentsPerFileXliffParagraphWriter();
		} else {
			// Zero or negative word limits fall back to the TU-bounded writer; maxTusPerFile is
			// used only in that case.
			if (maxWordsPerFile > 0) {
				result = new BoundedFrequentsByWordCountXliffParagraphWriter(basename, maxWordsPerFile, sourceLocale, configuration);
			} else {
				result = new BoundedFrequentsByTUCountXliffParagraphWriter(basename, maxTusPerFile);
			}
		}
		
		result.setContextAttributes(ConfigurationHelper.getStringList(configuration, "frequents.extractor.uniqueByContext",
				new ArrayList<String> ()));
		return result;
	}
}
