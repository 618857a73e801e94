/*
 * Reads a Term Manager CSV export line by line and turns each line into a Term. Unlike the JSON
 * reader, it reports every bad line by throwing a RuntimeException and does not record a cause in
 * the import statistics.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.io.utils.CsvLineParser;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.TermManagerOperation;

public class TermManagerCsvReader extends AbstractTermManagerReader {

  public TermManagerCsvReader(InputStream input, String encoding, File inputFile)
      throws TmException {
    super(input, encoding, inputFile);
  }

  @Override
  protected Term parseLine(final String line) {

    String[] termFields = new CsvLineParser(line).parseLine();
    // All nine fields are read below, so a shorter line is rejected before any index goes out of
    // range.
    if (termFields.length < 9) {
      throw new RuntimeException(String.format(Messages.getString("TermManagerCsvReader.0"), line)); //$NON-NLS-1$
    }

    Date creationDate, modificationDate;
    try {
      // Both times are parsed as epoch milliseconds with Long.parseLong, so an empty or
      // non-numeric field fails here.
      creationDate = new Date(Long.parseLong(termFields[5]));
      modificationDate = new Date(Long.parseLong(termFields[8]));
    } catch (Exception e) {
      String message = e.getMessage();
      throw new RuntimeException(String.format(Messages.getString("TermManagerCsvReader.1"), //$NON-NLS-1$
          StringUtils.isNotBlank(message) ? message : e.toString()));
    }
    // For a create ("C"), field 8 becomes the creation date and the modification date is cleared.
    // For example, field 8 = 1000 gives creation Date(1000) and modification null. "U" and "D"
    // keep both dates, and any other code is rejected.
    if (TermManagerOperation.C.name().equals(termFields[6])) {
      creationDate = modificationDate;
      modificationDate = null;
    } else if (!TermManagerOperation.U.name().equals(termFields[6])
        && !TermManagerOperation.D.name().equals(termFields[6])) {
      throw new RuntimeException(
          String.format(Messages.getString("TermManagerCsvReader.2"), termFields[6])); //$NON-NLS-1$
    }

    List<TermAttribute> sourceAttributes = new ArrayList<TermAttribute>();

    // The definition becomes a source attribute only when it is not blank; the term never gets
    // target attributes.
    if (StringUtils.isNotBlank(termFields[3])) {
      sourceAttributes.add(new TermAttribute("definition", termFields[3])); //$NON-NLS-1$
    }

    Map<GlossaryField, String> metadataMap = new HashMap<GlossaryField, String>();
    metadataMap.put(GlossaryField.SERVER_OPERATION, termFields[6]);

    // The id is required and stored as GlossaryField.ID next to the operation code; an empty id
    // aborts the line.
    if (StringUtils.isNotEmpty(termFields[0])) {
      metadataMap.put(GlossaryField.ID, termFields[0]);
    } else {
      throw new RuntimeException(
          String.format(Messages.getString("TermManagerCsvReader.3"), termFields[6])); //$NON-NLS-1$
    }
    String creationUser = termFields[4];
    // set the value of modificationUser only if modificationDate is set
    String modificationUser = (modificationDate != null) ? termFields[7] : null;

    // The Term is created with the default id, and the locales come from the reader rather than
    // from the line.
    return new Term(Term.DEFAULT_ID, null, null, termFields[1], getSourceLocale(), termFields[2],
        getTargetLocale(), creationUser, creationDate, modificationUser, modificationDate,
        metadataMap, sourceAttributes, null, null);
  }

}
