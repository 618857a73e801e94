/*
 * Builds reindex handlers that migrate an older local TM, glossary or blacklist repository to the
 * current schema and config of its server type. createHandler reads a SolrServerHeader from the
 * repository properties. For a recognised type and listed old version it returns a
 * SolrVersionUpdateReindexHandler whose header has already been stamped with the type's current
 * version. The handler's total is called for a count, and process copies each identifier range
 * from source to target, strips internal fields and passes the batch to a per-type lambda. That
 * lambda rewrites locale and text fields and selects the update chain. Progress goes to the
 * optional listener, shared by all handlers of one factory and guarded by synchronizing on it.
 */
package org.brarimex.tm3.solr;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.solr.IReindexHandler;
import org.brarimex.foundation3.solr.IReindexHandlerFactory;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.client.SearchResponse;
import org.brarimex.foundation3.solr.model.update.CommitOption;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.foundation3.solr.util.UniqueIdentifierRange;
import org.brarimex.tm3.commonlayer.model.SolrServerHeader;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.commonlayer.util.SolrRepositoryVersionHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.util.ProgressListenerUtils;

/**
 * Creates reindex handlers that upgrade older repository versions to the current one
 */
public class SolrVersionUpdateReindexHandlerFactory implements IReindexHandlerFactory {

    /**
     * Version strings matched by the make*Handler switches; a header version not listed there gets
     * no handler.
     */
    public static final String V1_00 = "v1.00";

    public static final String V1_10 = "v1.10";

    public static final String V1_20 = "v1.20";

    public static final String V1_30 = "v1.30";

    public static final String V1_40 = "v1.40";

    public static final String V1_70 = "v1.70";

    public static final String V1_80 = "v1.80";

    public static final String V1_90 = "v1.90";

    /**
     * Returned by batchSize() of every handler unless the three-argument constructor supplies
     * another value.
     */
    private static final int DEFAULT_BATCH_SIZE = 1000;

    private final int _batchSize;

    /**
     * May be null, in which case notifyListener skips reporting and returns true.
     */
    private final ProcessStatusListener _listener;

    public SolrVersionUpdateReindexHandlerFactory() {
        this(null);
    }

    public SolrVersionUpdateReindexHandlerFactory(final ProcessStatusListener listener) {
        _listener = listener;
        _batchSize = DEFAULT_BATCH_SIZE;
    }

    public SolrVersionUpdateReindexHandlerFactory(final ProcessStatusListener listener, final int batchSize) {
        _listener = listener;
        _batchSize = batchSize;
    }

    @Override
    public IReindexHandler createHandler(final Properties props) {
        SolrServerHeader header = SolrServerHeader.fromSolrPropertiesReader(props);

        IReindexHandler handler;

        // Types other than LOCAL_TM, LOCAL_GLOSSARY and LOCAL_BLACKLIST yield null. The make
        // methods also return null for versions they do not list.
        switch (header.getType()) {
        case LOCAL_TM:
            handler = makeTmHandler(header);
            break;
        case LOCAL_GLOSSARY:
            handler = makeGlossaryHandler(header);
            break;
        case LOCAL_BLACKLIST:
            handler = makeBlacklistHandler(header);
            break;
        default:
            handler = null;
            break;
        }

        return handler;
    }

    /**
     * Moves blacklist text into the dynamic TEXT field named with the target locale. Both the
     * legacy TEXT_STRING_STORE field and any existing new field are removed first. The new field's
     * own first value wins, then the legacy value, and only that one value is written back. A
     * document with neither keeps no text field.
     */
    private void handleBlacklistSourceField(AddRequest req, SolrServerHeader header) {
        Iterator<SolrInputDocument> ite = req.getDocIterator();

        while (ite.hasNext()) {
            SolrInputDocument doc = ite.next();
            SolrInputField textValue = doc.removeField("TEXT_STRING_STORE");

            String newTextField = SolrFieldNameHelper.makeFullDynamicFieldName("TEXT", "STRING_BASIC_SORT",
                    header.getTarget().getCode());

            SolrInputField v4Field = doc.removeField(newTextField);

            if ((v4Field != null) && (v4Field.getFirstValue() != null)) {
                doc.setField(newTextField, v4Field.getFirstValue());
            } else if ((textValue != null) && (textValue.getFirstValue() != null)) {
                doc.setField(newTextField, textValue.getFirstValue());
            }
        }
    }

