/*
 * Drives the sales screen the way a cashier would, for page tests that need a finished sale. sell
 * turns off printing at pay, opens the cart, picks the customer through the focused search field,
 * enters the product code and presses Pay, then takes each payment in turn in the pay panel, with
 * a delivery payment going through the courier dialog. Fields are found on the event thread by
 * their placeholder text or client properties. WithTea gives subclasses a newly opened program
 * with a tea in stock before each test and closes it after.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.sales.Cart;
import com.brivaro.pos.sales.DuoPayPanel;
import com.brivaro.pos.sales.JPanelTicket;

/**
 * Sales made on the sales screen as a cashier makes them, for the pages that show what a sale
 * leaves behind: a product code typed, a customer picked, Pay, and the payments taken in the pay
 * panel. The receipt is not printed.
 */
final class Till {

    /** The pay panel's button of each method. */
    private static final Map<String, String> LABELS = Map.of("cash", "ui.pay.cash", "voucherin", "ui.pay.voucher",
            "points", "ui.pay.points", "coupon", "ui.pay.coupon", "debt", "ui.pay.debt", "delivery", "ui.pay.delivery");

    /**
     * No instances; every helper is static.
     */
    private Till() {
    }

    /**
     * A page test on the program opened on a fresh database for each test, with a tea (code T1,
     * 10 each, 50 in stock) for the till to sell.
     */
    abstract static class WithTea {

        /**
         * Opened before each test and closed after it; subclasses use it directly.
         */
        StartPOS app;

        @BeforeEach
        void open() throws Exception {
            app = TestApp.open();
            // Tea: code T1, price 10, stock 50.
            product("tea", "T1", "Tea", 10, 50);
        }

        @AfterEach
        void close() {
            TestApp.close(app);
        }
    }

    /** A product in the catalogue (general category, standard tax), with stock. */
    static void product(String id, String code, String name, double price, double stock) throws Exception {
        Cart.product(id, code, name, price, stock);
    }

    /** A customer who may owe up to {@code maxDebt}. */
    static void customer(String id, String name, double maxDebt) throws Exception {
        // The ID doubles as SEARCHKEY and the current debt starts at 0.
        TestApp.sql("INSERT INTO customers (ID, SEARCHKEY, NAME, MAXDEBT, CURDEBT) VALUES (?, ?, ?, ?, 0)",
                id, id, name, maxDebt);
    }

