/*
 * Accumulates Solr query clauses in one buffer and, on request, renders them behind an optional
 * local-parameter block such as {!lucene df="title"}. Every clause method appends to the same
 * StringBuilder through the two buildInternal helpers and separate(), so each clause starts with a
 * space and a '+', '-' or empty sign. The parameter methods edit a ModifiableSolrParams that only
 * buildQuery reads. Grouping is up to the caller: each openMust, openMustNot or openShould needs a
 * later close, and and()/or() only insert an operator between the clauses around them.
 */
package org.brarimex.foundation3.solr.util;

import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Builds a Solr query string, optionally prefixed with local parameters.
 */
public class SolrQueryBuilder {
  private static final String COMMA = ",";
  private static final String DEFAULT_PARSER_NAME = "lucene";
  private static final String MUST = "+";
  private static final String SHOULD = "";
  private static final String MUST_NOT = "-";
  private static final String DOUBLE_QUOTE = "\"";
  private static final String FIELD_NAME_SEPARATOR = ":";
  private static final String CLAUSE_SEPARATOR = " ";
  private static final String PARAM_SEPARATOR = "=";
  private static final String OPEN = "(";
  private static final String CLOSE = ")";
  private static final String OPEN_RANGE_INCLUSIVE = "[";
  private static final String OPEN_RANGE_EXCLUSIVE = "{";
  private static final String CLOSE_RANGE_INCLUSIVE = "]";
  private static final String CLOSE_RANGE_EXCLUSIVE = "}";
  private static final String START_LOCAL = "{!";
  private static final String END_LOCAL = "}";
  private static final String RANGE_SEPARATOR = " TO ";
  private static final String RANGE_LIMITLESS = "*";
  private static final String AND = "AND";
  private static final String OR = "OR";

  /**
   * Starts with no parser name and an empty parameter set, so buildQuery returns the bare clause
   * text until a parser name or a parameter is added.
   */
  public static SolrQueryBuilder newInstance() {
    return new SolrQueryBuilder(null, new ModifiableSolrParams());
  }

  public static SolrQueryBuilder newInstance(String parserName) {
    return new SolrQueryBuilder(parserName, new ModifiableSolrParams());
  }

  /**
   * The params object is held by reference, so later addParam, setParam, removeParam or
   * clearParams calls change the caller's instance, and entries already in it appear in the
   * local-parameter block.
   */
  public static SolrQueryBuilder newInstance(String parserName,
      ModifiableSolrParams params) {
    return new SolrQueryBuilder(parserName, params);
  }

  /**
   * Clause buffer. Every appended clause starts with a space, so must("title", "foo", false) alone
   * leaves " +title:(foo)".
   */
  private final StringBuilder _builder = new StringBuilder(64);
  /**
   * Not final: buildQuery stores "lucene" here when the name is empty, so after building a query
   * with parameters getParserName reports that default.
   */
  private String _parserName = null;
  private final ModifiableSolrParams _params;

  SolrQueryBuilder(String parserName, ModifiableSolrParams params) {
    _parserName = parserName;
    _params = params;
  }

  /**
   * Adds the values to any already stored under the key, while setParam replaces them.
   */
  public SolrQueryBuilder addParam(String key, String... value) {
    _params.add(key, value);
    return this;
  }

  public SolrQueryBuilder and() {
    separate();
    _builder.append(AND);
    separate();
    return this;
  }

