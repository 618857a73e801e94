/*
 * Creates the parsers that turn the server's plain-text replies into server info, TM segments, TM
 * search results and glossary terms. Replies hold tab-separated fields on newline-separated lines;
 * a search reply may carry TM hits before a carriage return and glossary hits after it, and the TM
 * parsers keep the part before while the glossary parser keeps the part after. The literal 000
 * means no hits. TM lines share one field layout read by convertSegmentFromLine and by
 * convertTmResultFromLine, and locales, connection name and secondary flag come from the base
 * component.
 */
package org.brarimex.tm3.wfa.util;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.IHttpResponseParser;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wfa.IWfaConnectionInfo;
import org.brarimex.tm3.wfa.WfaHttpResponseParserException;
import org.brarimex.tm3.wfa.WfaServerInfo;

public class HttpResponseParserFactoryV1 extends BaseComponent implements IHttpResponseParserFactory {

	/**
	 * The whole reply must match ten repetitions of text, an equals sign, text and a tab, so a
	 * reply not ending in a tab is rejected before any splitting.
	 */
	private static final String CONNECION_RESPONSE_REGEX_PATTERN = "^(.+=.*\t){10}$";

	private static final String DISCONNECT_RESULT = "[1.25.0.0]"; //$NON-NLS-1$

	private static final String FIELD_DELIMITER = "\t"; //$NON-NLS-1$

	private static final String ENTRY_SEPARATOR = "\n"; //$NON-NLS-1$

	/**
	 * Separates TM hits from glossary hits in a combined search reply.
	 */
	private static final String GLOSSERY_SEPARATOR = "\r"; //$NON-NLS-1$

	private static final String QUOTE = "\""; //$NON-NLS-1$

	/**
	 * Compared with the whole untrimmed reply, so 000 followed by whitespace falls through to line
	 * parsing.
	 */
	private static final String EMPTY_SEARCH_RESPONSE = "000"; //$NON-NLS-1$

	private static final String ENTRY_DELIMITER = "="; //$NON-NLS-1$

	private static final String SOURCE_LANG_KEY = "srclang"; //$NON-NLS-1$

	private static final String TARGET_LANG_KEY = "trglang"; //$NON-NLS-1$

	private static final String TYPE_KEY = "type"; //$NON-NLS-1$

	private static final String GLOSSARY_KEY = "glossary"; //$NON-NLS-1$

	private static final String TM_NAME_KEY = "tmName"; //$NON-NLS-1$

	private static final String GLOSSARY_NAME_KEY = "gloName"; //$NON-NLS-1$

	private static final String USER_NAME_KEY = "userID"; //$NON-NLS-1$

	private static final String VLTM_KEY = "vltm"; //$NON-NLS-1$

	/**
	 * Turns the glossary and vltm flags on; any other non-empty value sets them off.
	 */
	private static String ON_VALUE = "on"; //$NON-NLS-1$

