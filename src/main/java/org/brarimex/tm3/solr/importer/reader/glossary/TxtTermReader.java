/*
 * Reads glossary terms from a plain text file on a background thread and hands them to the
 * consumer as ItemHolders through the inherited put. The constructor checks the file and opens it
 * into a TxtReader, and startReading then gives that reader the source and target locales from
 * getInfo and starts the thread. Each term is checked by TbxTermChecker against those locales and
 * the acceptance levels. Failures become error-only holders counted as ignored, and the rest carry
 * the term and are counted for import. A FAIL holder reports any thrown error, and a FINISH holder
 * closes the sequence.
 */
package org.brarimex.tm3.solr.importer.reader.glossary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.glossary.util.TbxTermChecker;

public class TxtTermReader extends AbstractImportReader<Term> {

  private ImportStatistics _statistics;

  private TxtReader _reader;

  public TxtTermReader(String fileName, String encoding) throws TmException {
    prepareReader(fileName, encoding);
    _statistics = new ImportStatistics();
  }

  public ImportStatistics getStats() {
    return _statistics;
  }

  /**
   * Only the locales go to the reader, and the acceptance levels are applied by the checker inside
   * the loop.
   */
  public void startReading() {
    _reader.setSourceLocale(getInfo().getSourceLocale());
    _reader.setTargetLocale(getInfo().getTargetLocale());

    Thread readerThread = new Thread(new Runnable() {

      public void run() {
        try {
          Term term;
          while ((term = _reader.readItem()) != null) {
            _statistics.incrementTotalCount();
            String error = TbxTermChecker.checkTerm(term, getInfo().getSourceLocale(), getInfo().getTargetLocale(), getSourceLal(),
                getTargetLal());
            if (StringUtils.isNotEmpty(error)) {
              ItemHolder<Term> holder = new ItemHolder<Term>();
              holder.setErrorMessage(error);
              put(holder);
              _statistics.incrementIgnoredCount();
              continue;
            }

            ItemHolder<Term> holder = new ItemHolder<Term>();
            holder.setItem(term);
            put(holder);
            _statistics.incrementItemsToImportCount();
          }
        }
        catch (Throwable e) {
          // A failure still falls through to the FINISH holder below, so the consumer sees FAIL
          // followed by FINISH.
          ItemHolder<Term> holder = new ItemHolder<Term>();
          holder.setStatus(ItemStatus.FAIL);
          holder.setErrorMessage(e.toString());
          put(holder);

          _reader.stop();
        }

        ItemHolder<Term> holder = new ItemHolder<Term>();
        holder.setStatus(ItemStatus.FINISH);
        put(holder);

        _reader.stop();
      }

    }, "TXT Term Reader Thread");

    readerThread.start();
  }

  /**
   * A missing path or a directory is rejected with a TmException naming the file. A
   * FileNotFoundException raised while opening, for example on an unreadable file, is wrapped in a
   * TmException too.
   */
  private void prepareReader(String fileName, String encoding) throws TmException {
    File file = new File(fileName);
    if (file.exists() && !file.isDirectory()) {
      try {
        _reader = new TxtReader(new FileInputStream(file), encoding);
      }
      catch (FileNotFoundException e) {
        throw new TmException(e.getMessage(), e);
      }
    }
    else {
      throw new TmException(String.format("File don't exists or is directory %s", fileName));
    }
  }
}
