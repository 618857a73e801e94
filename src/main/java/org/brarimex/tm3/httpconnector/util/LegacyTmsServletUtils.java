package org.brarimex.tm3.httpconnector.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.foundation3.io.utils.CsvLineBuilder;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.CustomAttribute;
import org.brarimex.tm3.api.CustomAttributeSchema;
import org.brarimex.tm3.api.DateFilter;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LiteSegment;
import org.brarimex.tm3.api.LiteTmQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.util.NewLineHelper;
import org.brarimex.tm3.httpconnector.resolver.impl.ResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.impl.TmsKeyResolver;
import org.brarimex.tm3.httpconnector.resolver.model.TmsKey;
import org.brarimex.tm3.httpconnector.servlet.legacy.TransferElement;

public class LegacyTmsServletUtils {
   public static final String APPLICATION_WWW_FORM = "application/x-www-form-urlencoded";
   public static final String TEXT_PLAIN = "text/plain";
   public static final int DEFAULT_MAX_RESULTS = 50;

   private static final String ATTRIBUTE_SEPATATOR = "|";
   private static final TmsKeyResolver KEY_RESOLVER = ResolverFactory.getInstance()
           .getResolver(TmsKeyResolver.class, 9);

   /**
    * Converts a {@link String} representation of a {@link LiteTmQuery query} into
    * a {@link LeverageBatchQuery} holding a single {@link LiteTmQuery}.
    *
    * @param csvLine the {@link String} representation of a
    *                {@link LiteTmQuery query}.
    *
    * @return {@link LeverageBatchQuery query} object, or {@code null} if the line is blank.
    *
    * @throws TmParseException if the specified {@link String} is not valid
    *                          (according to the specified {@code csvLine} format).
    */
   public static LeverageBatchQuery<LiteTmQuery> buildTmQuery(String csvLine, //
                                                              Locale sourceLocale, Locale targetLocale)
           throws TmParseException {
      if (StringUtils.isBlank(csvLine)) {
         return null;
      }

      String[] fields = new CsvLineParser(csvLine).parseLine();
      if (fields.length < 6) {
         throw new TmParseException(String.format("The specified CSV line must have at least %d fields.", 6));
      }

      // fields[2] selects the mode. When true, the source comes from fields[1] and only 100%
      // matches are wanted; otherwise it comes from fields[0] with a 75% threshold. At least six
      // fields are required although only 0 to 3 are read.
      boolean matchAll = Boolean.parseBoolean(fields[2]);
      String sourceContent;
      if (matchAll) {
         // Newline escapes are undone before entity encoding, so the restored line breaks end up
         // in the encoded content.
         sourceContent = XmlUtils.encodeXmlEntities(NewLineHelper.unescapeNewLine(fields[1]));
      } else {
         sourceContent = XmlUtils.encodeXmlEntities(NewLineHelper.unescapeNewLine(fields[0]));
      }
      // Only an empty field falls back to the default. A non-numeric value throws
      // NumberFormatException.
      int maxResults = StringUtils.isNotEmpty(fields[3]) ? Integer.parseInt(fields[3]) : DEFAULT_MAX_RESULTS;

      LeverageBatchQuery<LiteTmQuery> query = new LeverageBatchQuery<>();
      query.setMaxResults(maxResults);
      query.setFuzzyTreshHold(matchAll ? 100 : 75);

      LiteSegment segment = new LiteSegment();
      segment.setSource(sourceContent);
      segment.setTarget("");

      LiteTmQuery liteQuery = new LiteTmQuery();
      // The inner query repeats the batch's limit and threshold so both levels agree.
      liteQuery.setMaxResults(maxResults);
      liteQuery.setFuzzyThreshold(matchAll ? 100 : 75);
      liteQuery.setLiteSegment(segment);

      query.setQueries(Arrays.asList(liteQuery));

      return query;
   }

