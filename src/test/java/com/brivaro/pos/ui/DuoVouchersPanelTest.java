/*
 * Runs the gift vouchers page on a fresh program from Till.WithTea, which supplies app and a tea
 * with code T1 at 10. A voucher kind is made in a dialog, with a value of 0 refused before 25 is
 * accepted, one voucher is issued from the page header, and it is then spent at the till through
 * Till.sell. Each result is read back from the vouchers, stock and payments tables.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;

/** The gift vouchers page from the menu: a voucher kind made, a voucher issued and spent at the till. */
class DuoVouchersPanelTest extends Till.WithTea {

    @Test
    void issueAGiftVoucherAndSpendItAtTheTill() throws Exception {
        DuoVouchersPanel page = TestApp.show(app, DuoVouchersPanel.class.getName(), DuoVouchersPanel.class);
        // Header buttons live in the window around the page, so presses search from the app's user
        // view.
        Container window = (Container) app.getAppUserView();

        // A voucher kind worth 25 with two cards in stock; a value of 0 is refused first.
        TestApp.press(window, DuoUi.t("ui.voucher.addtype"));
        JDialog kind = TestUi.dialog(DuoUi.t("ui.voucher.taxrule"));
        // Field 0 is the name, field 2 the value and field 3 the stock; field 1 is left as it is.
        TestUi.type(kind, JTextField.class, 0, "Gift 25");
        TestUi.type(kind, JTextField.class, 2, "0");
        TestUi.type(kind, JTextField.class, 3, "2");
        TestApp.press(kind, DuoUi.t("ui.voucher.addtype"));
        TestApp.answer(DuoUi.t("ui.voucher.required"), TestUi.ok());
        TestUi.type(kind, JTextField.class, 2, "25");
        TestApp.press(kind, DuoUi.t("ui.voucher.addtype"));
        // A voucher kind is stored as a product in category DUOVOUCHER.
        TestApp.waitFor("the voucher kind", () -> TestApp.sql(
                "SELECT 1 FROM products WHERE NAME = 'Gift 25' AND CATEGORY = 'DUOVOUCHER'").size() == 1);

        // Issued from the header, without the receipt: one card leaves the stock.
        TestApp.waitFor("the kind listed", () -> TestApp.rows(page).size() == 1);
        TestApp.press(window, DuoUi.t("ui.voucher.issue"));
        JDialog issue = TestUi.dialog(DuoUi.t("ui.voucher.howmany"));
        TestUi.click(issue, DuoUi.t("ui.voucher.afterreceipt"));
        TestApp.press(issue, DuoUi.t("ui.voucher.issue"));
        // A newly issued voucher has STATUS 'A'.
        TestApp.waitFor("the voucher", () -> TestApp.sql("SELECT 1 FROM vouchers WHERE STATUS = 'A'").size() == 1);
        List<Object[]> voucher = TestApp.sql("SELECT VOUCHER_NUMBER, AMOUNT FROM vouchers");
        String number = (String) voucher.get(0)[0];
        // The voucher's amount is the kind's value, 25, and the stock of two cards drops to one.
        assertEquals(25.0, ((Number) voucher.get(0)[1]).doubleValue(), 0.001);
        assertEquals(1.0, ((Number) TestApp.sql("SELECT UNITS FROM stockcurrent s JOIN products p "
                + "ON p.ID = s.PRODUCT WHERE p.NAME = 'Gift 25'").get(0)[0]).doubleValue(), 0.001);

        // A tea of 10 paid with it at the till leaves 15 on the voucher.
        Till.sell(app, null, "T1", "voucherin", number);
        // The tea costs 10, so 25 minus 10 leaves 15; the voucher stays at status 'A' and gets
        // USED_ON set.
        TestApp.waitFor("the voucher spent", () -> !TestApp.sql(
                "SELECT 1 FROM vouchers WHERE VOUCHER_NUMBER = ? AND AMOUNT = 15 AND STATUS = 'A' "
                + "AND USED_ON IS NOT NULL", number).isEmpty());
        // The payment row keeps the voucher number in NOTES and the 10 paid in TOTAL.
        assertEquals(1, TestApp.sql("SELECT 1 FROM payments WHERE PAYMENT = 'voucherin' AND NOTES = ? AND TOTAL = 10",
                number).size());
    }
}
