package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.ticket.TicketInfo;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * A coupon: what it is worth, whether it is active, when, how often and
 * from what bill total it may be used, and the numbers it has.
 */
@Slf4j
public final class DuoCoupons {

    /**
     * value and describe test for 1 directly, so PERCENT must stay 1.
     */
    public static final int PERCENT = 1;
    public static final int AMOUNT = 2;

    private DuoCoupons() {
    }

    /** Makes the three coupon tables when they are not there yet. */
    public static void ensureTables(AppView app) {
        // Every statement is tried on each call. Any SQLException is taken to mean the table
        // already exists.
        String[] create = {
                "CREATE TABLE duo_coupons (ID VARCHAR(100) NOT NULL, CODE VARCHAR(60) NOT NULL, "
                        + "NAME VARCHAR(255) NOT NULL, KIND INTEGER NOT NULL, "
                        + "AMOUNT DECIMAL(15,2) NOT NULL, MINTOTAL DECIMAL(15,2), "
                        + "STARTS TIMESTAMP, ENDS TIMESTAMP, MAXUSES INTEGER, "
                        + "ACTIVE INTEGER NOT NULL, PRIMARY KEY (ID))",
                "CREATE TABLE duo_coupon_uses (ID VARCHAR(100) NOT NULL, COUPON VARCHAR(100) NOT NULL, "
                        + "CODE VARCHAR(60), NAME VARCHAR(255), RECEIPT VARCHAR(100), "
                        + "MONEY VARCHAR(100), CUSTOMER VARCHAR(100), "
                        + "DATENEW TIMESTAMP NOT NULL, DISCOUNT DECIMAL(15,2) NOT NULL, "
                        + "PRIMARY KEY (ID))",
                "CREATE TABLE duo_coupon_codes (ID VARCHAR(100) NOT NULL, COUPON VARCHAR(100) NOT NULL, "
                        + "CODE VARCHAR(60) NOT NULL, USED INTEGER NOT NULL, USED_ON TIMESTAMP, "
                        + "RECEIPT VARCHAR(100), CUSTOMER VARCHAR(100), CREATED TIMESTAMP, "
                        + "PRIMARY KEY (ID))"};
        for (String sql : create) {
            try (java.sql.Statement st = DuoDb.connection(app).createStatement()) {
                st.executeUpdate(sql);
            } catch (SQLException ignored) {
                // Already made.
            }
        }
    }

    /** Marks in a found row: the coupon's shared code, or one of its own numbers. */
    static final String MAIN = "MAIN";
    static final String ONE = "ONE";

    /**
     * Find a coupon by what is printed on it — either the shared code or
     * one of the coupon's own numbers.
     *
     * <p>Index 10 holds how often the coupon was used. For the shared code,
     * index 11 is the coupon's id and index 12 how many own numbers it has;
     * for an own number, index 11 is that number's id and index 12 whether
     * it is used. Index 13 is {@code MAIN} or {@code ONE}.</p>
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public static Object[] find(AppView app, String code) throws SQLException {
        ensureTables(app);
        // code must not be null. Matching is case-insensitive on both sides.
        String c = code.trim().toUpperCase(java.util.Locale.ROOT);

        // The shared code first.
        List<Object[]> r = DuoDb.rows(app, 1,
                "SELECT c.ID, c.CODE, c.NAME, c.KIND, c.AMOUNT, c.MINTOTAL, "
                        + "c.STARTS, c.ENDS, c.MAXUSES, c.ACTIVE, "
                        + "(SELECT COUNT(*) FROM duo_coupon_uses u WHERE u.COUPON = c.ID), "
                        + "c.ID, (SELECT COUNT(*) FROM duo_coupon_codes k WHERE k.COUPON = c.ID), "
                        + "'MAIN' FROM duo_coupons c WHERE UPPER(c.CODE) = ?", c);
        // Shared codes win: a string matching both a shared code and an own number returns the
        // coupon.
        if (!r.isEmpty()) {
            return r.get(0);
        }

        // Then the coupon's own numbers.
        r = DuoDb.rows(app, 1,
                "SELECT c.ID, k.CODE, c.NAME, c.KIND, c.AMOUNT, c.MINTOTAL, "
                        + "c.STARTS, c.ENDS, c.MAXUSES, c.ACTIVE, "
                        + "(SELECT COUNT(*) FROM duo_coupon_uses u WHERE u.COUPON = c.ID), "
                        + "k.ID, k.USED, 'ONE' "
                        + "FROM duo_coupon_codes k JOIN duo_coupons c ON c.ID = k.COUPON "
                        + "WHERE UPPER(k.CODE) = ?", c);
        return r.isEmpty() ? null : r.get(0);
    }

    /** Why this coupon can not be used now — null if it can. */
    @SuppressWarnings("checkstyle:MagicNumber")
    public static String problem(Object[] c, double total) {
        if (c == null) {
            return "ui.coupon.notfound";
        }
        // Checks run in a fixed order and the first failing one is reported.
        if (DuoDb.d(c[9]) == 0) {
            return "ui.coupon.inactive";
        }

        // The shared code is refused once the coupon has numbers of its own;
        // each own number is good for one use only.
        if (c.length > 13 && MAIN.equals(DuoDb.s(c[13]).trim())) {
            // Index 12 here is the count of own numbers, so one issued number locks the shared
            // code.
            if (DuoDb.d(c[12]) > 0) {
                return "ui.coupon.needsown";
            }
        } else if (c.length > 13 && ONE.equals(DuoDb.s(c[13]).trim())) {
            // Index 12 here is the number's USED flag.
            if (DuoDb.d(c[12]) != 0) {
                return "ui.coupon.codeused";
            }
        }

        java.time.LocalDate today = java.time.LocalDate.now();
        java.time.LocalDateTime starts = DuoDb.time(c[6]);
        java.time.LocalDateTime ends = DuoDb.time(c[7]);
        // Dates compare by day only. An ENDS time of 10:00 still lets the coupon be used for the
        // rest of that day.
        if (starts != null && today.isBefore(starts.toLocalDate())
                || ends != null && today.isAfter(ends.toLocalDate())) {
            return "ui.coupon.expired";
        }
        // MAXUSES null or 0 means no limit. Uses are counted per coupon, across the shared code
        // and all own numbers.
        if (c[8] != null && DuoDb.d(c[8]) > 0 && DuoDb.d(c[10]) >= DuoDb.d(c[8])) {
            return "ui.coupon.usedup";
        }
        // Leaves 0.004 for rounding: a 9.996 total passes a 10.00 minimum, 9.995 does not.
        if (c[5] != null && DuoDb.d(c[5]) > 0 && total + 0.004 < DuoDb.d(c[5])) {
            return "ui.coupon.mintotal";
        }
        return null;
    }

