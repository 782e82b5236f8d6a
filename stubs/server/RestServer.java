/*
 * Stand-in for the app's REST server, which can't be had here: answers what the app asks under
 * /rest/ and serves the media under /files/, on 127.0.0.1:8089 (what the app's restURL names).
 * Run with: java stubs/server/RestServer.java [PORT]
 * It prints one line a request: method, path, query and body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestServer {
    private static final Path HOME = Path.of(System.getProperty("server.home", "stubs/server"));
    /** Push registrations by token: type and member token. */
    private static final Map<String, String> registrations = new HashMap<>();
    /** The actions by "TARGET ACTION", from actions.data. */
    private static final Map<String, String> actions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        for (String line : Files.readAllLines(HOME.resolve("actions.data"))) {
            String[] parts = line.split(" ", 3);
            if (parts.length == 3 && !line.startsWith("#")) {
                actions.put(parts[0] + " " + parts[1], parts[2]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/", RestServer::rest);
        server.createContext("/files/", RestServer::file);
        server.start();
        System.out.println("REST server stand-in on http://127.0.0.1:" + port + "/rest/");
    }

    private static synchronized void rest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/rest/".length());
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("server: " + method + " /rest/" + path + " query=" + query + " body=" + body);

        String[] parts = path.split("/", 2);
        String id = parts.length > 1 ? parts[1] : "";
        if (method.equals("POST") && parts[0].equals("member_notifications")) {
            Map<String, String> fields = form(body);
            registrations.put(fields.get("token"), fields.get("type") + " member=" + query.get("rest_member_token"));
            answer(exchange, 200, "{\"success\":1}");
        } else if (method.equals("DELETE") && parts[0].equals("push_notifications")) {
            boolean held = registrations.remove(id) != null;
            answer(exchange, held ? 200 : 404, "{\"success\":" + (held ? 1 : 0) + "}");
        } else if (method.equals("GET") && parts[0].equals("custom_activation_check_license")) {
            // A licence server stand-in: every key is refused.
            answer(exchange, 200, "{\"response_code\":0}");
        } else if (method.equals("GET") && parts[0].equals("wt_action_detail")) {
            String action = actions.get(id + " " + query.get("aid"));
            answer(exchange, 200, action != null ? action : "{\"success\":0}");
        } else {
            answer(exchange, 404, "{\"success\":0}");
        }
        System.out.println("server: registrations " + registrations);
    }

    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        System.out.println("server: GET /files/" + name);
        Path file = HOME.resolve("files").resolve(name).normalize();
        if (name.contains("/") || !Files.isRegularFile(file)) {
            answer(exchange, 404, "");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().put("Content-Type", List.of("application/json"));
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }
}
