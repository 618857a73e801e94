/*
 * Search filter contract that holds field-value filter properties, a set of result fields to
 * return and replaceable paging settings.
 */
package org.brarimex.tm3.solr.query;

import java.util.Map;
import java.util.Set;

public interface ISearchFilter {

  void addFilterProperty(String field, String value);

  void addResultField(String... fields);

  Map<String, String> getFilterProperties();

  IPageable getPageable();

  Set<String> getResultFields();

  void setPageable(IPageable pageable);
}
