/*
 * End-to-end printing checks run against the live program with its printers set to files in a
 * temporary folder: a cash sale's receipt and its reprint from the sales history, kitchen slips
 * split by product printer (including one whose template is missing), and an interim shift report
 * from the close page. Each test opens the program with its own settings, drives it through the
 * UI, polls the output files until the expected text appears, and confirms each print through the
 * duo_print_log table. The program is closed after every test.
 */
package com.brivaro.pos.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.sales.Cart;
import com.brivaro.pos.sales.JPanelTicket;
import com.brivaro.pos.ui.DuoClosePanel;
import com.brivaro.pos.ui.DuoPrintLogPanel;
import com.brivaro.pos.ui.DuoProductsPanel;
import com.brivaro.pos.ui.DuoSalesPanel;
import com.brivaro.pos.ui.DuoUi;

/** Receipts, kitchen slips and the shift report printed from the running program to the file output. */
class PrintingTest {

    /**
     * JUnit creates a fresh folder for each test, so each test's output files start out absent.
     */
    @TempDir
    Path dir;

    /**
     * Set by each test when it opens the program and closed after it, so a test that fails midway
     * still leaves no window open.
     */
    private StartPOS app;

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    private String read(String name) throws Exception {
        Path f = dir.resolve(name);
        // An absent file reads as an empty string, so the polling in waitFor sees no text yet
        // instead of an error, and a printer that never printed reads as empty.
        return Files.exists(f) ? Files.readString(f, StandardCharsets.UTF_8) : "";
    }

    /** Sells one tea (10.00) in cash; the receipt prints as the pay panel's default asks. */
    private JPanelTicket sellTea() throws Exception {
        // Tea costs 10 with 50 in stock; paying 20 in cash leaves change, so the receipt shows
        // both 10.00 and 20.00.
        Cart.product("tea", "T1", "Tea", 10, 50);
        JPanelTicket screen = Cart.open(app);
        Cart.code(screen, "T1");
        TestApp.waitFor("a line", () -> Cart.shown(screen).contains(DuoUi.money(10)));
        Cart.take(Cart.pay(screen), "ui.pay.cash", "20");
        return screen;
    }

    @Test
    void receiptOfASalePrintedAndReprintedFromTheHistory() throws Exception {
        // The shop's name, address, phone and tax id are all set here so that each can be found on
        // the printed receipt.
        app = TestApp.open("machine.printer", "file:" + dir.resolve("receipts.txt"), "shop.name", "Corner Bakery",
                "shop.address", "1 Main Street", "shop.phone", "555-0101", "company.taxid", "30-71234567-1");
        sellTea();
        TestApp.waitFor("the receipt", () -> read("receipts.txt").contains(DuoUi.money(10)));
        String first = read("receipts.txt");
        for (String printed : new String[] {"Tea", DuoUi.money(20), "Corner Bakery", "1 Main Street", "555-0101",
                DuoUi.t("receipt.taxid") + " 30-71234567-1"}) {
            assertTrue(first.contains(printed), first);
        }

        Container history = TestApp.show(app, "com.brivaro.pos.sales.JPanelTicketEdits", DuoSalesPanel.class);
        TestApp.waitFor("the sale listed", () -> TestApp.rows(history).size() == 1);
        TestApp.rowAction(history, "1", 1);
        JDialog preview = TestUi.dialog(DuoUi.t("ui.receipt.print"));
        TestApp.press(preview, DuoUi.t("ui.receipt.print"));
        TestApp.answer(DuoUi.t("ui.receipt.printed"), TestUi.ok());
        // The reprint is the stored sale: the same up to its cash payment; what was tendered is
        // not stored.
        String second = read("receipts.txt").substring(first.length());
        // Cuts the first receipt at the last 10.00 before the first 20.00, the amount paid just
        // before what was tendered; only the text up to that point must match the reprint.
        int cash = first.lastIndexOf(DuoUi.money(10), first.indexOf(DuoUi.money(20)));
        // Math.min keeps the substring in range when the reprint is shorter than that cut.
        assertEquals(first.substring(0, cash), second.substring(0, Math.min(cash, second.length())));

        // The print history holds both, the first as a receipt and the second as a reprint.
        Container log = TestApp.show(app, DuoPrintLogPanel.class.getName(), DuoPrintLogPanel.class);
        TestApp.waitFor("two prints listed", () -> TestApp.rows(log).size() == 2);
        // Both prints succeeded and carry the sale's title '#1'; the next query confirms exactly
        // one of them is a reprint.
        assertEquals(2, TestApp.sql("SELECT 1 FROM duo_print_log WHERE OK = 1 AND KIND IN ('receipt', 'reprint') "
                + "AND TITLE = '#1'").size());
        assertEquals(1, TestApp.sql("SELECT 1 FROM duo_print_log WHERE KIND = 'reprint'").size());
    }

