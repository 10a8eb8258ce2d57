/*
 * Checks what the dashboard shows once ShopDay has opened the app and recorded a day with two
 * sales. The tests cover the headline cards, the ranked product lists, the low-stock table, the
 * sales chart's bars by hour and by month, the date fields and the dollar-rate card. That card
 * gets its data over HTTP from StandIn. Reads of Swing components go through TestUi.onEdt and user
 * actions through ShopDay.run. Updates that land later are awaited with waitFor. Widgets are found
 * by type and by caption text from DuoUi.t, so the checks follow the current language's texts.
 */
package com.brivaro.pos.dashboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.StandIn;
import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.ui.DuoUi;

/** The dashboard, the first page after login, over a day with two sales. */
class DashboardPanelTest {

    /**
     * app and standIn are fields, not locals, so that close can shut them down even when a test
     * fails partway.
     */
    private StartPOS app;
    private StandIn standIn;

    @AfterEach
    void close() {
        // Cleared so that later tests do not look for rates at an address that is no longer
        // served.
        System.clearProperty(DollarRate.URL_PROPERTY);
        // standIn is null in every test except the rate-card test.
        if (standIn != null) {
            standIn.stop();
        }
        // Logging out leaves the page, which stops the dashboard's refresh timer.
        TestApp.close(app);
    }

    @Test
    void todaysFiguresAfterTwoSales() throws Exception {
        app = ShopDay.open();
        DashboardPanel page = page();

        assertEquals(DuoUi.money(ShopDay.TAKINGS), value(page, "ui.dash.sales"));
        assertEquals("2", value(page, "ui.dash.orders"));
        assertEquals(DuoUi.money(ShopDay.TAKINGS), value(page, "ui.dm.top.sales"));
        assertEquals("2", value(page, "ui.dm.top.orders"));
        assertEquals("2", value(page, "ui.dm.prod.sold"));
        // 6 units is 5 coffees plus 1 cake, the same figures the best-by-units list shows below.
        assertEquals("6", value(page, "ui.dm.prod.units"));

        List<String[]> byAmount = bars(page, "ui.dm.prod.bestamount");
        // Ranked by amount with its position in front of the name: coffee at 50 before cake at 25.
        assertArrayEquals(new String[] {"1. Coffee", DuoUi.money(50)}, byAmount.get(0));
        assertArrayEquals(new String[] {"2. Cake", DuoUi.money(25)}, byAmount.get(1));
        List<String[]> byUnits = bars(page, "ui.dm.prod.bestunits");
        assertArrayEquals(new String[] {"1. Coffee", "5"}, byUnits.get(0));
        assertArrayEquals(new String[] {"2. Cake", "1"}, byUnits.get(1));

        // Cake went from 3 to 2, at or below the default floor of 3; coffee has 15 left.
        List<String[]> low = table(page, "ui.min").text;
        assertEquals(1, low.size());
        assertEquals("Cake", low.get(0)[0]);
        assertEquals("2", low.get(0)[2]);
        assertEquals("1", value(page, "ui.dm.top.low"));

        // Charts with nothing to show (new customers, points) keep an axis from 0 to at least 1.
        TestUi.onEdt(() -> {
            for (ChartPanel c : TestUi.all(page, ChartPanel.class)) {
                if (c.getChart().getPlot() instanceof CategoryPlot plot) {
                    Range axis = plot.getRangeAxis().getRange();
                    // The range is printed on failure, so a bad axis shows its bounds.
                    assertTrue(axis.getLowerBound() == 0 && axis.getUpperBound() >= 1, axis.toString());
                }
            }
            return null;
        });
    }

