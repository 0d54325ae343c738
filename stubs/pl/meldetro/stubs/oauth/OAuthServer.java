package pl.meldetro.stubs.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in: an OAuth 2.0 sign-in (consent) server, on loopback (127.0.0.1). GET /o/oauth2/auth
 * answers a consent page with the fields the set-up's script fills in (Email, Passwd) and its
 * signIn button; the page's form comes back to the same address with Email, and that request is
 * redirected to the redirect_uri with a new code. It checks no password and issues no access token.
 *
 * Start: java -cp target/classes pl.meldetro.stubs.oauth.OAuthServer [PORT] (8089 by default)
 */
public class OAuthServer {

    private final HttpServer server;

    public OAuthServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String redirect = query.get("redirect_uri");
        if (redirect != null && query.containsKey("Email")) {
            exchange.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?")
                    + "code=" + UUID.randomUUID().toString().replace("-", ""));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        String page = "<html><body><form method=\"get\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">"
                + "<input id=\"Email\" name=\"Email\"><input id=\"Passwd\" name=\"Passwd\" type=\"password\">"
                + "<input id=\"signIn\" type=\"submit\" value=\"Sign in\"></form></body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        OAuthServer server = new OAuthServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("OAuth sign-in on http://127.0.0.1:" + server.getPort() + "/o/oauth2/auth");
    }
}
