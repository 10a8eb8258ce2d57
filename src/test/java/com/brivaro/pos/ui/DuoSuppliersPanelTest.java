/*
 * Checks the suppliers page by adding, editing, opening in full, hiding and deleting suppliers,
 * and reads the results back with SQL. Setup inserts two suppliers with keys S0001 and S0002 and
 * gives the farm a product, so the two deletions take different paths. The quick dialog is found
 * by its tax ID caption, and its More button leads to the full SuppliersPanel inside the same
 * view.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.suppliers.SuppliersPanel;

/** The suppliers page from the menu. */
class DuoSuppliersPanelTest {

    /**
     * The menu task that opens the suppliers page.
     */
    private static final String MENU = "com.brivaro.pos.forms.MenuSuppliers";

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
        TestApp.sql("INSERT INTO suppliers (ID, SEARCHKEY, NAME, CURDEBT) VALUES "
                + "('mill', 'S0001', 'Flour Mill', 0), ('farm', 'S0002', 'Dairy Farm', 0)");
        // The farm supplies a product, so deleting it only hides it.
        TestApp.sql("INSERT INTO products (ID, REFERENCE, CODE, NAME, CATEGORY, TAXCAT, SUPPLIER) "
                + "VALUES ('milk', 'M1', 'M1', 'Milk', '000', '000', 'farm')");
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void addASupplierOnceTheNameIsGiven() throws Exception {
        TestApp.show(app, MENU, DuoSuppliersPanel.class);
        // The add button is looked up in the whole user view, not only in the page.
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.suppliers.add"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.suppliers.taxid"));
        // Saving with no name shows the required notice and keeps the form open for the second
        // try.
        TestApp.press(form, DuoUi.t("ui.suppliers.add"));
        TestApp.answer(DuoUi.t("ui.customers.required"), TestUi.ok());

        TestUi.type(form, JTextField.class, 0, "Sugar Co");
        // Field 0 is the name and field 3 the phone; the other fields stay empty.
        TestUi.type(form, JTextField.class, 3, "555-0100");
        TestApp.press(form, DuoUi.t("ui.suppliers.add"));
        TestApp.waitFor("the new supplier", () -> !TestApp.sql(
                "SELECT 1 FROM suppliers WHERE NAME = 'Sugar Co' AND VISIBLE = 1").isEmpty());
        // The new supplier gets the next key after the two inserted ones, S0003.
        assertArrayEquals(new Object[] {"S0003", "555-0100"},
                TestApp.sql("SELECT SEARCHKEY, PHONE FROM suppliers WHERE NAME = 'Sugar Co'").get(0));
    }

    @Test
    void editASupplier() throws Exception {
        DuoSuppliersPanel page = TestApp.show(app, MENU, DuoSuppliersPanel.class);
        TestApp.rowAction(page, "Flour Mill", 0);
        JDialog form = TestUi.dialog(DuoUi.t("ui.suppliers.taxid"));
        // Field 1 is saved as FIRSTNAME and field 4 as EMAIL.
        TestUi.type(form, JTextField.class, 1, "Rui");
        TestUi.type(form, JTextField.class, 4, "rui@mill.example");
        TestApp.press(form, DuoUi.t("ui.save"));
        TestApp.waitFor("the changed supplier", () -> !TestApp.sql("SELECT 1 FROM suppliers "
                + "WHERE ID = 'mill' AND FIRSTNAME = 'Rui' AND EMAIL = 'rui@mill.example'").isEmpty());
    }

    @Test
    void moreOpensTheWholeRecordAndSavesIt() throws Exception {
        DuoSuppliersPanel page = TestApp.show(app, MENU, DuoSuppliersPanel.class);
        TestApp.rowAction(page, "Flour Mill", 0);
        TestApp.press(TestUi.dialog(DuoUi.t("ui.suppliers.taxid")), DuoUi.t("ui.suppliers.more"));
        Container view = (Container) app.getAppUserView();
        TestApp.waitFor("the whole record", () -> TestUi.onEdt(() -> TestUi.all(view, SuppliersPanel.class)
                .stream().anyMatch(SuppliersPanel::isShowing)));
        SuppliersPanel full = TestUi.onEdt(() -> TestUi.all(view, SuppliersPanel.class).get(0));
        // Id, number, name, contact, phone, email, tax id, address, notes, credit limit, balance.
        assertArrayEquals(new String[] {"mill", "S0001", "Flour Mill", "", "", "", "", "", "", "0", "0"},
                TestUi.onEdt(() -> TestUi.all(full, JTextField.class).stream().map(JTextField::getText)
                        .toArray(String[]::new)));

        // Field 9 is the credit limit, as listed in the order above, and it is saved as MAXDEBT.
        TestUi.type(full, JTextField.class, 9, "500");
        TestUi.onEdt(() -> {
            // Clearing the first check box saves the supplier with VISIBLE = 0, and it then drops
            // out of the list.
            TestUi.all(full, JCheckBox.class).get(0).setSelected(false);
            return null;
        });
        TestApp.press(view, DuoUi.t("ui.save"));
        TestApp.waitFor("the record saved", () -> !TestApp.sql(
                "SELECT 1 FROM suppliers WHERE ID = 'mill' AND MAXDEBT = 500 AND VISIBLE = 0").isEmpty());
        TestApp.waitFor("the list without the mill", () -> TestApp.rows(page).size() == 1);
    }

    @Test
    void deleteASupplierAndHideOneWithProducts() throws Exception {
        DuoSuppliersPanel page = TestApp.show(app, MENU, DuoSuppliersPanel.class);
        // Row action 1 deletes: a supplier with no products is removed entirely.
        TestApp.rowAction(page, "Flour Mill", 1);
        TestApp.answer(DuoUi.t("ui.suppliers.deleteask"), TestApp.yes());
        TestApp.waitFor("the mill gone", () -> TestApp.sql("SELECT 1 FROM suppliers WHERE ID = 'mill'").isEmpty());

        // The farm is still referenced by a product, so the same action only hides it, and the
        // list ends up empty.
        TestApp.rowAction(page, "Dairy Farm", 1);
        TestApp.answer(DuoUi.t("ui.suppliers.deleteask"), TestApp.yes());
        TestApp.waitFor("the farm hidden", () -> !TestApp.sql(
                "SELECT 1 FROM suppliers WHERE ID = 'farm' AND VISIBLE = 0").isEmpty());
        TestApp.waitFor("an empty list", () -> TestApp.rows(page).isEmpty());
    }
}
