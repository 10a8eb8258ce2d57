/*
 * Checks the reports page over a week that holds the two sales of the shop day. Before each test a
 * fresh shop day is opened, delivery is switched on so its reports are offered, and the reports
 * page is shown and found in the user view. The helpers act on the page as a user would: they set
 * the period, pick a tab and a view, then read the key figures and the one table shown, or export
 * it through the format menu and the file chooser. The tests move through every tab and view, so
 * each report must at least build a table for this data.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.dashboard.ShopDay;
import com.brivaro.pos.forms.StartPOS;

/** The reports page over a week that holds the two sales of today. */
class DuoReportsPanelTest {

    /**
     * Read once when the class loads, so a run crossing midnight would compare against the day
     * before.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private StartPOS app;
    private DuoReportsPanel page;

    @BeforeEach
    void openReports() throws Exception {
        // A new shop day each time, so every test sees only the two sales.
        app = ShopDay.open();
        // The delivery reports are offered only where delivery is switched on.
        DuoSettings.save(app, Map.of("delivery.on", "true"));
        ShopDay.run(() -> app.getAppUserView().showTask(DuoReportsPanel.class.getName()));
        // Shown through the user view, the page has to be looked up among its components to get at
        // its fields.
        page = TestUi.onEdt(() -> TestUi.all((Container) app.getAppUserView(), DuoReportsPanel.class).get(0));
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void salesAndSellingReportsOfAWeekOnScreenAndExported(@TempDir Path dir) throws Exception {
        // A buying price that doubles can't hold exactly: coffee's profit is 5 x 1.70.
        TestApp.sql("UPDATE products SET PRICEBUY = 8.3 WHERE ID = 'coffee'");
        // The period runs from six days ago to today, seven days in all with the sales on the last
        // one.
        period(TODAY.minusDays(6), TODAY);
        String takings = DuoUi.money(ShopDay.TAKINGS);

        // By day, week, month and year: both sales in one row.
        for (int view = 0; view < 4; view++) {
            view(view);
            assertEquals(takings, kpi(0));
            assertEquals("2", kpi(1));
            List<String[]> rows = shown().text;
            assertEquals(1, rows.size());
            assertEquals("2", rows.get(0)[1]);
            assertEquals(takings, rows.get(0)[2]);
        }
        view(0);
        // The export has a header line and one line for the day, with the date quoted and the
        // numbers without currency.
        Path csv = export("CSV (Excel)", dir.resolve("by-day.csv"));
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertEquals("\"" + TODAY + "\",2,75,23.5", lines.get(1));

        // Against the week before, which sold nothing.
        view(4);
        assertEquals(takings, kpi(0));
        assertEquals(DuoUi.money(0), kpi(1));
        assertEquals("-", kpi(2));

        // The selling tab lists products by amount sold: five coffees at 10 make 50, and cake
        // comes next.
        tab("ui.rp.tab.selling");
        List<String[]> products = shown().text;
        assertEquals("Coffee", products.get(0)[0]);
        assertEquals("5", products.get(0)[1]);
        assertEquals(DuoUi.money(50), products.get(0)[2]);
        assertEquals("Cake", products.get(1)[0]);
        view(1);
        // View 1 groups by category: both products are in General, six units in all and all the
        // takings.
        assertArrayEquals(new String[] {"General", "6", takings}, Arrays.copyOf(shown().text.get(0), 3));
        view(2);
        // View 2 groups by supplier; the products have none, so the no-supplier label leads.
        assertEquals(DuoUi.t("ui.products.nosupplier"), shown().text.get(0)[0]);
        view(3);
        assertEquals("Coffee", shown().text.get(0)[1]);
        Path pdf = export("PDF", dir.resolve("top.pdf"));
        // A PDF file starts with the bytes %PDF-, so the first five show a real PDF was written.
        byte[] head = Arrays.copyOf(Files.readAllBytes(pdf), 5);
        assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
        view(4);
        // View 4 of selling shows two figures, 2 and 0, for the sales in this period and the one
        // before.
        assertEquals("2", kpi(0));
        assertEquals("0", kpi(1));
    }

    @Test
    void paymentStockCustomerDeliveryClosingWebAndCouponReportsOfAWeek() throws Exception {
        period(TODAY.minusDays(6), TODAY);

        tab("ui.rp.tab.payments");
        // On the payments tab the first figure is all the takings, and cash is the first row, the
        // only way paid.
        assertEquals(DuoUi.money(ShopDay.TAKINGS), kpi(0));
        assertEquals(DuoUi.t("ui.pay.cash"), shown().text.get(0)[0]);
        view(1);
        assertEquals(1, shown().text.size());

        tab("ui.reports.stock");
        // The stock tab's second figure is 17 for this shop day's data.
        assertEquals(DuoUi.number(17), kpi(1));
        view(2);
        assertEquals(3, shown().text.size());
        view(3);
        assertEquals("Cake", shown().text.get(0)[0]);
        // Views 1 to 5 of stock are only opened, so any of them failing to build its table fails
        // the test.
        for (int view = 1; view < 6; view++) {
            view(view);
        }

        // The rest have nothing of the two walk-in cash sales but must still show their tables.
        for (String tab : new String[] {"ui.reports.customers", "ui.rp.tab.delivery", "ui.rp.tab.closing",
                "ui.reports.web", "ui.rp.tab.coupons"}) {
            tab(tab);
            // Each tab offers its own number of views, so the count is read from the view combo
            // after the tab changes.
            int views = TestUi.onEdt(() -> combo().getItemCount());
            for (int view = 0; view < views; view++) {
                view(view);
                // Reading the table also asserts there is exactly one table, so an empty report
                // must still show its table.
                shown();
            }
        }
    }

    @Test
    void aPeriodEndingBeforeItStartsIsReadTheRightWayRound() {
        // The dates are given last day first; the page must still cover the same seven days and
        // find both sales.
        period(TODAY, TODAY.minusDays(6));

        assertEquals(DuoUi.money(ShopDay.TAKINGS), kpi(0));
        assertEquals("2", kpi(1));
        // The first column of the day view holds the date in ISO form.
        assertEquals(TODAY.toString(), shown().text.get(0)[0]);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Picks the two dates as the calendar does: writes them and fires the field. */
    private void period(LocalDate from, LocalDate to) {
        ShopDay.run(() -> {
            List<JTextField> fields = TestUi.all(page, JTextField.class);
            fields.get(0).setText(from.toString());
            fields.get(1).setText(to.toString());
            // Firing the second field runs its action listeners, as Enter does, which applies both
            // dates.
            fields.get(1).postActionEvent();
        });
    }

