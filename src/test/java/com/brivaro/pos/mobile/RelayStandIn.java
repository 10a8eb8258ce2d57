/*
 * Starts the relay process through StandIn with one store and its key, builds an HTTP client on
 * StandIn's TLS context, and points the program's relay server property at the relay's address.
 * stop undoes this: it ends the process and puts back the earlier property value, or clears it if
 * there was none. Between the two, a test can reach the relay itself: call builds a GET or JSON
 * POST, send runs any request, and answer checks the status and parses the body as a JSON object.
 */
package com.brivaro.pos.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivaro.pos.StandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * The relay stand-in (stubs/RelayStub.java) for a test class, started by {@link StandIn} over
 * https on a free port, with the JVM set to trust it until {@link #stop}; and the test's own calls
 * to it.
 */
public final class RelayStandIn {

    /** The relay's address, which the program is pointed at until {@link #stop}. */
    public final String base;
    private final StandIn standIn;
    private final HttpClient web;
    /**
     * The relay property's value before this relay started, or null if it was unset; stop uses it
     * to decide between restoring and clearing.
     */
    private final String before;

    private RelayStandIn(Path work, String store, String key) throws Exception {
        standIn = new StandIn(work);
        // The store and key go to the relay as one argument joined by '='; e.g. store s1 with key
        // k becomes "s1=k".
        base = standIn.start("RelayStub", store + "=" + key);
        // Built on StandIn's tls context, so this client can reach the relay over https.
        web = HttpClient.newBuilder().sslContext(standIn.tls).build();
        // Set only after the relay has started. setProperty hands back the value it replaces,
        // which is kept for stop.
        before = System.setProperty(Relay.SERVER_PROPERTY, base);
    }

    /** Starts the relay with one store and its key; {@code work} is a scratch folder. */
    public static RelayStandIn start(Path work, String store, String key) throws Exception {
        return new RelayStandIn(work, store, key);
    }

    /** Stops the relay and gives the JVM back its own trust and relay server. */
    public void stop() {
        standIn.stop();
        if (before == null) {
            System.clearProperty(Relay.SERVER_PROPERTY);
        } else {
            System.setProperty(Relay.SERVER_PROPERTY, before);
        }
    }

    public HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        return web.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * A GET (no {@code json}) or a POST of {@code json} to {@code url}, with headers given as name,
     * value pairs; checks the answer's status and returns its JSON.
     */
    public JsonObject call(String url, String json, int want, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (json != null) {
            b.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .header("Content-Type", "application/json");
        }
        // Headers are read two at a time as name, value, so the array must have an even length; an
        // odd one makes headers[i + 1] go out of bounds.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return answer(send(b), want);
    }

    /** The JSON of an answer with the status wanted. */
    public static JsonObject answer(HttpResponse<String> r, int want) {
        // The failure message carries the URI and the body, so a wrong status shows what the relay
        // answered.
        assertEquals(want, r.statusCode(), r.request().uri() + " answered " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
