/*
 * Converts glossary terms between the API's Term objects and Solr documents, and builds the Solr
 * queries and request parameters used to search, filter, sort, page and update a bilingual
 * glossary collection. Reading turns a TermSearchDocument into a Term, and writing turns a Term
 * into a SolrInputDocument whose field names mirror what the reader parses back. The adapter's
 * source and target locales supply the per-locale dynamic field names, so they must be set before
 * any method that builds such a name. The SolrQuery-building methods accept an optional query,
 * create one when it is null, and return it, so several of them can be applied in turn to the same
 * query.
 */
package org.brarimex.tm3.solr.glossary;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrQuery.ORDER;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.UpdateParams;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.concordance.ConcordanceType;
import org.brarimex.foundation3.solr.model.update.CommandEnum;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.tm3.api.AbstractSegmentQuery;
import org.brarimex.tm3.api.DateFilter;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.GlossarySearchFilter;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.solr.glossary.bilingual.search.TermSearchDocument;
import org.brarimex.tm3.solr.glossary.bilingual.wf.WfClassicWriter;
import org.brarimex.tm3.solr.glossary.util.GlossaryConstants;
import org.brarimex.tm3.solr.query.ISearchFilter;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

/**
 * Holds per-connection settings (locales, sub-collection, session user and date) that shape every
 * document and query it builds.
 */
public class SolrGlossaryAdapter
{

   /**
    * Copied into each Term built from Solr as its glossary name.
    */
   private String       _connectionName;

   /**
    * Session user and date are sent only as update parameters by createUpdateParams, never written
    * into documents here.
    */
   private String       _sessionUser;
   private Date         _sessionDate;

   /**
    * Batch sizes, path, read-only flag and writer are only stored and returned by this class, not
    * used by its own methods.
    */
   private int          _exportBatchSize;
   private int          _importBatchSize;
   private String       _path;
   private boolean      _readOnly;
   private int          _rollbackBatchSize;
   /**
    * Its code names the SOURCE dynamic fields; a null locale makes every field-name builder throw
    * NullPointerException on getCode().
    */
   private Locale       _sourceLocale;
   /**
    * When non-null, it is stamped on every input document and added as a filter query in
    * createQueryParams, so reads and writes stay inside one sub-collection.
    */
   private String       _subCollectionId;
   private Locale       _targetLocale;
   private WfClassicWriter _writer;

   private String       collection;
   private String       _serverName;

