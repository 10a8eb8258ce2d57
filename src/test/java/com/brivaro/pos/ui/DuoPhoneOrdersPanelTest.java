package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.mobile.MobileOrders;
import com.brivaro.pos.mobile.RelayStandIn;
import com.brivaro.pos.sales.DataLogicReceipts;
import com.brivaro.pos.ticket.TicketInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The phone orders page from the menu, and the customer-QR dialog it opens, with the orders
 * coming from the relay stand-in: customers order by their table's QR, the staff by phone, and
 * the clerk acts on them on the page.
 */
class DuoPhoneOrdersPanelTest {

    /**
     * The store id and key are sent to both the relay and the app, so they must match for the
     * relay to accept the app's calls.
     */
    private static final String STORE = "shop-p";
    /**
     * The key is built from the nanosecond clock, so each run gets a different one.
     */
    private static final String KEY = "k-" + Long.toHexString(System.nanoTime());

    /**
     * JUnit fills this static field once for the whole class; the relay's files and the slip file
     * live there.
     */
    @TempDir
    static Path work;

    private static RelayStandIn relay;
    private static StartPOS app;
    private static DuoPhoneOrdersPanel page;
    /**
     * Orders are printed as text into this file, so a printed slip can be checked by counting
     * product names in it.
     */
    private static Path slips;

