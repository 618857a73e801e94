/*
 * CSV reader for server-side streams: it has no backing input file and hands each parsed term on
 * unchanged.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import java.io.InputStream;

import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.Term;

public class TermManagerCsvServerReader extends TermManagerCsvReader {

  public TermManagerCsvServerReader(InputStream input, String encoding) throws TmException {
    super(input, encoding, null);
  }

  @Override
  protected Term processItem(final Term item) throws Exception {
    return item;
  }

}