   /**
    * Converts a {@link String} representation of a {@link XliffTmSegment TM
    * segment} into a {@link XliffTmSegment TM segment}.
    *
    * @param req the {@link HttpServletRequest}.
    *
    * @return {@link XliffTmSegment TM segment} object, or {@code null} if the
    *         {@link TransferElement#DOCUMENT} parameter is blank.
    *
    * @throws TmParseException if the {@link TransferElement#DOCUMENT} parameter
    *                          is not a valid segment CSV line.
    */
   public static XliffTmSegment buildXliffTmSegment(HttpServletRequest req, //
                                                    Locale sourceLocale, Locale targetLocale)
           throws TmParseException {
      String csvLine = req.getParameter(TransferElement.DOCUMENT.name());
      if (StringUtils.isBlank(csvLine)) {
         return null;
      }

      String[] fields = new CsvLineParser(csvLine).parseLine();
      // Guarantees indices 0 to 11 exist and that source (5) and target (7) are non-blank, so the
      // reads below cannot go out of range.
      assertCsvLineFields(fields);

      // Fields are read in fixed order: 0 tmId, 1 creationDate, 2 creationUser, 3
      // modificationDate, 4 modificationUser, 5 source, 6 unused, 7 target, 8 unused, 9 previous
      // MD5, 10 next MD5, 11 workgroup, then attributes. writeSearchResult writes the same order,
      // so both must change together.
      int pos = -1;

      String tmId = null;
      String source = null;
      String target = null;
      String previousMd5Checksum = null;
      String nextMd5Checksum = null;
      String creationUser = null;
      String modificationUser = null;
      Date creationDate = null;
      Date modificationDate = null;
      Map<String, String> attributeMap = null;

      pos++; // tmId
      if (StringUtils.isNotEmpty(fields[pos])) {
         tmId = fields[pos];
      }
      pos++; // creationDate
      if (StringUtils.isNotEmpty(fields[pos])) {
         // A non-numeric date is not caught here, so it surfaces as NumberFormatException rather
         // than TmParseException.
         creationDate = new Date(Long.parseLong(fields[pos]));
      }
      pos++; // creationUser
      if (StringUtils.isNotEmpty(fields[pos])) {
         creationUser = fields[pos];
      }
      pos++; // modificationDate
      if (StringUtils.isNotEmpty(fields[pos])) {
         modificationDate = new Date(Long.parseLong(fields[pos]));
      }
      pos++; // modificationUser
      if (StringUtils.isNotEmpty(fields[pos])) {
         modificationUser = fields[pos];
      }

      pos++; // source
      if (StringUtils.isNotEmpty(fields[pos])) {
         source = NewLineHelper.unescapeNewLine(fields[pos]);
      }

      pos++; // unused
      pos++; // target
      if (StringUtils.isNotEmpty(fields[pos])) {
         target = NewLineHelper.unescapeNewLine(fields[pos]);
      }

      pos++; // unused
      pos++; // previousMd5Checksum
      if (StringUtils.isNotEmpty(fields[pos])) {
         previousMd5Checksum = fields[pos];
      }
      pos++; // nextMd5Checksum
      if (StringUtils.isNotEmpty(fields[pos])) {
         nextMd5Checksum = fields[pos];
      }
      pos++; // workgroup (ignored)
      // pos is now 12; extractAttributes scans from there for the "|" separator.
      pos++; // attributes

      attributeMap = extractAttributes(fields, pos);

      XliffTmSegment result = new XliffTmSegment(source, sourceLocale, target, targetLocale);
      result.setTmId(tmId);
      result.setPreviousMd5Checksum(previousMd5Checksum);
      result.setNextMd5Checksum(nextMd5Checksum);
      result.setCreationUser(creationUser);
      result.setCreationDate(creationDate);
      result.setModificationUser(modificationUser);
      result.setModificationDate(modificationDate);
      result.setAttributeMap(attributeMap);

      return result;
   }

