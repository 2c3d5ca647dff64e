// Stands in for the studio's cross-promo server (acs0.gamestudio.example): PartnerPromo posts
// {"inner_id", "language", "placements"} to /api/v1/banners and gets, for each placement it asked
// for ("eco_video", "eco_standard"), the ads of crosspromo.json that have a title in its language,
// leaving out the asking app itself. Each ad's files (crosspromo/*.png, *.mp4) are served from
// /files/<name> on the same host; the answer names them by path, PartnerPromo prefixes the host.
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrossPromoApi {

    static final String HOST = "acs0.gamestudio.example";

    static void register() {
        StubServer.HOSTS.put(HOST, CrossPromoApi::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/v1/banners") && exchange.getRequestMethod().equals("POST")) {
            Map<?, ?> request = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            byte[] body = Json.write(banners(request)).getBytes(StandardCharsets.UTF_8);
            StubServer.reply(exchange, 200, "application/json", body);
        } else if (path.matches("/files/[a-z0-9_]+\\.(png|mp4)")) {
            InputStream in = StubServer.class.getResourceAsStream("/crosspromo/" + path.substring(7));
            if (in == null) {
                StubServer.reply(exchange, 404, "text/plain", "no such file".getBytes());
                return;
            }
            try (in) {
                StubServer.reply(exchange, 200, path.endsWith(".png") ? "image/png" : "video/mp4", in.readAllBytes());
            }
        } else {
            StubServer.reply(exchange, 404, "text/plain", "not found".getBytes());
        }
    }

    static Map<String, Object> banners(Map<?, ?> request) throws IOException {
        Map<?, ?> catalogue;
        try (InputStream in = StubServer.class.getResourceAsStream("/crosspromo.json")) {
            catalogue = (Map<?, ?>) new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
        }
        String language = String.valueOf(request.get("language"));
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Object placement : (List<?>) request.get("placements")) {
            List<Object> ads = new ArrayList<>();
            for (Object item : (List<?>) catalogue.get("ads")) {
                Map<?, ?> ad = (Map<?, ?>) item;
                Object title = ((Map<?, ?>) ad.get("title")).get(language);
                if (title == null || ad.get("inner_id").equals(request.get("inner_id"))) continue;
                Map<String, Object> out = new LinkedHashMap<>();
                if (placement.equals("eco_video")) {
                    out.put("title", title);
                    out.put("rating", ad.get("rating"));
                    out.put("votes", ad.get("votes"));
                    for (String file : new String[]{"image", "video_file_landscape", "video_file_portrait"}) {
                        out.put(file, "/files/" + ad.get(file));
                    }
                } else if (placement.equals("eco_standard")) {
                    out.put("image_320x50", "/files/" + ad.get("image_320x50"));
                    out.put("image_728x90", "/files/" + ad.get("image_728x90"));
                } else {
                    out.put("error", "unknown placement " + placement);
                    ads = List.of(out);
                    break;
                }
                out.put("priority", ad.get("priority"));
                out.put("market_url", ad.get("market_url"));
                ads.add(out);
            }
            answer.put(String.valueOf(placement), ads);
        }
        return answer;
    }

    /** Just enough JSON for the request and the catalogue: objects, arrays, strings, numbers, literals. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = skip();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    map.put(key, value());
                    if (skip() == ',') at++;
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') at++;
                }
                at++;
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        }
                    }
                    sb.append(ch);
                }
                at++;
                return sb.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    sb.append(sb.length() > 1 ? "," : "").append(write(item));
                }
                return sb.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char ch : ((String) value).toCharArray()) {
                    if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                    else if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
                return sb.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
