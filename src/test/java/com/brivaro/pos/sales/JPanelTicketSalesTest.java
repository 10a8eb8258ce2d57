/*
 * Drives full sales through the sales screen the way a cashier would: scanning codes, applying
 * discounts, paying, splitting, refunding, parking a table's ticket and reopening a past sale.
 * Each test then checks the database, the stock counts, the printed receipt file and the history
 * and reports screens. The open helper starts the application with the receipt printer redirected
 * to a file in the test's temporary folder and creates two products, tea and cake, before it
 * returns the cart screen. Every wait polls until its condition holds, because saving, printing
 * and layout happen after the click that triggers them.
 */
package com.brivaro.pos.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.ui.DuoReportsPanel;
import com.brivaro.pos.ui.DuoSalesPanel;
import com.brivaro.pos.ui.DuoUi;

/** Sales made on the sales screen from the menu, as a cashier makes them. */
class JPanelTicketSalesTest {

    static final String HISTORY = "com.brivaro.pos.sales.JPanelTicketEdits";
    static final String REPORTS = "com.brivaro.pos.forms.MenuSalesManagement";

    /**
     * A fresh folder for each test, so each run starts without a receipts file from an earlier
     * one.
     */
    @TempDir
    Path dir;

    private StartPOS app;

    @AfterEach
    void close() {
        // Runs after every test, including failed ones, so no application window stays open into
        // the next test.
        TestApp.close(app);
    }

    private JPanelTicket open(String... settings) throws Exception {
        // The settings are key/value pairs, so two slots are added for the printer key and its
        // value. The printer writes to a file under the temporary folder, and receipts() reads
        // that file back.
        String[] all = java.util.Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "machine.printer";
        all[settings.length + 1] = "file:" + dir.resolve("receipts.txt");
        app = TestApp.open(all);
        // The assertions below show that the tea sells at 10 and starts with 50 in stock, and the
        // cake sells at 5 and starts with 20.
        Cart.product("tea", "T1", "Tea", 10, 50);
        Cart.product("cake", "K1", "Cake", 5, 20);
        return Cart.open(app);
    }

    private String receipts() throws Exception {
        Path f = dir.resolve("receipts.txt");
        // Returns an empty string until something has been printed, so a wait on the receipt keeps
        // polling instead of failing on a missing file.
        return Files.exists(f) ? Files.readString(f, StandardCharsets.UTF_8) : "";
    }

