/*
 * Turns each text line of a glossary file into a Term, using the source and target locales set on
 * this reader, while AbstractBackgroundLineReader supplies the line iteration.
 */
package org.brarimex.tm3.solr.importer.reader.glossary;

import java.io.InputStream;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.importer.AbstractBackgroundLineReader;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.importer.reader.glossary.util.TxtTermBuilder;

public class TxtReader extends AbstractBackgroundLineReader<Term> {

  private Locale _sourceLocale;

  private Locale _targetLocale;

  public TxtReader(InputStream input, String encoding) {
    super(input, encoding);
  }

  public Locale getSourceLocale() {
    return _sourceLocale;
  }

  public Locale getTargetLocale() {
    return _targetLocale;
  }

  public void setSourceLocale(Locale sourceLocale) {
    _sourceLocale = sourceLocale;
  }

  public void setTargetLocale(Locale targetLocale) {
    _targetLocale = targetLocale;
  }

  /**
   * The locales must be set before lines are parsed, as TxtTermReader.startReading does. A
   * TmException from the builder is rethrown unchecked, keeping its message and the original as
   * cause.
   */
  @Override
  protected Term parseLine(String line) throws Exception {
    try {
      return TxtTermBuilder.buildTerm(line, getSourceLocale(), getTargetLocale());
    }
    catch (TmException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Parsed terms need no further work, so each one is passed on unchanged.
   */
  @Override
  protected Term processItem(Term term) throws Exception {
    return term;
  }

}
