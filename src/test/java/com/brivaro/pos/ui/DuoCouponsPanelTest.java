/*
 * Shows the coupons page before each test. make creates a coupon through the page's form, checks
 * that a missing discount is refused, and waits until the database holds the coupon as active with
 * amount 10 under the given code. The first test spends a coupon at a sale and checks the use, the
 * payment and the list row. The second adds a code row for the coupon directly in SQL and checks
 * that the page then marks the coupon as needing its own numbers.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;

/** The coupons page from the menu: a coupon made, used at the till and counted. */
class DuoCouponsPanelTest extends Till.WithTea {

    private DuoCouponsPanel page;

    @BeforeEach
    void showPage() throws Exception {
        page = TestApp.show(app, DuoCouponsPanel.class.getName(), DuoCouponsPanel.class);
    }

    /** Makes a 10 % coupon with this code on the page; a blank discount is refused first. */
    private void make(String code) throws Exception {
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.coupon.add"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.coupon.maxuses"));
        TestUi.type(form, JTextField.class, 0, "Spring");
        // The code is typed in lower case but looked up in upper case below, so the form must
        // store it upper-cased.
        TestUi.type(form, JTextField.class, 1, code.toLowerCase());
        TestApp.press(form, DuoUi.t("ui.coupon.add"));
        // Pressing add before field 2 is filled must give the required message; the form stays
        // open for the retry.
        TestApp.answer(DuoUi.t("ui.coupon.required"), TestUi.ok());
        TestUi.type(form, JTextField.class, 2, "10");
        TestApp.press(form, DuoUi.t("ui.coupon.add"));
        TestApp.waitFor("the coupon", () -> TestApp.sql(
                "SELECT 1 FROM duo_coupons WHERE CODE = ? AND AMOUNT = 10 AND ACTIVE = 1", code).size() == 1);
    }

    @Test
    void aCouponMadeUsedAtASaleAndCounted() throws Exception {
        make("SPRING10");

        // 10 % off a tea of 10 by the coupon, the rest in cash.
        Till.sell(app, null, "T1", "coupon", "spring10", "cash", null);
        TestApp.waitFor("the use", () -> TestApp.sql(
                "SELECT 1 FROM duo_coupon_uses WHERE CODE = 'SPRING10' AND DISCOUNT = 1").size() == 1);
        assertEquals(1, TestApp.sql("SELECT 1 FROM payments WHERE PAYMENT = 'coupon' AND TOTAL = 1").size());

        TestApp.show(app, DuoCouponsPanel.class.getName(), DuoCouponsPanel.class);
        // Column 1 holds the code, column 4 the number of uses, and column 5 the status text.
        String[] row = TestApp.rows(page).get(0);
        assertEquals("SPRING10", row[1]);
        assertEquals("1", row[4]);
        assertEquals(DuoUi.t("ui.active"), row[5]);
    }

    @Test
    void aCouponWithOwnNumbersIsListedAsOwnNumbersOnly() throws Exception {
        make("SHARED5");
        // INSERT ... SELECT gives every coupon one code row; only SHARED5 exists here, so the row
        // belongs to it.
        TestApp.sql("INSERT INTO duo_coupon_codes (ID, COUPON, CODE, USED, CREATED) "
                + "SELECT 'k1', ID, 'SHARED5-AAAAA', 0, NOW() FROM duo_coupons");

        TestUi.onEdt(() -> {
            // Called on the EDT so the list is rebuilt after the direct insert.
            page.activate();
            return null;
        });
        assertEquals(DuoUi.t("ui.coupon.needsown.short"), TestApp.rows(page).get(0)[5]);
    }
}