    @Test
    void cashSaleOfTwoProductsWithALineAndATicketDiscount() throws Exception {
        JPanelTicket screen = open();
        Cart.code(screen, "2*T1");
        Cart.code(screen, "K1");
        // Two teas at 10 plus one cake at 5 make 25.
        TestApp.waitFor("two lines", () -> Cart.shown(screen).contains(DuoUi.money(25)));
        Cart.tool(screen, "ui.cart.linediscount");
        // 3.455 for the cake: the cart shows 23.46 and 10 % off it leaves 21.11.
        Cart.answer("ui.cart.linediscount", "30.9%");
        // Traced: 5 less 30.9 % is 3.455, so 20 + 3.455 = 23.455, shown as 23.46.
        TestApp.waitFor("the cake at 3.455", () -> Cart.shown(screen).contains(DuoUi.money(23.46)));

        DuoPayPanel pay = Cart.pay(screen);
        // The ticket discount is entered on the first pay panel. Cart.panel() then gives the panel
        // that takes the cash.
        Cart.take(pay, "ui.pay.discountbtn", "10");
        Cart.paid(pay);
        pay = Cart.panel();
        Cart.take(pay, "ui.pay.cash", "50");
        Cart.paid(pay);

        TestApp.waitFor("the sale saved", () -> !TestApp.sql("SELECT 1 FROM tickets WHERE TICKETID = 1").isEmpty());
        // Only the discounted total of 21.11 is stored as the cash payment, not the 50 handed
        // over.
        assertEquals(1, TestApp.sql("SELECT 1 FROM payments WHERE PAYMENT = 'cash' AND TOTAL = 21.11").size());
        // Stock starts at 50 teas and 20 cakes, so the two teas and one cake sold leave 48 and 19.
        assertEquals(48.0, ((Number) TestApp.sql("SELECT UNITS FROM stockcurrent WHERE PRODUCT = 'tea'").get(0)[0])
                .doubleValue());
        assertEquals(19.0, ((Number) TestApp.sql("SELECT UNITS FROM stockcurrent WHERE PRODUCT = 'cake'").get(0)[0])
                .doubleValue());
        TestApp.waitFor("the receipt printed", () -> receipts().contains(DuoUi.money(21.11)));
        String receipt = receipts();
        assertTrue(receipt.contains("Tea") && receipt.contains("Cake"), receipt);
        // Three goods; the ticket discount is no item.
        assertTrue(receipt.matches("(?s).*" + DuoUi.t("receipt.items") + " +3\\R.*"), receipt);
        // The screen starts the next sale empty.
        assertTrue(Cart.shown(screen).contains(DuoUi.money(0)));

        // The sale is in the history and in the reports.
        Container history = TestApp.show(app, HISTORY, DuoSalesPanel.class);
        // There must be exactly one row in the history, and its joined cells must show the sale's
        // total.
        TestApp.waitFor("the sale in the history", () -> TestApp.rows(history).size() == 1
                && String.join(" ", TestApp.rows(history).get(0)).contains(DuoUi.money(21.11)));
        // Its search field keeps its width and one line's height, and the filters beside or under it
        // show whole, as the window narrows and widens again.
        for (int width : new int[] {1440, 1000, 1440, 1920}) {
            // The window is resized and validated on the event thread, so the layout has run
            // before the check below reads positions. The widths shrink to 1000 and grow again, so
            // the test also catches a layout that fails to recover.
            TestUi.onEdt(() -> {
                app.setSize(width, 900);
                app.validate();
                return null;
            });
            TestApp.waitFor("the filter bar laid out " + width + " wide", () -> TestUi.onEdt(() -> {
                javax.swing.JTextField search = TestUi.all(history, javax.swing.JTextField.class).get(0);
                java.awt.Dimension line = search.getPreferredSize();
                // The search field is at least its preferred size but less than two lines tall, so
                // it has not wrapped or grown.
                boolean whole = search.getWidth() >= line.width && search.getHeight() >= line.height
                        && search.getHeight() < 2 * line.height;
                // The second child of the search field's parent is taken as the filter container.
                // Each filter must fit inside its parent's width and height.
                for (java.awt.Component filter : ((Container) search.getParent().getComponent(1)).getComponents()) {
                    whole &= filter.getX() >= 0 && filter.getX() + filter.getWidth() <= filter.getParent().getWidth()
                            && filter.getY() + filter.getHeight() <= filter.getParent().getHeight();
                }
                return whole;
            }));
        }
        Container reports = TestApp.show(app, REPORTS, DuoReportsPanel.class);
        // The reports text is read on the event thread, because Swing components are read there.
        TestApp.waitFor("the sale in the reports", () -> TestUi.onEdt(() -> TestUi.text(reports))
                .contains(DuoUi.money(21.11)));
    }