   /**
    * Dates are stored as epoch milliseconds and rebuilt with new Date(long); the glossary and
    * server names come from this adapter, not from the document.
    */
   public Term buildBilingualTermFromSolrDocument(TermSearchDocument doc) {
      Term t = new Term(doc.getSource(), getSourceLocale(), doc.getTarget(), getTargetLocale());
      t.setId(doc.getId());
      t.setCreationDate(new Date(doc.getCreationDate()));
      t.setCreationUser(doc.getCreationUser());
      t.setModificationDate(new Date(doc.getModificationDate()));
      t.setModificationUser(doc.getModificationUser());
      t.setSourceStatus(doc.getSourceStatus());
      t.setTargetStatus(doc.getTargetStatus());

      // Stored attributes are coded as "type<U+241E>value"
      List<String> solrAttrs = doc.getSourceAttributes();
      // Only entries that contain the separator become attributes; others are dropped silently. An
      // empty or null stored list leaves the Term's attribute list untouched.
      if (CollectionUtils.isNotEmpty(solrAttrs)) {
         List<TermAttribute> attrList = new ArrayList<TermAttribute>();
         for (String solrAttr : solrAttrs) {
               if (solrAttr.indexOf(GlossaryConstants.RS) >= 0) {
                  Iterator<String> typeAndValue = Splitter.on(GlossaryConstants.RS).split(solrAttr).iterator();
                  // Only the first two pieces are used, so a value that itself contains the
                  // separator is cut: "t", RS, "v1", RS, "v2" yields type "t" and value "v1".
                  TermAttribute la = new TermAttribute(typeAndValue.next(), typeAndValue.hasNext() ? typeAndValue.next() : null);
                  attrList.add(la);
               }
         }
         t.setSourceAttributes(attrList);
      }
      // Target attributes are decoded the same way as source attributes.
      solrAttrs = doc.getTargetAttributes();
      if (CollectionUtils.isNotEmpty(solrAttrs)) {
         List<TermAttribute> attrList = new ArrayList<TermAttribute>();
         for (String solrAttr : solrAttrs) {
            if (solrAttr.indexOf(GlossaryConstants.RS) >= 0) {
               Iterator<String> typeAndValue = Splitter.on(GlossaryConstants.RS).split(solrAttr).iterator();
               TermAttribute la = new TermAttribute(typeAndValue.next(), typeAndValue.hasNext() ? typeAndValue.next() : null);
               attrList.add(la);
            }
         }
         t.setTargetAttributes(attrList);
      }


      // Metadata keys arrive as "<FIELD>_METADATA_STRING", the form written by
      // buildInputDocumentFromBilingualTerm.
      Map<String, String> stringSearchMetadata = doc.getMetadata();
      if (stringSearchMetadata != null) {
         Map<GlossaryField, String> metadata = new HashMap<GlossaryField, String>();
         for (Entry<String, String> entry : stringSearchMetadata.entrySet()) {
            String stringKey = entry.getKey();
            String metadataValue = entry.getValue();
            // For "DESCRIPTION_METADATA_STRING" this yields "DESCRIPTION". A key without the
            // suffix gives indexOf -1, and substring then throws StringIndexOutOfBoundsException.
            String subStr = stringKey.substring(0, stringKey.indexOf("_METADATA_STRING"));
            // Only these ten fields are mapped back; any other prefix, including ID, is ignored
            // and does not reach the Term.
            if (GlossaryField.CREATION_DATE.name().equals(subStr)) {
               metadata.put(GlossaryField.CREATION_DATE, metadataValue);
            }
            else if (GlossaryField.CREATION_USER.name().equals(subStr)) {
               metadata.put(GlossaryField.CREATION_USER, metadataValue);
            }
            else if (GlossaryField.DESCRIPTION.name().equals(subStr)) {
               metadata.put(GlossaryField.DESCRIPTION, metadataValue);
            }
            else if (GlossaryField.MODIFICATION_DATE.name().equals(subStr)) {
               metadata.put(GlossaryField.MODIFICATION_DATE, metadataValue);
            }
            else if (GlossaryField.MODIFICATION_USER.name().equals(subStr)) {
               metadata.put(GlossaryField.MODIFICATION_USER, metadataValue);
            }
            else if (GlossaryField.SERVER_OPERATION.name().equals(subStr)) {
               metadata.put(GlossaryField.SERVER_OPERATION, metadataValue);
            }
            else if (GlossaryField.SOURCE.name().equals(subStr)) {
               metadata.put(GlossaryField.SOURCE, metadataValue);
            }
            else if (GlossaryField.SOURCE_INDEX.name().equals(subStr)) {
               metadata.put(GlossaryField.SOURCE_INDEX, metadataValue);
            }
            else if (GlossaryField.TARGET.name().equals(subStr)) {
               metadata.put(GlossaryField.TARGET, metadataValue);
            }
            else if (GlossaryField.TARGET_INDEX.name().equals(subStr)) {
               metadata.put(GlossaryField.TARGET_INDEX, metadataValue);
            }
         }
         t.setMetadata(metadata);
      }
      t.setGlossaryName(_connectionName);
      t.setServerName(_serverName);
      return t;
   }

   /**
    * Returns an empty, modifiable list for null or empty input, never null, and keeps the input
    * order.
    */
   public List<Term> buildBilingualTermsFromSolrDocuments(List<TermSearchDocument> bilDocs) {
      List<Term> terms = new ArrayList<Term>();
      if (bilDocs == null || bilDocs.size() == 0) {
         return terms;
      }
      for (TermSearchDocument bilDoc : bilDocs) {
         terms.add(buildBilingualTermFromSolrDocument(bilDoc));
      }
      return terms;
   }

