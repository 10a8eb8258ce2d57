/*
 * Opens the staff pages through their tasks and checks both the rows they show and the database
 * rows their actions write. Every test starts a fresh application. The attendance page opens from
 * the employees menu, and the other pages open through a task string that selects a DuoStaffList
 * mode. The report tests insert shifts or sales directly and compare chosen columns of the
 * rendered rows with values worked out here.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;

/** The staff pages from the menu: attendance, breaks, leaves and the three reports. */
class DuoStaffListTest {

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    /**
     * Builds a task of the class name and the mode name joined by '#', for example DuoStaffList's
     * name followed by "#BREAKS".
     */
    private static String task(DuoStaffList.Mode mode) {
        return DuoStaffList.class.getName() + "#" + mode.name();
    }

    @Test
    void checkInThenOut() throws Exception {
        DuoStaffList page = TestApp.show(app, "com.brivaro.pos.forms.MenuEmployees", DuoStaffList.class);
        // Row action 0 checks the user in and row action 1 checks them out; each answers a notice
        // that starts with the user's name.
        TestApp.rowAction(page, "Administrator", 0);
        TestApp.answer("Administrator checked in at", TestUi.ok());
        TestApp.waitFor("an open shift", () -> TestApp.sql(
                "SELECT 1 FROM shifts WHERE PPLID = '0' AND ENDSHIFT IS NULL").size() == 1);
        // Column 6 of the attendance row holds the state text, which moves from working to done.
        TestApp.waitFor("working", () -> TestApp.rows(page).get(0)[6].equals(DuoUi.t("ui.staff.working")));

        TestApp.rowAction(page, "Administrator", 1);
        TestApp.answer("Administrator checked out at", TestUi.ok());
        TestApp.waitFor("the shift closed", () -> TestApp.sql(
                "SELECT 1 FROM shifts WHERE PPLID = '0' AND ENDSHIFT IS NOT NULL").size() == 1);
        TestApp.waitFor("done", () -> TestApp.rows(page).get(0)[6].equals(DuoUi.t("ui.staff.done")));
    }

    @Test
    void addABreakOnceTheNameIsGiven() throws Exception {
        DuoStaffList page = TestApp.show(app, task(DuoStaffList.Mode.BREAKS), DuoStaffList.class);
        TestApp.press(page, DuoUi.t("ui.staff.addbreak"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.staff.breakshown"));
        // Saving with an empty name shows the required notice and keeps the dialog open, so the
        // same form is filled and saved again.
        TestApp.press(form, DuoUi.t("ui.staff.addbreak"));
        TestApp.answer(DuoUi.t("ui.staff.required"), TestUi.ok());

        TestUi.type(form, JTextField.class, 0, "Lunch");
        TestApp.press(form, DuoUi.t("ui.staff.addbreak"));
        TestApp.waitFor("the break", () -> !TestApp.sql(
                "SELECT 1 FROM breaks WHERE NAME = 'Lunch' AND VISIBLE = 1").isEmpty());
        TestApp.waitFor("the list", () -> TestApp.rows(page).size() == 1);
    }

    @Test
    void addALeaveAndSeeItInTheSchedule() throws Exception {
        LocalDate start = LocalDate.now().plusDays(2);
        DuoStaffList page = TestApp.show(app, task(DuoStaffList.Mode.LEAVES), DuoStaffList.class);
        TestApp.press(page, DuoUi.t("ui.staff.addleave"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.staff.leavedefault"));
        // The name field starts with a default text, so it is cleared to check that an empty name
        // is refused.
        TestUi.type(form, JTextField.class, 0, "");
        TestApp.press(form, DuoUi.t("ui.staff.addleave"));
        TestApp.answer(DuoUi.t("ui.staff.required"), TestUi.ok());

        // The dates as the calendar writes them.
        TestUi.type(form, JTextField.class, 0, "Holiday");
        // Dates are typed in ISO form, for example 2024-05-10, as the calendar writes them.
        TestUi.type(form, JTextField.class, 1, start.toString());
        TestUi.type(form, JTextField.class, 2, start.plusDays(2).toString());
        TestApp.press(form, DuoUi.t("ui.staff.addleave"));
        // The dates are stored as timestamps at midnight, so the query compares them with the
        // start of each day.
        TestApp.waitFor("the leave", () -> !TestApp.sql("SELECT 1 FROM leaves WHERE PPLID = '0' "
                + "AND NAME = 'Holiday' AND STARTDATE = ? AND ENDDATE = ?",
                start.atStartOfDay(), start.plusDays(2).atStartOfDay()).isEmpty());

        DuoStaffList schedule = TestApp.show(app, task(DuoStaffList.Mode.SCHEDULE), DuoStaffList.class);
        // The last column counts the days with both ends included: the start day and two days
        // later make 3.
        assertArrayEquals(new String[] {"Administrator", "Holiday", start.toString(), start.plusDays(2).toString(), "3"},
                TestApp.rows(schedule).get(0));
    }

    @Test
    void presenceOfToday() throws Exception {
        // Starting at 00:01 keeps the 125-minute shift inside today; it ends at 02:06 and is shown
        // as 2:05.
        LocalDateTime in = LocalDate.now().atTime(0, 1);
        TestApp.sql("INSERT INTO shifts (ID, STARTSHIFT, ENDSHIFT, PPLID) VALUES ('s1', ?, ?, '0')",
                in, in.plusMinutes(125));
        DuoStaffList page = TestApp.show(app, task(DuoStaffList.Mode.PRESENCE), DuoStaffList.class);
        List<String[]> rows = TestApp.rows(page);
        assertEquals(1, rows.size());
        assertArrayEquals(new String[] {"Administrator", "2:05", DuoUi.t("ui.staff.done")},
                new String[] {rows.get(0)[0], rows.get(0)[3], rows.get(0)[4]});
    }

    @Test
    void salesPerformanceOfToday() throws Exception {
        // Sale 1 has one unit and sale 2 has two units at 10 each, so the report shows 2 sales and
        // 10 + 20 = 30.
        for (int i = 1; i <= 2; i++) {
            TestApp.sql("INSERT INTO receipts (ID, MONEY, DATENEW) VALUES (?, 'cash', NOW())", "r" + i);
            TestApp.sql("INSERT INTO tickets (ID, TICKETTYPE, TICKETID, PERSON) VALUES (?, 0, ?, '0')", "r" + i, i);
            TestApp.sql("INSERT INTO ticketlines (TICKET, LINE, UNITS, PRICE, TAXID) VALUES (?, 0, ?, 10, '000')",
                    "r" + i, i);
        }
        DuoStaffList page = TestApp.show(app, task(DuoStaffList.Mode.PERFORMANCE), DuoStaffList.class);
        List<String[]> rows = TestApp.rows(page);
        assertEquals(1, rows.size());
        assertArrayEquals(new String[] {"Administrator", "2", DuoUi.money(30)},
                new String[] {rows.get(0)[0], rows.get(0)[3], rows.get(0)[4]});
    }
}