  /**
   * Returns null when there is no clause text, and the raw clause text when there is neither a
   * parser name nor any parameter. Otherwise it prepends a {!...} block: parser "edismax" with qf
   * set to "title" and "body" gives {!edismax qf="title,body"} followed by the clauses.
   */
  public String buildQuery() {
    if (StringUtils.isEmpty(_builder.toString())) {
      return null;
    } else if (!StringUtils.isNotEmpty(_parserName)
        && !CollectionUtils.isNotEmpty(_params.getParameterNames())) {
      return _builder.toString();
    }

    if (StringUtils.isEmpty(_parserName)) {
      _parserName = DEFAULT_PARSER_NAME;
    }

    StringBuilder temp = new StringBuilder(_builder.length() + 64)
        .append(START_LOCAL);

    temp.append(_parserName);

    Iterator<String> ite = _params.getParameterNamesIterator();

    while (ite.hasNext()) {
      String name = ite.next();
      String[] value = _params.getParams(name);
      // A blank name, or a name with no values, writes nothing.
      if (StringUtils.isEmpty(name) || ArrayUtils.isEmpty(value)) {
        continue;
      }
      temp.append(CLAUSE_SEPARATOR);
      temp.append(name);
      temp.append(PARAM_SEPARATOR);

      temp.append(DOUBLE_QUOTE);
      for (int i = 0; i < value.length; i++) {
        // Each value is escaped for query syntax, and the values are joined with commas inside one
        // pair of double quotes.
        temp.append(ClientUtils.escapeQueryChars(value[i]));
        if (i < (value.length - 1)) {
          temp.append(COMMA);
        }
      }
      temp.append(DOUBLE_QUOTE);
    }

    temp.append(END_LOCAL);
    // The clause text follows the closing brace directly; its own leading space separates it from
    // the block.
    temp.append(_builder);

    return temp.toString();
  }

  public SolrQueryBuilder clearParams() {
    _params.clear();
    return this;
  }

  /**
   * Appends " )" to end a group started by one of the open methods. The caller keeps opens and
   * closes balanced.
   */
  public SolrQueryBuilder close() {
    separate();
    _builder.append(CLOSE);
    return this;
  }

  public String getParserName() {
    return _parserName;
  }

  /**
   * With escape true the text is escaped as one literal. With false it is wrapped unescaped in
   * parentheses, so must("title", "a OR b", false) gives " +title:(a OR b)". A null query appends
   * nothing.
   */
  public SolrQueryBuilder must(String fieldName, String query, boolean escape) {
    buildInternal(fieldName, query, MUST, escape, false, false);
    return this;
  }

  /**
   * A null start or end becomes *, and the include flags choose [ ] or { }, so must("price", "10",
   * true, null, false) gives " +price:[10 TO *}". Unlike the text form, this clause is appended
   * even when both bounds are null.
   */
  public SolrQueryBuilder must(String fieldName, String start,
      boolean includeStart, String end, boolean includeEnd) {
    buildInternal(fieldName, start, includeStart, end, includeEnd, MUST);
    return this;
  }

  /**
   * Writes the text escaped and double-quoted as the value of the _query_ field, giving "
   * +_query_:"..."".
   */
  public SolrQueryBuilder mustNested(String query) {
    buildInternal("_query_", query, MUST, true, true, false);
    return this;
  }

  public SolrQueryBuilder mustNot(String fieldName, String query,
      boolean escape) {
    buildInternal(fieldName, query, MUST_NOT, escape, false, false);
    return this;
  }

  public SolrQueryBuilder mustNot(String fieldName, String start,
      boolean includeStart, String end, boolean includeEnd) {
    buildInternal(fieldName, start, includeStart, end, includeEnd, MUST_NOT);
    return this;
  }

  public SolrQueryBuilder mustNotNested(String query) {
    buildInternal("_query_", query, MUST_NOT, true, true, false);
    return this;
  }

  /**
   * Wraps the negated nested clause in a required group, giving " +(-_query_:"...")".
   */
  public SolrQueryBuilder mustNotNestedAll(String query) {
    buildInternal("_query_", query, MUST_NOT, true, true, true);
    return this;
  }

  public SolrQueryBuilder openMust() {
    separate();
    _builder.append(MUST).append(OPEN);
    return this;
  }

  public SolrQueryBuilder openMustNot() {
    separate();
    _builder.append(MUST_NOT).append(OPEN);
    return this;
  }

