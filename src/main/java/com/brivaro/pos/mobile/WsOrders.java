/*
 * Keeps a wholesale shop on the relay in step with the till's database, from one daemon timer
 * thread. Each round opens a session and uploads the customer logins when they changed or
 * passwords are staged. While listsDirty is set it also sends photos and price lists, then pulls
 * new orders, posts back steps the relay has not yet been told and rings or silences the bell. The
 * static sent-state remembers what reached which relay and store and is reset whenever that target
 * changes. When wholesale is off after this run published the shop, a round closes it on the relay
 * instead, and Swing listeners run after every round that got past that check.
 */
package com.brivaro.pos.mobile;

import com.brivaro.basic.BasicException;
import com.brivaro.data.loader.Session;
import com.brivaro.format.Formats;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.online.OrderBell;
import com.brivaro.pos.sales.DataLogicReceipts;
import com.brivaro.pos.sales.TaxesLogic;
import com.brivaro.pos.ticket.ProductInfoExt;
import com.brivaro.pos.ticket.TaxInfo;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ticket.UserInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * The wholesale shop on the relay ({@link Relay}): the till uploads its
 * customers' logins and price lists, takes the orders they place, and tells
 * the relay each step the owner moves an order to.
 */
@Slf4j
public final class WsOrders {

    /**
     * The name passed to OrderBell to start and stop this shop's bell; SOUND is the setting key
     * registered with it in start().
     */
    private static final String RINGER = "wholesale";
    private static final String SOUND = "wholesale.orders.sound";
    /** Seconds between two looks at the relay. */
    private static final int EVERY_SECONDS = 20;

    /**
     * Null until start(); soon() does nothing before then.
     */
    private static ScheduledExecutorService timer;
    /**
     * Set by start(); while it is null, round() and answered() return at once.
     */
    private static volatile AppView app;
    /**
     * lastPull and lastError change together only at the end of a round: a full success sets the
     * time and clears the error, and a failure leaves the old time.
     */
    private static volatile LocalDateTime lastPull;
    private static volatile String lastError;
    private static volatile String lastWarning;
    /** The logins and lists must be uploaded again. */
    private static volatile boolean listsDirty = true;
    /** The shop was opened on the relay during this run. */
    private static volatile boolean published;
    /** The logins last uploaded, without their passwords. */
    private static volatile String sentSignature;
    /** The relay and store the logins, lists and photos went to. */
    private static volatile String sentTo;
    /**
     * Photo hashes already uploaded to sentTo, so each photo goes up once per relay and store; a
     * hash is added only after its upload succeeds.
     */
    private static final Set<String> SENT_PHOTOS = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so round() can iterate on the timer thread while the UI adds or removes
     * listeners.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private WsOrders() {}

    public static boolean receivesHere(AppProperties props) {
        // Orders are taken only when the setting is exactly "true" and the wholesale feature is
        // on; round() checks this afresh every time.
        return "true".equals(Relay.value(props, "wholesale.orders")) && DuoFeatures.on("wholesale");
    }

    public static boolean soundOn(AppProperties props) {
        return OrderBell.soundOn(props, SOUND);
    }

    public static LocalDateTime lastPull() {
        return lastPull;
    }

    public static String lastError() {
        return lastError;
    }

    /** What the relay said is not right with the uploaded lists, or null. */
    public static String lastWarning() {
        return lastWarning;
    }

    /** The page the wholesale customers log in at; "" while no relay or store is set. */
    public static String pageUrl(AppProperties props) {
        return Relay.page(props, "w");
    }

