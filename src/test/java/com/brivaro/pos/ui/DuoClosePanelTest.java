/*
 * Builds one shift's activity: a cash sale, a credit sale paid back from the credit page, and a
 * card sale through the terminal window with a 2.00 cart discount. It then checks the close-cash
 * page's figures, closes the cash, and verifies that a new shift opens with the next host
 * sequence. Afterwards it checks the history tab, that a later sale lands on the new shift, and
 * that the close report reaches the print log. The app field and the fixture the sales use come
 * from Till.WithTea.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.payment.JPaymentDiscount;
import com.brivaro.pos.sales.Cart;
import com.brivaro.pos.sales.JPanelTicket;

/** The close-cash page from the menu, and the print history that keeps its report. */
class DuoClosePanelTest extends Till.WithTea {

    @Test
    void closeTheCashAndTheNextIsOpened() throws Exception {
        Till.sell(app, null, "T1", "cash", null);
        // Read right after the first sale, so they name the shift that gets closed later. The
        // sequence is compared with the new shift's at the end.
        String first = app.getActiveCashIndex();
        int sequence = app.getActiveCashSequence();
        // A tea on credit, paid back from the credit page.
        Till.customer("ana", "Ana Silva", 100);
        Till.sell(app, "Ana Silva", "T1", "debt", null);
        DuoCreditPanel credit = TestApp.show(app, DuoCreditPanel.class.getName(), DuoCreditPanel.class);
        TestApp.waitFor("the credit sale listed", () -> TestApp.rows(credit).size() == 1);
        TestApp.rowAction(credit, "Ana Silva", 0);
        TestApp.press(TestUi.dialog(DuoUi.t("ui.debt.receive")), DuoUi.t("ui.debt.receive"));
        TestApp.answer(DuoUi.t("ui.receipt.print"), DuoUi.t("ui.close"));
        // A tea paid through the card terminal's window: 2.00 off, the rest by card.
        ((AppConfig) app.getProperties()).setProperty("payment.terminal", "true");
        JPanelTicket screen = Cart.open(app);
        Cart.code(screen, "T1");
        Cart.take(Cart.pay(screen), "ui.pay.card", null);
        JDialog terminal = TestUi.dialog(TestUi.piece(DuoUi.t("ui.cart.due")));
        JTabbedPane tenders = TestUi.onEdt(() -> TestUi.all(terminal, JTabbedPane.class).get(0));
        // Tab 1 holds the discount entry. Typing 2 there and pressing OK leaves 8.00 due on the
        // 10.00 tea; switching back to tab 0 and pressing OK pays that remainder by card.
        TestUi.onEdt(() -> {
            tenders.setSelectedIndex(1);
            TestUi.all(TestUi.all(terminal, JPaymentDiscount.class).get(0), JTextField.class).get(0).setText("2");
            return null;
        });
        TestApp.press(terminal, DuoUi.t("ui.ok"));
        TestApp.waitFor("8.00 left", () -> TestUi.onEdt(() -> TestUi.text(terminal)).contains(DuoUi.money(8)));
        TestUi.onEdt(() -> {
            tenders.setSelectedIndex(0);
            return null;
        });
        TestApp.press(terminal, DuoUi.t("ui.ok"));
        // Waits for the card payment row, so the close page shown next counts all three sales.
        TestApp.waitFor("the card sale", () -> TestApp.sql("SELECT 1 FROM payments WHERE PAYMENT = 'ccard'").size() == 1);

        DuoClosePanel page = TestApp.show(app, DuoClosePanel.class.getName(), DuoClosePanel.class);
        String figures = TestUi.onEdt(() -> TestUi.text(page));
        // Each figure is matched as label, newline, value, newline, so a value only counts when it
        // directly follows its own label. The refunds line formats a count of 0 into its message.
        assertTrue(figures.contains(MessageFormat.format(DuoUi.t("ui.close.refunds"), 0) + "\n"), figures);
        for (String[] row : new String[][]{{"ui.close.debtpaid", DuoUi.money(10)}, {"ui.reports.other", DuoUi.money(0)},
                {"ui.close.cartdiscount", DuoUi.money(2)}, {"ui.close.real", DuoUi.money(28)}}) {
            assertTrue(figures.contains(DuoUi.t(row[0]) + "\n" + row[1] + "\n"), row[0] + ": " + figures);
        }
        // The close button lives on the app's main view rather than on the page, so the press goes
        // there.
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.close.close"));
        TestApp.answer(DuoUi.t("ui.close.ask"), TestApp.yes());
        TestApp.answer(TestUi.piece(DuoUi.t("ui.close.donewith")), TestUi.ok());

        // Closing finishes asynchronously; the wait ends once the old shift's closedcash row has
        // an end date.
        TestApp.waitFor("the cash closed", () -> !TestApp.sql(
                "SELECT 1 FROM closedcash WHERE MONEY = ? AND DATEEND IS NOT NULL", first).isEmpty());
        String next = app.getActiveCashIndex();
        assertNotEquals(first, next);
        // Exactly one open shift must remain: the new one, with a HOSTSEQUENCE one above the
        // closed shift's.
        List<Object[]> open = TestApp.sql("SELECT MONEY, HOSTSEQUENCE FROM closedcash WHERE DATEEND IS NULL");
        assertEquals(1, open.size());
        assertEquals(next, open.get(0)[0]);
        assertEquals(sequence + 1, ((Number) open.get(0)[1]).intValue());
        // The past closings list the shift with its real sales.
        TestApp.press(page, DuoUi.t("ui.close.tabhistory"));
        TestApp.waitFor("the closed shift's sales", () -> TestApp.rows(page).size() == 1
                && String.join(" ", TestApp.rows(page).get(0)).contains(DuoUi.money(28)));

        // The ticket that waited on the sales screen is sold on the new shift.
        Till.sell(app, null, "T1", "cash", null);
        TestApp.waitFor("the next sale", () -> TestApp.sql("SELECT 1 FROM tickets WHERE TICKETID = 4").size() == 1);
        // The receipt of that sale must carry the new shift's MONEY id, proving the waiting ticket
        // moved to the new shift.
        assertEquals(next, TestApp.sql("SELECT r.MONEY FROM receipts r JOIN tickets t ON t.ID = r.ID "
                + "WHERE t.TICKETID = 4").get(0)[0]);

        // The closing report is in the print history.
        DuoPrintLogPanel log = TestApp.show(app, DuoPrintLogPanel.class.getName(), DuoPrintLogPanel.class);
        // One logged print is expected: the closing report.
        TestApp.waitFor("the report logged", () -> TestApp.rows(log).size() == 1);
    }
}
