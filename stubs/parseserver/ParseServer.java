// Stands in for the Parse server: it keeps the ids of the objects that the plug-in saves, takes
// its events, and keeps each request in `requests` and prints it on standard output.
package parseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

/**
 * Records each request and answers only three kinds: creating objects, updating objects it
 * created, and posting events. Unlike Parse Server, it checks no application id or key, and it
 * answers any other route with 404 and an empty object.
 */
public class ParseServer {

    public record Request(String method, String path, String applicationId, String body) {}

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Set<String> objects = ConcurrentHashMap.newKeySet(); // "<Class>/<objectId>"

    public ParseServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/parse/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"),
                new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        requests.add(request);
        System.out.println(request);

        String[] parts = request.path().split("/", -1); // "", "parse", "classes" or "events", ...
        String now = String.format("\"%tFT%<tT.%<tLZ\"", ZonedDateTime.now(ZoneOffset.UTC));
        int status = 404;
        String answer = "{}";
        switch (request.method() + " " + parts[2] + "/" + parts.length) {
            case "POST classes/4" -> {
                String objectId = UUID.randomUUID().toString();
                objects.add(parts[3] + "/" + objectId);
                status = 201;
                answer = "{\"objectId\":\"" + objectId + "\",\"createdAt\":" + now + "}";
            }
            case "PUT classes/5" -> {
                if (objects.contains(parts[3] + "/" + parts[4])) {
                    status = 200;
                    answer = "{\"updatedAt\":" + now + "}";
                } else {
                    answer = "{\"code\":101,\"error\":\"object not found for update\"}";
                }
            }
            case "POST events/4" -> status = 200;
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
