/*
 * Drives the stock-management products page in a running till and checks two things: the database
 * rows it writes, and the price the sales screen rings up for the same product. Each test gets a
 * fresh app from open(). open() also sets tax '000' to 21 %, so typed gross prices are stored as
 * net (121 typed gives PRICESELL 100). The helpers product, move, sell, menuEntry and field wrap
 * the repeated UI steps. Because sell opens the sales screen, the tests show the products page
 * again before acting on it after a sale.
 */
package com.brivaro.pos.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.sales.Cart;
import com.brivaro.pos.sales.JPanelTicket;
import com.brivaro.pos.ui.DuoProductsPanel;
import com.brivaro.pos.ui.DuoSidebar;
import com.brivaro.pos.ui.DuoUi;

/** The products page from the menu, and what the sales screen makes of its products. */
class ProductsPageTest {

    /**
     * Class name of the menu action that TestApp.show opens to reach the products page.
     */
    private static final String MENU = "com.brivaro.pos.forms.MenuStockManagement";

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        // A new app per test, disposed again in close().
        app = TestApp.open();
        // Prices are typed with the tax; the standard rate is 21 %.
        TestApp.sql("UPDATE taxes SET RATE = 0.21 WHERE ID = '000'");
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void aProductNeedsANameAndIsSoldAtItsEditedPrice() throws Exception {
        DuoProductsPanel page = TestApp.show(app, MENU, DuoProductsPanel.class);
        // After TestApp.show, the sidebar must show the products entry as the chosen one.
        assertEquals(DuoUi.t("ui.products.title"), menuEntry(app));
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.products.add"));
        // The new-product form is found by its title: the sell label followed by an asterisk.
        JDialog form = TestUi.dialog(DuoUi.t("ui.products.sell") + " *");
        // Field 1 is the code and field 3 the gross price; field 0, the name, is left empty so the
        // first save must be refused.
        TestUi.type(form, JTextField.class, 1, "TEA1");
        TestUi.type(form, JTextField.class, 3, "121");
        TestApp.press(form, DuoUi.t("ui.save"));
        // Saving without a name brings up the required message, which is answered with OK while
        // the form stays open for the name.
        TestApp.answer(DuoUi.t("ui.products.required"), TestUi.ok());

        TestUi.type(form, JTextField.class, 0, "Green tea");
        TestApp.press(form, DuoUi.t("ui.save"));
        // 121 typed with the 21 % tax is stored as PRICESELL 100 net, and the join on products_cat
        // proves the new product was put on sale.
        TestApp.waitFor("the product", () -> !TestApp.sql(
                "SELECT 1 FROM products p JOIN products_cat c ON c.PRODUCT = p.ID "
                        + "WHERE p.NAME = 'Green tea' AND p.CODE = 'TEA1' AND p.PRICESELL = 100").isEmpty());
        TestApp.waitFor("the list", () -> TestApp.rows(page).size() == 1);
        // The sales screen adds the tax back, so the ticket line shows 121.
        assertEquals(DuoUi.money(121), sell(app, "Green tea"));

        TestApp.show(app, MENU, DuoProductsPanel.class);
        // Row action 0 opens the edit form, titled with the product name.
        TestApp.rowAction(page, "Green tea", 0);
        JDialog edit = TestUi.dialog("Green tea");
        TestUi.type(edit, JTextField.class, 3, "242");
        TestApp.press(edit, DuoUi.t("ui.save"));
        // 242 gross is stored as 200 net, and the sales screen then shows 242 again.
        TestApp.waitFor("the new price", () -> !TestApp.sql(
                "SELECT 1 FROM products WHERE NAME = 'Green tea' AND PRICESELL = 200").isEmpty());
        assertEquals(DuoUi.money(242), sell(app, "Green tea"));
    }

