/*
 * Drives the whole settings page as a user would and checks what each action leaves in the
 * properties file, the database and the menu. Each test starts the program on a properties file in
 * a temporary folder and opens the configuration task. Helpers find widgets by caption or text,
 * and a few read private sidebar fields by reflection. Several tests log out and back in as the
 * first visible user, because the menu is only rebuilt at login. Tests that switch features on or
 * off put them back in a finally block, because those settings are saved to the database.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.config.JPanelConfigMenus;
import com.brivaro.pos.dashboard.ShopDay;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.forms.StartPOS;

/**
 * The settings page from the menu: the shop's details saved and printed on a card, a feature
 * switched off, a role's menu edited, sales deleted for a period, and a bad number refused.
 */
class DuoSettingsPanelTest {

    /**
     * Task name of the configuration page, used both to open it and in role permissions, where it
     * appears as a class entry.
     */
    static final String SETTINGS = "com.brivaro.pos.config.JPanelConfiguration";
    static final String VOUCHERS = "com.brivaro.pos.ui.DuoVouchersPanel";

    /**
     * JUnit supplies a new empty folder per test, so every properties file starts blank and is
     * read back from a known place.
     */
    @TempDir
    Path home;

    private StartPOS app;
    private DuoSettingsPanel page;

    @BeforeEach
    void open() throws Exception {
        // The program writes its settings into this file, which the tests later reopen with a new
        // AppConfig to see what really reached disk.
        app = TestApp.open(home.resolve("pos.properties").toFile());
        page = TestApp.show(app, SETTINGS, DuoSettingsPanel.class);
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    /** Saves the page and answers its notice. */
    private void save(String notice) {
        // Every save answers with a notice box; answering it with OK lets the test go on, and the
        // notice key also tells which kind of save ran.
        TestApp.press(page, DuoUi.t("ui.set.save"));
        TestApp.answer(DuoUi.t(notice), TestUi.ok());
    }

    /** The field that follows the caption with this text. */
    private JTextField fieldUnder(String caption) {
        // Finds the first label whose whole text equals the caption and takes the component right
        // after it in the same parent; this depends on the field directly following its label, and
        // fails if the label is its parent's last child.
        JLabel label = TestUi.all(page, JLabel.class).stream().filter(l -> caption.equals(l.getText()))
                .findFirst().orElseThrow();
        java.util.List<java.awt.Component> row = java.util.Arrays.asList(label.getParent().getComponents());
        return (JTextField) row.get(row.indexOf(label) + 1);
    }

    /** Flips the page's switch with this caption. */
    private void flip(String caption) {
        // Clicks the first check box of every tile whose text contains the caption, so a caption
        // shared by two tiles would flip both.
        TestUi.onEdt(() -> {
            for (DuoSections.Tile tile : TestUi.all(page, DuoSections.Tile.class)) {
                if (TestUi.text(tile).contains(caption)) {
                    TestUi.all(tile, JCheckBox.class).get(0).doClick();
                }
            }
            return null;
        });
    }

    @Test
    void withTheCardTerminalSwitchedOnACardIsPaidInItsWindow() throws Exception {
        // The card terminal switch has to be saved before the sale, because the payment below
        // depends on it to open the terminal window.
        flip(DuoUi.t("label.cfg.cardterminal"));
        save("ui.set.saved");
        com.brivaro.pos.sales.Cart.product("tea", "T1", "Tea", 10, 50);
        com.brivaro.pos.sales.JPanelTicket screen = com.brivaro.pos.sales.Cart.open(app);
        com.brivaro.pos.sales.Cart.code(screen, "T1");
        // The scan is done once the cart shows 10 in money form.
        TestApp.waitFor("the tea", () -> com.brivaro.pos.sales.Cart.shown(screen).contains(DuoUi.money(10)));
        com.brivaro.pos.sales.Cart.take(com.brivaro.pos.sales.Cart.pay(screen), "ui.pay.card", null);
        // The terminal window is found by its fee caption and confirmed, and the payment is then
        // stored under the card type with the full total.
        JDialog terminal = TestUi.dialog(DuoUi.t("label.feecash"));
        TestApp.press(terminal, DuoUi.t("ui.ok"));
        TestApp.waitFor("the card payment saved", () -> TestApp.sql(
                "SELECT 1 FROM payments WHERE PAYMENT = 'ccard' AND TOTAL = 10").size() == 1);
    }

    @Test
    void menuLinksSwitchedOnShowInTheMenuWithTheirAddresses() throws Exception {
        // Both link switches are saved, then a new login rebuilds the sidebar so that the links
        // can appear.
        flip(DuoUi.t("label.linkarca"));
        flip(DuoUi.t("label.linkdollar"));
        save("ui.set.saved");
        AppUser admin = admin();
        TestUi.onEdt(() -> {
            app.logout();
            return app.logIn(admin, "");
        });
        // The addresses are compared with the fixed ones these two switches stand for.
        assertEquals("https://www.arca.gob.ar/", link("Menu.LinkArca"));
        assertEquals("https://www.ambito.com/contenidos/dolar.html", link("Menu.LinkDollar"));
    }

    /** The web address the sidebar's link with this label opens, or null when there is no such link. */
    private String link(String key) {
        // Walks the sidebar's private item list and matches each item's text with the translated
        // label; the address is read from the matching item's action.
        return TestUi.onEdt(() -> {
            DuoSidebar sidebar = TestUi.all(app.getContentPane(), DuoSidebar.class).get(0);
            for (Object item : (java.util.List<?>) field(sidebar, "items")) {
                if (AppLocal.getIntString(key).equals(field(item, "text"))) {
                    return (String) field(field(item, "action"), "address");
                }
            }
            return null;
        });
    }

    private static Object field(Object of, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass is not found and an exception is thrown.
        java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** The page's text field showing this text. */
    private JTextField field(String text) {
        // Finds a field by its current text, which only works while that text is unique on the
        // page.
        return TestUi.onEdt(() -> TestUi.all(page, JTextField.class).stream()
                .filter(f -> text.equals(f.getText())).findFirst().orElseThrow());
    }

    @Test
    void shopDetailsSavedAreTheOnesOnTheVoucherCard() throws Exception {
        // Fields 0 to 2 and the first text area are typed in by position, so reordering the page's
        // fields changes what these lines fill in.
        TestUi.type(page, JTextField.class, 0, "Corner Bakery");
        TestUi.type(page, JTextField.class, 1, "555-0101");
        TestUi.type(page, JTextField.class, 2, "hello@corner.example");
        TestUi.type(page, JTextArea.class, 0, "1 Main Street\nSpringfield");
        TestUi.onEdt(() -> {
            // The tax ID field is found by its caption because its position depends on the cards
            // before it.
            fieldUnder(DuoUi.t("label.cfg.taxid")).setText("30-71234567-1");
            return null;
        });
        save("ui.set.saved");

        AppConfig saved = new AppConfig(home.resolve("pos.properties").toFile());
        assertEquals("Corner Bakery", saved.getProperty("shop.name"));
        // The two-line address is saved on one line, with the line break turned into a space.
        assertEquals("1 Main Street Springfield", saved.getProperty("shop.address"));
        assertEquals("555-0101", saved.getProperty("shop.phone"));
        assertEquals("hello@corner.example", saved.getProperty("shop.email"));
        assertEquals("30-71234567-1", saved.getProperty("company.taxid"));
        // Every card's title is whole, the last one's too.
        assertFalse(TestUi.onEdt(() -> TestUi.text(page)).contains("{0}"));

        // The card of an issued voucher carries the name just saved.
        TestApp.sql("INSERT INTO vouchers (ID, VOUCHER_NUMBER, AMOUNT, STATUS, ISSUED_ON) "
                + "VALUES ('v1', 'V-7001', 25, 'A', NOW())");
        // A voucher row is inserted straight into the database, then the vouchers page is opened
        // on its issued tab so that its card can be shown.
        DuoVouchersPanel vouchers = TestApp.show(app, VOUCHERS, DuoVouchersPanel.class);
        TestApp.press(vouchers, DuoUi.t("ui.voucher.issuedtab"));
        TestApp.waitFor("the voucher listed", () -> TestApp.rows(vouchers).size() == 1);
        // Row action 0 opens the voucher's card, a dialog found by the voucher number in its text.
        TestApp.rowAction(vouchers, "V-7001", 0);
        JDialog card = TestUi.dialog("V-7001");
        String shown = TestUi.onEdt(() -> TestUi.text(card));
        assertTrue(shown.contains("Corner Bakery"), shown);
    }

    @Test
    void aFeatureSwitchedOffLeavesTheMenu() throws Exception {
        String label = AppLocal.getIntString("ui.menu.vouchers");
        // Before the switch the vouchers entry is in the menu, which shows that the later
        // difference comes from the saved feature.
        assertEquals(label, menuEntry(VOUCHERS));
        try {
            TestUi.onEdt(() -> {
                for (DuoUi.ToggleTile t : TestUi.all(page, DuoUi.ToggleTile.class)) {
                    if (TestUi.text(t).contains(DuoUi.t("ui.feat.vouchers"))) {
                        // Flips the tile's own toggle directly instead of clicking a check box,
                        // since feature tiles are ToggleTiles.
                        t.toggle.toggle();
                    }
                }
                return null;
            });
            save("ui.feat.saved");
            // The feature is stored as the text "false" under its own ID in duo_settings, not in
            // the properties file.
            assertEquals("false", TestApp.sql("SELECT VAL FROM duo_settings WHERE ID = 'feature.vouchers'")
                    .get(0)[0]);

            // The menu is built at login: the next one no longer offers the page.
            AppUser admin = admin();
            TestUi.onEdt(() -> {
                app.logout();
                return app.logIn(admin, "");
            });
            assertNotEquals(label, menuEntry(VOUCHERS));
        } finally {
            // Switches vouchers back on even when an assertion fails, so later tests still find
            // the page in the menu.
            DuoFeatures.save(app, Map.of("vouchers", true));
        }
    }

    @Test
    void aRoleGivenOnlyTheShopCardOpensAndSavesTheSettings() throws Exception {
        String settings = "<class name=\"" + SETTINGS + "\"/>";
        // Adds the shop card's entry right after the settings page in every role's permissions,
        // with the same text replaced in every row.
        TestApp.sql("UPDATE roles SET PERMISSIONS = REPLACE(PERMISSIONS, ?, ?)",
                settings, settings + "\n<class name=\"settings.card.shop\"/>");
        AppUser admin = admin();
        TestUi.onEdt(() -> {
            app.logout();
            return app.logIn(admin, "");
        });
        // A page that fails to load shows an error box, which ShopDay.run closes and reports.
        ShopDay.run(() -> app.getAppUserView().showTask(SETTINGS));
        // After the task is shown through ShopDay.run, the page is fetched again because the one
        // from setup belongs to the old login.
        page = TestApp.show(app, SETTINGS, DuoSettingsPanel.class);
        TestUi.type(page, JTextField.class, 0, "Corner Bakery");
        save("ui.set.saved");
        assertEquals("Corner Bakery", new AppConfig(home.resolve("pos.properties").toFile()).getProperty("shop.name"));
    }

    private AppUser admin() throws Exception {
        // Takes the first visible user as the admin; the logins here use an empty password.
        return ((DataLogicSystem) app.getBean(DataLogicSystem.class.getName())).listPeopleVisible().get(0);
    }

    /** The text of the sidebar entry that opens this page, or of the dashboard's when there is none. */
    private String menuEntry(String task) {
        return TestUi.onEdt(() -> {
            DuoSidebar sidebar = TestUi.all(app.getContentPane(), DuoSidebar.class).get(0);
            // Selecting the dashboard first clears any earlier selection, so selectedText reports
            // the dashboard when the task has no entry.
            sidebar.select("com.brivaro.pos.dashboard.DashboardPanel");
            sidebar.select(task);
            return sidebar.selectedText();
        });
    }

    @Test
    void aRolesMenuEditedIsSavedInItsPermissions() throws Exception {
        JPanelConfigMenus menus = TestUi.onEdt(() -> TestUi.all(page, JPanelConfigMenus.class).get(0));
        TestUi.onEdt(() -> {
            JComboBox<?> role = TestUi.all(menus, JComboBox.class).get(0);
            for (int i = 0; i < role.getItemCount(); i++) {
                // The role list's items are string arrays whose second element is the shown name.
                if ("Manager".equals(((String[]) role.getItemAt(i))[1])) {
                    role.setSelectedIndex(i);
                }
            }
            return null;
        });
        // The editor shows the pages the role gets by default as its users see them: ticked.
        String bookings = AppLocal.getIntString("ui.resv.title");
        assertTrue(TestUi.onEdt(() -> TestUi.all(menus, JCheckBox.class).stream()
                .filter(b -> bookings.equals(b.getText())).findFirst().orElseThrow().isSelected()));
        // Each click flips a box: the close page, ticked by default, ends up off, and the tables
        // page ends up on.
        TestUi.click(menus, AppLocal.getIntString("ui.close.title"));
        TestUi.click(menus, AppLocal.getIntString("ui.tables.title"));
        // The sales history's own entry (the box after its submenu's) is switched off, its pages stay.
        String history = AppLocal.getIntString("Menu.TicketEdit");
        TestUi.onEdt(() -> {
            TestUi.all(menus, JCheckBox.class).stream().filter(b -> history.equals(b.getText()))
                    .skip(1).findFirst().orElseThrow().doClick();
            return null;
        });
        save("ui.set.saved");
        // Role 1 is the Manager role picked above; the sales history's own entry and the close
        // page are gone, while tables, bookings and feedback remain.
        assertFalse(roleHas("1", "com.brivaro.pos.sales.JPanelTicketEdits"));
        assertFalse(roleHas("1", "com.brivaro.pos.ui.DuoClosePanel"));
        assertTrue(roleHas("1", "com.brivaro.pos.mant.JPanelPlaces"));
        assertTrue(roleHas("1", "com.brivaro.pos.ui.DuoReservationListPanel"));
        assertTrue(roleHas("1", "com.brivaro.pos.ui.DuoFeedbackPanel"));
    }

    private static boolean roleHas(String role, String page) throws Exception {
        // Permissions are stored as bytes and decoded as UTF-8; the search includes the quotes so
        // that a class name that merely starts the same does not match.
        return new String((byte[]) TestApp.sql("SELECT PERMISSIONS FROM roles WHERE ID = ?", role).get(0)[0],
                java.nio.charset.StandardCharsets.UTF_8).contains("\"" + page + "\"");
    }

    @Test
    void salesOfAPeriodAreDeletedAndOthersKept() throws Exception {
        // The assertions require the default period to include the first of this month at 10:00
        // and leave out the same time two months earlier.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        sale("in", first.atTime(10, 0));
        sale("old", first.minusMonths(2).atTime(10, 0));
        // Ana's debt of 10 comes from the sale in the period, which is rewritten as a debt
        // payment.
        TestApp.sql("INSERT INTO customers (ID, SEARCHKEY, NAME, CURDEBT) VALUES ('ana', 'ana', 'Ana', 10)");
        TestApp.sql("UPDATE tickets SET CUSTOMER = 'ana' WHERE ID = 'in'");
        TestApp.sql("UPDATE payments SET PAYMENT = 'debt' WHERE RECEIPT = 'in'");

        TestApp.press(page, DuoUi.t("ui.del.periodlabel"));
        JDialog ask = TestUi.dialog(TestUi.piece(MessageFormat.format(DuoUi.t("ui.del.typeword"),
                DuoUi.t("ui.del.word"))));
        TestUi.type(ask, JTextField.class, 0, DuoUi.t("ui.del.word").toLowerCase());
        TestApp.press(ask, DuoUi.t("ui.del.go"));
        // The done message gets "1", the number of sales deleted.
        TestApp.answer(MessageFormat.format(DuoUi.t("ui.del.done"), "1"), TestUi.ok());

        for (String table : new String[] {"receipts", "tickets", "ticketlines", "payments", "taxlines"}) {
            // Each table is keyed by a different column: receipts and tickets by ID, ticketlines
            // by TICKET, payments and taxlines by RECEIPT.
            String id = table.equals("ticketlines") ? "TICKET" : table.equals("receipts")
                    || table.equals("tickets") ? "ID" : "RECEIPT";
            assertEquals(1, TestApp.sql("SELECT " + id + " FROM " + table).size(), table);
            assertEquals("old", TestApp.sql("SELECT " + id + " FROM " + table).get(0)[0], table);
        }
        // The deleted sale on credit no longer counts in its customer's debt.
        assertEquals(1, TestApp.sql("SELECT 1 FROM customers WHERE ID = 'ana' AND CURDEBT = 0").size());
    }

    /** A sale of 10 in cash with its ticket, line, payment and tax line. */
    private static void sale(String id, java.time.LocalDateTime when) throws Exception {
        TestApp.sql("INSERT INTO receipts (ID, MONEY, DATENEW, PERSON) VALUES (?, 'cash-1', ?, '0')", id, when);
        // TICKETID is the id's length, so "in" gets 2 and "old" gets 3, which keeps the two ticket
        // numbers apart.
        TestApp.sql("INSERT INTO tickets (ID, TICKETTYPE, TICKETID, PERSON) VALUES (?, 0, ?, '0')", id, id.length());
        // Every row of one sale reuses the same id, which is how the loop above matches the rows
        // across the tables.
        TestApp.sql("INSERT INTO ticketlines (TICKET, LINE, UNITS, PRICE, TAXID) VALUES (?, 0, 1, 10, '000')", id);
        TestApp.sql("INSERT INTO payments (ID, RECEIPT, PAYMENT, TOTAL) VALUES (?, ?, 'cash', 10)", id, id);
        TestApp.sql("INSERT INTO taxlines (ID, RECEIPT, TAXID, BASE, AMOUNT) VALUES (?, ?, '000', 10, 0)", id, id);
    }

    @Test
    void everyCardShowsItsLabelsFieldsAndHelpWholeAtTheProgramsWindowSize() throws Exception {
        // Both features are switched on so that their cards are laid out too; the login below
        // rebuilds the page with those cards.
        DuoFeatures.save(app, Map.of("arca", true, "shop", true));
        try {
            AppUser admin = admin();
            TestUi.onEdt(() -> {
                app.logout();
                return app.logIn(admin, "");
            });
            DuoSettingsPanel cards = TestApp.show(app, SETTINGS, DuoSettingsPanel.class);
            // The settings page lays out twice: help texts wrap at the width their tile leaves.
            TestUi.onEdt(() -> {
                // A second validate below lets wrapped help texts settle before their sizes are
                // measured.
                app.validate();
                return null;
            });
            java.util.List<String> cut = TestUi.onEdt(() -> {
                app.validate();
                java.util.List<String> out = new java.util.ArrayList<>();
                for (javax.swing.JComponent c : TestUi.all(cards, javax.swing.JComponent.class)) {
                    // Texts need their own size, whatever size the code asks for; fields the size asked.
                    String text = c instanceof JLabel ? ((JLabel) c).getText()
                            : c instanceof javax.swing.AbstractButton ? ((javax.swing.AbstractButton) c).getText() : null;
                    // The UI delegate's preferred size ignores any size set by code, so a label
                    // squeezed by code still counts as cut; fields and combo boxes are measured
                    // against the size they ask for.
                    java.awt.Dimension need = text != null && !text.isEmpty() ? c.getUI().getPreferredSize(c)
                            : c instanceof JTextField || c instanceof JComboBox ? c.getPreferredSize() : null;
                    if (need != null && c.isShowing() && c.getWidth() < need.width) {
                        // For example, a label 80 wide that needs 95 is reported as its text
                        // followed by "80<95".
                        out.add((text != null ? text : c.getClass().getSimpleName()) + " " + c.getWidth() + "<" + need.width);
                    }
                }
                return out;
            });
            assertEquals(java.util.List.of(), cut);
        } finally {
            // Switches both features off again so that later tests see the default cards.
            DuoFeatures.save(app, Map.of("arca", false, "shop", false));
        }
    }

    @Test
    void aBadLowStockNumberIsRefusedAndNothingSaved() throws Exception {
        // The low stock field is found by its shown value of 5.
        JTextField lowStock = field("5");
        TestUi.onEdt(() -> {
            lowStock.setText("abc");
            return null;
        });
        TestApp.press(page, DuoUi.t("ui.set.save"));
        TestApp.answer(DuoUi.t("ui.set.badnumber"), TestUi.ok());
        // A refused number stores no low stock row and leaves duo.cart.memo missing from the
        // properties file, which shows that nothing was saved.
        assertTrue(TestApp.sql("SELECT 1 FROM duo_settings WHERE ID = 'stock.low'").isEmpty());
        assertEquals(null, new AppConfig(home.resolve("pos.properties").toFile()).getProperty("duo.cart.memo"));
    }
}
