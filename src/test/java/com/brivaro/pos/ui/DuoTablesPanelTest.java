/*
 * Drives the places pages through the running program: a floor added on the settings page and a
 * table put on it from the tables page, a table edited into a room, and, in restaurant mode, a
 * table opened on the sales screen whose ticket keeps it from being deleted. Each test opens its
 * own program into the field app, and close hands it to TestApp.close after every test. The static
 * helpers hall and coffee insert rows straight into the database after the program is open.
 * Results are read back with SQL and from the rows the tables page shows.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.sales.JPanelTicketSales;

/** Floors from the settings page, the tables page from the menu, and a table opened on the sales screen. */
class DuoTablesPanelTest {

    /**
     * Class name handed to TestApp.show to bring up the tables page; show is also given
     * DuoTablesPanel.class, the type the page comes back as.
     */
    static final String TABLES = "com.brivaro.pos.mant.JPanelPlaces";

    /**
     * Set at the start of each test and closed after it, so no window carries over between tests.
     */
    private StartPOS app;

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    /** A floor "Hall" with table "T1" of four seats. */
    static void hall() throws Exception {
        // The floor row goes in first because the place refers to it through FLOOR = 'hall'.
        TestApp.sql("INSERT INTO floors (ID, NAME) VALUES ('hall', 'Hall')");
        // SEATS is written as the string '4', and the later checks compare SEATS as a quoted
        // string too.
        TestApp.sql("INSERT INTO places (ID, NAME, SEATS, X, Y, FLOOR, WIDTH, HEIGHT) "
                + "VALUES ('t1', 'T1', '4', 10, 10, 'hall', 100, 70)");
    }

