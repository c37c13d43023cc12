// Stand-in for the customer's collect backend, a server that can't be had here. Plain JDK:
//   java stubs/CollectServer.java PORT API_KEY SIGNING_KEY
// It checks each POST's X-API-Key and X-Signature (SHA-256 hex of signingKey.timestamp.nonce.body),
// then answers with a collect response computed from the payload and its own count of devices.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectServer {
    private static final Map<String, Integer> seen = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String apiKey = args[1];
        String signingKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, apiKey, signingKey));
        server.start();
        System.out.println("collect stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange, String apiKey, String signingKey) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        var headers = exchange.getRequestHeaders();
        if (!apiKey.equals(headers.getFirst("X-API-Key"))) {
            reply(exchange, 401, "{\"detail\": \"invalid api key\"}");
            return;
        }
        String expected = sha256Hex(signingKey + "." + headers.getFirst("X-Timestamp") + "."
                + headers.getFirst("X-Nonce") + "." + body);
        if (!expected.equals(headers.getFirst("X-Signature"))) {
            reply(exchange, 401, "{\"detail\": \"invalid signature\"}");
            return;
        }
        Map<?, ?> payload;
        try {
            payload = (Map<?, ?>) new Parser(body).value();
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"detail\": \"invalid json\"}");
            return;
        }
        reply(exchange, 200, respond(payload));
    }

    private static String respond(Map<?, ?> payload) {
        Map<?, ?> hints = map(payload.get("risk_hints"));
        Map<?, ?> security = map(map(payload.get("signals")).get("security_signals"));
        List<String> signals = new ArrayList<>();
        if (isTrue(map(security.get("frida")).get("is_frida_detected"))) signals.add("frida_detected");
        if (isTrue(map(security.get("geo")).get("is_geo_spoofing_detected"))) signals.add("geo_spoofing_detected");
        if (isTrue(map(security.get("cloned_app")).get("is_cloned_app_detected"))) signals.add("cloned_app_detected");
        if (isTrue(hints.get("is_vpn_detected"))) signals.add("vpn");
        if (isTrue(hints.get("is_emulator"))) signals.add("emulator");
        if (isTrue(hints.get("is_rooted"))) signals.add("rooted");
        if (isTrue(hints.get("is_debugger_attached"))) signals.add("debugger");
        String riskLevel = signals.isEmpty() ? "low" : "high";
        if (!signals.isEmpty()) signals.add("secondary_verification_required");

        String fingerprintId = String.valueOf(payload.get("device_fingerprint_id"));
        int seenCount;
        synchronized (seen) {
            seenCount = seen.merge(fingerprintId, 1, Integer::sum);
        }
        String requestId = UUID.randomUUID().toString();
        StringBuilder risk = new StringBuilder();
        for (String signal : signals) risk.append(risk.length() == 0 ? "" : ", ").append(quote(signal));
        return "{\"_meta\": {\"request_id\": " + quote(requestId) + ", \"success\": true, \"schema_version\": "
                + quote(String.valueOf(payload.get("schema_version"))) + "}"
                + ", \"success\": true, \"request_id\": " + quote(requestId)
                + ", \"visitor_id\": " + quote(String.valueOf(payload.get("visitor_id")))
                + ", \"fingerprint_id\": " + quote(fingerprintId)
                + ", \"risk\": {\"risk_level\": " + quote(riskLevel) + ", \"signals\": [" + risk + "]}"
                + ", \"identity\": {\"device_id\": " + quote(fingerprintId) + ", \"is_new_device\": " + (seenCount == 1)
                + ", \"seen_count\": " + seenCount + ", \"matched_on\": "
                + quote(seenCount == 1 ? "none" : "device_fingerprint_id") + "}"
                + ", \"network\": {\"is_vpn\": " + isTrue(hints.get("is_vpn_detected")) + "}}";
    }

    private static Map<?, ?> map(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Map.of();
    }

    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small JSON reader: objects to maps, arrays to lists, numbers to doubles. */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (text.startsWith("true", pos)) { pos += 4; return true; }
            if (text.startsWith("false", pos)) { pos += 5; return false; }
            if (text.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            return Double.parseDouble(text.substring(start, pos));
        }

        private Map<String, Object> object() {
            Map<String, Object> result = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (text.charAt(pos) == '}') { pos++; return result; }
            while (true) {
                skipSpace();
                String key = string();
                skipSpace();
                expect(':');
                result.put(key, value());
                skipSpace();
                if (text.charAt(pos++) == '}') return result;
            }
        }

        private List<Object> array() {
            List<Object> result = new ArrayList<>();
            pos++;
            skipSpace();
            if (text.charAt(pos) == ']') { pos++; return result; }
            while (true) {
                result.add(value());
                skipSpace();
                if (text.charAt(pos++) == ']') return result;
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: out.append(e);
                }
            }
        }

        private void expect(char c) {
            if (text.charAt(pos++) != c) throw new IllegalArgumentException("expected " + c + " at " + (pos - 1));
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }
    }
}
