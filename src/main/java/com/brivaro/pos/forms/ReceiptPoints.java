package com.brivaro.pos.forms;

import com.brivaro.pos.ticket.TicketInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;

/**
 * Customer loyalty points balance for receipts.
 *
 * <p>Returns an empty string when the "points" feature is off or the sale
 * has no customer, so a normal receipt is unchanged.
 */
public final class ReceiptPoints {

    private final DataLogicSystem dl;

    public ReceiptPoints(DataLogicSystem dl) {
        this.dl = dl;
    }

    /** The formatted balance for the receipt's customer, or {@code ""} when the feature is off or nothing to show. */
    public String of(Object ticket) {
        // The cheap checks run before the feature flag and the database call. A null customer
        // yields an empty string.
        if (!(ticket instanceof TicketInfo) || ((TicketInfo) ticket).getCustomer() == null || dl == null) {
            return "";
        }
        if (!DuoFeatures.on("points")) {
            return "";
        }
        Connection c = dl.duoConnection();
        if (c == null) {
            return "";
        }
        // COALESCE always returns one row, 0 when the customer has no points rows. text(0) then
        // yields "".
        try (PreparedStatement st = c.prepareStatement(
                "SELECT COALESCE(SUM(POINTS), 0) FROM duo_points WHERE CUSTOMER = ?")) {
            st.setString(1, ((TicketInfo) ticket).getCustomer().getId());
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? ReceiptPoints.text(rs.getDouble(1)) : "";
            }
        } catch (Exception e) {
            return ""; // a failed lookup prints nothing
        }
    }

    /** Formats a balance for the receipt: empty below 0.005, e.g. "1,234 P" otherwise. */
    static String text(double points) {
        // Balances under 0.005 print nothing. For example, 1234.5 prints "1,234.5 P" with
        // default-locale separators.
        if (points < 0.005) {
            return "";
        }
        DecimalFormat f = new DecimalFormat("#,##0.##");
        return f.format(points) + " P";
    }
}