  /**
   * SHOULD is the empty string, so this writes just " (", a group with no sign.
   */
  public SolrQueryBuilder openShould() {
    separate();
    _builder.append(SHOULD).append(OPEN);
    return this;
  }

  public SolrQueryBuilder or() {
    separate();
    _builder.append(OR);
    separate();
    return this;
  }

  public SolrQueryBuilder removeParam(String key) {
    _params.remove(key);
    return this;
  }

  public SolrQueryBuilder setParam(String key, String... value) {
    _params.set(key, value);
    return this;
  }

  public SolrQueryBuilder setParserName(String parserName) {
    _parserName = parserName;
    return this;
  }

  /**
   * Replaces all clause text, including clauses added earlier, and adds no leading space. With
   * escape true the whole text is escaped as one literal.
   */
  public SolrQueryBuilder setQuery(String query, boolean escape) {
    _builder.setLength(0);
    _builder.append(escape ? ClientUtils.escapeQueryChars(query) : query);
    return this;
  }

  public SolrQueryBuilder should(String fieldName, String query,
      boolean escape) {
    buildInternal(fieldName, query, SHOULD, escape, false, false);
    return this;
  }

  public SolrQueryBuilder should(String fieldName, String start,
      boolean includeStart, String end, boolean includeEnd) {
    buildInternal(fieldName, start, includeStart, end, includeEnd, SHOULD);
    return this;
  }

  public SolrQueryBuilder shouldNested(String query) {
    buildInternal("_query_", query, SHOULD, true, true, false);
    return this;
  }

  /**
   * Delegates to buildQuery, so it can return null and can store the default parser name.
   */
  @Override
  public String toString() {
    return buildQuery();
  }

  /**
   * Bounds are escaped but the field name is written as given; a null field name leaves just the
   * bracketed range.
   */
  private void buildInternal(String fieldName, String start,
      boolean includeStart, String end, boolean includeEnd, String sign) {
    separate();

    _builder.append(sign);

    if (fieldName != null) {
      _builder.append(fieldName).append(FIELD_NAME_SEPARATOR);
    }
    _builder.append(includeStart ? OPEN_RANGE_INCLUSIVE
        : OPEN_RANGE_EXCLUSIVE);

    _builder.append(start == null ? RANGE_LIMITLESS
        : ClientUtils.escapeQueryChars(start));
    _builder.append(RANGE_SEPARATOR);
    _builder.append(end == null ? RANGE_LIMITLESS
        : ClientUtils.escapeQueryChars(end));
    _builder.append(includeEnd ? CLOSE_RANGE_INCLUSIVE
        : CLOSE_RANGE_EXCLUSIVE);
  }

  /**
   * Writes the sign, an optional field prefix and optional quotes, then the text either escaped or
   * wrapped in parentheses. When allMustNot is set, all of this sits inside a "+(...)" group.
   */
  private void buildInternal(String fieldName, String text, String sign,
      boolean escape, boolean quoted, boolean allMustNot) {
    // The null check comes before separate(), so a dropped clause leaves no stray space.
    if (text == null) {
      return;
    }

    separate();

    if (allMustNot) {
      _builder.append(MUST);
      _builder.append(OPEN);
    }

    _builder.append(sign);

    if (fieldName != null) {
      _builder.append(fieldName).append(FIELD_NAME_SEPARATOR);
    }

    if (quoted) {
      _builder.append(DOUBLE_QUOTE);
    }
    // When escape is false the text goes in raw, so any syntax in it reaches the parser unchanged.
    // The parentheses keep it together as one operand of the field and sign.
    _builder.append(escape ? ClientUtils.escapeQueryChars(text)
        : OPEN.concat(text).concat(CLOSE));

    if (quoted) {
      _builder.append(DOUBLE_QUOTE);
    }

    if (allMustNot) {
      _builder.append(CLOSE);
    }
  }

  /**
   * Puts a space before every clause and on both sides of each operator.
   */
  private void separate() {
    _builder.append(CLAUSE_SEPARATOR);
  }
}