   /**
    * Returns null for a null term. Apart from the id and the sub-collection id, each field value
    * is passed through CommandEnum.SET.getAtomicField.
    */
   public SolrInputDocument buildInputDocumentFromBilingualTerm(Term bilTerm) {
      if (bilTerm == null) {
         return null;
      }
      SolrInputDocument doc = new SolrInputDocument();

      String id = bilTerm.getId();
      // The _id_ field is written only when the term already has an id.
      if (id != null) {
         doc.setField("_id_", id);
      }
      String s = bilTerm.getSource();
      if (s != null) {
         // Source text goes into a locale-specific STRING_BASIC_SORT field; createSort uses the
         // same name when sorting by SOURCE.
         String sourceField = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", "STRING_BASIC_SORT", getSourceLocale().getCode());
         doc.setField(sourceField, CommandEnum.SET.getAtomicField(s));
      }
      List<TermAttribute> attrs = bilTerm.getSourceAttributes();
      // Always written, even when the term has no attributes; makeAttributeList then returns null
      // and that null is what gets wrapped.
      doc.setField("SOURCE_ATTRIBUTE_STRING_MULTI" , CommandEnum.SET.getAtomicField(makeAttributeList(attrs)));

      s = bilTerm.getTarget();
      if (s != null) {
         String targetField = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", "STRING_BASIC_SORT", getTargetLocale().getCode());
         doc.setField(targetField, CommandEnum.SET.getAtomicField(s));
      }
      attrs = bilTerm.getTargetAttributes();
      doc.setField("TARGET_ATTRIBUTE_STRING_MULTI" , CommandEnum.SET.getAtomicField(makeAttributeList(attrs)));

      Map<GlossaryField, String> metadataField = bilTerm.getMetadata();
      if (metadataField != null) {
         for (Entry<GlossaryField, String> metadata : metadataField.entrySet()) {
            GlossaryField key = metadata.getKey();
            String md = metadata.getValue();
            if (key != null && md != null) {
               // Field name is the enum name plus "_METADATA_STRING", the inverse of the parsing
               // in buildBilingualTermFromSolrDocument. Entries with a null key or value are
               // skipped.
               doc.setField(key.name()+ "_METADATA_STRING", CommandEnum.SET.getAtomicField(md));
            }
         }
      }

      if (bilTerm.getCreationUser() != null) {
         doc.setField("CREATION_USER_STRING", CommandEnum.SET.getAtomicField(bilTerm.getCreationUser()));
      }
      if (bilTerm.getModificationUser() != null) {
         doc.setField("MODIFICATION_USER_STRING", CommandEnum.SET.getAtomicField(bilTerm.getModificationUser()));
      }
      if (bilTerm.getCreationDate() != null) {
         // Stored as epoch milliseconds, matching the LONG range filters in
         // createBilingualFilterQuery and the sort field in createSort.
         doc.setField("CREATION_DATE_LONG" , CommandEnum.SET.getAtomicField(bilTerm.getCreationDate().getTime()));
      }
      if (bilTerm.getModificationDate() != null) {
         doc.setField("MODIFICATION_DATE_LONG" , CommandEnum.SET.getAtomicField(bilTerm.getModificationDate().getTime()));
      }
      if (getSubCollectionId() != null) {
         // Written as a plain value rather than through getAtomicField, unlike the other fields.
         doc.setField("SUBCOLLECTION_ID_STRING_INDEX" , getSubCollectionId());
      }
      if (bilTerm.getSourceStatus() != null) {
         doc.setField("SOURCE_STATUS_STRING" , CommandEnum.SET.getAtomicField(bilTerm.getSourceStatus()));
      }
      if (bilTerm.getTargetStatus() != null) {
         doc.setField("TARGET_STATUS_STRING" , CommandEnum.SET.getAtomicField(bilTerm.getTargetStatus()));
      }

      return doc;
   }

