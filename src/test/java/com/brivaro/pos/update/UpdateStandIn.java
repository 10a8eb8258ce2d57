package com.brivaro.pos.update;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

/**
 * Runs stubs/UpdateNoticeStub.java (the update and notice servers' stand-in) inside the test
 * JVM on a free port, once per JVM: compiled from the source, with a key made by keytool, and
 * the test JVM set to trust that key. {@link #start()} empties its folder for the next test.
 */
public final class UpdateStandIn {

    private static UpdateStandIn running;

    /** The stand-in's folder: update/, files/ and notice/. */
    public final Path dir;
    /** "localhost:port", for the server settings. */
    public final String address;
    private final SSLContext trust;
    /** Each request the stand-in logs, with the time it was seen. */
    private final List<Object[]> requests = new CopyOnWriteArrayList<>();

    private UpdateStandIn(Path work) throws Exception {
        dir = Files.createDirectories(work.resolve("serve"));
        String pass = UUID.randomUUID().toString();
        Path key = work.resolve("server.p12");
        Path cert = work.resolve("localhost.pem");
        Path trustStore = work.resolve("trust.p12");
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", key.toString(), "-storepass", pass, "-keypass", pass);
        keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", key.toString(),
                "-storepass", pass, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", pass);
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        trust = trusting(trustStore, pass);

        Path classes = Files.createDirectories(work.resolve("classes"));
        Path source = Paths.get(System.getProperty("user.dir"), "stubs", "UpdateNoticeStub.java");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), source.toString()) != 0) {
            throw new IllegalStateException("stand-in not compiled: " + source);
        }
        // The stand-in logs "METHOD /path -> status" on standard output; the lines are noted.
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                requests.add(new Object[] {System.currentTimeMillis(), line});
                super.println(line);
            }
        });
        System.setProperty("stub.keystore", key.toString());
        System.setProperty("stub.storepass", pass);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        address = "localhost:" + port;
        ClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, getClass().getClassLoader());
        loader.loadClass("UpdateNoticeStub").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {String.valueOf(port), dir.toString()});
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }

    private static SSLContext trusting(Path trustStore, String pass) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore.toFile())) {
            store.load(in, pass.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * The running stand-in with an empty folder. The JVM's default TLS context is set to trust it
     * each time, in case the trust-store properties came after the first https call.
     */
    public static synchronized UpdateStandIn start() throws Exception {
        if (running == null) {
            running = new UpdateStandIn(Files.createTempDirectory("update-stand-in"));
        }
        SSLContext.setDefault(running.trust);
        try (Stream<Path> all = Files.walk(running.dir)) {
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(running.dir)).forEach(p -> p.toFile().delete());
        }
        for (String sub : new String[] {"update", "files", "notice"}) {
            Files.createDirectories(running.dir.resolve(sub));
        }
        running.requests.clear();
        return running;
    }

    /** Lists {@code version} for {@code edition}, with {@code content} as its installer file. */
    public void offer(String edition, String version, String file, byte[] content, String notes) throws Exception {
        Files.write(dir.resolve("files").resolve(file), content);
        Files.writeString(dir.resolve("update").resolve(edition + ".properties"),
                "version=" + version + "\nfile=" + file + "\nnotes=" + notes + "\n");
    }

    /** Serves {@code json} as the notice catalogue {@code name}. */
    public void notice(String name, String json) throws Exception {
        Files.writeString(dir.resolve("notice").resolve(name + ".json"), json);
    }

    /** Waits until the stand-in answered a request for {@code path} made at {@code since} or later. */
    public boolean awaitRequest(String path, long since, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (Object[] r : requests) {
                if ((Long) r[0] >= since && ((String) r[1]).contains(" " + path + " -> ")) {
                    return true;
                }
            }
            Thread.sleep(200);
        }
        return false;
    }
}
