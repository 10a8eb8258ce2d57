/*
 * Helpers for tests that act on the web shop process directly, as its owner would. Owner sends
 * JSON requests with Basic authentication to the shop's REST API under /wp-json/wc/v3 and throws
 * on any non-2xx answer. Its get, list, post and put differ only in the HTTP method and in whether
 * the answer is read as an object or an array. json and array build the request bodies.
 */
package com.brivaro.pos.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The test's own calls to the web shop stand-in (stubs/WebShopStub.java, started with
 * {@link com.brivaro.pos.StandIn}), as its owner would make them: adding products, customers and
 * orders, reading them back.
 */
final class StandIns {

    /**
     * Never instantiated: the class only holds static helpers and the nested Owner.
     */
    private StandIns() {
    }

    /** The shop's owner, talking to the shop's REST API with the right key. */
    static final class Owner {
        private final HttpClient http = HttpClient.newHttpClient();
        private final String base;
        private final String auth;

        /**
         * url is the shop's root address without the API path; e.g. a root R gives the base
         * R/wp-json/wc/v3, and every path is appended to that.
         */
        Owner(String url, String key, String secret) {
            base = url + "/wp-json/wc/v3";
            // The header value is "Basic " followed by the Base64 of key:secret in UTF-8, and it
            // goes on every call.
            auth = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret)
                    .getBytes(StandardCharsets.UTF_8));
        }

        JsonElement call(String method, String path, JsonObject body) throws Exception {
            HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + path))
                    .header("Authorization", auth).header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body.toString()));
            HttpResponse<String> answer = http.send(r.build(), HttpResponse.BodyHandlers.ofString());
            // Integer division keeps any 2xx: e.g. 201 / 100 is 2 and passes, while 401 throws
            // with the method, path and the shop's body.
            if (answer.statusCode() / 100 != 2) {
                throw new IllegalStateException(method + " " + path + ": HTTP " + answer.statusCode()
                        + " " + answer.body());
            }
            // The body is parsed as any JSON element; the caller decides whether it must be an
            // object or an array.
            return JsonParser.parseString(answer.body());
        }

        JsonObject get(String path) throws Exception {
            // getAsJsonObject throws if the shop answered with something other than an object;
            // list expects an array instead.
            return call("GET", path, null).getAsJsonObject();
        }

        JsonArray list(String path) throws Exception {
            return call("GET", path, null).getAsJsonArray();
        }

        JsonObject post(String path, JsonObject body) throws Exception {
            return call("POST", path, body).getAsJsonObject();
        }

        JsonObject put(String path, JsonObject body) throws Exception {
            return call("PUT", path, body).getAsJsonObject();
        }
    }

    /** A JSON object from alternating names and values (values: String, Number, Boolean, JsonElement). */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String k = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, (String) v);
            }
        }
        return o;
    }

    static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }
}
