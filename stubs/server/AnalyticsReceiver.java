// Stands in for the studio's analytics server (bh0, bh1 and bh-test.gamestudio.example): BeMetrics'
// OldBlocksSender posts each stored block to /receiver/api/v2/events as a JSON array of event
// records. A block whose records all carry the fields in REQUIRED is kept and answered 200; any
// other body is refused with 400 and nothing of it is kept, so the sender keeps the block.
// GET /_analytics/received on a host gives back, as one JSON array, every record that host kept.
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsReceiver {

    static final List<String> REQUIRED = List.of("session_id", "event_name", "event_properties", "timestamp",
            "sequence_number", "device_id", "os_name", "bundle_id", "inner_id", "ad_status", "custom");
    static final Map<String, List<Object>> RECEIVED = new ConcurrentHashMap<>();

    static void register() {
        for (String host : List.of("bh0.gamestudio.example", "bh1.gamestudio.example", "bh-test.gamestudio.example")) {
            StubServer.HOSTS.put(host, AnalyticsReceiver::handle);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        List<Object> kept = RECEIVED.computeIfAbsent(host, h -> new CopyOnWriteArrayList<>());
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/_analytics/received") && method.equals("GET")) {
            StubServer.reply(exchange, 200, "application/json", CrossPromoApi.Json.write(kept).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/receiver/api/v2/events") && method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<?> records = null;
            String error;
            try {
                records = (List<?>) new CrossPromoApi.Json(body).value();
                error = check(records);
            } catch (RuntimeException e) {
                error = "not a JSON array: " + e;
            }
            if (error != null) {
                StubServer.reply(exchange, 400, "application/json", CrossPromoApi.Json.write(Map.of("error", error)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            kept.addAll(records);
            StubServer.reply(exchange, 200, "application/json", ("{\"status\":\"ok\",\"received\":" + records.size() + "}").getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.reply(exchange, 404, "text/plain", "not found".getBytes());
        }
    }

    private static String check(List<?> records) {
        if (records.isEmpty()) return "empty block";
        for (Object item : records) {
            if (!(item instanceof Map)) return "a record is not an object";
            Map<?, ?> record = (Map<?, ?>) item;
            for (String field : REQUIRED) {
                if (record.get(field) == null) return "a record lacks " + field;
            }
            if (!(record.get("event_properties") instanceof List)) return "event_properties is not an array";
        }
        return null;
    }
}
