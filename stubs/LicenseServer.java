/*
 * Stand-in for the licence server, which can't be had here. It listens on 127.0.0.1 on the port
 * given as its argument and refuses every key with HTTP 403.
 * Start: java stubs/LicenseServer.java PORT
 */
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }
}
