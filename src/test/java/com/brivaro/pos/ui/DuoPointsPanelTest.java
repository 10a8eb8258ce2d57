/*
 * Checks the loyalty points page after two sales for one customer: the first earns points and the
 * second spends them. Before each test a customer is added and points are switched on with a rate
 * and value. Then the page is opened and its first row is checked against the figures the two
 * sales produced.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;

/** The loyalty points page from the menu, after points were earned by a sale and spent at another. */
class DuoPointsPanelTest extends Till.WithTea {

    @BeforeEach
    void loyalty() throws Exception {
        Till.customer("ana", "Ana Silva", 0);
        // With a rate of 50, half a cash payment is earned in points, and each point is worth 1.
        DuoSettings.save(app, Map.of("points.earn", "true", "points.rate", "50", "points.value", "1"));
    }

    @Test
    void pointsEarnedByASaleAndSpentAtTheNext() throws Exception {
        // Half of a cash tea of 10 is earned: 5 points.
        Till.sell(app, "Ana Silva", "T1", "cash", null);
        // The earned points are written after the sale, so the check polls until the one earn row
        // of 5 appears.
        TestApp.waitFor("points earned", () -> TestApp.sql(
                "SELECT 1 FROM duo_points WHERE CUSTOMER = 'ana' AND NOTE = 'earn' AND POINTS = 5").size() == 1);

        // The next tea takes the 5 points and 5 in cash, which earns 2.5.
        Till.sell(app, "Ana Silva", "T1", "points", "5", "cash", null);
        // Spent points are stored as a negative row marked use.
        TestApp.waitFor("points spent", () -> TestApp.sql(
                "SELECT 1 FROM duo_points WHERE CUSTOMER = 'ana' AND NOTE = 'use' AND POINTS = -5").size() == 1);

        DuoPointsPanel page = TestApp.show(app, DuoPointsPanel.class.getName(), DuoPointsPanel.class);
        // Ana is the only customer with points, so the first row is hers.
        String[] ana = TestApp.rows(page).get(0);
        // The name cell can hold more than one line, so only its first line is compared.
        assertEquals("Ana Silva", ana[0].split("\n")[0].trim());
        // The balance is 5 earned, plus 2.5 earned, minus 5 spent, which makes 2.5.
        assertEquals(DuoUi.number(2.5), ana[1]);
        // All points earned: 5 plus 2.5 makes 7.5.
        assertEquals(DuoUi.number(7.5), ana[2]);
        // Points spent: the 5 used at the second sale.
        assertEquals(DuoUi.number(5), ana[3]);
    }
}
