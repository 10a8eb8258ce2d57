/*
 * Turns a fetched web order into a saved till sale, and later into a refund ticket. register
 * matches each order line to a product and, where it can, a variant; other lines become plain
 * lines. It adds shipping and fee lines, computes taxes and pays the whole total with the online
 * payment. It then saves the ticket and marks the duo_web_orders row accepted. refund reloads that
 * sale by its ticket number, mirrors every line with a negated quantity, saves it and marks the
 * row cancelled. Both hold the OnlineSyncService class lock while they read OrderImport.stockTaken
 * and save, so neither interleaves with other code holding that lock.
 */
package com.brivaro.pos.online;

import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.payment.PaymentInfoTicket;
import com.brivaro.pos.sales.TaxesLogic;
import com.brivaro.pos.ticket.ProductInfoExt;
import com.brivaro.pos.ticket.ProductOptions;
import com.brivaro.pos.ticket.TaxInfo;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Registers the web order in the till as a sale, and takes a refund when the
 * order is refunded.
 */
public final class WebOrderSale {

    /**
     * Payment names written on the sale ticket and the refund ticket respectively.
     */
    public static final String PAYMENT = "online";
    public static final String REFUND  = "onlinerefund";

    private WebOrderSale() { }

    /** WooCommerce sends prices with tax on; unitPrice wants the price without it. */
    static double netUnit(double total, double qty, double taxRate) {
        // A zero quantity would divide by zero, so such a line is priced at 0.
        if (qty == 0.0) {
            return 0.0;
        }
        // Example: total 24.20 for quantity 2 at rate 0.21 gives 24.20 / 2 / 1.21 = 10.00 per
        // unit.
        return total / qty / (1.0 + taxRate);
    }

    /** Whether the online settings are active and import orders. */
    static boolean roundsTakeStock(AppView app) {
        // register uses this to decide whether to mark the stock taken, and refund uses it to
        // decide whether the refund leaves stock alone.
        return OnlineSettings.isActive(app.getProperties())
                && OnlineSettings.from(app.getProperties()).importOrders;
    }