    @Test
    void kitchenSlipToItsPrinterAndAKitchenTemplateMissing() throws Exception {
        // Restaurant mode, with printer 1 writing to receipts.txt and printer 2 to kitchen.txt.
        app = TestApp.open("machine.ticketsbag", "restaurant",
                "machine.printer", "file:" + dir.resolve("receipts.txt"),
                "machine.printer.2", "file:" + dir.resolve("kitchen.txt"));
        Cart.product("soup", "S1", "Soup", 6, 10);
        // The pie's printer 3 is stored in its product properties rather than set on the form.
        Cart.product("pie", "P1", "Pie", 4, 10, "product.printer", "3");
        // The soup's kitchen printer is chosen on the product form.
        DuoProductsPanel products = TestApp.show(app, "com.brivaro.pos.forms.MenuStockManagement", DuoProductsPanel.class);
        TestApp.rowAction(products, "Soup", 0);
        JDialog edit = TestUi.dialog("Soup");
        // In the product form, the kitchen printer is the fourth combo box; its items are string
        // arrays whose second element is the label, and index 1 must be the label for printer 2.
        assertEquals(com.brivaro.pos.forms.AppLocal.getIntString("label.cfg.kitchenprinter", "2"), TestUi.onEdt(() -> {
            JComboBox<?> printer = TestUi.all(edit, JComboBox.class).get(3);
            printer.setSelectedIndex(1);
            return ((String[]) printer.getSelectedItem())[1];
        }));
        TestApp.press(edit, DuoUi.t("ui.save"));
        // The edit dialog closing is the sign that the save finished.
        TestApp.waitFor("the product saved", () -> !TestUi.onEdt(edit::isShowing));
        // A floor with one table lets the restaurant screen show table T1, whose button is picked
        // out by its bold HTML label.
        TestApp.sql("INSERT INTO floors (ID, NAME) VALUES ('hall', 'Hall')");
        TestApp.sql("INSERT INTO places (ID, NAME, SEATS, X, Y, FLOOR) VALUES ('t1', 'T1', '4', 10, 10, 'hall')");
        JPanelTicket screen = Cart.open(app);
        AbstractButton table = TestUi.onEdt(() -> TestUi.all(screen, AbstractButton.class).stream()
                .filter(b -> b.isShowing() && b.getText() != null && b.getText().contains("<b>T1</b>"))
                .findFirst().orElseThrow());
        SwingUtilities.invokeLater(table::doClick);
        Cart.code(screen, "S1");
        Cart.code(screen, "P1");
        // Soup 6 plus pie 4 makes a total of 10, the sign that both lines are in the cart.
        TestApp.waitFor("two lines", () -> Cart.shown(screen).contains(DuoUi.money(10)));

        // The program is installed without the template of kitchen printer 3.
        URL template = JPanelTicket.class.getResource("/com/brivaro/pos/templates/Printer.Ticket.P3.xml");
        // Skips the test when the template is not a plain file on disk, since only a file can be
        // renamed away.
        Assumptions.assumeTrue(template != null && "file".equals(template.getProtocol()));
        File file = new File(template.toURI());
        File away = new File(file.getPath() + ".away");
        assertTrue(file.renameTo(away));
        try {
            TestApp.press(screen, DuoUi.t("ui.cart.kitchen"));
            JDialog error = TestUi.dialog("Printer.Ticket.P3");
            assertTrue(TestUi.onEdt(() -> TestUi.text(error)).contains(DuoUi.t("message.cannotprint")));
            TestUi.click(error, TestUi.ok());
        } finally {
            // Runs even when the checks fail, so the template is always put back for the other
            // tests.
            assertTrue(away.renameTo(file));
        }
        // The soup went to the kitchen printer; the pie waits for the next send.
        TestApp.waitFor("the kitchen slip", () -> read("kitchen.txt").contains("Soup"));
        assertFalse(read("kitchen.txt").contains("Pie"));
        assertTrue(read("receipts.txt").isEmpty());
        // The first cart line (soup) no longer carries the not-sent mark, while the second (pie)
        // still does.
        TestApp.waitFor("the pie still to send", () -> TestUi.onEdt(() -> {
            javax.swing.JTable t = TestUi.all(screen, javax.swing.JTable.class).get(0);
            String notSent = DuoUi.t("ui.cart.notsent");
            return !String.valueOf(t.getValueAt(0, 0)).contains(notSent)
                    && String.valueOf(t.getValueAt(1, 0)).contains(notSent);
        }));

        // With the template back, the pie goes to printer 3, the receipt printer here.
        TestApp.press(screen, DuoUi.t("ui.cart.kitchen"));
        TestApp.waitFor("the pie's slip", () -> read("receipts.txt").contains("Pie"));
        // Two successful kitchen prints: the soup's slip from the first send and the pie's from
        // the second.
        assertEquals(2, TestApp.sql("SELECT 1 FROM duo_print_log WHERE KIND = 'kitchen' AND OK = 1").size());
    }

    @Test
    void interimShiftReportPrintedFromTheClosePage() throws Exception {
        app = TestApp.open("machine.printer", "file:" + dir.resolve("receipts.txt"));
        sellTea();
        TestApp.waitFor("the receipt", () -> read("receipts.txt").contains("Tea"));
        // The sale's receipt is removed so that the next text in the file is the report alone.
        Files.delete(dir.resolve("receipts.txt"));

        TestApp.show(app, DuoClosePanel.class.getName(), DuoClosePanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.close.print"));
        JDialog preview = TestUi.dialog(DuoUi.t("ui.close.printnow"));
        TestApp.press(preview, DuoUi.t("ui.close.printnow"));
        TestApp.waitFor("the report", () -> read("receipts.txt").contains(DuoUi.t("ui.close.interim")));
        String report = read("receipts.txt");
        // The interim report covers the shift so far, which holds the one 10.00 sale.
        assertTrue(report.contains(DuoUi.money(10)), report);
        assertEquals(1, TestApp.sql("SELECT 1 FROM duo_print_log WHERE KIND = 'closing' AND OK = 1").size());
    }
}