    @Test
    void splitPaysOneLineByCardAndTheRestStaysForCash() throws Exception {
        JPanelTicket screen = open();
        Cart.code(screen, "T1");
        Cart.code(screen, "K1");
        // One tea at 10 plus one cake at 5 make 15.
        TestApp.waitFor("two lines", () -> Cart.shown(screen).contains(DuoUi.money(15)));
        DuoPayPanel pay = Cart.pay(screen);
        TestUi.click(pay, DuoUi.t("ui.pay.split"));
        JDialog split = TestUi.dialog(DuoUi.t("ui.split.pay"));
        // The first button whose tooltip is the move-right text is clicked. The card payment of 10
        // checked below shows that this moves the tea into the part paid now.
        TestUi.onEdt(() -> {
            TestUi.all(split, AbstractButton.class).stream()
                    .filter(b -> DuoUi.t("ui.split.moveright").equals(b.getToolTipText())).findFirst().orElseThrow()
                    .doClick();
            return null;
        });
        TestApp.press(split, DuoUi.t("ui.split.pay"));
        Cart.take(Cart.panel(), "ui.pay.card", null);
        // The part paid by card becomes ticket 1 on its own, with a card payment of 10.
        TestApp.waitFor("the card part saved", () -> TestApp.sql("SELECT 1 FROM tickets t JOIN payments p "
                + "ON p.RECEIPT = t.ID WHERE t.TICKETID = 1 AND p.PAYMENT = 'ccard' AND p.TOTAL = 10").size() == 1);
        // The cake is left in the cart and paid in cash.
        TestApp.waitFor("the cake left", () -> Cart.shown(screen).contains(DuoUi.t("ui.cart.pay") + "  " + DuoUi.money(5)));
        // The rest becomes a second ticket, number 2, paid in cash.
        Cart.take(Cart.pay(screen), "ui.pay.cash", null);
        TestApp.waitFor("the cash part saved", () -> TestApp.sql("SELECT 1 FROM tickets t JOIN payments p "
                + "ON p.RECEIPT = t.ID WHERE t.TICKETID = 2 AND p.PAYMENT = 'cash' AND p.TOTAL = 5").size() == 1);
        // Two tickets with one line each: no line was saved twice across the two parts.
        assertEquals(2, TestApp.sql("SELECT 1 FROM ticketlines").size());
    }

    @Test
    void aTablesTicketParkedAndReopened() throws Exception {
        // The extra settings turn on the restaurant ticket bag, which shows the floor plan of
        // tables.
        JPanelTicket screen = open("machine.ticketsbag", "restaurant", "duo.cart.memo", "true");
        // The floor and one table are written straight into the database. The refresh tool then
        // makes the screen load them.
        TestApp.sql("INSERT INTO floors (ID, NAME) VALUES ('hall', 'Hall')");
        TestApp.sql("INSERT INTO places (ID, NAME, SEATS, X, Y, FLOOR) VALUES ('t1', 'T1', '4', 10, 10, 'hall')");
        Cart.tool(screen, "ui.refresh");
        table(screen, "T1");
        // T1 here is the tea's code; the table is also named T1.
        Cart.code(screen, "T1");
        TestApp.waitFor("the tea on the table", () -> Cart.shown(screen).contains(DuoUi.money(10)));
        assertEquals(List.of(), Cart.cut(screen));
        TestApp.press(screen, DuoUi.t("ui.cart.tables"));
        // Parking the ticket stores it under the table's id, with no lock held on it.
        TestApp.waitFor("the ticket parked", () -> TestApp.sql("SELECT 1 FROM sharedtickets WHERE ID = 't1' "
                + "AND (LOCKED IS NULL OR LOCKED = '')").size() == 1);

        table(screen, "T1");
        // Reopening the table brings the parked tea back as 10 to pay.
        TestApp.waitFor("the tea back", () -> Cart.shown(screen).contains(DuoUi.t("ui.cart.pay") + "  " + DuoUi.money(10)));
        Cart.take(Cart.pay(screen), "ui.pay.cash", null);
        // Paying ends the shared ticket and saves it as ticket 1.
        TestApp.waitFor("the table paid and freed", () -> TestApp.sql("SELECT 1 FROM sharedtickets").isEmpty()
                && TestApp.sql("SELECT 1 FROM tickets WHERE TICKETID = 1").size() == 1);
        // The table no longer points at any ticket.
        assertTrue(TestApp.sql("SELECT TICKETID FROM places WHERE ID = 't1'").get(0)[0] == null);
    }

