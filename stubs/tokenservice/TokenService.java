/*
 * Stand-in for the card tokenization web service, which can't be had here: an HTTP server on
 * 127.0.0.1 with a free port. POST /tokens with a JSON body that has "track_data" gets 201 and
 * {"token": ...}, a new random token each time; any other body gets 400 and {"message": ...}.
 */
package tokenservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class TokenService {

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /**
     * The last request's body and the token it got, for a test to compare
     */
    public volatile String lastRequest;
    public volatile String lastToken;

    public TokenService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tokens", this::handle);
        server.start();
    }

    /**
     * @return the base URL that the tokens path is under
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        String answer;
        try {
            if (new JSONObject(request).optString("track_data").isEmpty()) {
                answer = new JSONObject().put("message", "track data is required").toString();
            } else {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder("tok_");
                for (byte b : bytes) {
                    token.append(String.format("%02x", b));
                }
                lastRequest = request;
                lastToken = token.toString();
                answer = new JSONObject().put("token", lastToken).toString();
                status = 201;
            }
        } catch (JSONException e) {
            answer = "{\"message\": \"the body is not JSON\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