    @Test
    void salesChartByHourAndByMonth() throws Exception {
        app = ShopDay.open();
        DashboardPanel page = page();
        LocalDateTime now = LocalDateTime.now();

        // Today: one bar per hour, the sales in the hour they were made.
        CategoryDataset hours = salesChart(page);
        assertEquals(24, hours.getColumnCount());
        // One bar per hour of the day, so the bar at index now.getHour() holds all the takings.
        assertEquals(ShopDay.TAKINGS, hours.getValue(0, now.getHour()).doubleValue(), 0.001);

        // A chosen span of more than 62 days that starts mid-month: one bar per month, this
        // month's bar last and holding the sales.
        LocalDate today = now.toLocalDate();
        // From the 20th three months back to today is always more than 62 days and covers four
        // calendar months. That gives four monthly bars: the sales fall in the last one, index 3,
        // and the first one is 0.
        LocalDate from = today.minusMonths(3).withDayOfMonth(20);
        // The first two text fields are From and To, in that order.
        ShopDay.run(() -> {
            List<JTextField> fields = TestUi.all(page, JTextField.class);
            fields.get(0).setText(from.toString());
            fields.get(1).setText(today.toString());
        });
        // Waits until the range has switched to CUSTOM and the chart has been rebuilt with fewer
        // than 24 columns, so it is no longer hourly.
        waitFor(() -> TestUi.onEdt(() -> TestUi.all(page, JComboBox.class).get(0).getSelectedIndex()
                == DashboardPanel.CUSTOM) && salesChart(page).getColumnCount() < 24);
        ShopDay.run(() -> { });
        CategoryDataset months = salesChart(page);
        assertEquals(4, months.getColumnCount());
        assertEquals(ShopDay.TAKINGS, months.getValue(0, 3).doubleValue(), 0.001);
        assertEquals(0.0, months.getValue(0, 0).doubleValue(), 0.001);
    }