    @BeforeAll
    static void open() throws Exception {
        // The relay has to be up before the app opens, because the app is told to poll it.
        relay = RelayStandIn.start(work, STORE, KEY);
        slips = work.resolve("slips.txt");
        // The settings come in key and value pairs: the printer writes to the slips file, orders
        // are polled every 3, kitchen slips print on their own, and no sound plays.
        app = TestApp.open("machine.ticketsbag", "restaurant", "machine.printer", "file:" + slips,
                "mobile.store", STORE, "mobile.key", KEY, "mobile.orders", "true",
                "mobile.orders.interval", "3", "mobile.orders.kitchenmode", "auto", "mobile.orders.sound", "false");
        TestApp.sql("INSERT INTO floors (ID, NAME) VALUES ('f1', 'Room')");
        // Three tables on one floor; the tests use T1 and T3 for QR orders and T2 for the
        // held-table case.
        TestApp.sql("INSERT INTO places (ID, NAME, FLOOR) VALUES ('p1', 'T1', 'f1'), ('p2', 'T2', 'f1'), "
                + "('p3', 'T3', 'f1')");
        // Each product gets an id, a code, a name, a price and a figure of 50; only the ids cola
        // and soda are used in orders.
        Till.product("cola", "7791", "Cola", 2.5, 50);
        Till.product("soda", "7792", "Soda", 1.75, 50);
        page = TestApp.show(app, DuoPhoneOrdersPanel.class.getName(), DuoPhoneOrdersPanel.class);
        // Announcing a catalog change makes the app send its menu, and with it the table codes, to
        // the relay.
        MobileOrders.catalogChanged();
        // The tables get their codes when the menu is first sent.
        TestApp.waitFor("the tables at the relay", () -> !TestApp.sql("SELECT 1 FROM information_schema.TABLES "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'duo_customer_tables'").isEmpty()
                && !TestApp.sql("SELECT 1 FROM duo_customer_tables WHERE PLACEID = 'p3'").isEmpty()
                && relay.send(HttpRequest.newBuilder(URI.create(table("p3")))).statusCode() == 200);
    }

    @AfterAll
    static void close() {
        // The order service keeps running in this JVM: turned off, it touches neither relay nor database.
        if (app != null) {
            ((AppConfig) app.getProperties()).setProperty("mobile.orders", "false");
        }
        // The order service is switched off first, so its next poll does not run against a closed
        // database or a stopped relay.
        TestApp.close(app);
        if (relay != null) {
            relay.stop();
        }
    }

    @Test
    void aCustomerOrderIsAcceptedToldReadyAndItsSlipPrintedAgain() throws Exception {
        // T1's QR order holds two colas with a note; the address returned is later read to see
        // what the customer is told.
        String status = qrOrder("p1", "birthday", "{\"pid\":\"cola\",\"qty\":2,\"note\":\"no ice\"}");
        TestApp.waitFor("the order waiting for the clerk", () -> shown("birthday", "ui.custqr.st.pending"));
        // A slip comes only once the order is placed, as the notice says.
        TestApp.rowAction(page, "birthday", 5);
        // Row action 5 prints the slip, but on an order still waiting for the clerk it only shows
        // this notice.
        TestApp.answer(DuoUi.t("ui.custqr.printafter"), TestUi.ok());
        // The notice must name the done status, in lower case, so the clerk knows when a slip will
        // come.
        assertTrue(DuoUi.t("ui.custqr.printafter").contains(DuoUi.t("ui.phone.st.done").toLowerCase()));

        // Row action 0 accepts the order, which puts it on T1's ticket and marks it done on the
        // page.
        TestApp.rowAction(page, "birthday", 0);
        TestApp.waitFor("the order on T1", () -> shown("birthday", "ui.phone.st.done"));
        // The relay's status page for the order must report done once the app has passed the
        // acceptance on.
        TestApp.waitFor("the customer told", () -> "done".equals(relay.call(status, null, 200)
                .get("status").getAsString()));
        // The quantity of 2 from the order has to arrive as the multiply of the ticket's first
        // line.
        assertEquals(2, ticket("p1").getLines().get(0).getMultiply(), 0.001);
        // With the kitchen mode set to auto, accepting the order has already printed a slip naming
        // Cola at least once.
        int slipsBefore = count(Files.readString(slips), "Cola");
        assertTrue(slipsBefore > 0);

        // Row action 2 tells the customer the order is ready and confirms with a notice.
        TestApp.rowAction(page, "birthday", 2);
        TestApp.answer(DuoUi.t("ui.custqr.readysent"), TestUi.ok());
        TestApp.waitFor("the customer told it is ready", () -> relay.call(status, null, 200)
                .get("ready").getAsBoolean());
        TestApp.waitFor("shown ready", () -> shown("birthday", "ui.custqr.ready"));

        // On a placed order the same action 5 prints again, so the count of Cola in the slip file
        // must grow past its earlier value.
        TestApp.rowAction(page, "birthday", 5);
        TestApp.waitFor("the slip printed again", () -> count(Files.readString(slips), "Cola") > slipsBefore);
    }

    @Test
    void aCustomerOrderIsTurnedDownWithItsMessageAndDeleted() throws Exception {
        // T3 has no other test's orders, so "by the window" alone identifies this row.
        String status = qrOrder("p3", "by the window", "{\"pid\":\"cola\",\"qty\":1}");
        TestApp.waitFor("the order waiting for the clerk", () -> shown("by the window", "ui.custqr.st.pending"));
        // Nothing ticked: nothing to delete.
        TestApp.press(header(), DuoUi.t("ui.del.checked"));
        // Pressing delete with no row ticked is refused with a notice and deletes nothing.
        TestApp.answer(DuoUi.t("ui.del.picknone"), TestUi.ok());

        // Row action 1 rejects the order after a yes to the confirmation.
        TestApp.rowAction(page, "by the window", 1);
        TestApp.answer(DuoUi.t("ui.custqr.rejectask"), TestApp.yes());
        TestApp.waitFor("the customer told", () -> "rejected".equals(relay.call(status, null, 200)
                .get("status").getAsString()));
        // The message the customer reads is the page's own rejected status text, so both must use
        // the same key.
        assertEquals(DuoUi.t("ui.custqr.st.rejected"), relay.call(status, null, 200).get("message").getAsString());

        // Row action 6 deletes the order after a yes; the wait checks both the table row and the
        // page's list.
        TestApp.rowAction(page, "by the window", 6);
        TestApp.answer(DuoUi.t("ui.phone.deleteask"), TestApp.yes());
        TestApp.waitFor("the order gone", () -> TestApp.sql(
                "SELECT 1 FROM duo_mobile_orders WHERE MEMO = 'by the window'").isEmpty()
                && TestApp.rows(page).stream().noneMatch(r -> String.join(" ", r).contains("by the window")));
    }

    @Test
    void aPhoneOrderWaitingForAHeldTableIsForcedOnIt() throws Exception {
        // T2 is open on another till: its ticket is locked there.
        Session s = AppViewConnection.createSession(app.getProperties());
        // The shared ticket for T2 is written through the receipts code, so it has the form the
        // till expects.
        try {
            DataLogicReceipts receipts = new DataLogicReceipts();
            receipts.init(s);
            receipts.insertSharedTicket("p2", new TicketInfo(), 0);
        } finally {
            s.close();
        }
        // Marking the ticket locked by another till name makes the app treat T2 as busy, so an
        // order for it must wait.
        TestApp.sql("UPDATE sharedtickets SET LOCKED = 'till-2' WHERE ID = 'p2'");
        // A staff phone order is posted straight to the relay's phone endpoint, with the store's
        // id and key as headers, for T2 with three colas.
        relay.call(relay.base + "/api/v1/phone/orders", "{\"staff\":\"Ana\",\"place\":{\"id\":\"p2\"},"
                + "\"memo\":\"extra napkins\",\"lines\":[{\"pid\":\"cola\",\"qty\":3}]}", 200,
                "X-Store-Id", STORE, "X-Store-Key", KEY);
        TestApp.waitFor("the order waiting for its table", () -> shown("extra napkins", "ui.phone.st.waiting"));

        // Row action 4 forces the waiting order onto the held table after a yes, so the quantity
        // of 3 lands on T2's ticket.
        TestApp.rowAction(page, "extra napkins", 4);
        TestApp.answer(DuoUi.t("ui.phone.forceask"), TestApp.yes());
        TestApp.waitFor("the order on T2", () -> shown("extra napkins", "ui.phone.st.done"));
        assertEquals(3, ticket("p2").getLines().get(0).getMultiply(), 0.001);
        // Placed already: trying again is refused.
        TestApp.rowAction(page, "extra napkins", 3);
        // Row action 3 on an order already placed only shows this notice, so the three colas are
        // not added twice.
        TestApp.answer(DuoUi.t("ui.phone.alreadyin"), TestUi.ok());
    }

    @Test
    void productsTickedSoldOutOnThePageAreSoldOutAtTheRelay() throws Exception {
        // The sold-out button opens a dialog listing the products; it is found by the text Soda in
        // it.
        TestApp.press(header(), DuoUi.t("ui.phone.soldout"));
        JDialog d = TestUi.dialog("Soda");
        // Found by a search, ticked, and the search cleared: the tick stays.
        TestUi.type(d, JTextField.class, 0, "sod");
        TestUi.onEdt(() -> {
            // While the search is active, only the rows that match are showing, so only a showing
            // checkbox starting with Soda is clicked.
            for (JCheckBox b : TestUi.all(d, JCheckBox.class)) {
                if (b.isShowing() && b.getText().startsWith("Soda")) {
                    b.doClick();
                }
            }
            return null;
        });
        // Clearing the search shows every product again; the save must still send Soda as ticked.
        TestUi.type(d, JTextField.class, 0, "");
        TestApp.press(d, DuoUi.t("ui.save"));
        // The relay must list soda as sold out and cola still on sale, proving only the ticked
        // product was sent.
        TestApp.waitFor("soda sold out at the relay", () -> soldOut("soda") && !soldOut("cola"));
    }

    @Test
    void customerQrHoursCodesAndANewTableCodeReachTheRelay() throws Exception {
        // The manage button opens the customer QR dialog, found by its code-on label.
        TestApp.press(header(), DuoUi.t("ui.custqr.manage"));
        JDialog d = TestUi.dialog(DuoUi.t("ui.custqr.codeon"));
        // An opening time without a closing time is refused.
        TestUi.type(d, JTextField.class, 0, "9:00");
        // Only the opening field is filled, so saving must be refused with the bad-time notice.
        TestApp.press(d, DuoUi.t("ui.save"));
        TestApp.answer(DuoUi.t("ui.custqr.badtime"), TestUi.ok());

        // Open from in an hour for an hour, a code asked, served at the table, and T1 a new code.
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("H:mm");
        // The hours run from one to two hours from now, so the current time is always outside
        // them; after 23:00 the times wrap past midnight and still lie ahead.
        String from = LocalTime.now().plusHours(1).format(hm);
        // T1's current code is kept so the later check can show it was replaced and no longer
        // works.
        String code = code("p1");
        TestUi.type(d, JTextField.class, 0, from);
        TestUi.type(d, JTextField.class, 1, LocalTime.now().plusHours(2).format(hm));
        // Clicking the code-on label ticks its checkbox, so customers must give the table's code
        // to order.
        TestUi.click(d, DuoUi.t("ui.custqr.codeon"));
        TestUi.onEdt(() -> {
            // The first combo holds the serving choice; index 1 is the one the relay later reports
            // as "table".
            TestUi.all(d, JComboBox.class).get(0).setSelectedIndex(1);
            return null;
        });
        TestApp.press(d, DuoUi.t("ui.custqr.newcode"));
        // The wait needs both a new code in the database and that code shown in the dialog after
        // the code label.
        TestApp.waitFor("T1's new code shown", () -> !code("p1").equals(code)
                && TestUi.onEdt(() -> TestUi.text(d)).contains(DuoUi.t("ui.custqr.code") + " " + code("p1")));
        // Only the save sends the hours and the code setting to the relay, so the relay is polled
        // after it.
        TestApp.press(d, DuoUi.t("ui.save"));
        TestApp.waitFor("the rules at the relay", () -> {
            JsonObject menu = relay.call(table("p1"), null, 200);
            return from.equals(menu.get("open").getAsString()) && menu.get("codeOn").getAsBoolean()
                    && "table".equals(menu.get("serve").getAsString());
        });
        String order = "{\"code\":\"%s\",\"lines\":[{\"pid\":\"cola\",\"qty\":1}]}";
        // An order with the old code is refused with 403.
        relay.call(table("p1") + "/orders", String.format(order, code), 403);
        // The new code is accepted, but the order still fails with 409 while the table is outside
        // the hours just saved.
        relay.call(table("p1") + "/orders", String.format(order, code("p1")), 409);

        // Taken off again: both times empty and no code.
        TestApp.press(header(), DuoUi.t("ui.custqr.manage"));
        JDialog again = TestUi.dialog(DuoUi.t("ui.custqr.codeon"));
        // The dialog opened again shows the saved opening time, so the hours were stored and not
        // only sent.
        assertEquals(from, TestUi.onEdt(() -> TestUi.all(again, JTextField.class).get(0).getText()));
        // QR cards with every seat unticked: nothing to print.
        TestUi.onEdt(() -> {
            // The QR card list labels each seat as its floor name, a dot and its table, so "Room ·
            // " picks every seat.
            TestUi.all(again, JCheckBox.class).stream().filter(b -> b.getText().startsWith("Room · "))
                    .forEach(b -> b.setSelected(false));
            return null;
        });
        // Printing with no seat ticked is refused with the same nothing-picked notice the delete
        // button uses.
        TestApp.press(again, DuoUi.t("ui.custqr.print"));
        TestApp.answer(DuoUi.t("ui.del.picknone"), TestUi.ok());
        TestUi.type(again, JTextField.class, 0, "");
        TestUi.type(again, JTextField.class, 1, "");
        // Both times are cleared and the code-on box is clicked again to untick it, so the save
        // sends the rules off.
        TestUi.click(again, DuoUi.t("ui.custqr.codeon"));
        TestApp.press(again, DuoUi.t("ui.save"));
        TestApp.waitFor("the rules off at the relay", () -> {
            JsonObject menu = relay.call(table("p1"), null, 200);
            // With the rules off, the relay reports an empty opening time and no code needed.
            return menu.get("open").getAsString().isEmpty() && !menu.get("codeOn").getAsBoolean();
        });
    }

    // ---- helpers ------------------------------------------------------------------

    /** The page's header, where its buttons are. */
    private static Container header() {
        // The app's user view holds the page's header buttons, so pressing is searched there and
        // not in the page.
        return (Container) app.getAppUserView();
    }

    /** The relay's page of a table's QR. */
    private static String table(String placeId) throws Exception {
        // A table's page on the relay is its address under the store, ended by the token stored
        // for that place.
        return relay.base + "/t/" + STORE + "/" + TestApp.sql(
                "SELECT TOKEN FROM duo_customer_tables WHERE PLACEID = ?", placeId).get(0)[0];
    }

    /**
     * Reads the table code now stored for a place; it takes the first row and fails if the place
     * has none.
     */
    private static String code(String placeId) throws Exception {
        return (String) TestApp.sql("SELECT CODE FROM duo_customer_tables WHERE PLACEID = ?", placeId).get(0)[0];
    }

    /** Orders at the table as a customer does, by its QR; returns the order's status address. */
    private static String qrOrder(String placeId, String memo, String lines) throws Exception {
        // Posts the order to the table's orders address with its current code, and takes the id
        // from the relay's answer.
        String id = relay.call(table(placeId) + "/orders", "{\"code\":\"" + code(placeId) + "\",\"memo\":\""
                + memo + "\",\"lines\":[" + lines + "]}", 200).get("id").getAsString();
        return table(placeId) + "/orders/" + id;
    }

    /** Whether the page lists an order showing {@code text} with the status of this key. */
    private static boolean shown(String text, String statusKey) {
        // Rows come as arrays of cell text; joined with spaces, a memo can be found in any cell.
        List<String[]> rows = TestApp.rows(page);
        // Column 4 holds the status, so the memo and the translated status must both appear on one
        // row.
        return rows.stream().anyMatch(r -> String.join(" ", r).contains(text) && DuoUi.t(statusKey).equals(r[4]));
    }

    /**
     * Looks the product up in the products array of T1's relay page; a product not listed counts
     * as not sold out.
     */
    private static boolean soldOut(String product) throws Exception {
        for (JsonElement p : relay.call(table("p1"), null, 200).getAsJsonArray("products")) {
            if (product.equals(p.getAsJsonObject().get("id").getAsString())) {
                return p.getAsJsonObject().get("soldOut").getAsBoolean();
            }
        }
        return false;
    }

    /**
     * Each read opens its own session and closes it, so the shared ticket is read as the database
     * holds it.
     */
    private static TicketInfo ticket(String placeId) throws Exception {
        Session s = AppViewConnection.createSession(app.getProperties());
        try {
            DataLogicReceipts receipts = new DataLogicReceipts();
            receipts.init(s);
            return receipts.getSharedTicket(placeId);
        } finally {
            s.close();
        }
    }

    private static int count(String text, String word) {
        // Splitting with a limit of -1 keeps empty ends, so every match counts: "Cola, Cola"
        // splits into three pieces and gives 2.
        return text.split(word, -1).length - 1;
    }
}
