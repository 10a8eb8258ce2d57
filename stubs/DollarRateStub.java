/*
 * STAND-IN FOR: the outside service of dollar rates that the dashboard's rate card reads
 * (dashboard/DollarRate; the tree names no such host, only the rates page the card opens in
 * the browser). DollarRate reads the address from the system property duopos.dollar.url and
 * expects a JSON array with one object per rate: casa (its name: oficial, blue, bolsa,
 * contadoconliqui, mayorista, cripto, tarjeta), compra (buy), venta (sell) and optionally
 * fechaActualizacion (ISO time with offset).
 *
 * It serves the rates it is given, on every path:
 *   GET   the rates: the last POSTed body, else the file given at start (read afresh on every
 *         request), else an empty array.
 *   POST  a JSON array that replaces the rates from then on (answers 204).
 *
 * JDK only (com.sun.net.httpserver). Over https when started with -Dstub.keystore=<key.p12>
 * -Dstub.storepass=<password> (as stubs/start.sh does), otherwise over plain http.
 * Run:  java [-Dstub.keystore=.. -Dstub.storepass=..] stubs/DollarRateStub.java <port> [rates.json]
 * Port 0 takes a free port. The first line it prints is "listening on <port>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

public class DollarRateStub {

    /** The rates last POSTed; null until the first POST. */
    private static volatile byte[] posted;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DollarRateStub <port> [rates.json]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path file = args.length > 1 ? Path.of(args[1]) : null;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);

        HttpServer server;
        String keystore = System.getProperty("stub.keystore");
        if (keystore != null && !keystore.isEmpty()) {
            char[] pass = System.getProperty("stub.storepass", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", ex -> answer(ex, file));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void answer(HttpExchange ex, Path file) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            if ("POST".equals(method) || "PUT".equals(method)) {
                byte[] body = ex.getRequestBody().readAllBytes();
                if (!new String(body, StandardCharsets.UTF_8).trim().startsWith("[")) {
                    send(ex, 400, "{\"error\":\"a JSON array of rates is expected\"}");
                    return;
                }
                posted = body;
                ex.sendResponseHeaders(204, -1);
                return;
            }
            if (!"GET".equals(method)) {
                send(ex, 405, "{\"error\":\"GET or POST\"}");
                return;
            }
            byte[] rates = posted;
            if (rates == null) {
                rates = file != null && Files.isRegularFile(file)
                        ? Files.readAllBytes(file) : "[]".getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, rates.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(rates);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
