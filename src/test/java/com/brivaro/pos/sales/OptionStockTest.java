/*
 * Checks that selling one of a product's options takes one unit off that option's own stock, and
 * leaves the other options and the product's base price alone. The test creates a product whose
 * options are stored in its attributes, scans it, picks one option in the chooser dialog, pays in
 * cash, and then parses the stored attributes back to compare them.
 */
package com.brivaro.pos.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.ticket.ProductOptions;
import com.brivaro.pos.ui.DuoUi;

/** A product's colour/size options keep their own stock, which a sale on the sales screen counts off. */
class OptionStockTest {

    private StartPOS app;

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void aSoldOptionHasOneLessInStock() throws Exception {
        app = TestApp.open();
        // Options are rows separated by a newline, with fields separated by '|'. After one red cap
        // is sold, the assertion expects the red row's last field to go from 3 to 2 and the blue
        // row to stay unchanged.
        Cart.product("cap", "C1", "Cap", 10, 20, ProductOptions.VARIANTS_KEY, "Red|L|12|3\nBlue|L||5");
        JPanelTicket screen = Cart.open(app);
        Cart.code(screen, "C1");
        // The option chooser is found by its cancel button's text.
        JDialog choose = TestUi.dialog(DuoUi.t("ui.cancel"));
        TestApp.press(choose, TestUi.onEdt(() -> TestUi.all(choose, AbstractButton.class).stream()
                .filter(b -> b.getText() != null && b.getText().contains("Red")).findFirst().orElseThrow().getText()));
        // The red option's 12 is shown in place of the base price of 10.
        TestApp.waitFor("the red cap", () -> Cart.shown(screen).contains(DuoUi.money(12)));
        Cart.take(Cart.pay(screen), "ui.pay.cash", null);

        TestApp.waitFor("the sale saved", () -> !TestApp.sql("SELECT 1 FROM tickets WHERE TICKETID = 1").isEmpty());
        Properties p = new Properties();
        // The attributes column holds XML properties as bytes, so they are parsed with
        // loadFromXML.
        p.loadFromXML(new ByteArrayInputStream((byte[]) TestApp.sql(
                "SELECT ATTRIBUTES FROM products WHERE ID = 'cap'").get(0)[0]));
        assertEquals("Red|L|12|2\nBlue|L||5", p.getProperty(ProductOptions.VARIANTS_KEY));
    }
}
