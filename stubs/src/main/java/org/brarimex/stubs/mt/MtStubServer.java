// Stand-in for the machine translation services that the MT connectors call: DeepL, Google premium (and the
// V2 REST API of the translator library stand-in), Google free, Microsoft (token, languages,
// translate; Azure key or client credentials), Systran, WorldLingo, BabelFish and a custom MT
// endpoint. One loopback HTTP server answers each service's paths in that service's format and
// translates word by word from the table it is given; the connectors reach it through the system
// property tm3.mt.host (Systran through its gateway, custom MT through its URL).
package org.brarimex.stubs.mt;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MtStubServer implements Closeable {
    /** Languages every service lists; any pair of them is a supported direction. */
    public static final List<String> LANGUAGES = List.of("de", "en", "es", "fr", "it", "nl", "pt");

    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"[^\r\n]*\r\n(?:[^\r\n]+\r\n)*\r\n(.*)\r\n$",
            Pattern.DOTALL);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer _server;
    private final String _key;
    private final String _token;
    private final Map<String, String> _words = new HashMap<>();

    /** Port 0 takes a free port. Every service accepts only the given key (password, secret). */
    public MtStubServer(int port, String key, Map<String, String> words) throws IOException {
        _key = key;
        _token = "token-" + Integer.toHexString(key.hashCode());
        words.forEach((source, target) -> _words.put(source.toLowerCase(), target));
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /** Usage: MtStubServer port key word=translation... (then -Dtm3.mt.host=http://127.0.0.1:port) */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: MtStubServer <port> <key> <word=translation>...");
            System.exit(1);
        }
        Map<String, String> words = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            words.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.out.println("MT stand-in on http://127.0.0.1:" + new MtStubServer(Integer.parseInt(args[0]), args[1], words).getPort());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    @Override
    public void close() {
        _server.stop(0);
    }

    /** Each word found in the table is replaced (a capital first letter is kept); the rest stays. */
    public String translate(String text) {
        Matcher m = WORD.matcher(text);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String word = m.group();
            String t = _words.getOrDefault(word.toLowerCase(), word);
            if (Character.isUpperCase(word.charAt(0))) {
                t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
            }
            m.appendReplacement(result, Matcher.quoteReplacement(t));
        }
        return m.appendTail(result).toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, List<String>> p = params(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
        if (type.startsWith("application/x-www-form-urlencoded")) {
            params(body, p);
        } else if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), p);
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        boolean keyOk = _key.equals(first(p, "key"));
        ObjectNode out = JSON.createObjectNode();
        String text = null;
        int status = 200;
        switch (path) {
        case "/v2/languages": // DeepL
        case "/v2/translate":
            if (!auth.equals("DeepL-Auth-Key " + _key)) {
                status = 403;
            } else if (path.endsWith("languages")) {
                ArrayNode list = JSON.createArrayNode();
                LANGUAGES.forEach(l -> list.addObject().put("language", l.toUpperCase()));
                text = list.toString();
            } else {
                p.getOrDefault("text", List.of()).forEach(
                        s -> out.withArray("translations").addObject().put("text", translate(s)));
            }
            break;
        case "/language/translate/v2/languages": // Google premium and the V2 library
        case "/language/translate/v2":
            if (!keyOk) {
                status = 400;
                out.putObject("error").put("code", 400).put("message", "API key not valid");
            } else if (path.endsWith("languages")) {
                LANGUAGES.forEach(l -> out.with("data").withArray("languages").addObject().put("language", l));
            } else {
                ArrayNode list = out.with("data").withArray("translations");
                p.getOrDefault("q", List.of()).forEach(s -> list.addObject().put("translatedText", translate(s)));
            }
            break;
        case "/sts/v1.0/issueToken": // Microsoft, Azure key
            status = _key.equals(ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key")) ? 200 : 401;
            text = status == 200 ? _token : "";
            break;
        case "/v2/OAuth2-13": // Microsoft, client id and secret
            if (_key.equals(first(p, "client_secret"))) {
                out.put("access_token", _token).put("expires_in", 600);
            } else {
                out.put("error", "invalid_client").put("error_description", "bad client secret");
            }
            break;
        case "/languages": // Microsoft
        case "/translate":
            if (!auth.endsWith(_token)) {
                status = 401;
            } else if (path.equals("/languages")) {
                LANGUAGES.forEach(l -> out.with("translation").putObject(l).put("name", l));
            } else {
                ArrayNode list = JSON.createArrayNode();
                for (JsonNode item : JSON.readTree(body)) {
                    list.addObject().putArray("translations").addObject().put("text", translate(item.path("Text").asText()))
                            .put("to", first(p, "to"));
                }
                text = list.toString();
            }
            break;
        case "/translation/supportedLanguages": // Systran
        case "/translation/text/translate":
            if (!keyOk) {
                status = 401;
            } else if (path.endsWith("Languages")) {
                LANGUAGES.forEach(s -> LANGUAGES.forEach(t -> out.withArray("languagePairs").addObject().put("source", s).put("target", t)));
            } else {
                p.getOrDefault("input", List.of()).forEach(s -> out.withArray("outputs").addObject().put("output", translate(s)));
            }
            break;
        case "/translate_txt": // BabelFish: the direction list, or the result page
            text = ex.getRequestMethod().equals("GET") ? select(true)
                    : "<div id=\"result\"><div style=\"padding:0.6em;\">" + translate(first(p, "trtext")) + "</div></div>";
            break;
        case "/": // Google free: the language page
            text = "<div id=\"gt-lang-tgt\">" + select(false) + "</div>";
            break;
        case "/translate_f": // Google free: the uploaded HTML file comes back translated
            text = "<html><body><iframe></iframe>"
                    + translate(first(p, "file").replaceAll("^<html><body>|</body></html>$", "")) + "</body></html>";
            break;
        case "/custom/json": // custom MT, reply under a JSON key (or an error key)
            if (keyOk) {
                out.with("data").withArray("translations").addObject().put("translatedText", translate(first(p, "q")));
            } else {
                out.put("error", "invalid key");
            }
            break;
        case "/custom/text": // custom MT, the raw body is the translation
            status = keyOk ? 200 : 403;
            text = keyOk ? translate(first(p, "q")) : "invalid key";
            break;
        default: // WorldLingo: /<service id>/api, the error code on the first line
            if (!path.endsWith("/api")) {
                status = 404;
                text = "";
            } else {
                text = _key.equals(first(p, "wl_password")) ? "0\n" + translate(first(p, "wl_data")) : "26\n";
            }
        }
        byte[] reply = (text != null ? text : out.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (text != null ? "text/html" : "application/json") + "; charset=UTF-8");
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    /** An HTML select listing every direction ("en_fr") or every language. */
    private static String select(boolean directions) {
        StringBuilder html = new StringBuilder("<select name=\"lp\">");
        for (String s : LANGUAGES) {
            for (String t : directions ? LANGUAGES : List.of("")) {
                html.append("<option value=\"").append(s).append(t.isEmpty() ? "" : "_" + t).append("\">x</option>");
            }
        }
        return html.append("</select>").toString();
    }

    private static Map<String, List<String>> params(String query, Map<String, List<String>> map) {
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.computeIfAbsent(name, k -> new ArrayList<>())
                        .add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void multipart(String body, String boundary, Map<String, List<String>> map) {
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            Matcher m = PART.matcher(part);
            if (m.find()) {
                map.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(m.group(2));
            }
        }
    }

    private static String first(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null ? "" : values.get(0);
    }
}
