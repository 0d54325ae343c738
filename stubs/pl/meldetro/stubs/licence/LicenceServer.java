package pl.meldetro.stubs.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the licence server, on loopback (127.0.0.1). It refuses every request (activation,
 * deactivation, purchase, prolongation) with 403 and grants nothing. It keeps the request bodies
 * it got, so a caller can see what was sent.
 *
 * Start: java -cp target/classes pl.meldetro.stubs.licence.LicenceServer [PORT] (18391, the
 * port of the setting licence_server_url, by default)
 */
public class LicenceServer {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    private void refuse(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        synchronized (requests) {
            requests.add(body.toString(StandardCharsets.UTF_8.name()));
        }
        byte[] answer = "refused".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(403, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** The bodies of the requests received so far. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18391;
        new LicenceServer(port);
        System.out.println("Licence server stand-in refusing every request on 127.0.0.1:" + port);
    }
}