   /**
    * Utility method for setting the HTTP response {@code content type} with UTF-8 charset.
    *
    * @param resp - response object to set the {@code content type} in
    * @param type - {@code content type} in HTTP response
    */
   public static void fillContent(HttpServletResponse resp, String type) {
      // Appends a charset parameter to the given type, for example "text/plain; charset=" followed
      // by the UTF-8 encoding name.
      resp.setContentType(type + "; charset=" + Encoding.UTF_8.getEncoding());
   }

   /**
    * Utility method for generating {@code cleanupCommnet} with current time.
    *
    * @return {@code cleanupCommnet}
    */
   public static String generateCleanupCommnet() {
      return "Cleanup " + UTC.valueOf(new Date());
   }

   /**
    * Gets the {@link TmsKey key} associated with the specified HttpServletRequest.
    * <p>
    * If there is a value associated with {@link TransferElement#USER_ID} then
    * automatically returns {@link #getKey(String)}.
    *
    * @param req of the {@link TmsKey key}.
    *
    * @return the {@link TmsKey key} associated the request.
    *
    * @throws TmParseException if the {@link TmsKey key} cannot be created.
    */
   public static TmsKey getKey(HttpServletRequest req) throws TmParseException {
      String ticket = req.getParameter(TransferElement.USER_ID.name());
      // A ticket takes precedence. Location, user and password are read only when USER_ID is
      // absent or empty.
      if (StringUtils.isNotEmpty(ticket)) {
         return getKey(ticket);
      }
      String location = req.getParameter(TransferElement.TM_LOCATION.name());
      String user = req.getParameter(TransferElement.USER.name());
      String password = req.getParameter(TransferElement.PASS.name());

      return TmsKey.newKey(location, user, password);
   }

   /**
    * Gets the {@link TmsKey key} associated with the specified ticket (string).
    *
    * @param ticket of the {@link TmsKey key}.
    *
    * @return the {@link TmsKey key} associated the ticket.
    */
   public static TmsKey getKey(String ticket) {
      // Resolves through the same resolver that issues tickets in writeServerInfo.
      return KEY_RESOLVER.get(ticket, null);
   }

   /**
    * Gets the {@link TmConcordanceQuery concordance query} described by the specified
    * request.
    * <p>
    * The returned {@link TmConcordanceQuery query} is built using the following
    * parameters:
    * <ul>
    * <li>{@link TransferElement#QUERY {@code QUERY}}
    * <li>{@link TransferElement#OFFSET {@code OFFSET}}
    * <li>{@link TransferElement#NUM_RESULTS {@code NUM_RESULTS}}
    * <li>{@link TransferElement#LOCATION {@code LOCATION}}
    * <li>{@link TransferElement#MATCH_WHOLE_WORDS {@code MATCH_WHOLE_WORDS}}
    * <li>{@link TransferElement#CASE_SENSITIVE {@code CASE_SENSITIVE}}
    * <li>{@link TransferElement#FILTER {@code FILTER}}
    * </ul>
    *
    * @param req of the {@link TmConcordanceQuery query}.
    *
    * @return the {@link TmConcordanceQuery query} described by the specified
    *         request.
    *
    * @throws TmParseException if the FILTER parameter represents an invalid filter.
    */
   public static TmConcordanceQuery getTmConcordanceQuery(HttpServletRequest req) throws TmParseException {
      TmConcordanceQuery tmQuery = new TmConcordanceQuery();

      tmQuery.setQuery(req.getParameter(TransferElement.QUERY.name()));

      String temp = req.getParameter(TransferElement.OFFSET.name());
      // Only a missing parameter gets the default. An empty or non-numeric value throws
      // NumberFormatException.
      tmQuery.setOffset(temp != null ? Integer.parseInt(temp) : 0);

      temp = req.getParameter(TransferElement.NUM_RESULTS.name());
      tmQuery.setMaxResults(temp != null ? Integer.parseInt(temp) : DEFAULT_MAX_RESULTS);

      temp = req.getParameter(TransferElement.LOCATION.name());
      // An unknown name makes valueOf throw IllegalArgumentException. A missing parameter leaves
      // the location null.
      tmQuery.setLocation(temp != null ? QueryMatchLocation.valueOf(QueryMatchLocation.class, temp) : null);

      // A missing or non-"true" value parses as false.
      tmQuery.setMatchWholeWords(Boolean.parseBoolean(req.getParameter(TransferElement.MATCH_WHOLE_WORDS.name())));
      tmQuery.setCaseSensitive(Boolean.parseBoolean(req.getParameter(TransferElement.CASE_SENSITIVE.name())));
      tmQuery.setFilter(buildSearchFilter(req.getParameter(TransferElement.FILTER.name())));

      return tmQuery;
   }

