/*
 * Uploads this store's sales snapshot to the relay from one daemon timer thread once start() has
 * run. The first round waits 30 seconds, and each round books the next in its finally block with
 * the interval read from the current settings. A round sends only while mobile.enabled is exactly
 * "true", opening a database session for that send and closing it afterwards. sendTest() goes
 * through the same send path with a store and key that are not yet saved. Failures come back in a
 * Status instead of being thrown.
 */
package com.brivaro.pos.mobile;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.AppViewConnection;

import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Sends the owner's sales page to the relay: the {@link SalesSnapshot} of
 * this store, every {@code mobile.interval} seconds while {@code mobile.enabled}
 * is on. The owner reads it at {@link #pageUrl}.
 */
@Slf4j
public final class SalesReportService {

    /** How one send went. */
    public static final class Status {
        /**
         * ok is true only when the relay accepted the snapshot; time is set only on success and
         * message only on failure.
         */
        public boolean ok;
        public LocalDateTime time;
        public String message;
    }

    /**
     * Null until the first start(); both are synchronized on the class, so later calls only
     * refresh the remembered settings.
     */
    private static ScheduledExecutorService timer;

    private SalesReportService() {}

    /** Seconds between two reports: {@code mobile.interval}, 60 by default, 30 to 3600. */
    public static int intervalOf(AppProperties props) {
        try {
            // For example, "10" becomes 30, "7200" becomes 3600 and "90" stays 90; a missing or
            // blank setting reaches parseInt as "" and falls back to 60.
            return Math.max(30, Math.min(3600, Integer.parseInt(Relay.value(props, "mobile.interval"))));
        } catch (NumberFormatException e) {
            return 60;
        }
    }

    /** The page the owner opens on the phone; "" while no relay, store or key is set. */
    public static String pageUrl(AppProperties props) {
        String page = Relay.page(props, "s");
        String key = Relay.value(props, Relay.KEY);
        // The key is required as well as the page because the token is derived from it.
        return page.isEmpty() || key.isEmpty() ? ""
                : page + "/" + Relay.viewToken(Relay.value(props, Relay.STORE), key);
    }

    /** Starts the reports; the settings are read again before every send. */
    public static synchronized void start(AppView app) {
        // Runs before the timer check, so every start() refreshes the remembered settings even
        // when reports are already running.
        Relay.remember(app.getProperties());
        if (timer != null) {
            return;
        }
        // A daemon thread does not keep the JVM alive when the application exits.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sales-report");
            t.setDaemon(true);
            return t;
        });
        // Scheduled once instead of at a fixed rate: each round books the next, so interval
        // changes take effect and rounds never overlap.
        timer.schedule(() -> round(app), 30, TimeUnit.SECONDS);
    }

    private static void round(AppView app) {
        AppProperties props = app.getProperties();
        try {
            if ("true".equals(props.getProperty("mobile.enabled"))) {
                Status s = send(props, Relay.of(props), Relay.value(props, Relay.STORE));
                if (!s.ok) {
                    log.info("Sales page not sent: {}", s.message);
                }
            }
        } catch (RuntimeException e) {
            // Keeps an unexpected failure from ending the chain of rounds, since the finally block
            // still books the next one.
            log.warn("Sales page not sent: {}", e.getMessage());
        } finally {
            // The interval comes from the settings read at the start of this round.
            timer.schedule(() -> round(app), intervalOf(props), TimeUnit.SECONDS);
        }
    }

    /** Sends one report with the store id and key as typed, before they are saved. */
    public static Status sendTest(AppProperties config, String store, String key) {
        // The store is trimmed here because send() hands it straight to SalesRepository, while
        // Relay trims only its own copy.
        return send(config, new Relay(Relay.base(), store, key), store == null ? "" : store.trim());
    }

    private static Status send(AppProperties props, Relay relay, String store) {
        Status s = new Status();
        Session session = null;
        try {
            String problem = relay.problem();
            if (problem != null) {
                // Thrown so the catch block below fills message just as it does for a network or
                // database failure.
                throw new IllegalStateException(problem);
            }
            session = AppViewConnection.createSession(props);
            SalesSnapshot snapshot = SalesRepository.load(session.getConnection(), store, LocalDateTime.now());
            // The snapshot's JSON text is parsed back into an element because put() takes a
            // JsonElement.
            relay.put("/sales", JsonParser.parseString(snapshot.toJson()));
            s.ok = true;
            s.time = LocalDateTime.now();
        } catch (Exception e) {
            s.ok = false;
            s.message = Relay.why(e);
        } finally {
            if (session != null) {
                // Closed on success and on failure alike; session stays null when the failure came
                // before it was opened.
                session.close();
            }
        }
        return s;
    }
}