    private void tab(String key) {
        ShopDay.run(() -> {
            // The tabs are toggle buttons, matched by their translated text; a missing one fails
            // the test.
            for (JToggleButton b : TestUi.all(page, JToggleButton.class)) {
                if (DuoUi.t(key).equals(b.getText())) {
                    b.doClick();
                    return;
                }
            }
            fail("No tab " + DuoUi.t(key));
        });
    }

    private void view(int index) {
        ShopDay.run(() -> combo().setSelectedIndex(index));
    }

    private JComboBox<?> combo() {
        // The first combo on the page is the view picker.
        return TestUi.all(page, JComboBox.class).get(0);
    }

    private String kpi(int index) {
        // Key figures are the page's Kpi components in order; the index counts from the top of the
        // page.
        return TestUi.onEdt(() -> TestUi.all(page, DuoUi.Kpi.class).get(index).getValueText());
    }

    /** The report table on screen, every row as shown. */
    private DuoExport.Data shown() {
        return TestUi.onEdt(() -> {
            List<DuoUi.Table> tables = TestUi.all(page, DuoUi.Table.class);
            // Exactly one table must be on screen; its export data gives every row as shown, and
            // the titles passed are not checked.
            assertEquals(1, tables.size());
            return tables.get(0).exportData("x", "x", "");
        });
    }

    /** Export, the format, then the file chooser and the saved notice, as a person would. */
    private Path export(String format, Path file) {
        ShopDay.run(() -> {
            for (AbstractButton b : TestUi.all(page, AbstractButton.class)) {
                if (DuoUi.t("ui.export").equals(b.getText())) {
                    b.doClick();
                    return;
                }
            }
            fail("No export button");
        });
        // The format menu is open: choose, without waiting, since the file chooser blocks.
        javax.swing.SwingUtilities.invokeLater(() -> {
            // The open format menu is on the menu manager's selected path; its items are searched
            // for the format's text.
            for (MenuElement e : MenuSelectionManager.defaultManager().getSelectedPath()) {
                for (MenuElement item : e.getSubElements()) {
                    if (item instanceof JMenuItem && format.equals(((JMenuItem) item).getText())) {
                        ((JMenuItem) item).doClick();
                        return;
                    }
                }
            }
        });
        // The save dialog is found by text it carries, then the file is set and approved.
        JDialog save = TestUi.dialog("duopos-");
        TestUi.onEdt(() -> {
            JFileChooser chooser = TestUi.all(save, JFileChooser.class).get(0);
            chooser.setSelectedFile(new File(file.toString()));
            chooser.approveSelection();
            return null;
        });
        // The saved notice is matched on a piece of its text and closed with OK.
        JDialog saved = TestUi.dialog(TestUi.piece(DuoUi.t("ui.export.saved")));
        TestUi.click(saved, TestUi.ok());
        // The file must exist after the chooser closes, which shows the export was written.
        assertTrue(Files.isRegularFile(file), file.toString());
        return file;
    }
}
