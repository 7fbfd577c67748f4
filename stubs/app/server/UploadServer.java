// Stand-in for the event upload server, which can't be reached here: an HTTP server on 127.0.0.1
// that knows one app id. It keeps each body it receives and answers status_code 0 for a good
// upload, or a non-zero status_code with a status_message saying what is wrong.
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String appId;
    private final HttpServer server;

    public UploadServer(String appId) throws IOException {
        this.appId = appId;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        String error;
        try {
            JSONObject upload = new JSONObject(body);
            JSONArray events = upload.optJSONArray("events");
            error = !appId.equals(upload.optString("app_id")) ? "unknown app_id"
                    : upload.optString("user_unique_id").isEmpty() ? "missing user_unique_id"
                    : events == null || events.length() == 0 ? "missing events" : null;
        } catch (JSONException e) {
            error = "body is not JSON";
        }
        byte[] answer = ("{\"status_code\":" + (error == null ? 0 : 1) + ",\"status_message\":\""
                + (error == null ? "ok" : error) + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