    @Test
    void onlyAProductNeverSoldIsDeleted() throws Exception {
        product("tea", "TEA1", "Green tea");
        product("soap", "SOAP", "Soap");
        // A ticket line naming soap makes it a product that has been sold.
        TestApp.sql("INSERT INTO ticketlines (TICKET, LINE, PRODUCT, UNITS, PRICE, TAXID) VALUES ('t1', 0, 'soap', 1, 2, '000')");
        DuoProductsPanel page = TestApp.show(app, MENU, DuoProductsPanel.class);

        // Row action 2 asks to delete; tea has no sales, so both its products row and its
        // stockcurrent rows must go.
        TestApp.rowAction(page, "Green tea", 2);
        TestApp.answer(DuoUi.t("ui.products.deleteask"), TestApp.yes());
        TestApp.waitFor("the product gone", () -> TestApp.sql("SELECT 1 FROM products WHERE ID = 'tea'").isEmpty()
                && TestApp.sql("SELECT 1 FROM stockcurrent WHERE PRODUCT = 'tea'").isEmpty());

        TestApp.rowAction(page, "Soap", 2);
        TestApp.answer(DuoUi.t("ui.products.deleteask"), TestApp.yes());
        // For soap a second question follows; answering yes removes it from products_cat, taking
        // it off sale, while its products row stays.
        TestApp.answer(DuoUi.t("ui.products.cantdelete"), TestApp.yes());
        TestApp.waitFor("the sold product off sale", () -> TestApp.sql("SELECT 1 FROM products_cat WHERE PRODUCT = 'soap'").isEmpty());
        assertEquals(1, TestApp.sql("SELECT 1 FROM products WHERE ID = 'soap'").size());
    }

    @Test
    void stockMovesInAndOutWithTheirReasons() throws Exception {
        product("tea", "TEA1", "Green tea");
        DuoProductsPanel page = TestApp.show(app, MENU, DuoProductsPanel.class);
        move(page, "Green tea", MovementReason.IN_PURCHASE, 0, "5");
        move(page, "Green tea", MovementReason.OUT_BREAK, 0, "2");
        TestApp.waitFor("the stock", () -> !TestApp.sql(
                "SELECT 1 FROM stockcurrent WHERE PRODUCT = 'tea' AND LOCATION = '0' AND UNITS = 3").isEmpty());
        // Ordered by units descending, the +5 purchase comes first and the -2 breakage second, so
        // an out move is stored with negative units.
        List<Object[]> moves = TestApp.sql("SELECT REASON, UNITS, APPUSER FROM stockdiary WHERE PRODUCT = 'tea' ORDER BY UNITS DESC");
        assertEquals(2, moves.size());
        // The reason column must hold the values asserted here for the two reasons, next to each
        // move's signed units.
        assertEquals(List.of(1, 5.0, -3, -2.0), List.of(moves.get(0)[0], moves.get(0)[1], moves.get(1)[0], moves.get(1)[1]));
        assertTrue(moves.get(0)[2] != null, "the move names who made it");
        // Column 3 of the list row shows the current stock as text.
        TestApp.waitFor("the list", () -> "3".equals(TestApp.rows(page).get(0)[3]));
    }

