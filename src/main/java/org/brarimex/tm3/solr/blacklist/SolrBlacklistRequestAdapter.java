/*
 * Converts blacklist terms to and from Solr documents and builds the Solr request parameters that
 * the searcher sends. The instance holds per-connection settings (collection, connection and
 * server name, target locale, session user and date), filled through setters before use. Any
 * method that builds a locale-specific field name, or sends the language, calls
 * getTargetLocale().getCode(), so the locale must be set first. Each create* method takes an
 * existing parameter object, creates one when given null, and returns it, so several calls can
 * fill one request. For example, a query method sets q, then createQueryParams adds start and
 * rows.
 */
package org.brarimex.tm3.solr.blacklist;

import java.util.Date;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.UpdateParams;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceType;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.AbstractSegmentQuery;
import org.brarimex.tm3.api.blacklist.BlacklistConcordanceQuery;
import org.brarimex.tm3.api.blacklist.BlacklistField;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.solr.blacklist.model.SolrBlacklistSearchDocument;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class SolrBlacklistRequestAdapter
{
    /**
     * Update-processor chain name that createUpdateParams puts on every update request.
     */
    public static final String BLAKLIST_UPDATE_CHAIN = "blUpdateChain";

    public static final String BLAKLIST_REBUILD_CHAIN = "blacklistRebuildChain";

    private String _collection;

    private String _connectionName;

    private String _serverName;

    private int _exportBatchSize;

    private int _importBatchSize;

    private String _path;

    private boolean _readOnly;

    /**
     * Its code suffixes the dynamic text, sort and n-gram field names, is sent as bl.lang on
     * updates, and is stamped onto every term read back.
     */
    private Locale _targetLocale;

    private String _sessionUser;

    private Date _sessionDate;

    /**
     * Returns null for a null document. Blacklist and server name come from this adapter, not from
     * the stored document, so every term read through one adapter carries the same values.
     */
    public BlacklistTerm buildBlacklistTermFromDocument(SolrBlacklistSearchDocument document)
    {
        if (document == null)
        {
            return null;
        }

        // Stays null, not an empty array, when the document has no suggestions or an empty list.
        String[] suggestions = null;

        if (CollectionUtils.isNotEmpty(document.getSuggestion()))
        {
            suggestions = document.getSuggestion().toArray(new String[document.getSuggestion().size()]);
        }

        BlacklistTerm term = new BlacklistTerm(document.getId(), document.getText(), suggestions, getTargetLocale());
        term.setBlacklistName(getConnectionName());
        term.setServerName(getServerName());
        // Dates are stored as epoch-millisecond Longs and turned back into Date here; longValue()
        // requires both dates to be present in the document.
        term.setCreationDate(new Date(document.getCreationDate().longValue()));
        term.setCreationUser(document.getCreationUser());
        term.setModificationDate(new Date(document.getModificationDate().longValue()));
        term.setModificationUser(document.getModificationUser());

        return term;
    }

    /**
     * Inverse of buildBlacklistTermFromDocument. Optional values (id, users, dates) are written
     * only when present, so a missing value adds no field instead of an empty one. Dates go out as
     * epoch milliseconds, the same LONG fields createSort orders by.
     */
    public SolrInputDocument buildDocumentFromBlacklistTerm(BlacklistTerm term)
    {
        if (term == null)
        {
            return null;
        }

        SolrDocumentBuilder builder = SolrDocumentBuilder.newInstance();

        if (StringUtils.isNotBlank(term.getId()))
        {
            builder.setId(term.getId());
        }

        // The same name is built in createSort for BlacklistField.TEXT, so the text written here
        // is what text sorting reads.
        String fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TEXT", "STRING_BASIC_SORT",
            getTargetLocale().getCode());

        builder.set(fieldName, term.getText());
        builder.set("SUGGESTION_STRING_STORE_MULTI", term.getSuggestions());
        if (StringUtils.isNotBlank(term.getCreationUser()))
        {
            builder.set("CREATION_USER_STRING", term.getCreationUser());
        }
        if (StringUtils.isNotBlank(term.getModificationUser()))
        {
            builder.set("MODIFICATION_USER_STRING", term.getModificationUser());
        }
        if (term.getCreationDate() != null)
        {
            builder.set("CREATION_DATE_LONG", Long.valueOf(term.getCreationDate().getTime()));
        }
        if (term.getModificationDate() != null)
        {
            builder.set("MODIFICATION_DATE_LONG", Long.valueOf(term.getModificationDate().getTime()));
        }

        return builder.build();
    }

    /**
     * Matches on a checksum of the term text in TEXT_STRING_INDEX rather than on the text itself.
     * term must be non-null. set replaces any q already on params.
     */
    public ModifiableSolrParams createExactMatchQuery(ModifiableSolrParams params, BlacklistTerm term)
    {
        if (params == null)
        {
            params = new ModifiableSolrParams();
        }

        SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
        builder.must("TEXT_STRING_INDEX", ChecksumHelper.makeChecksum(term.getText()), true);
        params.set(CommonParams.Q, builder.buildQuery());

        return params;
    }

    /**
     * Each non-empty keyword string adds its own fq clause with add, so earlier filters are kept.
     * When both text and suggestion keywords are given, Solr intersects the two filters. A null
     * filter returns params unchanged.
     */
    public ModifiableSolrParams createFilterQuery(ModifiableSolrParams params, BlacklistConcordanceQuery filter)
    {
        if (params == null)
        {
            params = new ModifiableSolrParams();
        }

        if (filter == null)
        {
            return params;
        }

        String targetLang = getTargetLocale().getCode();

        String keywords = filter.getTextKeywords();
        if (StringUtils.isNotEmpty(keywords))
        {
            String fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TEXT", "NGRAM_INDEX", targetLang);
            SolrQueryBuilder builder = makeConcordanceQuery(fieldName, keywords);
            SolrQueryBuilderHelper.addFilterParams(builder, false, 15);
            params.add(CommonParams.FQ, builder.buildQuery());
        }
        keywords = filter.getSuggestionKeywords();
        if (StringUtils.isNotEmpty(keywords))
        {
            String fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("SUGGESTION", "NGRAM_INDEX_MULTI",
                targetLang);
            SolrQueryBuilder builder = makeConcordanceQuery(fieldName, keywords);
            SolrQueryBuilderHelper.addFilterParams(builder, false, 20);
            params.add(CommonParams.FQ, builder.buildQuery());
        }

        return params;
    }

    public ModifiableSolrParams createFindAllQuery(ModifiableSolrParams params)
    {
        if (params == null)
        {
            params = new ModifiableSolrParams();
        }

        SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
        // *:* matches every document in the collection.
        builder.setQuery("*:*", false);

        params.set(CommonParams.Q, builder.buildQuery());

        return params;
    }

    public ModifiableSolrParams createIdQuery(ModifiableSolrParams params, String id)
    {
        if (params == null)
        {
            params = new ModifiableSolrParams();
        }

        SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
        builder.should("_id_", id, true);
        params.set(CommonParams.Q, builder.buildQuery());

        return params;
    }

    /**
     * start is written only for a non-zero offset, leaving Solr's default start of 0 otherwise.
     * rows is always written, so a limit of 0 returns no documents. fl uses add, so repeated calls
     * accumulate return fields.
     */
    public ModifiableSolrParams createQueryParams(ModifiableSolrParams params, int offset, int limit,
        String... returnFields)
    {
        if (params == null)
        {
            params = new ModifiableSolrParams();
        }

        if (offset != 0)
        {
            params.set(CommonParams.START, offset);
        }

        params.set(CommonParams.ROWS, limit);

        if (ArrayUtils.isNotEmpty(returnFields))
        {
            params.add(CommonParams.FL, returnFields);
        }

        return params;
    }

    /**
     * value is the text to search. The query object only decides the field: fuzzy queries search
     * the stemmed sub-index field, others the plain sub-index field.
     */
    public <T> ModifiableSolrParams createSegmentQuery(String value, ModifiableSolrParams params,
        AbstractSegmentQuery<T> query)
    {
        if (params == null)
        {
            params = new ModifiableSolrParams();
        }

        String fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TEXT",
            query.isFuzzy() ? "SUB-STEMMED_INDEX" : "SUB_INDEX",
            getTargetLocale().getCode());

        SolrQueryBuilder builder = makeSegmentSearchQuery(fieldName, value);
        params.set(CommonParams.Q, builder.buildQuery());

        return params;
    }

    /**
     * Same field choice as createSegmentQuery, but the text is the segment target including
     * whitespace, so segment and its target must be non-null.
     */
    public ModifiableSolrParams createSegmentSearchQuery(ModifiableSolrParams params, XliffSegment segment,
        boolean fuzzyMatch)
    {
        if (params == null)
        {
            params = new ModifiableSolrParams();
        }

        String fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TEXT",
            fuzzyMatch ? "SUB-STEMMED_INDEX" : "SUB_INDEX",
            getTargetLocale().getCode());

        SolrQueryBuilder builder = makeSegmentSearchQuery(fieldName, segment.getTarget().getTextWithWhite());
        params.set(CommonParams.Q, builder.buildQuery());

        return params;
    }

    /**
     * A null field returns the query without a sort. A field not handled by the switch leaves
     * fieldName null, so no sort is set. setSort replaces any sort already on the query.
     */
    public SolrQuery createSort(SolrQuery query, BlacklistField field, boolean ascending)
    {
        if (query == null)
        {
            query = new SolrQuery();
        }

        if (field == null)
        {
            return query;
        }

        String fieldName = null;
        switch (field)
        {
            case TEXT:
                fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TEXT", "STRING_BASIC_SORT",
                    getTargetLocale().getCode());
                break;
            case ID:
                fieldName = "_id_";
                break;
            case MODIFICATION_DATE:
                fieldName = "MODIFICATION_DATE_LONG";
                break;
            case CREATION_DATE:
                fieldName = "CREATION_DATE_LONG";
                break;
        }

        if (StringUtils.isNotEmpty(fieldName))
        {
            query.setSort(fieldName, ascending ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
        }

        return query;
    }

    /**
     * Session user, session date and language travel to the update chain as bl.* request
     * parameters. For example, a session date of 1000 ms is sent as the string "1000". The user
     * and date are omitted when unset, but the language is always sent.
     */
    public ModifiableSolrParams createUpdateParams(ModifiableSolrParams params)
    {
        if (params == null)
        {
            params = new ModifiableSolrParams();
        }

        if (StringUtils.isNotEmpty(_sessionUser))
        {
            params.set("bl.su", _sessionUser);
        }
        if (_sessionDate != null)
        {
            params.set("bl.sd", String.valueOf(_sessionDate.getTime()));
        }
        params.set("bl.lang", getTargetLocale().getCode());
        params.set(UpdateParams.UPDATE_CHAIN, BLAKLIST_UPDATE_CHAIN);

        return params;
    }

    public String getCollection()
    {
        return _collection;
    }

    public String getConnectionName()
    {
        return _connectionName;
    }

    public int getExportBatchSize()
    {
        return _exportBatchSize;
    }

    public int getImportBatchSize()
    {
        return _importBatchSize;
    }

    public String getPath()
    {
        return _path;
    }

    public String getServerName()
    {
        return _serverName;
    }

    public Date getSessionDate()
    {
        return _sessionDate;
    }

    public String getSessionUser()
    {
        return _sessionUser;
    }

    public Locale getTargetLocale()
    {
        return _targetLocale;
    }

    public boolean isReadOnly()
    {
        return _readOnly;
    }

    /**
     * Copies the q parameter already set on the request into its delete query. A create*Query
     * method must therefore run on the same request first; without a q the request is left
     * unchanged.
     */
    public void paramsToDelete(DeleteRequest request)
    {
        String q = request.get(CommonParams.Q, null);
        if (q != null)
        {
            request.setQuery(q);
        }
    }

    public void setCollection(String collection)
    {
        _collection = collection;
    }

    public void setConnectionName(String connectionName)
    {
        _connectionName = connectionName;
    }

    public void setExportBatchSize(int exportBatchSize)
    {
        _exportBatchSize = exportBatchSize;
    }

    public void setImportBatchSize(int importBatchSize)
    {
        _importBatchSize = importBatchSize;
    }

    public void setPath(String path)
    {
        _path = path;
    }

    public void setReadOnly(boolean readOnly)
    {
        _readOnly = readOnly;
    }

    public void setServerName(String serverName)
    {
        _serverName = serverName;
    }

    public void setSessionDate(Date sessionDate)
    {
        _sessionDate = sessionDate;
    }

    public void setSessionUser(String sessionUser)
    {
        _sessionUser = sessionUser;
    }

    public void setTargetLocale(Locale targetLocale)
    {
        _targetLocale = targetLocale;
    }

    private SolrQueryBuilder makeConcordanceQuery(String textFieldName, String textValue)
    {
        return SolrQueryBuilderHelper.makeConcordanceQueryBuilder(textValue, ConcordanceType.DEFAULT, false,
            textFieldName);
    }

    private SolrQueryBuilder makeSegmentSearchQuery(String fieldName, String value)
    {
        return SolrQueryBuilderHelper.makeSegmentSearchQueryBuilder(value, fieldName);
    }
}
