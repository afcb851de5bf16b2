// Stand-in for the podcast's web host and the live stream's server: a small local web host on 127.0.0.1.
package com.ralsator.sourateyasinsudais;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves the sample files of stubs/webhost/ (relative to the project root): /podcast/feed.xml
 * (an RSS feed of three episodes), /podcast/episode1..3.wav, /audio/remote.wav, the live stream
 * /stream/ (a short sound) and its SHOUTcast v1 status page /stream/7.html, and 404 for anything
 * else. Its port comes from the system property webhost.port (default 8089); the feed's links
 * name that port.
 */
public class WebHost {

    private static WebHost running;

    private final HttpServer server;

    private WebHost(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the host once and returns it.
     */
    public static synchronized WebHost start() throws IOException {
        if (running == null) {
            final int port = Integer.getInteger("webhost.port", 8089);
            final File root = new File("stubs/webhost");
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    if (path.equals("/stream") || path.equals("/stream/")) {
                        path = "/audio/remote.wav";
                    }
                    File file = new File(root, path);
                    byte[] body;
                    int status = 200;
                    if (file.isFile()) {
                        body = Files.readAllBytes(file.toPath());
                        if (path.endsWith(".xml")) {
                            body = new String(body, StandardCharsets.UTF_8)
                                    .replace("127.0.0.1:8089", "127.0.0.1:" + port)
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml"
                                : path.endsWith(".wav") ? "audio/wav" : "text/html");
                    } else {
                        status = 404;
                        body = "Not found".getBytes(StandardCharsets.UTF_8);
                    }
                    exchange.sendResponseHeaders(status, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            server.start();
            running = new WebHost(server);
        }
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        synchronized (WebHost.class) {
            server.stop(0);
            running = null;
        }
    }
}
