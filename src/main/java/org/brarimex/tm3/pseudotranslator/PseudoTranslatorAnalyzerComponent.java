/*
 * An analyzer component that overwrites the target of each visible segment with pseudo-translated
 * source text. initialize loads the substitution rules and creates the hidden-segment filter, so
 * it must run before beginDocument, process and endDocument. The rules are searched in the user
 * configuration, then a bundled locale-pair properties file, then a system file. process sends
 * each segment through a shared MutableInt length budget taken from the paragraph maxlen, so
 * earlier segments use up length that later ones cannot have. The paragraph counters feed progress
 * reports to the callback.
 */
package org.brarimex.tm3.pseudotranslator;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.leveragesupport.HiddenSegmentsFilter;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.util.XliffHelper;

public class PseudoTranslatorAnalyzerComponent implements AnalyzerComponent {

	private static final Log LOGGER = LogFactory.getLog(PseudoTranslatorAnalyzerComponent.class);

	public static final String COMPONENTID = "pseudotranslator";

	private String phasename;

	/**
	 * Keyed by uppercase "SOURCE-TARGET" strings; entries are stored under the language-only key
	 * built in getRules.
	 */
	private HashMap<String, PseudoTranslationRules> cache = new HashMap<String, PseudoTranslationRules>();

	private AnalyzerNotificationCallback listener;

	private String currentDocument;

	private int currentParagraphCount = 0;

	/**
	 * Set from outside through setTotalParagraphCount and reset to 0 by endDocument, so progress
	 * stays at 0% until it is set again.
	 */
	private int totalParagraphCount = 0;

	private PseudoTranslationRules pseudoRules;

	private HiddenSegmentsFilter _hiddenSegmentsFilter;

	@Override
	public void beginDocument(AnalysisDocument document) {
		currentDocument = document.getName();
		currentParagraphCount = 0;

		// The filter field is only created in initialize; before that this call would throw
		// NullPointerException.
		getHiddenSegmentsFilter().initializeFilter();
	}

	@Override
	public void endDocument(AnalysisDocument document) {
		if (getHiddenSegmentsFilter().getCountOfHiddenSegments() > 0) {
			LOGGER.warn(String.format("Count of hidden segments %s in file %s",
					getHiddenSegmentsFilter().getCountOfHiddenSegments(), document.getName()));
		}

		totalParagraphCount = 0;
	}

	@Override
	public void endSession() {
	}

	@Override
	public String getComponentId() {
		return COMPONENTID;
	}

	@Override
	public void initialize(AnalyzerConfiguration configuration, AnalyzerNotificationCallback callback)
			throws InitializeException {
		listener = callback;

		// Any failure, including a RuntimeException from an unreadable properties file, becomes an
		// InitializeException.
		try {
			pseudoRules = getRules(configuration.getConfiguration(), configuration.getSourceLocale(),
					configuration.getTargetLocale());
		} catch (Throwable ex) {
			throw new InitializeException("cannot initialize pseudotranslator", ex);
		}

		_hiddenSegmentsFilter = new HiddenSegmentsFilterImpl();
	}

	@Override
	public PseudoTranslateInfoBean process(XliffParagraphHolder paragraphHolder) {
		// Counted before the empty check, so empty paragraphs still advance the progress
		// percentage.
		currentParagraphCount++;
		speak("");

		PseudoTranslateInfoBean result = new PseudoTranslateInfoBean();
		XliffParagraph paragraph = paragraphHolder.getParagraph();

		if (paragraph.isEmpty()) {
			return result;
		}

		// handle paragraph maxlen
		int temp = paragraph.getMaxlen();
		// A maxlen of zero or less means no limit, represented here by Integer.MAX_VALUE.
		if (temp <= 0) {
			temp = Integer.MAX_VALUE;
		}
		// Mutable so that each pseudoTranslateSegment call can lower the budget left for the
		// following segments.
		MutableInt maxlen = new MutableInt(temp);

		List<XliffSegment> segmentList = getHiddenSegmentsFilter()
				.filterHiddenSegments(XliffHelper.getSegmentsAsList(paragraph));

		for (XliffSegment segment : segmentList) {
			pseudoTranslateSegment(paragraph, segment, phasename, maxlen);
		}

		return result;
	}

