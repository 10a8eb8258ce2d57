package com.brivaro.pos.update;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.brivaro.pos.forms.LicenseStatus;

/**
 * Asks the update server what the latest version of this edition is.
 *
 * <p>The server lists one manifest per edition at
 * {@code <server>/update/<edition>.json} (see {@link UpdateInfo} for its
 * fields). The update and notice servers are chosen by the system properties
 * {@link #SERVER_PROPERTY} and {@link #NOTICE_PROPERTY}, like the licence
 * server; without them the built-in addresses are used.</p>
 */
public final class UpdateChecker {

    /** System property with the update server (bare host, host:port or URL). */
    public static final String SERVER_PROPERTY = "duopos.update.server";
    /** System property with the notice server. */
    public static final String NOTICE_PROPERTY = "duopos.notice.server";

    private static final String DEFAULT_SERVER = "https://updates.example";
    private static final String DEFAULT_NOTICE = "https://notice-server.example";

    private UpdateChecker() {}

    /** The update server in use, always over https and without a trailing slash. */
    public static String server() {
        return LicenseStatus.normalizeServer(System.getProperty(SERVER_PROPERTY), DEFAULT_SERVER);
    }

    /** The notice server in use, always over https and without a trailing slash. */
    public static String noticeServer() {
        return LicenseStatus.normalizeServer(System.getProperty(NOTICE_PROPERTY), DEFAULT_NOTICE);
    }

    /** The edition this build runs as: "argentina", "online" or "korea". */
    public static String edition() {
        if (Boolean.getBoolean("duopos.edition.arca")) {
            return "argentina";
        }
        if (Boolean.getBoolean("duopos.edition.online")) {
            return "online";
        }
        return "korea";
    }

    /**
     * The announced version when it is newer than {@code currentVersion} and its
     * installer lives on {@code server}; null when there is nothing (trusted) newer.
     */
    public static UpdateInfo checkNewer(String server, String edition, String currentVersion)
            throws IOException {
        String body = fetch(server + "/update/" + edition + ".json");
        UpdateInfo info = UpdateInfo.parse(body);
        if (info == null || !info.isTrusted(server)
                || !UpdateInfo.isNewer(info.version, currentVersion)) {
            return null;
        }
        return info;
    }

    /**
     * The body at {@code url}, or null when the server has none (404/410).
     * Any other failure, including no network, is an {@link IOException}.
     */
    public static String fetch(String url) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8),
                Duration.ofSeconds(10));
        int code = response.statusCode();
        if (code == 404 || code == 410) {
            return null;
        }
        if (code / 100 != 2) {
            throw new IOException("HTTP " + code + " from " + url);
        }
        return response.body();
    }

    /** Sends the request, following redirects; being interrupted is an {@link IOException}. */
    static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> body, Duration connectTimeout)
            throws IOException {
        try {
            // Made per call, like the licence check, so it takes the JVM's current TLS settings.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(connectTimeout)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            return client.send(request, body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }
}
