/*
 * Stand-in for the game's API server, which can't be had here: a small HTTP server on 127.0.0.1 at
 * a port chosen when it starts. A path answers with the status and body its caller put there (404
 * for any other path); a POST is answered with the JSON it sent. It counts the requests to each
 * path and records the X-MEET-* headers of the last one.
 */
package com.zennerel.pianopk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    private final HttpServer server;
    private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
    private final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Map<String, String>> headers = new ConcurrentHashMap<String, Map<String, String>>();

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** From now on, path answers with this status and body. */
    public void answer(String path, int status, String body) {
        statuses.put(path, status);
        bodies.put(path, body);
    }

    public int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    /** The X-MEET-* headers of the last request to path, by lower-case name. */
    public Map<String, String> headers(String path) {
        return headers.get(path);
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.put(path, hits(path) + 1);
        Map<String, String> meet = new TreeMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-meet-")) {
                meet.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
        }
        headers.put(path, meet);

        byte[] request = exchange.getRequestBody().readAllBytes();
        Integer status = statuses.get(path);
        String body;
        if (status == null) {
            status = 404;
            body = "not found";
        } else if ("POST".equals(exchange.getRequestMethod())) {
            body = new String(request, StandardCharsets.UTF_8);
        } else {
            body = bodies.get(path);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (status == 304) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
        }
        exchange.close();
    }
}