    @Test
    void sizesAndOptionsHaveTheirOwnPricesAndStock() throws Exception {
        product("shirt", "SHIRT", "Shirt");
        product("cap", "CAP", "Cap");
        DuoProductsPanel page = TestApp.show(app, MENU, DuoProductsPanel.class);

        // Sizes: one price per size, stock per size.
        TestApp.rowAction(page, "Shirt", 0);
        JDialog edit = TestUi.dialog("Shirt");
        // The sizes box is the first text field after its label.
        JTextField sizes = field(edit, DuoUi.t("label.productsize"), 0);
        TestUi.onEdt(() -> {
            // Typing sizes separated by commas makes the dialog add a price row per size.
            sizes.setText("S, M");
            return null;
        });
        // The dialog text gains an M line once the size rows are built; only then can that size's
        // price field be looked up.
        TestApp.waitFor("a price per size", () -> TestUi.onEdt(() -> TestUi.text(edit).contains("M\n")));
        TestUi.onEdt(() -> {
            // The first field after the last M label is the price of size M.
            field(edit, "M", 0).setText("15");
            return null;
        });
        TestApp.press(edit, DuoUi.t("ui.save"));
        // Two sizes give two attributesetinstance rows under the set id that DuoProductsPanel
        // derives from the product id.
        TestApp.waitFor("the sizes", () -> TestApp.sql("SELECT 1 FROM attributesetinstance WHERE ATTRIBUTESET_ID = ?",
                DuoProductsPanel.setId("shirt")).size() == 2);
        move(page, "Shirt", MovementReason.IN_PURCHASE, 1, "4");
        TestApp.waitFor("the stock of M", () -> !TestApp.sql("SELECT 1 FROM stockcurrent s JOIN attributesetinstance a "
                + "ON a.ID = s.ATTRIBUTESETINSTANCE_ID WHERE a.DESCRIPTION = 'M' AND s.UNITS = 4").isEmpty());
        // The sale must offer M with stock 4 and ring it at its own price, 15.
        assertEquals(DuoUi.money(15), sell(app, "Shirt", "M", DuoUi.t("ui.stock") + " 4"));

        // Options: colour and size rows with their price and stock, listed by the variant stock page.
        TestApp.show(app, MENU, DuoProductsPanel.class);
        TestApp.rowAction(page, "Cap", 0);
        JDialog cap = TestUi.dialog("Cap");
        // The options editor sits on a tab of the edit dialog and is selected first, so its add
        // button can be clicked.
        OptionsPanel options = TestUi.onEdt(() -> TestUi.all(cap, OptionsPanel.class).get(0));
        TestUi.onEdt(() -> {
            TestUi.all(cap, JTabbedPane.class).get(0).setSelectedComponent(options);
            return null;
        });
        // One click adds a second row; the typed array then fills two rows of four fields each.
        TestUi.click(options, DuoUi.t("label.optionadd"));
        TestUi.onEdt(() -> {
            List<JTextField> rows = TestUi.all(options, JTextField.class);
            // Per row: colour, size, price, stock. Blue has an empty price and 0 stock.
            String[] typed = {"Red", "L", "12", "3", "Blue", "L", "", "0"};
            for (int i = 0; i < typed.length; i++) {
                rows.get(i).setText(typed[i]);
            }
            return null;
        });
        TestApp.press(cap, DuoUi.t("ui.save"));
        // The dialog closing is the sign the save went through.
        TestApp.waitFor("the options saved", () -> !TestUi.onEdt(cap::isShowing));
        VariantStockPanel stock = TestApp.show(app, VariantStockPanel.class.getName(), VariantStockPanel.class);
        assertEquals(DuoUi.t("Menu.VariantStock"), menuEntry(app));
        // Row 0 must be Red, with its price 12 in column 4 and its stock 3 in column 5, both as
        // doubles.
        TestApp.waitFor("the option's stock", () -> TestUi.onEdt(() -> {
            javax.swing.JTable t = TestUi.all(stock, javax.swing.JTable.class).get(0);
            return t.getRowCount() == 2 && "Red".equals(t.getValueAt(0, 2)) && Double.valueOf(3).equals(t.getValueAt(0, 5))
                    && Double.valueOf(12).equals(t.getValueAt(0, 4));
        }));
        // With the stock column dragged first, the summary still counts the stock.
        String summary = TestUi.onEdt(() -> TestUi.text(stock));
        TestUi.onEdt(() -> {
            // Moving view column 5 to position 0 reorders the view only, not the table model.
            TestUi.all(stock, JTable.class).get(0).moveColumn(5, 0);
            return null;
        });
        // Clicking the low-stock filter twice turns it on and off again, so the page redraws with
        // the same rows; equal text shows the moved column did not change the count.
        TestUi.click(stock, DuoUi.t("label.vslowonly"));
        TestUi.click(stock, DuoUi.t("label.vslowonly"));
        assertEquals(summary, TestUi.onEdt(() -> TestUi.text(stock)));
        // The Red option rings up at its own price, 12.
        assertEquals(DuoUi.money(12), sell(app, "Cap", "Red", DuoUi.t("ui.stock") + " 3"));
    }

    // ---------------------------------------------------------------- helpers