    /**
     * Sells one unit of the product with this code, to the customer (null for a walk-in), paid
     * with the payments given as pairs of a method key ("coupon", "voucherin", "points", "debt",
     * "cash") and what is typed for it: a voucher number, a coupon code, an amount, or null for
     * all that is left. The sale must be paid in full by them.
     */
    static void sell(StartPOS app, String customer, String code, String... payments) throws Exception {
        // Printing at pay is turned off first so the sale leaves no printed receipt.
        DuoSettings.save(app, Map.of(DuoSettings.PAY_PRINT, "false"));
        JPanelTicket screen = Cart.open(app);
        if (customer != null) {
            JTextField search = field(screen, "ui.cart.customer.search");
            // The list is searched only while the field has the focus, as under the cashier's hand.
            TestApp.waitFor("the customer search focused", () -> TestUi.onEdt(() -> {
                if (!search.isFocusOwner()) {
                    app.toFront();
                    search.requestFocus();
                }
                return search.isFocusOwner();
            }));
            TestUi.onEdt(() -> {
                search.setText(customer);
                return null;
            });
            // found takes any showing result row, so it waits until the screen text also shows the
            // customer before the first row is picked.
            TestApp.waitFor("the customer found", () -> TestUi.onEdt(() -> TestUi.text(screen).contains(customer)
                    && !found(screen, customer).isEmpty()));
            TestUi.onEdt(() -> {
                JComponent row = found(screen, customer).get(0);
                // A left-button press at 5,5 inside the row is dispatched straight to it on the
                // event thread to pick the customer.
                row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
                return null;
            });
        }
        code(screen, code);
        Cart.pay(screen);
        // Payments are read in pairs, so the array must have an even length; with an odd length
        // payments[i + 1] runs past the end.
        for (int i = 0; i < payments.length; i += 2) {
            DuoPayPanel pay = Cart.panel();
            String method = payments[i];
            String typed = payments[i + 1];
            TestUi.click(pay, AppLocal.getIntString(LABELS.get(method)));
            if (typed != null) {
                // Voucher and coupon methods type into their number fields and every other method
                // into the amount field; a null typed leaves the field as it is.
                JTextField f = "voucherin".equals(method) ? field(pay, "ui.pay.voucherno")
                        : "coupon".equals(method) ? field(pay, "ui.pay.couponno") : amount(pay);
                TestUi.onEdt(() -> {
                    f.setText(typed);
                    return null;
                });
            }
            TestApp.press(pay, AppLocal.getIntString("ui.pay.done"));
            if ("delivery".equals(method)) {
                // Sent with the shop's own courier; with no map here there is no route to wait for.
                JDialog send = TestUi.dialog(DuoUi.t("ui.dlv.app.self"));
                // The courier button is pressed only once it is enabled.
                TestApp.waitFor("the measuring over", () -> TestUi.onEdt(() -> TestUi.all(send, AbstractButton.class)
                        .stream().anyMatch(b -> DuoUi.t("ui.dlv.app.self").equals(b.getText()) && b.isEnabled())));
                TestApp.press(send, DuoUi.t("ui.dlv.app.self"));
                TestApp.answer(DuoUi.t("ui.dlv.sendwithout"), TestApp.yes());
                TestApp.answer(TestUi.piece(DuoUi.t("ui.dlv.keptself")), TestUi.ok());
            }
            // Cart.paid runs after the last pair or right after a delivery; with cash,5 then
            // voucherin,X it is skipped at i = 0 and runs at i = 2, since 2 + 2 equals the length
            // 4.
            if ("delivery".equals(method) || i + 2 == payments.length) {
                Cart.paid(pay);
            }
        }
    }

    /** Enters a product code on the sales screen, as the scanner does, and waits for it to be taken. */
    static void code(Container screen, String code) {
        JTextField f = field(screen, "ui.cart.code");
        TestUi.onEdt(() -> {
            f.setText(code);
            // postActionEvent fires the field's action listeners, as pressing Enter does.
            f.postActionEvent();
            return null;
        });
    }

    private static List<JComponent> found(Container screen, String customer) {
        // Rows are matched by class name ending in DuoCustomerBox$Row, and only showing ones
        // count.
        return TestUi.all(screen, JComponent.class).stream()
                .filter(c -> c.getClass().getName().endsWith("DuoCustomerBox$Row") && c.isShowing())
                .toList();
    }

    /** The pay panel's amount field, the one with round corners. */
    private static JTextField amount(Container pay) {
        // Throws when no field has JComponent.roundRect set to TRUE.
        return TestUi.onEdt(() -> TestUi.all(pay, JTextField.class).stream()
                .filter(f -> Boolean.TRUE.equals(f.getClientProperty("JComponent.roundRect"))).findFirst().orElseThrow());
    }

    /** The text field showing the placeholder of this message key. */
    static JTextField field(Container in, String placeholderKey) {
        // The placeholder text is looked up once and compared with each field's
        // JTextField.placeholderText client property.
        String text = AppLocal.getIntString(placeholderKey);
        return TestUi.onEdt(() -> {
            for (JTextField f : TestUi.all(in, JTextField.class)) {
                if (text.equals(f.getClientProperty("JTextField.placeholderText"))) {
                    return f;
                }
            }
            // fail throws when no field matches, so returning it only satisfies the lambda's
            // return type.
            return fail("No field " + placeholderKey);
        });
    }
}
