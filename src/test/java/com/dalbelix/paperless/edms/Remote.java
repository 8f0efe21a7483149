/*
 * Runs a JDK HttpServer on a free loopback port that sends every path to handle. handle stores the
 * method, URI, headers and body of the last request in plain fields. It answers with the current
 * status and reply, plus a fixed Set-Cookie. Tests set reply and status beforehand and read the
 * recorded fields afterwards.
 */
package com.dalbelix.paperless.edms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 테스트용 원격 서버: 마지막 요청을 기록하고 reply 를 돌려준다
 */
class Remote implements HttpHandler {

    String reply = "RTN_OK";
    int status = 200;
    String method = null;
    String uri = null;
    Headers headers = null;
    String body = null;
    private final HttpServer server;

    Remote() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    /**
     * Collects every byte before decoding as UTF-8, so a multibyte character split across
     * 1024-byte reads stays whole.
     */
    static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), "utf-8");
    }

    public void handle(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        // The request URI holds only the path and raw query, not the host, so tests compare
        // against strings like /path?q=1.
        uri = exchange.getRequestURI().toString();
        headers = exchange.getRequestHeaders();
        body = readAll(exchange.getRequestBody());
        byte[] bytes = reply.getBytes("utf-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.getResponseHeaders().set("Set-Cookie", "sid=remote; Path=/");
        // The length is the UTF-8 byte count, not the character count, which differs for Korean
        // replies.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
