/*
 * Runs the web-shop features end to end in a fixed order. One program window, logged in as the
 * first visible user, works against shop and map processes started once for the class, and each
 * test builds on what the earlier ones left in the shop and in the test database. The settings
 * test saves the shop link, the order test leaves acceptedOrder and the till's stock at 8, the
 * refund round brings the stock back to 10, and the sale takes it to 7. The helpers drive Swing
 * through TestUi on the EDT, poll with waitFor, read the shop through StandIns.Owner and query the
 * database over plain JDBC.
 */
package com.brivaro.pos.online;

import static com.brivaro.pos.online.StandIns.array;
import static com.brivaro.pos.online.StandIns.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.brivaro.pos.StandIn;
import com.brivaro.pos.TestDb;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.config.JPanelConfigOnline;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoWebOrdersPanel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The web-shop jobs, run from the program's start against the shop and map stand-ins of stubs/
 * (started as processes over https with a key made here): connecting the shop in the settings,
 * a web order from the shop to a packed and shipped sale, a refund, stock going to the shop, shop
 * customers and coupons, points, a delivery fee, and a wrong shop key.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebShopJobsTest {

    /**
     * The shop process is started with these keys; the tests connect with them, and the first test
     * changes only the consumer key.
     */
    private static final String KEY = "ck_test";
    private static final String SECRET = "cs_test";
    private static final String POINTS_KEY = "pk_test";
    /**
     * The SKU links the till's product, as its REFERENCE, to the shop's product.
     */
    private static final String SKU = "MUG-1";

    /**
     * Static state set in start and shared by the ordered tests, which all use the same window and
     * processes.
     */
    private static Properties saved;
    private static StandIn stands;
    private static String shopUrl;
    private static StandIns.Owner shop;
    private static AppConfig config;
    private static StartPOS app;
    /**
     * The one product's id at the shop and at the till, set once in start and used by every order.
     */
    private static long shopProduct;
    private static String posProduct;
    /**
     * The order accepted in the third test; the fourth test refunds it at the shop and checks it
     * again.
     */
    private static String acceptedOrder;

    @BeforeAll
    static void start() throws Exception {
        // Cloned, so stop can put back the whole set, user.home included.
        saved = (Properties) System.getProperties().clone();
        Path home = Files.createTempDirectory("webshop-jobs");
        // user.home points at a new temp folder for the whole class; the processes' files and the
        // config file are made in it too.
        System.setProperty("user.home", home.toString());
        // A database name already given in brivaro.test.db is kept; the class's own name is used
        // only when none is set.
        if (System.getProperty("brivaro.test.db") == null) {
            System.setProperty("brivaro.test.db", "brivaro_test_shop");
        }
        System.setProperty("duopos.edition.online", "true");

        stands = new StandIn(home);
        // StandIn.start returns the process's base URL. The shop is given its data folder, the
        // consumer key and secret, and the points key.
        shopUrl = stands.start("WebShopStub", home.resolve("shop").toString(), KEY, SECRET, POINTS_KEY);
        shop = new StandIns.Owner(shopUrl, KEY, SECRET);
        // The map process reads this file of fixed coordinates, one "address = lat,lon" per line,
        // so distances between the two addresses are known in advance.
        Path places = home.resolve("addresses.txt");
        Files.writeString(places, "Av. Corrientes 1234, CABA = -34.6037,-58.3816\n"
                + "Av. Santa Fe 3000, CABA = -34.5880,-58.4100\n");
        System.setProperty(Delivery.MAP_PROPERTY, stands.start("MapStub", places.toString()));

        // A fresh test database, made before the program connects to it.
        TestDb.fresh().close();
        config = new AppConfig(home.resolve(AppConfig.FILE_NAME).toFile());
        config.setProperty("db.URL", TestDb.serverUrl());
        config.setProperty("db.schema", TestDb.name());
        config.setProperty("db.options", "");
        config.setProperty("db.user", TestDb.user());
        config.setProperty("db.password", TestDb.password());
        // The shop's own address, the first one in the map file, is where delivery distances
        // start.
        config.setProperty("shop.address", "Av. Corrientes 1234, CABA");
        config.save();

        app = TestUi.onEdt(() -> {
            StartPOS s = new StartPOS(config);
            s.setVisible(true);
            return s;
        });
        // Logs in as the first visible person with an empty password; logIn must return true.
        AppUser admin = ((DataLogicSystem) app.getBean(DataLogicSystem.class.getName())).listPeopleVisible().get(0);
        assertTrue(TestUi.onEdt(() -> app.logIn(admin, "")));
        // An empty task on the EDT returns only after the events already queued by the login have
        // run.
        TestUi.onEdt(() -> null); // ShopHome.atStart has run

        // One product in both: 10 in the till, 10 at the shop.
        shopProduct = shop.post("/products", json("name", "Mug", "sku", SKU, "regular_price", "1500",
                "manage_stock", true, "stock_quantity", 10)).get("id").getAsLong();
        // The till's product has the shop's SKU as its reference and the same price of 1500.
        posProduct = "p-mug";
        sql("INSERT INTO products (ID, REFERENCE, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES (?, ?, ?, ?, ?, '000', '000')",
                posProduct, SKU, "7790001", "Mug", 1500.0);
        // Stock at location '0' starts at 10, matching the shop's stock_quantity.
        sql("INSERT INTO stockcurrent (LOCATION, PRODUCT, UNITS) VALUES ('0', ?, 10)", posProduct);
    }

    @AfterAll
    static void stop() {
        // The null checks let stop run even when start failed part way.
        if (app != null) {
            TestUi.onEdt(() -> {
                app.dispose();
                return null;
            });
        }
        if (stands != null) {
            stands.stop();
        }
        System.setProperties(saved);
    }

    @Test
    @Order(1)
    void wrongShopKeyIsAnsweredWithTheShopsMessage() {
        JPanelConfigOnline page = settingsPage();
        fill(page, shopUrl, "ck_wrong", SECRET);
        TestUi.click(page, AppLocal.getIntString("button.onlinetest"));
        // The expected page text is the page's failure message with the shop's 401 message as its
        // argument.
        String expected = AppLocal.getIntString("message.onlinefail", "HTTP 401: Consumer key is invalid.");
        waitFor(() -> TestUi.text(page).contains(expected), "the shop's refusal on the page");
    }

    @Test
    @Order(2)
    void shopConnectedInSettingsAndLinkTested() throws Exception {
        JPanelConfigOnline page = settingsPage();
        fill(page, "http://localhost:" + shopUrl.substring(shopUrl.lastIndexOf(':') + 1) + "/", KEY, SECRET);
        // The second password field takes the points key; fill put the secret in the first.
        TestUi.type(page, JPasswordField.class, 1, POINTS_KEY);
        switchOn(page, AppLocal.getIntString("label.onlineenable"));
        TestUi.click(page, AppLocal.getIntString("button.onlinetest"));
        String ok = AppLocal.getIntString("message.onlinetestok", "7");
        waitFor(() -> TestUi.text(page).contains(ok), "the test's answer on the page");

        // The save opens a modal dialog, so the click runs through TestUi.start and the next line
        // answers the dialog.
        TestUi.start(() -> TestUi.click(app.getContentPane(), AppLocal.getIntString("ui.set.save")));
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("ui.set.saved"))), TestUi.ok());
        // Saved for every till of this database, https forced, this till the one that talks.
        assertEquals(shopUrl, OnlineSettings.value(config, OnlineSettings.SHOP_URL));
        assertEquals(KEY, OnlineSettings.from(config).consumerKey);
        assertEquals(SECRET, OnlineSettings.from(config).consumerSecret);
        assertTrue(OnlineSettings.isActive(config));
        // This till is the one that fetches web orders once the link is saved.
        assertTrue(WebOrderService.fetchesHere(app));

        // The first round marks where the stock leg of web orders starts and sends the stock.
        TestUi.click(page, AppLocal.getIntString("button.onlinesync"));
        waitFor(() -> TestUi.text(page).contains(AppLocal.getIntString("message.onlineordersfirst")),
                "the first round's answer on the page");
    }

    @Test
    @Order(3)
    void webOrderFetchedAlertedAcceptedSoldPackedAndShipped() throws Exception {
        // A paid order for 2 of the product with a 500 delivery line; once it is accepted the
        // till's stock drops from 10 to 8.
        JsonObject order = shop.post("/orders", json("set_paid", true, "payment_method_title", "Card",
                "billing", json("first_name", "Ana", "last_name", "Ruiz", "email", "ana@example.com",
                        "phone", "1155550001", "address_1", "Av. Santa Fe 3000", "city", "CABA"),
                "line_items", array(json("product_id", shopProduct, "quantity", 2)),
                "shipping_lines", array(json("method_title", "Home delivery", "total", "500"))));
        acceptedOrder = order.get("id").getAsString();
        // Tables and dialogs show the shop's order number with a leading '#', while the id is used
        // for shop and database lookups.
        String number = "#" + order.get("number").getAsString();

        fetch();
        // The alert comes up for the new order; Open answers it.
        JWindow alert = window(AppLocal.getIntString("ui.webord.alerttitle"));
        // The alert's text must carry the count message formatted with 1 new order.
        assertTrue(TestUi.text(alert).contains(AppLocal.getIntString("ui.webord.alerttext", 1)));
        TestUi.click(alert, AppLocal.getIntString("ui.webord.open"));

        // Accept: the sale is made and the shop told the order is completed.
        openOrder(number);
        // Accept opens modal questions, so the click runs through TestUi.start while the next
        // lines answer yes to accepting and no to what the accepted dialog offers.
        TestUi.start(() -> TestUi.click(TestUi.dialog(AppLocal.getIntString("ui.webord.accept")),
                AppLocal.getIntString("ui.webord.accept")));
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("ui.webord.acceptask"))), yes());
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("ui.webord.accepted"))), no());
        // Polled, because the shop may get the completed status only after the dialogs have
        // closed.
        waitFor(() -> "completed".equals(status(acceptedOrder)), "the shop's order completed");
        assertEquals("done", value("SELECT STAGE FROM duo_web_orders WHERE ID = ?", acceptedOrder));
        Object ticket = value("SELECT TICKETNO FROM duo_web_orders WHERE ID = ?", acceptedOrder);
        assertNotNull(ticket);
        // The sale's payment is recorded as "online".
        assertEquals("online", value("SELECT p.PAYMENT FROM payments p JOIN tickets t ON t.ID = p.RECEIPT"
                + " WHERE t.TICKETID = ?", ticket));
        // 10 - 2 = 8 units left at the till.
        assertEquals(8.0, ((Number) value("SELECT UNITS FROM stockcurrent WHERE PRODUCT = ?", posProduct)).doubleValue());

        // Accepted, packed (ready) and sent out, one step each; each step offers a message.
        step(number, "ui.flow.btn.accepted", true);
        step(number, "ui.flow.btn.ready", false);
        step(number, "ui.flow.btn.out", false);
        assertEquals("out", value("SELECT STEP FROM duo_order_flow WHERE ORDERID = ?", acceptedOrder));

        // The next look sends the step to the shop.
        fetch();
        // The step reaches the shop only on this later fetch, so the order's meta_data is polled
        // until it shows.
        waitFor(() -> "out".equals(meta(acceptedOrder, OrderShare.STEP)), "the step in the shop's order");
        // The SALE meta value ends with '|' and the till's ticket number.
        assertTrue(meta(acceptedOrder, OrderShare.SALE).endsWith("|" + ticket));
    }

    @Test
    @Order(4)
    void webOrderCancelledAtTheShopIsRefunded() throws Exception {
        // The order is marked refunded at the shop; the next fetch picks this up and flags the
        // order with ATTENTION = 1.
        shop.put("/orders/" + acceptedOrder, json("status", "refunded"));
        fetch();
        // String.valueOf lets the check accept whatever number type the driver returns for
        // ATTENTION.
        waitFor(() -> "1".equals(String.valueOf(value("SELECT ATTENTION FROM duo_web_orders WHERE ID = ?",
                acceptedOrder))), "the order flagged for attention");
        String number = "#" + value("SELECT ORDERNO FROM duo_web_orders WHERE ID = ?", acceptedOrder);
        openOrder(number);
        TestUi.start(() -> TestUi.click(TestUi.dialog(AppLocal.getIntString("ui.webord.refund")),
                AppLocal.getIntString("ui.webord.refund")));
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("ui.webord.refundask"))), yes());
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("ui.webord.refunded"))), TestUi.ok());
        Object refund = value("SELECT REFUNDNO FROM duo_web_orders WHERE ID = ?", acceptedOrder);
        assertNotNull(refund);
        // The refund is a ticket of type 1 paid with "onlinerefund".
        assertEquals("onlinerefund", value("SELECT p.PAYMENT FROM payments p JOIN tickets t ON t.ID = p.RECEIPT"
                + " WHERE t.TICKETID = ? AND t.TICKETTYPE = 1", refund));
        // Refunding clears the ATTENTION flag.
        assertEquals(0L, ((Number) value("SELECT ATTENTION FROM duo_web_orders WHERE ID = ?", acceptedOrder)).longValue());
        // The refund leaves the stock to the web-order round, which gives it back.
        assertEquals(8.0, ((Number) value("SELECT UNITS FROM stockcurrent WHERE PRODUCT = ?", posProduct)).doubleValue());
        JPanelConfigOnline page = settingsPage();
        // The round run from the settings page puts the 2 units back: 8 + 2 = 10.
        TestUi.click(page, AppLocal.getIntString("button.onlinesync"));
        waitFor(() -> TestUi.text(page).contains(AppLocal.getIntString("message.onlineordersok", "0", "1")),
                "the round's answer on the page");
        assertEquals(10.0, ((Number) value("SELECT UNITS FROM stockcurrent WHERE PRODUCT = ?", posProduct)).doubleValue());
    }

    @Test
    @Order(5)
    void stockSentToTheShopAfterASale() throws Exception {
        // A sale of 3 at the till (a web order rung up as a sale).
        JsonObject order = shop.post("/orders", json("set_paid", true,
                "billing", json("first_name", "Luis", "email", "luis@example.com"),
                "line_items", array(json("product_id", shopProduct, "quantity", 3))));
        String number = "#" + order.get("number").getAsString();
        fetch();
        // A row for the order in duo_web_orders shows that the fetch has stored it.
        waitFor(() -> value("SELECT ID FROM duo_web_orders WHERE ID = ?", order.get("id").getAsString()) != null,
                "the order fetched");
        // Answers the alert raised by this fetch before the order is opened.
        closeAlert();
        openOrder(number);
        TestUi.start(() -> TestUi.click(TestUi.dialog(AppLocal.getIntString("ui.webord.accept")),
                AppLocal.getIntString("ui.webord.accept")));
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("ui.webord.acceptask"))), yes());
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("ui.webord.accepted"))), no());
        // 10 - 3 = 7 at the till once the sale is accepted.
        waitFor(() -> ((Number) value("SELECT UNITS FROM stockcurrent WHERE PRODUCT = ?", posProduct))
                .doubleValue() == 7.0, "the till's stock down to 7");

        JPanelConfigOnline page = settingsPage();
        TestUi.click(page, AppLocal.getIntString("button.onlinesync"));
        waitFor(() -> TestUi.text(page).contains(AppLocal.getIntString("message.onlinesyncok", "1", "1")),
                "the sync's answer on the page");
        // After the sync the shop's stock_quantity matches the till's 7.
        assertEquals(7, shop.get("/products/" + shopProduct).get("stock_quantity").getAsInt());
    }

    @Test
    @Order(6)
    void shopCustomersAndCouponsSyncedBothWays() throws Exception {
        shop.post("/customers", json("email", "marta@example.com", "first_name", "Marta", "last_name", "Gil",
                "billing", json("phone", "1155550009", "city", "CABA")));
        // A till voucher worth 500 with status 'A', which the coupon round is expected to send to
        // the shop.
        sql("INSERT INTO vouchers (ID, VOUCHER_NUMBER, AMOUNT, STATUS) VALUES ('v1', 'GIFT-500', 500, 'A')");

        JPanelConfigOnline page = settingsPage();
        TestUi.click(page, AppLocal.getIntString("button.onlinecustomers"));
        waitFor(() -> value("SELECT NAME FROM customers WHERE EMAIL = ?", "marta@example.com") != null,
                "the shop's customer in the till");
        // The customer's first and last names are joined with one space.
        assertEquals("Marta Gil", value("SELECT NAME FROM customers WHERE EMAIL = ?", "marta@example.com"));

        TestUi.click(page, AppLocal.getIntString("ui.shopcoupon.now"));
        waitFor(() -> TestUi.text(page).contains(AppLocal.getIntString("ui.shopcoupon.done", "1", "0", "0")),
                "the coupon sync's answer");
        // Looked up as gift-500 although the voucher number is GIFT-500; coupon compares the codes
        // ignoring case.
        JsonObject coupon = coupon("gift-500");
        // The coupon's amount has two decimals and its type is a fixed amount off the cart.
        assertEquals("500.00", coupon.get("amount").getAsString());
        assertEquals("fixed_cart", coupon.get("discount_type").getAsString());

        // The voucher used in a shop order comes off the till's voucher.
        shop.post("/orders", json("set_paid", true, "billing", json("first_name", "Marta", "email", "marta@example.com"),
                "line_items", array(json("product_id", shopProduct, "quantity", 1)),
                "coupon_lines", array(json("code", "GIFT-500"))));
        fetch();
        // The voucher's amount drops below half a cent, so to 0, once a shop order has used the
        // coupon.
        waitFor(() -> ((Number) value("SELECT AMOUNT FROM vouchers WHERE ID = 'v1'")).doubleValue() < 0.005,
                "the voucher taken by the shop order");
        closeAlert();
    }

    @Test
    @Order(7)
    void pointsSyncedWithTheShop() throws Exception {
        long user = shop.post("/customers", json("email", "pablo@example.com", "first_name", "Pablo"))
                .get("id").getAsLong();
        // 40 points are added at the shop through the points API.
        pointsCall(user, 40);
        JPanelConfigOnline page = settingsPage();
        TestUi.click(page, AppLocal.getIntString("button.onlinepointstest"));
        // SUM over no rows is NULL, so a non-null sum means the shop's points have reached the
        // till.
        waitFor(() -> value("SELECT SUM(POINTS) FROM duo_points p JOIN customers c ON c.ID = p.CUSTOMER"
                + " WHERE c.EMAIL = ?", "pablo@example.com") != null, "the shop's points in the till");
        String customer = (String) value("SELECT ID FROM customers WHERE EMAIL = ?", "pablo@example.com");
        assertEquals(40.0, ((Number) value("SELECT SUM(POINTS) FROM duo_points WHERE CUSTOMER = ?", customer)).doubleValue());

        // Points earned at the till go to the shop on the next round.
        sql("INSERT INTO duo_points (ID, CUSTOMER, DATENEW, POINTS, NOTE) VALUES ('pt1', ?, NOW(), 15, 'sale')", customer);
        TestUi.click(page, AppLocal.getIntString("button.onlinepointstest"));
        // 40 from the shop + 15 from the till = 55 at the shop.
        waitFor(() -> balance(user) == 55, "the till's points at the shop");
    }

    @Test
    @Order(8)
    void deliveryFeeComputedForAnAddress() throws Exception {
        // 2 km are included in a base fee of 300, then 100 is charged per km beyond them.
        DuoSettings.save(app, Map.of("delivery.on", "true", "delivery.basekm", "2", "delivery.basefee", "300",
                "delivery.perkm", "100", "delivery.travel", "bike"));
        JsonObject order = shop.post("/orders", json("set_paid", true,
                "billing", json("first_name", "Sol", "phone", "1155550002", "address_1", "Av. Santa Fe 3000", "city", "CABA"),
                "line_items", array(json("product_id", shopProduct, "quantity", 1))));
        fetch();
        waitFor(() -> value("SELECT ID FROM duo_web_orders WHERE ID = ?", order.get("id").getAsString()) != null,
                "the order fetched");
        closeAlert();
        openOrder("#" + order.get("number").getAsString());
        TestUi.start(() -> TestUi.click(TestUi.dialog(AppLocal.getIntString("ui.dlv.button")),
                AppLocal.getIntString("ui.dlv.button")));
        JDialog d = TestUi.dialog(AppLocal.getIntString("ui.dlv.app.self"));
        // Haversine Corrientes 1234 -> Santa Fe 3000 is 3.13 km: 300 + 1.13 x 100.
        double km = Delivery.straightKm(new Delivery.Place(-34.6037, -58.3816), new Delivery.Place(-34.5880, -58.4100));
        // Rounded to cents, e.g. 412.876 becomes 412.88.
        double fee = Math.round((300 + (km - 2) * 100) * 100) / 100.0;
        // Formatted with the program's own number format, so the text matches what the window
        // shows.
        String shown = com.brivaro.pos.ui.DuoUi.number(fee);
        waitFor(() -> TestUi.text(d).contains(shown), "the fee " + shown + " in the delivery window");
        // Choosing this option opens a confirmation, which the next line answers with OK.
        TestUi.start(() -> TestUi.click(d, AppLocal.getIntString("ui.dlv.app.self")));
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("ui.dlv.keptself"))), TestUi.ok());
        waitFor(() -> value("SELECT FEE FROM duo_deliveries WHERE ORDERID = ?", order.get("id").getAsString()) != null,
                "the delivery stored");
        // The stored fee must be within 0.001 of the computed fee, and the km within 0.01.
        assertEquals(fee, ((Number) value("SELECT FEE FROM duo_deliveries WHERE ORDERID = ?",
                order.get("id").getAsString())).doubleValue(), 0.001);
        assertEquals(km, ((Number) value("SELECT KM FROM duo_deliveries WHERE ORDERID = ?",
                order.get("id").getAsString())).doubleValue(), 0.01);
    }

    @Test
    @Order(9)
    void stockRoundStartsWithTheProgram() throws Exception {
        // The next start of the program, where only the database holds the shop settings.
        OnlineSettings.detach();
        // A second StartPOS on the same config, built after detach while the first window stays
        // open.
        StartPOS next = TestUi.onEdt(() -> new StartPOS(config));
        AppUser admin = ((DataLogicSystem) next.getBean(DataLogicSystem.class.getName())).listPeopleVisible().get(0);
        assertTrue(TestUi.onEdt(() -> next.logIn(admin, "")));
        TestUi.onEdt(() -> null); // ShopHome.atStart has run
        // finally disposes the second window and closes its session even when the thread check
        // fails.
        try {
            // Looks for a live thread named online-stock among all threads of the JVM.
            assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "online-stock".equals(t.getName())));
        } finally {
            TestUi.onEdt(() -> {
                next.dispose();
                return null;
            });
            next.getSession().close();
        }
    }

    // ---- the screen --------------------------------------------------------------

    /** The online section of the settings page, opened. */
    private static JPanelConfigOnline settingsPage() {
        // Shows the settings task on the EDT first, so the online section exists when it is looked
        // up.
        TestUi.onEdt(() -> {
            app.getAppUserView().showTask("com.brivaro.pos.ui.DuoSettingsPanel");
            return null;
        });
        // The first JPanelConfigOnline in the content pane; get(0) throws if there is none.
        return TestUi.onEdt(() -> TestUi.all(app.getContentPane(), JPanelConfigOnline.class).get(0));
    }

    /** Types the shop address, key and secret. */
    private static void fill(JPanelConfigOnline page, String url, String key, String secret) {
        // Password and formatted fields are skipped. Of the plain text fields, the first gets url
        // and the second gets key, and later ones are set to their own text; the secret goes into
        // the first password field.
        TestUi.onEdt(() -> {
            int i = 0;
            for (JTextField f : TestUi.all(page, JTextField.class)) {
                if (f instanceof JPasswordField || f instanceof JFormattedTextField) {
                    continue;
                }
                f.setText(i == 0 ? url : i == 1 ? key : f.getText());
                i++;
            }
            TestUi.all(page, JPasswordField.class).get(0).setText(secret);
            return null;
        });
    }

    /** Turns on the settings switch titled {@code title}. */
    private static void switchOn(Container page, String title) {
        // Finds the checkbox whose parent's text contains the title and clicks it only if it is
        // off, so a second call leaves it on. fail throws, so its return never yields a value.
        TestUi.onEdt(() -> {
            for (JCheckBox box : TestUi.all(page, JCheckBox.class)) {
                if (TestUi.text(box.getParent()).contains(title)) {
                    if (!box.isSelected()) {
                        box.doClick();
                    }
                    return null;
                }
            }
            return fail("No switch " + title);
        });
    }

    /** Double-clicks the order's row in the web orders table; its details open. */
    private static void openOrder(String number) {
        // Waits for the row first, since it may not be in the table right after a fetch.
        waitFor(() -> TestUi.onEdt(() -> row(number) >= 0), "order " + number + " in the table");
        // The double click opens a modal dialog, so it runs through TestUi.start; the test then
        // waits for the dialog showing the order number.
        TestUi.start(() -> TestUi.onEdt(() -> {
            JTable table = ordersTable();
            int r = row(number);
            Rectangle cell = table.getCellRect(r, 1, true);
            // A MOUSE_CLICKED with click count 2, 5 px inside column 1's cell of that row.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
            return null;
        }));
        TestUi.dialog(number);
    }

    /** The view row of the order in the web orders table, or -1. */
    private static int row(String number) {
        // Each cell of column 1 holds an object whose field named top is read by reflection, and
        // the first row whose top equals the number is returned. A missing field becomes an
        // IllegalStateException, which waitFor counts as not yet.
        JTable table = ordersTable();
        for (int r = 0; r < table.getRowCount(); r++) {
            Object cell = table.getValueAt(r, 1);
            try {
                java.lang.reflect.Field top = cell.getClass().getDeclaredField("top");
                top.setAccessible(true);
                if (number.equals(top.get(cell))) {
                    return r;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return -1;
    }

    private static JTable ordersTable() {
        // The first DuoWebOrdersPanel in the content pane and the first JTable inside it.
        DuoWebOrdersPanel page = TestUi.all(app.getContentPane(), DuoWebOrdersPanel.class).get(0);
        return TestUi.all(page, JTable.class).get(0);
    }

    /** One step of the order's flow from its details, answering the windows the step opens. */
    private static void step(String number, String buttonKey, boolean receipt) {
        // Each step reopens the order, clicks the step's button in its dialog, closes the receipt
        // print window when asked, and then closes the message window the step offers.
        openOrder(number);
        String label = AppLocal.getIntString(buttonKey);
        TestUi.start(() -> TestUi.click(TestUi.dialog(label), label));
        if (receipt) {
            TestUi.click(TestUi.dialog(AppLocal.getIntString("ui.receipt.print")), AppLocal.getIntString("ui.close"));
        }
        TestUi.click(TestUi.dialog(AppLocal.getIntString("ui.card.sendwa")), AppLocal.getIntString("ui.close"));
    }

    /** Opens the web orders page and clicks its "check now". */
    private static void fetch() {
        // Shows the web orders task on the EDT so its check button is there to be clicked.
        TestUi.onEdt(() -> {
            app.getAppUserView().showTask(DuoWebOrdersPanel.class.getName());
            return null;
        });
        TestUi.click(app.getContentPane(), AppLocal.getIntString("ui.webord.fetch"));
    }

    /** Answers a new-order alert that is up with "later" (or "stop the bell"). */
    private static void closeAlert() {
        // In every showing alert, clicks the first button reading later or stop the bell; with no
        // alert up, nothing happens.
        String title = AppLocal.getIntString("ui.webord.alerttitle");
        TestUi.onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JWindow && w.isShowing() && TestUi.text((JWindow) w).contains(title)) {
                    for (javax.swing.AbstractButton b : TestUi.all((JWindow) w, javax.swing.AbstractButton.class)) {
                        if (AppLocal.getIntString("ui.webord.later").equals(b.getText())
                                || AppLocal.getIntString("ui.webord.bellstop").equals(b.getText())) {
                            b.doClick();
                            break;
                        }
                    }
                }
            }
            return null;
        });
    }

    /** Waits for a showing window (not a dialog) with the text. */
    private static JWindow window(String text) {
        // A one-element array lets the lambda hand back the window it found.
        JWindow[] found = new JWindow[1];
        waitFor(() -> TestUi.onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JWindow && w.isShowing() && TestUi.text((Container) w).contains(text)) {
                    found[0] = (JWindow) w;
                    return true;
                }
            }
            return false;
        }), "a window showing " + text);
        return found[0];
    }

    private static String yes() {
        // Swing's own Yes and No texts, as shown on option pane buttons.
        return UIManager.getString("OptionPane.yesButtonText");
    }

    private static String no() {
        return UIManager.getString("OptionPane.noButtonText");
    }

    private static void waitFor(BooleanSupplier done, String what) {
        // Polls every 200 ms for up to TestUi.WAIT_MILLIS. An IllegalStateException from the check
        // counts as not done yet, any other exception ends the test, and running out of time fails
        // with the description.
        long end = System.currentTimeMillis() + TestUi.WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            try {
                if (done.getAsBoolean()) {
                    return;
                }
            } catch (IllegalStateException notYet) {
                // e.g. a table the code has not made yet
            }
            TestUi.pause(200);
        }
        fail("Not seen within " + TestUi.WAIT_MILLIS + " ms: " + what);
    }

    // ---- the shop -----------------------------------------------------------------

    private static String status(String orderId) {
        try {
            // Checked exceptions are wrapped in IllegalStateException, so waitFor keeps polling
            // through them.
            return shop.get("/orders/" + orderId).get("status").getAsString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String meta(String orderId, String key) {
        try {
            // Returns the value of the first meta_data entry with the key, or an empty string when
            // there is none.
            for (JsonElement m : shop.get("/orders/" + orderId).getAsJsonArray("meta_data")) {
                if (key.equals(m.getAsJsonObject().get("key").getAsString())) {
                    return m.getAsJsonObject().get("value").getAsString();
                }
            }
            return "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject coupon(String code) throws Exception {
        // Reads up to 100 coupons and matches the code ignoring case. fail throws, so the null
        // return is never reached.
        JsonArray all = shop.list("/coupons?per_page=100");
        for (JsonElement c : all) {
            if (code.equalsIgnoreCase(c.getAsJsonObject().get("code").getAsString())) {
                return c.getAsJsonObject();
            }
        }
        fail("No coupon " + code + " at the shop: " + all);
        return null;
    }

    /** Gives a shop customer points, as the points plugin's owner would. */
    private static void pointsCall(long user, long points) throws Exception {
        // A POST to the points API with the points key header; the answer must be 200.
        java.net.http.HttpRequest r = java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                shopUrl + "/wp-json/spar/v1/customers/" + user + "/points"))
                .header("X-SPAR-API-Key", POINTS_KEY).header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                        json("points", points, "action", "add", "note", "welcome").toString())).build();
        assertEquals(200, java.net.http.HttpClient.newHttpClient().send(r,
                java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private static long balance(long user) {
        try {
            // Lists up to 100 points customers and returns the user's balance, or -1 while the
            // user is not listed, which keeps waitFor waiting.
            java.net.http.HttpRequest r = java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                    shopUrl + "/wp-json/spar/v1/customers?per_page=100")).header("X-SPAR-API-Key", POINTS_KEY).build();
            for (JsonElement c : com.google.gson.JsonParser.parseString(java.net.http.HttpClient.newHttpClient()
                    .send(r, java.net.http.HttpResponse.BodyHandlers.ofString()).body()).getAsJsonArray()) {
                if (c.getAsJsonObject().get("id").getAsLong() == user) {
                    return c.getAsJsonObject().get("balance").getAsLong();
                }
            }
            return -1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the database ---------------------------------------------------------------

    private static Connection db() throws Exception {
        // Opened on every call and closed by try-with-resources in sql and value.
        return DriverManager.getConnection(TestDb.url(), TestDb.user(), TestDb.password());
    }

    private static void sql(String sql, Object... args) throws Exception {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters count from 1, so args[0] binds to the first '?'.
                st.setObject(i + 1, args[i]);
            }
            st.executeUpdate();
        }
    }

    private static Object value(String sql, Object... args) {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                // Only the first column of the first row; null when there are no rows, which the
                // tests use to mean not there yet.
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception e) {
            // Wrapped as IllegalStateException, so a check that fails inside waitFor is retried
            // rather than ending the test.
            throw new IllegalStateException(e);
        }
    }

}