    /** A product in the general category with the standard tax, on sale, priced 10 with tax. */
    private static void product(String id, String code, String name) throws Exception {
        // 10 / 1.21 is about 8.26 net, which the sales screen turns back into 10 with the 21 %
        // tax.
        Cart.product(id, code, name, 10 / 1.21, 0);
    }

    /** Moves stock of the product (the index-th stock line: 0 the product, then its sizes) with the reason. */
    private static void move(DuoProductsPanel page, String name, MovementReason reason, int line, String units)
            throws Exception {
        // Row action 1 opens the stock dialog, titled with the reason label.
        TestApp.rowAction(page, name, 1);
        JDialog d = TestUi.dialog(DuoUi.t("ui.products.reason"));
        TestUi.onEdt(() -> {
            List<JComboBox> boxes = TestUi.all(d, JComboBox.class);
            // The first combo picks the stock line and the second the reason; both are set on the
            // EDT.
            boxes.get(0).setSelectedIndex(line);
            boxes.get(1).setSelectedItem(reason);
            return null;
        });
        TestUi.type(d, JTextField.class, 0, units);
        TestApp.press(d, DuoUi.t("ui.save"));
        // Waiting for the dialog to close makes the following move or query start only after this
        // save.
        TestApp.waitFor("the stock dialog closed", () -> !TestUi.onEdt(d::isShowing));
    }

    /**
     * Opens the sales screen, rings up the product from its tile (choosing the option that
     * shows these texts, when asked) and returns the price of the line it makes.
     */
    private String sell(StartPOS app, String name, String... option) throws Exception {
        JPanelTicket screen = Cart.open(app);
        // The ticket table is told apart from other tables by its first column header.
        JTable lines = TestUi.onEdt(() -> TestUi.all(screen, JTable.class).stream()
                .filter(t -> DuoUi.t("ui.cart.item").equals(t.getColumnName(0))).findFirst().orElseThrow());
        // The row count before the sale is also the index the new line will take.
        int before = TestUi.onEdt(lines::getRowCount);
        // Product tiles show the name in bold HTML, so the tile is found by that fragment among
        // showing buttons and then pressed by its full text.
        TestApp.press(screen, TestUi.onEdt(() -> TestUi.all(screen, AbstractButton.class).stream()
                .filter(b -> b.isShowing() && b.getText() != null && b.getText().contains("<b>" + name + "</b>"))
                .findFirst().orElseThrow().getText()));
        if (option.length > 0) {
            // The option chooser is found by its cancel button; the button whose text holds every
            // given string is pressed, e.g. both M and the stock 4 text.
            JDialog choose = TestUi.dialog(DuoUi.t("ui.cancel"));
            TestApp.press(choose, TestUi.onEdt(() -> TestUi.all(choose, AbstractButton.class).stream()
                    .filter(b -> b.getText() != null && List.of(option).stream().allMatch(b.getText()::contains))
                    .findFirst().orElseThrow().getText()));
        }
        TestApp.waitFor("the line rung up", () -> TestUi.onEdt(lines::getRowCount) > before);
        // Column 2 of the new line is its price as displayed.
        return TestUi.onEdt(() -> String.valueOf(lines.getValueAt(before, 2)));
    }

    /** The text of the sidebar entry showing as chosen. */
    static String menuEntry(StartPOS app) {
        // get(0) fails the test with an index error if the root pane holds no sidebar.
        return TestUi.onEdt(() -> TestUi.all(app.getRootPane(), DuoSidebar.class).get(0).selectedText());
    }

    /** The index-th text field after the last label with this text. */
    private static JTextField field(Container in, String label, int index) {
        List<java.awt.Component> all = TestUi.all(in, java.awt.Component.class);
        // The scan runs back from the end, so the last label with this text is the one used;
        // fields are counted from that label onward.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) instanceof javax.swing.JLabel && label.equals(((javax.swing.JLabel) all.get(i)).getText())) {
                return all.subList(i, all.size()).stream().filter(JTextField.class::isInstance)
                        .map(JTextField.class::cast).skip(index).findFirst().orElseThrow();
            }
        }
        // Reached only when no label carries the text, which fails the test.
        throw new AssertionError("No field " + label);
    }
}