    /**
     * The view and settings are refreshed on every call, while the timer is created only once.
     */
    public static synchronized void start(AppView view) {
        app = view;
        Relay.remember(view.getProperties());
        OrderBell.ringerOf(SOUND, RINGER);
        if (timer != null) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "wholesale-orders");
            t.setDaemon(true);
            return t;
        });
        // The first look comes after 12 seconds, then 20 seconds after each one finishes, so a
        // slow round pushes the next one back.
        timer.scheduleWithFixedDelay(WsOrders::round, 12, EVERY_SECONDS, TimeUnit.SECONDS);
    }

    /** Look now rather than at the next interval. */
    public static synchronized void soon() {
        if (timer != null) {
            // Queued on the same single thread, so it runs after any look in progress instead of
            // beside it.
            timer.schedule(WsOrders::round, 300, TimeUnit.MILLISECONDS);
        }
    }

    /** The owner moved an order on: the bell is checked and the step is sent at the next look. */
    public static void answered() {
        AppView view = app;
        if (view == null) {
            return;
        }
        try {
            // Uses the view's own session, not a new one; only stopping is done here, and starting
            // the bell is left to round().
            if (WsStore.waiting(view.getSession().getConnection()) == 0) {
                OrderBell.stop(RINGER);
            }
        } catch (SQLException e) {
            log.debug("Wholesale orders not counted: {}", e.getMessage());
        }
    }

    /** Customers, logins or prices changed: upload them at the next look. */
    public static void listsChanged() {
        // Set before soon() so the round it triggers sees the flag.
        listsDirty = true;
        soon();
    }

    public static void addListener(Runnable r) {
        // Stops the same listener being added twice and so running twice per round.
        if (!LISTENERS.contains(r)) {
            LISTENERS.add(r);
        }
    }

    public static void removeListener(Runnable r) {
        LISTENERS.remove(r);
    }

    /** Asks the relay to send a test message to {@code to} in {@code lang}; null when it went out. */
    public static String mailTest(AppProperties props, String to, String lang) {
        JsonObject body = new JsonObject();
        body.addProperty("to", to);
        body.addProperty("lang", lang);
        try {
            // The answer is ignored; any failure, including a refusal such as "HTTP 400: ..." from
            // the relay, comes back as text.
            Relay.of(props).post("/wholesale/mailtest", body);
            return null;
        } catch (Exception e) {
            return Relay.why(e);
        }
    }

    /**
     * Holds the order as a ticket for the till to ring up: at the given table
     * ({id, name, floor}) or, without one, as a held ticket. Prices are the
     * customer's, tax included. Returns the table or held ticket's name.
     */
    public static String toHeld(Connection c, Session session, WsStore.Order o, UserInfo user,
            String[] table) throws SQLException {
        try {
            DataLogicSales sales = new DataLogicSales();
            sales.init(session);
            DataLogicReceipts receipts = new DataLogicReceipts();
            receipts.init(session);
            // The tax list is loaded once per order and shared by all its lines.
            TaxesLogic taxes = new TaxesLogic(sales.getTaxList().list());

            TicketInfo ticket = new TicketInfo();
            ticket.setUser(user);
            ticket.setDate(new Date());
            if (!o.customer.isEmpty()) {
                ticket.setCustomer(sales.loadCustomerExt(o.customer));
            }
            for (WsStore.Line l : o.lines) {
                // A blank product id counts as missing; either case aborts the whole order before
                // anything is stored.
                ProductInfoExt product = l.product.isEmpty() ? null : sales.getProductInfo(l.product);
                if (product == null) {
                    throw new SQLException(AppLocal.getIntString("ui.phone.noproduct", l.name));
                }
                TaxInfo tax = taxes.getTaxInfo(product.getTaxCategoryID());
                double rate = tax == null ? 0 : tax.getRate();
                // The product's properties are copied, so changing the line's attributes does not
                // touch the product object.
                Properties attributes = (Properties) product.getProperties().clone();
                // Customer prices include tax and the line takes a net price; for example, 11.90
                // at rate 0.19 gives 10.00. Without a tax the price is used as is.
                ticket.addLine(new TicketLineInfo(product, l.qty, l.price / (1 + rate), tax, attributes));
            }
            String memo = o.memo.trim();
            if (!memo.isEmpty()) {
                ticket.setProperty("kitchennote", memo);
            }
            String name;
            if (table != null) {
                // table[0] is the table id used as the ticket slot, and table[1] is the name
                // returned to the caller.
                name = table[1];
                receipts.insertSharedTicket(table[0], ticket, 0);
            } else {
                // For example, order number "17" gives who() followed by " #17"; an empty number
                // falls back to the order id.
                name = o.who() + " #" + (o.no.isEmpty() ? o.id : o.no);
                ticket.setProperty("name", name);
                // A random id gives each held order its own shared-ticket slot.
                receipts.insertSharedTicket(UUID.randomUUID().toString(), ticket, 0);
            }
            // Marked held only after the ticket was stored, so a failed insert leaves the order as
            // it was.
            WsStore.setHeld(c, o.id, name);
            return name;
        } catch (BasicException e) {
            // Converted so callers deal only with SQLException.
            throw new SQLException(e.getMessage(), e);
        }
    }

    // ---- one look -------------------------------------------------------------

    /** Runs only on the timer's one thread, so two looks never overlap. */
    private static void round() {
        // The view is read once into a local, so a concurrent start() cannot swap it during the
        // round.
        AppView view = app;
        if (view == null) {
            return;
        }
        AppProperties props = view.getProperties();
        Relay relay = Relay.of(props);
        if (!receivesHere(props)) {
            // The shop is closed only if this run published it and the relay is usable. published
            // is cleared only when the close succeeds, so a failed close is retried every round.
            if (published && relay.problem() == null) {
                try {
                    relay.put("/wholesale/lists", WsCatalog.off());
                    published = false;
                } catch (Exception e) {
                    log.info("Wholesale shop not closed on the relay: {}", e.getMessage());
                }
            }
            // Returns without opening a session or notifying listeners.
            return;
        }
        Session session = null;
        try {
            session = AppViewConnection.createSession(props);
            Connection c = session.getConnection();
            // Tables are created if needed before anything reads them.
            WsStore.ensureTables(c);
            // sentTo is null on the first round, so that round also resets everything. Changing
            // the store id later makes the logins, lists and photos go to the new store.
            if (!relay.id().equals(sentTo)) {
                sentTo = relay.id();
                sentSignature = null;
                SENT_PHOTOS.clear();
                listsDirty = true;
            }

            // A new password is staged without listsChanged(), so the logins are checked every time.
            uploadUsers(c, relay);
            if (listsDirty) {
                // Cleared before the upload so a listsChanged() arriving during it sets the flag
                // again; restored on failure so the lists are retried.
                listsDirty = false;
                try {
                    uploadLists(c, relay, props);
                } catch (Exception e) {
                    listsDirty = true;
                    throw e;
                }
            }

            // Orders are pulled only after the uploads succeeded.
            JsonObject answer = relay.get("/wholesale/orders");
            if (answer.has("orders") && answer.get("orders").isJsonArray()) {
                for (JsonElement e : answer.getAsJsonArray("orders")) {
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    WsStore.Order o = WsStore.fromJson(e.getAsJsonObject());
                    // Orders without an id are skipped. The exists check makes repeats harmless,
                    // since the relay keeps listing an order until its status is posted.
                    if (!o.id.isEmpty() && !WsStore.exists(c, o.id)) {
                        WsStore.insert(c, o);
                    }
                }
            }

            // Each step is posted before being marked told; if a post fails, the round stops and
            // that step and the rest stay untold for the next round.
            for (WsStore.Order o : WsStore.untold(c)) {
                JsonObject step = new JsonObject();
                step.addProperty("step", o.step);
                step.addProperty("message", o.message);
                relay.post("/wholesale/orders/" + Relay.encode(o.id), step);
                WsStore.setTold(c, o);
            }

            // The bell stops whenever nothing is waiting or the sound is off, so turning the sound
            // off silences it at the next round.
            if (WsStore.waiting(c) > 0 && soundOn(props)) {
                OrderBell.start(RINGER);
            } else {
                OrderBell.stop(RINGER);
            }
            // Reached only when every step of the round succeeded.
            lastPull = LocalDateTime.now();
            lastError = null;
        } catch (Exception e) {
            // Any failure, whether network, relay refusal or SQL, ends the round here and keeps
            // the previous lastPull.
            lastError = Relay.why(e);
            log.info("Wholesale orders not taken: {}", e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }
        // Listeners run after failures too, so status displays can show lastError; each is queued
        // on the Swing event thread.
        for (Runnable r : LISTENERS) {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Uploads the logins when they changed or a password is staged, then clears the staged ones. */
    private static void uploadUsers(Connection c, Relay relay) throws Exception {
        WsCatalog.Users users = WsCatalog.users(c);
        String signature = WsCatalog.signature(users);
        // Skipped only when nothing is staged and the password-free signature matches the last
        // upload; a staged password forces an upload even when nothing else changed.
        if (users.passwords.isEmpty() && signature.equals(sentSignature)) {
            return;
        }
        relay.put("/wholesale/users", users.json);
        // Staged passwords are marked sent only after the relay accepted the logins.
        for (Map.Entry<String, String> p : users.passwords.entrySet()) {
            WsStore.passwordSent(c, p.getKey(), p.getValue());
        }
        // Stored last, so a failure earlier leaves the old signature and the logins are sent again
        // next round.
        sentSignature = signature;
    }

    /** Uploads the photos and the price lists with the shop's order rules. */
    private static void uploadLists(Connection c, Relay relay, AppProperties props) throws Exception {
        Map<String, MobileCustomer.Photo> photos = WsCatalog.photos(c);
        for (MobileCustomer.Photo p : photos.values()) {
            // Deduplicated by hash, so unchanged photos are not uploaded again while the target
            // stays the same.
            if (!SENT_PHOTOS.contains(p.hash)) {
                relay.putBytes("/photos/" + p.hash, "image/jpeg", p.jpeg);
                SENT_PHOTOS.add(p.hash);
            }
        }
        // The catalogue's shop name wins; the till setting is used only when that is null or
        // empty.
        String shop = MobileCatalog.setting(c, "shop.name");
        if (shop == null || shop.isEmpty()) {
            shop = Relay.value(props, "shop.name");
        }
        JsonObject money = new JsonObject();
        money.addProperty("pattern", Relay.value(props, "format.currency"));
        // Sends the till's currency pattern together with 1234.5 formatted by the till's own
        // currency format, as a sample of its output.
        money.addProperty("sample", Formats.CURRENCY.formatValue(1234.5));
        JsonObject answer = relay.put("/wholesale/lists",
                WsCatalog.lists(c, shop, money, ZoneId.systemDefault().getId(), photos));
        // Set only after the lists upload succeeded, so round() later knows there is a shop to
        // close.
        published = true;
        // A missing, non-string or empty warning becomes null, clearing any warning left from an
        // earlier upload.
        lastWarning = answer.has("warning") && answer.get("warning").isJsonPrimitive()
                && !answer.get("warning").getAsString().isEmpty()
                ? answer.get("warning").getAsString() : null;
    }
}