	public void setPhasename(String phasename) {
		this.phasename = phasename;
	}

	public void setTotalParagraphCount(int count) {
		this.totalParagraphCount = count;
	}

	private HiddenSegmentsFilter getHiddenSegmentsFilter() {
		return _hiddenSegmentsFilter;
	}

	/**
	 * Builds getExpansion() characters, each picked at random from the replace string; for
	 * example, replace "ab" with expansion 3 could give "bab". An expansion of zero or less gives
	 * an empty string, which removes the matched text.
	 */
	private String getReplacement(PseudoTranslationRule rule) {
		StringBuffer result = new StringBuffer();
		String replace = rule.getReplace();
		int max = rule.getExpansion();
		for (int i = 0; i < max; i++) {
			int index = (int) (Math.random() * replace.length());
			result.append(replace.substring(index, index + 1));
		}
		return result.toString();
	}

	private InputStream getRuleStream(String srcLocale, String trgLocale) {
		// For example, source EN and target DE look for pseudotranslator-EN-DE.properties; the
		// result is null when there is no such resource.
		return this.getClass().getClassLoader().getResourceAsStream(
				"properties/pseudotranslation/pseudotranslator-" + srcLocale + "-" + trgLocale + ".properties");
	}

	/**
	 * A cached entry is reused first by the country key, then by the language key. On a miss the
	 * rules come from the user config, then from a bundled locale file only if that gave no rules,
	 * then from the system file only if there are still none.
	 */
	private PseudoTranslationRules getRules(Configuration userConfig, Locale sourceLocale,
			Locale targetLocale) {
		String srcLocale = normalizeLocale(sourceLocale);
		String trgLocale = normalizeLocale(targetLocale);
		String trgWithCountry = normalizeLocaleWithCountry(targetLocale);

		PseudoTranslationRules result = null;

		if (trgWithCountry != null) {
			String key = srcLocale + "-" + trgWithCountry;
			result = cache.get(key);
		}

		if (result != null) {
			return result;
		}

		String key = srcLocale + "-" + trgLocale;
		result = cache.get(key);

		if (result != null) {
			return result;
		}

		result = new PseudoTranslationRules();

		result.loadUserConfig(userConfig);

		if (result.getRules().size() == 0) {
			Configuration config = loadRuleFile(srcLocale, trgLocale, trgWithCountry);
			result.loadUserConfig(config);
		}

		if (result.getRules().size() == 0) {
			result.loadSystemConfig(loadSystemRuleFile());
		}

		cache.put(key, result);

		return result;
	}

	private Configuration loadRuleFile(String srcLocale, String trgLocale, String trgWithCountry) {
		PropertiesConfiguration result = new PropertiesConfiguration();
		InputStream stream;
		// The if has no body: short-circuit evaluation stops at the first resource found, trying
		// SRC-TRG, SRC-XX, XX-country (only when a country is set), then XX-TRG. If none exists,
		// an empty configuration is returned and the system file is used.
		if ((stream = getRuleStream(srcLocale, trgLocale)) != null
				|| (stream = getRuleStream(srcLocale, "XX")) != null
				|| (trgWithCountry != null && (stream = getRuleStream("XX", trgWithCountry)) != null)
				|| (stream = getRuleStream("XX", trgLocale)) != null) {
		}

		if (stream != null) {
			try {
				result.load(stream);
			} catch (ConfigurationException ex) {
				throw new RuntimeException(ex);
			} finally {
				IOUtils.closeQuietly(stream);
			}
		}

		return result;
	}

	private Configuration loadSystemRuleFile() {
		PropertiesConfiguration result = new PropertiesConfiguration();
		InputStream stream = this.getClass().getClassLoader()
				.getResourceAsStream("properties/pseudotranslation/pseudotranslator.properties");
		try {
			result.load(stream);
		} catch (ConfigurationException ex) {
			throw new RuntimeException(ex);
		} finally {
			IOUtils.closeQuietly(stream);
		}
		return result;
	}