    /** What this coupon is worth on a bill of this size. */
    @SuppressWarnings("checkstyle:MagicNumber")
    public static double value(Object[] c, double total) {
        double v = DuoDb.d(c[4]);
        // Kind 1 is a percentage capped at 100: 15 on 80 gives 12. Any other kind is a fixed
        // amount: 20 on a 12 bill gives 12 after the cap below.
        double out = DuoDb.d(c[3]) == 1 ? total * Math.min(v, 100) / 100.0 : v;
        // A coupon may not take more than the bill.
        return DuoLoyalty.round(Math.min(total, out));
    }

    public static String describe(Object[] c) {
        return DuoDb.d(c[3]) == 1 ? DuoUi.number(DuoDb.d(c[4])) + "%"
                : DuoUi.money(DuoDb.d(c[4]));
    }

    /** Record that the coupon was used, and mark an own number as used. */
    public static void afterSale(AppView app, TicketInfo ticket) {
        // Only tickets of type 0 record uses. Any other type returns with nothing written.
        if (ticket.getTicketType() != 0) {
            return;
        }
        for (PaymentInfo p : ticket.getPayments()) {
            // Only payments named "coupon" count. Their voucher holds the code as typed.
            if (!"coupon".equals(p.getName())) {
                continue;
            }
            try {
                // The code is looked up again at sale time. An unknown code is still recorded,
                // with empty coupon id and name.
                Object[] c = find(app, DuoDb.s(p.getVoucher()));
                DuoDb.write(app, DuoDb.sql(
                        "INSERT INTO duo_coupon_uses(ID, COUPON, CODE, NAME, RECEIPT, MONEY, "
                                + "CUSTOMER, DATENEW, DISCOUNT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        DuoDb.newId(), c == null ? "" : DuoDb.s(c[0]), DuoDb.s(p.getVoucher()),
                        c == null ? "" : DuoDb.s(c[2]), ticket.getId(), app.getActiveCashIndex(),
                        ticket.getCustomer() == null ? null : ticket.getCustomer().getId(),
                        LocalDateTime.now(), DuoLoyalty.round(p.getTotal())));

                // An own number is marked used with this receipt and customer.
                if (c != null && c.length > 13 && ONE.equals(DuoDb.s(c[13]).trim())) {
                    // For a ONE row index 11 is the number's own id, not the coupon's.
                    DuoDb.write(app, DuoDb.sql(
                            "UPDATE duo_coupon_codes SET USED = 1, USED_ON = ?, RECEIPT = ?, "
                                    + "CUSTOMER = ? WHERE ID = ?",
                            LocalDateTime.now(), ticket.getId(),
                            ticket.getCustomer() == null ? null : ticket.getCustomer().getId(),
                            DuoDb.s(c[11])));
                }
            } catch (SQLException e) {
                // A failure is only logged: the sale stands and the next payment is still handled.
                log.warn("Coupon use not saved: {}", e.getMessage());
            }
        }
    }
}