    @Test
    void partOfASaleRefundedFromThePayPanel() throws Exception {
        JPanelTicket screen = open();
        Cart.code(screen, "2*T1");
        Cart.code(screen, "K1");
        TestApp.waitFor("two lines", () -> Cart.shown(screen).contains(DuoUi.money(25)));
        Cart.take(Cart.pay(screen), "ui.pay.cash", null);
        TestApp.waitFor("the sale saved", () -> !TestApp.sql("SELECT 1 FROM tickets WHERE TICKETID = 1").isEmpty());

        // A customer brings one tea back.
        Cart.code(screen, "T1");
        TestApp.waitFor("a line", () -> Cart.shown(screen).contains(DuoUi.money(10)));
        DuoPayPanel pay = Cart.pay(screen);
        // Ticket type 1 is used for refunds further down, and the original sale is type 0.
        TestUi.click(pay, DuoUi.t("ui.pay.refund"));
        // The number of the sale to refund back from is entered here.
        Cart.answer("ui.cart.refundno", "1");
        JDialog refund = TestUi.dialog(DuoUi.t("ui.refund.save"));
        // One spinner for each line of sale 1, the two teas and the cake.
        TestApp.waitFor("the sale's lines", () -> TestUi.onEdt(() -> TestUi.all(refund, JSpinner.class).size() == 2));
        TestUi.onEdt(() -> {
            List<JSpinner> back = TestUi.all(refund, JSpinner.class);
            // The spinners follow the order the lines were scanned: one tea goes back and no cake.
            back.get(0).setValue(1.0);
            back.get(1).setValue(0.0);
            return null;
        });
        TestApp.press(refund, DuoUi.t("ui.refund.save"));
        String done = DuoUi.t("ui.refund.done");
        // The dialog's title is taken as the text after the last '}' of the done message, which
        // skips the placeholders in front of it. It is answered No.
        TestUi.click(TestUi.dialog(done.substring(done.lastIndexOf('}') + 1)),
                UIManager.getString("OptionPane.noButtonText"));

        // The refund is saved as a ticket of type 1 with a payment of minus 10.
        TestApp.waitFor("the refund saved", () -> TestApp.sql("SELECT 1 FROM tickets t JOIN payments p "
                + "ON p.RECEIPT = t.ID WHERE t.TICKETTYPE = 1 AND p.TOTAL = -10").size() == 1);
        // The sale is marked refunded, and the tea is back in stock.
        assertTrue(((Number) TestApp.sql("SELECT STATUS FROM tickets WHERE TICKETTYPE = 0").get(0)[0]).intValue() > 0);
        // Traced: 50 − 2 sold + 1 refunded = 49 teas. The cakes stay at 20 − 1 = 19.
        assertEquals(49.0, units("tea"));
        assertEquals(19.0, units("cake"));
    }

    @Test
    void aPastSaleOpenedFromTheHistoryAndPaidAgain() throws Exception {
        JPanelTicket screen = open();
        Cart.code(screen, "T1");
        TestApp.waitFor("a line", () -> Cart.shown(screen).contains(DuoUi.money(10)));
        Cart.take(Cart.pay(screen), "ui.pay.cash", null);
        TestApp.waitFor("the sale saved", () -> !TestApp.sql("SELECT 1 FROM tickets WHERE TICKETID = 1").isEmpty());

        Container history = TestApp.show(app, HISTORY, DuoSalesPanel.class);
        TestApp.waitFor("the sale listed", () -> TestApp.rows(history).size() == 1);
        // Opens sale 1 from its history row. The wait below shows that it lands in the cart with
        // the editing label for number 1.
        TestApp.rowAction(history, "1", 0);
        TestApp.waitFor("the sale in the cart", () -> TestUi.onEdt(screen::isShowing)
                && Cart.shown(screen).contains(AppLocal.getIntString("ui.cart.editing", "1")));
        // The more tool adds one unit to the line, so the tea total goes from 10 to 20.
        Cart.tool(screen, "ui.cart.more");
        TestApp.waitFor("two teas", () -> Cart.shown(screen).contains(DuoUi.money(20)));
        Cart.take(Cart.pay(screen), "ui.pay.cash", null);

        // The sale keeps its number and now holds two teas.
        TestApp.waitFor("the sale replaced", () -> TestApp.sql("SELECT l.UNITS FROM tickets t JOIN ticketlines l "
                + "ON l.TICKET = t.ID WHERE t.TICKETID = 1 AND l.UNITS = 2").size() == 1);
        assertEquals(1, TestApp.sql("SELECT 1 FROM tickets").size());
        // Traced: 50 − 2 = 48, not 50 − 1 − 2 = 47. Replacing the sale counts its stock once, at
        // its new quantity.
        assertEquals(48.0, units("tea"));

        // Opened again and split with every line paid now, it is still the one sale.
        TestApp.show(app, HISTORY, DuoSalesPanel.class);
        TestApp.rowAction(history, "1", 0);
        TestApp.waitFor("the sale in the cart again", () -> TestUi.onEdt(screen::isShowing)
                && Cart.shown(screen).contains(AppLocal.getIntString("ui.cart.editing", "1")));
        TestUi.click(Cart.pay(screen), DuoUi.t("ui.pay.split"));
        JDialog split = TestUi.dialog(DuoUi.t("ui.split.pay"));
        // All lines are moved to the part paid now, so nothing is left in the cart after paying.
        TestApp.press(split, DuoUi.t("ui.split.allright"));
        TestApp.press(split, DuoUi.t("ui.split.pay"));
        Cart.take(Cart.panel(), "ui.pay.cash", null);
        TestApp.waitFor("the cart empty", () -> Cart.shown(screen).contains(DuoUi.t("ui.cart.pay") + "  " + DuoUi.money(0)));
        // Even split with every line paid, the edit still replaces sale 1 instead of adding a
        // ticket, and stock stays at 48.
        assertEquals(1, TestApp.sql("SELECT 1 FROM tickets").size());
        assertEquals(48.0, units("tea"));
    }