    /** The customer in this house: by email, else by phone. */
    static String findCustomer(Connection c, WebOrders.Order o) throws SQLException {
        // Tried in this order, and the first hit wins: email against EMAIL, then the phone against
        // PHONE, then against PHONE2. Column names come from this fixed table, and only the values
        // are bound as parameters.
        String[][] tries = {
            {"EMAIL", o.email},
            {"PHONE", o.phone},
            {"PHONE2", o.phone}
        };
        for (String[] t : tries) {
            // Values that are null or shorter than 5 characters after trimming are never looked
            // up, so "123" is skipped.
            if (t[1] == null || t[1].trim().length() < 5) {
                continue;
            }
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT ID FROM customers WHERE " + t[0] + " = ?")) {
                st.setString(1, t[1].trim());
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        // If several customers share the value, the first row returned is used.
                        return rs.getString(1);
                    }
                }
            } catch (SQLException e) {
                // A failing lookup counts as no match.
            }
        }
        // Nothing matched; register then leaves the ticket without a customer.
        return null;
    }

    /** The product's variant that matches the purchased variant text, or null. */
    static ProductOptions.Variant variant(Connection c, String productId, String purchased)
            throws SQLException {
        // Without purchased variant text the line gets no color or size properties.
        if (purchased == null || purchased.trim().isEmpty()) {
            return null;
        }
        try (PreparedStatement st = c.prepareStatement(
                "SELECT ATTRIBUTES FROM products WHERE ID = ?")) {
            st.setString(1, productId);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // The product's ATTRIBUTES column holds a Properties XML document; an absent or
                // empty one means no variants.
                byte[] xml = rs.getBytes(1);
                if (xml == null || xml.length == 0) {
                    return null;
                }
                Properties p = new Properties();
                try {
                    p.loadFromXML(new java.io.ByteArrayInputStream(xml));
                } catch (IOException e) {
                    // Unreadable XML counts as no matching variant rather than failing the sale.
                    return null;
                }
                List<ProductOptions.Variant> all = ProductOptions.variants(p);
                // The purchased text is split on slashes with any surrounding spaces, so "Red / M"
                // becomes ["Red", "M"] for matching.
                return all.isEmpty() ? null : StockPlanner.matchVariant(all, Arrays.asList(purchased.split("\\s*/\\s*")));
            }
        }
    }

    /**
     * Rings the order and saves it as a sale in this house, then marks the order
     * accepted with the sale's receipt and ticket number.
     */
    public static TicketInfo register(AppView app, DataLogicSales dl, WebOrders.Order o,
                                      String fallbackTaxCategory, String shippingName,
                                      String feesName) throws Exception {
        // The session's shared connection serves every lookup and the final update; it is not
        // closed here.
        Connection c = app.getSession().getConnection();
        TaxesLogic taxes = new TaxesLogic(dl.getTaxList().list());

        TicketInfo t = new TicketInfo();
        t.setUser(app.getAppUserView().getUser().getUserInfo());
        t.setActiveCash(app.getActiveCashIndex());
        t.setDate(new Date());
        // Links the ticket to the web order number; refund sets the same property on its ticket.
        t.setProperty("duo.weborder", o.number);

        String customerId = findCustomer(c, o);
        if (customerId != null) {
            t.setCustomer(dl.loadCustomerExt(customerId));
        }

        // Reading and marking the taken stock are one step.
        synchronized (OnlineSyncService.class) {
        // Decided before the lines are added.
        boolean taken = OrderImport.stockTaken(o.id);

        for (WebOrders.Line l : o.lines) {
            String productId = WebOrders.productOf(c, l);
            // An order line whose product cannot be resolved, or whose product fails to load,
            // falls through to the plain-line branch below.
            ProductInfoExt p = productId == null ? null : dl.getProductInfo(productId);
            TicketLineInfo line;
            if (p != null) {
                TaxInfo tax = taxes.getTaxInfo(p.getTaxCategoryID());
                Properties props = new Properties();
                ProductOptions.Variant v = variant(c, productId, l.variant);
                if (v != null) {
                    // A null color or size is stored as an empty string, because Properties
                    // rejects null values.
                    props.setProperty("color", v.color == null ? "" : v.color);
                    props.setProperty("size", v.size == null ? "" : v.size);
                }
                // Without a tax for the category the rate is 0, so the unit price stays the gross
                // price.
                line = new TicketLineInfo(p, l.quantity,
                        netUnit(l.total, l.quantity, tax == null ? 0.0 : tax.getRate()), tax, props);
                // Stock already taken for this order: the line does not move it again.
                if (taken) {
                    line.setProperty("product.service", "true");
                }
            } else {
                // Unknown product: a plain line under the fallback tax.
                TaxInfo tax = taxes.getTaxInfo(fallbackTaxCategory);
                // The variant text is shown in brackets, as in "Hat (Red / M)"; isEmpty is called
                // on it, so it must be non-null here.
                String name = l.variant.isEmpty() ? l.name : l.name + " (" + l.variant + ")";
                line = new TicketLineInfo(name, fallbackTaxCategory, "1", l.quantity,
                        netUnit(l.total, l.quantity, tax == null ? 0.0 : tax.getRate()), tax);
            }
            t.addLine(line);
        }

        // Only the shipping line is flagged as a delivery fee; the fees line gets no flag.
        TicketLineInfo ship = addExtra(t, taxes, fallbackTaxCategory, shippingName, o.shipping);
        if (ship != null) {
            ship.setProperty("duo.deliveryfee", "true");
        }
        addExtra(t, taxes, fallbackTaxCategory, feesName, o.fees);

        // Taxes are computed after every line, shipping and fees included, so the total covers
        // them all.
        taxes.calculateTaxes(t);

        List<PaymentInfo> pay = new ArrayList<>();
        // A single payment equal to the full total leaves nothing owing on the ticket.
        pay.add(new PaymentInfoTicket(t.getTotal(), PAYMENT));
        t.setPayments(pay);

            dl.saveTicket(t, app.getInventoryLocation());

            // Mark the stock as taken so the import and a later refund know.
            if (!taken && roundsTakeStock(app)) {
                // Marked only once, and only when the settings are active and import orders.
                OrderImport.markTaken(o.id);
            }
        }

        // Runs after the lock is released; it records the sale's receipt id and ticket number on
        // the order row.
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_web_orders SET STAGE = ?, RECEIPT = ?, TICKETNO = ?, CHANGED = ?, APPUSER = ? WHERE ID = ?")) {
            st.setString(1, "accepted");
            st.setString(2, t.getId());
            st.setInt(3, t.getTicketId());
            st.setTimestamp(4, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            st.setString(5, app.getAppUserView().getUser().getName());
            st.setString(6, o.id);
            st.executeUpdate();
        }
        OrderShare.changed(c, o.id);
        return t;
    }

    private static TicketLineInfo addExtra(TicketInfo t, TaxesLogic taxes,
                                           String taxCategory, String name, double amount) {
        // Amounts under half a cent in either direction add no line; for example, a shipping
        // amount of 0.004 gives null.
        if (Math.abs(amount) < 0.005) {
            return null;
        }
        TaxInfo tax = taxes.getTaxInfo(taxCategory);
        // One unit whose net price comes from the amount, e.g. shipping 12.10 at 0.21 gives 10.00.
        TicketLineInfo line = new TicketLineInfo(name, taxCategory, "1", 1.0,
                netUnit(amount, 1.0, tax == null ? 0.0 : tax.getRate()), tax);
        t.addLine(line);
        return line;
    }

    /**
     * Takes a refund against the order's sale and marks the order cancelled.
     */
    public static TicketInfo refund(AppView app, DataLogicSales dl, WebOrders.Order o) throws Exception {
        // Only an order that was registered as a sale can be refunded; otherwise this throws and
        // nothing is saved.
        if (o.ticketNo == null) {
            throw new IllegalStateException("No sale");
        }
        TicketInfo original = dl.loadTicket(0, o.ticketNo);
        if (original == null) {
            throw new IllegalStateException("Sale #" + o.ticketNo + " not found");
        }

        TicketInfo refund = new TicketInfo();
        refund.setTicketType(1);
        // The refund carries the original sale's ticket id, and its customer is copied from the
        // sale.
        refund.setTicketStatus(original.getTicketId());
        refund.setCustomer(original.getCustomer());
        refund.setUser(app.getAppUserView().getUser().getUserInfo());
        refund.setActiveCash(app.getActiveCashIndex());
        refund.setDate(new Date());
        refund.setProperty("duo.weborder", o.number);

        // Same lock as the sale, so reading the taken stock and saving are one step.
        synchronized (OnlineSyncService.class) {
            // Decided before the lines are added.
            boolean roundsGiveBack = roundsTakeStock(app) && OrderImport.stockTaken(o.id);

        for (TicketLineInfo l : original.getLines()) {
            TicketLineInfo back = l.copyTicketLine();
            // Quantities are negated, so 2 becomes -2, which makes each line and the total
            // negative.
            back.setMultiply(-l.getMultiply());
            // Where the import keeps this order's stock, the refund leaves stock alone.
            back.setProperty("product.service", roundsGiveBack ? "true" : "false");
            refund.addLine(back);
        }

        TaxesLogic taxes = new TaxesLogic(dl.getTaxList().list());
        taxes.calculateTaxes(refund);

        List<PaymentInfo> pay = new ArrayList<>();
        // The payment equals the negative refund total under the refund payment name.
        pay.add(new PaymentInfoTicket(refund.getTotal(), REFUND));
        refund.setPayments(pay);

            dl.saveTicket(refund, app.getInventoryLocation());
        }

        Connection c = app.getSession().getConnection();
        // Stores the refund's ticket number, clears ATTENTION and sets the stage to cancelled.
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE duo_web_orders SET REFUNDNO = ?, ATTENTION = 0, STAGE = ?, CHANGED = ?, APPUSER = ? WHERE ID = ?")) {
            st.setInt(1, refund.getTicketId());
            st.setString(2, "cancelled");
            st.setTimestamp(3, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            st.setString(4, app.getAppUserView().getUser().getName());
            st.setString(5, o.id);
            st.executeUpdate();
        }
        return refund;
    }
}
