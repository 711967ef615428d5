/*
 * Stand-in for the home router behind http://wifi.cmcc/, a device these machines lack.
 * A small HTTP server on 127.0.0.1 and an ephemeral port, reached as the JVM's HTTP
 * proxy (http.proxyHost/http.proxyPort). It answers http://wifi.cmcc/ with 200 and a
 * short page when the User-Agent ends with the Basic credentials of the login it was
 * started with, followed by ";", and with 401 otherwise.
 */
package router;

import com.squareup.okhttp.Credentials;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RouterStandIn {

    private final HttpServer server;

    public RouterStandIn(String name, String password) throws IOException {
        final String credentials = Credentials.basic(name, password) + ";";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] page = "<html><body>wifi.cmcc</body></html>".getBytes(StandardCharsets.UTF_8);
            if (!"wifi.cmcc".equals(host)) {
                exchange.sendResponseHeaders(404, -1);
            } else if (userAgent != null && userAgent.endsWith(credentials)) {
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                exchange.sendResponseHeaders(401, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
