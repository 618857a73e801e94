// Stand-in for the TM and glossary web API that the WFA connectors call: V1 (GET /wfa/wfo with
// cmd, key and arg, tab-separated text replies) and V2/V3 (JSON POST to /wfa/api) over one
// in-memory TM and glossary. It answers connect (22), disconnect (25), search (5, TM and term
// hits), concordance (15, 66), add and delete TU (10, 9) and term search, add and delete (51-53).
// A key must be connected first; a key that is not (or no longer) connected is refused: V2/V3 with
// the API's DISCONNECTED error, V1 with an HTTP error status (its parsers read no refusal text).
package org.brarimex.stubs.wfa;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.brarimex.stubs.gltm.GlStubServer;

public final class WfaStubServer implements Closeable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] TU_FIELDS = { "date", "userId", "source", "target", "attribute1", "attribute2",
            "attribute3", "attribute4" };

    private final HttpServer _server;
    private final Set<String> _keys;
    private final Set<String> _connected = new HashSet<>();
    private final String _source;
    private final String _target;
    private final List<Map<String, String>> _tus = new ArrayList<>();
    private final List<Map<String, String>> _terms = new ArrayList<>();
    private int _nextId = 1;

    /** Port 0 takes a free port; the keys are the ones the API accepts. */
    public WfaStubServer(int port, String source, String target, String... keys) throws IOException {
        _source = source;
        _target = target;
        _keys = Set.of(keys);
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/wfa/", this::handle);
        _server.start();
    }

    /** Usage: WfaStubServer port sourceLocale targetLocale key... */
    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: WfaStubServer <port> <source> <target> <key>...");
            System.exit(1);
        }
        WfaStubServer server = new WfaStubServer(Integer.parseInt(args[0]), args[1], args[2], java.util.Arrays.copyOfRange(args, 3, args.length));
        System.out.println("WFA stand-in on wfa://127.0.0.1:" + server.getPort() + "/anywhere?version=V2&wfakey=" + args[3]);
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    @Override
    public void close() {
        _server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        if (ex.getRequestURI().getPath().equals("/wfa/wfo")) {
            Map<String, String> p = new HashMap<>();
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            reply = v1(p.get("key"), Integer.parseInt(p.get("cmd")), p.getOrDefault("arg", ""), p);
            status = reply.equals("DISCONNECTED") ? 401 : 200;
        } else {
            JsonNode r = JSON.readTree(ex.getRequestBody());
            reply = v2(r.path("key").asText(), r.path("cmd").asInt(), r).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** V1: text replies; TUs and terms as tab-separated lines, TM hits before a '\r', term hits after it. */
    private String v1(String key, int cmd, String arg, Map<String, String> p) {
        String[] f = arg.split("\t", -1);
        if (cmd == 22 && _keys.contains(key)) {
            _connected.add(key);
            return "srclang=" + _source + "\ttrglang=" + _target + "\ttype=wfa\tglossary=on\ttmName=stand-in TM\t"
                    + "gloName=stand-in glossary\tuserID=" + key + "\tvltm=off\tcanWrite=on\tversion=1\t";
        }
        if (!_connected.contains(key)) {
            return "DISCONNECTED";
        }
        switch (cmd) {
        case 25:
            _connected.remove(key);
            return "[1.25.0.0]";
        case 5:
            String found = leverage(arg).stream().map(tu -> tu.get("score") + "\t" + line(tu)).collect(Collectors.joining("\n"))
                    + "\r" + terms(arg, true).stream().map(this::line).collect(Collectors.joining("\n"));
            return found.equals("\r") ? "000" : found;
        case 15:
        case 66:
            List<Map<String, String>> page = concordance(arg, p.get("pageOffset"), p.get("pageLength"));
            return page.isEmpty() ? "000" : page.stream().map(this::line).collect(Collectors.joining("\n"));
        case 10:
            return String.valueOf(add(_tus, TU_FIELDS, f[0], f[1], f[4], f[6], f[7], f[8], f[9], f[10]));
        case 9:
            return String.valueOf(_tus.removeIf(tu -> tu.get("source").equals(f[4]) && tu.get("target").equals(f[6])));
        case 51:
            return "\r" + terms(arg, false).stream().map(this::line).collect(Collectors.joining("\n"));
        case 52:
            return String.valueOf(add(_terms, new String[] { "source", "target", "comment", "F2" }, f[0], f[1], f[2], f[4]));
        case 53:
            return String.valueOf(_terms.removeIf(t -> t.get("source").equals(f[0]) && t.get("target").equals(f[1])));
        default:
            return "unknown command " + cmd;
        }
    }

    /** V2 and V3: JSON replies; an "API error" key carries a refusal. */
    private ObjectNode v2(String key, int cmd, JsonNode r) {
        ObjectNode out = JSON.createObjectNode();
        if (cmd == 22 && _keys.contains(key)) {
            _connected.add(key);
            for (String kind : new String[] { "tms", "glos" }) {
                ObjectNode connection = out.withArray("connections").addObject().put("error", "").put("wkgid", "1").put("userId", key);
                connection.putArray(kind).addObject().put("srcLang", _source).put("trgLang", _target)
                        .put("name", "stand-in " + kind).put("readonly", false);
            }
            return out;
        }
        if (!_connected.contains(key)) {
            return out.put("API error", "DISCONNECTED");
        }
        boolean done = true;
        switch (cmd) {
        case 25 -> _connected.remove(key);
        case 5 -> {
            leverage(r.path("segment").asText()).forEach(tu -> out.withArray("tus").add(JSON.valueToTree(tu)));
            terms(r.path("segment").asText(), true).forEach(t -> out.withArray("terms").add(JSON.valueToTree(t)));
        }
        case 15, 66 -> concordance(r.path("query").asText(), r.path("pageOffset").asText(null), r.path("pageLength").asText(null))
                .forEach(tu -> out.withArray("tus").add(JSON.valueToTree(tu)));
        case 10 -> add(_tus, TU_FIELDS, r.path("tuDate").asText(), r.path("userId").asText(), r.path("source").asText(),
                r.path("target").asText(), r.path("attribute1").asText(), r.path("attribute2").asText(),
                r.path("attribute3").asText(), r.path("attribute4").asText());
        case 9 -> done = _tus.removeIf(tu -> tu.get("tuId").equals(r.path("tuId").asText()));
        case 51 -> terms(r.path("query").asText(), false).forEach(t -> out.withArray("terms").add(JSON.valueToTree(t)));
        case 52 -> add(_terms, new String[] { "source", "target", "comment", "F2" }, r.path("source").asText(),
                r.path("target").asText(), r.path("comment").asText(), r.path("F2").asText());
        case 53 -> done = _terms.removeIf(t -> t.get("termId").equals(r.path("termId").asText()));
        default -> done = false;
        }
        return cmd == 5 || cmd == 15 || cmd == 66 || cmd == 51 ? out : out.put("success", done).put("error", done ? "" : "not done");
    }

    private boolean add(List<Map<String, String>> list, String[] names, String... values) {
        Map<String, String> entry = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            entry.put(names[i], values[i]);
        }
        String id = String.valueOf(_nextId++);
        entry.putAll(list == _tus ? Map.of("tmId", "1", "tuId", id) : Map.of("gloId", "1", "termId", id));
        return list.add(entry);
    }

    /** TUs whose source is at least 70% like the segment, best first, each with its score. */
    private List<Map<String, String>> leverage(String segment) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> tu : _tus) {
            int score = GlStubServer.similarity(segment, tu.get("source"));
            if (score >= 70) {
                Map<String, String> hit = new HashMap<>(tu);
                hit.put("score", String.valueOf(score));
                result.add(hit);
            }
        }
        result.sort(Comparator.comparingInt(hit -> -Integer.parseInt(hit.get("score"))));
        return result;
    }

    private List<Map<String, String>> concordance(String query, String offset, String length) {
        List<Map<String, String>> found = _tus.stream().filter(tu -> GlStubServer.matches(tu.get("source"), query, false)).toList();
        int from = offset == null ? 0 : Math.min(found.size(), Integer.parseInt(offset));
        return found.subList(from, length == null ? found.size() : Math.min(found.size(), from + Integer.parseInt(length)));
    }

    /** Terms whose source is a word of the text (inText), or contains the query. */
    private List<Map<String, String>> terms(String text, boolean inText) {
        return _terms.stream().filter(t -> inText ? GlStubServer.matches(text, t.get("source"), true)
                : t.get("source").toLowerCase().contains(text.toLowerCase())).toList();
    }

    /** A V1 TU line (date, user, repeats, languages and texts, attributes) or term line (source, target, comment, -, id). */
    private String line(Map<String, String> e) {
        return e.containsKey("tuId")
                ? String.join("\t", e.get("date"), e.get("userId"), "0", _source, e.get("source"), _target, e.get("target"),
                        e.get("attribute1"), e.get("attribute2"), e.get("attribute3"), e.get("attribute4"))
                : String.join("\t", e.get("source"), e.get("target"), e.get("comment"), "", e.get("F2"), "");
    }
}
