/*
 * Reads glossary terms from a TBX file on a background thread and hands each one, wrapped in an
 * ItemHolder, to the consumer through the inherited put. startReading copies the source and target
 * locales and acceptance levels from getInfo into the TbxReader before the thread starts, so
 * getInfo must be ready by then. Each term is checked by TbxTermChecker. A rejected term goes out
 * as a holder that carries only an error message, an accepted one as a holder that carries the
 * term, and the statistics count both.
 */
package org.brarimex.tm3.solr.importer.reader.glossary;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.glossary.util.TbxTermChecker;

public class TbxTermReader extends AbstractImportReader<Term> {

  /**
   * Updated by the reader thread, while getStats can hand the same object out as reading goes on.
   */
  private final ImportStatistics _statistics;

  private final TbxReader _tbxReader;

  public TbxTermReader(String fileName) throws FileNotFoundException {
    // The file is opened here, so a missing file fails when the reader is built, not on the reader
    // thread.
    _tbxReader = new TbxReader(new FileInputStream(fileName));
    _statistics = new ImportStatistics();
  }

  public ImportStatistics getStats() {
    return _statistics;
  }

  public void startReading() {
    _tbxReader.setSourceLocale(getInfo().getSourceLocale());
    _tbxReader.setTargetLocale(getInfo().getTargetLocale());

    _tbxReader.setSourceLocaleAcceptanceLevel(getSourceLal());
    _tbxReader.setTargetLocaleAcceptanceLevel(getTargetLal());
    Thread readerThread = new Thread(new Runnable() {

      public void run() {
        try {
          Term term;
          // A null term from the TbxReader ends the loop.
          while ((term = _tbxReader.readTerm()) != null) {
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
          // Any Throwable, runtime errors included, becomes a FAIL holder with the exception's
          // text, and the FINISH holder below still follows it.
          ItemHolder<Term> holder = new ItemHolder<Term>();
          holder.setStatus(ItemStatus.FAIL);
          holder.setErrorMessage(e.toString());

          put(holder);

          _tbxReader.stop();
        }

        // Sent both after a normal end and after a failure, so the consumer gets a closing FINISH
        // marker in either case.
        ItemHolder<Term> holder = new ItemHolder<Term>();
        holder.setStatus(ItemStatus.FINISH);

        put(holder);

        _tbxReader.stop();
      }
    }, "TBX Reader Thread");

    readerThread.start();
  }
}
