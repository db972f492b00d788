/*
 * Stand-in for the platform's spare-domain server, which can't be had here: a loopback HTTP server
 * that answers getdomain.php with <dlist dmname="..."/> from the channel-to-domain table it is given,
 * and an empty body for an unknown channel. Runs point http.proxyHost/http.proxyPort at it.
 */
package com.zaltaro.tny.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class SpareDomainServer implements AutoCloseable {
    private final HttpServer server;

    public SpareDomainServer(Map<String, String> domains) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getdomain.php", exchange -> {
            String domain = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("chid=")) {
                    domain = domains.get(URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8));
                }
            }
            byte[] body = domain == null ? new byte[0]
                    : ("<dlist dmname=\"" + domain + "\"/>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
