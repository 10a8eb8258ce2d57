package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestDb;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.mobile.RelayStandIn;
import com.brivaro.pos.mobile.WsOrders;
import com.brivaro.pos.mobile.WsStore;
import com.brivaro.pos.sales.DataLogicReceipts;
import com.brivaro.pos.sales.DuoReceiptPreview;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.google.gson.JsonArray;

/**
 * The wholesale page from the menu, with the wholesale shop on the relay stand-in: its settings,
 * customer logins with their own prices, and orders placed by a customer and moved on the page.
 */
class DuoWholesalePanelTest {

    /**
     * One store name for relay and program, so the shop address the page hands out matches the
     * relay's.
     */
    private static final String STORE = "shop-w";
    /**
     * Built from System.nanoTime so each run has its own key; the same value goes to the relay and
     * to mobile.key.
     */
    private static final String KEY = "k-" + Long.toHexString(System.nanoTime());

    /**
     * JUnit fills this static TempDir before the BeforeAll method runs, so open can hand it to the
     * relay.
     */
    @TempDir
    static Path work;

    private static RelayStandIn relay;
    private static StartPOS app;
    private static DuoWholesalePanel page;
    /**
     * Shop address, the relay base plus /w/ and the store; the page's login message and copied
     * address are compared with it.
     */
    private static String shop;

    @BeforeAll
    static void open() throws Exception {
        // The relay starts before the program so its base address is known when the shop address
        // is built.
        relay = RelayStandIn.start(work, STORE, KEY);
        shop = relay.base + "/w/" + STORE;
        // Wholesale orders are turned on, with their sound off.
        app = TestApp.open("machine.ticketsbag", "restaurant", "mobile.store", STORE, "mobile.key", KEY,
                "wholesale.orders", "true", "wholesale.orders.sound", "false");
        TestApp.sql("INSERT INTO floors (ID, NAME) VALUES ('f1', 'Room')");
        // Two places on one floor; the accepted order's ticket is later read from p1.
        TestApp.sql("INSERT INTO places (ID, NAME, FLOOR) VALUES ('p1', 'T1', 'f1'), ('p2', 'T2', 'f1')");
        // Cola's catalogue price of 2.5 differs from the 1.9 given to c1 below, so a ticket line
        // at 1.9 shows the customer price was used.
        Till.product("cola", "7791", "Cola", 2.5, 50);
        Till.product("soda", "7792", "Soda", 1.75, 50);
        Till.customer("c1", "Bar Sur", 0);
        Till.customer("c2", "La Esquina", 0);
        // Customers made as the page does (making one on the page is a test of its own): one who
        // orders in the tests of the orders, one whose login is changed and removed.
        try (Connection c = DriverManager.getConnection(TestDb.url(), TestDb.user(), TestDb.password())) {
            // The wholesale tables are made before any customer is saved into them.
            WsStore.ensureTables(c);
            // One Customer object is saved twice: the second save changes id, login, company and
            // password, so any other field set for the first would carry over.
            WsStore.Customer u = new WsStore.Customer();
            u.id = "c1";
            u.login = "barsur";
            u.company = "Bar Sur SRL";
            u.newPassword = "secret-9";
            WsStore.saveCustomer(c, u);
            // c1's cola price of 1.9 is the price the test orders send.
            WsStore.savePrices(c, "c1", Map.of("cola", 1.9));
            u.id = "c2";
            u.login = "esquina";
            u.company = "La Esquina";
            u.newPassword = "esquina-1";
            WsStore.saveCustomer(c, u);
        }
        page = TestApp.show(app, DuoWholesalePanel.class.getName(), DuoWholesalePanel.class);
        WsOrders.listsChanged();
    }

    @AfterAll
    static void close() {
        // The wholesale service keeps running in this JVM: turned off, it touches neither relay nor database.
        if (app != null) {
            ((AppConfig) app.getProperties()).setProperty("wholesale.orders", "false");
        }
        // The orders option is switched off on the properties before the app is closed.
        TestApp.close(app);
        if (relay != null) {
            relay.stop();
        }
    }

