/*
 * Wraps a SolrJ query so that its parameters and a ready-made QueryRequest travel together. Every
 * constructor ends up calling init, which builds the internal request around this object, sets the
 * default "/search" path and falls back to a match-all query when none was given. The fluent
 * setters return this so calls can be chained. Collection, route and "hdt.fl" values go through
 * ParamUtil's comma-separated helpers. The request path lives only on the internal request and
 * never in the query parameters.
 */
package org.brarimex.foundation3.solr.model.client;

import java.util.Collection;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;

public class SearchRequest extends SolrQuery {

    private static final long serialVersionUID = -8679906529590679480L;

    /**
     * Built by init with this query as its parameters and POST as its method; it holds the request
     * path and makes the client return a SearchResponse.
     */
    private final QueryRequest _internal;

    public SearchRequest() {
        // init must run after the SolrQuery constructor, so every other constructor either chains
        // here or calls init itself; the final field is assigned exactly once on each path.
        _internal = init();
    }

    public SearchRequest(String collection) {
        this();

        setCollection(collection);
    }

    public SearchRequest(String collection, String q) {
        // super(q) sets the query before init runs, so init applies its "*:*" default only when q
        // is null.
        super(q);

        _internal = init();

        setCollection(collection);
    }

    public SearchRequest(String collection, String q, int start, int rows) {
        this(collection, q);

        setRows(rows);
        setStart(start);
    }

    public SearchRequest(String collection, String path, String q, int start, int rows) {
        this(collection, q);

        // Replaces the "/search" default that init set on the internal request.
        setPath(path);
        setRows(rows);
        setStart(start);
    }

    /**
     * Appends through ParamUtil rather than replacing, unlike setCollection, which overwrites
     * every earlier collection value.
     */
    public SearchRequest addCollection(String collections) {
        ParamUtil.addCommaSeparated(this, "collection", collections);

        return this;
    }

    public SearchRequest addHistoryField(String field) {
        ParamUtil.addCommaSeparated(this, "hdt.fl", field);

        return this;
    }

    public SearchRequest addId(String ids) {
        // Uses plain add, so each call adds another separate "ids" value instead of joining them
        // into one comma-separated value.
        add("ids", ids);

        return this;
    }

    public SearchRequest addRoute(String routes) {
        ParamUtil.addCommaSeparated(this, "_route_", routes);

        return this;
    }

    public SearchRequest disableGrouping() {
        // Removes the parameter entirely rather than setting it to false, so the server default
        // applies.
        remove("group");

        return this;
    }

    public SearchRequest disableMainGrouping() {
        remove("group.main");

        return this;
    }

    public SearchRequest enableGrouping() {
        set("group", true);

        return this;
    }

    public SearchRequest enableMainGrouping() {
        setParam("group.main", true);

        return this;
    }

    public String getCollection() {
        return get("collection");
    }

    public String getHistoryFields() {
        return get("hdt.fl");
    }

    public QueryRequest getInternal() {
        return _internal;
    }

    /**
     * Read from the internal request, not from the parameters, so toString is the only place the
     * path shows up next to them.
     */
    public String getPath() {
        return _internal.getPath();
    }

    public String getRoute() {
        return get("_route_");
    }

    public SearchRequest removeHistoryFields() {
        remove("hdt.fl");

        return this;
    }

    public SearchRequest setCollection(String collection) {
        set("collection", new String[] { collection });

        return this;
    }

    public SearchRequest setCollections(Collection<String> collections) {
        ParamUtil.setCommaSeparated(this, "collection", collections);

        return this;
    }

    public SearchRequest setCollections(String... collections) {
        ParamUtil.setCommaSeparated(this, "collection", collections);

        return this;
    }
    
    public SearchRequest setDefaultGetPath() {
        _internal.setPath("/get");

        return this;
    }

    public SearchRequest setDefaultSearchPath() {
        _internal.setPath("/search");

        return this;
    }

    public SearchRequest setGroupField(String field) {
        set("group.field", new String[] { field });

        return this;
    }

    public SearchRequest setGroupLimit(int limit) {
        set("group.limit", limit);

        return this;
    }

    public SearchRequest setHistoryFields(Collection<String> fields) {
        ParamUtil.setCommaSeparated(this, "hdt.fl", fields);

        return this;
    }

    public SearchRequest setHistoryFields(String... fields) {
        ParamUtil.setCommaSeparated(this, "hdt.fl", fields);

        return this;
    }

    public SearchRequest setId(String id) {
        set("ids", new String[] { id });

        return this;
    }

    public SearchRequest setIds(Collection<String> ids) {
        // A null or empty collection removes "ids" so no empty value is sent; for example,
        // setId("a") followed by setIds(emptyList) leaves no ids at all.
        if (ids != null && ids.size() > 0) {
            set("ids", ids.toArray(new String[ids.size()]));
        } else {
            remove("ids");
        }

        return this;
    }

    public SearchRequest setIds(String[] ids) {
        set("ids", ids);

        return this;
    }

    public SearchRequest setPath(String path) {
        _internal.setPath(path);

        return this;
    }

    public SearchRequest setRoute(String route) {
        set("_route_", new String[] { route });

        return this;
    }

    public SearchRequest setRoutes(Collection<String> routes) {
        ParamUtil.setCommaSeparated(this, "_route_", routes);

        return this;
    }

    public SearchRequest setRoutes(String... routes) {
        ParamUtil.setCommaSeparated(this, "_route_", routes);

        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Prints the path on its own first line, then SolrQuery's rendering of the parameters.
        builder.append(getPath()).append('\n').append(super.toString());

        return builder.toString();
    }

    private QueryRequest init() {
        // The anonymous subclass overrides createResponse, so a client executing this request gets
        // a SearchResponse with the bean and history helpers instead of a plain QueryResponse.
        QueryRequest req = new QueryRequest(this, SolrRequest.METHOD.POST) {
            @Override
            protected QueryResponse createResponse(SolrClient client) {
                return new SearchResponse();
            }
        };

        req.setPath("/search");

        // Match all documents unless a query was given
        if (getQuery() == null) {
            setQuery("*:*");
        }

        return req;
    }
}
