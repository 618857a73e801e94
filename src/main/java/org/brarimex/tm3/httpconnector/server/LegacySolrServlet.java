/*
 * Bridges SolrJ clients to the TM operations. doPost routes by path: connect turns the tm.*
 * parameters into a key, opens its operations and returns a ticket from KEYS. Later calls find
 * their operations again through that ticket, and core forwards them to the TM's own Solr client,
 * renaming the source and target fields on the way in and on the way out. Answers on the Solr
 * paths are javabin NamedLists, errors included, and the factory must be set in init before any
 * request.
 */
package org.brarimex.tm3.httpconnector.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.JavaBinUpdateRequestCodec;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException.ErrorCode;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.brarimex.foundation3.solr.model.client.BinaryUpdateRequest;
import org.brarimex.foundation3.solr.util.FieldUtils;
import org.brarimex.foundation3.solr.util.TextFormatter.FormatAction;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.commonlayer.util.ConnectionString.ConnectionStringContext;
import org.brarimex.tm3.httpconnector.resolver.impl.ResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.impl.TmsKeyResolver;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsException;
import org.brarimex.tm3.httpconnector.resolver.model.OperationsExceptionValue;
import org.brarimex.tm3.httpconnector.resolver.model.TmsKey;
import org.brarimex.tm3.httpconnector.servlet.ITmsOperationsFactory;
import org.brarimex.tm3.httpconnector.servlet.legacy.LegacyTmsServlet;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.SolrTmRequestAdapter;

/**
 * The server of the legacy TM connectors (tms/legacy), which speak Solr (SolrJ, javabin) to {@code <path>/service}:
 * {@code /connect} and {@code /disconnect} with tm.* parameters, then {@code /core/search} and {@code /core/update},
 * run here on the embedded core of the TM the ticket names. The legacy layout keeps source and target under
 * SOURCE_STRING_STORE and TARGET_STRING_STORE; the TM configset keeps them under SOURCE_&lt;locale&gt;_STRING_STORE_SORT
 * and derives the search fields in tmUpdateChain, so both are mapped. Other requests are the form protocol of
 * LegacyTmsServlet on the same paths.
 */