	public HttpResponseParserFactoryV1(IWfaConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	@Override
	public IHttpResponseParser<ServerInfo> createConnectionParser() {
		return new IHttpResponseParser<ServerInfo>() {
			@Override
			public ServerInfo parse(String response) {
				if (!response.matches(CONNECION_RESPONSE_REGEX_PATTERN)) {
					throw new WfaHttpResponseParserException(Messages.getString("HttpResponseParserFactory.3"));
				}

				// Only entries splitting into exactly two parts are kept: "tmName=Main" is stored,
				// while "userID=" (split drops the trailing empty part, leaving one) and "a=b=c"
				// are skipped.
				String[] params = response.split(FIELD_DELIMITER);
				Map<String, String> map = new HashMap<>();

				for (String param : params) {
					String[] entry = param.split(ENTRY_DELIMITER);

					if (entry.length == 2) {
						map.put(entry[0], entry[1]);
					}
				}

				String source = map.get(SOURCE_LANG_KEY);
				String target = map.get(TARGET_LANG_KEY);

				Locale sourceLocale = null;
				Locale targetLocale = null;

				// Source and target languages are required; a missing or empty one throws, while
				// every later key is optional.
				if (!StringUtils.isEmpty(source)) {
					sourceLocale = Locale.makeLocale(source);
				} else {
					throw new WfaHttpResponseParserException(Messages.getString("HttpResponseParserFactory.10"));
				}

				if (!StringUtils.isEmpty(target)) {
					targetLocale = Locale.makeLocale(target);
				} else {
					throw new WfaHttpResponseParserException(Messages.getString("HttpResponseParserFactory.11"));
				}

				// The server info is named after the inherited connection name; the optional
				// fields below are set only when present and non-empty.
				WfaServerInfo serverInfo = new WfaServerInfo(getConnectionName(), sourceLocale, targetLocale, null);

				String temp = map.get(TYPE_KEY);

				if (!StringUtils.isEmpty(temp)) {
					// Upper-cased with the root locale before Enum.valueOf, so a lower-case reply
					// still matches an upper-case constant; a value matching no constant throws
					// IllegalArgumentException.
					serverInfo.setType(WfaServerInfo.Type.valueOf(temp.toUpperCase(java.util.Locale.ROOT)));
				}

				temp = map.get(GLOSSARY_KEY);

				if (!StringUtils.isEmpty(temp)) {
					serverInfo.setGlossary(temp.equals(ON_VALUE));
				}

				temp = map.get(TM_NAME_KEY);

				if (!StringUtils.isEmpty(temp)) {
					serverInfo.setTmName(temp);
				}

				temp = map.get(GLOSSARY_NAME_KEY);

				if (!StringUtils.isEmpty(temp)) {
					serverInfo.setGlossaryName(temp);
				}

				temp = map.get(USER_NAME_KEY);

				if (!StringUtils.isEmpty(temp)) {
					serverInfo.setUserName(temp);
				}

				temp = map.get(VLTM_KEY);

				if (!StringUtils.isEmpty(temp)) {
					serverInfo.setVltm(temp.equals(ON_VALUE));
				}

				return serverInfo;
			}
		};
	}

	@Override
	public IHttpResponseParser<Void> createDisconnectParser() {
		return new IHttpResponseParser<Void>() {
			@Override
			public Void parse(String response) {
				if (!response.trim().equals(DISCONNECT_RESULT)) {
					// an unexpected disconnect status is ignored
				}

				return null;
			}
		};
	}

	@Override
	public IHttpResponseParser<List<Term>> createGlossarySearchParser(final String glossaryName, final int maxResults) {
		return new IHttpResponseParser<List<Term>>() {
			@Override
			public List<Term> parse(String response) {
				List<Term> result = new ArrayList<>();

				if (response.equals(EMPTY_SEARCH_RESPONSE)) {
					return result;
				}

				int index;
				String text = response;

				// The glossary part is the text after the first carriage return; a reply without
				// one is parsed whole.
				if ((index = text.indexOf(GLOSSERY_SEPARATOR)) != -1) {
					text = text.substring(index + 1);
				}

				// With a positive limit the split yields at most maxResults elements, the last
				// holding all remaining text: limit 2 on "a\nb\nc" gives "a" and "b\nc". A limit
				// of zero or below splits without a limit.
				String[] lines = text.split(ENTRY_SEPARATOR, maxResults);

				for (String line : lines) {
					Term hit = convertTermFromLine(line, glossaryName);

					// Blank lines give null and are not added.
					if (hit != null) {
						result.add(hit);
					}
				}

				return result;
			}
		};
	}

	@Override
	public IHttpResponseParser<Void> createSimpleValidationParser() {
		return new IHttpResponseParser<Void>() {
			@Override
			public Void parse(String response) {
				// Accepts only "true" after trimming and lower-casing, so " TRUE\n" passes; any
				// other reply throws with the raw response in the message.
				String lowerCase = response.trim().toLowerCase();

				if (!lowerCase.equals(Boolean.toString(true))) {
					throw new WfaHttpResponseParserException(
							String.format(Messages.getString("HttpResponseParserFactory.9"), response));
				}

				return null;
			}
		};
	}

	@Override
	public IHttpResponseParser<List<XliffTmSegment>> createTmConcordanceSearchParser(int maxResult) {
		// Concordance lines carry no score field, so every field index shifts down by one.
		return createTmSearchParserInternal(false, maxResult);
	}

	@Override
	public IHttpResponseParser<List<TmSearchResult>> createTmResultSearchParser(final int maxResult) {
		return new IHttpResponseParser<List<TmSearchResult>>() {
			@Override
			public List<TmSearchResult> parse(String response) {
				List<TmSearchResult> result = new ArrayList<>();

				if (response.equals(EMPTY_SEARCH_RESPONSE)) {
					return result;
				}

				int index;
				String text = response;

				// TM hits are the text before the first carriage return; the glossary part after
				// it is dropped.
				if ((index = text.indexOf(GLOSSERY_SEPARATOR)) != -1) {
					text = text.substring(0, index);
				}

				String[] lines = text.split(ENTRY_SEPARATOR, maxResult);

				// When the limit was reached the last element may still hold further lines, so it
				// is cut at its first newline to parse at most maxResult entries. Example:
				// maxResult 2 on "a\nb\nc" gives "a" and "b\nc", trimmed to "b".
				if (lines.length == maxResult) {
					if ((index = lines[maxResult - 1].indexOf(ENTRY_SEPARATOR)) != -1) {
						lines[maxResult - 1] = lines[maxResult - 1].substring(0, index);
					}
				}

				for (String line : lines) {
					// This parser always reads a score, so the offset below is 0 here.
					TmSearchResult segment = convertTmResultFromLine(line, true);

					if (segment != null) {
						result.add(segment);
					}
				}

				return result;
			}

			private TmSearchResult convertTmResultFromLine(String match, boolean hasScore) {
				if (StringUtils.isEmpty(match)) {
					return null;
				}

				int offset = (hasScore ? 0 : 1);
				// fields = 12, minus 1 for score, if absent
				String[] fields = match.split(FIELD_DELIMITER, -1);

				// With a score, field 0 is the score, 1 the date, 2 the user, 5 the source, 7 the
				// target and 8 to 11 the attributes; the -1 limit keeps trailing empty fields so
				// empty attributes still occupy their indexes.
				String date = fields[1 - offset];
				Date creationDate = DATE_FORMAT.parse(date, new ParsePosition(0));
				String creationUser = fields[2 - offset];
				String source = fields[5 - offset];
				String target = fields[7 - offset];

				Map<String, String> attributeMap = new HashMap<>();

				// Blank attribute fields leave the key out of the map instead of storing an empty
				// string.
				if (StringUtils.isNotBlank(fields[8 - offset].trim())) {
					attributeMap.put(SystemAttributeEnum.CUSTOM.attribute(), fields[8 - offset].trim());
				}

				if (StringUtils.isNotBlank(fields[9 - offset].trim())) {
					attributeMap.put(SystemAttributeEnum.FILENAME.attribute(), fields[9 - offset].trim());
				}

				if (StringUtils.isNotBlank(fields[10 - offset].trim())) {
					attributeMap.put(SystemAttributeEnum.PROJECT.attribute(), fields[10 - offset].trim());
				}

				if (StringUtils.isNotBlank(fields[11 - offset].trim())) {
					attributeMap.put(SystemAttributeEnum.STATUS.attribute(), fields[11 - offset].trim());
				}

				TmSearchResult result = new TmSearchResult();
				result.setSource(source);
				if (hasScore) {
					// Score is parsed as a base-10 integer from the first field, which throws
					// NumberFormatException for non-numeric text.
					result.setScore(Integer.parseInt(fields[0], 10));
				}

				result.setTarget(target);
				result.setAttributes(attributeMap);
				result.setCreationUser(creationUser);
				result.setCreationDate(creationDate.getTime());
				// Every result is tagged with the connection name, marked remote and not MT, and
				// given workgroup "1".
				result.setTmName(getConnectionName());
				result.setIsRemote(true);
				result.setMt(false);
				result.setWorkgroup("1");
				return result;
			}
		};

	}

	@Override
	public IHttpResponseParser<List<XliffTmSegment>> createTmSearchParser(final int maxResult) {
		return createTmSearchParserInternal(true, maxResult);
	}

	/**
	 * A new evaluation is made for each parsed segment with the golden flag off; subclasses may
	 * override it to set other values.
	 */
	protected MatchEvaluation createEvaluation() {
		MatchEvaluation eval = new MatchEvaluation();
		eval.setGoldenTu(false);

		return eval;
	}

	/**
	 * Same layout as convertTmResultFromLine, but without a score every field shifts down one:
	 * date at 0, user at 1, source at 4, target at 6 and attributes at 7 to 10.
	 */
	private XliffTmSegment convertSegmentFromLine(String match, boolean hasScore) {
		if (StringUtils.isEmpty(match)) {
			return null;
		}

		int offset = (hasScore ? 0 : 1);
		// fields = 12, minus 1 for score, if absent
		String[] fields = match.split(FIELD_DELIMITER, -1);

		String date = fields[1 - offset];
		// Parsing with a ParsePosition returns null instead of throwing when the text does not fit
		// DATE_FORMAT, so the segment then gets a null creation date.
		Date creationDate = DATE_FORMAT.parse(date, new ParsePosition(0));
		String creationUser = fields[2 - offset];
		String source = fields[5 - offset];
		String target = fields[7 - offset];

		Locale sourceLocale = getSourceLocale();
		Locale targetLocale = getTargetLocale();
		Map<String, String> attributeMap = new HashMap<>();

		if (StringUtils.isNotBlank(fields[8 - offset].trim())) {
			attributeMap.put(SystemAttributeEnum.CUSTOM.attribute(), fields[8 - offset].trim());
		}

		if (StringUtils.isNotBlank(fields[9 - offset].trim())) {
			attributeMap.put(SystemAttributeEnum.FILENAME.attribute(), fields[9 - offset].trim());
		}

		if (StringUtils.isNotBlank(fields[10 - offset].trim())) {
			attributeMap.put(SystemAttributeEnum.PROJECT.attribute(), fields[10 - offset].trim());
		}

		if (StringUtils.isNotBlank(fields[11 - offset].trim())) {
			attributeMap.put(SystemAttributeEnum.STATUS.attribute(), fields[11 - offset].trim());
		}

		// One tag map is shared by both decode calls with the source decoded first; reordering
		// them changes the map the target decode sees.
		Map<Integer, Integer> wfTags = new HashMap<>();
		String sourceContent = WordFastCodec.decodeSource(source, wfTags);
		String targetContent = WordFastCodec.decodeTarget(target, wfTags);

		Element targetElement = XliffUtils.createTargetElement(targetContent);
		XliffTarget xliffTarget = new XliffTarget(targetElement, null);

		// The score is stored on the target only for lines that carry one.
		if (hasScore) {
			xliffTarget.updateScore(Integer.parseInt(fields[0], 10));
		}

		Element sourceElement = XliffUtils.createSegmentElement(sourceContent);
		XliffSource xliffSource = new XliffSource(sourceElement, null);

		XliffTmSegment segment = new XliffTmSegment(xliffSource, sourceLocale, xliffTarget, targetLocale);

		segment.setAttributeMap(attributeMap);
		segment.setCreationUser(creationUser);
		segment.setCreationDate(creationDate);
		segment.setTmName(getConnectionName());
		segment.setSecondary(isSecondary());
		segment.setRemote(true);
		segment.setMt(false);
		segment.setWorkgroup("1");

		return segment;
	}

	private Term convertTermFromLine(String wfLine, String glossaryName) {
		Term result = null;

		if (StringUtils.isBlank(wfLine)) {
			return result;
		}

		String[] termFields = wfLine.split(FIELD_DELIMITER, -1);

		// At least six tab-separated fields are required; fewer throws with the raw line in the
		// message.
		if (termFields.length < 6) {
			throw new WfaHttpResponseParserException(
					String.format(Messages.getString("HttpResponseParserFactory.2"), wfLine));
		}

		for (int i = 0; i < termFields.length; i++) {
			// Undoes CSV-style quoting: a field wrapped in double quotes loses them and has each
			// doubled quote collapsed, so "say ""hi""" becomes say "hi".
			if (termFields[i] != null && termFields[i].length() > 1 && termFields[i].startsWith(QUOTE)
					&& termFields[i].endsWith(QUOTE)) {
				termFields[i] = termFields[i].substring(1, termFields[i].length() - 1);
				termFields[i] = termFields[i].replaceAll(QUOTE.concat(QUOTE), QUOTE);
			}
		}

		// transform metadata
		Map<GlossaryField, String> metadataMap = new HashMap<>();

		// Field 2 becomes the description and field 4 the ID, the values the term update request
		// sends back as comment and F2.
		if (!StringUtils.isEmpty(termFields[2])) {
			metadataMap.put(GlossaryField.DESCRIPTION, termFields[2]);
		}

		if (!StringUtils.isEmpty(termFields[4])) {
			metadataMap.put(GlossaryField.ID, termFields[4]);
		}

		// Field 0 is the term source and field 1 its target, paired with the locales from the
		// connection.
		result = new Term(termFields[0], getSourceLocale(), termFields[1], getTargetLocale(), metadataMap, null, null);

		result.setGlossaryName(glossaryName);

		return result;
	}

	/**
	 * Shared by the TM search parser, whose lines carry a score, and the concordance parser, whose
	 * lines do not.
	 */
	private IHttpResponseParser<List<XliffTmSegment>> createTmSearchParserInternal(final boolean hasScore,
			final int maxResult) {
		return new IHttpResponseParser<List<XliffTmSegment>>() {
			@Override
			public List<XliffTmSegment> parse(String response) {
				List<XliffTmSegment> result = new ArrayList<>();

				if (response.equals(EMPTY_SEARCH_RESPONSE)) {
					return result;
				}

				int index;
				String text = response;

				if ((index = text.indexOf(GLOSSERY_SEPARATOR)) != -1) {
					text = text.substring(0, index);
				}

				String[] lines = text.split(ENTRY_SEPARATOR, maxResult);

				if (lines.length == maxResult) {
					if ((index = lines[maxResult - 1].indexOf(ENTRY_SEPARATOR)) != -1) {
						lines[maxResult - 1] = lines[maxResult - 1].substring(0, index);
					}
				}

				for (String line : lines) {
					XliffTmSegment segment = convertSegmentFromLine(line, hasScore);

					if (segment != null) {
						// Each hit gets its own evaluation from createEvaluation before it is
						// added.
						segment.setEvaluation(createEvaluation());
						result.add(segment);
					}
				}

				return result;
			}
		};
	}

}
