package com.vs98.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the update server that UpdateManager asks, http://updates.example:8080 (the run
 * points the name at this machine: stubs/hosts through -Djdk.net.hosts.file). On loopback port
 * 8080 it serves the version JSON at /app/appup/smart (verCode as a string, verName, url,
 * detail-cn, detail-en) and at /app/sv_update.apk a package that is not an Android package, so it
 * is never signed like the app. A silent server takes requests and never answers.
 * Standalone: java com.vs98.stubs.UpdateServer [verCode [verName]] (defaults 2 and 1.0.1).
 */
public class UpdateServer {
    public static final int PORT = 8080;
    public static final String DETAIL_CN = "修复问题";
    public static final String DETAIL_EN = "Bug fixes";
    /** Size of the served package, enough for many 512-byte reads. */
    public static final int PACKAGE_SIZE = 20000;

    private final HttpServer server;
    private final CountDownLatch stopped = new CountDownLatch(1);

    private UpdateServer(final int verCode, final String verName, final boolean silent) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/app/appup/smart", exchange -> {
            if (silent) {
                try {
                    stopped.await();
                } catch (InterruptedException ignored) {
                }
                exchange.close();
                return;
            }
            String json = "{\"verCode\":\"" + verCode + "\",\"verName\":\"" + verName + "\","
                    + "\"url\":\"http://updates.example:" + PORT + "/app/sv_update.apk\","
                    + "\"detail-cn\":\"" + DETAIL_CN + "\",\"detail-en\":\"" + DETAIL_EN + "\"}";
            send(exchange, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app/sv_update.apk", exchange -> {
            byte[] body = new byte[PACKAGE_SIZE];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) i;
            }
            send(exchange, body);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves version verCode (verName) until stop(). */
    public static UpdateServer start(int verCode, String verName) throws IOException {
        return new UpdateServer(verCode, verName, false);
    }

    /** A server that takes the version request and never answers it. */
    public static UpdateServer startSilent() throws IOException {
        return new UpdateServer(0, "", true);
    }

    public void stop() {
        stopped.countDown();
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int verCode = args.length > 0 ? Integer.parseInt(args[0]) : 2;
        String verName = args.length > 1 ? args[1] : "1.0.1";
        start(verCode, verName);
        System.out.println("update server on 127.0.0.1:" + PORT + ", version " + verCode + " (" + verName + ")");
    }
}
