/*
 * Filters each incoming batch of XLIFF segments for a Solr translation-memory import. When
 * keep-newer is on, the batch is reduced to the segments a Solr import helper returns as unique;
 * otherwise it passes through unchanged. Connector, option and flag are fixed at construction,
 * while the configuration is only stored and returned.
 */
package org.brarimex.tm3.solr.importer.processor;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.importer.preprocessor.UpdatePreprocessor;
import org.brarimex.tm3.solr.BaseSolrConnector;
import org.brarimex.tm3.solr.importer.model.SolrImporterConfiguration;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.SolrTmRequestAdapter;
import org.brarimex.tm3.solr.tm.util.SolrTmImportHandler;

public class TmUpdatePreprocessor
    implements UpdatePreprocessor<XliffSegment> {

    private BaseSolrConnector<?> _connector;

    private UpdateOption _option;

    private boolean _keepNewer;

    private SolrImporterConfiguration _configuration;

    public TmUpdatePreprocessor( BaseSolrConnector<?> connector, UpdateOption option, boolean keepNewer ) {
        _connector = connector;
        _option = option;
        _keepNewer = keepNewer;
    }

    public SolrImporterConfiguration getConfiguration() {
        return _configuration;
    }

    @Override
    public List<XliffSegment> preprocess( List<XliffSegment> itemsBatch ) {
        // The connector must be an AbstractSolrTmConnector or this cast throws ClassCastException.
        // Its adapter supplies the schema's overwrite set and the context-mode flag used to obtain
        // the handler.
        SolrTmRequestAdapter adapter = ( (AbstractSolrTmConnector) _connector ).getAdapter();
        SolrTmImportHandler handler = SolrTmImportHandler.getInstance( adapter.getOverwriteSetFromSchema(),
                                                                       adapter.isContextMode() );
        if ( _keepNewer ) {
            // Attributes are taken into account only for the two identical-attributes update
            // options. Every other option, including null, sets this to false.
            handler.setWithAttributes( ( _option == UpdateOption.OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES )
                                           || ( _option == UpdateOption.DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES ) );
            return handler.getUniqueSegments( itemsBatch );
        }
        return itemsBatch;
    }

    public void setConfiguration( SolrImporterConfiguration configuration ) {
        _configuration = configuration;

    }

}
