/*
 * Reads a tab-separated blacklist file line by line and turns each valid line into a BlacklistTerm
 * for the server info's target locale. prepareReader must run first: it opens the file and creates
 * fresh statistics. startReading then parses on its own thread and passes each result to put as an
 * ItemHolder. A holder carries one of: a term, SKIP for an empty line, an error message for a
 * rejected line, or FAIL when the file is not open. A FINISH holder closes the run. Statistics
 * count non-empty lines and importable terms.
 */
package org.brarimex.tm3.solr.importer.reader.blacklist;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.importer.producer.AbstractImportProducer;
import org.brarimex.tm3.solr.importer.reader.blacklist.util.WfBlacklistChecker;

public class WfBlacklistReader
    extends AbstractImportProducer<BlacklistTerm> {

    /**
     * Byte-order-mark characters that may lead the first line; removeBom drops one of them when
     * present.
     */
    private static final String CBOM_MAC = "\uFFFE";

    private static final String CBOM_WIN = "\uFEFF";

    private String _encoding;

    private String _fileName;

    private ServerInfo _info;

    private LineIterator _reader;

    private ImportStatistics _statistics;

    public WfBlacklistReader( String fileName, String encoding ) {
        this._fileName = fileName;
        this._encoding = encoding;
    }

    public ImportStatistics getStats() {
        return _statistics;
    }

    @Override
    public void prepareReader( ServerInfo serverInfo ) {
        _info = serverInfo;
        // A new ImportStatistics is created on each preparation, so counts from an earlier run are
        // not carried over.
        _statistics = new ImportStatistics();

        try {
            _reader = FileUtils.lineIterator( new File( _fileName ), _encoding );
        } catch ( IOException e ) {
            // A failure to open the file is reported as a FAIL holder instead of being thrown. The
            // iterator is not assigned, so startReading then also reports FAIL.
            ItemHolder<BlacklistTerm> holder = new ItemHolder<>();
            holder.setStatus( ItemStatus.FAIL );
            holder.setErrorMessage( e.getMessage() );
            put( holder );
        }

    }

    @Override
    public void startReading() {
        Thread readerThread = new Thread( new Runnable() {

            @Override
            public void run() {
                int count = 0;
                // Without an opened iterator nothing can be read, so a single FAIL holder is
                // emitted and no FINISH follows.
                if ( _reader == null ) {
                    ItemHolder<BlacklistTerm> holder = new ItemHolder<>();
                    holder.setErrorMessage( "Reader not initialized" );
                    holder.setStatus( ItemStatus.FAIL );
                    put( holder );

                    return;
                }

                try {
                    while ( _reader.hasNext() ) {
                        ItemHolder<BlacklistTerm> holder = new ItemHolder<>();

                        String blacklistLine = _reader.nextLine();
                        // count stays 0 until the first non-empty line, so the BOM is stripped
                        // from every leading empty line and from the first line with content. A
                        // line holding only a BOM becomes empty and is skipped below.
                        if ( count == 0 ) {
                            blacklistLine = removeBom( blacklistLine );
                        }

                        if ( StringUtils.isEmpty( blacklistLine ) ) {
                            holder.setStatus( ItemStatus.SKIP );
                            put( holder );

                            continue;
                        }

                        // count is incremented only for non-empty lines, so it numbers content
                        // lines, not physical ones. With an empty second line, the file's third
                        // line is counted as 2.
                        count++;
                        _statistics.incrementTotalCount();

                        String[] blacklistTerm = blacklistLine.split( "\t" );
                        String error = WfBlacklistChecker.checkBlacklist( blacklistTerm );
                        if ( StringUtils.isNotEmpty( error ) ) {
                            // The checker's message is a format string that receives the
                            // content-line number, and the raw line is appended. This holder
                            // carries no item.
                            holder.setErrorMessage( String.format( error, count ).concat( blacklistLine ) );
                            put( holder );

                            continue;
                        }

                        for ( int i = 0; i < blacklistTerm.length; i++ ) {
                            // A field wrapped in double quotes is unquoted, and each pair of
                            // doubled quotes inside collapses to one. For example, the field
                            // "x""y" becomes x"y.
                            if ( blacklistTerm[i].matches( "\".*\"" ) ) {
                                blacklistTerm[i] = blacklistTerm[i].substring( 1, blacklistTerm[i].length() - 1 ).replaceAll( "\"\"",
                                                                                                                              "\"" );
                            }
                        }

                        // The first field is the term and any further fields become its array; a
                        // one-field line gets null. For foo<TAB>bar<TAB>baz the term is foo with
                        // bar and baz.
                        holder.setItem( new BlacklistTerm( blacklistTerm[0],
                                                           blacklistTerm.length > 1
                                                                                    ? Arrays.copyOfRange( blacklistTerm, 1,
                                                                                                          blacklistTerm.length )
                                                                                    : null,
                                                           _info.getTargetLocale() ) );
                        put( holder );

                        // Counted only after the term has been put, so rejected and empty lines
                        // add nothing here.
                        _statistics.incrementItemsToImportCount();
                    }
                } finally {
                    // The iterator is closed whether the loop ends normally or by an exception.
                    // FINISH is put only after a normal end.
                    LineIterator.closeQuietly( _reader );
                }

                ItemHolder<BlacklistTerm> holder = new ItemHolder<>();
                holder.setItem( null );
                holder.setStatus( ItemStatus.FINISH );
                WfBlacklistReader.this.put( holder );
            }
        }, "WF Blocklist Reader Thread" );

        readerThread.start();
    }

    private String removeBom( String line ) {
        if ( StringUtils.isBlank( line ) ) {
            return line;
        }

        // Only one leading mark is removed, and a blank line is returned as is.
        if ( line.startsWith( CBOM_WIN ) || line.startsWith( CBOM_MAC ) ) {
            line = line.substring( 1 );
        }

        return line;
    }
}