	private String normalizeLocale(Locale locale) {
		// ROOT keeps the upper-casing the same whatever the JVM's default locale is.
		return locale.getLanguage().toUpperCase(java.util.Locale.ROOT);
	}

	private String normalizeLocaleWithCountry(Locale locale) {
		if (StringUtils.isNotEmpty(locale.getCountry())) {
			Locale country = Locale.makeLocale(locale.getLanguage(), locale.getCountry());
			return country.getCode().toUpperCase(java.util.Locale.ROOT);
		}
		// Null makes getRules skip the country cache key and makes loadRuleFile skip the
		// XX-country file.
		return null;
	}

	/**
	 * Placeables are copied without counting against the budget. Text runs are translated and cut
	 * to what remains. Example: with budget 10, a 7-character result fits, a following 6-character
	 * result is cut to 3, and later text is dropped; maxlen is then left at 0.
	 */
	private TranslatableContentBuilder.TranslatableContent pseudoTranslateContent(
			XliffContent content, MutableInt maxlen) {
		XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		int len = 0;
		for (TextHolder obj : content.getTextHolderIterator()) {
			if (obj instanceof TypedPlaceable) {
				TypedPlaceable tag = ((TypedPlaceable) obj);
				if (tag.isIsolated()) {
					builder.addIsolatedPlaceable(tag);
				} else {
					builder.addPlaceable(tag);
				}
			} else if (len < maxlen.intValue()) {
				String translation = pseudoTranslateText(obj.getText());
				if (len + translation.length() > maxlen.intValue()) {
					builder.addText(translation.substring(0, maxlen.intValue() - len));
					len = maxlen.intValue();
				} else {
					builder.addText(translation);
					len += translation.length();
				}
			}
		}

		maxlen.setValue(Math.max(0, maxlen.intValue() - len));
		return builder.getTranslatableContent();
	}

	/**
	 * A segment's own maxlen replaces the budget while its content is built, and the paragraph
	 * budget is then reduced by what was used. Example: paragraph 50, segment 20, content uses 12,
	 * so maxlen ends at 8 and the paragraph budget becomes 50 - (20 - 8) = 38.
	 */
	private void pseudoTranslateSegment(XliffParagraph paragraph,
			XliffSegment segment, String phaseName, MutableInt maxlen) {
		int paraMaxlen = maxlen.intValue();
		int segmentMaxlen = segment.getMaxlen();
		if (segmentMaxlen > 0) {
			maxlen.setValue(segmentMaxlen);
		}

		segment.updateTarget(pseudoTranslateContent(segment.getSource(), maxlen));
		// These calls act on the target just set by updateTarget.
		segment.getTarget().updateScore(0);
		segment.getTarget().updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
		segment.getTarget().updatePhaseName(phaseName);

		if (segmentMaxlen > 0) {
			maxlen.setValue(Math.max(0, paraMaxlen - (segmentMaxlen - maxlen.intValue())));
		}
	}

	/**
	 * Rules run in order, each on the output of the previous one, so a later search can match
	 * characters inserted by an earlier replacement. Quoting makes the search and replacement
	 * literal, and because the replacement is drawn once per rule, every occurrence in this text
	 * gets the same random string.
	 */
	private String pseudoTranslateText(String text) {
		for (PseudoTranslationRule rule : pseudoRules.getRules()) {
			String search = rule.getSearch();
			String replacement = getReplacement(rule);

			text = text.replaceAll(Pattern.quote(search), Matcher.quoteReplacement(replacement));
		}

		return text;
	}

	private void speak(String message) {
		if (listener == null) {
			return;
		}
		int percentage = 0;
		if (totalParagraphCount > 0) {
			// Integer division: paragraph 3 of 8 reports 37%.
			percentage = (currentParagraphCount * 100) / totalParagraphCount;
		}
		listener.handleProgress(currentDocument, -1, -1, percentage, message);
	}

}
