/*
 * Extends the query response with bean binding and history extraction over the result documents.
 * Beans are bound by the binder returned from BinderHolder.get(). A document's history is the
 * SolrDocumentList stored in the field named by transformerName. The "unpacked" variants replay
 * that history as cumulative snapshots of the document. The per-index methods return null
 * (getBean) or an empty list (history methods) when the index is out of range, and the "First"
 * methods just pass index 0.
 */
package org.brarimex.foundation3.solr.model.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.brarimex.foundation3.solr.util.BinderHolder;
import org.brarimex.foundation3.solr.util.SolrDocumentBuilder;

public class SearchResponse extends QueryResponse {

    private static final long serialVersionUID = -1455708768329440915L;

    /**
     * Checks both bounds, so a negative index or one past the end returns null instead of
     * throwing.
     */
    public <T> T getBean(Class<T> type, int index) {
        SolrDocumentList results = getResults();

        if (results.size() > index && index >= 0) {
            return BinderHolder.get().getBean(type, results.get(index));
        }

        return null;
    }

    @Override
    public <T> List<T> getBeans(Class<T> type) {
        // Swaps the response's default binding for BinderHolder's binder, so every bean helper
        // here binds the same way.
        return BinderHolder.get().getBeans(type, getResults());
    }

    public <T> T getFirstBean(Class<T> type) {
        return getBean(type, 0);
    }

    public SolrDocumentList getFirstHistory(String transformerName) {
        return getHistory(transformerName, 0);
    }

    public <T> List<T> getFirstHistoryBean(String transformerName, Class<T> type) {
        return getHistoryBean(transformerName, type, 0);
    }

    public SolrDocumentList getFirstUnpackedHistory(String transformerName) {
        return getUnpackedHistory(transformerName, 0);
    }

    public <T> List<T> getFirstUnpackedHistoryBean(String transformerName, Class<T> type) {
        return getUnpackedHistoryBean(transformerName, type, 0);
    }

    /**
     * Yields one entry per result, in result order, with an empty list for documents that carry no
     * history under that field.
     */
    public List<SolrDocumentList> getHistories(String transformerName) {
        SolrDocumentList results = getResults();

        List<SolrDocumentList> result = new ArrayList<SolrDocumentList>(results.size());

        for (SolrDocument doc : results) {
            result.add(getHistoryList(doc.getFieldValue(transformerName)));
        }

        return result;
    }

    /**
     * Unlike getBean, an out-of-range index yields an empty list rather than null.
     */
    public SolrDocumentList getHistory(String transformerName, int index) {
        SolrDocumentList results = getResults();

        if (results.size() > index && index >= 0) {
            Object fieldValue = results.get(index).getFieldValue(transformerName);

            return getHistoryList(fieldValue);
        }

        return new SolrDocumentList();
    }

    public <T> List<T> getHistoryBean(String transformerName, Class<T> type, int index) {
        return BinderHolder.get().getBeans(type, getHistory(transformerName, index));
    }

    public <T> List<List<T>> getHistoryBeans(String transformerName, Class<T> type) {
        SolrDocumentList results = getResults();

        List<List<T>> result = new ArrayList<List<T>>(results.size());

        for (SolrDocument doc : results) {
            result.add(BinderHolder.get().getBeans(type, getHistoryList(doc.getFieldValue(transformerName))));
        }

        return result;
    }

    public List<SolrDocumentList> getUnpackedHistories(String transformerName) {
        SolrDocumentList results = getResults();

        List<SolrDocumentList> result = new ArrayList<SolrDocumentList>(results.size());

        for (SolrDocument doc : results) {
            result.add(unpack(transformerName, doc));
        }

        return result;
    }

    public SolrDocumentList getUnpackedHistory(String transformerName, int index) {
        SolrDocumentList results = getResults();

        if (results.size() > index && index >= 0) {
            return unpack(transformerName, results.get(index));
        }

        return new SolrDocumentList();
    }

    public <T> List<T> getUnpackedHistoryBean(String transformerName, Class<T> type, int index) {
        return BinderHolder.get().getBeans(type, getUnpackedHistory(transformerName, index));
    }

    public <T> List<List<T>> getUnpackedHistoryBeans(String transformerName, Class<T> type) {
        SolrDocumentList results = getResults();

        List<List<T>> result = new ArrayList<List<T>>(results.size());

        for (SolrDocument doc : results) {
            result.add(BinderHolder.get().getBeans(type, unpack(transformerName, doc)));
        }

        return result;
    }

    /**
     * Anything that is not a SolrDocumentList, including null or a missing field, becomes a fresh
     * empty list, so the history helpers never hand a null list to the binder.
     */
    private SolrDocumentList getHistoryList(Object fieldValue) {
        if (fieldValue instanceof SolrDocumentList) {
            return (SolrDocumentList) fieldValue;
        }

        return new SolrDocumentList();
    }

    /**
     * Replays the history entries as deltas over the document. Given doc {id:1, a:x,
     * h:[{a:y},{b:z}]} and transformerName "h", it returns [{id:1, a:y}, {id:1, a:y, b:z}]. A
     * document with no history gives an empty list.
     */
    private SolrDocumentList unpack(String transformerName, SolrDocument doc) {
        SolrDocumentList historyList = getHistoryList(doc.getFieldValue(transformerName));

        SolrDocumentList result = new SolrDocumentList();

        for (SolrDocument history : historyList) {
            if (doc == null) {
                return null;
            }

            SolrDocument newDoc = new SolrDocument();

            // Copies every field except the history field itself, so snapshots never carry the
            // nested list.
            for (Map.Entry<String, Object> entry : doc) {
                String key = entry.getKey();

                if (!transformerName.equals(key)) {
                    newDoc.put(key, entry.getValue());
                }
            }

            for (Map.Entry<String, Object> entry : history) {
                String key = entry.getKey();
                Object val = entry.getValue();

                // Values that SolrDocumentBuilder.isClear accepts delete the key from the
                // snapshot. Any other value adds the field or overwrites it.
                if (SolrDocumentBuilder.isClear(val)) {
                    newDoc.remove(key);
                } else {
                    newDoc.put(key, val);
                }
            }

            result.add(newDoc);

            // Each snapshot becomes the base for the next entry, which makes the changes
            // cumulative.
            doc = newDoc;
        }

        return result;
    }
}
