package kd.bos.stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the replacement servers: an HTTP server bound to 127.0.0.1 on a free port. Each route reads
 * the request and answers with a body; the caller writes url() into the configuration the module reads.
 */
public class ReplacementServer implements AutoCloseable {
    private final HttpServer server;

    public ReplacementServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.start();
    }

    /** http://127.0.0.1:port, with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers requests under the path with the handler's text (content type as given). */
    public void route(String path, String contentType, Function<Request, String> handler) {
        server.createContext(path, exchange -> {
            try {
                Request request = new Request(exchange);
                byte[] body = handler.apply(request).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Failure e) {
                byte[] body = e.body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", contentType);
                exchange.sendResponseHeaders(e.status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (RuntimeException e) {
                byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    /** Answers requests under the path with raw bytes, or 404 when the handler has none. */
    public void routeBytes(String path, String contentType, Function<Request, byte[]> handler) {
        server.createContext(path, exchange -> {
            byte[] body = handler.apply(new Request(exchange));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Thrown by a route's handler to answer with that HTTP status and body (a SOAP fault, say). */
    public static class Failure extends RuntimeException {
        public final int status;
        public final String body;

        public Failure(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    /** One request: its path, query, Cookie header and body text. */
    public static class Request {
        public final String path;
        public final String query;
        public final String cookie;
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.cookie = exchange.getRequestHeaders().getFirst("Cookie");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
            }
            this.body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }

        /** A query parameter, URL-decoded, or null. */
        public String param(String name) {
            return field(query, name);
        }

        /** A field of the form-encoded body, URL-decoded, or null. */
        public String bodyParam(String name) {
            return field(body, name);
        }

        private static String field(String encoded, String name) {
            if (encoded == null) {
                return null;
            }
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    try {
                        return java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return null;
        }
    }
}
