/*
 * Drives the food edition end to end through the screens. Each test starts a fresh program with
 * the PAY_PRINT setting saved as false, plus an Apple pie product whose attributes XML sets
 * food.batch, a shelf of 3 and chilled storage. One test receives a batch of pies, sells one,
 * recounts the rest and discards them, checking foodbatch and stockdiary rows after each step. The
 * other gives the pie a cream extra, sends an unpaid takeaway order and moves it along the order
 * board. Both tests share sell to use the sales screen and button to find tiles and pay buttons by
 * their text.
 */
package com.brivaro.pos.food;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.sales.Cart;
import com.brivaro.pos.sales.DuoPayPanel;
import com.brivaro.pos.sales.JPanelTicket;
import com.brivaro.pos.ui.DuoProductsPanel;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoUi;

/** The food pages from the menu: batches on the shelf and the order board, fed by the sales screen. */
class FoodPagesTest {

    private StartPOS app;

    @BeforeAll
    static void foodEdition() {
        // Set before any program opens so the food pages exist, and cleared after the class so
        // later test classes start without it.
        System.setProperty("duopos.food", "true");
    }

    @AfterAll
    static void plainEdition() {
        System.clearProperty("duopos.food");
    }

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
        DuoSettings.save(app, Map.of(DuoSettings.PAY_PRINT, "false"));
        Properties food = new Properties();
        food.setProperty("food.batch", "true");
        food.setProperty("food.shelf", "3");
        food.setProperty("food.storage", "chilled");
        // The food settings are stored as Properties XML bytes in the product's ATTRIBUTES column.
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        food.storeToXML(xml, null, "UTF-8");
        TestApp.sql("INSERT INTO products (ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, TAXCAT, ATTRIBUTES) "
                + "VALUES ('pie', 'PIE', 'PIE', 'Apple pie', 2, 5, '000', '000', ?)", xml.toByteArray());
        TestApp.sql("INSERT INTO products_cat (PRODUCT) VALUES ('pie')");
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void aBatchIsReceivedSoldFromAndWrittenOff() throws Exception {
        FoodBatchPanel page = TestApp.show(app, FoodBatchPanel.class.getName(), FoodBatchPanel.class);
        assertEquals(DuoUi.t("Menu.FoodBatch"), menuEntry());
        TestApp.press(page, DuoUi.t("food.batch.receive"));
        JDialog receive = TestUi.dialog(DuoUi.t("food.batch.find"));
        // Fields are found by their order in the dialog: 0 takes the code, 1 the batch number and
        // 4 the units; the fields in between keep their defaults.
        TestUi.type(receive, JTextField.class, 0, "PIE");
        TestUi.type(receive, JTextField.class, 1, "B-7");
        TestUi.type(receive, JTextField.class, 4, "6");
        TestApp.press(receive, DuoUi.t("food.batch.find"));
        // The product's shelf life suggests the expiry.
        String expiry = LocalDate.now().plusDays(3).toString();
        // The trailing newline makes the match end at the date, so a longer value starting with
        // the same date does not pass.
        TestApp.waitFor("the expiry", () -> TestUi.onEdt(() -> TestUi.text(receive).contains(expiry + "\n")));
        TestApp.press(receive, TestUi.ok());
        // Saving is not waited for by press, so the row is polled until it appears.
        TestApp.waitFor("the batch", () -> !TestApp.sql("SELECT 1 FROM foodbatch WHERE batchno = 'B-7' AND units = 6 "
                + "AND storage = 'chilled' AND expiry = ?", expiry).isEmpty());
        // The first diary row books the received units with reason 1 and the batch number in
        // SUPPLIERDOC.
        assertEquals(List.of(1, 6.0, "B-7"), List.of(TestApp.sql("SELECT REASON, UNITS, SUPPLIERDOC FROM stockdiary").get(0)));

        sell(true);
        // Selling one pie takes it from the batch, 6 down to 5.
        TestApp.waitFor("the batch sold from", () -> !TestApp.sql("SELECT 1 FROM foodbatch WHERE units = 5").isEmpty());

        TestApp.show(app, FoodBatchPanel.class.getName(), FoodBatchPanel.class);
        // The table is fetched once and reused for both selections and the final row count.
        JTable batches = TestUi.onEdt(() -> TestUi.all(page, JTable.class).get(0));
        TestUi.onEdt(() -> {
            batches.setRowSelectionInterval(0, 0);
            return null;
        });
        // Counted again: 2,5 left, the comma read as when receiving.
        TestApp.press(page, DuoUi.t("food.batch.adjust"));
        JDialog count = TestUi.dialog(com.brivaro.pos.forms.AppLocal.getIntString("food.batch.adjustask", "B-7"));
        TestUi.type(count, JTextField.class, 0, "2,5");
        TestApp.press(count, TestUi.ok());
        TestApp.waitFor("2.5 left", () -> !TestApp.sql("SELECT 1 FROM foodbatch WHERE units = 2.5").isEmpty());
        TestUi.onEdt(() -> {
            // The row is selected again before the discard instead of relying on the selection
            // surviving the recount.
            batches.setRowSelectionInterval(0, 0);
            return null;
        });
        TestApp.press(page, DuoUi.t("food.batch.discard"));
        TestApp.answer(com.brivaro.pos.forms.AppLocal.getIntString("food.batch.discardask", "Apple pie", "B-7"), TestApp.yes());
        // The write-off books the remaining 2.5 as −2.5 units with reason −3 against the batch
        // number.
        TestApp.waitFor("the loss booked", () -> !TestApp.sql(
                "SELECT 1 FROM stockdiary WHERE REASON = -3 AND UNITS = -2.5 AND SUPPLIERDOC = 'B-7'").isEmpty());
        // The batch row is kept with 0 units rather than deleted; only the table drops it.
        assertEquals(0.0, TestApp.sql("SELECT units FROM foodbatch").get(0)[0]);
        TestApp.waitFor("the empty batch hidden", () -> TestUi.onEdt(batches::getRowCount) == 0);
    }

