/*
 * Stand-in for the sign-in server behind PublisherSolrServerAdapter's loginUrl, not the real
 * service: a small HTTP server on localhost that takes the login form (username, password) for
 * the one account it was started with, answering 200 with a session cookie, and 401 to any other.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignInServer {

    public static final String PATH = "/las/login.htm";

    private final HttpServer server;

    private SignInServer(HttpServer server) {
        this.server = server;
    }

    /** Port 0 takes a free port. */
    public static SignInServer start(int port, String username, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, exchange -> answer(exchange, username, password));
        server.start();
        return new SignInServer(server);
    }

    public String loginUrl() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    private static void answer(HttpExchange exchange, String username, String password) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        boolean accepted = "POST".equals(exchange.getRequestMethod())
                && username.equals(form.get("username")) && password.equals(form.get("password"));
        if (accepted) {
            exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + UUID.randomUUID() + "; Path=/");
        }
        exchange.sendResponseHeaders(accepted ? 200 : 401, -1);
        exchange.close();
    }
}
