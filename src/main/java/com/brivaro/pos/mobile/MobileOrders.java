package com.brivaro.pos.mobile;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.online.OrderBell;
import com.brivaro.pos.printer.TicketParser;
import com.brivaro.pos.sales.DataLogicReceipts;
import com.brivaro.pos.sales.TaxesLogic;
import com.brivaro.pos.scripting.ScriptEngine;
import com.brivaro.pos.scripting.ScriptFactory;
import com.brivaro.pos.ticket.UserInfo;
import com.brivaro.pos.ui.DuoPrintLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Phone orders from the staff and QR orders from customers, through the
 * relay ({@link Relay}). Every {@code mobile.orders.interval} seconds the till
 * takes the new orders, places the waiting ones on their table (or as a held
 * ticket), tells the relay each order's status, and sends the catalogue again
 * when it changed.
 *
 * <p>Staff orders are placed at once; customer orders wait as "pending"
 * until the cashier accepts them. With the kitchen mode "auto" the kitchen
 * slip prints when an order is placed, with "button" only from the list.</p>
 */
@Slf4j
public final class MobileOrders {

    private static final String RINGER = "mobile";
    private static final String SOUND = "mobile.orders.sound";
    private static final String KITCHEN_TEMPLATE = "Printer.Ticket.P1";

    private static ScheduledExecutorService timer;
    private static volatile AppView app;
    private static volatile LocalDateTime lastPull;
    private static volatile String lastError;
    /** The catalogue must be sent again. */
    private static volatile boolean catalogDirty = true;
    /** The relay and store the catalogue and photos went to. */
    private static volatile String sentTo;
    /** Photos the relay already has from this run. */
    private static final Set<String> SENT_PHOTOS = ConcurrentHashMap.newKeySet();
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private MobileOrders() {}

    /** Whether this till takes the phone and customer orders. */
    public static boolean receivesHere(AppProperties props) {
        return "true".equals(Relay.value(props, "mobile.orders"))
                && (DuoFeatures.on("phoneorders") || DuoFeatures.on("customerorders"));
    }

    /** Seconds between two looks at the relay: 5 by default, 3 to 120. */
    public static int intervalOf(AppProperties props) {
        try {
            return Math.max(3, Math.min(120, Integer.parseInt(Relay.value(props, "mobile.orders.interval"))));
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    /** off, auto or button. */
    public static String kitchenMode(AppProperties props) {
        String mode = Relay.value(props, "mobile.orders.kitchenmode");
        return "auto".equals(mode) || "button".equals(mode) ? mode : "off";
    }

    public static boolean soundOn(AppProperties props) {
        return OrderBell.soundOn(props, SOUND);
    }

    public static LocalDateTime lastPull() {
        return lastPull;
    }

    /** Why the last look failed, or null. */
    public static String lastError() {
        return lastError;
    }

    /** Starts the looks; the settings are read again before each one. */
    public static synchronized void start(AppView view) {
        app = view;
        Relay.remember(view.getProperties());
        OrderBell.ringerOf(SOUND, RINGER);
        if (timer != null) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mobile-orders");
            t.setDaemon(true);
            return t;
        });
        timer.schedule(MobileOrders::scheduled, 10, TimeUnit.SECONDS);
    }

    private static void scheduled() {
        round();
        AppView view = app;
        timer.schedule(MobileOrders::scheduled,
                intervalOf(view == null ? null : view.getProperties()), TimeUnit.SECONDS);
    }

    /** Look now rather than at the next interval. */
    public static synchronized void soon() {
        if (timer != null) {
            timer.schedule(MobileOrders::round, 300, TimeUnit.MILLISECONDS);
        }
    }

    /** The catalogue changed (sold out, tables, hours, texts): send it at the next look. */
    public static void catalogChanged() {
        catalogDirty = true;
        soon();
    }

    public static void addListener(Runnable r) {
        if (!LISTENERS.contains(r)) {
            LISTENERS.add(r);
        }
    }

    public static void removeListener(Runnable r) {
        LISTENERS.remove(r);
    }

    /** A pending customer order is taken: it is placed at the next look. */
    public static void accept(String id) {
        change(id, c -> MobileOrderStore.setStatus(c, id, MobileOrderStore.WAITING, "", ""));
    }

    /** A pending customer order is turned down; the customer is told. */
    public static void reject(String id) {
        change(id, c -> MobileOrderStore.setStatus(c, id, MobileOrderStore.REJECTED,
                AppLocal.getIntString("ui.custqr.st.rejected"), ""));
    }

