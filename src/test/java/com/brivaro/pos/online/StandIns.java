package com.brivaro.pos.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Runs the stand-ins of stubs/ inside the test JVM: makes a key for "localhost" with keytool,
 * trusts its certificate through the javax.net.ssl.trustStore settings, compiles the stand-in
 * sources and calls their main on a free port. Also the test's own calls to the shop, as its
 * owner would make them (adding products, customers and orders, reading them back).
 */
final class StandIns {

    final Path work;
    final String storePass = UUID.randomUUID().toString().replace("-", "");
    private Path classes;

    /** Makes the key and the trust store; call before anything in the JVM speaks https. */
    StandIns(Path work) throws Exception {
        this.work = work;
        Path key = work.resolve("server.p12");
        Path pem = work.resolve("localhost.pem");
        Path trust = work.resolve("trust.p12");
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", key.toString(), "-storepass", storePass, "-keypass", storePass);
        keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", key.toString(),
                "-storepass", storePass, "-file", pem.toString());
        keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", pem.toString(),
                "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", storePass);
        System.setProperty("stub.keystore", key.toString());
        System.setProperty("stub.storepass", storePass);
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", storePass);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    /** The stubs folder of the project. */
    static Path stubs() {
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        while (dir != null && !Files.isRegularFile(dir.resolve("stubs").resolve("WebShopStub.java"))) {
            dir = dir.getParent();
        }
        if (dir == null) {
            throw new IllegalStateException("stubs/ not found above " + System.getProperty("user.dir"));
        }
        return dir.resolve("stubs");
    }

    /** Compiles a stand-in and runs its main with the given arguments. */
    void run(String stub, String... args) throws Exception {
        if (classes == null) {
            classes = Files.createDirectories(work.resolve("classes"));
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        int rc = javac.run(null, null, null, "-nowarn", "-d", classes.toString(),
                stubs().resolve(stub + ".java").toString());
        if (rc != 0) {
            throw new IllegalStateException(stub + " does not compile");
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
                StandIns.class.getClassLoader());
        loader.loadClass(stub).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The shop's owner, talking to the shop's REST API with the right key. */
    static final class Owner {
        private final HttpClient http = HttpClient.newHttpClient();
        private final String base;
        private final String auth;

        Owner(String url, String key, String secret) {
            base = url + "/wp-json/wc/v3";
            auth = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret)
                    .getBytes(StandardCharsets.UTF_8));
        }

        JsonElement call(String method, String path, JsonObject body) throws Exception {
            HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + path))
                    .header("Authorization", auth).header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body.toString()));
            HttpResponse<String> answer = http.send(r.build(), HttpResponse.BodyHandlers.ofString());
            if (answer.statusCode() / 100 != 2) {
                throw new IllegalStateException(method + " " + path + ": HTTP " + answer.statusCode()
                        + " " + answer.body());
            }
            return JsonParser.parseString(answer.body());
        }

        JsonObject get(String path) throws Exception {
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