    @Test
    void anUnknownCodeAndTooLittlePaidLeaveNothingSaved() throws Exception {
        JPanelTicket screen = open();
        Cart.code(screen, "999");
        // An unknown code only raises a message, which is answered with OK, and it adds no line.
        TestApp.answer(AppLocal.getIntString("ui.cart.nocode", "999"), TestUi.ok());
        Cart.code(screen, "T1");
        TestApp.waitFor("a line", () -> Cart.shown(screen).contains(DuoUi.t("ui.cart.pay") + "  " + DuoUi.money(10)));

        DuoPayPanel pay = Cart.pay(screen);
        // 4 in cash against 10 due leaves 6 to pay.
        Cart.take(pay, "ui.pay.cash", "4");
        // Still 6.00 to pay: the panel stays open, and is left without paying.
        TestApp.waitFor("6.00 left", () -> TestUi.onEdt(() -> TestUi.text(pay)).contains(DuoUi.money(6)));
        TestApp.press(pay, DuoUi.t("ui.cancel"));
        Cart.paid(pay);
        // Cancelling the pay panel saves no ticket, takes no stock and leaves the tea in the cart.
        assertTrue(TestApp.sql("SELECT 1 FROM tickets").isEmpty());
        assertEquals(50.0, units("tea"));
        assertTrue(Cart.shown(screen).contains(DuoUi.t("ui.cart.pay") + "  " + DuoUi.money(10)));
    }

    private static double units(String product) throws Exception {
        // Reads the first column of the first row. The product is passed as a query parameter.
        return ((Number) TestApp.sql("SELECT UNITS FROM stockcurrent WHERE PRODUCT = ?", product).get(0)[0])
                .doubleValue();
    }

    /** Clicks the table's button on the sales screen's floor plan. */
    private static void table(JPanelTicket screen, String name) throws Exception {
        // Waits until a showing button's HTML text holds the table name in bold, because the floor
        // plan may still be loading.
        TestApp.waitFor("the table " + name, () -> TestUi.onEdt(() -> TestUi.all(screen, AbstractButton.class)
                .stream().anyMatch(b -> b.isShowing() && b.getText() != null && b.getText().contains("<b>" + name + "</b>"))));
        AbstractButton b = TestUi.onEdt(() -> TestUi.all(screen, AbstractButton.class).stream()
                .filter(x -> x.isShowing() && x.getText() != null && x.getText().contains("<b>" + name + "</b>"))
                .findFirst().orElseThrow());
        // invokeLater does not wait for the click to finish. The test thread therefore goes on
        // even if the click keeps the event thread busy.
        SwingUtilities.invokeLater(b::doClick);
    }
}