    @Test
    void thePageSettingsAreCheckedSavedAndATestMailSent() throws Exception {
        tab("ui.ws.tab.settings");
        // The category box labelled General is ticked on the event thread, as Swing components
        // must be touched there.
        TestUi.onEdt(() -> {
            TestUi.all(page, JCheckBox.class).stream().filter(b -> "General".equals(b.getText()))
                    .findFirst().orElseThrow().setSelected(true);
            return null;
        });
        // Fields shown: min days, cutoff, min amount, note, WhatsApp, e-mail.
        field(1, "18.00");
        field(2, "5");
        field(3, "Ring twice");
        field(5, "orders@shop.example");
        // The first save, with 18.00 typed in field 1, must bring the bad-cutoff message.
        TestApp.press(page, DuoUi.t("ui.save"));
        TestApp.answer(DuoUi.t("ui.ws.set.badcutoff"), TestUi.ok());
        // A blank cutoff is accepted and is stored as an empty VAL.
        field(1, "");
        TestApp.press(page, DuoUi.t("ui.save"));
        TestApp.answer(DuoUi.t("ui.ws.set.saved"), TestUi.ok());
        // Five OR-ed conditions each match at most one setting row, so a count of 5 means all five
        // were saved with these values.
        assertEquals(5, TestApp.sql("SELECT 1 FROM duo_settings WHERE (ID = 'ws.categories' AND VAL = '000')"
                + " OR (ID = 'ws.minamount' AND VAL = '5') OR (ID = 'ws.note' AND VAL = 'Ring twice')"
                + " OR (ID = 'ws.email' AND VAL = 'orders@shop.example') OR (ID = 'ws.cutoff' AND VAL = '')").size());

        // The test mail button must end in the mail-sent message.
        TestApp.press(page, DuoUi.t("ui.ws.set.mailtest"));
        TestApp.answer(DuoUi.t("ui.ws.set.mailsent"), TestUi.ok());
    }

