/*
 * Opens the stock locations page under its menu key. The first test checks that a blank name is
 * refused with the shared required-field message. It then checks that a location saved with only a
 * name gets a NULL address and that the list grows to two rows. The second test inserts a location
 * holding stock and checks that the page counts distinct products and refuses to delete it.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;

/** The stock locations page from the menu. */
class DuoLocationsPanelTest {

    private static final String MENU = "com.brivaro.pos.inventory.LocationsPanel";

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void addALocationOnceTheNameIsGiven() throws Exception {
        DuoLocationsPanel page = TestApp.show(app, MENU, DuoLocationsPanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.locations.add"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.address"));
        TestApp.press(form, DuoUi.t("ui.locations.add"));
        // The refusal reuses the customers page's required message key.
        TestApp.answer(DuoUi.t("ui.customers.required"), TestUi.ok());

        TestUi.type(form, JTextField.class, 0, "Back store");
        TestApp.press(form, DuoUi.t("ui.locations.add"));
        TestApp.waitFor("the location", () -> !TestApp.sql(
                "SELECT 1 FROM locations WHERE NAME = 'Back store' AND ADDRESS IS NULL").isEmpty());
        // Two rows: the page is expected to list one location before the add, plus the new one.
        TestApp.waitFor("the list", () -> TestApp.rows(page).size() == 2);
    }

    @Test
    void aLocationHoldingStockIsNotDeleted() throws Exception {
        TestApp.sql("INSERT INTO locations (ID, NAME) VALUES ('van', 'Van')");
        // Three stock rows but two products, since the shirt appears under two attribute set
        // instances.
        TestApp.sql("INSERT INTO stockcurrent (LOCATION, PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS) VALUES "
                + "('van', 'milk', NULL, 3), ('van', 'shirt', 's', 1), ('van', 'shirt', 'm', 2)");
        DuoLocationsPanel page = TestApp.show(app, MENU, DuoLocationsPanel.class);
        // Milk and a shirt in two sizes: two products.
        TestApp.waitFor("the van's products", () -> TestApp.rows(page).stream()
                .anyMatch(r -> "Van".equals(r[0]) && "2".equals(r[2])));
        // Row action 1 is delete. It must be refused with the in-use message, and the row must
        // stay in the table.
        TestApp.rowAction(page, "Van", 1);
        TestApp.answer(DuoUi.t("ui.locations.inuse"), TestUi.ok());
        assertEquals(1, TestApp.sql("SELECT 1 FROM locations WHERE ID = 'van'").size());
    }
}
