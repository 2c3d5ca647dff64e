// Stub backend: stands in for the studio's servers (privacy, analytics, cross-promo) and for the
// internet check's target, all on 127.0.0.1:443. Each host's part lives in its own file here.
//
// Any host also answers the control paths that runs and tests use:
//   /_stub/fail?host=H   answer every request for H with HTTP 503 until /_stub/ok?host=H
//   /_stub/log           the requests served so far, one "host method path status" a line
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final Map<String, HttpHandler> HOSTS = new HashMap<>();
    static final Set<String> FAILING = ConcurrentHashMap.newKeySet();
    static final List<String> SERVED = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HOSTS.put("google.com", exchange -> reply(exchange, 200, "text/html", "ok".getBytes()));
        PrivacyApi.register();
        CrossPromoApi.register();
        AnalyticsReceiver.register();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub backend on 127.0.0.1:443 for " + HOSTS.keySet());
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/_stub/")) {
                control(exchange, path);
                return;
            }
            HttpHandler handler = HOSTS.get(host);
            if (FAILING.contains(host)) {
                reply(exchange, 503, "text/plain", "failing on request".getBytes());
            } else if (handler == null) {
                reply(exchange, 404, "text/plain", "no such host".getBytes());
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            String line = host + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getResponseCode();
            SERVED.add(line);
            System.out.println("served " + line);
        }
    }

    private static void control(HttpExchange exchange, String path) throws IOException {
        String host = query(exchange).getOrDefault("host", "");
        if (path.equals("/_stub/fail")) {
            FAILING.add(host);
        } else if (path.equals("/_stub/ok")) {
            FAILING.remove(host);
        } else if (path.equals("/_stub/log")) {
            reply(exchange, 200, "text/plain", String.join("\n", SERVED).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "text/plain", "ok".getBytes());
    }

    static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return Collections.emptyMap();
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