    @Test
    void aTakeawayOrderWithItsExtrasGoesToTheBoardAndMovesAlong() throws Exception {
        // The extras are given on the product's food tab, typed as its hint shows them.
        String hint = DuoUi.t("food.product.extra.hint");
        // Takes the example after the hint's last ": " and swaps Cheese for Cream, so the extra is
        // typed in whatever format the hint shows.
        String cream = hint.substring(hint.lastIndexOf(": ") + 2).replace("Cheese", "Cream");
        DuoProductsPanel products = TestApp.show(app, "com.brivaro.pos.forms.MenuStockManagement", DuoProductsPanel.class);
        // Row action 0 opens the product editor, whose dialog title is the product name.
        TestApp.rowAction(products, "Apple pie", 0);
        JDialog edit = TestUi.dialog("Apple pie");
        // Tab selection and text entry touch Swing components, so they run on the event thread.
        TestUi.onEdt(() -> {
            FoodPanel tab = TestUi.all(edit, FoodPanel.class).get(0);
            TestUi.all(edit, JTabbedPane.class).get(0).setSelectedComponent(tab);
            TestUi.all(tab, JTextArea.class).get(0).setText(cream);
            return null;
        });
        TestApp.press(edit, DuoUi.t("ui.save"));
        // The editor closing is taken as the save having finished.
        TestApp.waitFor("the product saved", () -> !TestUi.onEdt(edit::isShowing));

        sell(false);
        FoodOrdersPanel board = TestApp.show(app, FoodOrdersPanel.class.getName(), FoodOrdersPanel.class);
        assertEquals(DuoUi.t("Menu.FoodOrders"), menuEntry());
        JTable orders = TestUi.onEdt(() -> TestUi.all(board, JTable.class).get(0));
        // Columns 2, 3, 6 and 7 hold type, status, total and items; the total 6.5 is the pie's 5
        // plus 1.5 for cream.
        TestApp.waitFor("the order", () -> TestUi.onEdt(() -> orders.getRowCount() == 1
                && DuoUi.t("food.type.takeaway").equals(orders.getValueAt(0, 2))
                && DuoUi.t("food.status.received").equals(orders.getValueAt(0, 3))
                && String.valueOf(orders.getValueAt(0, 7)).matches("Apple pie x1 \\(.*Cream.*\\)")
                && DuoUi.money(6.5).equals(orders.getValueAt(0, 6))));
        TestUi.onEdt(() -> {
            orders.setRowSelectionInterval(0, 0);
            return null;
        });
        // Checked after the row is selected, since the button's state follows the selected order.
        assertFalse(TestUi.onEdt(() -> button(board, DuoUi.t("food.status.delivering")).isEnabled()),
                "a takeaway is not delivered");
        // Each next moves the status one step: received to cooking, then cooking to done.
        TestApp.press(board, DuoUi.t("food.orders.next"));
        TestApp.waitFor("cooking", () -> !TestApp.sql("SELECT 1 FROM foodorders WHERE status = 'cooking'").isEmpty());
        TestApp.press(board, DuoUi.t("food.orders.next"));
        // A done order leaves the board, so the same order is checked in the table and the board's
        // row count falls to 0.
        TestApp.waitFor("done, and off the unfinished board", () -> !TestApp.sql(
                "SELECT 1 FROM foodorders WHERE status = 'done' AND ordertype = 'takeaway'").isEmpty()
                && TestUi.onEdt(orders::getRowCount) == 0);
    }

