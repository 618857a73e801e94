/*
 * Runs StreamingExecutor and HttpExecutor against one in-process HttpServer and one client from
 * HttpClientFactory. Both are built once for the class and closed after all tests. A streaming
 * command carries a TextCodec that writes the request body and reads the reply, so one round trip
 * proves both directions and that headers travel each way. Failures are told apart by the type of
 * the HttpClientExecutionException.
 */
package org.brarimex.foundation3.httpclient.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.brarimex.foundation3.httpclient.IHeaderProvider;
import org.brarimex.foundation3.httpclient.IStreamingCodec;
import org.brarimex.foundation3.httpclient.model.CodecException;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionException;
import org.brarimex.foundation3.httpclient.model.HttpClientExecutionExceptionType;
import org.brarimex.foundation3.httpclient.model.StreamingCommand;
import org.brarimex.foundation3.httpclient.model.UrlEncodedFormPostRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Both executors against a loopback server: /echo answers the request body upper-cased with the
 * request's content type and an "x-seen" header holding the request's "x-in" header; /json answers
 * with another content type; /missing answers 404.
 */
class HttpExecutorsTest {

    private static HttpServer _server;
    private static CloseableHttpClient _client;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which uri() reads back from the server.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8).toUpperCase();
            // /json always answers application/json. Elsewhere the request's type is echoed, and a
            // missing header becomes the text "null" through String.valueOf.
            String type = path.equals("/json") ? "application/json"
                    : String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("x-seen", String.valueOf(ex.getRequestHeaders().getFirst("x-in")));
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // A 404 still carries a body, and its exact length is declared before writing.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        _server.start();
        _client = HttpClientFactory.getInstance().createHttpClient(null);
    }

    @AfterAll
    static void stop() throws IOException {
        _client.close();
        _server.stop(0);
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + _server.getAddress().getPort() + path);
    }

    /** Writes "text" and keeps what it reads, with the x-seen response header. */
    private static class TextCodec implements IStreamingCodec {
        String _read;
        String _seen;
        /**
         * Set to make readFrom throw before reading anything, to reach the codec failure path.
         */
        boolean _failRead;

        @Override
        public ContentType contentType() {
            // /echo returns this type unchanged, while /json returns another one, which the
            // streaming executor reports as ENCODING.
            return ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8);
        }

        @Override
        public void readFrom(Reader reader, IHeaderProvider headerProvider) throws CodecException {
            if (_failRead) {
                throw new CodecException("bad", null);
            }
            try {
                _read = IOUtils.toString(reader);
            } catch (IOException e) {
                throw new CodecException("io", e);
            }
            _seen = headerProvider.getHeader("x-seen");
        }

        @Override
        public void writeTo(Writer writer, IHeaderProvider headerProvider) throws CodecException {
            try {
                // The request's x-in header is v1, so the body is "text v1", and the server sends
                // back "TEXT V1".
                writer.write("text " + headerProvider.getHeader("x-in"));
            } catch (IOException e) {
                throw new CodecException("io", e);
            }
        }
    }

    /**
     * Each command sends header x-in=v1, which the codec writes into the body and the server
     * copies into x-seen.
     */
    private static StreamingCommand<TextCodec> command(String path) {
        StreamingCommand<TextCodec> cmd = new StreamingCommand<>();
        cmd.setUri(uri(path));
        cmd.setCodec(new TextCodec());
        Map<String, String> headers = new HashMap<>();
        headers.put("x-in", "v1");
        cmd.setHeaders(headers);
        return cmd;
    }

    private static HttpClientExecutionExceptionType failure(String path, boolean failRead) {
        StreamingCommand<TextCodec> cmd = command(path);
        cmd.getCodec()._failRead = failRead;
        // Returns the failure type, so each path can be checked with one line.
        return assertThrows(HttpClientExecutionException.class, () -> new StreamingExecutor(_client).execute(cmd))
                .getType();
    }

    @Test
    void streamingRoundTripAndFailures() {
        StreamingCommand<TextCodec> cmd = command("/echo");
        new StreamingExecutor(_client).execute(cmd);
        assertEquals("TEXT V1", cmd.getCodec()._read);
        // readFrom sees the response headers, where x-seen holds the v1 sent as x-in.
        assertEquals("v1", cmd.getCodec()._seen);

        // 404 gives STATUS, a reply type other than the codec's gives ENCODING, and a throwing
        // codec gives CODEC.
        assertEquals(HttpClientExecutionExceptionType.STATUS, failure("/missing", false));
        assertEquals(HttpClientExecutionExceptionType.ENCODING, failure("/json", false));
        assertEquals(HttpClientExecutionExceptionType.CODEC, failure("/echo", true));
    }

    @Test
    void formPostParsesBodyAndReportsStatus() {
        HttpExecutor executor = new HttpExecutor(_client);
        UrlEncodedFormPostRequest req = new UrlEncodedFormPostRequest(uri("/echo?a=1&b=x%20y").toString());
        // The query parameters are sent as a form body: a=1&b=x%20y becomes a=1&b=x+y, which the
        // server upper-cases. The identity handler returns that text unchanged.
        assertEquals("A=1&B=X+Y", executor.execute(req, response -> response));

        HttpClientExecutionException e = assertThrows(HttpClientExecutionException.class,
                () -> executor.execute(new UrlEncodedFormPostRequest(uri("/missing").toString()), r -> r));
        assertEquals(HttpClientExecutionExceptionType.STATUS, e.getType());
    }
}