   /**
    * Gets the {@link UpdateOption update option} strategy described by the
    * specified request.
    *
    * @param req of the {@link UpdateOption update option} strategy.
    *
    * @return the {@link UpdateOption update option} strategy described by the
    *         specified request.
    */
   public static UpdateOption getUpdateOption(HttpServletRequest req) {
      String temp = req.getParameter(TransferElement.UPDATE_OPTION.name());
      // Null when the parameter is missing. An unrecognised name throws IllegalArgumentException.
      return temp != null ? UpdateOption.valueOf(UpdateOption.class, temp) : null;
   }

   /**
    * Writes a boolean value to the response output (as a String).
    *
    * @param resp   the {@link HttpServletResponse}.
    * @param result the boolean value.
    *
    * @throws IOException if an I/O error occurs.
    */
   public static void writeBoolean(HttpServletResponse resp, boolean result) throws IOException {
      resp.getWriter().print(result);
   }

   /**
    * Writes the specified {@link StringPair}s to the response output in HTML
    * form format.
    * <p>
    * For example, the result of this method could be <i>key1=value1&key2=value2</i>
    * <p>
    * The specified {@link PrintWriter} is not closed on return of this method.
    * <p>
    * Each pair {@link StringPair#getValue() value} is URL encoded in UTF-8.
    *
    * @param writer     the {@link PrintWriter} to write to.
    * @param parameters the {@link StringPair}s to write.
    *
    * @throws IOException if an I/O error occurs.
    */
   public static void writeForm(PrintWriter writer, StringPair[] parameters) throws IOException {
      boolean firstParameterAdded = false;

      // Pairs with a null value are skipped entirely, and '&' is written only between emitted
      // pairs. For example, (A,"x y"), (B,null), (C,"1") gives A=x+y&C=1. Keys are written
      // unencoded.
      for (StringPair parameter : parameters) {
         if (parameter.getValue() != null) {
            if (firstParameterAdded) {
               writer.print('&');
            } else {
               firstParameterAdded = true;
            }
            writer.print(parameter.getKey());
            writer.print('=');
            // URLEncoder.encode with a charset name can throw UnsupportedEncodingException, an
            // IOException, which is why this method declares IOException.
            writer.print(URLEncoder.encode(parameter.getValue(), Encoding.UTF_8.getEncoding()));
         }
      }
   }

