/*
 * Builds HTTP GET requests for a WordFast server, one builder method per server command. Each
 * public method starts from initCommandStringBuilder, which yields the connection URL plus
 * "?cmd=N&key=K". Command arguments are then added through append as "&name=value", with values
 * URL-encoded in UTF-8 by the caller, and buildGet wraps the finished string in a GetRequest.
 * Segments and terms are first flattened into tab-delimited lines by buildRequestFromSegment and
 * buildRequestFromTerm, and those lines are sent as the "arg" parameter. Everything comes from
 * connection settings held in BaseComponent (URL, key, locales, session user and session date);
 * the builder keeps no state of its own.
 */
package org.brarimex.tm3.wfa.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.GetRequest;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.DateFilter;
import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wfa.IWfaConnectionInfo;

/**
 * Takes every connection-level value from the IWfaConnectionInfo handed to the constructor, so one
 * instance serves a single server, key and language pair.
 */
public class HttpMethodBuilderV1 extends BaseComponent implements IHttpMethodBuilder {
  private static final String QUESTION_MARK = "?"; //$NON-NLS-1$

  private static final String PARAM_SEPARATOR = "&"; //$NON-NLS-1$

  private static final String EQUALS = "="; //$NON-NLS-1$

  private static final String UTF8_ENCODING = "UTF-8"; //$NON-NLS-1$

  private static final char TAB_CHAR = '\t';

  /**
   * Sent as the repeats column of every segment line; the count is never taken from the segment.
   */
  private static final String DEFAULT_REPEATS = "0"; //$NON-NLS-1$

  private static final String EMPTY_STRING = ""; //$NON-NLS-1$

  private static final char SPACE_CHAR = ' ';

  /**
   * Stands in for any empty or absent attribute in the extended concordance attribute filter, so
   * that all four tab-separated positions are always present.
   */
  private static final String NULL_STRING = "null"; //$NON-NLS-1$

  /**
   * The opening and closing characters mark whether each bound of the creation-date filter is
   * inclusive ("[" and "]") or exclusive ("{" and "}").
   */
  private static final char START_INCLUDE = '[';

  private static final char START_EXCLUDE = '{';

  private static final char END_INCLUDE = ']';

  private static final char END_EXCLUDE = '}';

  private static final char DATE_FILTER_SEPARATOR = ':';

  /**
   * Constructs the object.
   */
  public HttpMethodBuilderV1(IWfaConnectionInfo connectionInfo) {
    // Copies the locales, session user, URL, key and flags into BaseComponent, where the builders
    // read them back through getters.
    super(connectionInfo);
  }