    /**
     * Moves glossary source text from SOURCE_STRING_STORE into the source-locale dynamic field.
     * For the target, three candidates are removed: the correct target-locale field, a TARGET
     * field named with the source locale, and legacy TARGET_STRING_STORE. The first non-null one,
     * in that order, is written to the target-locale field, and the rest are dropped.
     */
    private void handleGlossarySourceTargetField(AddRequest req, SolrServerHeader header) {
        Iterator<SolrInputDocument> ite = req.getDocIterator();

        while (ite.hasNext()) {
            SolrInputDocument doc = ite.next();

            // Take care of source field
            SolrInputField sourceValue = doc.removeField("SOURCE_STRING_STORE");

            if ((sourceValue != null) && (sourceValue.getFirstValue() != null)) {
                String newSourceField = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_BASIC_SORT",
                        header.getSource().getCode());

                doc.setField(newSourceField, sourceValue.getFirstValue());
            }

            // Take care of target field
            SolrInputField targetValue = doc.removeField("TARGET_STRING_STORE");

            // When the source and target codes are equal, this name equals newTargetField. The
            // first removeField then takes the value and the second returns null, so the result is
            // unchanged.
            String wrongTargetField = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_BASIC_SORT",
                    header.getSource().getCode());

            String newTargetField = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_BASIC_SORT",
                    header.getTarget().getCode());

            SolrInputField targetNewValue = doc.removeField(newTargetField);

            SolrInputField wrongLanguageTargetValue = doc.removeField(wrongTargetField);

            // Order of value overwrite, new value > wrong language value > old value
            if ((targetNewValue != null) && (targetNewValue.getFirstValue() != null)) {
                doc.setField(newTargetField, targetNewValue.getFirstValue());
            } else if ((wrongLanguageTargetValue != null) && (wrongLanguageTargetValue.getFirstValue() != null)) {
                doc.setField(newTargetField, wrongLanguageTargetValue.getFirstValue());
            } else if ((targetValue != null) && (targetValue.getFirstValue() != null)) {
                doc.setField(newTargetField, targetValue.getFirstValue());
            }
        }
    }

    /**
     * Stamps every document with the header's locale codes. A null field name skips that side, as
     * the blacklist handler does for the source.
     */
    private void handleLanguage(AddRequest req, SolrServerHeader header, String sourceField, String targetField) {
        Iterator<SolrInputDocument> ite = req.getDocIterator();

        while (ite.hasNext()) {
            SolrInputDocument doc = ite.next();

            if (sourceField != null) {
                doc.setField(sourceField, header.getSource().getCode());
            }

            if (targetField != null) {
                doc.setField(targetField, header.getTarget().getCode());
            }
        }
    }

    /**
     * Moves TM source text into the source-locale STRING_STORE_SORT field, taking it from
     * SOURCE_STRING_STORE or, if that is absent, from the new field itself. It also writes a
     * tag-id-neutral copy. The target moves from TARGET_STRING_STORE to the target-locale field;
     * if that legacy field is absent, the target is left as it is.
     */
    private void handleTmSourceTargetField(AddRequest req, SolrServerHeader header) {
        Iterator<SolrInputDocument> ite = req.getDocIterator();

        while (ite.hasNext()) {
            SolrInputDocument doc = ite.next();

            // Transfer source field
            SolrInputField sourceField = doc.removeField("SOURCE_STRING_STORE");

            if (sourceField == null) {
                // This field may not exist, if is the case try to fetch the SOURCE field
                sourceField = doc.removeField(SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE",
                        "STRING_STORE_SORT", header.getSource().getCode()));
            }

            if (sourceField != null) {
                String value = (String) sourceField.getValue();

                String newSourceField = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_STORE_SORT",
                        header.getSource().getCode());

                doc.setField(newSourceField, value);

                // Generate SOURCE_WITHOUT_TAG_ID_RID_STRING field
                String sourceWithoutTagId = value.replaceAll("id=\"\\d+\"", "id=\"0\"");
                doc.setField("SOURCE_WITHOUT_TAG_ID_RID_STRING", sourceWithoutTagId);
            }

            // Transfer target field
            SolrInputField targetField = doc.removeField("TARGET_STRING_STORE");

            if (targetField != null) {
                String targetValue = (String) targetField.getValue();

                String newTargetField = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_STORE_SORT",
                        header.getTarget().getCode());

                doc.setField(newTargetField, targetValue);
            }
        }
    }

    /**
     * Any of the eight listed versions gets a handler and any other version gets null. The header
     * is changed before the handler is built, so header() already reports the current version.
     */
    private IReindexHandler makeBlacklistHandler(SolrServerHeader header) {
        SolrServerType type = header.getType();
        String version = header.getVersion();

        IReindexHandler handler = null;

        switch (version) {
        case V1_00:
        case V1_10:
        case V1_20:
        case V1_30:
        case V1_40:
        case V1_70:
        case V1_80:
        case V1_90:

            // Set version as latest
            header.setVersion(type.getVersion());

            // Runs once per batch inside process: locale stamping first, then text-field
            // migration, then update.chain is set to blacklistRebuildChain on the add request.
            handler = new SolrVersionUpdateReindexHandler(true, type, header, req -> {
                handleLanguage(req, header, null, "LANGUAGE_INTERNAL");
                handleBlacklistSourceField(req, header);

                // Run additional blacklist porting
                req.set("update.chain", new String[] { "blacklistRebuildChain" });
            });
        }

        return handler;
    }

    /**
     * Same version list as the blacklist handler. Both SOURCE_INTERNAL and TARGET_INTERNAL are
     * stamped, and the request is routed through glossaryRebuildChain.
     */
    private IReindexHandler makeGlossaryHandler(SolrServerHeader header) {
        SolrServerType type = header.getType();
        String version = header.getVersion();

        IReindexHandler handler = null;

        switch (version) {
        case V1_00:
        case V1_10:
        case V1_20:
        case V1_30:
        case V1_40:
        case V1_70:
        case V1_80:
        case V1_90:

            // Set version as latest
            header.setVersion(type.getVersion());

            handler = new SolrVersionUpdateReindexHandler(true, type, header, req -> {
                handleLanguage(req, header, "SOURCE_INTERNAL", "TARGET_INTERNAL");
                handleGlossarySourceTargetField(req, header);

                req.set("update.chain", new String[] { "glossaryRebuildChain" });
            });
        }

        return handler;
    }

    /**
     * Lists v1.00 through v1.80 only, so a TM header at v1.90 or any unlisted version yields null.
     */
    private IReindexHandler makeTmHandler(SolrServerHeader header) {
        SolrServerType type = header.getType();
        String version = header.getVersion();

        IReindexHandler handler = null;

        switch (version) {
        case V1_00:
        case V1_10:
        case V1_20:
        case V1_30:
        case V1_40:
        case V1_70:
        case V1_80:

            // Set version as latest
            header.setVersion(type.getVersion());

            // Per batch, SL_INTERNAL and TL_INTERNAL are stamped before the source and target
            // fields move, and tmRebuildChain is named for the add.
            handler = new SolrVersionUpdateReindexHandler(true, type, header, req -> {
                handleLanguage(req, header, "SL_INTERNAL", "TL_INTERNAL");
                handleTmSourceTargetField(req, header);
                req.set("update.chain", new String[] { "tmRebuildChain" });
            });
        }

        return handler;
    }

    /**
     * Per-type rewrite applied to a whole batch before it is sent; implemented by the lambdas in
     * the make methods.
     */
    private static interface AddRequestHandler {
        void handle(AddRequest req);
    }

    /**
     * Non-static so that batchSize and notifyListener read the enclosing factory's _batchSize and
     * _listener.
     */
    private class SolrVersionUpdateReindexHandler implements IReindexHandler {

        /**
         * Documents reported so far; it is only changed inside notifyListener while holding the
         * listener lock.
         */
        private volatile long _current = 0;

        private final AddRequestHandler _hanlder;

        private final SolrServerHeader _header;

        private final boolean _reindex;

        /**
         * Set by total() from the source's numFound and passed to the listener as the maximum.
         */
        private volatile long _total = 0;

        private final SolrServerType _type;

        public SolrVersionUpdateReindexHandler(final boolean reindex, final SolrServerType type,
                final SolrServerHeader header, final AddRequestHandler hanlder) {
            _reindex = reindex;
            _type = type;
            _header = header;
            _hanlder = hanlder;
        }

        @Override
        public int batchSize() {
            return _batchSize;
        }

        @Override
        public String config() {
            return SolrRepositoryVersionHelper.getStandardCurrentConfigPath(_type);
        }

        @Override
        public Properties header() {
            return _header;
        }

        @Override
        public int poolSize() {
            // Two worker threads per available processor, for example 16 on an 8-core machine.
            return Runtime.getRuntime().availableProcessors() * 2;
        }

        @Override
        public boolean process(ISolrClient client, String source, String target, UniqueIdentifierRange range) {
            SearchRequest searchReq = new SearchRequest(source);

            // Fetch all documents in the range
            searchReq.setRows(Integer.MAX_VALUE);

            SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
            // Both bounds are inclusive, so documents whose _id_ equals the minimum or maximum
            // UUID are included.
            builder.should("_id_", range.minAsUUID().toString(), true, range.maxAsUUID().toString(), true);

            searchReq.setQuery(builder.buildQuery());

            SearchResponse result = client.search(searchReq);

            AddRequest addReq = new AddRequest(target);
            addReq.setOption(CommitOption.SOFT_WAIT);

            for (SolrDocument sdoc : result.getResults()) {
                SolrInputDocument tdoc = SolrDocumentBuilder.toSolrInputDocument(sdoc);
                // Remove internal fields
                tdoc.removeField("_version_");
                tdoc.removeField("_revision_");
                tdoc.removeField("_history_");

                addReq.addDoc(tdoc);
            }

            // The handler runs after the batch is complete and before the add, so the rewritten
            // fields and update.chain travel with the request.
            _hanlder.handle(addReq);

            client.add(addReq);

            // Progress advances by the batch size. A false result from the listener is returned as
            // process's result.
            return notifyListener(addReq.getDocSize());
        }

        @Override
        public boolean reindex() {
            return _reindex;
        }

        @Override
        public String schema() {
            return SolrRepositoryVersionHelper.getStandardCurrentSchemaPath(_type);
        }

        @Override
        public long total(ISolrClient source, String name) {
            // Zero rows with a zero offset fetches only the match count.
            SearchRequest query = new SearchRequest(name, "*:*", 0, 0);
            _total = source.search(query).getResults().getNumFound();

            // Notify listener that processing starts
            if (notifyListener(0)) {
                return _total;
            } else {
                return -1L;
            }
        }

        private boolean notifyListener(final int inc) {
            if (_listener == null) {
                return true;
            }

            // Locking on the listener serialises counter updates and notifications across the pool
            // threads. Counts are cast to int for the listener.
            synchronized (_listener) {
                _current += inc;

                try {
                    ProgressListenerUtils.notifyListener(_listener, (int) _current, (int) _total,
                            Messages.getString("SolrVersionUpdateReindexHandlerFactory.0"));
                } catch (IOException e) {
                    // An IOException from the listener becomes a false result instead of
                    // propagating.
                    return false;
                }

                return true;
            }
        }

    }
}