    /**
     * Rings up one pie on the sales screen: paid in cash, or with cream, marked takeaway and
     * sent to the order board unpaid.
     */
    private void sell(boolean pay) throws Exception {
        JPanelTicket screen = Cart.open(app);
        // With null, button finds the pie's tile by its bold name; its text is read and then
        // pressed by that text.
        TestApp.press(screen, TestUi.onEdt(() -> button(screen, null).getText()));
        // The options dialog is only expected in the takeaway test, after the pie was given its
        // extra; each test starts from a fresh database, so in the batch test the pie has none.
        if (!pay) {
            JDialog options = TestUi.dialog(DuoUi.t("food.ok"));
            TestUi.click(options, "Cream  +" + DuoUi.money(1.5));
            TestApp.press(options, DuoUi.t("food.ok"));
            // The pay button's text carries the running total, 5 + 1.5 = 6.5, which shows the
            // extra was added.
            TestApp.waitFor("the pie with cream", () -> TestUi.onEdt(() -> button(screen,
                    DuoUi.t("ui.cart.pay") + "  " + DuoUi.money(6.5)) != null));
            assertEquals(List.of(), Cart.cut(screen));
            TestApp.press(screen, DuoUi.t("food.type.takeaway"));
            TestApp.press(screen, DuoUi.t("food.send"));
            TestApp.answer(DuoUi.t("ui.cart.foodsent"), TestUi.ok());
            return;
        }
        // The pay button reads the label, two spaces and the formatted 5, matching exactly what
        // button compares.
        String total = DuoUi.t("ui.cart.pay") + "  " + DuoUi.money(5);
        TestApp.waitFor("the pie rung up", () -> TestUi.onEdt(() -> button(screen, total) != null));
        TestApp.press(screen, total);
        DuoPayPanel panel = Cart.panel();
        TestUi.click(panel, DuoUi.t("ui.pay.cash"));
        TestApp.press(panel, DuoUi.t("ui.pay.done"));
        Cart.paid(panel);
    }

    /** The text of the sidebar entry showing as chosen. */
    private String menuEntry() {
        // Reads the first DuoSidebar under the root pane on the event thread.
        return TestUi.onEdt(() -> TestUi.all(app.getRootPane(), com.brivaro.pos.ui.DuoSidebar.class).get(0).selectedText());
    }

    /** The showing button with this text, or the pie's tile when the text is null. */
    private static AbstractButton button(java.awt.Container in, String text) {
        // Only showing buttons with text count, so buttons on hidden pages are skipped. null is
        // returned when nothing matches, and callers poll until a button appears.
        for (AbstractButton b : TestUi.all(in, AbstractButton.class)) {
            if (b.isShowing() && b.getText() != null
                    && (text == null ? b.getText().contains("<b>Apple pie</b>") : text.equals(b.getText()))) {
                return b;
            }
        }
        return null;
    }
}
