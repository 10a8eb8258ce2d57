/*
 * Sells the tea on credit to a customer made before each test, then checks the customers table for
 * a debt of 10. It pays the debt back from the credit page: an amount above what is owed is
 * refused, the exact amount is accepted, and the receipt offer is closed. It then checks for a
 * zero debt, a repayment ticket of type 2 with a debtpaid payment of -10, an empty default list,
 * and both lines under the third filter. The dashboard must count the repayment as credit paid
 * back rather than as a refund.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;

/** The credit page from the menu: a sale on credit at the till, paid back from the page. */
class DuoCreditPanelTest extends Till.WithTea {

    @BeforeEach
    void debtor() throws Exception {
        Till.customer("ana", "Ana Silva", 100);
    }

    @Test
    void creditGivenAtASaleAndPaidBack() throws Exception {
        Till.sell(app, "Ana Silva", "T1", "debt", null);
        TestApp.waitFor("the debt", () -> TestApp.sql(
                "SELECT 1 FROM customers WHERE ID = 'ana' AND CURDEBT = 10").size() == 1);

        DuoCreditPanel page = TestApp.show(app, DuoCreditPanel.class.getName(), DuoCreditPanel.class);
        TestApp.waitFor("the credit sale listed", () -> TestApp.rows(page).size() == 1);
        TestApp.rowAction(page, "Ana Silva", 0);
        JDialog pay = TestUi.dialog(DuoUi.t("ui.debt.receive"));
        // More than is owed is refused.
        TestUi.type(pay, JTextField.class, 0, "12");
        TestApp.press(pay, DuoUi.t("ui.debt.receive"));
        TestApp.answer(DuoUi.t("ui.debt.badamount"), TestUi.ok());
        TestUi.type(pay, JTextField.class, 0, "10");
        TestApp.press(pay, DuoUi.t("ui.debt.receive"));
        TestApp.answer(DuoUi.t("ui.receipt.print"), DuoUi.t("ui.close"));

        TestApp.waitFor("the debt paid", () -> TestApp.sql(
                "SELECT 1 FROM customers WHERE ID = 'ana' AND CURDEBT = 0").size() == 1);
        // The repayment is stored as its own ticket of type 2 with a negative debtpaid payment.
        assertEquals(1, TestApp.sql("SELECT 1 FROM tickets t JOIN payments p ON p.RECEIPT = t.ID "
                + "WHERE t.TICKETTYPE = 2 AND p.PAYMENT = 'debtpaid' AND p.TOTAL = -10").size());
        // Ana owes nothing now, so she is listed only among all customers, with both lines.
        TestApp.waitFor("nobody owing", () -> TestApp.rows(page).isEmpty());
        TestUi.onEdt(() -> {
            // Index 2 of the first combo box is the filter showing all customers, under which the
            // sale and the repayment are both listed.
            TestUi.all(page, JComboBox.class).get(0).setSelectedIndex(2);
            return null;
        });
        assertEquals(2, TestApp.rows(page).size());

        // Credit paid back is no refund: the dashboard's Refunds card counts none.
        com.brivaro.pos.dashboard.DashboardPanel dashboard = TestApp.show(app,
                com.brivaro.pos.dashboard.DashboardPanel.class.getName(), com.brivaro.pos.dashboard.DashboardPanel.class);
        // The dashboard fills in its figures after being shown, hence the wait. The credit note
        // must carry 10 and 0 in its two slots.
        TestApp.waitFor("the credit paid back on the dashboard", () -> TestUi.onEdt(() -> TestUi.text(dashboard))
                .contains(java.text.MessageFormat.format(DuoUi.t("ui.dash.creditnote"), DuoUi.money(10), DuoUi.money(0))));
        // The one ticket of the period other than the sale is the paying back.
        assertFalse(TestUi.onEdt(() -> TestUi.text(dashboard))
                .contains("\n" + java.text.MessageFormat.format(DuoUi.t("ui.dash.refundsnote"), 1) + "\n"));
    }
}
