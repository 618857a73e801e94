/*
 * Paging contract that steps between pages and reports the offset, page number, page size and
 * Lucene sort.
 */
package org.brarimex.tm3.solr.query;

import org.apache.lucene.search.Sort;

public interface IPageable {

  IPageable first();

  int getOffset();

  int getPageNumber();

  int getPageSize();

  Sort getSort();

  boolean hasPrevious();

  IPageable next();

  IPageable previousOrFirst();
}
