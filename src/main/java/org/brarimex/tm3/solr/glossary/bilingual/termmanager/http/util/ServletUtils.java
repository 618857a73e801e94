/*
 * Serializes term-manager responses onto a PrintWriter in two shapes: a URL-encoded form of
 * key=value pairs joined by '&', and line-based result listings. Each listing has a
 * comma-separated header line followed by one CSV line per term, built by ConversionUtils.
 * writeServerInfo turns the server info into form pairs and hands them to writeForm, which drops
 * any pair whose value is null.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.http.util;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.foundation3.io.utils.CsvLineBuilder;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.TermManagerServerInfo;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TransferElement;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;

public class ServletUtils {

  /**
   * Only keys are printed raw; values are URL-encoded as UTF-8. No trailing newline is written.
   * For (A,"x y"), (B,null), (C,"1") the output is A=x+y&C=1.
   */
  public static void writeForm(PrintWriter writer, StringPair... parameters) throws UnsupportedEncodingException {
    boolean firstParameterAdded = false;
    for (StringPair parameter : parameters) {
      if (parameter.getValue() != null) {
        // The '&' goes before every written pair except the first, so skipped null values never
        // leave a leading or doubled separator.
        if (firstParameterAdded) {
          writer.print('&');
        } else {
          firstParameterAdded = true;
        }
        writer.print(parameter.getKey());
        writer.print('=');
        // URLEncoder turns spaces into '+' and escapes reserved characters such as '&' and '=', so
        // a value cannot break the pair structure.
        writer.print(URLEncoder.encode(parameter.getValue(), Encoding.UTF_8.getEncoding()));
      }
    }
  }

  public static void writeSegmentBlacklistSearchResult(PrintWriter writer, List<SegmentBlacklistTermHit> results) {
    // A null or empty list writes nothing at all, not even a header.
    if (CollectionUtils.isNotEmpty(results)) {
      for (SegmentBlacklistTermHit segmentTermHit : results) {
        Range range = segmentTermHit.getRange();
        BlacklistTerm[] blacklistTerms = segmentTermHit.getSuggestions();
        int offset = range.getOffset();
        int length = range.getLength();
        int suggestionsCount = blacklistTerms.length;
        String comma = ",";
        // Each hit starts with offset,length,count, for example 4,6,2, so a reader knows exactly
        // how many suggestion lines follow before the next header.
        writer.print(offset);
        writer.print(comma);
        writer.print(length);
        writer.print(comma);
        writer.println(suggestionsCount);
        for (BlacklistTerm blacklistTerm : blacklistTerms) {
          writer.println(ConversionUtils.buildCsvLine(blacklistTerm));
        }
      }
    }
  }

  public static void writeSegmentSearchResult(PrintWriter writer, List<SegmentTermHit> results) {
    if (CollectionUtils.isNotEmpty(results)) {
      for (SegmentTermHit segmentTermHit : results) {
        Range range = segmentTermHit.getRange();
        Term[] suggestions = segmentTermHit.getSuggestions();
        int offset = range.getOffset();
        int length = range.getLength();
        int suggestionsCount = suggestions.length;
        String comma = ",";
        String segmentId = segmentTermHit.getSegmentId();

        // The segment id is written only when it is non-empty, so a header has either three fields
        // (4,6,2) or four (s1,4,6,2), and the reader must tell them apart by field count.
        if (StringUtils.isNotEmpty(segmentId)) {
          writer.print(segmentId);
          writer.print(comma);
        }

        writer.print(offset);
        writer.print(comma);
        writer.print(length);
        writer.print(comma);
        writer.println(suggestionsCount);
        for (Term suggestion : suggestions) {
          writer.println(ConversionUtils.buildCsvLine(suggestion));
        }
      }
    }
  }

  /**
   * A null page writes nothing. Otherwise the offset,length,total header is always written, even
   * when the page holds no results.
   */
  public static void writeSegmentSearchResult(PrintWriter writer, Page<Term> page) {
    if (page != null) {
      int offset = page.getOffset();
      int length = page.getLength();
      int totalCount = page.getTotalResults();
      writer.print(offset);
      writer.print(",");
      writer.print(length);
      writer.print(",");
      // This is the total hit count reported by the page, which can be larger than the number of
      // term lines written after it.
      writer.println(totalCount);

      List<Term> results = page.getResults();
      if (CollectionUtils.isNotEmpty(results)) {
        for (Term term : results) {
          writer.println(ConversionUtils.buildCsvLine(term));
        }
      }
    }
  }

  public static void writeServerInfo(PrintWriter writer, TermManagerServerInfo serverInfo)
      throws UnsupportedEncodingException {
    // Stays null when the server reports no locales, so writeForm then leaves the LOCALES pair out
    // entirely.
    String csvLocales = null;

    Locale[] locales = serverInfo.getLocales();
    if (locales != null) {
      CsvLineBuilder csvBuilder = new CsvLineBuilder();
      for (Locale locale : locales) {
        csvBuilder.addField(locale.getCode());
      }
      csvLocales = csvBuilder.toString();
    }

    // Pairs are written in the order USERNAME, USER_ID, LOCALES, VERSION. Any of them with a null
    // value is omitted.
    writeForm(writer, new StringPair[] { new StringPair(TransferElement.USERNAME.name(), serverInfo.getUsername()),
                                         new StringPair(TransferElement.USER_ID.name(), serverInfo.getUserId()),
                                         new StringPair(TransferElement.LOCALES.name(), csvLocales),
                                         new StringPair(TransferElement.VERSION.name(), serverInfo.getVersion()) });
  }
}
