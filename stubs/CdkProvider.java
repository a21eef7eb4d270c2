/*
 * Stand-in for a remote CDK provider, for trying REMOTE CDK delivery, replenishment and
 * CdkRemoteTestService here. It is not the real provider.
 *
 * Run: java stubs/CdkProvider.java PORT [TOKEN]
 *
 * Listens on 127.0.0.1:PORT and answers each POST with a JSON array of fresh, unique CDKs:
 * orderItem.quantity of them for a RemoteCdkBody, quantity for a ReplenishmentCdkBody.
 * When TOKEN is given, a request without "Authorization: Bearer TOKEN" gets 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

public class CdkProvider {

    // Both bodies hold a single quantity: orderItem.quantity or the top-level quantity.
    private static final Pattern QUANTITY = Pattern.compile("\"quantity\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        var port = Integer.parseInt(args[0]);
        var token = args.length > 1 ? args[1] : null;
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, token);
            }
        });
        server.start();
        System.out.println("CDK provider stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, String token) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        var authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (token != null && !("Bearer " + token).equals(authorization)) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var matcher = QUANTITY.matcher(body);
        if (!matcher.find()) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        var cdks = new ArrayList<String>();
        for (int i = 0; i < Integer.parseInt(matcher.group(1)); i++) {
            var code = UUID.randomUUID().toString();
            cdks.add("{\"code\":\"" + code + "\",\"secret\":\""
                + UUID.randomUUID().toString().substring(0, 8) + "\",\"capacity\":1}");
        }
        var response = ("[" + String.join(",", cdks) + "]").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
    }
}
