/*
 * Helpers that drive the sales screen the way a cashier would: they seed products straight into
 * the database, type codes, press buttons found by caption or tooltip, and work the pay panel.
 * Components are looked up and read on the event thread through TestUi.onEdt, while clicks that
 * may open a modal dialog are posted with invokeLater so the calling thread can go on to find and
 * answer that dialog. A sale usually runs product, open, code, pay, take, then paid.
 */
package com.brivaro.pos.sales;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.StartPOS;

/**
 * The sales screen driven as a cashier drives it: codes typed, line tools pressed, Pay, and the
 * pay panel's methods. Clicks that open a dialog are posted without waiting (see {@link TestUi}).
 */
public final class Cart {

    /**
     * The menu entry that open shows.
     */
    public static final String SALES = "com.brivaro.pos.sales.JPanelTicketSales";

    private Cart() {
    }

    /** A product in the general category at the standard tax, with stock and product properties. */
    public static void product(String id, String code, String name, double price, double stock, String... props)
            throws Exception {
        // The extra arguments are read as name and value pairs; an odd count throws on the last
        // name, which has no value after it.
        java.util.Properties p = new java.util.Properties();
        for (int i = 0; i < props.length; i += 2) {
            p.setProperty(props[i], props[i + 1]);
        }
        java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
        // The properties are stored as XML bytes in ATTRIBUTES, or as null when none are given;
        // both the reference and the code get the code.
        p.storeToXML(xml, null, "UTF-8");
        TestApp.sql("INSERT INTO products (ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, TAXCAT, "
                + "ATTRIBUTES) VALUES (?, ?, ?, ?, 0, ?, '000', '000', ?)", id, code, code, name, price,
                props.length == 0 ? null : xml.toByteArray());
        TestApp.sql("INSERT INTO products_cat (PRODUCT) VALUES (?)", id);
        // Stock is put at location '0'.
        TestApp.sql("INSERT INTO stockcurrent (LOCATION, PRODUCT, UNITS) VALUES ('0', ?, ?)", id, stock);
    }

    /** Opens the sales screen from the menu. */
    public static JPanelTicket open(StartPOS app) {
        return TestApp.show(app, SALES, JPanelTicket.class);
    }

    /** Types a code into the code field and presses Enter; a code that opens a box does not wait. */
    public static void code(JPanelTicket screen, String code) {
        // The code field is the text field whose placeholder matches the localized hint; fail
        // throws, so the return after it only satisfies the compiler.
        JTextField f = TestUi.onEdt(() -> {
            String hint = AppLocal.getIntString("ui.cart.code");
            for (JTextField c : TestUi.all(screen, JTextField.class)) {
                if (hint.equals(c.getClientProperty("JTextField.placeholderText"))) {
                    return c;
                }
            }
            return fail("No code field");
        });
        // Posted, not waited on, because Enter may open a modal box that would block the event
        // thread until it is answered.
        SwingUtilities.invokeLater(() -> {
            f.setText(code);
            f.postActionEvent();
        });
    }

    /** Presses the screen's icon button whose tip is this message key, without waiting. */
    public static void tool(JPanelTicket screen, String key) {
        String tip = AppLocal.getIntString(key);
        // Only a showing button counts, and the first match wins.
        AbstractButton b = TestUi.onEdt(() -> TestUi.all(screen, AbstractButton.class).stream()
                .filter(x -> tip.equals(x.getToolTipText()) && x.isShowing()).findFirst()
                .orElseGet(() -> fail("No tool " + key)));
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Answers the screen's one-field box titled by this message key with the text and OK. */
    public static void answer(String titleKey, String text) {
        JDialog d = TestUi.dialog(AppLocal.getIntString(titleKey));
        // Types into the dialog's first text field.
        TestUi.type(d, JTextField.class, 0, text);
        TestApp.press(d, AppLocal.getIntString("ui.ok"));
    }

    /** Selects the cart line (0 first). */
    public static void select(JPanelTicket screen, int row) {
        TestUi.onEdt(() -> {
            // The first table on the screen is the cart.
            javax.swing.JTable t = TestUi.all(screen, javax.swing.JTable.class).get(0);
            t.setRowSelectionInterval(row, row);
            return null;
        });
    }

    /** Presses Pay (its caption ends with the total) and returns the pay panel. */
    public static DuoPayPanel pay(JPanelTicket screen) throws Exception {
        // The caption is the localized Pay label and two spaces followed by the total, so a prefix
        // match finds the button whatever the total is.
        String caption = AppLocal.getIntString("ui.cart.pay") + "  ";
        AbstractButton b = TestUi.onEdt(() -> TestUi.all(screen, AbstractButton.class).stream()
                .filter(x -> x.getText() != null && x.getText().startsWith(caption)).findFirst().orElseThrow());
        SwingUtilities.invokeLater(b::doClick);
        return panel();
    }

    /** The pay panel showing now. */
    public static DuoPayPanel panel() throws Exception {
        // A one-element array lets the lambda store the panel it found; if several are showing,
        // the last in window order is kept.
        DuoPayPanel[] found = new DuoPayPanel[1];
        TestApp.waitFor("the pay panel", () -> TestUi.onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof DuoPayPanel && w.isShowing()) {
                    found[0] = (DuoPayPanel) w;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /**
     * Takes a payment: the method's button (label key), the amount typed (null leaves the field
     * empty, which is all that is left), then Done, without waiting.
     */
    public static void take(DuoPayPanel pay, String labelKey, String amount) {
        TestUi.click(pay, AppLocal.getIntString(labelKey));
        if (amount != null) {
            TestUi.onEdt(() -> {
                TestUi.all(pay, JTextField.class).stream()
                        .filter(f -> Boolean.TRUE.equals(f.getClientProperty("JComponent.roundRect")))
                        .findFirst().orElseThrow().setText(amount);
                return null;
            });
        }
        TestApp.press(pay, AppLocal.getIntString("ui.pay.done"));
    }

    /** Waits until no pay panel shows. */
    public static void paid(DuoPayPanel pay) throws Exception {
        TestApp.waitFor("the pay panel closed", () -> !TestUi.onEdt(pay::isShowing));
    }

    /** The labels of the screen's showing buttons that are cut: narrower than their label, or partly hidden. */
    public static java.util.List<String> cut(JPanelTicket screen) {
        // Buttons with HTML labels are left out. For example, a button 80 pixels wide whose UI
        // prefers 95 counts as cut, and so does one clipped by its parent, whose visible rectangle
        // is smaller than its own size.
        return TestUi.onEdt(() -> TestUi.all(screen, AbstractButton.class).stream()
                .filter(b -> b.isShowing() && b.getText() != null && !b.getText().isEmpty()
                        && !b.getText().startsWith("<html>"))
                .filter(b -> b.getWidth() < b.getUI().getPreferredSize(b).width
                        || !b.getVisibleRect().getSize().equals(b.getSize()))
                .map(AbstractButton::getText).toList());
    }

    /** The text the screen shows (labels, buttons, fields). */
    public static String shown(JPanelTicket screen) {
        return TestUi.onEdt(() -> TestUi.text(screen));
    }
}