    /** The customer's order is ready to collect; the customer is told. */
    public static void ready(String id) {
        change(id, c -> MobileOrderStore.setReady(c, id, LocalDateTime.now()));
    }

    private interface Change {
        void run(Connection c) throws SQLException;
    }

    /**
     * Runs a change on the timer's thread, between two looks: a look that has just told the relay
     * an order's status would otherwise mark a change made meanwhile as told too.
     */
    private static void change(String id, Change what) {
        AppView view = app;
        if (view == null || timer == null) {
            return;
        }
        timer.execute(() -> {
            try {
                what.run(view.getSession().getConnection());
            } catch (SQLException e) {
                log.warn("Phone order {} not changed: {}", id, e.getMessage());
                lastError = e.getMessage();
            }
            round();
        });
    }

    /** Prints the kitchen slip of a placed order again; {@code done} gets the problem or null, on the EDT. */
    public static void printOrder(String id, Consumer<String> done) {
        AppView view = app;
        if (view == null || timer == null) {
            done.accept(AppLocal.getIntString("ui.phone.notreceiving"));
            return;
        }
        timer.execute(() -> {
            String problem;
            Session session = null;
            try {
                session = AppViewConnection.createSession(view.getProperties());
                Connection c = session.getConnection();
                MobileOrderStore.Order o = MobileOrderStore.load(c, id);
                UserInfo user = user(view);
                if (o == null || user == null) {
                    problem = AppLocal.getIntString("ui.custqr.notontable");
                } else {
                    DataLogicReceipts receipts = new DataLogicReceipts();
                    receipts.init(session);
                    problem = MobileOrderPlacer.printExisting(c, receipts, o, restaurant(view), user,
                            kitchen(view));
                }
            } catch (Exception e) {
                problem = Relay.why(e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
            String result = problem;
            SwingUtilities.invokeLater(() -> done.accept(result));
        });
    }

    /** Places a waiting or failed order again; {@code force} ignores a table someone holds. */
    public static void retry(String id, boolean force) {
        AppView view = app;
        if (view == null || timer == null) {
            return;
        }
        timer.execute(() -> {
            Session session = null;
            try {
                session = AppViewConnection.createSession(view.getProperties());
                MobileOrderStore.Order o = MobileOrderStore.load(session.getConnection(), id);
                if (o != null) {
                    place(view, session, o, force);
                }
            } catch (Exception e) {
                lastError = Relay.why(e);
                log.warn("Phone order {} not placed: {}", id, e.getMessage());
            } finally {
                if (session != null) {
                    session.close();
                }
            }
            tell();
            soon();
        });
    }

    // ---- one look -------------------------------------------------------------

    /** Runs only on the timer's one thread, so two looks never overlap. */
    private static void round() {
        AppView view = app;
        if (view == null || !receivesHere(view.getProperties())) {
            return;
        }
        AppProperties props = view.getProperties();
        Relay relay = Relay.of(props);
        Session session = null;
        try {
            session = AppViewConnection.createSession(props);
            Connection c = session.getConnection();
            MobileOrderStore.ensureTables(c);
            if (!relay.id().equals(sentTo)) {
                sentTo = relay.id();
                SENT_PHOTOS.clear();
                catalogDirty = true;
            }

            if (catalogDirty) {
                catalogDirty = false;
                try {
                    publish(c, relay, view);
                } catch (Exception e) {
                    catalogDirty = true;
                    throw e;
                }
            }

            JsonObject answer = relay.get("/orders");
            if (answer.has("orders") && answer.get("orders").isJsonArray()) {
                for (JsonElement e : answer.getAsJsonArray("orders")) {
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    MobileOrderStore.Order o = MobileOrderStore.fromJson(e.getAsJsonObject());
                    if (o.id.isEmpty() || MobileOrderStore.exists(c, o.id)) {
                        continue;
                    }
                    o.status = o.isCustomer() ? MobileOrderStore.PENDING : MobileOrderStore.WAITING;
                    MobileOrderStore.insert(c, o);
                }
            }

            for (MobileOrderStore.Order o : MobileOrderStore.waiting(c)) {
                place(view, session, o, false);
            }

            for (MobileOrderStore.Order o : MobileOrderStore.untold(c)) {
                JsonObject status = new JsonObject();
                status.addProperty("status", o.status);
                status.addProperty("message", o.message);
                status.addProperty("target", o.target);
                status.addProperty("ready", o.isReady());
                relay.post("/orders/" + Relay.encode(o.id), status);
                MobileOrderStore.setTold(c, o.id);
            }
            for (MobileOrderStore.Order o : MobileOrderStore.readyUntold(c)) {
                JsonObject status = new JsonObject();
                status.addProperty("status", o.status);
                status.addProperty("message", o.message);
                status.addProperty("target", o.target);
                status.addProperty("ready", true);
                relay.post("/orders/" + Relay.encode(o.id), status);
                MobileOrderStore.setReadyTold(c, o.id);
            }

            boolean attention = !MobileOrderStore.pending(c).isEmpty();
            if (attention && soundOn(props)) {
                OrderBell.start(RINGER);
            } else {
                OrderBell.stop(RINGER);
            }
            lastPull = LocalDateTime.now();
            lastError = null;
        } catch (Exception e) {
            lastError = Relay.why(e);
            log.info("Phone orders not taken: {}", e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }
        tell();
    }

    private static void tell() {
        for (Runnable r : LISTENERS) {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Sends the catalogue, and the photos the relay does not have yet. */
    private static void publish(Connection c, Relay relay, AppView view) throws Exception {
        Map<String, MobileCustomer.Photo> photos = new HashMap<>();
        String shop = MobileCatalog.setting(c, "shop.name");
        if (shop == null || shop.isEmpty()) {
            shop = Relay.value(view.getProperties(), "shop.name");
        }
        JsonObject menu = MobileCatalog.menu(c, shop, photos);
        for (MobileCustomer.Photo p : photos.values()) {
            if (!SENT_PHOTOS.contains(p.hash)) {
                relay.putBytes("/photos/" + p.hash, "image/jpeg", p.jpeg);
                SENT_PHOTOS.add(p.hash);
            }
        }
        relay.put("/menu", menu);
    }

    /** Places one order and stores the outcome; the relay hears it at the next look. */
    private static void place(AppView view, Session session, MobileOrderStore.Order o, boolean force)
            throws Exception {
        UserInfo user = user(view);
        if (user == null) {
            return;
        }
        Connection c = session.getConnection();
        DataLogicSales sales = new DataLogicSales();
        sales.init(session);
        DataLogicReceipts receipts = new DataLogicReceipts();
        receipts.init(session);
        TaxesLogic taxes = new TaxesLogic(sales.getTaxList().list());
        MobileOrderPlacer.Kitchen kitchen = "auto".equals(kitchenMode(view.getProperties()))
                ? kitchen(view) : null;
        MobileOrderPlacer.Result r = MobileOrderPlacer.place(c, receipts, sales, taxes, o,
                restaurant(view), user, force, kitchen);
        MobileOrderStore.setStatus(c, o.id, r.status, r.message, r.target);
    }

    private static boolean restaurant(AppView view) {
        return "restaurant".equals(view.getProperties().getProperty("machine.ticketsbag"));
    }

    /** The user the orders are placed under: whoever is signed in. */
    private static UserInfo user(AppView view) {
        AppUser u = view.getAppUserView() == null ? null : view.getAppUserView().getUser();
        return u == null ? null : u.getUserInfo();
    }

    /** Prints the slip on kitchen printer 1, with the table or held ticket named. */
    static MobileOrderPlacer.Kitchen kitchen(AppView view) {
        return (ticket, label) -> {
            try {
                DataLogicSystem dlSystem = (DataLogicSystem) view.getBean(DataLogicSystem.class.getName());
                String template = dlSystem.getResourceAsXML(KITCHEN_TEMPLATE);
                if (template == null || template.trim().isEmpty()) {
                    try (InputStream in = MobileOrders.class.getResourceAsStream(
                            "/com/brivaro/pos/templates/" + KITCHEN_TEMPLATE + ".xml")) {
                        template = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                if (template == null || template.trim().isEmpty()) {
                    return "The " + KITCHEN_TEMPLATE + " template is missing";
                }
                // The slip names the table; the mark is taken off again so the stored ticket keeps none.
                String before = ticket.getProperty("place");
                ticket.setProperty("place", label);
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("ticket", ticket);
                script.put("place", label);
                script.put("pickupid", String.valueOf(ticket.getPickupId()));
                ReceiptText.bindTo(script, view.getProperties(), dlSystem, KITCHEN_TEMPLATE);
                String xml = script.eval(template).toString();
                if (before == null) {
                    ticket.getProperties().remove("place");
                } else {
                    ticket.setProperty("place", before);
                }
                DuoPrintLog.describe(DuoPrintLog.KITCHEN, label);
                new TicketParser(view.getDeviceTicket(), dlSystem).printTicket(xml);
                return null;
            } catch (Exception e) {
                return Relay.why(e);
            }
        };
    }
}
