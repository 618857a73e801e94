// Stand-in for the Bing Spell Check v7 service that BingSpellCheckCommunicator calls (form
// POST of "text" to /bing/v7.0/spellcheck with the Ocp-Apim-Subscription-Key header). It checks the
// words of the text against a hunspell dictionary through the dk.dren.hunspell stand-in and answers
// with flaggedTokens (offset, token, UnknownToken, suggestions); a wrong key gets 401. Point the
// client at it with -Dtm3.bing.host=http://127.0.0.1:PORT.
// Run: java -cp $CP org.brarimex.stubs.bing.BingSpellStubServer PORT DICTIONARY_BASE_PATH KEY
package org.brarimex.stubs.bing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.dren.hunspell.Hunspell;

public class BingSpellStubServer {

    private static final Pattern WORD = Pattern.compile("[\\p{L}']+");

    private final HttpServer server;
    private final Hunspell.Dictionary dictionary;
    private final String key;

    public BingSpellStubServer(int port, String dictionaryBase, String key) throws IOException {
        this.dictionary = Hunspell.getInstance().getDictionary(dictionaryBase);
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bing/v7.0/spellcheck", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        int status = 200;
        if (!key.equals(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) {
            status = 401;
            answer = Map.of("errors", List.of(Map.of("moreDetails", "Access denied due to invalid subscription key.")));
        } else {
            String text = "";
            // Only the text field is read. The mkt and mode parameters, which Bing Spell Check v7
            // honours, are ignored, so every request is checked the same way.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("text=")) {
                    text = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            List<Object> flagged = new ArrayList<>();
            Matcher word = WORD.matcher(text);
            while (word.find()) {
                if (dictionary.misspelled(word.group())) {
                    List<Object> suggestions = new ArrayList<>();
                    for (String suggestion : dictionary.suggest(word.group())) {
                        suggestions.add(Map.of("suggestion", suggestion));
                    }
                    // Bing also flags repeated words as RepeatedToken and gives each suggestion a
                    // score. This stub flags only UnknownToken, and its suggestions carry no
                    // score.
                    flagged.add(Map.of("offset", word.start(), "token", word.group(), "type", "UnknownToken",
                            "suggestions", suggestions));
                }
            }
            answer = Map.of("_type", "SpellCheck", "flaggedTokens", flagged);
        }
        byte[] body = new ObjectMapper().writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().add("X-MSEdge-ClientID", "stand-in");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: BingSpellStubServer <port> <dictionary path without .dic> <key>");
            System.exit(1);
        }
        BingSpellStubServer server = new BingSpellStubServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Bing spell check stand-in on http://127.0.0.1:" + server.getPort());
    }
}
