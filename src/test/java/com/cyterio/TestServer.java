/*
 * Starts an HTTP server on a free loopback port and handles requests on a cached thread pool, so a
 * held /slow response does not block other requests. Every 200 response declares the full length
 * and sends its first half at once, flushed, so the client already has a partial body.
 */
package com.cyterio;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves BODY for any path on 127.0.0.1, 404 for a path under /missing; a path under /slow sends
 * its first half and holds the rest until release is counted down.
 */
class TestServer implements AutoCloseable {
    static final byte[] BODY = new byte[20000];
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws Exception {
        // Each byte is its index mod 256, so a saved copy can be compared byte for byte; every
        // instance refills the shared static array with the same values.
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream body = exchange.getResponseBody();
                body.write(BODY, 0, BODY.length / 2);
                body.flush();
                try {
                    // Waits at most 20 seconds and then writes the rest anyway; an interrupt also
                    // falls through and finishes the body.
                    if (path.startsWith("/slow")) release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                body.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