    @Test
    void aDayPickedInTheCalendarUnderAPresetStays() throws Exception {
        app = ShopDay.open();
        DashboardPanel page = page();
        LocalDate today = LocalDate.now();
        // The 1st, or the 2nd when today is the 1st, so the day picked always differs from today
        // and must move the range away from the "Today" preset.
        LocalDate day = today.withDayOfMonth(today.getDayOfMonth() == 1 ? 2 : 1);
        JTextField from = TestUi.onEdt(() -> TestUi.all(page, JTextField.class).get(0));

        // "Today" is selected; From is clicked and a day of the calendar picked.
        ShopDay.run(() -> from.dispatchEvent(new MouseEvent(from, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        ShopDay.run(() -> {
            // The calendar popup can be hosted in any window, so all windows are searched;
            // isShowing limits the match to buttons actually on screen.
            for (Window w : Window.getWindows()) {
                for (JPopupMenu calendar : TestUi.all(w, JPopupMenu.class)) {
                    for (AbstractButton b : TestUi.all(calendar, AbstractButton.class)) {
                        if (b.isShowing() && b.getText().equals(String.valueOf(day.getDayOfMonth()))) {
                            b.doClick();
                            return;
                        }
                    }
                }
            }
            fail("No calendar");
        });
        waitFor(() -> TestUi.onEdt(() -> TestUi.all(page, JComboBox.class).get(0).getSelectedIndex()
                == DashboardPanel.CUSTOM));
        ShopDay.run(() -> { });
        // The day picked stays in From after the preset changes to CUSTOM.
        assertEquals(day.toString(), TestUi.onEdt(from::getText));
    }

    @Test
    void dollarRateCardWithTheStandInAndWithout(@TempDir Path dir) throws Exception {
        Path rates = dir.resolve("rates.json");
        // One entry gives its prices as numbers and an update time, the other as strings, so the
        // card must read both forms.
        Files.writeString(rates, "[{\"casa\":\"oficial\",\"compra\":1000.5,\"venta\":1050,"
                + "\"fechaActualizacion\":\"2026-03-02T13:05:00-03:00\"},"
                + "{\"casa\":\"blue\",\"compra\":\"1200\",\"venta\":\"1230\"}]");
        // stubs/DollarRateStub.java on a free port over http.
        standIn = new StandIn();
        String address = standIn.start("DollarRateStub", rates.toString());
        System.setProperty(DollarRate.URL_PROPERTY, address + "/v1/dolares");

        app = ShopDay.open();
        DashboardPanel page = page();
        RateCard card = TestUi.onEdt(() -> TestUi.all(page, RateCard.class).get(0));
        // The first load is asynchronous, so the test waits for a rate name before reading the
        // card.
        waitFor(() -> card(card).contains(DuoUi.t("ui.dash.rate.oficial")));
        String shown = card(card);
        assertTrue(shown.contains(DuoUi.t("ui.dash.rate.blue")), shown);
        for (double price : new double[] {1000.5, 1050, 1200, 1230}) {
            assertTrue(shown.contains(DuoUi.money(price)), shown);
        }
        // The expected time text: the offset timestamp converted to the system zone, formatted as
        // dd/MM HH:mm and put into the ui.dash.ratesat pattern with MessageFormat.
        String at = java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm").format(
                java.time.OffsetDateTime.parse("2026-03-02T13:05:00-03:00")
                        .atZoneSameInstant(java.time.ZoneId.systemDefault()));
        assertTrue(shown.contains(java.text.MessageFormat.format(DuoUi.t("ui.dash.ratesat"), at)), shown);
        // At the window's normal size every name and price is drawn whole.
        ShopDay.run(() -> {
            for (JLabel l : TestUi.all(card, JLabel.class)) {
                // A label narrower than its preferred width would be drawn cut off.
                assertTrue(l.getWidth() >= l.getPreferredSize().width, l.getText() + " cut");
            }
        });

        // The stand-in stops; the next refresh finds no rates.
        standIn.stop();
        ShopDay.run(() -> {
            for (AbstractButton b : TestUi.all(page, AbstractButton.class)) {
                // The button's hint is shown as a balloon, kept under "duo.balloon".
                if (DuoUi.t("ui.dash.refresh").equals(b.getClientProperty("duo.balloon"))) {
                    b.doClick();
                    return;
                }
            }
            fail("No refresh button");
        });
        waitFor(() -> card(card).contains(DuoUi.t("ui.dash.dollarnone")));
        // When no rates are found, the old ones must be removed from the card, not kept.
        assertFalse(card(card).contains(DuoUi.t("ui.dash.rate.oficial")));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private DashboardPanel page() {
        // The first DashboardPanel inside the app's user view.
        return TestUi.onEdt(() -> TestUi.all((Container) app.getAppUserView(), DashboardPanel.class).get(0));
    }

    /** The value of the card captioned with the text of {@code key}. */
    private static String value(Container page, String key) {
        return TestUi.onEdt(() -> {
            for (DuoUi.Kpi k : TestUi.all(page, DuoUi.Kpi.class)) {
                // Matching the caption followed by a newline stops a caption that begins another
                // caption's text from picking the wrong card.
                if (TestUi.text(k).startsWith(DuoUi.t(key) + "\n")) {
                    return k.getValueText();
                }
            }
            // fail is generic in its return type, so it can serve as the lambda's value.
            return fail("No card " + DuoUi.t(key));
        });
    }

    /** The rows of the ranked list in the section titled with the text of {@code key}. */
    private static List<String[]> bars(Container page, String key) {
        return TestUi.onEdt(() -> {
            for (DuoUi.Card c : TestUi.all(page, DuoUi.Card.class)) {
                List<DashCharts.BarList> lists = TestUi.all(c, DashCharts.BarList.class);
                // Requires exactly one BarList in the card, so an outer card holding several lists
                // is not taken for the one titled by key.
                if (lists.size() == 1 && TestUi.text(c).startsWith(DuoUi.t(key) + "\n")) {
                    return lists.get(0).items;
                }
            }
            return fail("No list " + DuoUi.t(key));
        });
    }

    /** The table that has a column titled with the text of {@code key}. */
    private static com.brivaro.pos.ui.DuoExport.Data table(Container page, String key) {
        return TestUi.onEdt(() -> {
            for (DuoUi.Table t : TestUi.all(page, DuoUi.Table.class)) {
                // Exports each table and matches it on its header row.
                com.brivaro.pos.ui.DuoExport.Data d = t.exportData("t", "t", "");
                if (List.of(d.head).contains(DuoUi.t(key))) {
                    return d;
                }
            }
            return fail("No table with " + DuoUi.t(key));
        });
    }

    /** The data of the page's own sales chart, the first chart on the page. */
    private static CategoryDataset salesChart(DashboardPanel page) {
        return TestUi.onEdt(() -> TestUi.all(page, ChartPanel.class).get(0).getChart().getCategoryPlot().getDataset());
    }

    private static String card(RateCard card) {
        return TestUi.onEdt(() -> TestUi.text(card));
    }

    /**
     * Polls the condition every 100 ms and fails once TestUi.WAIT_MILLIS has passed. The condition
     * runs on the test thread, which is why the callers wrap their Swing reads in TestUi.onEdt.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TestUi.WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Not seen within " + TestUi.WAIT_MILLIS + " ms");
            }
            TestUi.pause(100);
        }
    }
}