  @Override
  public BaseHttpRequest buildConcordanceSearchHttpMethod(String query) throws TmParseException {
    // Plain concordance sends only the encoded query text as "arg". Any exception during encoding
    // is wrapped in a TmParseException.
    StringBuilder url = initCommandStringBuilder(CONCORDANCE_COMMAND);

    try {
      append(url, ARG, URLEncoder.encode(query, UTF8_ENCODING));
    } catch (Exception e) {
      throw new TmParseException(Messages.getString("HttpMethodBuilder.12"), e); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildConcordanceSearchHttpMethod(TmConcordanceQuery query, Locale locale)
      throws TmParseException {
    StringBuilder url = initCommandStringBuilder(EXTENDED_CONCORDANCE_COMMAND);

    try {
      // SolrAnalyzerHelper rewrites the query for the given locale before it is encoded; offset,
      // page length and both match flags are then always sent.
      append(url, ARG, URLEncoder.encode(SolrAnalyzerHelper.prepareTmConcordanceQuery(query, locale), UTF8_ENCODING));
      append(url, PAGE_OFFSET, String.valueOf(query.getOffset()));
      append(url, PAGE_LENGTH, String.valueOf(query.getMaxResults()));
      append(url, CASE_SENSITIVE, String.valueOf(query.isCaseSensitive()));
      append(url, MATCH_WHOLE_WORDS, String.valueOf(query.isMatchWholeWords()));
      // With no filter, none of the user, public-only, attribute or date parameters are added.
      if (query.getFilter() != null) {
        if (!StringUtils.isEmpty(query.getFilter().getCreationUser())) {
          append(url, CREATION_USER, URLEncoder.encode(query.getFilter().getCreationUser(), UTF8_ENCODING));
        }

        // Whenever a filter exists this flag is sent, even when it is false.
        append(url, ONLY_PUBLIC_TUS, String.valueOf(query.getFilter().isOnlyPublicTus()));

        Map<String, String> attrs = query.getFilter().getAttributes();
        // The attribute parameter packs four values in the fixed order CUSTOM, FILENAME, PROJECT,
        // STATUS, separated by tabs. Keys here are looked up by the enum name(). For example, a
        // map holding only PROJECT=P1 yields "null\tnull\tP1\tnull".
        if (MapUtils.isNotEmpty(attrs)) {
          String attrValue = null;
          StringBuilder attributes = new StringBuilder();
          // CUSTOM
          attrValue = attrs.get(SystemAttributeEnum.CUSTOM.name());
          if (StringUtils.isEmpty(attrValue)) {
            attributes.append(NULL_STRING);
          } else {
            attributes.append(attrValue);
          }

          attributes.append(TAB_CHAR);
          // FILENAME
          attrValue = attrs.get(SystemAttributeEnum.FILENAME.name());
          if (StringUtils.isEmpty(attrValue)) {
            attributes.append(NULL_STRING);
          } else {
            attributes.append(attrValue);
          }

          attributes.append(TAB_CHAR);
          // PROJECT
          attrValue = attrs.get(SystemAttributeEnum.PROJECT.name());
          if (StringUtils.isEmpty(attrValue)) {
            attributes.append(NULL_STRING);
          } else {
            attributes.append(attrValue);
          }

          attributes.append(TAB_CHAR);
          // STATUS
          attrValue = attrs.get(SystemAttributeEnum.STATUS.name());
          if (StringUtils.isEmpty(attrValue)) {
            attributes.append(NULL_STRING);
          } else {
            attributes.append(attrValue);
          }

          append(url, ATTRIBUTE, URLEncoder.encode(attributes.toString(), UTF8_ENCODING));
        }

        DateFilter creationDate = query.getFilter().getCreationDate();
        // The date filter is sent only when both bounds are set. Its form is open bracket, start,
        // ":", end, close bracket, with both dates written in DATE_PATTERN.
        if ((creationDate != null) && (creationDate.getStartDate() != null) && (creationDate.getEndDate() != null)) {
          StringBuilder dateFilter = new StringBuilder();
          dateFilter.append(creationDate.isStartDateInclusive() ? START_INCLUDE : START_EXCLUDE);
          dateFilter.append(DATE_FORMAT.format(creationDate.getStartDate()));
          dateFilter.append(DATE_FILTER_SEPARATOR);
          dateFilter.append(DATE_FORMAT.format(creationDate.getEndDate()));
          dateFilter.append(creationDate.isEndDateInclusive() ? END_INCLUDE : END_EXCLUDE);

          append(url, DATE_FILTER, URLEncoder.encode(dateFilter.toString(), UTF8_ENCODING));
        }

      }
    } catch (Exception e) {
      // Any failure in the whole block, including in the query helper or the filter getters,
      // surfaces as the same TmParseException with the cause attached.
      throw new TmParseException(Messages.getString("HttpMethodBuilder.12"), e); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildConnectHttpMethod() {
    // Connect and disconnect carry no arguments beyond cmd and key.
    StringBuilder url = initCommandStringBuilder(CONNECT_COMMAND);

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildDisconnectHttpMethod() {
    StringBuilder url = initCommandStringBuilder(DISCONNECT_COMMAND);

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildRemoveSegmentHttpMethod(XliffSegment segment) throws TmParseException {
    // Removal serialises the segment into the same tab-delimited line as an update does; only the
    // command number differs.
    StringBuilder url = initCommandStringBuilder(REMOVE_SEGMENT_COMMAND);

    try {
      // Only UnsupportedEncodingException is translated here; runtime exceptions from
      // serialisation propagate unchanged.
      append(url, ARG, URLEncoder.encode(buildRequestFromSegment(segment), UTF8_ENCODING));
    } catch (UnsupportedEncodingException e) {
      throw new TmParseException(Messages.getString("HttpMethodBuilder.11")); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildRemoveTermHttpMethod(Term term) throws TmParseException {
    StringBuilder url = initCommandStringBuilder(REMOVE_TERM_COMMAND);

    try {
      // A null term yields an empty line, so the request is sent with an empty "arg".
      append(url, ARG, URLEncoder.encode(buildRequestFromTerm(term), UTF8_ENCODING));
    } catch (UnsupportedEncodingException e) {
      throw new TmParseException(Messages.getString("HttpMethodBuilder.11")); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildSearchHttpMethod(XliffSegment segment) throws TmParseException {
    StringBuilder url = initCommandStringBuilder(SEARCH_COMMAND);

    try {
      // Keep only the source content pure
      String text = WordFastCodec.encodeXliff(segment.getSource());

      // The source is passed through WordFastCodec.encodeXliff before URL encoding, so the server
      // receives the WordFast form of the source content.
      append(url, ARG, URLEncoder.encode(text, UTF8_ENCODING));
    } catch (Exception e) {
      throw new TmParseException(Messages.getString("HttpMethodBuilder.12"), e); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildSearchHttpMethod(TmSearchQuery tmSearchQuery) throws TmParseException {
    StringBuilder url = initCommandStringBuilder(SEARCH_COMMAND);

    try {
      // Keep only the source content pure
      String text = tmSearchQuery.getCleanSource();

      // Uses the query's cleaned source text as is, with no WordFast encoding step.
      append(url, ARG, URLEncoder.encode(text, UTF8_ENCODING));
    } catch (Exception e) {
      throw new TmParseException(Messages.getString("HttpMethodBuilder.12"), e); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildSearchTermOnlyHttpMethod(String text) throws TmParseException {
    StringBuilder url = initCommandStringBuilder(SEARCH_TERM_ONLY_COMMAND);

    try {
      // The raw text is URL-encoded directly, with no whitespace normalisation or codec step.
      append(url, ARG, URLEncoder.encode(text, UTF8_ENCODING));
    } catch (Exception e) {
      throw new TmParseException(Messages.getString("HttpMethodBuilder.12"), e); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildUpdateHttpMethod(Term term) throws TmParseException {
    StringBuilder url = initCommandStringBuilder(UPDATE_TERM_COMMAND);

    try {
      // Term updates use the five-column glossary line from buildRequestFromTerm.
      append(url, ARG, URLEncoder.encode(buildRequestFromTerm(term), UTF8_ENCODING));
    } catch (UnsupportedEncodingException e) {
      throw new TmParseException(Messages.getString("HttpMethodBuilder.13")); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  @Override
  public BaseHttpRequest buildUpdateHttpMethod(XliffSegment segment) throws TmParseException {
    StringBuilder url = initCommandStringBuilder(UPDATE_SEGMENT_COMMAND);

    try {
      // The segment line has eleven tab-separated columns; see buildRequestFromSegment.
      String encodedEntry = buildRequestFromSegment(segment);

      append(url, ARG, URLEncoder.encode(encodedEntry, UTF8_ENCODING));
    } catch (UnsupportedEncodingException e) {
      throw new TmParseException(Messages.getString("HttpMethodBuilder.13")); //$NON-NLS-1$
    }

    return buildGet(url);
  }

  // ---------------------- private methods ----------------------

  private void append(StringBuilder url, String param, String value) {
    // Always prefixes "&", so it relies on initCommandStringBuilder having already written
    // "?cmd=". The value is not encoded here; callers must encode it.
    url.append(PARAM_SEPARATOR).append(param).append(EQUALS).append(value);
  }

  private BaseHttpRequest buildGet(StringBuilder url) {
    GetRequest method = new GetRequest(url.toString());
    // The charset is set to UTF-8 to match the encoding used for every parameter value.
    method.setCharset(UTF8_ENCODING);

    return method;
  }

  /**
   * Builds a WordFast-specific tab-delimited line from the specified XLIFF
   * segment.
   */
  private String buildRequestFromSegment(XliffSegment segment) {
    // The same map goes to both the source and target encoding calls, so whatever the source
    // encoding records in it is available when the target is encoded.
    HashMap<String, Character> tags = new HashMap<String, Character>();

    String wfSource = WordFastCodec.encodeXliffSource(segment.getSource().getXliffContent(), tags);
    String wfTarget = WordFastCodec.encodeXliffTarget(segment.getTarget().getXliffContent(), tags);

    Locale sourceLocale = getSourceLocale();
    // The connection's locale takes priority, and the segment's own locale is used only when the
    // connection has none.
    if (sourceLocale == null) {
      sourceLocale = segment.getSourceLocale();
    }

    Locale targetLocale = getTargetLocale();
    if (targetLocale == null) {
      targetLocale = segment.getTargetLocale();
    }

    String attribute1 = EMPTY_STRING;
    String attribute2 = EMPTY_STRING;
    String attribute3 = EMPTY_STRING;
    String attribute4 = EMPTY_STRING;
    Date tuDate = null;
    String userId = null;
    // For any other segment type the four attributes stay empty, and the date and user fall
    // through to the session-based defaults below.
    if (segment instanceof XliffTmSegment) {
      XliffTmSegment tuSegment = (XliffTmSegment) segment;

      Map<String, String> attrs = tuSegment.getAttributeMap();
      if (attrs != null) {
        // Attribute keys here come from SystemAttributeEnum.attribute(), not name() as in the
        // concordance filter.
        attribute1 = attrs.containsKey(SystemAttributeEnum.CUSTOM.attribute())
            ? attrs.get(SystemAttributeEnum.CUSTOM.attribute())
            : EMPTY_STRING;

        attribute2 = attrs.containsKey(SystemAttributeEnum.FILENAME.attribute())
            ? attrs.get(SystemAttributeEnum.FILENAME.attribute())
            : EMPTY_STRING;

        attribute3 = attrs.containsKey(SystemAttributeEnum.PROJECT.attribute())
            ? attrs.get(SystemAttributeEnum.PROJECT.attribute())
            : EMPTY_STRING;

        attribute4 = attrs.containsKey(SystemAttributeEnum.STATUS.attribute())
            ? attrs.get(SystemAttributeEnum.STATUS.attribute())
            : EMPTY_STRING;
      }

      // The modification date and user are preferred, with the creation values as the fallback.
      tuDate = tuSegment.getModificationDate();
      if (tuDate == null) {
        tuDate = tuSegment.getCreationDate();
      }

      userId = tuSegment.getModificationUser();
      if (userId == null) {
        userId = tuSegment.getCreationUser();
      }
    }

    // Columns in order: date, user, repeats, source locale, source, target locale, target, then
    // attributes 1 to 4. That makes eleven fields joined by ten tabs, with no trailing tab.
    StringBuffer result = new StringBuffer();

    // If the segment has no date, the session date is used when the connection asks for it (it is
    // set by initSessionDate); otherwise the current time is used.
    if (tuDate == null) {
      if (isUseSessionDate()) {
        tuDate = getSessionDate();
      } else {
        tuDate = new Date();
      }
    }

    result.append(BaseComponent.DATE_FORMAT.format(tuDate));
    result.append(TAB_CHAR);

    // user ID
    if (userId == null) {
      userId = getSessionUser();
    }

    // Tabs in free-text columns become spaces so they cannot shift later columns; the date and
    // locale columns are not altered.
    result.append(userId.replace(TAB_CHAR, SPACE_CHAR));
    result.append(TAB_CHAR);

    // translation or confirmation repeats
    result.append(DEFAULT_REPEATS);
    result.append(TAB_CHAR);

    // Locales are written through toWordFastLocaleFormat rather than their default string form.
    result.append(sourceLocale.toWordFastLocaleFormat());
    result.append(TAB_CHAR);

    result.append(wfSource.replace(TAB_CHAR, SPACE_CHAR));
    result.append(TAB_CHAR);

    result.append(targetLocale.toWordFastLocaleFormat());
    result.append(TAB_CHAR);

    result.append(wfTarget.replace(TAB_CHAR, SPACE_CHAR));
    result.append(TAB_CHAR);

    result.append(attribute1.replace(TAB_CHAR, SPACE_CHAR));
    result.append(TAB_CHAR);

    result.append(attribute2.replace(TAB_CHAR, SPACE_CHAR));
    result.append(TAB_CHAR);

    result.append(attribute3.replace(TAB_CHAR, SPACE_CHAR));
    result.append(TAB_CHAR);

    // The last column has no tab after it, unlike the term line, which ends with one.
    result.append(attribute4.replace(TAB_CHAR, SPACE_CHAR));

    return result.toString();
  }

  /**
   * Builds a WordFast-specific tab-delimited line from the specified term.
   */
  private String buildRequestFromTerm(Term term) {
    // A null term yields an empty string rather than an exception.
    if (term == null) {
      return EMPTY_STRING;
    }

    // Builds source, target, F1 (description), F2 (always empty) and F3 (server ID), each followed
    // by a tab. For example, source "big  dog", target "gros chien", description "d" and ID "7"
    // give "big dog\tgros chien\td\t\t7\t".
    StringBuilder line = new StringBuilder();
    // Normalize whitespaces
    line.append(normalizeTermWhitespace(term.getSource()));
    line.append(TAB_CHAR);
    // Source and target both go through normalizeTermWhitespace, which collapses whitespace runs,
    // including tabs and non-breaking spaces, to single spaces and trims the ends.
    line.append(normalizeTermWhitespace(term.getTarget()));
    line.append(TAB_CHAR);

    // F1
    Map<GlossaryField, String> metadata = term.getMetadata();
    // The metadata map is dereferenced directly, so getMetadata must return a non-null map.
    if (!metadata.isEmpty()) {
      String description = metadata.get(GlossaryField.DESCRIPTION);
      if (description != null) {
        line.append(description.replace(TAB_CHAR, SPACE_CHAR));
      }
    }
    // This tab is appended even when there is no description, so F2 and F3 keep their column
    // positions.
    line.append(TAB_CHAR);
    // F2
    line.append(TAB_CHAR);
    // F3
    if (!metadata.isEmpty()) {
      // The server ID is appended as stored, without the tab replacement applied to the
      // description.
      String serverId = metadata.get(GlossaryField.ID);
      if (serverId != null) {
        line.append(serverId);
      }
    }
    line.append(TAB_CHAR);

    return line.toString();
  }

  /**
   * Creates a new StringBuilder, and appends to it WordFast connection setup.
   */
  private StringBuilder initCommandStringBuilder(int command) {
    // The base URL is used exactly as configured, and "?cmd=" is appended straight after it.
    StringBuilder url = new StringBuilder(getUrl());

    // TODO: The key should be escaped!
    url.append(QUESTION_MARK.concat(BaseComponent.CMD).concat(EQUALS)).append(String.valueOf(command));

    // For example, connecting yields URL + "?cmd=22&key=" + the key, and every later append adds
    // "&name=value" after that.
    append(url, KEY, getKey());

    return url;
  }

}
