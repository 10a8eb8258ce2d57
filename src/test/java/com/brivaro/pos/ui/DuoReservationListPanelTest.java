/*
 * Works the bookings page from the menu against a restaurant till with the hall's tables. Tests
 * add a booking through the form, seat one at a table, and pay one through a sale on its table.
 * The state is read from the reservation tables and the page's rows. The booking's table, state
 * and receipt live in a table of their own next to the reservations, joined by the same ID. Each
 * test opens a fresh app, so no test sees another's bookings.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Container;
import java.time.LocalDate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.sales.JPanelTicketSales;

/** Bookings from the menu: made, seated at a table, and paid by a sale on that table. */
class DuoReservationListPanelTest {

    /**
     * The same name as the page's class, which opens the page from the menu.
     */
    private static final String MENU = "com.brivaro.pos.ui.DuoReservationListPanel";

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open("machine.ticketsbag", "restaurant");
        // Adds the tables used here, among them place t1, shown as T1.
        DuoTablesPanelTest.hall();
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    /** Rita's booking for four at noon today, without a table yet. */
    private static void booking() throws Exception {
        // Only the reservation row is written, with no table row, so the booking starts unseated.
        TestApp.sql("INSERT INTO reservations (ID, CREATED, DATENEW, TITLE, CHAIRS) VALUES ('rita', NOW(), ?, 'Rita', 4)",
                LocalDate.now().atTime(12, 0));
    }

    @Test
    void makeABookingOnceNameAndTimeAreRight() throws Exception {
        TestApp.show(app, MENU, DuoReservationListPanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.res.add"));
        // The form is found by the required people label with its asterisk.
        JDialog form = TestUi.dialog(DuoUi.t("ui.res.people") + " *");
        TestApp.press(form, DuoUi.t("ui.res.add"));
        // An empty form is refused with the required-fields notice.
        TestApp.answer(DuoUi.t("ui.customers.required"), TestUi.ok());

        // The fields: customer, date, time, people, note.
        TestUi.type(form, JTextField.class, 0, "Rita");
        TestUi.type(form, JTextField.class, 2, "7pm");
        TestUi.type(form, JTextField.class, 3, "4");
        TestApp.press(form, DuoUi.t("ui.res.add"));
        // "7pm" is refused with the same bad-time notice as the QR hours; times are written as
        // hour and minutes.
        TestApp.answer(DuoUi.t("ui.custqr.badtime"), TestUi.ok());

        TestUi.type(form, JTextField.class, 2, "20:00");
        TestUi.onEdt(() -> {
            // The third combo picks the table; index 1 is the one stored as t1.
            TestUi.all(form, JComboBox.class).get(2).setSelectedIndex(1);
            return null;
        });
        TestApp.press(form, DuoUi.t("ui.res.add"));
        // The booking is saved for today at 20:00 with its table t1 and no state yet, so it is not
        // seated.
        TestApp.waitFor("the booking", () -> !TestApp.sql("SELECT 1 FROM reservations r "
                + "JOIN duo_reservation_place x ON x.ID = r.ID WHERE r.TITLE = 'Rita' AND r.CHAIRS = 4 "
                + "AND r.ISDONE = 0 AND r.DATENEW = ? AND x.PLACE = 't1' AND x.STATE IS NULL",
                LocalDate.now().atTime(20, 0)).isEmpty());
    }

    @Test
    void aCustomerPickedFromTheListStaysLinkedThroughAnEdit() throws Exception {
        TestApp.sql("INSERT INTO customers (ID, SEARCHKEY, NAME) VALUES ('c1', 'c1', 'Rita Perez')");
        DuoReservationListPanel page = TestApp.show(app, MENU, DuoReservationListPanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.res.add"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.res.people") + " *");
        // The customer picked first, then the head count in its own field.
        TestUi.onEdt(() -> {
            TestUi.all(form, JComboBox.class).get(0).setSelectedIndex(0);
            // Picking the customer can move focus, so the head count field asks for focus and the
            // test waits until it has it before typing.
            return TestUi.all(form, JTextField.class).get(3).requestFocusInWindow();
        });
        TestApp.waitFor("the head count's field", () -> TestUi.onEdt(() -> TestUi.all(form, JTextField.class).get(3).isFocusOwner()));
        TestUi.type(form, JTextField.class, 3, "4");
        TestApp.press(form, DuoUi.t("ui.res.add"));
        // Picking from the list links the booking to customer c1 in a row of its own.
        TestApp.waitFor("the booking linked", () -> !TestApp.sql("SELECT 1 FROM reservation_customers WHERE CUSTOMER = 'c1'").isEmpty());

        // Saved unchanged, it keeps its customer.
        TestApp.waitFor("the booking listed", () -> TestApp.rows(page).size() == 1);
        // Row action 1 opens the edit form; saving it unchanged must keep exactly one link to c1.
        TestApp.rowAction(page, "Rita Perez", 1);
        JDialog edit = TestUi.dialog(DuoUi.t("ui.res.people") + " *");
        TestApp.press(edit, DuoUi.t("ui.save"));
        TestApp.waitFor("the form closed", () -> !TestUi.onEdt(edit::isShowing));
        // Exactly one row, so the edit neither drops nor repeats the link.
        assertEquals(1, TestApp.sql("SELECT 1 FROM reservation_customers WHERE CUSTOMER = 'c1'").size());
    }