    @Test
    void aCustomerLoginIsMadeWithItsOwnPrices() throws Exception {
        tab("ui.ws.tab.customers");
        TestApp.press(page, DuoUi.t("ui.ws.addcustomer"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.ws.addhelp"));
        // Fields: search, company, contact, login, password.
        TestUi.type(form, JTextField.class, 1, "Cafe Norte");
        // The login is typed as CafeNorte, yet the rows, the relay and duo_ws_customer all use
        // cafenorte, so the page stores it in lower case.
        TestUi.type(form, JTextField.class, 3, "CafeNorte");
        // The three-letter password brings the short-password message on save.
        TestUi.type(form, JTextField.class, 4, "abc");
        TestApp.press(form, DuoUi.t("ui.save"));
        TestApp.answer(DuoUi.t("ui.ws.shortpass"), TestUi.ok());
        TestUi.type(form, JTextField.class, 4, "norte-77");
        TestApp.press(form, DuoUi.t("ui.save"));
        // The dialog after saving is found by the password it shows; its text area must hold the
        // shop address and the login.
        JDialog told = TestUi.dialog("norte-77");
        String handed = TestUi.onEdt(() -> TestUi.all(told, JTextArea.class).get(0).getText());
        assertTrue(handed.contains(shop) && handed.contains("cafenorte"), handed);
        TestApp.press(told, DuoUi.t("ui.ok"));
        TestApp.waitFor("listed", () -> TestApp.rows(page).stream().anyMatch(r -> "cafenorte".equals(r[1])));
        // The page also made a customers row named after the company field, and its ID is read
        // here for the price checks.
        String id = (String) TestApp.sql("SELECT CUSTOMER FROM duo_ws_customer WHERE LOGIN = 'cafenorte'").get(0)[0];
        assertEquals(1, TestApp.sql("SELECT 1 FROM customers WHERE ID = ? AND NAME = 'Cafe Norte'", id).size());

        // Prices: soda ticked without a price is refused; cola at 1,80.
        TestApp.rowAction(page, "cafenorte", 1);
        JDialog prices = TestUi.dialog(DuoUi.t("ui.ws.priceshelp"));
        TestUi.onEdt(() -> {
            // Check box 1 is soda; ticked with no price typed, saving brings the need-price
            // message.
            TestUi.all(prices, JCheckBox.class).get(1).setSelected(true);
            return null;
        });
        TestApp.press(prices, DuoUi.t("ui.save"));
        TestApp.answer(DuoUi.t("ui.ws.needprice"), TestUi.ok());
        // Fields: search, percentage, then one price a product (cola, soda).
        TestUi.type(prices, JTextField.class, 2, "1,80");
        // With cola's field set to 1,80 and soda unticked again, only cola is kept, stored as 1.8
        // from the decimal comma.
        TestUi.onEdt(() -> {
            TestUi.all(prices, JCheckBox.class).get(1).setSelected(false);
            return null;
        });
        TestApp.press(prices, DuoUi.t("ui.save"));
        // One price row for this customer, cola only.
        TestApp.waitFor("the price kept", () -> TestApp.sql(
                "SELECT PRODUCT, PRICE FROM duo_ws_price WHERE CUSTOMER = ?", id).size() == 1);
        assertEquals(1.8, ((Number) TestApp.sql("SELECT PRICE FROM duo_ws_price WHERE CUSTOMER = ? AND PRODUCT = 'cola'",
                id).get(0)[0]).doubleValue(), 0.001);

        // The customer logs in at the relay and sees that list.
        String session = login("cafenorte", "norte-77");
        // The list this session sees from the relay holds only cola, at 1.8.
        TestApp.waitFor("the list at the relay", () -> {
            JsonArray list = relay.call(shop + "/list", null, 200, "Authorization", "Bearer " + session)
                    .getAsJsonArray("products");
            return list.size() == 1 && Math.abs(list.get(0).getAsJsonObject().get("price").getAsDouble() - 1.8) < 0.001;
        });
    }

    @Test
    void aLoginGetsANewPasswordIsTurnedOffAndRemoved() throws Exception {
        tab("ui.ws.tab.customers");
        // The copy button puts the shop address on the system clipboard, checked as a string.
        TestApp.press(page, DuoUi.t("ui.ws.copy"));
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        TestApp.waitFor("the address copied", () -> clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
                && shop.equals(clipboard.getData(DataFlavor.stringFlavor)));
        // The first password works before it is changed.
        login("esquina", "esquina-1");

        // Action 2 opens the new-password form; xy is refused as short before esquina-2 is saved.
        TestApp.rowAction(page, "esquina", 2);
        JDialog pass = TestUi.dialog(DuoUi.t("ui.ws.newpasshelp"));
        TestUi.type(pass, JTextField.class, 0, "xy");
        TestApp.press(pass, DuoUi.t("ui.save"));
        TestApp.answer(DuoUi.t("ui.ws.shortpass"), TestUi.ok());
        TestUi.type(pass, JTextField.class, 0, "esquina-2");
        TestApp.press(pass, DuoUi.t("ui.save"));
        // The confirmation dialog is found by the new password it shows.
        TestApp.press(TestUi.dialog("esquina-2"), DuoUi.t("ui.ok"));
        login("esquina", "esquina-2");
        // The old password must now get status 401 from the relay.
        relay.call(shop + "/login", "{\"login\":\"esquina\",\"password\":\"esquina-1\"}", 401);

        // Turned off, the login is refused at the relay.
        TestApp.rowAction(page, "esquina", 0);
        JDialog edit = TestUi.dialog(DuoUi.t("ui.ws.edithelp"));
        // Clicking the active box turns the login off before saving.
        TestUi.click(edit, DuoUi.t("ui.ws.active"));
        TestApp.press(edit, DuoUi.t("ui.save"));
        // Column 1 of a row is the login and column 4 its state label.
        TestApp.waitFor("shown off", () -> TestApp.rows(page).stream().anyMatch(r -> "esquina".equals(r[1])
                && DuoUi.t("ui.ws.c.off").equals(r[4])));
        // send hands back the raw response, so the check can compare its status with 401 rather
        // than expecting 200.
        TestApp.waitFor("refused at the relay", () -> relay.send(HttpRequest.newBuilder(URI.create(shop + "/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"login\":\"esquina\",\"password\":\"esquina-2\"}")))
                .statusCode() == 401);

        // Action 3 removes the login after a yes; the row must leave both the table and the page.
        TestApp.rowAction(page, "esquina", 3);
        TestApp.answer(DuoUi.t("ui.ws.removeask"), TestApp.yes());
        TestApp.waitFor("removed", () -> TestApp.sql("SELECT 1 FROM duo_ws_customer WHERE LOGIN = 'esquina'").isEmpty()
                && TestApp.rows(page).stream().noneMatch(r -> "esquina".equals(r[1])));
    }

    @Test
    void anOrderIsAcceptedPutOnATableAndDone() throws Exception {
        // barsur is c1, whose cola price is 1.9.
        String session = login("barsur", "secret-9");
        String status = order(session, "back door");
        TestApp.waitFor("the order received", () -> step("back door", "ui.ws.st.received"));

        // Action 0 moves the order one step on: received, accepted, ready, out, then done.
        TestApp.rowAction(page, "back door", 0);
        TestApp.waitFor("accepted", () -> step("back door", "ui.ws.st.accepted"));
        // Action 2 makes a sale: after the yes, the free-table dialog's OK takes the table it
        // offers, and the ticket is then read from p1.
        TestApp.rowAction(page, "back door", 2);
        TestApp.answer(DuoUi.t("ui.ws.saleask"), TestApp.yes());
        TestApp.press(TestUi.dialog(DuoUi.t("ui.ws.freetable")), DuoUi.t("ui.ok"));
        TestApp.answer(DuoUi.t("ui.ws.tabledone"), TestUi.ok());
        TicketLineInfo line = ticket("p1").get(0);
        // Ten colas at 1.9, the ordered quantity and customer price rather than the catalogue 2.5.
        assertEquals(10, line.getMultiply(), 0.001);
        assertEquals(1.9, line.getPrice(), 0.001);

        for (String step : new String[] {"ui.ws.st.ready", "ui.ws.st.out", "ui.ws.st.done"}) {
            TestApp.rowAction(page, "back door", 0);
            TestApp.waitFor(step, () -> step("back door", step));
        }
        // Done is the last step.
        TestApp.rowAction(page, "back door", 0);
        // Moving on from done brings the no-next message.
        TestApp.answer(DuoUi.t("ui.ws.nonext"), TestUi.ok());
        // The relay's status address must report the step done.
        TestApp.waitFor("done at the relay", () -> "done".equals(relay.call(status, null, 200,
                "Authorization", "Bearer " + session).get("step").getAsString()));
    }

    @Test
    void anOrderIsPrintedRefusedAndDeleted() throws Exception {
        String session = login("barsur", "secret-9");
        String status = order(session, "side gate");
        TestApp.waitFor("the order received", () -> step("side gate", "ui.ws.st.received"));

        // Action 3 shows the delivery note in a DuoReceiptPreview window, which is disposed once
        // found so it does not stay open over later dialogs.
        TestApp.rowAction(page, "side gate", 3);
        TestApp.waitFor("the delivery note shown", () -> TestUi.onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof DuoReceiptPreview && w.isShowing()) {
                    w.dispose();
                    return true;
                }
            }
            return false;
        }));

        // Action 1 refuses the order after a yes; the step changes on the page and at the relay.
        TestApp.rowAction(page, "side gate", 1);
        TestApp.answer(DuoUi.t("ui.ws.rejectask"), TestApp.yes());
        TestApp.waitFor("refused", () -> step("side gate", "ui.ws.st.rejected"));
        TestApp.waitFor("refused at the relay", () -> "rejected".equals(relay.call(status, null, 200,
                "Authorization", "Bearer " + session).get("step").getAsString()));
        // A refused order is no sale.
        TestApp.rowAction(page, "side gate", 2);
        // A sale on a refused order brings the no-sale message instead of a ticket.
        TestApp.answer(DuoUi.t("ui.ws.nosale"), TestUi.ok());

        // Action 4 deletes the order after a yes; its row must leave duo_ws_orders and the page.
        TestApp.rowAction(page, "side gate", 4);
        TestApp.answer(DuoUi.t("ui.ws.deleteask"), TestApp.yes());
        // The row's columns are joined because the memo is matched anywhere in the row rather than
        // in a fixed column.
        TestApp.waitFor("gone", () -> TestApp.sql("SELECT 1 FROM duo_ws_orders WHERE MEMO = 'side gate'").isEmpty()
                && TestApp.rows(page).stream().noneMatch(r -> String.join(" ", r).contains("side gate")));
    }

    // ---- helpers ------------------------------------------------------------------

    /** Shows a tab of the page. */
    private static void tab(String key) {
        // The tab is clicked by its translated label.
        TestUi.click(page, DuoUi.t(key));
    }

    /** Types into the index-th text field showing on the page. */
    private static void field(int index, String value) {
        TestUi.onEdt(() -> {
            // Only showing fields count, so the index refers to the fields of the visible tab in
            // the order TestUi.all returns them.
            TestUi.all(page, JTextField.class).stream().filter(JTextField::isShowing).toList().get(index).setText(value);
            return null;
        });
    }

    /** Logs in at the wholesale shop once the login is there; returns the session. */
    private static String login(String login, String password) throws Exception {
        // The JSON is built by concatenation, so login and password must hold no quotes or
        // backslashes.
        String body = "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}";
        // Login is first tried until it returns 200, since a saved login reaches the relay only
        // after the page has written it; a second call then returns the session.
        TestApp.waitFor("the login at the relay", () -> relay.send(HttpRequest.newBuilder(URI.create(shop + "/login"))
                .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode() == 200);
        return relay.call(shop + "/login", body, 200).get("session").getAsString();
    }

    /** Ten colas at the customer's price for in three days, then a look from the page; returns the status address. */
    private static String order(String session, String memo) throws Exception {
        // The date is three days from today and the memo is what identifies the order in the
        // page's rows and in duo_ws_orders.
        String id = relay.call(shop + "/orders", "{\"date\":\"" + LocalDate.now().plusDays(3) + "\",\"memo\":\""
                + memo + "\",\"lines\":[{\"pid\":\"cola\",\"qty\":10,\"price\":1.9}]}", 200,
                "Authorization", "Bearer " + session).get("id").getAsString();
        // The orders tab is shown and every showing refresh button, found by its tooltip, is
        // clicked so the page lists the new order.
        tab("ui.ws.tab.orders");
        TestUi.onEdt(() -> {
            for (AbstractButton b : TestUi.all(page, AbstractButton.class)) {
                if (DuoUi.t("ui.refresh").equals(b.getToolTipText()) && b.isShowing()) {
                    b.doClick();
                }
            }
            return null;
        });
        // The status address is later called with the session to read the order's step at the
        // relay.
        return shop + "/orders/" + id;
    }

    /** Whether the order with this memo shows the step of this key. */
    private static boolean step(String memo, String key) {
        List<String[]> rows = TestApp.rows(page);
        // Column 5 holds the step label; the memo is matched anywhere in the joined row.
        return rows.stream().anyMatch(r -> String.join(" ", r).contains(memo) && DuoUi.t(key).equals(r[5]));
    }

    /**
     * Reads the place's shared ticket through a session of its own, closed in finally even when
     * the read fails.
     */
    private static List<TicketLineInfo> ticket(String placeId) throws Exception {
        Session s = AppViewConnection.createSession(app.getProperties());
        try {
            DataLogicReceipts receipts = new DataLogicReceipts();
            receipts.init(s);
            return receipts.getSharedTicket(placeId).getLines();
        } finally {
            s.close();
        }
    }
}