public class LegacySolrServlet extends LegacyTmsServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Turns keys into tickets at connect and tickets back into keys afterwards; one instance
     * serves every servlet instance.
     */
    private static final TmsKeyResolver KEYS = ResolverFactory.getInstance().getResolver(TmsKeyResolver.class, 9);

    /**
     * Legacy field names, which are always one side of a rename.
     */
    private static final String SOURCE = "SOURCE_STRING_STORE";

    private static final String TARGET = "TARGET_STRING_STORE";

    /**
     * Set once in init from the servlet context; null if the context has no such attribute.
     */
    private ITmsOperationsFactory _factory;

    @Override
    public void init() throws ServletException {
        super.init();
        // The operations factory must already be stored under this attribute name when the servlet
        // initializes.
        _factory = (ITmsOperationsFactory) getServletContext().getAttribute(ConnectionStringContext.TM.get(false));
    }

    /**
     * The form protocol reads the body of its /search itself, so only connect and disconnect are told apart by a
     * parameter: SolrJ always sends wt.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A request without path info counts as the empty path and goes to the form protocol.
        String path = StringUtils.defaultString(req.getPathInfo());
        // Examples: /core/search always stays here; /connect and /disconnect (which also ends with
        // connect) stay only with wt; /connect without wt and /search go to super.
        if (!path.startsWith("/core/") && (!path.endsWith("connect") || req.getParameter(CommonParams.WT) == null)) {
            super.doPost(req, resp);
            return;
        }
        // Copies the parameters into a map of their own so that set and add below can change them.
        ModifiableSolrParams params = new ModifiableSolrParams(new HashMap<>(req.getParameterMap()));
        NamedList<Object> result = new NamedList<>();
        try {
            if (path.equals("/connect")) {
                // This key is what KEYS turns into the ticket at the end of this branch.
                TmsKey key = TmsKey.newKey(params.get("tm.location"), params.get("tm.user"), params.get("tm.pass"));
                TmsHttpConnectionInfo info = new TmsHttpConnectionInfo();
                info.setComment(params.get("tm.comment"));
                ServerInfo server = _factory.getOperations(key).connect(info);
                // Every value is added as a String, booleans and the schema JSON included.
                result.add("exists", "true");
                result.add("tm.source", server.getSourceLocale().getCode());
                result.add("tm.target", server.getTargetLocale().getCode());
                result.add("tm.version", server.getVersion());
                result.add("tm.readonly", String.valueOf(server.isReadOnly()));
                result.add("tm.context", String.valueOf(server.isContextMode()));
                // A null schema is sent as the empty JSON object rather than left out.
                result.add("tm.attributes", server.getSchema() == null ? "{}"
                        : JSONObject.fromObject(server.getSchema()).toString());
                // The client must send this ticket back as tm.st on disconnect and on core calls.
                result.add("tm.key", KEYS.set(key, null));
            } else {
                // The cast requires the factory to hand out TmsOperations, whose connector core
                // needs; if the cast fails, the catch answers it as EXECUTION.
                TmsOperations ops = (TmsOperations) _factory.getOperations(KEYS.get(params.get("tm.st"), null));
                if (path.equals("/disconnect")) {
                    ops.disconnect();
                } else {
                    // Strips /core, so /core/search becomes the handler /search on the TM's
                    // collection.
                    result = core(ops, path.substring("/core".length()), params, req);
                }
            }
        } catch (Exception e) {
            // Only an OperationsException carries its own category; any other exception, a Solr or
            // cast failure for example, counts as EXECUTION.
            OperationsExceptionValue value = e instanceof OperationsException ? ((OperationsException) e).getValue()
                    : OperationsExceptionValue.EXECUTION;
            // AUTHENTICATION and AUTHORIZATION give 401; every other category gives 500.
            resp.setStatus(value == OperationsExceptionValue.AUTHENTICATION
                    || value == OperationsExceptionValue.AUTHORIZATION ? ErrorCode.UNAUTHORIZED.code
                            : ErrorCode.SERVER_ERROR.code);
            SimpleOrderedMap<Object> error = new SimpleOrderedMap<>();
            error.add("msg", e.getMessage());
            // The error replaces any partial result, so the client gets only error.msg.
            result = new NamedList<>();
            result.add("error", error);
        }
        resp.setContentType("application/octet-stream");
        // Success and error bodies alike go out in javabin, so SolrJ decodes both the same way.
        new JavaBinCodec().marshal(result, resp.getOutputStream());
    }

    /**
     * Updates go through tmUpdateChain with the TM's locales, the legacy session user as the chain's; searches
     * return the texts as added (the stored form turned back) under their legacy names.
     */
    private static NamedList<Object> core(TmsOperations ops, String handler, ModifiableSolrParams params,
            HttpServletRequest req) throws Exception {
        AbstractSolrTmConnector<?> tm = (AbstractSolrTmConnector<?>) ops.getConnector();
        SolrTmRequestAdapter adapter = tm.getAdapter();
        // With source code en-US this gives SOURCE_en-US_STRING_STORE_SORT, and likewise for the
        // target.
        String source = "SOURCE_" + adapter.getSourceLocale().getCode() + "_STRING_STORE_SORT";
        String target = "TARGET_" + adapter.getTargetLocale().getCode() + "_STRING_STORE_SORT";
        SolrClient client = tm.getClient().client();
        SolrRequest<?> request;
        if (handler.equals("/update")) {
            params.set("update.chain", "tmUpdateChain");
            params.set("tm.sloc", adapter.getSourceLocale().getCode());
            params.set("tm.tloc", adapter.getTargetLocale().getCode());
            // The chain's session user is whatever the client sent as tm.un.
            params.set("tm.su", params.get("tm.un"));
            UpdateRequest update = new BinaryUpdateRequest();
            // Unmarshalling streams the client's documents through the handler, so toTm rewrites
            // each one and adds it to update as it is read; the returned request is used only for
            // its deletes.
            UpdateRequest sent = new JavaBinUpdateRequestCodec().unmarshal(req.getInputStream(),
                    (doc, r, commitWithin, overwrite) -> update.add(toTm(doc, source, target)));
            // Deletes name no fields and are copied as they are; either list is null when the
            // client sent none.
            if (sent.getDeleteQuery() != null) {
                sent.getDeleteQuery().forEach(update::deleteByQuery);
            }
            if (sent.getDeleteById() != null) {
                sent.getDeleteById().forEach(update::deleteById);
            }
            // The changed params, with the chain and the locales, go out with the update.
            update.setParams(params);
            request = update;
        } else {
            // When the client limits the returned fields, the TM names of source and target are
            // added so that their texts come back for renaming.
            if (params.get(CommonParams.FL) != null) {
                params.add(CommonParams.FL, source, target);
            }
            request = new QueryRequest(params, SolrRequest.METHOD.POST);
        }
        // The client's handler path, e.g. /search or /update, is used as it is.
        request.setPath(handler);
        NamedList<Object> result = client.request(request, adapter.getCollection());
        // Only a document list under response is renamed; update answers and other shapes pass
        // through unchanged.
        if (result.get("response") instanceof SolrDocumentList) {
            for (SolrDocument doc : (SolrDocumentList) result.get("response")) {
                rename(doc, source, SOURCE);
                rename(doc, target, TARGET);
            }
        }
        return result;
    }

    /**
     * The chain takes the exact-match checksum of the source from SOURCE_WITHOUT_TAG_ID_RID_STRING; the legacy
     * client matches its source content, so that is what it gets.
     */
    private static SolrInputDocument toTm(SolrInputDocument doc, String source, String target) {
        // A document without one of the legacy fields keeps the other renamed and lacks that one.
        rename(doc, SOURCE, source);
        rename(doc, TARGET, target);
        Object text = doc.getFieldValue(source);
        if (text != null) {
            // An atomic update sends the field as a map such as {set=text}; only the set value is
            // taken, so any other operation sets the field to null.
            doc.setField("SOURCE_WITHOUT_TAG_ID_RID_STRING", text instanceof Map ? ((Map<?, ?>) text).get("set") : text);
        }
        return doc;
    }

    /**
     * Moves only the value to the new name, replacing any field already there; an absent field
     * changes nothing.
     */
    private static void rename(SolrInputDocument doc, String from, String to) {
        SolrInputField field = doc.removeField(from);
        if (field != null) {
            doc.setField(to, field.getValue());
        }
    }

    private static void rename(SolrDocument doc, String from, String to) {
        Object value = doc.remove(from);
        if (value != null) {
            // The stored value is formatted back to text before it goes under the legacy name; a
            // field the answer lacks leaves no legacy field either.
            doc.setField(to, FieldUtils.newTextFormatter().add(value.toString(), FormatAction.FORMAT).toText());
        }
    }
}
