package com.brivaro.pos.online;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.ui.DuoOrderAlert;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Fetches the venue's web orders while the till is up, every
 * {@value #EVERY_SECONDS} seconds.
 */
@Slf4j
public final class WebOrderService {

    /**
     * Also the delay between order rounds, counted from the end of one round.
     */
    private static final int EVERY_SECONDS = 60;

    private static ScheduledExecutorService timer;
    /**
     * Written by start and read on the timer thread, hence volatile.
     */
    private static volatile AppView app;
    /** Orders created before the till started are old news — only new ones are rung for. */
    private static volatile LocalDateTime toldUntil = LocalDateTime.now();
    private static volatile String lastError;
    private static volatile LocalDateTime lastLook;
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /** What the last points round reported — null when there was nothing to report. */
    private static volatile String pointsError;

    /** Why the customers book isn't coming through, null when it is. */
    private static volatile String customersError;

    private WebOrderService() {
    }

    /**
     * Each call replaces the view and configures coupons again. The timer and its schedules are
     * only created on the first call.
     */
    public static synchronized void start(AppView view) {
        app = view;
        ShopCoupons.configure(view.getProperties());
        if (timer != null) {
            return;
        }
        // A daemon thread, so the timer never keeps the JVM running.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "web-orders");
            t.setDaemon(true);
            return t;
        });
        // Orders every minute.
        timer.scheduleWithFixedDelay(WebOrderService::round, 15, EVERY_SECONDS, TimeUnit.SECONDS);
        // Points every five minutes.
        timer.scheduleWithFixedDelay(WebOrderService::pointsRound, 40, 300, TimeUnit.SECONDS);
        // Customers every ten minutes.
        timer.scheduleWithFixedDelay(WebOrderService::customersRound, 25, 600, TimeUnit.SECONDS);
        // Coupons every five minutes.
        timer.scheduleWithFixedDelay(ShopCoupons::soon, 50, 300, TimeUnit.SECONDS);
    }

    /** Told each time a look at the orders ends. */
    public static void addListener(Runnable r) {
        // The same runnable is registered only once.
        if (!LISTENERS.contains(r)) {
            LISTENERS.add(r);
        }
    }

    public static void removeListener(Runnable r) {
        LISTENERS.remove(r);
    }

    /** What the last fetch reported — null for a good one. */
    public static String lastError() {
        return lastError;
    }

    public static LocalDateTime lastLook() {
        return lastLook;
    }

    /** Whether this till brings the venue's orders in. */
    public static boolean fetchesHere(AppView view) {
        return view != null
                && OnlineSettings.from(view.getProperties()).problem().isEmpty()
                && OnlineSettings.talksHere(view.getProperties());
    }

    /** What the last points round reported — null for a good one. */
    public static String pointsError() {
        return pointsError;
    }

    /** Whether this till is the one that talks to the shop about points. */
    public static boolean pointsHere(AppView view) {
        return view != null
                && DuoFeatures.on("shop") && DuoFeatures.on("points")
                && !OnlineSettings.from(view.getProperties()).shopUrl.isEmpty()
                && !OnlineSettings.pointsKey(view.getProperties()).isEmpty()
                && OnlineSettings.talksHere(view.getProperties());
    }

    /** What the last customers round reported — null for a good one. */
    public static String customersError() {
        return customersError;
    }

    /**
     * Whether this till is the one that goes and looks at the shop's customers.
     * Needs no points key.
     */
    public static boolean customersHere(AppView view) {
        return view != null
                && DuoFeatures.on("shop")
                && OnlineSettings.from(view.getProperties()).problem().isEmpty()
                && OnlineSettings.importCustomers(view.getProperties())
                && OnlineSettings.talksHere(view.getProperties());
    }

    private static void customersRound() {
        // Read once, so the whole round uses one view even if start swaps it.
        AppView view = app;
        if (!customersHere(view)) {
            return;
        }
        com.brivaro.data.loader.Session session = null;
        try {
            session = AppViewConnection.createSession(view.getProperties());
            ShopCustomers.Result r = ShopCustomers.sync(session.getConnection(),
                    ShopCustomers.from(new WooClient(OnlineSettings.from(view.getProperties()))));
            customersError = r.error;
            // Logged only when something changed.
            if (r.created + r.linked + r.updated > 0) {
                log.info("Shop customers: {} new, {} linked, {} updated",
                        r.created, r.linked, r.updated);
            }
        } catch (Exception e) {
            // String.valueOf keeps the error non-null even when the exception has no message, so
            // the round still reads as failed.
            customersError = String.valueOf(e.getMessage());
            log.warn("Shop customers not taken: {}", e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private static void pointsRound() {
        AppView view = app;
        if (!pointsHere(view)) {
            return;
        }
        com.brivaro.data.loader.Session session = null;
        try {
            session = AppViewConnection.createSession(view.getProperties());
            ShopPoints.Result r = ShopPoints.sync(session.getConnection(),
                    new ShopPoints.Client(OnlineSettings.from(view.getProperties()).shopUrl,
                            OnlineSettings.pointsKey(view.getProperties())));
            pointsError = r.error;
            if (r.error != null) {
                log.info("Shop points: {}", r.error);
            }
        } catch (Exception e) {
            pointsError = String.valueOf(e.getMessage());
            log.warn("Shop points not matched: {}", e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private static void round() {
        AppView view = app;
        // With the orders feature off, nothing is fetched and listeners are not told.
        if (view == null || !DuoFeatures.on("orders")) {
            return;
        }
        // A runtime exception escaping a fixed-delay task would stop all later runs, so it is
        // caught here.
        try {
            lookNow(view);
        } catch (RuntimeException e) {
            log.warn("Web orders round failed: {}", e.getMessage());
        }
    }

    /**
     * Fetches one now.
     *
     * @return how many new orders came in
     */
    public static synchronized int lookNow(AppView view) {
        // Synchronized so a timer round, a soon() round and a direct call never overlap.
        int added = 0;
        com.brivaro.data.loader.Session session = null;
        try {
            session = AppViewConnection.createSession(view.getProperties());
            // Settings are read each round, not once at start-up.
            OnlineSettings.reload(session.getConnection());
            // Only the till that takes orders talks to the shop.
            if (fetchesHere(view)) {
                // Records when this till last looked.
                OnlineSettings.seen(session.getConnection(), LocalDateTime.now());
                WooClient shop = new WooClient(OnlineSettings.from(view.getProperties()));
                WebOrders.Result r = WebOrders.collect(session.getConnection(), shop);
                // A good fetch sets this back to null.
                lastError = r.error;
                added = r.added;
                lastLook = LocalDateTime.now();

                // Send the order steps back to the shop; a miss is retried on the next round.
                if (r.error == null) {
                    // Steps are pushed only after a clean fetch.
                    try {
                        OrderShare.Sent sent = OrderShare.push(session.getConnection(), shop,
                                OrderShare.posId(session.getConnection()));
                        if (sent.error != null) {
                            log.info("Web order steps not sent to the shop yet: {}", sent.error);
                        }
                    } catch (SQLException e) {
                        log.warn("Web order steps not sent to the shop: {}", e.getMessage());
                    }
                }
            }

            // Every till rings, not only the one that fetches.
            tellAboutNew(session);
        } catch (Exception e) {
            // Any failure, including one while ringing, becomes the last error.
            lastError = String.valueOf(e.getMessage());
            log.warn("Web orders not fetched: {}", e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // Listeners run on the event dispatch thread.
        for (Runnable r : LISTENERS) {
            // Told after every look, failed or not.
            SwingUtilities.invokeLater(r);
        }
        return added;
    }

    /** Look again now rather than at the next minute. */
    public static synchronized void soon() {
        // Does nothing before start; the one-off round still goes through the same lock.
        if (timer != null) {
            timer.schedule(WebOrderService::round, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Tells once about new orders that arrived since the last round. A round that
     * finds nothing new stays quiet, and stops the bell when nothing is waiting.
     */
    private static void tellAboutNew(com.brivaro.data.loader.Session session) throws SQLException {
        // The tables may not exist yet on a till that does not fetch.
        WebOrders.ensureTables(session.getConnection());
        // Both tables must exist before the query below reads them.
        OrderFlow.ensureTable(session.getConnection());
        // Starts at the last mark, so the mark never moves back.
        LocalDateTime newest = toldUntil;
        int count = 0;
        try (PreparedStatement st = session.getConnection().prepareStatement(
                // Orders that already have a flow step are not rung for.
                "SELECT RECEIVED FROM duo_web_orders"
                + " WHERE STAGE = ? AND RECEIVED > ?"
                + " AND ID NOT IN (SELECT ORDERID FROM duo_order_flow WHERE STEP IS NOT NULL AND STEP <> '')")) {
            st.setString(1, "new");
            // Strictly later than the mark. Orders already counted are not rung again, and one
            // received at exactly the mark is not counted.
            st.setTimestamp(2, java.sql.Timestamp.valueOf(toldUntil));
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    count++;
                    LocalDateTime at = rs.getTimestamp(1).toLocalDateTime();
                    if (at.isAfter(newest)) {
                        newest = at;
                    }
                }
            }
        }
        // Example: if the mark was 10:00 and orders came in at 10:02 and 10:05, the mark becomes
        // 10:05 and the next round counts only later ones.
        toldUntil = newest;
        if (count > 0) {
            final int n = count;
            // Windows are handled on the event dispatch thread.
            SwingUtilities.invokeLater(() -> showAlert(n));
        } else if (com.brivaro.pos.online.OrderBell.ringing() && !anyWaiting(session)) {
            // Nothing is waiting any more; stop the bell.
            SwingUtilities.invokeLater(WebOrderService::endAlert);
        }
    }

    /** Whether an untouched order still needs a person to make it. */
    private static boolean anyWaiting(com.brivaro.data.loader.Session session) throws SQLException {
        try (PreparedStatement st = session.getConnection().prepareStatement(
                "SELECT COUNT(*) FROM duo_web_orders"
                + " WHERE STAGE = ? AND ID NOT IN (SELECT ORDERID FROM duo_order_flow WHERE STEP IS NOT NULL AND STEP <> '')")) {
            st.setString(1, "new");
            try (ResultSet rs = st.executeQuery()) {
                // True when at least one new order has no flow step yet.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static void endAlert() {
        com.brivaro.pos.online.OrderBell.stop();
        // Only touched on the event dispatch thread, through invokeLater here and in tellAboutNew.
        if (shown != null) {
            shown.dispose();
            shown = null;
        }
    }

    /** The alert window still up, replaced when a new one is shown. */
    private static JWindow shown;

    private static void showAlert(int count) {
        AppView view = app;
        if (view == null) {
            return;
        }
        // The bell only rings when the settings turn it on.
        boolean bell = com.brivaro.pos.online.OrderBell.on(view.getProperties());
        if (bell) {
            com.brivaro.pos.online.OrderBell.start();
        }
        // The older window is closed, so only one alert is up at a time.
        if (shown != null) {
            shown.dispose();
        }
        com.brivaro.pos.ui.DuoOrderAlert.Spec s = new com.brivaro.pos.ui.DuoOrderAlert.Spec();
        s.color = new Color(0x2563EB);
        s.icon = "ShoppingBag";
        s.title = AppLocal.getIntString("ui.webord.alerttitle");
        s.lines = Collections.singletonList(
                MessageFormat.format(AppLocal.getIntString("ui.webord.alerttext"), count));
        s.soundKey = "weborders.bell";
        s.props = view.getProperties();
        s.ringing = bell;
        // Answering the alert stops the bell and forgets the window before the page opens.
        s.onOpen = () -> {
            com.brivaro.pos.online.OrderBell.stop();
            shown = null;
            openPage(view);
        };
        s.onLater = () -> {
            com.brivaro.pos.online.OrderBell.stop();
            shown = null;
        };
        // With the bell on the alert stays until answered; otherwise it closes by itself.
        s.closeAfter = bell ? 0 : 120;
        // Kept so a later alert or endAlert can close it.
        shown = com.brivaro.pos.ui.DuoOrderAlert.show(s);
    }

    /**
     * Opens the orders page if the current user may see it.
     */
    public static void openPage(AppView view) {
        try {
            // Before login there may be no user view or user; the page then stays shut.
            if (view.getAppUserView() != null
                    && view.getAppUserView().getUser() != null
                    && view.getAppUserView().getUser().hasPermission(
                    "com.brivaro.pos.ui.DuoWebOrdersPanel")) {
                view.getAppUserView().showTask("com.brivaro.pos.ui.DuoWebOrdersPanel");
            }
        } catch (RuntimeException e) {
            // Opening the page is best effort.
        }
    }
}
