/*
 * Keeps a content type and body per path in concurrent maps, because the handler runs on the
 * server's threads while a test may still add paths. start binds an ephemeral loopback port and
 * points the JVM's http.proxyHost and http.proxyPort at it, so plain-http requests are answered
 * here. stop halts the server but leaves the proxy properties set, so later requests go to the
 * closed port and fail.
 */
package com.GalbeNia.ViralSong.Free2018;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: an HTTP server on loopback that the JVM uses as its HTTP proxy, so the app's
 * http://example.com/... addresses are served from here. Paths not served answer 404.
 */
public class LoopbackServer {
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private HttpServer server;

    public LoopbackServer serve(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    public LoopbackServer start() throws IOException {
        // Port 0 asks for any free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // getPath drops the query string, so "/a?x=1" is served as "/a".
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Only the http proxy is set, so https requests do not come here.
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
