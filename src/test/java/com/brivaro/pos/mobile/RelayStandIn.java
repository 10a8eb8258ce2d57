package com.brivaro.pos.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

/**
 * The relay stand-in (stubs/RelayStub.java) for a test class: its key made now as stubs/start.sh
 * does, the stub compiled from its source and started over https on a free port in this JVM, and
 * the JVM set to trust it until {@link #stop}.
 */
public final class RelayStandIn {

    /** The relay's address, as the setting mobile.relay.url takes it. */
    public final String base;
    private final HttpServer server;
    private final HttpClient web;
    private final SSLContext oldTls;

    private RelayStandIn(HttpServer server, HttpClient web, SSLContext oldTls) {
        this.server = server;
        this.web = web;
        this.oldTls = oldTls;
        this.base = "https://localhost:" + server.getAddress().getPort();
    }

    /** Starts the relay with one store and its key; {@code work} is a scratch folder. */
    public static RelayStandIn start(Path work, String store, String key) throws Exception {
        Path p12 = work.resolve("server.p12");
        String pass = "pw" + Long.toHexString(System.nanoTime());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", p12.toString(), "-storepass", pass, "-keypass", pass).inheritIO().start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool");
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12.toFile())) {
            server.load(in, pass.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("relay", server.getCertificate("localhost"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        SSLContext oldTls = SSLContext.getDefault();
        SSLContext.setDefault(tls);

        Path classes = Files.createDirectories(work.resolve("stub"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), Path.of("stubs", "RelayStub.java").toString()));
        ClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()},
                RelayStandIn.class.getClassLoader());
        HttpServer relay = (HttpServer) loader.loadClass("RelayStub")
                .getMethod("start", int.class, String.class, String.class, Map.class)
                .invoke(null, 0, p12.toString(), pass, Map.of(store, key));
        return new RelayStandIn(relay, HttpClient.newBuilder().sslContext(tls).build(), oldTls);
    }

    /** Stops the relay and gives the JVM back its own trust. */
    public void stop() {
        server.stop(0);
        SSLContext.setDefault(oldTls);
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
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return answer(send(b), want);
    }

    /** The JSON of an answer with the status wanted. */
    public static JsonObject answer(HttpResponse<String> r, int want) {
        assertEquals(want, r.statusCode(), r.request().uri() + " answered " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
