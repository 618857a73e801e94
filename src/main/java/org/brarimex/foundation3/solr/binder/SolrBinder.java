package org.brarimex.foundation3.solr.binder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.brarimex.foundation3.solr.model.update.CommandEnum;
import org.brarimex.foundation3.solr.util.BinderHolder;

/**
 * Facade to make SolrInputDocuments and query results.
 * 
 * @deprecated
 */
@Deprecated
public class SolrBinder {

    /**
     * Builds an update document for the given id whose "_revision_" field is atomically set to the
     * "clear" command.
     */
    public static SolrInputDocument makeClearHistory(String id) {
        return makeHistoryInternal(id, "clear");
    }

    /**
     * Create a list of results from the history.
     * 
     * @param clazz
     *            the bean class
     * @param history
     *            the history list, as an SolrInputDocument list
     * @param <T>
     *            the specific class type
     * @return a list of the specific type of history documents
     */
    public static <T extends BaseHistoryDocument> List<T> makeHistoryResults(Class<T> clazz,
            List<SolrInputDocument> history) {
        // A null or empty history gives null rather than an empty list, so callers must check for
        // null.
        if (CollectionUtils.isEmpty(history)) {
            return null;
        }
        List<T> result = new ArrayList<T>(history.size());
        for (SolrInputDocument doc : history) {
            result.add(BinderHolder.get().getBean(clazz, ClientUtils.toSolrDocument(doc)));
        }
        return result;
    }

    /**
     * Create a list of results from a history query.
     * 
     * @param clazz
     *            the bean class
     * @param res
     *            The query response
     * @param <T>
     *            the specific class type
     * @return a list of the specific type of history documents
     */
    public static <T extends BaseHistoryDocument> List<T> makeHistoryResults(Class<T> clazz, QueryResponse res) {
        // Only the history of the first query result is converted, because the SolrDocumentList
        // overload reads only element 0.
        List<SolrInputDocument> history = makeHistoryResults(res.getResults());
        if (CollectionUtils.isEmpty(history)) {
            return null;
        }
        ArrayList<T> result = new ArrayList<T>(history.size());
        for (SolrInputDocument doc : history) {
            result.add(BinderHolder.get().getBean(clazz, ClientUtils.toSolrDocument(doc)));
        }
        return result;
    }

    /**
     * Create a list of results from the history list.
     * 
     * @param results
     *            A history SolrDocumentList, from a query response
     * @return the history of the first result, as SolrInputDocuments
     */
    public static List<SolrInputDocument> makeHistoryResults(SolrDocumentList results) {
        // A null or empty result list gives null. Otherwise every result is bound, but only the
        // first one's history is returned.
        if (CollectionUtils.isEmpty(results)) {
            return null;
        }
        List<HistoryInternal> hisDoc = BinderHolder.get().getBeans(HistoryInternal.class, results);
        return hisDoc.get(0).getHistory();
    }

    /**
     * Create one query result.
     * 
     * @param clazz
     *            the bean class
     * @param doc
     *            the result doc
     * @param <T>
     *            the specific class type
     * @return the specific type of the document
     */
    public static <T extends BaseSolrDocument> T makeQueryResult(Class<T> clazz, SolrDocument doc) {
        return BinderHolder.get().getBean(clazz, doc);
    }

    /**
     * Create a list of results from a query.
     * 
     * @param clazz
     *            the bean class
     * @param res
     *            The query response
     * @param <T>
     *            the specific class type
     * @return a list of the specific type of docs
     */
    public static <T extends BaseSolrDocument> List<T> makeQueryResults(Class<T> clazz, QueryResponse res) {
        // No results gives null rather than an empty list.
        if (CollectionUtils.isEmpty(res.getResults())) {
            return null;
        }
        return BinderHolder.get().getBeans(clazz, res.getResults());
    }

    /**
     * The revision is written as its decimal string, for example 3 becomes "3", and sent as an
     * atomic set.
     */
    public static SolrInputDocument makeRevertHistory(String id, int revision) {
        return makeHistoryInternal(id, Integer.toString(revision));
    }

    public static SolrInputDocument makeRevertLastHistory(String id) {
        return makeHistoryInternal(id, "last");
    }

    /**
     * This document has no "_id_" field. It carries only the "skip" command in "_revision_".
     */
    public static SolrInputDocument makeSkipHistory() {
        SolrInputDocument result = new SolrInputDocument();
        result.addField("_revision_", CommandEnum.SET.getAtomicField("skip"));
        return result;
    }

    /**
     * Transform the document into SolrInputDocument. All the fields with null or empty values will be removed.
     * 
     * @param <T>
     *            the generic type for the document
     * @param doc
     *            the transformed data
     * @return the SolrInputDocument which can be indexed
     */
    public static <T extends BaseSolrDocument> SolrInputDocument makeSolrInputDocument(T doc) {
        // A null bean gives null. Otherwise, null-valued and empty List or Map fields are dropped
        // before indexing.
        return (doc == null) ? null : purgeNull(BinderHolder.get().toSolrInputDocument(doc));
    }

    /**
     * Shared builder: the id goes in "_id_" and the command or revision value is wrapped as an
     * atomic set on "_revision_".
     */
    private static SolrInputDocument makeHistoryInternal(String id, String revision) {
        SolrInputDocument result = new SolrInputDocument();
        result.addField("_id_", id);
        result.addField("_revision_", CommandEnum.SET.getAtomicField(revision));
        return result;
    }

    /**
     * Remove the entries with null keys or fields, and with null values or empty List or Map values.
     * 
     * @param doc
     *            The input document
     * @return The same document which is changed by removing part of entries
     */
    private static SolrInputDocument purgeNull(SolrInputDocument doc) {
        // Entries are removed through the iterator so that the iteration over the document's entry
        // set stays valid.
        Iterator<Map.Entry<String, SolrInputField>> ite = doc.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, SolrInputField> next = ite.next();
            String key = next.getKey();
            SolrInputField value = next.getValue();
            if (null == key || null == value) {
                ite.remove();
                continue;
            }
            Object obj = value.getValue();
            if (null == obj) {
                ite.remove();

                continue;
            }
            // Only empty List and Map values are dropped. Other empty containers and empty strings
            // are kept.
            if ((obj instanceof List<?>) && ((List<?>) obj).isEmpty()) {
                ite.remove();

                continue;
            }
            if ((obj instanceof Map<?, ?>) && ((Map<?, ?>) obj).isEmpty()) {
                ite.remove();

                continue;
            }
        }
        return doc;
    }
}
