package org.brarimex.tm3.segmenter.strategy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.abbreviations.Abbreviations;
import org.brarimex.foundation3.abbreviations.Followers;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.tm3.breakiterator.MyBreakIterator;
import org.brarimex.tm3.breakiterator.TradosSentenceBreakIterator;
import org.brarimex.tm3.segmenter.SegmenterStrategy;

/**
 * Japanese sentence segmenter. It takes the candidate breaks from a TradosSentenceBreakIterator
 * and accepts or skips each one according to punctuation, tabs and the three rule flags.
 * setBreakIterator must be called before setText and next().
 */
public class SegmenterStrategyTradosJP implements SegmenterStrategy, Configurable {

	private static final Log logger = LogFactory.getLog(SegmenterStrategyTradosJP.class);

	// compile regexps statically, can be shared between threads
	private static Pattern re_trailingWhite = Pattern.compile("\\p{Zs}+$");

	/**
	 * The reluctant quantifier is still anchored at end of input, so this matches a tab followed
	 * only by spaces up to the end of the segment.
	 */
	private static Pattern re_trailingTab = Pattern.compile("\t\\p{Zs}*?$");

	/**
	 * A closing quote or parenthesis at the start of the next segment is moved into the current
	 * segment instead of starting a new one.
	 */
	private static Pattern re_leadingPunctuationCJK = Pattern.compile("^[\u2019\u201d'\")]", Pattern.DOTALL);

	private static final Pattern LETTER_NUMBER_REGEX = Pattern.compile("\\p{L}|\\p{N}");

	private Locale locale;
	private MyBreakIterator iterator;
	private char[] esps = null;

	private boolean rule1enabled = true;
	private boolean rule2enabled = false;
	private boolean rule3enabled = false;

	private Pattern re_trailingDigit;

	private String text;
	private int textLength;
	private int i_current = 0;
	private int i_start = 0;

	public SegmenterStrategyTradosJP(Locale locale) {
		this.locale = locale;
	}

	@Override
	public void setConfiguration(Configuration config) {
		rule1enabled = ConfigurationHelper.getBooleanValue(config,
				"segmenter.strategy.trados.rule1enabled", rule1enabled);
		rule2enabled = ConfigurationHelper.getBooleanValue(config,
				"segmenter.strategy.trados.rule2enabled", rule2enabled);
		rule3enabled = ConfigurationHelper.getBooleanValue(config,
				"segmenter.strategy.trados.rule3enabled", rule3enabled);
	}

	@Override
	public void setBreakIterator(MyBreakIterator iterator) {
		// Only this iterator type can supply esps, which compileRegexps needs.
		if (!(iterator instanceof TradosSentenceBreakIterator)) {
			throw new RuntimeException("SegmenterStrategyTrados must be used with TradosSentenceBreakIterator.");
		}
		this.iterator = iterator;
		// esps must be read before compileRegexps. re_trailingDigit stays null until this runs,
		// and the rule 1 check needs it.
		esps = ((TradosSentenceBreakIterator) iterator).getEsps();
		compileRegexps();
	}

	@Override
	public void setAbbreviations(Abbreviations abbreviations) {
		// Not used here
	}

	@Override
	public void setFollowers(Followers followers) {
		// Not used here
	}

	@Override
	public void setBreakingFollowers(Followers breakingFollowers) {
		// Not used here
	}

	@Override
	public void setText(String text) {

		if (logger.isDebugEnabled()) {
			logger.debug("SegmenterStrategyTradosJP using esps "
					+ StringEscapeUtils.escapeJava(ArrayUtils.toString(esps)));
			logger.debug("JA Rule1=" + rule1enabled + " rule2=" + rule2enabled + " rule3=" + rule3enabled);
			logger.debug("JA Segmenting `" + text + "'");
		}

		iterator.setText(text);
		this.text = text;
		textLength = text.length();
		i_current = 0;
	}