   /**
    * Writes the specified {@link Page} of segments to the response output.
    *
    * @param resp           the {@link HttpServletResponse}.
    * @param res            the {@link Page} of results.
    * @param includeHeaders whether to write the results summary line first.
    *
    * @throws IOException if an I/O error occurs.
    */
   public static void writeSearchResult(HttpServletResponse resp, Page<XliffTmSegment> res, boolean includeHeaders)
           throws IOException {
      PrintWriter writer = resp.getWriter();
      List<XliffTmSegment> results = res.getResults();
      // The summary line is total results, offset and the number of rows on this page.
      if (includeHeaders) {
         // Write the results summary:
         writer.print(res.getTotalResults());
         writer.print(',');
         writer.print(res.getOffset());
         writer.print(',');
         writer.println(results.size());
      }

      // With an empty page, only the optional summary line is written.
      if (CollectionUtils.isEmpty(results)) {
         return;
      }

      // Iterate TUs:
      for (XliffTmSegment seg : results) {
         String workgroup = seg.getWorkgroup();
         CsvLineBuilder lineBuilder = new CsvLineBuilder();
         // Written in the same field order that buildXliffTmSegment parses. The tmId is always
         // left empty.
         lineBuilder.addField(null); // tmId
         // Every segment must carry creation and modification dates and a source and target, since
         // each is dereferenced without a null check.
         lineBuilder.addField(String.valueOf(seg.getCreationDate().getTime())); // creation date
         lineBuilder.addField(seg.getCreationUser()); // creation user
         lineBuilder.addField(String.valueOf(seg.getModificationDate().getTime())); // modification date
         lineBuilder.addField(seg.getModificationUser()); // modification user
         lineBuilder.addField(NewLineHelper.escapeNewLine(seg.getSource().getXliffContent())); // source
         lineBuilder.addField(null); // unused
         lineBuilder.addField(NewLineHelper.escapeNewLine(seg.getTarget().getXliffContent())); // target
         lineBuilder.addField(null); // unused
         lineBuilder.addField(seg.getPreviousMd5Checksum()); // previous MD5 checksum
         lineBuilder.addField(seg.getNextMd5Checksum()); // next MD5 checksum
         lineBuilder.addField(workgroup); // workgroup
         // Appended only after the twelve fixed fields, so it matches the attribute scan in the
         // parsers.
         addAttributes(lineBuilder, seg.getAttributeMap());
         writer.println(lineBuilder.toString());
      }
   }

   /**
    * Writes the {@link ServerInfo server info} to the response output.
    *
    * @param resp       the {@link HttpServletResponse}.
    * @param serverInfo the {@link ServerInfo}.
    * @param key        the {@link TmsKey}.
    *
    * @throws IOException if an I/O error occurs.
    */
   public static void writeServerInfo(HttpServletResponse resp, ServerInfo serverInfo, TmsKey key) throws IOException {

      Locale sourceLocale = serverInfo.getSourceLocale();
      Locale targetLocale = serverInfo.getTargetLocale();
      PrintWriter writer = resp.getWriter();
      final boolean cleanupAllowed = true;

      String csvAttributes = makeAttributeCsv(serverInfo.getSchema());
      // The ticket issued here is returned as USER_ID, and later requests send it back to be
      // resolved by getKey(String).
      String ticket = (String) KEY_RESOLVER.set(key, null);

      // Write all the parameters:
      writeForm(writer,
                new StringPair[] {
                      // the repository name:
                      new StringPair(TransferElement.NAME.name(), serverInfo.getName()),
                      // source locale:
                      new StringPair(TransferElement.SOURCE_LOCALE.name(),
                                     sourceLocale == null ? null : sourceLocale.getCode()),
                      // target locale:
                      new StringPair(TransferElement.TARGET_LOCALE.name(),
                                     targetLocale == null ? null : targetLocale.getCode()),
                      // the connector version:
                      new StringPair(TransferElement.VERSION.name(), "TM-legacy"),
                      // the repository type:
                      new StringPair(TransferElement.REPOSITORY_TYPE.name(), "TM"),
                      // the repository version:
                      new StringPair(TransferElement.REPOSITORY_VERSION.name(), "TM-legacy"),
                      // the ticket to be used from now on:
                      new StringPair(TransferElement.USER_ID.name(), ticket),
                      // whether the repository is read-only:
                      new StringPair(TransferElement.READ_ONLY.name(), String.valueOf(serverInfo.isReadOnly())),
                      // the repository attributes (comma separated values). Defaults to null:
                      new StringPair(TransferElement.ATTRIBUTES.name(), csvAttributes),
                      // the workgroup (the user name for admins). Defaults to null:
                      new StringPair(TransferElement.WORKGROUP.name(), serverInfo.isAdmin() ? key.getUser() : null),
                      // the username used to connect to this TM:
                      new StringPair(TransferElement.USER.name(), key.getUser()),
                      // the TM short code:
                      new StringPair(TransferElement.SHORT_CODE.name(), key.getTm()),
                      // the project short code:
                      new StringPair(TransferElement.PROJECT_SHORT_CODE.name(), key.getProject()),
                      // whether cleanup is allowed in this TM (proxy) or not:
                      new StringPair(TransferElement.CLEANUP_ALLOWED.name(), String.valueOf(cleanupAllowed)) });
   }

