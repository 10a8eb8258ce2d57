package com.brivaro.pos.food;

import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Turns a register {@link TicketInfo} into an order on the order board, and
 * deducts or returns stock for lines marked {@code food.batch}.
 */
public final class FoodOrders {

    // Ticket-property keys.
    public static final String TYPE = "food.type";
    public static final String PHONE = "food.phone";
    public static final String ADDRESS = "food.address";

    private FoodOrders() {
    }

    /** The order type of a ticket; dinein when there is no ticket. */
    public static String typeOf(TicketInfo ticket) {
        // Whatever property value the ticket holds passes through FoodDb.type, so raw values are
        // never returned directly.
        return ticket == null ? "dinein" : FoodDb.type(ticket.getProperty(TYPE));
    }

    public static void setType(TicketInfo ticket, String type) {
        if (ticket == null) {
            return;
        }
        // Dine-in is kept as the absence of the key, so tickets never changed from dine-in carry
        // no type property.
        if ("dinein".equals(type)) {
            ticket.getProperties().remove(TYPE);
        } else {
            ticket.setProperty(TYPE, FoodDb.type(type));
        }
    }

    /** Lines rendered as "name xqty (summary)", joined with "; ". */
    public static String itemsText(TicketInfo ticket) {
        StringBuilder b = new StringBuilder();
        for (TicketLineInfo line : ticket.getLines()) {
            if (b.length() > 0) {
                b.append("; ");
            }
            String name = line.getProperty("product.basename", line.getProperty("product.name", ""));
            b.append(name);
            double qty = line.getMultiply();
            // Whole amounts drop the decimals and fractions keep three: 2.0 gives "x2", 0.5 gives
            // "x0.500". Locale.ROOT keeps "." as the separator.
            b.append(" x").append(qty == Math.rint(qty) ? String.valueOf((long) qty) : String.format(java.util.Locale.ROOT, "%.3f", qty));
            String summary = line.getProperty("food.summary", "");
            if (!summary.isEmpty()) {
                b.append(" (").append(summary).append(')');
            }
        }
        return b.toString();
    }

    /** The board order mirroring a ticket : phone and address fall back to the customer's. */
    public static FoodDb.Order toOrder(TicketInfo ticket, Object place, boolean paid) {
        FoodDb.Order o = new FoodDb.Order();
        o.id = ticket.getId();
        // A ticket number of zero or below means none was assigned yet and is stored as null.
        o.ticketNo = ticket.getTicketId() > 0 ? ticket.getTicketId() : null;
        o.type = typeOf(ticket);
        o.place = place == null ? "" : String.valueOf(place);
        o.customer = ticket.getCustomer() == null ? "" : ticket.getCustomer().getName();
        o.phone = ticket.getProperty(PHONE,
                ticket.getCustomer() == null || ticket.getCustomer().getPhone1() == null ? "" : ticket.getCustomer().getPhone1());
        o.address = ticket.getProperty(ADDRESS,
                ticket.getCustomer() == null || ticket.getCustomer().getAddress() == null ? "" : ticket.getCustomer().getAddress());
        o.total = ticket.getTotal();
        o.items = itemsText(ticket);
        o.memo = ticket.getProperty("kitchennote", "");
        o.paid = paid;
        return o;
    }

    /** Saves the order to the board as unpaid, without touching stock. */
    public static void submit(Connection c, TicketInfo ticket, Object place) throws SQLException {
        // Shared with afterSale through toOrder, so both paths build the same order fields.
        FoodDb.saveOrder(c, toOrder(ticket, place, false));
    }

    /**
     * After a sale (ticket type 0) or any other ticket type : a sale stores the
     * paid order on the board and deducts batch-tracked lines; other types give
     * the absolute line amounts back.
     */
    public static void afterSale(Connection c, TicketInfo ticket, Object place) throws SQLException {
        boolean sale = ticket.getTicketType() == 0;
        // A dine-in ticket only goes to the board when it was already submitted there.
        if (sale && (!"dinein".equals(typeOf(ticket)) || FoodDb.order(c, ticket.getId()) != null)) {
            // Takeaway and delivery sales are always saved as paid, while dine-in sales only
            // overwrite an existing board order.
            FoodDb.saveOrder(c, toOrder(ticket, place, true));
        }
        for (TicketLineInfo line : ticket.getLines()) {
            // Lines without a product, or whose food.batch is anything but exactly "true", never
            // change stock.
            if (line.getProductID() == null || !"true".equals(line.getProperty("food.batch"))) {
                continue;
            }
            if (sale) {
                FoodDb.deduct(c, line.getProductID(), line.getMultiply());
            } else {
                // A refund line with quantity -2 puts back 2, because the amount is made absolute
                // before giving it back.
                FoodDb.giveBack(c, line.getProductID(), Math.abs(line.getMultiply()));
            }
        }
    }
}