   /**
    * The term must be non-null. With attributes, the checksum covers the source text plus its
    * coded attribute list and is matched on SOURCE_A_STRING_INDEX; otherwise it covers the source
    * alone and is matched on SOURCE_STRING_INDEX.
    */
   public SolrQuery createBilingualChecksumQuery(SolrQuery query, Term t, boolean isWithAttributes) {
      if (query == null) {
         query = new SolrQuery();
      }

      SolrQueryBuilder queryBuilder = SolrQueryBuilder.newInstance();

      if (isWithAttributes) {
         String chksum = ChecksumHelper.makeChecksum(t.getSource(), makeAttributeList(t.getSourceAttributes()));
         queryBuilder.must("SOURCE_A_STRING_INDEX", chksum, true);
      }
      else {
         String chksum = ChecksumHelper.makeChecksum(t.getSource(), null);
         queryBuilder.must("SOURCE_STRING_INDEX", chksum, true);
      }

      // Replaces any q already on the query.
      query.set(CommonParams.Q, queryBuilder.buildQuery());
      return query;
   }

   public SolrQuery createBilingualConcordanceQuery(SolrQuery query, GlossaryConcordanceQuery concQuery) {
      if (query == null) {
         query = new SolrQuery();
      }

      // A null query object or empty query text falls back to matching every document.
      if (concQuery == null || StringUtils.isEmpty(concQuery.getQuery())) {
         return createFindAllQuery(query);
      }

      String source = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", 
         "NGRAM_INDEX", 
         getSourceLocale().getCode());
      String target = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", 
         "NGRAM_INDEX", 
         getTargetLocale().getCode());

      String[] fieldsName = null;
      // A null location throws NullPointerException here. The three cases choose which n-gram
      // fields are searched; searching both sides passes two field names.
      switch (concQuery.getLocation()) {
         case SOURCE:
            fieldsName = new String[] { source };
            break;
         case TARGET:
            fieldsName = new String[] { target };
            break;
         case SOURCE_AND_TARGET:
            fieldsName = new String[] { source, target };
            break;
      }
      // Exact match takes precedence over whole words: exact gives PHRASE, whole words alone gives
      // EXACT, and neither gives DEFAULT.
      ConcordanceType type = ConcordanceType.DEFAULT;
      if (concQuery.isExactMatch()) {
         type = ConcordanceType.PHRASE;
      } else if (concQuery.isMatchWholeWords()) {
         type =  ConcordanceType.EXACT;
      }

      query.set(CommonParams.Q, SolrQueryBuilderHelper.makeConcordanceQueryBuilder(concQuery.getQuery(), type, concQuery.isCaseSensitive(), fieldsName).buildQuery());
      return query;
   }

   public SolrQuery createBilingualFilterQuery(SolrQuery query, GlossarySearchFilter filters) {
      if (query == null) {
         query = new SolrQuery();
      }

      // A null filter returns the query unchanged, with no filter query added.
      if (filters == null) {
         return query;
      }

      SolrQueryBuilder filterQueryBuilder = SolrQueryBuilderHelper.makeSolrFilterQueryBuilder(false, 50);

      DateFilter filterCreationDate = filters.getCreationDate();
      // Each bound becomes an epoch-millisecond string, and a missing start or end date is passed
      // to the builder as null. Inclusiveness comes from the DateFilter itself.
      if (filterCreationDate != null) {
         String lowVal = 
            filterCreationDate.getStartDate() != null ? String.valueOf(filterCreationDate.getStartDate().getTime()) : null;
         String highVal = 
            filterCreationDate.getEndDate() != null ? String.valueOf(filterCreationDate.getEndDate().getTime()) : null;
         filterQueryBuilder.must("CREATION_DATE_LONG", 
            lowVal, 
            filterCreationDate.isStartDateInclusive(),
            highVal,
            filterCreationDate.isEndDateInclusive());
      }
      DateFilter filterModifDate = filters.getModificationDate();
      if (filterModifDate != null) {
         String lowVal = 
            filterModifDate.getStartDate() != null ? String.valueOf(filterModifDate.getStartDate().getTime()) : null;
         String highVal = 
            filterModifDate.getEndDate() != null ? String.valueOf(filterModifDate.getEndDate().getTime()) : null;
         filterQueryBuilder.must("MODIFICATION_DATE_LONG", 
            lowVal, 
            filterModifDate.isStartDateInclusive(),
            highVal,
            filterModifDate.isEndDateInclusive());
      }

      String userFilter = filters.getCreationUser();
      if (userFilter != null) {
         // User filters match the stored user name exactly, on the same fields written by
         // buildInputDocumentFromBilingualTerm.
         filterQueryBuilder.must("CREATION_USER_STRING", userFilter, true);
      }

      userFilter = filters.getModificationUser();
      if (userFilter != null) {
         filterQueryBuilder.must("MODIFICATION_USER_STRING", userFilter, true);
      }

      String filter = filterQueryBuilder.buildQuery();
      // The filter query is added only when the builder produced a non-null string, so a filter
      // with no criteria adds nothing.
      if (filter != null) {
         query.addFilterQuery(filterQueryBuilder.buildQuery());
      }

      return query;   
   }

   public SolrQuery createBilingualSegmentSearchQuery(SolrQuery query, SegmentSearchQuery segSearchQuery) {
      if (query == null) {
         query = new SolrQuery();
      }

      String fieldName = null;
      String queryString = null;

      // Fuzzy search switches to the stemmed sub-index field; otherwise the plain sub-index is
      // used.
      String fieldSuffix = segSearchQuery.isFuzzySearchEnabled() ?
         "SUB-STEMMED_INDEX" : 
            "SUB_INDEX";

      // Only TARGET searches the target side. Every other location, SOURCE_AND_TARGET included,
      // searches the source field with the segment's source text.
      if (segSearchQuery.getLocation().equals(QueryMatchLocation.TARGET)) {
         fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", 
            fieldSuffix, getTargetLocale().getCode());
         queryString = segSearchQuery.getSegment().getTarget().getTextWithWhite();
      } else {
         fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", 
            fieldSuffix, getSourceLocale().getCode());
         queryString = segSearchQuery.getSegment().getSource().getTextWithWhite();
      }

      SolrQueryBuilder builder = SolrQueryBuilderHelper.makeSegmentSearchQueryBuilder(queryString, fieldName);
      return query.setQuery(builder.buildQuery());
   }

   /**
    * "*:*" matches all documents; setQuery replaces any existing q.
    */
   public SolrQuery createFindAllQuery(SolrQuery query) {
      if (query == null) {
         query = new SolrQuery();
      }
      SolrQueryBuilder builder = SolrQueryBuilderHelper.makeDefaultSolrQueryBuilder();
      builder.setQuery("*:*", false);
      return query.setQuery(builder.buildQuery());
   }

   /**
    * Matches one document by exact _id_ value, the field set when a term with an id is written.
    */
   public SolrQuery createIdQuery(SolrQuery query, String updateId) {
      if (query == null) {
         query = new SolrQuery();
      }
      SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
      builder.must("_id_", updateId, true);

      return query.setQuery(builder.buildQuery());
   }

   /**
    * The given params object is modified and returned; a new one is created only when it is null.
    */
   public ModifiableSolrParams createQueryParams(ModifiableSolrParams params, int offset, int limit) {
      ModifiableSolrParams myParams = params;
      if (params == null) {
         myParams = new ModifiableSolrParams();
      }
      // An offset of 0 leaves START unset. ROWS is always set, even when the limit is 0.
      if (offset != 0) {
         myParams.set(CommonParams.START, offset);
      }
      myParams.set(CommonParams.ROWS, limit);
      if(getSubCollectionId() != null) {
         // add appends to any existing fq values instead of replacing them, so the sub-collection
         // restriction combines with other filters.
         myParams.add(CommonParams.FQ, SolrQueryBuilderHelper.makeSubCollectionFilterQuery("SUBCOLLECTION_ID_STRING_INDEX", getSubCollectionId()));
      }
      return myParams;
   }

   /**
    * The filter must be non-null. An empty or null field set leaves the query's field list
    * unchanged, so Solr returns its default fields.
    */
   public SolrQuery createResultFields(SolrQuery query, ISearchFilter filter) {
      if (query == null) {
         query = new SolrQuery();
      }

      Set<String> resultFields = filter.getResultFields();
      if (CollectionUtils.isNotEmpty(resultFields)) {
         query.setFields(resultFields.toArray(new String[resultFields.size()]));
      }

      return query;
   }

   /**
    * The text to search is sl itself, not taken from the query object; the query supplies only
    * fuzziness and location. A non-TARGET location searches the source side.
    */
   public <T> SolrQuery createSegmentQuery(String sl, SolrQuery segQuery, AbstractSegmentQuery<T> query) {
      if (segQuery == null) {
         segQuery = new SolrQuery();
      }

      String fieldName = null;
      String fieldSuffix = query.isFuzzy() ?
         "SUB-STEMMED_INDEX" : 
            "SUB_INDEX";
      if (query.getLocation().equals(QueryMatchLocation.TARGET)) {
         fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", fieldSuffix, getTargetLocale().getCode());
      } else {
         fieldName = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", fieldSuffix, getSourceLocale().getCode());
      }

      SolrQueryBuilder builder = SolrQueryBuilderHelper.makeSegmentSearchQueryBuilder(sl, fieldName);

      return segQuery.setQuery(builder.buildQuery());
   }

   /**
    * The caller's builder gets an extra required clause on "ID_METADATA_STRING", and its whole
    * built query replaces q.
    */
   public SolrQuery createServerIdQuery(SolrQuery query, SolrQueryBuilder queryBuilder, String glossaryId) {
      if (query == null) {
         query = new SolrQuery();
      }
      String fieldGlossaryId = GlossaryField.ID+ "_METADATA_STRING";
      queryBuilder.must(fieldGlossaryId, glossaryId, true);
      return query.setQuery(queryBuilder.buildQuery());
   }

   public SolrQuery createSort(SolrQuery query, GlossaryField column, boolean ascending) {
      if (query == null) {
         query = new SolrQuery();
      }

      // A null column leaves the query unsorted.
      if (column == null) {
         return query;
      }
      
      // Columns not listed below, such as DESCRIPTION, fall back to sorting by creation date.
      String field = "CREATION_DATE_LONG";
      switch (column) {
         case CREATION_DATE: 
            field = "CREATION_DATE_LONG";
            break;
         case MODIFICATION_DATE:
            field = "MODIFICATION_DATE_LONG";
            break;
         case CREATION_USER:
            field = "CREATION_USER_STRING";
            break;
         case MODIFICATION_USER:
            field = "MODIFICATION_USER_STRING";
            break;
         case SOURCE:
            field = SolrFieldNameHelper.makeFullDynamicFieldName("SOURCE", 
               "STRING_BASIC_SORT", 
               getSourceLocale().getCode());
            break;
         case TARGET:
            field = SolrFieldNameHelper.makeFullDynamicFieldName("TARGET", 
               "STRING_BASIC_SORT", 
               getTargetLocale().getCode());
            break;
         default:
            break;
      }
      // addSort appends, so repeated calls add secondary sort keys in call order.
      return query.addSort(field, ascending ? ORDER.asc : ORDER.desc);
   }

   public ModifiableSolrParams createUpdateParams(ModifiableSolrParams params, String chainName) {
      ModifiableSolrParams myParams = params;
      if (params == null) {
         myParams = new ModifiableSolrParams();
      }

      // User and date are sent only when set, and the date is sent as epoch milliseconds. Both
      // locale codes are always sent, so both locales must be set.
      if (StringUtils.isNotEmpty(_sessionUser)) {
         myParams.set("gl.su", _sessionUser);
      }

      if (_sessionDate != null) {
         myParams.set("gl.sd", String.valueOf(_sessionDate.getTime()));
      }

      myParams.set("gl.sl", getSourceLocale().getCode());
      myParams.set("gl.tl", getTargetLocale().getCode());

      // The chain name is set as given, including null.
      myParams.set(UpdateParams.UPDATE_CHAIN, chainName);

      return myParams;
   }

   public String getCollection() {
      return collection;
   }

   public String getConnectionName() {
      return _connectionName;
   }

   public int getExportBatchSize() {
      return _exportBatchSize;
   }

   public int getImportBatchSize() {
      return _importBatchSize;
   }

   public String getPath() {
      return _path;
   }

   public int getRollbackBatchSize() {
      return _rollbackBatchSize;
   }

   public String getServerName() {
      return _serverName;
   }

   public Date getSessionDate() {
      return _sessionDate;
   }

   public String getSessionUser() {
      return _sessionUser;
   }

   public Locale getSourceLocale() {
      return _sourceLocale;
   }

   public String getSubCollectionId() {
      return _subCollectionId;
   }

   public Locale getTargetLocale() {
      return _targetLocale;
   }

   public WfClassicWriter getWriter()
   {
      return _writer;
   }

   public boolean isReadOnly() {
      return _readOnly;
   }

   /**
    * Copies the q parameter into the request's query when present; the same request object is
    * returned.
    */
   public DeleteRequest paramsToDelete(DeleteRequest request) {
      String q = request.get(CommonParams.Q, null);
      if (q != null) {
         request.setQuery(q);
      }
      return request;
   }

   public void setCollection(String collection) {
      this.collection = collection;
   }

   public void setConnectionName(String connectionName) {
      _connectionName = connectionName;
   }

   public void setExportBatchSize(int exportBatchSize) {
      _exportBatchSize = exportBatchSize;
   }

   public void setImportBatchSize(int importBatchSize) {
      _importBatchSize = importBatchSize;
   }

   public void setPath(String path) {
      _path = path;
   }

   public void setReadOnly(boolean readOnly) {
      _readOnly = readOnly;
   }

   /**
    * Sets the value later returned by getRollbackBatchSize.
    */
   public void setRollbackBatchSize(int rollbackMaxResults) {
      _rollbackBatchSize = rollbackMaxResults;
   }

   public void setServerName(String serverName) {
      _serverName = serverName;
   }

   public void setSessionDate(Date sessionDate) {
      _sessionDate = sessionDate;
   }

   public void setSessionUser(String sessionUser) {
      _sessionUser = sessionUser;
   }

   /**
    * Must be called before any method that builds a SOURCE field name or the update parameters.
    */
   public void setSourceLocale(Locale sourceLocale) {
      _sourceLocale = sourceLocale;
   }

   public void setSubCollectionId(String subCollectionId) {
      _subCollectionId = subCollectionId;
   }

   /**
    * Must be called before any method that builds a TARGET field name or the update parameters.
    */
   public void setTargetLocale(Locale targetLocale) {
      _targetLocale = targetLocale;
   }

   public void setWriter(WfClassicWriter writer) {
      _writer = writer;
   }

   /**
    * Returns null for a null or empty list, not an empty one. Each attribute is coded as type, RS,
    * value: type "domain" and value "legal" give "domain" RS "legal". StringBuilder appends a null
    * value as the text "null", which buildBilingualTermFromSolrDocument reads back as that string.
    */
   private List<String> makeAttributeList(List<TermAttribute> attrList) {
      if (CollectionUtils.isEmpty(attrList)) {
         return null;
      }

      List<String> codedAttrs = new ArrayList<String>();
      for (TermAttribute la : attrList) {
         StringBuilder attribute = new StringBuilder();
         String codedAttr = attribute.append(la.getType()).append(GlossaryConstants.RS).append(la.getValue()).toString();
         codedAttrs.add(codedAttr);
      }
      return codedAttrs;
   }


}