   private static void addAttributes(CsvLineBuilder lineBuilder, //
                                     Map<String, String> attributes) {
      // Nothing is written for a null or empty map, not even the "|", and readers then find no
      // attributes. Entry order follows the map's iteration order.
      if (MapUtils.isNotEmpty(attributes)) {
         lineBuilder.addField(ATTRIBUTE_SEPATATOR);
         for (Map.Entry<String, String> entry : attributes.entrySet()) {
            lineBuilder.addField(NewLineHelper.escapeNewLine(entry.getKey()));
            lineBuilder.addField(NewLineHelper.escapeNewLine(entry.getValue()));
         }
      }
   }

   private static void assertCsvLineFields(String[] fields) throws TmParseException {
      if (fields.length < 12) {
         throw new TmParseException("Segment CSV line must have at least 12 fields.");
      }
      if (StringUtils.isBlank(fields[5])) {
         throw new TmParseException("Invalid segment source.");
      }
      if (StringUtils.isBlank(fields[7])) {
         throw new TmParseException("Invalid segment target.");
      }
   }

   /**
    * Converts a {@link String} representation of a {@link SearchFilter filter}
    * into a {@link SearchFilter filter}.
    * <p>
    * The {@code csvLine} fields read are as follows:
    * <pre>0-3: creation date filter, 4: creation user,
    * 5-8: modification date filter, 9: modification user,
    * 10-11: unused, 12: workgroup, 13-14: unused,
    * 15: onlyPublicTus (optional),
    * |, attr1Name, attr1Value, attr2Name, attr2Value, ...</pre>
    * Dates are represented as milliseconds.
    *
    * @param csvLine the {@link String} representation of a {@link SearchFilter
    *                filter}.
    *
    * @return {@link SearchFilter filter} object.
    *
    * @throws TmParseException if the specified {@link String} is not valid
    *                          (according to the specified {@code csvLine} format).
    */
   private static SearchFilter buildSearchFilter(String csvLine) throws TmParseException {
      // A missing or blank filter means no filter at all, not an empty one.
      if (StringUtils.isBlank(csvLine)) {
         return null;
      }

      String[] fields = new CsvLineParser(csvLine).parseLine();
      // Layout per the Javadoc: 0 to 3 creation date filter, 4 creation user, 5 to 8 modification
      // date filter, 9 modification user, 12 workgroup, 15 optional onlyPublicTus, then "|" and
      // attribute pairs.
      if (fields.length < 12) {
         throw new TmParseException(String.format("The specified CSV line must have at least %d fields.", 12));
      }

      int pos = -1;

      SearchFilter filter = new SearchFilter();
      pos++; // creationDate
      filter.setCreationDate(extractDateFilter(fields, pos));
      // Skips the four date-filter fields (start, inclusive flag, end, inclusive flag), so pos
      // goes from 0 to 4, the creation user.
      pos += 4;
      if (fields.length > pos && StringUtils.isNotEmpty(fields[pos])) {
         filter.setCreationUser(fields[pos]);
      }
      pos++; // modificationDate
      filter.setModificationDate(extractDateFilter(fields, pos));
      // Moves from 5 to 9, the modification user. The 12-field minimum guarantees indices 0 to 11
      // exist, so both date filters always see all four fields.
      pos += 4;
      if (fields.length > pos && StringUtils.isNotEmpty(fields[pos])) {
         filter.setModificationUser(fields[pos]);
      }
      pos++; // unused
      pos++; // unused

      // Workgroup Information:
      pos++; // workgroup
      if ((fields.length > pos) && StringUtils.isNotEmpty(fields[pos])) {
         filter.setWorkgroup(fields[pos]);
      }

      pos++; // unused
      pos++; // unused

      pos++; // onlyPublicTus
      if ((fields.length > pos) && StringUtils.isNotEmpty(fields[pos]) && !ATTRIBUTE_SEPATATOR.equals(fields[pos])) {
         // The post-increment moves pos past the flag so the attribute scan starts after it. When
         // field 15 is already "|", pos stays on it and extractAttributes consumes the separator.
         boolean onlyPublicTus = Boolean.parseBoolean(fields[pos++]);
         filter.setOnlyPublicTus(onlyPublicTus);
      }

      Map<String, String> attr = extractAttributes(fields, pos);
      filter.setAttributes(attr);

      return filter;
   }

