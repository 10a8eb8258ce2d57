/*
 * Sells a tea at the till, then refunds that sale from the refunds page and checks both the
 * database and the page. The add button opens a form that loads a sale by its number. A bad number
 * is refused, the real one loads the sale's lines, and saving stores a refund ticket paid as a
 * cash refund along with a row of its own. The page is then made to reload and must list the one
 * refund.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;

/** The refunds page from the menu: a till sale refunded from the page. */
class DuoRefundsPanelTest extends Till.WithTea {

    @Test
    void aSaleRefundedFromTheRefundsPage() throws Exception {
        Till.sell(app, null, "T1", "cash", null);
        // Only the sale exists so far, so the one ticket of type 0 gives its number.
        String sale = String.valueOf(TestApp.sql("SELECT TICKETID FROM tickets WHERE TICKETTYPE = 0").get(0)[0]);

        DuoRefundsPanel page = TestApp.show(app, DuoRefundsPanel.class.getName(), DuoRefundsPanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.refunds.add"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.refund.load"));
        // The sale number field is found by its label key.
        JTextField number = Till.field(form, "ui.refund.saleno");
        // A sale number that is not a number is refused.
        TestUi.onEdt(() -> {
            number.setText("abc");
            return null;
        });
        TestApp.press(form, DuoUi.t("ui.refund.load"));
        // Text that is not a number is refused with the bad-sale notice.
        TestApp.answer(DuoUi.t("ui.refund.badsale"), TestUi.ok());
        TestUi.onEdt(() -> {
            number.setText(sale);
            return null;
        });
        TestApp.press(form, DuoUi.t("ui.refund.load"));
        // The load has worked once the form shows the sold product's name.
        TestApp.waitFor("the sale loaded", () -> TestUi.onEdt(() -> TestUi.text(form).contains("Tea")));
        TestApp.press(form, DuoUi.t("ui.refund.save"));
        // The question after the save; its start reads like the form's title, so its end is looked for.
        String done = DuoUi.t("ui.refund.done");
        // The notice is matched on its text after the last closing brace, and it is answered no.
        TestApp.answer(done.substring(done.lastIndexOf('}') + 1), UIManager.getString("OptionPane.noButtonText"));

        // The refund is a ticket of type 1 whose payment is a cash refund of minus 10, the whole
        // tea.
        TestApp.waitFor("the refund", () -> TestApp.sql("SELECT 1 FROM tickets t JOIN payments p ON p.RECEIPT = t.ID "
                + "WHERE t.TICKETTYPE = 1 AND p.PAYMENT = 'cashrefund' AND p.TOTAL = -10").size() == 1);
        // A row of the refunds page's own table must hold the positive amount, 10.
        assertEquals(1, TestApp.sql("SELECT 1 FROM duo_refunds WHERE AMOUNT = 10").size());
        TestUi.onEdt(() -> {
            // Activating the page again reloads its list, which was empty when it first opened.
            page.activate();
            return null;
        });
        assertEquals(1, TestApp.rows(page).size());
    }
}
