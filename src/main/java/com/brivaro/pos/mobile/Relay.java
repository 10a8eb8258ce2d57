/*
 * Wraps the JSON calls a till makes to the relay server. Each instance binds one relay address to
 * a store id and key. Every get, put, post and putBytes call goes through send(). send() refuses
 * early when problem() reports a missing setting, adds the store headers, and turns any non-2xx
 * answer into an IOException carrying the relay's error text. All instances share one HttpClient,
 * which is rebuilt only when the JVM's default SSLContext object changes. Static helpers build
 * public page addresses and the sales-page token, and remember() keeps the till's settings for
 * callers that have none to pass.
 */
package com.brivaro.pos.mobile;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.LicenseStatus;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/**
 * The link to the relay server that carries the owner's sales page, phone and
 * customer-QR orders and the wholesale shop. Its address is the system property
 * {@link #SERVER_PROPERTY}, like the other vendor servers (https is always used); the store logs in with
 * {@code mobile.store} and {@code mobile.key}, sent as the headers
 * {@code X-Store-Id} and {@code X-Store-Key}.
 *
 * <p>Calls, all JSON under {@code <relay>/api/v1}:</p>
 * <ul>
 * <li>{@code PUT /sales} the {@link SalesSnapshot}; answers {@code {"time": ISO}}</li>
 * <li>{@code PUT /menu} the phone and QR catalogue ({@link MobileCatalog#menu});
 *     {@code PUT /photos/<hash>} a product photo (image/jpeg)</li>
 * <li>{@code GET /orders} the phone and QR orders waiting for the till, as
 *     {@code {"orders":[...]}}; {@code POST /orders/<id>} their status
 *     {@code {status, message, target, ready}}. An order leaves the queue once
 *     the till has posted a status for it.</li>
 * <li>{@code PUT /wholesale/users}, {@code PUT /wholesale/lists} the logins and
 *     price lists ({@link WsCatalog}); {@code GET /wholesale/orders} and
 *     {@code POST /wholesale/orders/<id>} {@code {step, message}} as above;
 *     {@code POST /wholesale/mailtest} {@code {to, lang}}</li>
 * <li>(the staff's phones, with the same headers) {@code POST /phone/orders}
 *     {@code {staff, place:{id}, memo, lines:[{pid, qty, note}]}}</li>
 * </ul>
 * <p>A refusal answers a non-2xx status with {@code {"error": text}}. The
 * public pages are {@code /s/<store>/<view>} (sales, read-only; {@code view} is
 * {@link #viewToken}, so the page address does not carry the key),
 * {@code /w/<store>} (wholesale) and {@code /t/<store>/<token>} (a table's QR).</p>
 */
final class Relay {

    /** System property with the relay server (bare host, host:port or URL). */
    static final String SERVER_PROPERTY = "duopos.relay.server";
    /**
     * Setting names read through value(); STORE is sent as X-Store-Id and KEY as X-Store-Key.
     */
    static final String STORE = "mobile.store";
    static final String KEY = "mobile.key";

    /** The client, made with the JVM's TLS settings as they were then. */
    private static HttpClient http;
    /**
     * The default SSLContext the shared client was built with; http() compares it by identity to
     * notice a replaced default.
     */
    private static SSLContext httpTls;

    /** The settings of the running till, for the calls that are given none. */
    private static volatile AppProperties props;

    /**
     * The relay address as given; it may be "", which problem() reports before any request is
     * made.
     */
    private final String base;
    private final String store;
    private final String key;

    /**
     * Store and key are trimmed and null becomes "", so problem() only has to test isEmpty(); base
     * is kept exactly as passed.
     */
    Relay(String base, String store, String key) {
        this.base = base;
        this.store = store == null ? "" : store.trim();
        this.key = key == null ? "" : key.trim();
    }

    /** The relay and the store as the settings name them. */
    static Relay of(AppProperties p) {
        // base() reads the system property on every call, so a changed server applies to relays
        // made afterwards but not to existing instances.
        return new Relay(base(), value(p, STORE), value(p, KEY));
    }

    /** Remembers the till's settings; called when a relay service starts. */
    static void remember(AppProperties p) {
        // The field is volatile, so timer threads see the settings stored by the thread that
        // started a service.
        props = p;
    }

    static AppProperties remembered() {
        return props;
    }

    /** The relay's address with https and no trailing slash; "" when not set. */
    static String base() {
        String server = System.getProperty(SERVER_PROPERTY, "").trim();
        // A blank or unset property gives "" without calling the normalizer, which lets page() and
        // problem() test for emptiness.
        return server.isEmpty() ? "" : LicenseStatus.normalizeServer(server, "");
    }

    /** A public page of this store, or "" when the relay or the store is not set. */
    static String page(AppProperties p, String kind) {
        String b = base();
        String s = value(p, STORE);
        // For example, kind "w" and store "My Shop" give the relay address followed by
        // "/w/My%20Shop"; the store is encoded as one path segment.
        return b.isEmpty() || s.isEmpty() ? "" : b + "/" + kind + "/" + encode(s);
    }

