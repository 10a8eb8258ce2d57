/*
 * Reads and writes the sales tables through plain JDBC on one Session connection, which init must
 * set before any other call. Every public method hands its SQL to inTransaction, which commits on
 * success and rolls back on failure. inTransaction is synchronized on the instance, so calls on
 * one object run one at a time. saveTicket and deleteTicket mirror each other: one numbers the
 * ticket through next, stores its rows and applies stock, voucher, debt and refund-mark changes;
 * the other reverses those changes and removes the rows.
 */
package com.brivaro.pos.forms;

import com.brivaro.basic.BasicException;
import com.brivaro.data.loader.Session;
import com.brivaro.pos.customers.CustomerInfoExt;
import com.brivaro.pos.inventory.MovementReason;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.payment.PaymentInfoCash;
import com.brivaro.pos.payment.PaymentInfoFree;
import com.brivaro.pos.payment.PaymentInfoTicket;
import com.brivaro.pos.sales.TaxesException;
import com.brivaro.pos.sales.TaxesLogic;
import com.brivaro.pos.ticket.ProductInfoExt;
import com.brivaro.pos.ticket.ProductOptions;
import com.brivaro.pos.ticket.TaxInfo;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ticket.TicketTaxInfo;
import com.brivaro.pos.ticket.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * The sales data: tickets with their lines, payments and taxes, ticket and
 * pickup numbers, customers, products, taxes and stock moves. Everything runs
 * on the session's connection; a ticket is saved or deleted in one
 * transaction.
 */
@Slf4j
public class DataLogicSales {

    /** A query that lists rows. */
    public interface Lister<T> {
        List<T> list() throws BasicException;
    }

    /** A statement run with parameters. */
    public interface Exec {
        void exec(Object... params) throws BasicException;
    }

    /** Work done inside one transaction. */
    private interface Work<T> {
        /**
         * Unlike the public interfaces, this one receives the connection, so every step of one
         * call joins the same transaction.
         */
        T run(Connection c) throws SQLException, BasicException;
    }

    /** The rows of the ticketsnum counter table, per ticket type. */
    private static final String[] COUNTERS = {"sale", "refund", "payment"};
    /**
     * Pickup numbers share the ticketsnum table with ticket numbers but are never checked against
     * the tickets table.
     */
    private static final String PICKUP_COUNTER = "pickup";

    /**
     * Null until init is called; any query made before that throws.
     */
    private Session session;

    public DataLogicSales() {
    }

    public void init(Session s) {
        this.session = s;
    }

    // ---------------------------------------------------------------- lookups

    /** All taxes. */
    public Lister<TaxInfo> getTaxList() {
        // The query runs when list() is called, not when the Lister is made, so each call sees the
        // current taxes.
        return () -> inTransaction(DataLogicSales::taxes);
    }

