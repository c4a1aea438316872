/*
 * Stand-in for the app's version server, which can't be had here: it answers GET /api/version with
 * the JSON in the file it is given at start. Run: java stubs/VersionServer.java PORT FILE
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class VersionServer {

    public static HttpServer start(int port, String file) throws Exception {
        byte[] json = Files.readAllBytes(Paths.get(file));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/version", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/api/version");
    }
}
