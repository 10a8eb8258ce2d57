/*
 * Opens the app before each test and inserts two customers directly: one owing nothing and one
 * owing 5. The tests then drive the customers page. They cover adding, where a blank name is
 * refused and a new customer gets the next search key and an email. They also cover editing the
 * name and debt limit, filtering by phone, and deleting, where the customer who owes is hidden
 * instead of removed. The last test saves a voucher card image from the vouchers page.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;

/** The customers page from the menu, and a customer's voucher card saved from the vouchers page. */
class DuoCustomersPanelTest {

    /**
     * The menu key the page is opened under; show is expected to yield a DuoCustomersPanel for it.
     */
    private static final String MENU = "com.brivaro.pos.customers.CustomersPanel";

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
        // The second customer's CURDEBT of 5 is what turns that customer's delete below into a
        // hide.
        TestApp.sql("INSERT INTO customers (ID, SEARCHKEY, NAME, PHONE, CURDEBT) VALUES "
                + "('ana', 'C0001', 'Ana Silva', '555-1234', 0), ('bruno', 'C0002', 'Bruno Costa', '777', 5)");
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void addACustomerOnceTheNameIsGiven() throws Exception {
        TestApp.show(app, MENU, DuoCustomersPanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.customers.add"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.newcust.key"));
        TestApp.press(form, DuoUi.t("ui.customers.addbutton"));
        TestApp.answer(DuoUi.t("ui.customers.required"), TestUi.ok());

        TestUi.type(form, JTextField.class, 0, "Carla Dias");
        // Field 8 is the email field by its position among the form's text fields; adding a field
        // before it shifts the index.
        TestUi.type(form, JTextField.class, 8, "carla@example.com");
        TestApp.press(form, DuoUi.t("ui.customers.addbutton"));
        TestApp.waitFor("the new customer", () -> TestApp.sql(
                "SELECT c.SEARCHKEY, c.EMAIL FROM customers c JOIN duo_customer_since s ON s.CUSTOMER = c.ID "
                + "WHERE c.NAME = 'Carla Dias' AND c.VISIBLE = 1").size() == 1);
        // The new key follows the existing C0001 and C0002, giving C0003. The join on
        // duo_customer_since in the wait above shows that row is written as well.
        assertArrayEquals(new Object[] {"C0003", "carla@example.com"},
                TestApp.sql("SELECT SEARCHKEY, EMAIL FROM customers WHERE NAME = 'Carla Dias'").get(0));
    }

    @Test
    void editACustomer() throws Exception {
        DuoCustomersPanel page = TestApp.show(app, MENU, DuoCustomersPanel.class);
        TestApp.rowAction(page, "Ana Silva", 1);
        JDialog form = TestUi.dialog(DuoUi.t("ui.newcust.key"));
        assertEquals("Ana Silva", TestUi.onEdt(() -> TestUi.all(form, JTextField.class).get(0).getText()));
        TestUi.type(form, JTextField.class, 0, "Ana Lima");
        // "1,500" with a grouping comma must be read as 1500, as the MAXDEBT check shows.
        TestUi.type(form, JTextField.class, 3, "1,500");
        TestApp.press(form, DuoUi.t("ui.save"));

        TestApp.waitFor("the changed name", () -> !TestApp.sql(
                "SELECT 1 FROM customers WHERE ID = 'ana' AND NAME = 'Ana Lima' AND MAXDEBT = 1500").isEmpty());
        // The list must refresh after saving and show the new name in its first row.
        TestApp.waitFor("the list", () -> TestApp.rows(page).get(0)[0].startsWith("Ana Lima"));
    }

    @Test
    void findACustomerByPhone() {
        DuoCustomersPanel page = TestApp.show(app, MENU, DuoCustomersPanel.class);
        assertEquals(2, TestApp.rows(page).size());
        // Typing filters the list; "555" matches only the first customer's phone, since the
        // other's is "777".
        TestUi.type(page, JTextField.class, 0, "555");
        List<String[]> found = TestApp.rows(page);
        assertEquals(1, found.size());
        assertEquals("Ana Silva", found.get(0)[0]);
    }

    @Test
    void deleteACustomerAndHideOneWhoOwes() throws Exception {
        DuoCustomersPanel page = TestApp.show(app, MENU, DuoCustomersPanel.class);
        // Row action 2 is delete, confirmed by the yes answer. A customer with no debt disappears
        // from the table.
        TestApp.rowAction(page, "Ana Silva", 2);
        TestApp.answer(DuoUi.t("ui.customers.deleteask"), TestApp.yes());
        TestApp.waitFor("Ana gone", () -> TestApp.sql("SELECT 1 FROM customers WHERE ID = 'ana'").isEmpty());

        TestApp.rowAction(page, "Bruno Costa", 2);
        TestApp.answer(DuoUi.t("ui.customers.deleteask"), TestApp.yes());
        // The customer who owes stays in the table with VISIBLE 0, and hidden customers are left
        // out of the list, so it ends up empty.
        TestApp.waitFor("Bruno hidden", () -> !TestApp.sql(
                "SELECT 1 FROM customers WHERE ID = 'bruno' AND VISIBLE = 0").isEmpty());
        TestApp.waitFor("an empty list", () -> TestApp.rows(page).isEmpty());
    }

    @Test
    void saveACustomersVoucherCardToAFile(@TempDir Path dir) throws Exception {
        TestApp.sql("INSERT INTO vouchers (ID, VOUCHER_NUMBER, CUSTOMER, AMOUNT, STATUS, ISSUED_ON) "
                + "VALUES ('v1', 'GV-100', 'ana', 20, 'A', NOW())");
        DuoVouchersPanel page = TestApp.show(app, "com.brivaro.pos.ui.DuoVouchersPanel", DuoVouchersPanel.class);
        // The voucher is listed on the issued tab, and row action 0 opens its card.
        TestUi.click(page, DuoUi.t("ui.voucher.issuedtab"));
        TestApp.rowAction(page, "GV-100", 0);
        JDialog card = TestUi.dialog(DuoUi.t("ui.card.save"));
        TestApp.press(card, DuoUi.t("ui.card.save"));

        // The chooser offers the voucher number as the file name.
        JDialog save = TestUi.dialog("GV-100.png");
        File file = dir.resolve("ana.png").toFile();
        // The chooser is driven directly: selecting another file and approving stands in for the
        // user's choice, so the offered name is not the one used.
        TestUi.onEdt(() -> {
            JFileChooser chooser = TestUi.all(save, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
        TestApp.answer(DuoUi.t("ui.export.saved"), TestUi.ok());
        // The saved image must be 1000 pixels wide.
        assertEquals(1000, ImageIO.read(file).getWidth());
        TestUi.click(card, DuoUi.t("ui.close"));
    }
}