	@Override
	public int next() {

		// Each pass of the loop examines one candidate break and either accepts it or skips to the
		// next one. Returns the accepted end offset, textLength at end of text, or -1 once the
		// iterator is exhausted.
		i_start = iterator.current();
		i_current = iterator.next();

		while (i_current < textLength && i_current != MyBreakIterator.DONE) {

			String segment = text.substring(i_start, i_current);
			String nextSegment = text.substring(i_current);

			if (logger.isDebugEnabled()) {
				logger.debug("JA " + i_start + ":" + i_current + " `" + segment + "'");
			}

			// A side with no letter or digit, such as a tab-only run, is merged into its neighbour
			// rather than split off.
			if (StringUtils.isBlank(segment) || !LETTER_NUMBER_REGEX.matcher(segment).find()
					|| !LETTER_NUMBER_REGEX.matcher(nextSegment).find()) {
				if (logger.isDebugEnabled()) {
					logger.debug(">> empty current or next segment detected (tab-only?), continuing.");
				}
				i_current = iterator.next();
				continue;
			}

			// new sentence if current ends in trailing tab
			if (re_trailingTab.matcher(segment).find()) {
				if (logger.isDebugEnabled()) {
					logger.debug("-- JA tab at end!");
				}
				break;
			}

			// new sentence if current ends in full-width colon-space, or in colon and next begins with ideographic space
			if (segment.endsWith("\uff1a ") //
					|| (segment.endsWith(":") && nextSegment.startsWith("\u3000")) //
					|| (segment.endsWith("\uff1a") && nextSegment.startsWith("\u3000"))) {
				break;
			}

			// do not accept colon or colon-space
			if (segment.endsWith(":") || segment.endsWith(": ") || segment.endsWith("\uff1a")) {
				i_current = iterator.next();
				continue;
			}

			// do not accept period or period-space
			if (segment.endsWith(".") || segment.endsWith(". ")) {
				i_current = iterator.next();
				continue;
			}

			// new sentence if current ends in period followed by space
			if (segment.endsWith(".\u3000") // period-ideographic-space
					|| segment.endsWith("\uff61 ") // Japanese period-regular space
					|| segment.endsWith("\uff61\u3000")) { // Japanese period-ideographic-space
				break;
			}

			if (segment.endsWith("\uff61") || segment.endsWith("\uff0e") || segment.endsWith("\u3002")) {

				if (nextSegment.startsWith(")\u3000") || nextSegment.startsWith("\uff09\u3000") || nextSegment.startsWith("\u300d\u3000")) {
					// new segment if current ends in Japanese period, next begins w parenthesis
					// followed by ideographic space
					i_current += 2;
				} else if (nextSegment.startsWith(")") || nextSegment.startsWith("\uff09") || nextSegment.startsWith("\u300d")) {
					// no new segment if current ends in Japanese period, but
					// next begins w/parenthesis (with no ideographic space)
					i_current = iterator.next();
					continue;
				}
				// fall thru: accept the break after the Japanese period
				break;

			} else { // not Japanese period

				// do not break if next segment begins with leading punctuation
				Matcher matcher = re_leadingPunctuationCJK.matcher(nextSegment);
				if (matcher.find()) {
					// Include the leading chars like ’).
					i_current += matcher.end(0);
				} else {

					// no new segment if no rule 1 and ends in digit
					if (!rule1enabled) {
						// Matches a digit, then one esp, then only spaces up to the end of the
						// segment.
						matcher = re_trailingDigit.matcher(segment);
						if (matcher.find()) {

							if (logger.isDebugEnabled()) {
								logger.debug("-- JA rule 1 not enabled and trailing digit");
							}
							i_current = iterator.next();
							continue;

						}
					}

					// no new segment if no rule 2
					if (!rule2enabled) {
						// look for trailing white like SegmenterStrategyTrados
						matcher = re_trailingWhite.matcher(segment);
						if (!matcher.find()) {

							if (logger.isDebugEnabled()) {
								logger.debug("-- JA rule 2 not enabled and no trailing white");
							}
							i_current = iterator.next();
							continue;

						}
					}

					// no new segment if Western text is followed by non-Far-East text
					// (circled numbers and reference marks excepted) or by a full-width parenthesis
					if (segment.length() > 0 && nextSegment.length() > 0 //
							&& !Text.isFarEastChar(segment.charAt(segment.length() - 1)) //
							&& ((!Text.isFarEastChar(nextSegment.charAt(0)))
									&& (!(((nextSegment.charAt(0) >= '\u2460') && (nextSegment.charAt(0) <= '\u2473'))
											|| (nextSegment.charAt(0) == '\u203B')))
									|| (nextSegment.charAt(0) == '\uFF09'))) {
						if (logger.isDebugEnabled()) {
							logger.debug("-- JA rule 2 handled for FE and Western text, next char=");
						}
						i_current = iterator.next();
						continue;
					}
				}
			}

			break;
		}

		return i_current;
	}

	/**
	 * Compiles regexps needed to find given esps
	 */
	private void compileRegexps() {
		String espRegexp = getEspRegexp();
		// Matches digit<ESPs> followed by optional whitespace at end (CJK version)
		re_trailingDigit = Pattern.compile("\\d" + espRegexp + "\\p{Zs}*$", Pattern.DOTALL);
	}

	/**
	 * Generates a regexp based on the array of escaped characters
	 * 
	 * @return a group alternating the escaped esps
	 */
	private String getEspRegexp() {
		int i;
		int max;
		StringBuffer result = new StringBuffer();
		result.append("(");
		max = esps.length;
		for (i = 0; i < max; i++) {
			// The backslash makes each esp match literally. For example, esps '.' and '!' give
			// "(\.|\!)". With no esps the group is "()", so re_trailingDigit matches any trailing
			// digit.
			result.append('\\').append(esps[i]);
			if (i < max - 1) {
				result.append('|');
			}
		}
		result.append(")");
		return result.toString();
	}

	public String getType() {
		return "trados";
	}
}
