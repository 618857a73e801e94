/*
 * Base for Term Manager glossary import readers: subclasses turn each input line into a Term, and
 * this class keeps the import counts and deletes the input file when the reader closes. Outside
 * preview parsing, every parsed line must report to populateImportStatistics once, with a cause on
 * failure or null on success. Listeners are notified after each count change, and their answer can
 * interrupt the import. Parse exceptions are also stored in the statistics, except during preview.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.brarimex.foundation3.importer.BackgroundReaderListenerEnum;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.bilingual.wf.WfImportReader;

public abstract class AbstractTermManagerReader extends WfImportReader {

  /**
   * Counts for this reader only, created empty in the constructor and returned by
   * getImportStatistics.
   */
  private ImportStatistics _importStatistics;
  private File _inputFile;
  private String _url;

  public AbstractTermManagerReader(InputStream input, String encoding, File inputFile)
      throws TmException {
    super(input, encoding);
    _inputFile = inputFile;
    _importStatistics = new ImportStatistics();
  }

  @Override
  public void close() {
    super.close();
    try {
      FileUtils.forceDelete(getInputFile());
    } catch (IOException e) {
      throw new RuntimeException(Messages.getString("AbstractTermManagerReader.1")); //$NON-NLS-1$
    }
  }

  @Override
  public ImportStatistics getImportStatistics() {
    return _importStatistics;
  }

  /**
   * Builds the prefix for per-line messages from the current url and line count; the url is null
   * until setUrl is called.
   */
  protected String getMessagePrefix() {
    return String.format(Messages.getString("AbstractTermManagerReader.0"), //$NON-NLS-1$
        getUrl(), Long.valueOf(getLineCount()));
  }

  @Override
  protected abstract Term parseLine(final String line);

  @Override
  protected void populateImportStatistics(final String cause) {
    if (isPreviewParse()) {
      super.populateImportStatistics(cause);
    } else {
      ImportStatistics importStatistics = getImportStatistics();
      importStatistics.incrementCurrentItem();
      // A listener can ask to cancel here, and interrupt acts on that answer before the remaining
      // counters change.
      boolean cancelImport = notifyListeners(BackgroundReaderListenerEnum.INCREMENT_CURRENT);
      interrupt(cancelImport);
      importStatistics.incrementTotalCount();
      if (cause != null) {
        importStatistics.addErrorCause(cause);
        cancelImport = notifyListeners(BackgroundReaderListenerEnum.ERROR_CAUSE);
        interrupt(cancelImport);
      } else {
        importStatistics.incrementItemsToImportCount();
      }
    }
  }

  @Override
  protected void setParseException(final String message) {
    if (isPreviewParse()) {
      super.setParseException(message);
    } else {
      getImportStatistics().setParseException(message);
    }
  }

  public File getInputFile() {
    return _inputFile;
  }

  public String getUrl() {
    return _url;
  }

  public void setUrl(String url) {
    _url = url;
  }
}
