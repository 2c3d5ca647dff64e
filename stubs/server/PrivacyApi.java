// Stands in for the studio's privacy server (privacy0 and privacy1.gamestudio.example): GDPRApi's
// GET /api/v3/privacy/?lang=L&public_api_key=K answers, as one JSON object, the policy's texts in
// language L (English for a language privacy.properties does not hold), show_on_start and the
// policy URLs. A public API key not in KEYS is refused with 403.
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PrivacyApi {

    static final Set<String> KEYS = Set.of("YOUR_PUBLIC_API_KEY");
    static final List<String> TEXTS = List.of("title", "start_text", "key_link", "register_text",
            "agree_button", "disagree_button", "ok_button", "back_button", "button_mode");
    static final List<String> URLS = List.of("privacy_url", "eula_url", "tos_url");
    static final Properties DATA = new Properties();

    static void register() throws IOException {
        try (Reader in = new InputStreamReader(StubServer.class.getResourceAsStream("/privacy.properties"), StandardCharsets.UTF_8)) {
            DATA.load(in);
        }
        StubServer.HOSTS.put("privacy0.gamestudio.example", PrivacyApi::handle);
        StubServer.HOSTS.put("privacy1.gamestudio.example", PrivacyApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/api/v3/privacy/")) {
            StubServer.reply(exchange, 404, "text/plain", "no such path".getBytes());
            return;
        }
        if (!KEYS.contains(query.get("public_api_key"))) {
            StubServer.reply(exchange, 403, "text/plain", "unknown public api key".getBytes());
            return;
        }
        String lang = DATA.containsKey(query.get("lang") + ".title") ? query.get("lang") : "en";
        StringBuilder json = new StringBuilder("{\"show_on_start\":").append(DATA.getProperty("show_on_start"));
        for (String field : TEXTS) {
            json.append(",\"").append(field).append("\":").append(quote(DATA.getProperty(lang + "." + field)));
        }
        for (String field : URLS) {
            json.append(",\"").append(field).append("\":").append(quote(DATA.getProperty(field)));
        }
        StubServer.reply(exchange, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
