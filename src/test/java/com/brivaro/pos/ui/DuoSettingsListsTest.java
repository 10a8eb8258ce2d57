/*
 * Runs the settings page's list dialogs in a live program and checks the database afterwards. Each
 * test starts a fresh application and opens the configuration task as a DuoSettingsPanel. It
 * presses an add button, finds the dialog by a caption it shows, fills and saves it, then waits on
 * an SQL query until the row exists. One test adds a user and then logs in as that user. The other
 * adds a tax category and then a rate whose parent is picked from that category's list, so the
 * category has to be saved before the rate dialog opens.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.StartPOS;

/** The lists of the settings page: a user added and let in with the PIN, a tax category and its rate. */
class DuoSettingsListsTest {

    private StartPOS app;
    private DuoSettingsPanel page;

    @BeforeEach
    void open() throws Exception {
        // A new application per test keeps rows added by one test out of the other's queries; the
        // after method closes it again.
        app = TestApp.open();
        page = TestApp.show(app, "com.brivaro.pos.config.JPanelConfiguration", DuoSettingsPanel.class);
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    /** Picks the entry of the dialog's index-th list that shows this name. */
    private static void choose(JDialog d, int index, String name) {
        // Runs on the event thread because the combo box is Swing state; returning null stops at
        // the first match, so a later entry with the same text is never chosen.
        TestUi.onEdt(() -> {
            JComboBox<?> box = TestUi.all(d, JComboBox.class).get(index);
            for (int i = 0; i < box.getItemCount(); i++) {
                // Compares the item's string form, so entries of any type can be matched by what
                // they show.
                if (name.equals(String.valueOf(box.getItemAt(i)))) {
                    box.setSelectedIndex(i);
                    return null;
                }
            }
            // Failing here names the missing entry instead of letting the save go on with whatever
            // entry was preselected.
            throw new AssertionError("No choice " + name);
        });
    }

    @Test
    void aUserAddedWithAPinAndARoleLogsIn() throws Exception {
        TestApp.press(page, DuoUi.t("ui.set.adduser"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.set.password"));
        TestUi.type(form, JTextField.class, 0, "Maria");
        TestUi.type(form, JTextField.class, 1, "4321");
        choose(form, 0, "Manager");
        TestApp.press(form, DuoUi.t("ui.save"));
        // ROLE '1' is what the Manager entry stores, and a non-null APPPASSWORD shows the PIN was
        // stored with the user.
        TestApp.waitFor("the user", () -> TestApp.sql("SELECT 1 FROM people WHERE NAME = 'Maria' AND ROLE = '1' "
                + "AND VISIBLE = 1 AND APPPASSWORD IS NOT NULL").size() == 1);

        // The user is read back from the system data logic, so the login below checks the stored
        // record and not values held by the test.
        AppUser maria = ((DataLogicSystem) app.getBean(DataLogicSystem.class.getName())).listPeopleVisible()
                .stream().filter(u -> u.getName().equals("Maria")).findFirst().orElseThrow();
        // Logging out first makes the logins below start with nobody signed in.
        TestUi.onEdt(() -> {
            app.logout();
            return null;
        });
        // A wrong PIN must be refused before the right one is tried; both go through the event
        // thread like a real login.
        assertFalse(TestUi.onEdt(() -> app.logIn(maria, "1111")));
        assertTrue(TestUi.onEdt(() -> app.logIn(maria, "4321")));
        assertEquals("1", app.getAppUserView().getUser().getRole());
    }

    @Test
    void aTaxCategoryAndItsRateAdded() throws Exception {
        TestApp.press(page, DuoUi.t("ui.set.addtaxcat"));
        JDialog cat = TestUi.dialog(DuoUi.t("ui.name") + " *");
        TestUi.type(cat, JTextField.class, 0, "Reduced");
        TestApp.press(cat, DuoUi.t("ui.save"));
        TestApp.waitFor("the category", () -> TestApp.sql("SELECT 1 FROM taxcategories WHERE NAME = 'Reduced'")
                .size() == 1);

        TestApp.press(page, DuoUi.t("ui.set.addtax"));
        JDialog tax = TestUi.dialog(DuoUi.t("ui.set.taxparent"));
        TestUi.type(tax, JTextField.class, 0, "Reduced 7.5");
        // The rate is typed with a decimal comma; the check below expects 7,5 to be read as 7.5
        // percent and stored as 7.5 / 100 = 0.075.
        TestUi.type(tax, JTextField.class, 1, "7,5");
        // The category saved above is picked by name as the rate's parent.
        choose(tax, 0, "Reduced");
        TestApp.press(tax, DuoUi.t("ui.save"));
        // The join proves the rate is linked to the new category by its ID, not merely stored
        // under a similar name.
        TestApp.waitFor("the rate", () -> TestApp.sql("SELECT 1 FROM taxes t JOIN taxcategories c "
                + "ON c.ID = t.CATEGORY WHERE t.NAME = 'Reduced 7.5' AND c.NAME = 'Reduced'").size() == 1);
        assertArrayEquals(new Object[] {0.075}, TestApp.sql("SELECT RATE FROM taxes WHERE NAME = 'Reduced 7.5'")
                .get(0));
    }
}
