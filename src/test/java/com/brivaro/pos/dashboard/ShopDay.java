/*
 * Builds a fixed day of sales for the dashboard tests. open starts the program on a fresh database
 * through TestApp and writes two products straight into the tables with product. It then rings up
 * two cash tickets with sell, which saves them through DataLogicSales.saveTicket, and last of all
 * logs the first visible user in on the event thread. The order matters: the products must exist
 * before sell looks them up, and both sales are saved before the login opens the dashboard. run is
 * public so tests can drive further screen steps the same way: it posts a step to the Swing event
 * thread, blocks until the step ends, and reports any dialog still open.
 */
package com.brivaro.pos.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.payment.PaymentInfoCash;
import com.brivaro.pos.ticket.TaxInfo;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ticket.UserInfo;

/**
 * A shop day for the dashboard and report tests: a fresh database with two products (coffee at
 * 10.00 with 20 in stock, cake at 25.00 with 3 in stock), two cash sales made today through the
 * till's own save (2 coffees and a cake, then 3 coffees), and the administrator logged in, which
 * opens the dashboard.
 */
public final class ShopDay {

    /** What the two sales took: 45.00 and 30.00. */
    public static final double TAKINGS = 75.0;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ShopDay() {
    }

    /** Opens the program on a fresh database, makes the two sales and logs in. */
    public static StartPOS open() throws Exception {
        StartPOS app = TestApp.start(null, "machine.hostname", "dash-test");
        // Arguments are buy price, sell price and stock units, so coffee sells at 10 and cake at
        // 25.
        product("coffee", "C1", "Coffee", 4, 10, 20);
        product("cake", "K1", "Cake", 10, 25, 3);
        DataLogicSales sales = (DataLogicSales) app.getBean(DataLogicSales.class.getName());
        // Every line of both tickets uses the first tax in the list, so the saved totals carry
        // that tax's rate.
        TaxInfo tax = sales.getTaxList().list().get(0);
        // Items alternate product id and units: 2 × 10 + 1 × 25 = 45 here, and 3 × 10 = 30 on the
        // next sale, which make up TAKINGS.
        sell(app, sales, tax, "coffee", 2, "cake", 1);
        sell(app, sales, tax, "coffee", 3);

        // Whoever listPeopleVisible returns first is logged in with an empty password.
        AppUser admin = ((DataLogicSystem) app.getBean(DataLogicSystem.class.getName()))
                .listPeopleVisible().get(0);
        // The step runs on the event thread because it shows the frame and logs in. A failed
        // fail() inside it is caught by run and rethrown on the test thread.
        run(() -> {
            app.setVisible(true);
            if (!app.logIn(admin, "")) {
                fail("The administrator was not let in");
            }
        });
        return app;
    }

    /**
     * Each product gets three rows: the product itself in category and tax category '000' with the
     * reference also used as CODE, its products_cat row, and its stock at location '0'.
     */
    private static void product(String id, String ref, String name, double buy, double sell, double stock)
            throws Exception {
        TestApp.sql("INSERT INTO products (ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, TAXCAT) "
                + "VALUES (?, ?, ?, ?, ?, ?, '000', '000')", id, ref, ref, name, buy, sell);
        TestApp.sql("INSERT INTO products_cat (PRODUCT) VALUES (?)", id);
        TestApp.sql("INSERT INTO stockcurrent (LOCATION, PRODUCT, UNITS) VALUES ('0', ?, ?)", id, stock);
    }

    /** One cash sale of (product id, units) pairs at the products' own prices. */
    private static void sell(StartPOS app, DataLogicSales sales, TaxInfo tax, Object... items) throws Exception {
        TicketInfo ticket = new TicketInfo();
        ticket.setActiveCash(app.getActiveCashIndex());
        ticket.setUser(new UserInfo("0", "Administrator"));
        // Steps two slots at a time, so an odd number of items throws
        // ArrayIndexOutOfBoundsException on the missing units.
        for (int i = 0; i < items.length; i += 2) {
            var product = sales.getProductInfo((String) items[i]);
            // Units are read through Number, so callers may pass int or double, and the price is
            // the product's own sell price.
            ticket.addLine(new TicketLineInfo(product, ((Number) items[i + 1]).doubleValue(),
                    product.getPriceSell(), tax, null));
        }
        List<PaymentInfo> pay = new ArrayList<>();
        // Both cash amounts are the ticket total.
        pay.add(new PaymentInfoCash(ticket.getTotal(), ticket.getTotal()));
        ticket.setPayments(pay);
        sales.saveTicket(ticket, app.getInventoryLocation());
    }

    /**
     * Runs a step on the event thread as a click would, and waits for it. A step still blocked
     * after 20 s (a message box it opened) fails with the text of the boxes on screen.
     */
    public static void run(Runnable step) {
        // Carries either normal completion or the throwable from the step across to the waiting
        // test thread.
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                step.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(20, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // The boxes are closed too, so the event thread is free for the clean-up.
            StringBuilder shown = new StringBuilder();
            // Runs on the test thread while the event thread is blocked, so it only reads the
            // dialogs and queues each dispose for later.
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    shown.append(TestUi.text((JDialog) w).replace('\n', ' ')).append(" | ");
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
            fail("The step did not finish; on screen: " + shown);
        } catch (Exception e) {
            // An ExecutionException is unwrapped to the step's own error; an interruption has no
            // cause and is wrapped as it is.
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
    }
}