    @Test
    void addAFloorThenATableOnIt() throws Exception {
        app = TestApp.open();
        DuoSettingsPanel settings = TestApp.show(app, "com.brivaro.pos.config.JPanelConfiguration", DuoSettingsPanel.class);
        // The floor dialog is found by its required name label, then saved empty first so the
        // required-field message must appear before the name is typed.
        TestApp.press(settings, DuoUi.t("ui.set.addfloor"));
        JDialog floor = TestUi.dialog(DuoUi.t("ui.name") + " *");
        TestApp.press(floor, DuoUi.t("ui.save"));
        TestApp.answer(DuoUi.t("ui.customers.required"), TestUi.ok());
        TestUi.type(floor, JTextField.class, 0, "Terrace");
        TestApp.press(floor, DuoUi.t("ui.save"));
        // Exactly one row is expected, so a floor saved twice would fail the check.
        TestApp.waitFor("the floor", () -> TestApp.sql("SELECT 1 FROM floors WHERE NAME = 'Terrace'").size() == 1);

        DuoTablesPanel page = TestApp.show(app, TABLES, DuoTablesPanel.class);
        // The add button sits in the window around the page rather than in the page, so the search
        // starts from the app's user view.
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.tables.add"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.tables.width"));
        // As with the floor, an empty form is refused with the required-field message before
        // anything is typed.
        TestApp.press(form, DuoUi.t("ui.tables.add"));
        TestApp.answer(DuoUi.t("ui.customers.required"), TestUi.ok());
        // Text field 0 takes the name and field 1 the seats.
        TestUi.type(form, JTextField.class, 0, "T9");
        TestUi.type(form, JTextField.class, 1, "6");
        TestApp.press(form, DuoUi.t("ui.tables.add"));
        // The join on floors checks that the new table landed on Terrace, the floor made just
        // above, without the test picking a floor in the form.
        TestApp.waitFor("the table", () -> !TestApp.sql("SELECT 1 FROM places p JOIN floors f ON f.ID = p.FLOOR "
                + "WHERE p.NAME = 'T9' AND p.SEATS = '6' AND f.NAME = 'Terrace'").isEmpty());
        TestApp.waitFor("the list", () -> TestApp.rows(page).size() == 1);
    }

    @Test
    void editATableIntoARoom() throws Exception {
        app = TestApp.open();
        hall();
        DuoTablesPanel page = TestApp.show(app, TABLES, DuoTablesPanel.class);
        // Action 0 on the T1 row opens the edit form; the last test uses action 1 to delete.
        TestApp.rowAction(page, "T1", 0);
        JDialog form = TestUi.dialog(DuoUi.t("ui.tables.width"));
        // The room kind is picked before the fields are typed; it is saved in duo_place_kind,
        // keyed by the place ID.
        TestUi.click(form, DuoUi.t("ui.kind.room"));
        TestUi.type(form, JTextField.class, 0, "Blue room");
        TestUi.type(form, JTextField.class, 1, "12");
        TestApp.press(form, DuoUi.t("ui.save"));
        TestApp.waitFor("the room", () -> !TestApp.sql("SELECT 1 FROM places p JOIN duo_place_kind k "
                + "ON k.ID = p.ID WHERE p.ID = 't1' AND p.NAME = 'Blue room' AND p.SEATS = '12' "
                + "AND k.KIND = 'room'").isEmpty());
        // Column 1 of the first row shows the kind's label.
        TestApp.waitFor("the list", () -> TestApp.rows(page).get(0)[1].equals(DuoUi.t("ui.kind.room")));
    }

    @Test
    void openATableFromTheFloorPlanAndKeepItFromBeingDeleted() throws Exception {
        // Opened with machine.ticketsbag set to restaurant, which the click on the floor plan
        // below relies on.
        app = TestApp.open("machine.ticketsbag", "restaurant");
        hall();
        coffee();
        Container sales = TestApp.show(app, "com.brivaro.pos.sales.JPanelTicketSales", JPanelTicketSales.class);
        openTable(sales, "T1");
        // Opening the table stores a shared ticket under the place ID t1 and sets TICKETID on the
        // place.
        TestApp.waitFor("the table's ticket", () -> !TestApp.sql("SELECT 1 FROM sharedtickets s "
                + "JOIN places p ON p.ID = s.ID WHERE s.ID = 't1' AND p.TICKETID IS NOT NULL").isEmpty());
        // With a line on it, the ticket stays parked on the table when the screen is left.
        Till.code(sales, "C1");

        DuoTablesPanel page = TestApp.show(app, TABLES, DuoTablesPanel.class);
        // Column 7 of the T1 row shows the busy label.
        assertEquals(DuoUi.t("ui.tables.busy"), TestApp.rows(page).get(0)[7]);
        // Action 1 asks to delete; the busy-delete message is acknowledged and the place must
        // still exist.
        TestApp.rowAction(page, "T1", 1);
        TestApp.answer(DuoUi.t("ui.tables.busydelete"), TestUi.ok());
        // T1 is the only place inserted, so finding it still there shows the delete was refused.
        assertArrayEquals(new Object[] {"T1"}, TestApp.sql("SELECT NAME FROM places").get(0));
    }

    /** Coffee, code C1, at 10.00. */
    static void coffee() throws Exception {
        // Code C1 and price 10; Till.code types this code on the sales screen.
        TestApp.sql("INSERT INTO products (ID, REFERENCE, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) "
                + "VALUES ('coffee', 'C1', 'C1', 'Coffee', 10, '000', '000')");
        TestApp.sql("INSERT INTO products_cat (PRODUCT) VALUES ('coffee')");
    }

    /** Clicks the place's button on the floor plan of the sales screen. */
    static void openTable(Container sales, String name) {
        // The buttons are searched on the event thread; the place's name must appear as the bold
        // part of the button's HTML text, and only a showing button counts.
        AbstractButton b = TestUi.onEdt(() -> {
            for (AbstractButton c : TestUi.all(sales, AbstractButton.class)) {
                if (c.getText() != null && c.getText().contains("<b>" + name + "</b>") && c.isShowing()) {
                    return c;
                }
            }
            // fail throws, so returning it only satisfies the lambda's return type.
            return fail("No place " + name + " on the floor plan");
        });
        // The click is queued with invokeLater, which does not wait, so a dialog the click opens
        // cannot block the test thread.
        SwingUtilities.invokeLater(b::doClick);
    }
}
