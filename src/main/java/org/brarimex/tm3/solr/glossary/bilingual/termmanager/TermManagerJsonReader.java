/*
 * Reads a Term Manager JSON export in which each line is one JSON object, giving either a regular
 * Term or, for forbidden entries, a blacklist term. Bad lines never throw: the reason is recorded
 * through populateImportStatistics and the line yields null. A blacklist line returns an empty
 * placeholder Term and leaves the real entry in getBlacklistTerm, which callers must read right
 * after each parseLine call, because the next call resets it.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TermManagerOperation;

public class TermManagerJsonReader extends AbstractTermManagerReader {

  private static final String CREATION_DATE = "creationDate"; //$NON-NLS-1$
  private static final String CREATION_USER = "creationUser"; //$NON-NLS-1$
  private static final String FORBIDDEN = "forbidden"; //$NON-NLS-1$
  private static final String MODIFICATION_DATE = "modificationDate"; //$NON-NLS-1$
  private static final String MODIFICATION_USER = "modificationUser"; //$NON-NLS-1$
  private static final String OPERATION = "operation"; //$NON-NLS-1$
  private static final String SUGGESTIONS = "suggestions"; //$NON-NLS-1$

  private static final String SOURCE = "source"; //$NON-NLS-1$
  private static final String SOURCE_ATTRIBUTES = "sourceAttributes"; //$NON-NLS-1$
  private static final String TARGET = "target"; //$NON-NLS-1$
  private static final String TARGET_ATTRIBUTES = "targetAttributes"; //$NON-NLS-1$
  private static final String TICKET = "ticket"; //$NON-NLS-1$
  private static final String TYPE = "type"; //$NON-NLS-1$
  private static final String VALUE = "value"; //$NON-NLS-1$
  /**
   * Blacklist entry from the most recently parsed line; it is null unless that line was marked
   * forbidden.
   */
  private BlacklistTerm _blacklistTerm;

  /**
   * A blacklist term is valid only when it exists and has non-empty text.
   */
  private static void assertTerm(BlacklistTerm term) throws TmParseException {
    if (term == null) {
      throw new TmParseException(Messages.getString("TermManagerJsonReader.6")); //$NON-NLS-1$
    }

    String text = term.getText();

    if (StringUtils.isEmpty(text)) {
      throw new TmParseException(Messages.getString("TermManagerJsonReader.7")); //$NON-NLS-1$
    }
  }

  /**
   * Requires a non-empty source; the target is also required unless sourceOnly is true.
   */
  private static void assertTerm(Term term, boolean sourceOnly) throws TmParseException {
    if (term == null) {
      throw new TmParseException(Messages.getString("TermManagerJsonReader.8")); //$NON-NLS-1$
    }

    String source = term.getSource();
    if (StringUtils.isEmpty(source)) {
      throw new TmParseException(Messages.getString("TermManagerJsonReader.9")); //$NON-NLS-1$
    }

    if (sourceOnly) {
      return;
    }

    if (StringUtils.isEmpty(term.getTarget())) {
      throw new TmParseException(String.format(Messages.getString("TermManagerJsonReader.10"), //$NON-NLS-1$
          source));
    }
  }

  public TermManagerJsonReader(InputStream input, String encoding, File inputFile)
      throws TmException {
    super(input, encoding, inputFile);
  }

  public BlacklistTerm getBlacklistTerm() {
    return _blacklistTerm;
  }

  private void parseAttributes(List<TermAttribute> attributes, JSONArray jsonArray) {
    // Each array element is cast to a JSON object with "type" and "value" entries; a JSONException
    // raised here reaches the catch in parseLine.
    int size = jsonArray.size();
    for (int i = 0; i < size; i++) {
      JSONObject jsonAttribute = (JSONObject) jsonArray.get(i);
      TermAttribute attribute = new TermAttribute();
      attribute.setType(jsonAttribute.getString(TYPE));
      attribute.setValue(jsonAttribute.getString(VALUE));
      attributes.add(attribute);
    }
  }

  private void setBlacklistTerm(BlacklistTerm blacklistTerm) {
    _blacklistTerm = blacklistTerm;
  }

  @Override
  protected Term parseLine(final String line) {

    try {
      // Cleared first so that a blacklist entry from an earlier line is never reported for this
      // one.
      setBlacklistTerm(null);

      JSONObject jsonObject = JSONObject.fromObject(line);

      Date creationDate = null, modificationDate;
      try {
        // Both timestamps are epoch milliseconds. If either is missing or invalid, the line is
        // counted as an error rather than aborting the import.
        creationDate = new Date(jsonObject.getLong(CREATION_DATE));
        modificationDate = new Date(jsonObject.getLong(MODIFICATION_DATE));
      } catch (Exception e) {
        String message = e.getMessage();

        populateImportStatistics(String.format(Messages.getString("TermManagerJsonReader.0"), //$NON-NLS-1$
            getUrl(), Long.valueOf(getLineCount()),
            StringUtils.isNotBlank(message) ? message : e.toString()));
        return null;
      }

      String operation = jsonObject.getString(OPERATION);
      // Same rule as the CSV reader: "C" moves the modification time into the creation date and
      // clears the modification date; "U" and "D" keep both dates.
      if (TermManagerOperation.C.name().equals(operation)) {
        creationDate = modificationDate;
        modificationDate = null;
      } else if (!TermManagerOperation.U.name().equals(operation)
          && !TermManagerOperation.D.name().equals(operation)) {
        populateImportStatistics(String.format(Messages.getString("TermManagerJsonReader.1"), //$NON-NLS-1$
            getUrl(), operation, Long.valueOf(getLineCount())));
        return null;
      }

      List<TermAttribute> sourceAttributes = new ArrayList<TermAttribute>();
      JSONArray jsonArray = jsonObject.getJSONArray(SOURCE_ATTRIBUTES);
      parseAttributes(sourceAttributes, jsonArray);

      List<TermAttribute> targetAttributes = new ArrayList<TermAttribute>();
      jsonArray = jsonObject.getJSONArray(TARGET_ATTRIBUTES);
      parseAttributes(targetAttributes, jsonArray);

      Map<GlossaryField, String> metadataMap = new HashMap<GlossaryField, String>();
      metadataMap.put(GlossaryField.SERVER_OPERATION, operation);

      // The ticket serves as the term's id and is required.
      String ticket = jsonObject.getString(TICKET);
      if (StringUtils.isNotEmpty(ticket)) {
        metadataMap.put(GlossaryField.ID, ticket);
      } else {
        populateImportStatistics(String.format(Messages.getString("TermManagerJsonReader.2"), //$NON-NLS-1$
            getUrl(), Long.valueOf(getLineCount())));
        return null;
      }
      String creationUser = jsonObject.getString(CREATION_USER);
      // set the value of modificationUser only if modificationDate is set
      String modificationUser =
          (modificationDate != null) ? jsonObject.getString(MODIFICATION_USER) : null;

      // Suggestions are read only for forbidden entries; otherwise the array stays null.
      boolean blacklisted = jsonObject.getBoolean(FORBIDDEN);
      String[] suggestions = null;
      if (blacklisted) {
        jsonArray = jsonObject.getJSONArray(SUGGESTIONS);
        suggestions = new String[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
          suggestions[i] = jsonArray.getString(i);
        }
      }

      // A forbidden entry becomes a BlacklistTerm made from the source text, the target locale and
      // the suggestions. The returned Term has empty source and target and only marks the line as
      // handled.
      if (blacklisted) {
        BlacklistTerm bt = new BlacklistTerm();
        bt.setText(jsonObject.getString(SOURCE));
        bt.setLocale(getTargetLocale());
        bt.setSuggestions(suggestions);

        try {
          assertTerm(bt);
        } catch (TmParseException e) {
          String message = e.getMessage();
          String cause =
              String.format(Messages.getString("TermManagerJsonReader.5"), //$NON-NLS-1$
                  getUrl(), Long.valueOf(getLineCount()))
                  + (StringUtils.isNotBlank(message) ? message : e.toString());
          populateImportStatistics(cause);
          return null;
        }

        populateImportStatistics(null);
        setBlacklistTerm(bt);
        return new Term("", getSourceLocale(), "", getTargetLocale()); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // Regular terms take both attribute lists, the metadata map and the dates after the
      // operation adjustment above.
      Term t = new Term(Term.DEFAULT_ID, null, null, jsonObject.getString(SOURCE),
          getSourceLocale(), jsonObject.getString(TARGET), getTargetLocale(), creationUser,
          creationDate, modificationUser, modificationDate, metadataMap, sourceAttributes,
          targetAttributes, null);

      try {
        // Both source and target must be present for a regular term.
        assertTerm(t, false /* sourceOnly */);
      } catch (TmParseException e) {
        String message = e.getMessage();
        String cause =
            String.format(Messages.getString("TermManagerJsonReader.3"), //$NON-NLS-1$
                getUrl(), Long.valueOf(getLineCount()))
                + (StringUtils.isNotBlank(message) ? message : e.toString());
        populateImportStatistics(cause);
        return null;
      }

      populateImportStatistics(null);
      return t;
    } catch (JSONException e) {
      String message = e.getMessage();
      String cause = String.format(Messages.getString("TermManagerJsonReader.4"), getUrl(), //$NON-NLS-1$
          Long.valueOf(getLineCount()))
          + (StringUtils.isNotBlank(message) ? message : e.toString());
      populateImportStatistics(cause);
      return null;
    }
  }

  @Override
  protected Term processItem(final Term item) throws Exception {
    return item;
  }
}
