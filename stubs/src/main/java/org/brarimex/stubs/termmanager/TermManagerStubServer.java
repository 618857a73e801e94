// Stand-in for the term-manager REST server that TermManagerSynchronizer pulls glossaries
// from: POST <base>/rest/login (form username, password; the answer text is the user id), GET
// rest/logout, rest/userProjects and rest/projectByShortcode (XML projects with ticket, shortCode
// and projectInfo/enabled) and rest/detailedExport (the entries changed after afterDate, as CSV
// lines or as a JSON header line and JSON lines, closed by a "0" line). It holds one user and
// in-memory projects whose entries are created, updated and deleted through its methods (the
// command line creates the first ones); each entry keeps its last operation (C, U, D) and date, so
// an export sends what changed since then.
package org.brarimex.stubs.termmanager;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TermManagerStubServer implements Closeable {

    private record Entry(String id, String source, String target, String definition, String user, long created,
            String operation, long changed) {
    }

    private record Project(String ticket, String shortCode, String source, String target,
            Map<String, Entry> entries) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer _server;
    private final String _user;
    private final String _password;
    private final Set<String> _sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Project> _projects = new LinkedHashMap<>();

    /** Port 0 takes a free port; only the given user and password log in. */
    public TermManagerStubServer(int port, String user, String password) throws IOException {
        _user = user;
        _password = password;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /** Each project argument may end with its entries, which get the ids 1, 2, ... */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: TermManagerStubServer <port> <user> <password> "
                    + "<shortCode>:<source>:<target>[:<term>=<translation>,...]...");
            System.exit(1);
        }
        TermManagerStubServer server = new TermManagerStubServer(Integer.parseInt(args[0]), args[1], args[2]);
        int id = 0;
        for (int i = 3; i < args.length; i++) {
            String[] p = args[i].split(":", 4);
            server.addProject(p[0], p[1], p[2]);
            for (String term : p.length > 3 ? p[3].split(",") : new String[0]) {
                server.putTerm(p[0], Integer.toString(++id), term.substring(0, term.indexOf('=')),
                        term.substring(term.indexOf('=') + 1), null);
            }
        }
        System.out.println("Term-manager stand-in on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    @Override
    public void close() {
        _server.stop(0);
    }

    public synchronized void addProject(String shortCode, String sourceLocale, String targetLocale) {
        _projects.put(shortCode, new Project("ticket-" + shortCode, shortCode, sourceLocale, targetLocale,
                new LinkedHashMap<>()));
    }

    /** Creates the entry, or updates it when the id exists. */
    public synchronized void putTerm(String shortCode, String id, String source, String target, String definition) {
        Entry old = _projects.get(shortCode).entries().get(id);
        long now = System.currentTimeMillis();
        _projects.get(shortCode).entries().put(id, new Entry(id, source, target, definition, _user,
                old == null ? now : old.created(), old == null ? "C" : "U", now));
    }

    public synchronized void deleteTerm(String shortCode, String id) {
        Entry old = _projects.get(shortCode).entries().get(id);
        _projects.get(shortCode).entries().put(id, new Entry(id, old.source(), old.target(), old.definition(),
                old.user(), old.created(), "D", System.currentTimeMillis()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String resource = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("login".equals(resource)) {
            params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!_user.equals(params.get("username")) || !_password.equals(params.get("password"))) {
                send(exchange, 401, "text/plain", "Wrong user name or password.");
                return;
            }
            String userId = UUID.randomUUID().toString();
            _sessions.add(userId);
            send(exchange, 200, "text/plain", userId);
        } else if (!_sessions.contains(String.valueOf(params.get("userId")))) {
            send(exchange, 401, "text/plain", "Not logged in.");
        } else if ("logout".equals(resource)) {
            _sessions.remove(params.get("userId"));
            send(exchange, 200, "text/plain", "");
        } else if ("userProjects".equals(resource)) {
            StringBuilder xml = new StringBuilder("<projects>");
            _projects.values().forEach(p -> xml.append(xml(p)));
            send(exchange, 200, "text/xml", xml.append("</projects>").toString());
        } else if ("projectByShortcode".equals(resource) && _projects.containsKey(params.get("projectShortcode"))) {
            send(exchange, 200, "text/xml", xml(_projects.get(params.get("projectShortcode"))));
        } else if ("detailedExport".equals(resource)) {
            send(exchange, 200, "text/plain", export(params));
        } else {
            send(exchange, 404, "text/plain", "Unknown resource or project.");
        }
    }

    private static String xml(Project p) {
        return "<project><ticket>" + p.ticket() + "</ticket><shortCode>" + p.shortCode()
                + "</shortCode><projectInfo><enabled>true</enabled></projectInfo></project>";
    }

    /**
     * The entries of the project with that ticket changed after afterDate, in the asked language
     * direction (swapped when it is the project's reverse; none for other locales).
     */
    private String export(Map<String, String> params) {
        boolean json = "JSON".equals(params.get("exportFormat"));
        StringBuilder out = new StringBuilder(json ? "{\"forbiddenTermsCount\":0}\n" : "");
        long after = Long.parseLong(params.get("afterDate"));
        for (Project p : _projects.values()) {
            boolean forward = p.source().equals(params.get("sourceLocale")) && p.target().equals(params.get("targetLocale"));
            boolean reverse = p.target().equals(params.get("sourceLocale")) && p.source().equals(params.get("targetLocale"));
            if (!p.ticket().equals(params.get("projectTicket")) || !(forward || reverse)) {
                continue;
            }
            for (Entry e : p.entries().values()) {
                if (e.changed() <= after) {
                    continue;
                }
                String source = forward ? e.source() : e.target();
                String target = forward ? e.target() : e.source();
                if (json) {
                    ObjectNode line = JSON.createObjectNode().put("ticket", e.id()).put("source", source)
                            .put("target", target).put("creationUser", e.user()).put("creationDate", e.created())
                            .put("operation", e.operation()).put("modificationUser", e.user())
                            .put("modificationDate", e.changed()).put("forbidden", false);
                    line.putArray("targetAttributes");
                    if (e.definition() != null) {
                        line.putArray("sourceAttributes").addObject().put("type", "definition").put("value", e.definition());
                    } else {
                        line.putArray("sourceAttributes");
                    }
                    out.append(line).append('\n');
                } else {
                    out.append(String.join(",", csv(e.id()), csv(source), csv(target), csv(e.definition()), csv(e.user()),
                            Long.toString(e.created()), e.operation(), csv(e.user()), Long.toString(e.changed())))
                            .append('\n');
                }
            }
        }
        return out.append("0\n").toString();
    }

    private static String csv(String field) {
        return field == null ? "" : '"' + field.replace("\"", "\"\"") + '"';
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