   private static Map<String, String> extractAttributes(String[] csvFields, int offset)
           throws TmParseException {
      Map<String, String> attributeMap = new HashMap<String, String>();
      // Skip all elements up to and including the attribute separator (|):
      while (offset < csvFields.length && !ATTRIBUTE_SEPATATOR.equals(csvFields[offset++])) {
      }
      // The rest of the fields are attributes, pairs of key=value:
      final int length = csvFields.length - 2;
      for (int i = offset; i <= length; i += 2) {
         attributeMap.put(NewLineHelper.unescapeNewLine(csvFields[i]),
                          NewLineHelper.unescapeNewLine(csvFields[i + 1]));
      }
      return attributeMap;
   }

   private static DateFilter extractDateFilter(String[] csvFields, int offset) throws TmParseException {
      // Null only when the filter starts past the end of the line. After that, each missing
      // trailing field just ends parsing with what has been set so far.
      if (offset >= csvFields.length) {
         return null;
      }
      DateFilter result = new DateFilter();
      String field = csvFields[offset];
      if (StringUtils.isNotEmpty(field)) {
         try {
            // Dates are epoch milliseconds. A bad value is reported as TmParseException naming the
            // field.
            result.setStartDate(new Date(Long.parseLong(field)));
         } catch (NumberFormatException e) {
            throw new TmParseException(String.format("Invalid start date filter '%s'.", field));
         }
      }
      offset++;
      if (offset >= csvFields.length) {
         return result;
      }
      field = offset < csvFields.length ? csvFields[offset] : null;
      if (StringUtils.isNotEmpty(field)) {
         result.setStartDateInclusive(Boolean.parseBoolean(field));
      }
      offset++;
      if (offset >= csvFields.length) {
         return result;
      }
      field = offset < csvFields.length ? csvFields[offset] : null;
      if (StringUtils.isNotEmpty(field)) {
         try {
            result.setEndDate(new Date(Long.parseLong(field)));
         } catch (NumberFormatException e) {
            throw new TmParseException(String.format("Invalid end date filter '%s'.", field));
         }
      }
      offset++;
      if (offset >= csvFields.length) {
         return result;
      }
      field = offset < csvFields.length ? csvFields[offset] : null;
      if (StringUtils.isNotEmpty(field)) {
         result.setEndDateInclusive(Boolean.parseBoolean(field));
      }
      return result;
   }

   private static String makeAttributeCsv(CustomAttributeSchema schema) {
      List<String> list = null;
      // Returns null, not an empty string, when there is no schema or it has no attributes, so
      // writeServerInfo omits ATTRIBUTES.
      if (schema != null && ArrayUtils.isNotEmpty(schema.getAttributes())) {
         list = new ArrayList<>(schema.getAttributes().length);
         for (CustomAttribute att : schema.getAttributes()) {
            list.add(att.getName());
         }
      }

      if (list != null) {
         CsvLineBuilder csvBuilder = new CsvLineBuilder();
         for (String attribute : list) {
            csvBuilder.addField(attribute);
         }

         return csvBuilder.toString();
      }
      return null;
   }
}
