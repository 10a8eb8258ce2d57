package com.brivaro.pos.forms;

import com.brivaro.pos.ui.DuoSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Talks to the license server's auth endpoint.
 *
 * <p>{@code hello} -- a periodic presence message (version, edition, shop,
 * host and OS of this install), sent from a background daemon thread.
 *
 * <p>{@code feedback} / {@code feedback_status} -- posts feedback messages
 * and reads back their status.
 *
 * <p>All calls are best-effort: failures are only logged.
 */
@Slf4j
public final class ServerLink {

    /**
     * Set once by start, under the class lock.
     */
    private static ScheduledExecutorService scheduler;

    private ServerLink() {
    }

    /** {@code <server url>/duoauth/auth.php}. */
    private static String endpoint(AppProperties props) {
        return LicenseStatus.serverUrl(props) + "/duoauth/auth.php";
    }

    private static List<String> macs() {
        return LicenseStatus.orderedMacs();
    }

    /** Edition text, e.g. "UI Food Multi-3". */
    private static String edition() {
        StringBuilder e = new StringBuilder("UI");
        if (Boolean.getBoolean("duopos.food") || EditionChoice.foodOnly()) {
            e.append(" Food");
        }
        String multi = System.getProperty("duopos.multi");
        if (multi != null && !multi.isEmpty()) {
            e.append(" Multi-").append(multi);
        }
        return e.toString();
    }

    /** URL-encoded form body from key/value pairs; a null value is sent empty. */
    private static String form(String... pairs) {
        StringBuilder b = new StringBuilder();
        // A trailing key without a value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (b.length() > 0) {
                b.append('&');
            }
            b.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], StandardCharsets.UTF_8));
        }
        return b.toString();
    }

    /** Posts a form body and returns the trimmed response; anything but HTTP 200 fails. */
    private static String post(AppProperties props, String body) throws IOException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint(props)))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        try {
            HttpResponse<String> response = client.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new IOException("server answered " + response.statusCode());
            }
            return response.body() == null ? "" : response.body().trim();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    /** Starts the daemon that sends the hellos, unless already started or
     *  {@code update.check} is "false". */
    public static synchronized void start(AppProperties props, AppView app) {
        // A missing update.check setting still starts the daemon, and only the first call creates
        // the scheduler.
        if (scheduler != null || "false".equalsIgnoreCase(props.getProperty("update.check"))) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "server-hello");
            // As a daemon, the thread does not keep the JVM alive on exit.
            t.setDaemon(true);
            return t;
        });
        // The first hello goes out after 20 s. Later ones go out 12 h after the previous one
        // finishes.
        scheduler.scheduleWithFixedDelay(() -> hello(props, app), 20, 12 * 60 * 60, TimeUnit.SECONDS);
    }

    /** One hello; silent on any failure. */
    private static void hello(AppProperties props, AppView app) {
        // Everything is caught because an exception escaping a scheduleWithFixedDelay task cancels
        // all later runs.
        try {
            List<String> macs = macs();
            // Without a MAC address there is no identity to send, so nothing is posted.
            if (macs.isEmpty()) {
                return;
            }
            String shop = "";
            try {
                shop = DuoSettings.get(app, "shop.name", "");
            } catch (RuntimeException ignore) {
                // settings unavailable: shop stays empty
            }
            String host = "";
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception ignore) {
                // host name unavailable: sent empty
            }
            String reply = post(props, form(
                    "act", "hello",
                    "mac_addr", macs.get(0),
                    "macs", String.join(",", macs),
                    "program", "DuoPOS UI",
                    "edition", edition(),
                    "version", "2.10",
                    "shop", shop,
                    "host", host,
                    "os", System.getProperty("os.name", "") + " "
                            + System.getProperty("os.version", "")));
            log.debug("Server hello: {}", reply);
        } catch (Exception e) {
            log.info("Server hello skipped: {}", e.getMessage());
        }
    }

    /** Posts one feedback message. Returns true only when the server took it
     *  ("ok"); any failure is silent apart from the log line. */
    public static boolean sendFeedback(AppView app, String cid, String category,
                                       String title, String body, String author,
                                       String shop) {
        try {
            List<String> macs = macs();
            if (macs.isEmpty()) {
                return false;
            }
            String reply = post(app.getProperties(), form(
                    "act", "feedback",
                    "mac_addr", macs.get(0),
                    "cid", cid,
                    "category", category,
                    "title", title,
                    "body", body,
                    "author", author,
                    "shop", shop,
                    "version", "2.10"));
            // Any reply beginning with "ok" counts as accepted.
            return reply.startsWith("ok");
        } catch (Exception e) {
            log.info("Feedback not sent: {}", e.getMessage());
            return false;
        }
    }

    /** Reads the status of this shop's feedback messages.
     *  Each row: [cid, status, title, note (Base64-decoded)]. */
    public static List<String[]> feedbackStatus(AppView app) {
        List<String[]> out = new ArrayList<>();
        try {
            List<String> macs = macs();
            if (macs.isEmpty()) {
                return out;
            }
            String reply = post(app.getProperties(), form(
                    "act", "feedback_status", "mac_addr", macs.get(0)));
            // "\\R" splits on any line-break style.
            for (String line : reply.split("\\R")) {
                // The limit of -1 keeps trailing empty fields, so a row with an empty note still
                // has 4 fields.
                String[] f = line.split(";", -1);
                // Rows that are short, have an empty cid, or start with "fail" are skipped.
                if (f.length < 4 || f[0].isEmpty() || line.startsWith("fail")) {
                    continue;
                }
                String rep = "";
                try {
                    rep = new String(Base64.getDecoder().decode(f[3]), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException ignore) {
                    // not valid Base64: note stays empty
                }
                out.add(new String[] {f[0], f[1], f[2], rep});
            }
        } catch (Exception e) {
            log.info("Feedback status not read: {}", e.getMessage());
        }
        return out;
    }
}
