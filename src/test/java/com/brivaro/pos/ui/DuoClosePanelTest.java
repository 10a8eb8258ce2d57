package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Container;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;

/** The close-cash page from the menu, and the print history that keeps its report. */
class DuoClosePanelTest extends Till.WithTea {

    @Test
    void closeTheCashAndTheNextIsOpened() throws Exception {
        Till.sell(app, null, "T1", "cash", null);
        String first = app.getActiveCashIndex();
        int sequence = app.getActiveCashSequence();

        TestApp.show(app, DuoClosePanel.class.getName(), DuoClosePanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.close.close"));
        TestApp.answer(DuoUi.t("ui.close.ask"), TestApp.yes());
        TestApp.answer(TestUi.piece(DuoUi.t("ui.close.donewith")), TestUi.ok());

        TestApp.waitFor("the cash closed", () -> !TestApp.sql(
                "SELECT 1 FROM closedcash WHERE MONEY = ? AND DATEEND IS NOT NULL", first).isEmpty());
        String next = app.getActiveCashIndex();
        assertNotEquals(first, next);
        List<Object[]> open = TestApp.sql("SELECT MONEY, HOSTSEQUENCE FROM closedcash WHERE DATEEND IS NULL");
        assertEquals(1, open.size());
        assertEquals(next, open.get(0)[0]);
        assertEquals(sequence + 1, ((Number) open.get(0)[1]).intValue());

        // The ticket that waited on the sales screen is sold on the new shift.
        Till.sell(app, null, "T1", "cash", null);
        TestApp.waitFor("the next sale", () -> TestApp.sql("SELECT 1 FROM tickets WHERE TICKETID = 2").size() == 1);
        assertEquals(next, TestApp.sql("SELECT r.MONEY FROM receipts r JOIN tickets t ON t.ID = r.ID "
                + "WHERE t.TICKETID = 2").get(0)[0]);

        // The closing report is in the print history.
        DuoPrintLogPanel log = TestApp.show(app, DuoPrintLogPanel.class.getName(), DuoPrintLogPanel.class);
        TestApp.waitFor("the report logged", () -> TestApp.rows(log).size() == 1);
    }
}
