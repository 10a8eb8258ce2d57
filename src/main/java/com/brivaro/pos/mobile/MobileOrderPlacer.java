/*
 * Turns a stored mobile order into point-of-sale ticket lines and either appends them to a table's
 * shared ticket (restaurant mode) or saves them as a new held ticket, optionally sending them to a
 * kitchen printer. place resolves each line's product and tax, tags every line with the order id
 * under ORDER_KEY, then hands off to toTable or toHeld; printExisting later finds those tagged
 * lines again to reprint them. A table is guarded by a row lock on the LOCKED column of
 * sharedtickets, taken only when the table already has a shared ticket. Outcomes come back as a
 * Result carrying one of MobileOrderStore's status strings, a localized message and the table or
 * ticket name.
 */
package com.brivaro.pos.mobile;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.sales.DataLogicReceipts;
import com.brivaro.pos.sales.SharedTicketInfo;
import com.brivaro.pos.sales.TaxesLogic;
import com.brivaro.pos.ticket.ProductInfoExt;
import com.brivaro.pos.ticket.TaxInfo;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ticket.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class MobileOrderPlacer {

    private MobileOrderPlacer() {}

    /**
     * Every caller treats a null return from print as success and any non-null text as the error
     * to report, calling unsend on the printed lines and building the failure note from that text.
     */
    public interface Kitchen {

        String print(TicketInfo ticket, String label);
    }

    /**
     * Immutable outcome of placing an order; a null message or target is stored as an empty
     * string, so readers never see null in those two fields.
     */
    public static final class Result {
        public final String status;
        public final String message;
        public final String target;

        Result(String status, String message, String target) {
            this.status = status;
            this.message = message == null ? "" : message;
            this.target = target == null ? "" : target;
        }
    }

    /**
     * The first line whose product id is empty or unknown ends the call with FAILED before any
     * ticket is read or written, so a bad line never leaves half an order on a table. A
     * BasicException from data access is rethrown as SQLException with the original as its cause.
     */
    public static Result place(Connection c, DataLogicReceipts receipts, DataLogicSales sales,
                               TaxesLogic taxes, MobileOrderStore.Order o, boolean restaurant,
                               UserInfo user, boolean force, Kitchen kitchen) throws SQLException {
        List<TicketLineInfo> lines = new ArrayList<>();
        for (MobileOrderStore.Line l : o.lines) {
            ProductInfoExt product;
            try {
                product = (l.product == null || l.product.isEmpty()) ? null : sales.getProductInfo(l.product);
            } catch (BasicException ex) {
                throw new SQLException(ex.getMessage(), ex);
            }
            if (product == null) {
                return new Result(MobileOrderStore.FAILED,
                        AppLocal.getIntString("ui.phone.noproduct", l.name), "");
            }
            TicketLineInfo line = line(product, l, taxes.getTaxInfo(product.getTaxCategoryID()));
            // This tag is how linesOf, and through it heldWith and printExisting, recognise this
            // order's lines on a ticket later.
            line.setProperty(ORDER_KEY, o.id);
            lines.add(line);
        }
        // The orderer keeps the signed-in user's id but shows the cleaned staff label when there
        // is one, such as staff "Ana" giving the ui.phone.orderer text built with "Ana"; a blank
        // staff falls back to the user's own name.
        UserInfo orderer = new UserInfo(user.getId(), clean(o.staff).isEmpty()
                ? user.getName()
                : AppLocal.getIntString("ui.phone.orderer", clean(o.staff)));

        try {
            return restaurant
                    ? toTable(c, receipts, sales, o, lines, user, orderer, force, kitchen)
                    : toHeld(receipts, sales, o, lines, user, orderer, kitchen);
        } catch (BasicException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /**
     * Gives 0 when the next pickup index is null or reading it throws, so pickup numbering never
     * stops an order from being placed.
     */
    static int nextPickup(DataLogicSales sales) {
        try {
            Integer n = sales.getNextPickupIndex();
            return n == null ? 0 : n;
        } catch (BasicException | RuntimeException ex) {
            return 0;
        }
    }

    /**
     * Works on a clone of the product's Properties, a separate table from the product's own. The
     * price is the product's current sell price, not the price carried on the order line, and
     * every line gets ticket.updated and duo.phone set to "true".
     */
    static TicketLineInfo line(ProductInfoExt product, MobileOrderStore.Line l, TaxInfo tax) {
        Properties attributes = (Properties) product.getProperties().clone();
        TicketLineInfo line = new TicketLineInfo(product, l.qty, product.getPriceSell(), tax, attributes);
        String note = clean(l.note);
        if (!note.isEmpty()) {
            line.setProperty("notes", note);
        }
        line.setProperty("ticket.updated", "true");
        line.setProperty("duo.phone", "true");
        return line;
    }

    private static Result toTable(Connection c, DataLogicReceipts receipts, DataLogicSales sales,
                                  MobileOrderStore.Order o, List<TicketLineInfo> lines,
                                  UserInfo user, UserInfo orderer,
                                  boolean force, Kitchen kitchen) throws SQLException, BasicException {
        String id = o.placeId;
        // A blank or unknown place id gives FAILED rather than WAITING.
        if (id == null || id.isEmpty() || !placeExists(c, id)) {
            return new Result(MobileOrderStore.FAILED,
                    AppLocal.getIntString("ui.phone.noplace", o.placeName), "");
        }

        // When the table has no shared ticket, a new one is created and inserted without taking
        // the row lock, since lock needs an existing sharedtickets row.
        TicketInfo ticket = receipts.getSharedTicket(id);
        if (ticket == null) {
            ticket = new TicketInfo();
            ticket.setPickupId(nextPickup(sales));
            addAll(ticket, lines, o.memo);
            ticket.setUser(user);
            try {
                receipts.insertSharedTicket(id, ticket, ticket.getPickupId());
            } catch (BasicException ex) {
                // A failed insert is reported as a busy table (WAITING), not as a failure. Nothing
                // is printed yet, so the retry prints the lines once.
                return new Result(MobileOrderStore.WAITING,
                        AppLocal.getIntString("ui.phone.tablebusy"), o.placeName);
            }
            // The ticket is saved under the signed-in user. The orderer is set only for printing,
            // so the kitchen slip shows the staff label.
            ticket.setUser(orderer);
            // All lines on this new ticket belong to this order, so the whole ticket goes to the
            // kitchen.
            String err = kitchen == null ? null : kitchen.print(ticket, o.placeName);
            if (err != null) {
                unsend(lines);
            }
            return new Result(MobileOrderStore.DONE, kitchenNote(kitchen, err), o.placeName);
        }

        // For an existing ticket the conditional UPDATE claims the table; if another holder has it
        // the order waits, unless force is set, in which case it goes ahead unlocked and the
        // finally block leaves the other holder's lock alone.
        boolean locked = lock(c, id);
        if (!locked && !force) {
            return new Result(MobileOrderStore.WAITING,
                    AppLocal.getIntString("ui.phone.tablebusy"), o.placeName);
        }
        try {
            // Read again after locking, so the new lines are added to the latest saved ticket and
            // not to the copy read before the lock.
            ticket = receipts.getSharedTicket(id);
            if (ticket == null) {
                return new Result(MobileOrderStore.WAITING,
                        AppLocal.getIntString("ui.phone.tablebusy"), o.placeName);
            }
            Integer pickup = receipts.getPickupId(id);
            ticket.setPickupId(pickup == null ? 0 : pickup);
            ticket.setUser(orderer);
            addAll(ticket, lines, o.memo);
            // Only this order's lines are printed, via the copy ticket from onlyNew, so lines
            // already on the table are not sent to the kitchen again.
            String err = kitchen == null ? null : kitchen.print(onlyNew(ticket, lines), o.placeName);
            if (err != null) {
                unsend(lines);
            }
            ticket.refreshLines();
            // The whole ticket, now with the new lines, is saved back under its stored pickup id.
            receipts.updateRSharedTicket(id, ticket, ticket.getPickupId());
            return new Result(MobileOrderStore.DONE, kitchenNote(kitchen, err), o.placeName);
        } finally {
            if (locked) {
                unlock(c, id);
            }
        }
    }

    private static Result toHeld(DataLogicReceipts receipts, DataLogicSales sales,
                                 MobileOrderStore.Order o, List<TicketLineInfo> lines,
                                 UserInfo user, UserInfo orderer, Kitchen kitchen) throws BasicException {
        TicketInfo ticket = new TicketInfo();
        // The cleaned staff label names the held ticket and is also returned as the Result target.
        String name = AppLocal.getIntString("ui.phone.heldname", clean(o.staff));
        ticket.setProperty("name", name);
        ticket.setUser(orderer);
        ticket.setPickupId(nextPickup(sales));
        addAll(ticket, lines, o.memo);
        String err = kitchen == null ? null : kitchen.print(ticket, name);
        if (err != null) {
            unsend(lines);
        }
        ticket.setUser(user);
        // A fresh random UUID as id makes each held order its own shared ticket.
        receipts.insertSharedTicket(UUID.randomUUID().toString(), ticket, ticket.getPickupId());
        return new Result(MobileOrderStore.DONE, kitchenNote(kitchen, err), name);
    }

    /**
     * Reprints the lines of an order already placed. Returns null after a successful print,
     * otherwise a localized message or the kitchen's error text. In restaurant mode the ticket is
     * the order's table; otherwise heldWith searches the shared tickets for one carrying the
     * order's tagged lines.
     */
    public static String printExisting(Connection c, DataLogicReceipts receipts,
                                       MobileOrderStore.Order o, boolean restaurant,
                                       UserInfo user, Kitchen kitchen) throws SQLException {
        try {
            String id = restaurant ? o.placeId : heldWith(receipts, o.id);
            TicketInfo ticket = (id == null || id.isEmpty()) ? null : receipts.getSharedTicket(id);
            // Checked once before locking so a missing order does not take the lock, then again
            // after locking on the freshly read ticket.
            if (ticket == null || linesOf(ticket, o.id).isEmpty()) {
                return AppLocal.getIntString("ui.custqr.notontable");
            }
            // Unlike toTable there is no force here; a locked ticket just returns the busy
            // message.
            if (!lock(c, id)) {
                return AppLocal.getIntString("ui.phone.tablebusy");
            }
            try {
                ticket = receipts.getSharedTicket(id);
                List<TicketLineInfo> lines = linesOf(ticket, o.id);
                if (lines.isEmpty()) {
                    return AppLocal.getIntString("ui.custqr.notontable");
                }
                Integer pickup = receipts.getPickupId(id);
                ticket.setPickupId(pickup == null ? 0 : pickup);
                ticket.setUser(new UserInfo(user.getId(), clean(o.staff).isEmpty() ? user.getName()
                        : AppLocal.getIntString("ui.phone.orderer", clean(o.staff))));
                unsend(lines);
                String err = kitchen.print(onlyNew(ticket, lines),
                        o.placeName.isEmpty() ? o.target : o.placeName);
                if (err != null) {
                    unsend(lines);
                }
                ticket.refreshLines();
                receipts.updateRSharedTicket(id, ticket, ticket.getPickupId());
                return err;
            } finally {
                unlock(c, id);
            }
        } catch (BasicException ex) {
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    private static List<TicketLineInfo> linesOf(TicketInfo ticket, String id) {
        List<TicketLineInfo> out = new ArrayList<>();
        for (TicketLineInfo l : ticket.getLines()) {
            if (id.equals(l.getProperty(ORDER_KEY))) {
                out.add(l);
            }
        }
        return out;
    }

    /**
     * Loads every shared ticket in turn until one holds a line tagged with this order id, so the
     * cost grows with the number of open tickets; the first match wins and null means none.
     */
    private static String heldWith(DataLogicReceipts receipts, String id) throws BasicException {
        for (SharedTicketInfo s : receipts.getSharedTicketList()) {
            TicketInfo t = receipts.getSharedTicket(s.getId());
            if (t != null && !linesOf(t, id).isEmpty()) {
                return s.getId();
            }
        }
        return null;
    }

    /**
     * The copy carries the user, pickup id, customer and kitchen note so the slip header matches
     * the real ticket; the lines added are the same objects as in the list passed in.
     */
    private static TicketInfo onlyNew(TicketInfo ticket, List<TicketLineInfo> lines) {
        TicketInfo t = new TicketInfo();
        t.setUser(ticket.getUser());
        t.setPickupId(ticket.getPickupId());
        t.setCustomer(ticket.getCustomer());
        t.setProperty("kitchennote", ticket.getProperty("kitchennote", ""));
        for (TicketLineInfo l : lines) {
            t.addLine(l);
        }
        return t;
    }

    /**
     * A cleaned memo is appended to any existing kitchen note with " / ", so "no salt" plus memo
     * "rush" gives "no salt / rush"; a blank memo leaves the note unchanged.
     */
    private static void addAll(TicketInfo ticket, List<TicketLineInfo> lines, String memo) {
        for (TicketLineInfo l : lines) {
            ticket.addLine(l);
        }
        String m = clean(memo);
        if (!m.isEmpty()) {
            String before = ticket.getProperty("kitchennote", "").trim();
            ticket.setProperty("kitchennote", before.isEmpty() ? m : before + " / " + m);
        }
    }

    private static void unsend(List<TicketLineInfo> lines) {
        for (TicketLineInfo l : lines) {
            l.setProperty("ticket.updated", "true");
        }
    }

    /**
     * An empty note when no kitchen is configured; otherwise a success or failure message, the
     * failure one built with the error text.
     */
    private static String kitchenNote(Kitchen kitchen, String err) {
        if (kitchen == null) {
            return "";
        }
        return err == null
                ? AppLocal.getIntString("ui.phone.kitchenok")
                : AppLocal.getIntString("ui.phone.kitchenfail", err);
    }

    static boolean placeExists(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT 1 FROM places WHERE ID = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * True only when exactly one row went from unlocked (LOCKED null or empty) to LOCKED; a row
     * already locked, or no row with that id, gives false.
     */
    static boolean lock(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE sharedtickets SET LOCKED = ? WHERE ID = ? AND (LOCKED IS NULL OR LOCKED = '')")) {
            st.setString(1, LOCKED);
            st.setString(2, id);
            return st.executeUpdate() == 1;
        }
    }

    /**
     * Clears the lock whoever set it, so callers call this only when their own lock call returned
     * true.
     */
    static void unlock(Connection c, String id) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("UPDATE sharedtickets SET LOCKED = NULL WHERE ID = ?")) {
            st.setString(1, id);
            st.executeUpdate();
        }
    }

    /**
     * Replaces angle brackets, ampersands and control characters with spaces, collapses whitespace
     * runs and trims; " a<b\n c " becomes "a b c", and null becomes "".
     */
    static String clean(String s) {
        return s == null ? "" : s.replaceAll("[<>&\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
    }

    static final String LOCKED = "locked";

    static final String ORDER_KEY = "duo.phone.order";
}
