/*
 * Turns deliveries on and sets a pickup address before each test. The first test sells the tea to
 * a customer with an address, using a delivery step in the sale. It checks that a delivery linked
 * to the sale was written at stage sent, then moves it to done and cancels it through row actions.
 * The second test records a parcel through its form, where a form missing required fields is
 * refused first. It then checks that the delivery row and the parcel row share an id.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;

/** The deliveries page from the menu: a delivery made for a till sale, moved on; a parcel filed. */
class DuoDeliveriesPanelTest {

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
        DuoSettings.save(app, Map.of("delivery.on", "true", "delivery.from", "Shop Street 1"));
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void aDeliveryForASaleMovedThroughItsStages() throws Exception {
        Till.product("tea", "T1", "Tea", 10, 50);
        Till.customer("ana", "Ana Silva", 0);
        // The address is set by SQL because the DROPOFF checked below is expected to be taken from
        // it.
        TestApp.sql("UPDATE customers SET ADDRESS = 'Elm Road 9' WHERE ID = 'ana'");
        Till.sell(app, "Ana Silva", "T1", "delivery", null, "cash", null);
        // ORDERID starting with "sale:" ties the delivery to the till sale rather than to a
        // parcel.
        TestApp.waitFor("the delivery", () -> TestApp.sql("SELECT 1 FROM duo_deliveries WHERE ORDERID LIKE 'sale:%' "
                + "AND DROPOFF = 'Elm Road 9' AND STAGE = 'sent' AND APP = 'self'").size() == 1);

        DuoDeliveriesPanel page = TestApp.show(app, DuoDeliveriesPanel.class.getName(), DuoDeliveriesPanel.class);
        TestApp.waitFor("listed", () -> TestApp.rows(page).size() == 1);
        // Row action 2 marks the delivery as delivered, and action 3 cancels it after a
        // confirmation; cancelling is accepted even from done.
        TestApp.rowAction(page, "Ana Silva", 2);
        TestApp.waitFor("delivered", () -> TestApp.sql("SELECT 1 FROM duo_deliveries WHERE STAGE = 'done'").size() == 1);
        TestApp.rowAction(page, "Ana Silva", 3);
        TestApp.answer(TestUi.piece(DuoUi.t("ui.dlv.cancelask")), TestApp.yes());
        TestApp.waitFor("cancelled", () -> TestApp.sql("SELECT 1 FROM duo_deliveries WHERE STAGE = 'cancelled'").size() == 1);
    }

    @Test
    void aParcelRecorded() throws Exception {
        TestApp.show(app, DuoDeliveriesPanel.class.getName(), DuoDeliveriesPanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.parcel.new"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.parcel.carrier"));
        TestApp.press(form, DuoUi.t("ui.parcel.keep"));
        TestApp.answer(DuoUi.t("ui.parcel.needs"), TestUi.ok());
        TestUi.type(form, JTextField.class, 0, "Bruno Costa");
        TestUi.type(form, JTextField.class, 3, "Oak Lane 4");
        TestApp.press(form, DuoUi.t("ui.parcel.keep"));
        TestApp.waitFor("the delivery", () -> TestApp.sql("SELECT 1 FROM duo_deliveries").size() == 1);
        // The parcel row shares the delivery's ID. LIKE allows DROPOFF to hold more after the
        // street typed in field 3.
        TestApp.waitFor("the parcel", () -> TestApp.sql("SELECT 1 FROM duo_deliveries d JOIN duo_parcels p "
                + "ON p.ID = d.ID WHERE d.CUSTOMER = 'Bruno Costa' AND d.DROPOFF LIKE 'Oak Lane 4%'").size() == 1);
        // The message to the customer is offered next.
        TestApp.press(TestUi.dialog(DuoUi.t("ui.parcel.label")), DuoUi.t("ui.close"));
    }
}
