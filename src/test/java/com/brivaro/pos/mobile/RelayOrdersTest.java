package com.brivaro.pos.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.TestDb;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.config.JPanelConfigMobile;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.sales.DataLogicReceipts;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ui.DuoSettings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Phone, QR and wholesale orders and the owner's sales page against the relay stand-in
 * (stubs/RelayStub.java, started by {@link RelayStandIn}), with the program
 * started as at the till: StartPOS, a login, and its services.
 */
class RelayOrdersTest {

    private static final String STORE = "shop-1";
    private static final String KEY = "k-" + Long.toHexString(System.nanoTime());

    @TempDir
    static Path work;

    private static RelayStandIn relay;
    private static String base;
    private static AppConfig config;
    private static StartPOS app;
    /**
     * A session apart from the app's, used by the tests to read stored orders and tickets.
     */
    private static Session db;
    /**
     * The till's printer writes kitchen slips here, and the tests read them back as text.
     */
    private static Path slips;

    @BeforeAll
    static void startAll() throws Exception {
        relay = RelayStandIn.start(work, STORE, KEY);
        base = relay.base;

        // The shop: two tables, a cola and a sale of today, in a fresh database.
        try (Connection c = TestDb.fresh()) {
            com.brivaro.pos.forms.AppSchema.create(c);
            try (Statement st = c.createStatement()) {
                st.executeUpdate("INSERT INTO floors (ID, NAME) VALUES ('f1', 'Room')");
                // Each string closes and reopens the quotes, so "p1', 'T1" inside the statement
                // gives VALUES ('p1', 'T1', 'f1').
                for (String t : new String[] {"p1', 'T1", "p2', 'T2", "p3', 'T3"}) {
                    st.executeUpdate("INSERT INTO places (ID, NAME, FLOOR) VALUES ('" + t + "', 'f1')");
                }
                st.executeUpdate("INSERT INTO products (ID, REFERENCE, CODE, NAME, PRICESELL, CATEGORY, TAXCAT)"
                        + " VALUES ('cola', 'cola', '7791', 'Cola', 2.5, '000', '000'),"
                        + " ('soda', 'soda', '7792', 'Soda', 1.75, '000', '000')");
                st.executeUpdate("INSERT INTO products_cat (PRODUCT, CATORDER) VALUES ('cola', 1), ('soda', 2)");
                st.executeUpdate("INSERT INTO customers (ID, SEARCHKEY, NAME) VALUES ('c1', 'S0001', 'Bar Sur')");
            }
            try (PreparedStatement st = c.prepareStatement(
                    "INSERT INTO receipts (ID, MONEY, DATENEW) VALUES ('r1', 'm1', ?)")) {
                // Dated five minutes back so it counts as today's sale; with the 12.5 cash
                // payment, the sales page must show total 12.5 and count 1.
                st.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().minusMinutes(5)));
                st.executeUpdate();
            }
            try (Statement st = c.createStatement()) {
                st.executeUpdate("INSERT INTO tickets (ID, TICKETTYPE, TICKETID, PERSON) VALUES ('r1', 0, 1, '0')");
                st.executeUpdate("INSERT INTO payments (ID, RECEIPT, PAYMENT, TOTAL) VALUES ('y1', 'r1', 'cash', 12.5)");
            }
        }

        slips = work.resolve("slips.txt");
        config = new AppConfig(work.resolve(AppConfig.FILE_NAME).toFile());
        config.setProperty("db.URL", TestDb.serverUrl());
        config.setProperty("db.schema", TestDb.name());
        config.setProperty("db.options", "");
        config.setProperty("db.user", TestDb.user());
        config.setProperty("db.password", TestDb.password());
        config.setProperty("machine.hostname", "till-1");
        config.setProperty("machine.ticketsbag", "restaurant");
        // The file: printer sends every slip to slips.txt in the temp directory.
        config.setProperty("machine.printer", "file:" + slips);
        config.setProperty("mobile.store", STORE);
        config.setProperty("mobile.key", KEY);
        config.setProperty("mobile.orders", "true");
        config.setProperty("mobile.orders.interval", "3");
        config.setProperty("mobile.orders.kitchenmode", "auto");
        config.setProperty("mobile.orders.sound", "false");
        config.setProperty("wholesale.orders", "true");
        config.setProperty("wholesale.orders.sound", "false");
        config.save();

        // The app is built and logged in on the EDT; the first visible person logs in with an
        // empty password.
        app = TestUi.onEdt(() -> new StartPOS(config));
        AppUser admin = TestUi.onEdt(() -> ((DataLogicSystem) app.getBean(DataLogicSystem.class.getName()))
                .listPeopleVisible().get(0));
        // The login starts the relay services (MobileOrders, WsOrders, SalesReportService).
        assertTrue(TestUi.onEdt(() -> app.logIn(admin, "")));
        // Opened after the login so the schema and seeded rows are already in place.
        db = AppViewConnection.createSession(config);
    }

    @AfterAll
    static void stopAll() throws Exception {
        // The services keep running in this JVM: turned off, they touch neither relay nor database.
        if (config != null) {
            // Switched off before the session and the relay close, so the still-running services
            // stop reaching either.
            config.setProperty("mobile.orders", "false");
            config.setProperty("wholesale.orders", "false");
            config.setProperty("mobile.enabled", "false");
        }
        if (db != null) {
            db.close();
        }
        if (relay != null) {
            relay.stop();
        }
        TestUi.onEdt(() -> {
            if (app != null) {
                app.dispose();
            }
            return null;
        });
    }

    // ---- the jobs ---------------------------------------------------------------

    @Test
    void salesPageIsPushedAndItsTestSendAnswered() throws Exception {
        JPanelConfigMobile page = settingsPage();
        // Without a relay server the test send says so in the user's words.
        System.setProperty(Relay.SERVER_PROPERTY, "");
        try {
            TestUi.click(page, AppLocal.getIntString("button.mobiletest"));
            String none = AppLocal.getIntString("message.mobiletestfail", AppLocal.getIntString("message.relaynoserver"));
            waitFor("the missing server named", () -> TestUi.onEdt(() -> TestUi.text(page)).contains(none));
        } finally {
            System.setProperty(Relay.SERVER_PROPERTY, base);
        }
        TestUi.click(page, AppLocal.getIntString("button.mobiletest"));
        String ok = TestUi.piece(AppLocal.getIntString("message.mobiletestok"));
        waitFor("the test send answered", () -> TestUi.onEdt(() -> TestUi.text(page)).contains(ok));

        String address = TestUi.onEdt(() -> TestUi.all(page, JTextField.class).stream()
                .map(JTextField::getText).filter(t -> t.startsWith(base)).findFirst().orElse(""));
        assertTrue(address.startsWith(base + "/s/" + STORE + "/"), address);
        JsonObject sales = get(address, 200);
        assertEquals(STORE, sales.get("store").getAsString());
        // The pushed page must count the receipt seeded in startAll.
        assertEquals(12.5, sales.getAsJsonObject("today").get("total").getAsDouble(), 0.001);
        assertEquals(1, sales.getAsJsonObject("today").get("count").getAsInt());
        // The page's address without the right view part shows nothing.
        get(base + "/s/" + STORE + "/0123456789abcdef0123456789abcdef", 404);
        closeWindow(page);
    }

    @Test
    void qrOrderIsAcceptedAndBecomesTheTablesTicketWithAKitchenSlip() throws Exception {
        String token = menuOf("p1");
        // A QR order is posted with no store key, as a customer's phone would send it.
        JsonObject placed = post(base + "/t/" + STORE + "/" + token + "/orders",
                "{\"memo\":\"birthday\",\"lines\":[{\"pid\":\"cola\",\"qty\":2,\"price\":2.5,\"note\":\"no ice\"}]}",
                null, 200);
        String id = placed.get("id").getAsString();
        String status = base + "/t/" + STORE + "/" + token + "/orders/" + id;

        // The relay reporting pending is awaited before the till's own stored copy is checked.
        waitFor("the order pending at the till and at the relay", () -> "pending".equals(statusAt(status)));
        MobileOrderStore.Order o = MobileOrderStore.load(db.getConnection(), id);
        assertEquals(MobileOrderStore.PENDING, o.status);
        assertEquals("T1", o.placeName);

        // Accepting puts the order on T1's ticket, prints the slip and turns the relay status to
        // done.
        MobileOrders.accept(id);
        waitFor("the order placed", () -> "done".equals(statusAt(status)));
        TicketInfo ticket = ticketOf("p1");
        TicketLineInfo line = ticket.getLines().get(0);
        assertEquals("Cola", line.getProductName());
        assertEquals(2, line.getMultiply(), 0.001);
        // The line's note ends up in the ticket line's notes property, and the order memo on the
        // slip.
        assertEquals("no ice", line.getProperty("notes"));
        String slip = Files.readString(slips);
        assertTrue(slip.contains("Cola") && slip.contains("T1") && slip.contains("birthday"), slip);

        // Marking it ready sets the ready flag the customer sees at the status URL.
        MobileOrders.ready(id);
        waitFor("the customer told it is ready", () -> get(status, 200).get("ready").getAsBoolean());
    }

    @Test
    void phoneOrderIsPlacedOnItsTableWithAKitchenSlip() throws Exception {
        menuOf("p2");
        // Sent with the store key, so post adds the X-Store-Id and X-Store-Key headers.
        JsonObject placed = post(base + "/api/v1/phone/orders",
                "{\"staff\":\"Ana\",\"place\":{\"id\":\"p2\"},\"lines\":[{\"pid\":\"soda\",\"qty\":3}]}", KEY, 200);
        String id = placed.get("id").getAsString();

        // No accept call is made: the order must reach DONE on its own and be marked as told to
        // the relay.
        waitFor("the phone order placed", () -> {
            MobileOrderStore.Order o = MobileOrderStore.load(db.getConnection(), id);
            return o != null && MobileOrderStore.DONE.equals(o.status) && o.told;
        });
        TicketInfo ticket = ticketOf("p2");
        assertEquals("Soda", ticket.getLines().get(0).getProductName());
        assertEquals(3, ticket.getLines().get(0).getMultiply(), 0.001);
        String slip = Files.readString(slips);
        // The slip must carry the table and an orderer line naming the staff member Ana.
        assertTrue(slip.contains("Soda") && slip.contains("T2")
                && slip.contains(AppLocal.getIntString("ui.phone.orderer", "Ana")), slip);
    }

    @Test
    void rejectedOrderHasItsMessageBackAtTheRelay() throws Exception {
        String token = menuOf("p3");
        String id = post(base + "/t/" + STORE + "/" + token + "/orders",
                "{\"lines\":[{\"pid\":\"soda\",\"qty\":1}]}", null, 200).get("id").getAsString();
        String status = base + "/t/" + STORE + "/" + token + "/orders/" + id;
        waitFor("the order pending", () -> "pending".equals(statusAt(status)));

        // Rejecting must send the localized rejection text back as the order's message.
        MobileOrders.reject(id);
        waitFor("the refusal at the relay", () -> "rejected".equals(statusAt(status)));
        assertEquals(AppLocal.getIntString("ui.custqr.st.rejected"), get(status, 200).get("message").getAsString());

        // Sold out on the phone orders page: the relay turns the next order away.
        DuoSettings.save(app, Map.of(MobileCatalog.SOLD_OUT, "soda"));
        MobileOrders.catalogChanged();
        waitFor("the sold-out list at the relay", () -> {
            for (var p : get(base + "/t/" + STORE + "/" + token, 200).getAsJsonArray("products")) {
                if ("soda".equals(p.getAsJsonObject().get("id").getAsString())) {
                    return p.getAsJsonObject().get("soldOut").getAsBoolean();
                }
            }
            return false;
        });
        JsonObject refused = post(base + "/t/" + STORE + "/" + token + "/orders",
                "{\"lines\":[{\"pid\":\"soda\",\"qty\":1}]}", null, 409);
        assertTrue(refused.get("error").getAsString().contains("Soda"), refused.toString());
        // Clearing the list again keeps soda orderable for the phone test, which may run after
        // this one.
        DuoSettings.save(app, Map.of(MobileCatalog.SOLD_OUT, ""));
        MobileOrders.catalogChanged();
    }

    @Test
    void wholesaleOrderFromACustomerLoginGoesThroughItsSteps() throws Exception {
        Connection c = db.getConnection();
        // The wholesale tables are ensured before the customer and its price list are saved.
        WsStore.ensureTables(c);
        WsStore.Customer u = new WsStore.Customer();
        u.id = "c1";
        u.login = "barsur";
        u.company = "Bar Sur SRL";
        u.newPassword = "secret-9";
        WsStore.saveCustomer(c, u);
        // Only cola gets a customer price, so the list at the relay must hold one product at 1.9.
        WsStore.savePrices(c, "c1", Map.of("cola", 1.9));
        WsOrders.listsChanged();

        String w = base + "/w/" + STORE;
        // The login is retried until the pushed customer list reaches the relay; only then can a
        // wrong password be expected to give 401.
        waitFor("the login at the relay", () -> send(HttpRequest.newBuilder(URI.create(w + "/login"))
                .POST(body("{\"login\":\"barsur\",\"password\":\"secret-9\"}"))).statusCode() == 200);
        post(w + "/login", "{\"login\":\"barsur\",\"password\":\"wrong\"}", null, 401);
        String session = post(w + "/login", "{\"login\":\"barsur\",\"password\":\"secret-9\"}", null, 200)
                .get("session").getAsString();
        JsonArray list = getAs(w + "/list", session, 200).getAsJsonArray("products");
        assertEquals(1, list.size());
        assertEquals(1.9, list.get(0).getAsJsonObject().get("price").getAsDouble(), 0.001);

        // The retail price is not this customer's price, and soda is not on the list.
        String date = LocalDate.now().plusDays(3).toString();
        // Two orders must be refused with 409: cola at the retail 2.5 instead of this customer's
        // 1.9, and soda, which is not on the list.
        post(w + "/orders", "{\"date\":\"" + date + "\",\"lines\":[{\"pid\":\"cola\",\"qty\":10,\"price\":2.5}]}",
                "Bearer " + session, 409);
        post(w + "/orders", "{\"date\":\"" + date + "\",\"lines\":[{\"pid\":\"soda\",\"qty\":1}]}",
                "Bearer " + session, 409);
        // Delivery three days ahead; 10 cola at 1.9 must total 19.0.
        String id = post(w + "/orders", "{\"date\":\"" + date + "\",\"memo\":\"back door\","
                + "\"lines\":[{\"pid\":\"cola\",\"qty\":10,\"price\":1.9}]}", "Bearer " + session, 200)
                .get("id").getAsString();
        String status = w + "/orders/" + id;

        waitFor("the order received at the till", () -> "received".equals(stepAt(status, session)));
        WsStore.Order o = WsStore.load(c, id);
        assertEquals("c1", o.customer);
        assertEquals(19.0, o.total(), 0.001);
        assertEquals(date, o.delivery);

        // As the wholesale page does it: the next step, then the till tells the relay.
        for (String step : new String[] {WsStore.ACCEPTED, WsStore.READY, WsStore.OUT, WsStore.DONE}) {
            String current = WsStore.load(c, id).step;
            assertEquals(step, WsStore.next(current));
            WsStore.setStep(c, id, step, "");
            WsOrders.answered();
            WsOrders.soon();
            waitFor("the step " + step + " at the relay", () -> step.equals(stepAt(status, session)));
            if (WsStore.ACCEPTED.equals(step)) {
                // At the accepted step the order is put on table p3, picked from the free tables
                // by its id in t[0]; toHeld returns the table name.
                String held = WsOrders.toHeld(c, app.getSession(), WsStore.load(c, id), app.getAppUserView()
                        .getUser().getUserInfo(), WsStore.freeTables(c).stream()
                        .filter(t -> t[0].equals("p3")).findFirst().orElseThrow());
                assertEquals("T3", held);
                TicketLineInfo line = ticketOf("p3").getLines().get(0);
                assertEquals(10, line.getMultiply(), 0.001);
                assertEquals(1.9, line.getPrice(), 0.001);
            }
        }
        // After the done step the order no longer counts as open.
        assertFalse(WsStore.load(c, id).open());
    }

    @Test
    void wrongStoreKeyIsRefused() throws Exception {
        JPanelConfigMobile page = settingsPage();
        // Field 1 of the page holds the store key; a wrong one makes the test send fail with 401.
        TestUi.type(page, JTextField.class, 1, "not-the-key");
        TestUi.click(page, AppLocal.getIntString("button.mobiletest"));
        String failed = TestUi.piece(AppLocal.getIntString("message.mobiletestfail"));
        waitFor("the refusal shown", () -> TestUi.onEdt(() -> TestUi.text(page)).contains(failed));
        assertTrue(TestUi.onEdt(() -> TestUi.text(page)).contains("401"));
        closeWindow(page);

        // The till with a wrong key: its look fails and says why, and nothing is taken.
        config.setProperty("mobile.key", "not-the-key");
        try {
            MobileOrders.soon();
            waitFor("the error of the look", () -> String.valueOf(MobileOrders.lastError()).contains("401"));
        } finally {
            config.setProperty("mobile.key", KEY);
        }
        // A look with the right key must clear the error.
        MobileOrders.soon();
        waitFor("the looks working again", () -> MobileOrders.lastError() == null);
    }

    // ---- helpers ------------------------------------------------------------------

    /** The settings page in a window of its own, loaded from the till's settings. */
    private static JPanelConfigMobile settingsPage() {
        // Built and shown on the EDT in a frame of its own so TestUi can find and click its parts;
        // closeWindow disposes that frame.
        return TestUi.onEdt(() -> {
            JPanelConfigMobile page = new JPanelConfigMobile();
            page.loadProperties(config);
            JFrame f = new JFrame("mobile");
            f.setContentPane(page);
            f.pack();
            f.setVisible(true);
            return page;
        });
    }

    private static void closeWindow(JPanelConfigMobile page) {
        TestUi.onEdt(() -> {
            javax.swing.SwingUtilities.getWindowAncestor(page).dispose();
            return null;
        });
    }

    /** Sends the catalogue and waits until the relay shows the table's menu; returns its QR token. */
    private static String menuOf(String placeId) throws Exception {
        // Tokens come from the database; if a place appears twice the last token wins, and a place
        // with none fails the test.
        String token = null;
        for (MobileCustomer.Table t : MobileCustomer.tables(db.getConnection())) {
            if (t.placeId.equals(placeId)) {
                token = t.token;
            }
        }
        assertNotNull(token);
        // The catalogue push gives the relay the menu; a 200 on the menu URL shows it arrived.
        MobileOrders.catalogChanged();
        String url = base + "/t/" + STORE + "/" + token;
        waitFor("the menu at the relay", () -> send(HttpRequest.newBuilder(URI.create(url))).statusCode() == 200);
        return token;
    }

    private static TicketInfo ticketOf(String placeId) throws Exception {
        // A fresh DataLogicReceipts on the test's own session reads the shared ticket saved for
        // the place.
        DataLogicReceipts receipts = new DataLogicReceipts();
        receipts.init(db);
        TicketInfo t = receipts.getSharedTicket(placeId);
        assertNotNull(t, "no ticket on " + placeId);
        return t;
    }

    private static String statusAt(String url) throws Exception {
        return get(url, 200).get("status").getAsString();
    }

    private static String stepAt(String url, String session) throws Exception {
        return getAs(url, "Bearer " + session, 200).get("step").getAsString();
    }

    private static JsonObject get(String url, int want) throws Exception {
        return answer(send(HttpRequest.newBuilder(URI.create(url))), want);
    }

    private static JsonObject getAs(String url, String auth, int want) throws Exception {
        // The Bearer prefix is added only when missing, so the already prefixed value from stepAt
        // is sent unchanged.
        String value = auth.startsWith("Bearer ") ? auth : "Bearer " + auth;
        return answer(send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", value)), want);
    }

    /** A POST; {@code auth} is a store key (sent with the store id) or an Authorization value. */
    private static JsonObject post(String url, String json, String auth, int want) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).POST(body(json))
                .header("Content-Type", "application/json");
        // A value starting with Bearer goes out as Authorization, any other non-null value is sent
        // as the store key with the store id, and null sends no credentials.
        if (auth != null && auth.startsWith("Bearer ")) {
            b.header("Authorization", auth);
        } else if (auth != null) {
            b.header("X-Store-Id", STORE).header("X-Store-Key", auth);
        }
        return answer(send(b), want);
    }

    private static HttpRequest.BodyPublisher body(String json) {
        return HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8);
    }

    private static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        return relay.send(b);
    }

    private static JsonObject answer(HttpResponse<String> r, int want) {
        // The status check against want and the JSON parsing are done by RelayStandIn.answer.
        return RelayStandIn.answer(r, want);
    }

    /** Waits up to 40 s for {@code done}; failures while waiting count as not yet. */
    private static void waitFor(String what, Callable<Boolean> done) {
        // Polls every 250 ms; the last error seen is kept so the timeout failure can show it and
        // chain it as the cause.
        long end = System.currentTimeMillis() + 40_000;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(done.call())) {
                    return;
                }
            } catch (Throwable e) {
                last = e;
            }
            TestUi.pause(250);
        }
        fail("Timed out waiting for " + what + (last == null ? "" : ": " + last), last);
    }
}
