/*
 * Opens the cash book page and makes an expense item on the expense page reached from it. It then
 * records cash in and cash out through move. move counts payments first, opens the form, picks the
 * kind and types the amount. It can choose the expense item, then either answers the refusal for 0
 * and cancels, or waits for exactly one new payment row. The checks tie the cash-in to the current
 * shift and the cash-out to the Rent item through duo_expense_link.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;

/** The cash book from the menu, with its expense items page. */
class DuoPaymentsPanelTest {

    private static final String MENU = "com.brivaro.pos.panels.JPanelPayments";

    private StartPOS app;
    private Container window;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
        // The page's buttons sit on the app's main view, so presses and page lookups go through
        // this container.
        window = (Container) app.getAppUserView();
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void cashInAndCashOutForAnExpenseItem() throws Exception {
        DuoPaymentsPanel cash = TestApp.show(app, MENU, DuoPaymentsPanel.class);

        // The expense item, made on its own page; a blank name is refused first.
        TestApp.press(window, DuoUi.t("ui.expense.title"));
        // The button switches pages, so the wait goes on until an expense panel exists and is
        // showing.
        TestApp.waitFor("the expense page", () -> TestUi.onEdt(() -> !TestUi.all(window, DuoExpensePanel.class).isEmpty()
                && TestUi.all(window, DuoExpensePanel.class).get(0).isShowing()));
        TestApp.press(window, DuoUi.t("ui.expense.add"));
        // The dialog is found by the name label with its required marker.
        JDialog item = TestUi.dialog(DuoUi.t("ui.expense.name") + " *");
        TestApp.press(item, DuoUi.t("ui.add"));
        TestApp.answer(DuoUi.t("ui.expense.needname"), TestUi.ok());
        // The name is text field 1 of the item form.
        TestUi.type(item, JTextField.class, 1, "Rent");
        TestApp.press(item, DuoUi.t("ui.add"));
        TestApp.waitFor("the item", () -> TestApp.sql("SELECT 1 FROM duo_expense_item WHERE NAME = 'Rent'").size() == 1);

        // Back on the cash book for the movements.
        TestApp.show(app, MENU, DuoPaymentsPanel.class);
        // 50 in; an amount of 0 is refused first.
        move(DuoUi.t("ui.cash.in"), "0", false);
        // This call and the one below each add exactly one payment; true picks the expense item
        // for the cash-out.
        move(DuoUi.t("ui.cash.in"), "50", false);
        move(DuoUi.t("ui.cash.out"), "20", true);

        // The cash-in's receipt must belong to the active shift.
        assertEquals(1, TestApp.sql("SELECT 1 FROM payments p JOIN receipts r ON r.ID = p.RECEIPT "
                + "WHERE p.PAYMENT = 'cashin' AND p.TOTAL = 50 AND r.MONEY = ?", app.getActiveCashIndex()).size());
        assertEquals(1, TestApp.sql("SELECT 1 FROM payments p JOIN duo_expense_link l ON l.PAYMENT = p.ID "
                + "JOIN duo_expense_item i ON i.ID = l.ITEM WHERE p.PAYMENT = 'cashout' AND p.TOTAL = -20 "
                + "AND i.NAME = 'Rent'").size());
        TestApp.waitFor("both listed", () -> TestApp.rows(cash).size() == 2);
    }

    /** One movement through the page's form; "0" is answered as the mistake it is. */
    private void move(String kind, String amount, boolean rent) throws Exception {
        // Counted before the form opens, so the wait at the end detects exactly one new payment.
        int before = TestApp.sql("SELECT 1 FROM payments").size();
        TestApp.press(window, DuoUi.t("ui.cash.add"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.cash.reason"));
        TestUi.click(form, kind);
        TestUi.type(form, JTextField.class, 1, amount);
        if (rent) {
            TestUi.onEdt(() -> {
                JComboBox<?> items = TestUi.all(form, JComboBox.class).get(0);
                // Index 1 is expected to be Rent, the only item made.
                items.setSelectedIndex(1);
                return null;
            });
        }
        TestApp.press(form, DuoUi.t("ui.cash.add"));
        // A zero amount is refused; the form is cancelled, so no payment is added and the count is
        // not awaited.
        if ("0".equals(amount)) {
            TestApp.answer(DuoUi.t("ui.pay.badamount"), TestUi.ok());
            TestUi.click(form, DuoUi.t("ui.cancel"));
            return;
        }
        TestApp.waitFor("the movement", () -> TestApp.sql("SELECT 1 FROM payments").size() == before + 1);
    }
}
