/*
 * Converts between Solr documents and annotated BaseSolrDocument beans using one shared
 * DocumentObjectBinder, and strips empty fields from documents built for indexing.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.beans.DocumentObjectBinder;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.brarimex.foundation3.solr.binder.BaseSolrDocument;
import org.brarimex.foundation3.solr.model.update.CommandEnum;

public class LegacySolrBinder {

  private static final DocumentObjectBinder BINDER =
      new DocumentObjectBinder();

  public static <T extends BaseSolrDocument> List<T> makeQueryResults(
      Class<T> clazz, QueryResponse res) {

    // Returns null, not an empty list, when the response has no results.
    if (CollectionUtils.isEmpty(res.getResults())) {
      return null;
    }

    return BINDER.getBeans(clazz, res.getResults());
  }

  /**
   * Builds a document holding only the _revision_ field, set to the atomic-update value that
   * CommandEnum.SET builds from "skip".
   */
  public static SolrInputDocument makeSkipHistory() {
    SolrInputDocument result = new SolrInputDocument();
    result
        .addField("_revision_", CommandEnum.SET.getAtomicField("skip")); //$NON-NLS-1$ //$NON-NLS-2$
    return result;
  }

  public static <T extends BaseSolrDocument> SolrInputDocument makeSolrInputDocument(
      T doc) {
    // A null bean gives null; otherwise fields the bean left null or empty are dropped before the
    // document is returned.
    return doc == null ? null : purgeNull(BINDER.toSolrInputDocument(doc));
  }

  private static SolrInputDocument purgeNull(SolrInputDocument doc) {

    // Entries are removed through the iterator so they can be dropped while the entry set is being
    // iterated.
    Iterator<Map.Entry<String, SolrInputField>> iterator =
        doc.entrySet().iterator();

    while (iterator.hasNext()) {
      Map.Entry<String, SolrInputField> next = iterator.next();
      String key = next.getKey();
      SolrInputField value = next.getValue();

      // Removes entries with a null name, a null field or value, or an empty List or Map value;
      // everything else stays, including empty strings.
      if (key == null || value == null) {
        iterator.remove();
        continue;
      } else {
        Object obj = value.getValue();
        if (obj == null) {
          iterator.remove();
          continue;
        } else if (obj instanceof List<?>) {
          if (((List<?>) obj).isEmpty()) {
            iterator.remove();
            continue;
          }
        } else if (obj instanceof Map<?, ?>) {
          if (((Map<?, ?>) obj).isEmpty()) {
            iterator.remove();
          }
        }
      }
    }

    return doc;
  }

}