    /**
     * The read-only token in the sales page's address: the first 16 bytes, in hex, of
     * HMAC-SHA256 over "sales:" and the store id, keyed with the store key. The relay, which
     * knows the key, works it out the same way.
     */
    static String viewToken(String store, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Key and store are trimmed here just as the constructor trims them, so stray
            // whitespace in the settings does not change the token.
            mac.init(new SecretKeySpec(key.trim().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sum = mac.doFinal(("sales:" + store.trim()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Only 16 of the 32 HMAC bytes are used, giving 32 hex characters; "%02x" keeps
            // leading zeros and prints a negative byte as unsigned, for example -1 as "ff".
            for (int i = 0; i < 16; i++) {
                hex.append(String.format("%02x", sum[i]));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Wrapped unchecked so callers need not declare GeneralSecurityException.
            throw new IllegalStateException(e);
        }
    }

    /** What went wrong, for the status lines: the message, or the kind of failure when it has none. */
    static String why(Exception e) {
        // For example, IOException("HTTP 403") gives "HTTP 403", while a NullPointerException
        // without a message gives "NullPointerException".
        return e.getMessage() == null || e.getMessage().isEmpty() ? e.getClass().getSimpleName() : e.getMessage();
    }

    static String value(AppProperties p, String key) {
        // A null settings object and a missing key both yield "", so callers never see null.
        String v = p == null ? null : p.getProperty(key);
        return v == null ? "" : v.trim();
    }

    static String encode(String s) {
        // URLEncoder uses form encoding and turns spaces into "+". That is changed to "%20" for
        // path use; a literal "+" in the input is already "%2B", so only spaces are affected.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Which relay and store this is: what was sent to another one must be sent again. */
    String id() {
        // Callers compare this text with the one they last uploaded to; a different server or
        // store means everything must be sent again.
        return base + "|" + store;
    }

    /** Why the relay cannot be used, or null when it can. */
    String problem() {
        // The server is checked first, so a till with neither server nor store shows the
        // missing-server message.
        if (base.isEmpty()) {
            return AppLocal.getIntString("message.relaynoserver");
        }
        if (store.isEmpty() || key.isEmpty()) {
            return AppLocal.getIntString("message.relaynostore");
        }
        return null;
    }

    JsonObject get(String path) throws IOException {
        // A null body makes send() use noBody() and omit Content-Type.
        return send("GET", path, null, null);
    }

    JsonObject put(String path, JsonElement body) throws IOException {
        // The element is serialized with toString() as compact JSON and sent as UTF-8 bytes.
        return send("PUT", path, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    JsonObject post(String path, JsonElement body) throws IOException {
        return send("POST", path, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Used for raw uploads such as JPEG photos; type becomes the Content-Type header.
     */
    JsonObject putBytes(String path, String type, byte[] body) throws IOException {
        return send("PUT", path, type, body);
    }

    /** The client; made again when the JVM's default TLS settings were replaced (SSLContext.setDefault). */
    private static synchronized HttpClient http() throws IOException {
        try {
            // getDefault() returns whatever context is currently the default, so identity
            // comparison is enough to spot a replacement.
            SSLContext tls = SSLContext.getDefault();
            if (http == null || tls != httpTls) {
                // The 15-second limit covers only connecting; send() sets a 40-second limit for
                // each whole request.
                http = HttpClient.newBuilder().sslContext(tls).connectTimeout(Duration.ofSeconds(15)).build();
                httpTls = tls;
            }
            return http;
        } catch (GeneralSecurityException e) {
            // Converted so that callers handle only IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    private JsonObject send(String method, String path, String type, byte[] body) throws IOException {
        String problem = problem();
        if (problem != null) {
            throw new IOException(problem);
        }
        // path is appended unencoded, so callers encode ids themselves, as in "/wholesale/orders/"
        // + encode(id).
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api/v1" + path))
                .timeout(Duration.ofSeconds(40))
                .header("Accept", "application/json")
                .header("X-Store-Id", store)
                .header("X-Store-Key", key);
        if (body == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", type);
            request.method(method, HttpRequest.BodyPublishers.ofByteArray(body));
        }
        HttpResponse<String> response;
        try {
            response = http().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when the exception is thrown, so the
            // calling thread can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        // The body is parsed before the status is checked so that a refusal's "error" text is
        // available; a body that is not JSON becomes an empty object.
        JsonObject answer = parse(response.body());
        // Any status outside 200..299 fails; for example, 404 with {"error":"no store"} gives
        // "HTTP 404: no store", and 500 with an HTML page gives just "HTTP 500".
        if (response.statusCode() / 100 != 2) {
            String why = answer.has("error") && answer.get("error").isJsonPrimitive()
                    ? answer.get("error").getAsString() : "";
            throw new IOException("HTTP " + response.statusCode() + (why.isEmpty() ? "" : ": " + why));
        }
        return answer;
    }

    private static JsonObject parse(String body) {
        try {
            // A null body is treated as "", and an empty body, a JSON array or plain text all end
            // as an empty object, so callers can use has() without null checks.
            JsonElement e = JsonParser.parseString(body == null ? "" : body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException notJson) {
            // RuntimeException covers Gson's syntax errors on malformed text.
            return new JsonObject();
        }
    }
}
