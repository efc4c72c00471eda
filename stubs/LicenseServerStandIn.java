// STAND-IN: a licence server for the installer's tests and tries. It is not the maker's licence
// server and grants nothing: every activation request is refused with HTTP 403.
// Start: java stubs/LicenseServerStandIn.java [port]   (default 8089, on 127.0.0.1)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "Activation refused: this licence server grants no licences.".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence-server stand-in refusing every activation on http://127.0.0.1:" + port + "/");
    }
}