    @Test
    void seatABookingAtATable() throws Exception {
        booking();
        DuoReservationListPanel page = TestApp.show(app, MENU, DuoReservationListPanel.class);
        // Row action 0 opens the seat dialog for the booking.
        TestApp.rowAction(page, "Rita", 0);
        JDialog seat = TestUi.dialog(DuoUi.t("ui.res.seat"));
        TestUi.onEdt(() -> {
            // Index 1 of the table combo is T1, stored as t1.
            TestUi.all(seat, JComboBox.class).get(0).setSelectedIndex(1);
            return null;
        });
        TestApp.press(seat, DuoUi.t("ui.res.seat"));
        // Seating marks the reservation done and sets its table state to seated.
        TestApp.waitFor("Rita seated at T1", () -> !TestApp.sql("SELECT 1 FROM reservations r "
                + "JOIN duo_reservation_place x ON x.ID = r.ID WHERE r.ID = 'rita' AND r.ISDONE = 1 "
                + "AND x.PLACE = 't1' AND x.STATE = 'seated'").isEmpty());
        // Column 5 holds the booking's status, shown as arrived once seated.
        TestApp.waitFor("arrived", () -> TestApp.rows(page).get(0)[5].equals(DuoUi.t("ui.res.arrived")));
    }

    @Test
    void aSaleOnTheTablePaysTheSeatedBooking() throws Exception {
        booking();
        DuoTablesPanelTest.coffee();
        TestApp.show(app, MENU, DuoReservationListPanel.class);
        // The booking is seated directly in the database, so the test starts at the sale.
        TestApp.sql("INSERT INTO duo_reservation_place (ID, PLACE, STATE) VALUES ('rita', 't1', 'seated')");
        TestApp.sql("UPDATE reservations SET ISDONE = 1");

        Container sales = TestApp.show(app, "com.brivaro.pos.sales.JPanelTicketSales", JPanelTicketSales.class);
        DuoTablesPanelTest.openTable(sales, "T1");
        TestApp.waitFor("the table open", () -> !TestApp.sql("SELECT 1 FROM sharedtickets WHERE ID = 't1'").isEmpty());
        // Adds the product set up by coffee() through its code C1.
        Till.code(sales, "C1");
        AbstractButton pay = TestUi.onEdt(() -> {
            for (AbstractButton b : TestUi.all(sales, AbstractButton.class)) {
                // The pay button's text is the pay label, a space and then more text, so it is
                // matched by that start.
                if (b.getText() != null && b.getText().startsWith(AppLocal.getIntString("ui.cart.pay") + " ")) {
                    return b;
                }
            }
            return fail("No pay button");
        });
        // The click opens the payment dialog, which is modal, so it is queued; the next line then
        // finds and presses done in it.
        SwingUtilities.invokeLater(pay::doClick);
        TestApp.press(TestUi.dialog(AppLocal.getIntString("ui.pay.done")), AppLocal.getIntString("ui.pay.done"));
        // Paying the table marks the seated booking paid and stores the receipt of the sale.
        TestApp.waitFor("Rita paid", () -> !TestApp.sql("SELECT 1 FROM duo_reservation_place x JOIN receipts r "
                + "ON r.ID = x.RECEIPT WHERE x.ID = 'rita' AND x.STATE = 'paid'").isEmpty());

        DuoReservationListPanel page = TestApp.show(app, MENU, DuoReservationListPanel.class);
        TestApp.waitFor("paid", () -> TestApp.rows(page).get(0)[5].equals(DuoUi.t("ui.res.paid")));

        // Seating it again leaves it paid.
        TestApp.rowAction(page, "Rita", 0);
        // An empty task on the event thread runs after the queued seat action, so the check sees
        // its result.
        TestUi.onEdt(() -> null);
        // Seating again must leave the state paid and the receipt kept.
        TestApp.waitFor("still paid", () -> !TestApp.sql("SELECT 1 FROM duo_reservation_place "
                + "WHERE ID = 'rita' AND STATE = 'paid' AND RECEIPT IS NOT NULL").isEmpty());

        // Edited and saved, it keeps its sale's receipt.
        TestApp.rowAction(page, "Rita", 1);
        JDialog edit = TestUi.dialog(DuoUi.t("ui.res.people") + " *");
        TestApp.press(edit, DuoUi.t("ui.save"));
        TestApp.waitFor("the form closed", () -> !TestUi.onEdt(edit::isShowing));
        // Saving the unchanged edit form must keep the paid state and the sale's receipt.
        assertEquals(1, TestApp.sql("SELECT 1 FROM duo_reservation_place "
                + "WHERE ID = 'rita' AND STATE = 'paid' AND RECEIPT IS NOT NULL").size());
    }
}