    private static List<TaxInfo> taxes(Connection c) throws SQLException {
        List<TaxInfo> out = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT ID, NAME, CATEGORY, CUSTCATEGORY, PARENTID, RATE FROM taxes ORDER BY NAME");
             ResultSet rs = st.executeQuery()) {
            // RATE is read with getDouble, so a NULL rate arrives as 0.
            while (rs.next()) {
                out.add(new TaxInfo(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getDouble(6)));
            }
        }
        return out;
    }

    /** The customer with this id, or null. */
    public CustomerInfoExt loadCustomerExt(String id) throws BasicException {
        return inTransaction(c -> customer(c, id));
    }

    private static CustomerInfoExt customer(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT ID, NAME, TAXID, MAXDEBT, CURDEBT, PHONE, ADDRESS FROM customers WHERE ID = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                CustomerInfoExt cu = new CustomerInfoExt(rs.getString(1));
                cu.setName(rs.getString(2));
                cu.setTaxid(rs.getString(3));
                // The debt columns go through number, so a NULL stays null instead of becoming 0.
                cu.setMaxdebt(number(rs, 4));
                cu.setAccdebt(number(rs, 5));
                cu.setPhone1(rs.getString(6));
                cu.setAddress(rs.getString(7));
                return cu;
            }
        }
    }

    /** The product with this id, or null. */
    public ProductInfoExt getProductInfo(String id) throws BasicException {
        return inTransaction(c -> product(c, "ID", id));
    }

    /** The product with this barcode, or null. */
    public ProductInfoExt getProductInfoByCode(String code) throws BasicException {
        return inTransaction(c -> product(c, "CODE", code));
    }

    /** The column is one of the two fixed names above; the value is a parameter. */
    private static ProductInfoExt product(Connection c, String column, String value) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "SELECT ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, TAXCAT, ISSERVICE, "
                        + "ATTRIBUTES FROM products WHERE " + column + " = ?")) {
            st.setString(1, value);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // ISSERVICE is stored as an integer, and any non-zero value marks a service.
                return new ProductInfoExt(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getDouble(5), rs.getDouble(6), rs.getString(7),
                        rs.getString(8), rs.getInt(9) != 0, properties(rs.getBytes(10)));
            }
        }
    }

    /** Whether the cash session is still open. */
    public boolean isCashActive(String moneyId) throws BasicException {
        // Only rows with no DATEEND are counted, so a closed or unknown session gives false.
        return inTransaction(c -> {
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT COUNT(*) FROM closedcash WHERE MONEY = ? AND DATEEND IS NULL")) {
                st.setString(1, moneyId);
                try (ResultSet rs = st.executeQuery()) {
                    return rs.next() && rs.getInt(1) > 0;
                }
            }
        });
    }

    /** The next pickup number. */
    public Integer getNextPickupIndex() throws BasicException {
        // Pickup numbers come from their own counter row; the type argument plays no part for
        // them.
        return inTransaction(c -> next(c, PICKUP_COUNTER, 0));
    }

    /**
     * A stock move: stockdiary row plus the change of stockcurrent. The
     * parameters are id, date, reason key, location, product, size/colour
     * instance (or null), units (+ in, - out), price, user name, supplier (or
     * null) and supplier document.
     */
    public Exec getStockDiaryInsert() {
        return params -> {
            // The count is checked before any cast. A value of the wrong type throws
            // ClassCastException inside the transaction, which rolls back and wraps it as a
            // BasicException.
            if (params.length != 11) {
                throw new BasicException("A stock move takes 11 values, not " + params.length);
            }
            inTransaction(c -> {
                // Units, price and reason accept any Number; for example, an Integer 5 becomes 5.0
                // units.
                move(c, (String) params[0], (Date) params[1], ((Number) params[2]).intValue(),
                        (String) params[3], (String) params[4], (String) params[5],
                        ((Number) params[6]).doubleValue(), ((Number) params[7]).doubleValue(),
                        (String) params[8], (String) params[9], (String) params[10]);
                return null;
            });
        };
    }

    // ---------------------------------------------------------------- tickets

    /** The ticket of this type and number with its lines and payments, or null. */
    public TicketInfo loadTicket(int ticketType, int ticketId) throws BasicException {
        // The header, customer, lines and payments are all read on one connection within one
        // transaction.
        return inTransaction(c -> {
            TicketInfo t = new TicketInfo();
            String customerId;
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT t.ID, r.DATENEW, r.MONEY, r.ATTRIBUTES, t.STATUS, t.PERSON, p.NAME, t.CUSTOMER "
                            + "FROM tickets t JOIN receipts r ON r.ID = t.ID "
                            + "LEFT JOIN people p ON p.ID = t.PERSON "
                            + "WHERE t.TICKETTYPE = ? AND t.TICKETID = ?")) {
                st.setInt(1, ticketType);
                st.setInt(2, ticketId);
                try (ResultSet rs = st.executeQuery()) {
                    // When no ticket matches, null is returned before any lines or payments are
                    // read.
                    if (!rs.next()) {
                        return null;
                    }
                    t.setId(rs.getString(1));
                    t.setDate(rs.getTimestamp(2));
                    t.setActiveCash(rs.getString(3));
                    t.getProperties().putAll(properties(rs.getBytes(4)));
                    t.setTicketStatus(rs.getInt(5));
                    String person = rs.getString(6);
                    if (person != null) {
                        // When the person row is gone, the person id also serves as the display
                        // name.
                        t.setUser(new UserInfo(person, rs.getString(7) == null ? person : rs.getString(7)));
                    }
                    customerId = rs.getString(8);
                }
            }
            t.setTicketType(ticketType);
            t.setTicketId(ticketId);
            if (customerId != null) {
                t.setCustomer(customer(c, customerId));
            }

            // Taxes are loaded once and indexed by id, so each line finds its TAXID without
            // another query. A line whose id is not in taxes gets a null tax.
            List<TaxInfo> taxes = taxes(c);
            Map<String, TaxInfo> taxById = new HashMap<>();
            for (TaxInfo tax : taxes) {
                taxById.put(tax.getId(), tax);
            }
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS, PRICE, TAXID, ATTRIBUTES "
                            + "FROM ticketlines WHERE TICKET = ? ORDER BY LINE")) {
                st.setString(1, t.getId());
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        TicketLineInfo line = new TicketLineInfo(rs.getString(1), rs.getDouble(3),
                                rs.getDouble(4), taxById.get(rs.getString(5)), properties(rs.getBytes(6)));
                        line.setProductAttSetInstId(rs.getString(2));
                        t.addLine(line);
                    }
                }
            }

            List<PaymentInfo> payments = new ArrayList<>();
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT PAYMENT, TOTAL, NOTES FROM payments WHERE RECEIPT = ?")) {
                st.setString(1, t.getId());
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        payments.add(payment(rs.getString(1), rs.getDouble(2), rs.getString(3)));
                    }
                }
            }
            t.setPayments(payments);

            try {
                // Totals are recalculated from the loaded lines. A tax error is only logged, and
                // the ticket is still returned.
                new TaxesLogic(taxes).calculateTaxes(t);
            } catch (TaxesException e) {
                log.warn("Ticket {} of type {}: {}", ticketId, ticketType, e.getMessage());
            }
            return t;
        });
    }

    /** A stored payment as the kind of payment it was made with. */
    private static PaymentInfo payment(String name, double total, String notes) {
        // Cash is rebuilt with the amount paid equal to the total, because only TOTAL is stored.
        if ("cash".equals(name)) {
            return new PaymentInfoCash(total, total);
        } else if ("free".equals(name)) {
            return new PaymentInfoFree(total);
        } else {
            // Every other name, such as debt, becomes a PaymentInfoTicket carrying that name.
            // NOTES is kept only for voucherin and coupon.
            return new PaymentInfoTicket(total, name, voucherKind(name) ? notes : null);
        }
    }

    /** Payments whose NOTES keep the voucher number or coupon code. */
    private static boolean voucherKind(String name) {
        return "voucherin".equals(name) || "coupon".equals(name);
    }

    /**
     * Saves the ticket in one transaction: gives it the next number of its
     * type (unless it has one), stores the receipt, ticket, lines, payments and
     * tax summary, moves the stock of the lines at the location (not for
     * services), adds the "debt" and "debtpaid" payments to the customer's
     * debt, marks the refunded sale and takes the voucher payments off the
     * vouchers.
     */
    public void saveTicket(TicketInfo ticket, String location) throws BasicException {
        inTransaction(c -> {
            try {
                // Taxes are recalculated inside the transaction from the current taxes table, so
                // the stored tax lines use the rates in force at save time.
                new TaxesLogic(taxes(c)).calculateTaxes(ticket);
            } catch (TaxesException e) {
                throw new BasicException(e.getMessage(), e);
            }
            // This date is also used for the receipt row, the stock moves and the voucher's
            // USED_ON.
            if (ticket.getDate() == null) {
                ticket.setDate(new Date());
            }
            // A ticket id of zero or below means the ticket has no number yet; a positive id is
            // stored as given.
            boolean numbered = ticket.getTicketId() <= 0;
            if (numbered) {
                // Example: a sale (type 0) uses the sale counter. If the counter holds 41 and type
                // 0 tickets already reach 45, the ticket gets 46.
                ticket.setTicketId(next(c, counter(ticket.getTicketType()), ticket.getTicketType()));
            }
            try {
                save(c, ticket, location);
            } catch (SQLException | BasicException | RuntimeException e) {
                // The number goes back with the rollback, so the ticket must not keep it.
                if (numbered) {
                    ticket.setTicketId(0);
                }
                throw e;
            }
            return null;
        });
        // The customer on the ticket now owes what the database says.
        CustomerInfoExt cu = ticket.getCustomer();
        // This runs only after the commit, so a failed save leaves the in-memory customer
        // untouched. Example: accdebt 10 and a debt payment of 25 give 35.
        double debt = debtOf(ticket);
        if (cu != null && debt != 0.0) {
            cu.setAccdebt((cu.getAccdebt() == null ? 0.0 : cu.getAccdebt()) + debt);
        }
    }

    private void save(Connection c, TicketInfo ticket, String location)
            throws SQLException, BasicException {
        String id = ticket.getId();
        String person = ticket.getUser() == null ? null : ticket.getUser().getId();
        String userName = ticket.getUser() == null ? null : ticket.getUser().getName();
        // The receipt and ticket rows share the ticket's ID, which the lines, payments and tax
        // lines also use to point back to it.
        run(c, "INSERT INTO receipts (ID, MONEY, DATENEW, ATTRIBUTES, PERSON) VALUES (?, ?, ?, ?, ?)",
                id, ticket.getActiveCash(), ticket.getDate(), xml(ticket.getProperties()), person);
        run(c, "INSERT INTO tickets (ID, TICKETTYPE, TICKETID, PERSON, CUSTOMER, STATUS) VALUES (?, ?, ?, ?, ?, ?)",
                id, ticket.getTicketType(), ticket.getTicketId(), person, ticket.getCustomerId(),
                ticket.getTicketStatus());

        for (int i = 0; i < ticket.getLinesCount(); i++) {
            TicketLineInfo l = ticket.getLine(i);
            // LINE is the list index, which loadTicket orders by to rebuild the lines in the same
            // order.
            run(c, "INSERT INTO ticketlines (TICKET, LINE, PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS, PRICE, "
                            + "TAXID, ATTRIBUTES) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    id, i, l.getProductID(), l.getProductAttSetInstId(), l.getMultiply(), l.getPrice(),
                    l.getTaxInfo().getId(), xml(l.getProperties()));
            if (movesStock(c, l)) {
                // Selling takes stock out, a returned line brings it back in.
                double units = -l.getMultiply();
                // Example: a line of 3 units records -3 as OUT_SALE, and a returned line of -2
                // records +2 as IN_REFUND.
                move(c, UUID.randomUUID().toString(), ticket.getDate(),
                        (units < 0 ? MovementReason.OUT_SALE : MovementReason.IN_REFUND).getKey(),
                        location, l.getProductID(), l.getProductAttSetInstId(), units, l.getPrice(),
                        userName, null, null);
                // The option stock is passed the line's own count; deleteTicket passes it negated
                // to undo this.
                variantStock(c, l, l.getMultiply());
            }
        }

        for (PaymentInfo p : ticket.getPayments()) {
            run(c, "INSERT INTO payments (ID, RECEIPT, PAYMENT, TOTAL, NOTES) VALUES (?, ?, ?, ?, ?)",
                    UUID.randomUUID().toString(), id, p.getName(), p.getTotal(),
                    voucherKind(p.getName()) ? p.getVoucher() : null);
            // Only voucherin spends a voucher; coupon codes are kept in NOTES but change no
            // vouchers row.
            if ("voucherin".equals(p.getName()) && p.getVoucher() != null) {
                voucher(c, p.getVoucher(), -p.getTotal(), ticket.getDate());
            }
        }

        // One row is written per tax summary produced by calculateTaxes at the start of the save.
        for (TicketTaxInfo tax : ticket.getTaxLines()) {
            run(c, "INSERT INTO taxlines (ID, RECEIPT, TAXID, BASE, AMOUNT) VALUES (?, ?, ?, ?, ?)",
                    UUID.randomUUID().toString(), id, tax.getTaxInfo().getId(), tax.getSubTotal(), tax.getTax());
        }

        // Debt payments raise CURDEBT, and a NULL balance counts as 0. With debt but no customer,
        // the whole ticket is rolled back and loses its new number.
        double debt = debtOf(ticket);
        if (debt != 0.0) {
            if (ticket.getCustomerId() == null) {
                throw new BasicException("A payment on credit needs a customer");
            }
            run(c, "UPDATE customers SET CURDEBT = COALESCE(CURDEBT, 0) + ? WHERE ID = ?",
                    debt, ticket.getCustomerId());
        }

        // A refund's status holds the number of the sale it refunds, and that sale's STATUS is set
        // to the refund's number. Example: refund 7 of sale 12 sets STATUS 7 on sale 12.
        if (ticket.getTicketType() == TicketInfo.RECEIPT_REFUND && ticket.getTicketStatus() > 0) {
            run(c, "UPDATE tickets SET STATUS = ? WHERE TICKETTYPE = ? AND TICKETID = ?",
                    ticket.getTicketId(), TicketInfo.RECEIPT_NORMAL, ticket.getTicketStatus());
        }
    }

    /**
     * Undoes a saved ticket: gives its stock back at the location, takes its
     * debt off the customer, gives the vouchers their amount back, clears the
     * mark of the sale a refund pointed at, and removes its rows.
     */
    public void deleteTicket(TicketInfo ticket, String location) throws BasicException {
        inTransaction(c -> {
            String id = ticket.getId();
            String userName = ticket.getUser() == null ? null : ticket.getUser().getName();
            for (TicketLineInfo l : ticket.getLines()) {
                if (movesStock(c, l)) {
                    double units = l.getMultiply();
                    // The line's own sign is used here, the reverse of what save wrote: a sale
                    // line of 3 units records +3 as IN_REFUND, dated now.
                    move(c, UUID.randomUUID().toString(), new Date(),
                            (units < 0 ? MovementReason.OUT_SALE : MovementReason.IN_REFUND).getKey(),
                            location, l.getProductID(), l.getProductAttSetInstId(), units, l.getPrice(),
                            userName, null, null);
                    variantStock(c, l, -l.getMultiply());
                }
            }
            for (PaymentInfo p : ticket.getPayments()) {
                if ("voucherin".equals(p.getName()) && p.getVoucher() != null) {
                    // The voucher gets its amount back and its status recomputed; USED_ON is left
                    // as it is.
                    voucher(c, p.getVoucher(), p.getTotal(), null);
                }
            }
            double debt = debtOf(ticket);
            // Without a customer there is no balance to undo, so the debt is skipped here rather
            // than failing as it does in save.
            if (debt != 0.0 && ticket.getCustomerId() != null) {
                run(c, "UPDATE customers SET CURDEBT = COALESCE(CURDEBT, 0) - ? WHERE ID = ?",
                        debt, ticket.getCustomerId());
            }
            if (ticket.getTicketType() == TicketInfo.RECEIPT_REFUND && ticket.getTicketStatus() > 0) {
                // The sale's mark is cleared only while it still points at this refund, so a mark
                // set by a later refund is kept.
                run(c, "UPDATE tickets SET STATUS = 0 WHERE TICKETTYPE = ? AND TICKETID = ? AND STATUS = ?",
                        TicketInfo.RECEIPT_NORMAL, ticket.getTicketStatus(), ticket.getTicketId());
            }
            // Child rows are deleted before the ticket and receipt rows that share their ID.
            run(c, "DELETE FROM payments WHERE RECEIPT = ?", id);
            run(c, "DELETE FROM taxlines WHERE RECEIPT = ?", id);
            run(c, "DELETE FROM ticketlines WHERE TICKET = ?", id);
            run(c, "DELETE FROM tickets WHERE ID = ?", id);
            run(c, "DELETE FROM receipts WHERE ID = ?", id);
            return null;
        });
        // Mirrors saveTicket: the debt is taken off the in-memory customer only after the commit.
        CustomerInfoExt cu = ticket.getCustomer();
        double debt = debtOf(ticket);
        if (cu != null && debt != 0.0) {
            cu.setAccdebt((cu.getAccdebt() == null ? 0.0 : cu.getAccdebt()) - debt);
        }
    }

    /** What the ticket adds to the customer's debt: its "debt" and "debtpaid" payments. */
    private static double debtOf(TicketInfo ticket) {
        double sum = 0.0;
        for (PaymentInfo p : ticket.getPayments()) {
            // Both kinds are summed by their totals as stored, so the sign of each total decides
            // whether it raises or lowers the balance.
            if ("debt".equals(p.getName()) || "debtpaid".equals(p.getName())) {
                sum += p.getTotal();
            }
        }
        return sum;
    }

    /**
     * A line moves stock when it has a product that is not a service and the
     * line is not marked as one ("product.service" = "true").
     */
    private static boolean movesStock(Connection c, TicketLineInfo l) throws SQLException {
        // The line flag is checked first, so a marked service line needs no query. A product
        // missing from products also moves no stock.
        if (l.getProductID() == null || "true".equals(l.getProperty("product.service"))) {
            return false;
        }
        try (PreparedStatement st = c.prepareStatement("SELECT ISSERVICE FROM products WHERE ID = ?")) {
            st.setString(1, l.getProductID());
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() && rs.getInt(1) == 0;
            }
        }
    }

    /** Counts a sold colour/size line off the product's own option stock, if it keeps one. */
    private static void variantStock(Connection c, TicketLineInfo l, double sold) throws SQLException {
        String color = l.getProperty("color");
        String size = l.getProperty("size");
        // Lines without a colour or a size leave the product untouched.
        if (color == null && size == null) {
            return;
        }
        Properties props;
        try (PreparedStatement st = c.prepareStatement("SELECT ATTRIBUTES FROM products WHERE ID = ?")) {
            st.setString(1, l.getProductID());
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return;
                }
                props = properties(rs.getBytes(1));
            }
        }
        String stored = ProductOptions.afterSale(props.getProperty(ProductOptions.VARIANTS_KEY),
                color, size, sold);
        // A null from afterSale means nothing changed, and the product row is not rewritten.
        if (stored != null) {
            props.setProperty(ProductOptions.VARIANTS_KEY, stored);
            run(c, "UPDATE products SET ATTRIBUTES = ? WHERE ID = ?", xml(props), l.getProductID());
        }
    }

    /** Adds to a voucher's amount (negative when spent) and sets its status from what is left. */
    private static void voucher(Connection c, String number, double change, Date used) throws SQLException {
        if (used != null) {
            run(c, "UPDATE vouchers SET AMOUNT = COALESCE(AMOUNT, 0) + ?, USED_ON = ? WHERE VOUCHER_NUMBER = ?",
                    change, used, number);
        } else {
            run(c, "UPDATE vouchers SET AMOUNT = COALESCE(AMOUNT, 0) + ? WHERE VOUCHER_NUMBER = ?",
                    change, number);
        }
        // The status is recomputed after every change; 0.005 or less counts as used up, so a
        // rounding remainder does not keep a voucher active. Example: spending 20 of 20 leaves 0
        // and status D, and deleting that ticket restores 20 and status A.
        run(c, "UPDATE vouchers SET STATUS = CASE WHEN AMOUNT <= 0.005 THEN 'D' ELSE 'A' END "
                + "WHERE VOUCHER_NUMBER = ?", number);
    }

    /** A stockdiary row and the matching change of stockcurrent. */
    private static void move(Connection c, String id, Date date, int reason, String location,
                             String product, String instance, double units, double price,
                             String user, String supplier, String supplierDoc) throws SQLException {
        run(c, "INSERT INTO stockdiary (ID, DATENEW, REASON, LOCATION, PRODUCT, ATTRIBUTESETINSTANCE_ID, "
                        + "UNITS, PRICE, APPUSER, SUPPLIER, SUPPLIERDOC) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, date == null ? new Date() : date, reason, location, product, instance, units, price,
                user, supplier, supplierDoc);
        // SQL equality never matches NULL, so a move without an instance needs IS NULL and one
        // parameter fewer.
        String which = instance == null ? "ATTRIBUTESETINSTANCE_ID IS NULL" : "ATTRIBUTESETINSTANCE_ID = ?";
        int n = instance == null
                ? run(c, "UPDATE stockcurrent SET UNITS = UNITS + ? WHERE LOCATION = ? AND PRODUCT = ? AND " + which,
                        units, location, product)
                : run(c, "UPDATE stockcurrent SET UNITS = UNITS + ? WHERE LOCATION = ? AND PRODUCT = ? AND " + which,
                        units, location, product, instance);
        // No updated row means the product has no stock row at this location yet, so one is
        // created holding just these units.
        if (n == 0) {
            run(c, "INSERT INTO stockcurrent (LOCATION, PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS) VALUES (?, ?, ?, ?)",
                    location, product, instance, units);
        }
    }

    // ---------------------------------------------------------------- numbers

    private static String counter(int ticketType) throws BasicException {
        // The ticket type is the index into COUNTERS: 0 sale, 1 refund, 2 payment.
        if (ticketType < 0 || ticketType >= COUNTERS.length) {
            throw new BasicException("Unknown ticket type " + ticketType);
        }
        return COUNTERS[ticketType];
    }

    /**
     * The next number of a counter in ticketsnum. A ticket number is also kept
     * above every number of its type already in tickets, so numbers never repeat.
     */
    private static int next(Connection c, String counter, int ticketType) throws SQLException {
        Integer last = null;
        // FOR UPDATE locks an existing counter row until the transaction ends, so two saves on it
        // wait for each other instead of reading the same number.
        try (PreparedStatement st = c.prepareStatement("SELECT NUM FROM ticketsnum WHERE ID = ? FOR UPDATE")) {
            st.setString(1, counter);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    last = rs.getInt(1);
                }
            }
        }
        // With no counter row yet, counting starts at 1.
        int n = (last == null ? 0 : last) + 1;
        if (!PICKUP_COUNTER.equals(counter)) {
            try (PreparedStatement st = c.prepareStatement(
                    "SELECT COALESCE(MAX(TICKETID), 0) FROM tickets WHERE TICKETTYPE = ?")) {
                st.setInt(1, ticketType);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        // The number is raised past the highest stored one, so tickets stored
                        // without the counter never clash with it.
                        n = Math.max(n, rs.getInt(1) + 1);
                    }
                }
            }
        }
        // The first use of a counter creates its row; later uses overwrite NUM with the number
        // handed out.
        if (last == null) {
            run(c, "INSERT INTO ticketsnum (ID, NUM) VALUES (?, ?)", counter, n);
        } else {
            run(c, "UPDATE ticketsnum SET NUM = ? WHERE ID = ?", n, counter);
        }
        return n;
    }

    // ---------------------------------------------------------------- plumbing

    /**
     * Runs the work in one transaction on the session's connection. When the
     * connection is already inside a transaction, the work joins it and only
     * its own part is rolled back on failure.
     */
    private synchronized <T> T inTransaction(Work<T> work) throws BasicException {
        Connection c;
        try {
            c = session.getConnection();
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
        boolean auto = true;
        Savepoint joined = null;
        try {
            auto = c.getAutoCommit();
            // In auto-commit mode this call owns the transaction. Otherwise a caller already holds
            // one, and a savepoint marks where this work began.
            if (auto) {
                c.setAutoCommit(false);
            } else {
                joined = c.setSavepoint();
            }
            T result = work.run(c);
            if (auto) {
                // A joined transaction is not committed here; the caller that owns it commits it.
                c.commit();
            }
            return result;
        } catch (SQLException | BasicException | RuntimeException e) {
            try {
                if (auto) {
                    // An owned transaction is rolled back whole; a joined one only back to its
                    // savepoint, which keeps the caller's earlier work.
                    c.rollback();
                } else if (joined != null) {
                    c.rollback(joined);
                }
            } catch (SQLException ex) {
                log.warn("Rollback failed: {}", ex.getMessage());
            }
            // A BasicException passes through unchanged; SQL and runtime errors are wrapped with
            // their message.
            if (e instanceof BasicException) {
                throw (BasicException) e;
            }
            throw new BasicException(e.getMessage(), e);
        } finally {
            // Auto-commit is restored only when this call turned it off, so a caller's manual mode
            // is left as it was.
            if (auto) {
                try {
                    c.setAutoCommit(true);
                } catch (SQLException ex) {
                    log.warn("Auto-commit not restored: {}", ex.getMessage());
                }
            }
        }
    }

    /** Runs one statement with its parameters; returns the number of rows changed. */
    private static int run(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                Object v = params[i];
                if (v == null) {
                    // Every null is bound as a VARCHAR NULL, whatever the column's type.
                    st.setNull(i + 1, Types.VARCHAR);
                } else if (v instanceof Date d) {
                    // Any Date, including java.sql subclasses, is stored with its time of day as a
                    // Timestamp.
                    st.setTimestamp(i + 1, new Timestamp(d.getTime()));
                } else if (v instanceof byte[] b) {
                    st.setBytes(i + 1, b);
                } else {
                    st.setObject(i + 1, v);
                }
            }
            return st.executeUpdate();
        }
    }

    private static Double number(ResultSet rs, int column) throws SQLException {
        double v = rs.getDouble(column);
        // wasNull tells a NULL column apart from a real 0, which getDouble alone reports the same
        // way.
        return rs.wasNull() ? null : v;
    }

    /** Properties from stored XML; empty when there is none or it cannot be read. */
    private static Properties properties(byte[] data) {
        Properties p = new Properties();
        if (data != null && data.length > 0) {
            try {
                // Unreadable XML gives an empty set, so loading a ticket or product does not fail
                // over bad attributes.
                p.loadFromXML(new ByteArrayInputStream(data));
            } catch (IOException e) {
                log.warn("Unreadable properties: {}", e.getMessage());
            }
        }
        return p;
    }

    /** Properties as XML; null when there are none. */
    private static byte[] xml(Properties p) throws SQLException {
        if (p == null || p.isEmpty()) {
            // Empty properties are stored as NULL, which properties reads back as an empty set.
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A write failure is rethrown as SQLException, so inTransaction rolls back the ticket.
            p.storeToXML(out, null, "UTF-8");
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
        return out.toByteArray();
    }
}
