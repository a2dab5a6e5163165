/*
 * Stand-in for Amazon SNS, which cannot be had here: a small HTTP server on 127.0.0.1 that speaks the
 * SNS query protocol for the two calls MoonWishFcmService makes, CreatePlatformEndpoint and
 * SetEndpointAttributes. Endpoints are kept in memory; signatures are not checked. Tests start it
 * in-process and point the app at it with the system property moonwish.sns.endpoint.
 */
package sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SnsStandIn {
    private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";
    /** Endpoint ARN to its attributes (Token, Enabled, CustomUserData, ...). */
    public final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>();
    private final HttpServer server;

    public SnsStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String action = form.getOrDefault("Action", "");
        Map<String, String> attributes = new HashMap<>();
        for (int i = 1; form.containsKey("Attributes.entry." + i + ".key"); i++) {
            attributes.put(form.get("Attributes.entry." + i + ".key"), form.get("Attributes.entry." + i + ".value"));
        }
        if (action.equals("CreatePlatformEndpoint")) {
            String token = form.get("Token");
            if (form.containsKey("CustomUserData")) {
                attributes.put("CustomUserData", form.get("CustomUserData"));
            }
            for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet()) {
                if (token.equals(e.getValue().get("Token"))) {
                    Map<String, String> held = new HashMap<>(e.getValue());
                    held.remove("Token");
                    held.remove("Enabled");
                    if (held.equals(attributes)) {
                        reply(exchange, 200, created(e.getKey()));
                    } else {
                        reply(exchange, 400, error("InvalidParameter", "Invalid parameter: Token Reason: Endpoint "
                                + e.getKey() + " already exists with the same token, but different attributes."));
                    }
                    return;
                }
            }
            // Any PlatformApplicationArn is accepted and only rewritten into the endpoint ARN.
            // This stub never checks that the platform application exists, unlike real SNS, which
            // answers NotFound when it does not.
            String arn = form.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            endpoints.put(arn, attributes);
            reply(exchange, 200, created(arn));
        } else if (action.equals("SetEndpointAttributes")) {
            Map<String, String> held = endpoints.get(form.get("EndpointArn"));
            if (held == null) {
                reply(exchange, 404, error("NotFound", "Endpoint does not exist"));
                return;
            }
            held.putAll(attributes);
            reply(exchange, 200, "<SetEndpointAttributesResponse xmlns=\"" + NS + "\">" + metadata()
                    + "</SetEndpointAttributesResponse>");
        } else {
            reply(exchange, 400, error("InvalidAction", "Unknown action " + action));
        }
    }

    private static String created(String arn) {
        return "<CreatePlatformEndpointResponse xmlns=\"" + NS + "\"><CreatePlatformEndpointResult><EndpointArn>"
                + arn + "</EndpointArn></CreatePlatformEndpointResult>" + metadata() + "</CreatePlatformEndpointResponse>";
    }

    private static String metadata() {
        return "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>";
    }

    private static String error(String code, String message) {
        return "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
                + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
