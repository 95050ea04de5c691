/*
 * Test-only stand-in for the partner API that the SDK calls (getToken, statEvent, setClientInfo,
 * getClusterData), written from the SDK's calls. It serves HTTPS on 127.0.0.1:443 with the
 * certificate that the build makes, takes its services and clusters from stubs/partner-api.json,
 * and keeps every request it gets for the tests to read.
 */
package partnerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PartnerApiStub {
    /** What one request carried. */
    public static final class Request {
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> form = new HashMap<>();

        Request(String path) {
            this.path = path;
        }

        public String header(String name) {
            return headers.get(name);
        }
    }

    private static final String[] RECORDED_HEADERS = {"Host", "Token", "Country", "Locale", "sdk-version", "Resolution", "Platform"};

    private final HttpsServer server;
    private final JSONObject services;
    private final JSONObject clusters;
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();

    private PartnerApiStub(HttpsServer server, JSONObject data) throws JSONException {
        this.server = server;
        this.services = data.getJSONObject("services");
        this.clusters = data.getJSONObject("clusters");
    }

    /** Serves with the key pair in the trust store that the tests are given. */
    public static PartnerApiStub start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String data = new String(Files.readAllBytes(Paths.get("stubs", "partner-api.json")), StandardCharsets.UTF_8);
        PartnerApiStub stub = new PartnerApiStub(server, new JSONObject(data));
        server.createContext("/partnerapi/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clear() {
        requests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(path);
        for (String name : RECORDED_HEADERS) {
            request.headers.put(name, exchange.getRequestHeaders().getFirst(name));
        }
        request.form.putAll(parseForm(readBody(exchange.getRequestBody())));
        synchronized (this) {
            requests.add(request);
        }

        try {
            String action = path.substring("/partnerapi/".length());
            if (action.equals("getToken") && exchange.getRequestMethod().equals("POST")) {
                getToken(exchange, request.form);
            } else if (action.equals("statEvent") && exchange.getRequestMethod().equals("POST")) {
                statEvent(exchange, request.form);
            } else if (action.equals("setClientInfo") && exchange.getRequestMethod().equals("POST")) {
                setClientInfo(exchange, request.form);
            } else if (action.startsWith("getClusterData/clusterId/") && exchange.getRequestMethod().equals("GET")) {
                getClusterData(exchange, action.substring("getClusterData/clusterId/".length()), request.header("Token"));
            } else {
                send(exchange, 404, "No such call: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (JSONException e) {
            send(exchange, 500, "Bad stand-in data: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void getToken(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        JSONObject service = services.optJSONObject(String.valueOf(form.get("serviceId")));
        if (service == null || !service.getString("secret").equals(form.get("key"))) {
            send(exchange, 400, "Unknown service or wrong key");
            return;
        }
        String token = UUID.randomUUID().toString();
        int ttl = service.getInt("ttl");
        synchronized (this) {
            tokenExpiry.put(token, System.currentTimeMillis() + ttl * 1000L);
        }
        JSONObject answer = new JSONObject();
        answer.put("token", token);
        answer.put("ttl", ttl);
        answer.put("clientId", service.getString("clientId"));
        send(exchange, 200, answer.toString());
    }

    private void statEvent(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (services.has(String.valueOf(form.get("serviceId")))) {
            send(exchange, 200, "{\"success\":1}");
        } else {
            send(exchange, 200, "{\"success\":0,\"error\":\"Unknown service\"}");
        }
    }

    private void setClientInfo(HttpExchange exchange, Map<String, String> form) throws IOException {
        String pc = form.get("pc");
        if ("0".equals(pc) || "1".equals(pc) || "2".equals(pc)) {
            send(exchange, 200, "{\"success\":1}");
        } else {
            send(exchange, 200, "{\"success\":0,\"error\":\"pc must be 0, 1 or 2\"}");
        }
    }

    private void getClusterData(HttpExchange exchange, String rest, String token) throws IOException, JSONException {
        String clusterId = rest.endsWith("/firstStart/1") ? rest.substring(0, rest.length() - "/firstStart/1".length()) : rest;
        Long expiry;
        synchronized (this) {
            expiry = token == null ? null : tokenExpiry.get(token);
        }
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            send(exchange, 400, "Invalid or expired token");
        } else if (!clusters.has(clusterId)) {
            send(exchange, 400, "Unknown cluster: " + clusterId);
        } else if (clusters.getJSONObject(clusterId).getJSONArray("offers").length() == 0) {
            send(exchange, 200, "");
        } else {
            send(exchange, 200, clusters.getJSONObject(clusterId).toString());
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}
