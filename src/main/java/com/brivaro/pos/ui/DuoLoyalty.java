package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.extern.slf4j.Slf4j;

/**
 * Points and vouchers.
 */
@Slf4j
public final class DuoLoyalty {

    /** The product category that marks a thing as a voucher rather than a sale. */
    public static final String CATEGORY = "DUOVOUCHER";

    private DuoLoyalty() { }

    /**
     * Creates the points table if this database does not have it yet.
     */
    public static void ensureTables(AppView app) {
        // Errors are swallowed. If the table is then missing, points() logs the failure and
        // reports 0.
        try {
            DuoSchema.tables(DuoDb.connection(app),
                    "CREATE TABLE duo_points (ID VARCHAR(100) NOT NULL, "
                    + "CUSTOMER VARCHAR(100) NOT NULL, RECEIPT VARCHAR(100), "
                    + "DATENEW TIMESTAMP NOT NULL, POINTS DECIMAL(15,2) NOT NULL, "
                    + "NOTE VARCHAR(255), PRIMARY KEY (ID))");
        } catch (SQLException e) {
            // ignored
        }
    }

    /**
     * One flag for the whole process, guarded by the synchronized method below. It stays false
     * after a failure, so the next call tries again.
     */
    private static boolean voucherColumns;

    /**
     * Adds the issue, expiry, use, product and batch columns to the vouchers
     * table. Only marked as done once the columns were added without error.
     */
    public static synchronized void ensureVoucherColumns(AppView app) {
        if (voucherColumns) return;
        try {
            DuoSchema.columns(DuoDb.connection(app), "vouchers",
                    "ISSUED_ON TIMESTAMP",
                    "EXPIRES_ON TIMESTAMP",
                    "USED_ON TIMESTAMP",
                    "PRODUCT VARCHAR(100)",
                    "BATCH VARCHAR(100)");
        } catch (SQLException e) {
            return;
        }
        voucherColumns = true;
    }

    /** Makes sure the voucher category exists. */
    public static void ensureCategory(AppView app) {
        try {
            if (DuoDb.number(app,
                    "SELECT COUNT(*) FROM categories WHERE ID = ?", CATEGORY) == 0) {
                DuoDb.write(app, DuoDb.sql(
                        "INSERT INTO categories(ID, NAME) VALUES (?, ?)",
                        CATEGORY, DuoUi.t("ui.voucher.category")));
            }
        } catch (SQLException e) {
            log.warn("Voucher category not made: {}", e.getMessage());
        }
    }

    /** The points a customer has to spend. */
    public static double points(AppView app, String customerId) {
        // A sale without a customer has no points and needs no query.
        if (customerId == null) return 0.0;
        ensureTables(app);
        try {
            // COALESCE gives 0 rather than NULL for a customer with no rows.
            return DuoDb.number(app,
                    "SELECT COALESCE(SUM(POINTS), 0) FROM duo_points WHERE CUSTOMER = ?",
                    customerId);
        } catch (SQLException e) {
            log.warn("Points not read: {}", e.getMessage());
            return 0.0;
        }
    }

    /**
     * Looks a voucher up by its number.
     *
     * @return the amount, the name of the customer it was issued to, its
     *         status and its expiry - or null when it does not exist or
     *         cannot be read.
     */
    public static Object[] voucher(AppView app, String number) {
        try {
            ensureVoucherColumns(app);
            List<Object[]> r = DuoDb.rows(app, 1,
                    "SELECT v.AMOUNT, c.NAME, v.STATUS, v.EXPIRES_ON "
                    + "FROM vouchers v LEFT JOIN customers c ON c.ID = v.CUSTOMER "
                    + "WHERE v.VOUCHER_NUMBER = ?",
                    number.trim());
            return r.isEmpty() ? null : r.get(0);
        } catch (SQLException e) {
            log.warn("Voucher not read: {}", e.getMessage());
            return null;
        }
    }

    /** True when a ticket line is for a voucher rather than something sold. */
    public static boolean isVoucher(TicketLineInfo line) {
        return CATEGORY.equals(line.getProperty("product.categoryid"));
    }

    /** What a ticket charged for vouchers. It earns no points. */
    public static double voucherSales(TicketInfo ticket) {
        double sum = 0.0;
        for (TicketLineInfo l : ticket.getLines()) {
            if (isVoucher(l)) sum += l.getValue();
        }
        return sum;
    }

    /**
     * A number for a new voucher: "GV" and ten random digits, not yet used
     * by another voucher.
     */
    public static String newNumber(AppView app) {
        // SecureRandom keeps new numbers hard to predict. Ten digits give 10^10 possible numbers.
        Random r = new SecureRandom();
        for (int tries = 0; tries < 50; tries++) {
            StringBuilder sb = new StringBuilder("GV");
            for (int i = 0; i < 10; i++) sb.append(r.nextInt(10));
            try {
                if (DuoDb.number(app,
                        "SELECT COUNT(*) FROM vouchers WHERE VOUCHER_NUMBER = ?",
                        sb.toString()) == 0) {
                    return sb.toString();
                }
            } catch (SQLException e) {
                // If the check cannot run, the candidate is returned unchecked.
                return sb.toString();
            }
        }
        // After 50 clashes the number becomes "GV" plus the clock in milliseconds, which has a
        // different length.
        return "GV" + System.currentTimeMillis();
    }

    /**
     * What a finished sale owes the loyalty tables.
     *
     * More than one of a voucher means that many separate vouchers and
     * numbers, so each can be spent on its own.
     *
     * @return the numbers of the vouchers made
     */
    public static List<String> afterSale(AppView app, TicketInfo ticket) {
        List<String> made = new ArrayList<>();
        // Tickets of any type other than 0 make no vouchers and no points.
        if (ticket.getTicketType() != 0) return made;

        String customer = ticket.getCustomer() == null ? null : ticket.getCustomer().getId();

        try {
            List<DuoDb.Statement> st = new ArrayList<>();

            ensureVoucherColumns(app);
            for (TicketLineInfo l : ticket.getLines()) {
                // Lines with zero or negative quantity make no voucher.
                if (!isVoucher(l) || l.getMultiply() <= 0) continue;

                // Quantities are rounded: 2.6 makes 3 vouchers and 0.4 makes none.
                int units = (int) Math.round(l.getMultiply());
                for (int i = 0; i < units; i++) {
                    String ref = l.getProperty("product.reference", "").trim();
                    // The product reference is used as the number only for a single voucher whose
                    // reference is not blank, not already used in this sale and not already in the
                    // table. Otherwise a random number is drawn.
                    String number = units == 1 && !ref.isEmpty()
                            && !made.contains(ref)
                            && DuoDb.number(app,
                            "SELECT COUNT(*) FROM vouchers WHERE VOUCHER_NUMBER = ?",
                            ref) == 0
                            ? ref : newNumber(app);

                    // Statements are only collected here; nothing is written until the single
                    // write at the end.
                    st.add(DuoDb.sql(
                            "INSERT INTO vouchers(ID, VOUCHER_NUMBER, CUSTOMER, AMOUNT, STATUS, PRODUCT, ISSUED_ON) "
                            + "VALUES (?, ?, ?, ?, 'A', ?, ?)",
                            DuoDb.newId(), number, customer,
                            round(l.getPriceTax()), l.getProductID(),
                            LocalDateTime.now()));
                    made.add(number);
                }
            }

            if (customer != null) {
                ensureTables(app);

                // Points, coupon and free payments do not count as having paid.
                double paid = 0.0;
                double used = 0.0;
                for (PaymentInfo p : ticket.getPayments()) {
                    if ("points".equals(p.getName())) {
                        used += p.getApplied();
                    } else if ("coupon".equals(p.getName()) || "free".equals(p.getName())) {
                        // not counted as paid
                    } else {
                        paid += p.getApplied();
                    }
                }

                double pointValue = DuoSettings.number(app, "points.value", 1);
                // A zero or negative point value falls back to 1 so the division below cannot
                // fail.
                if (pointValue <= 0) pointValue = 1;

                if (used > 0) {
                    st.add(DuoDb.sql(
                            "INSERT INTO duo_points(ID, CUSTOMER, RECEIPT, DATENEW, POINTS, NOTE) VALUES (?, ?, ?, ?, ?, ?)",
                            DuoDb.newId(), customer, ticket.getId(), LocalDateTime.now(),
                            -round(used / pointValue), "use"));
                }

                if (DuoSettings.flag(app, "points.earn", false)) {
                    // Capping at the total keeps overpayment from earning points, and voucher
                    // sales earn none. For example, paid 60, total 50 and vouchers 20 give a base
                    // of 30; at a rate of 10 that earns 3.00 points.
                    double base = Math.min(paid, ticket.getTotal()) - voucherSales(ticket);
                    // The rate is a percentage of what was paid.
                    double earned = round(Math.max(0, base)
                            * DuoSettings.number(app, "points.rate", 0) / 100.0);
                    if (earned > 0) {
                        st.add(DuoDb.sql(
                                "INSERT INTO duo_points(ID, CUSTOMER, RECEIPT, DATENEW, POINTS, NOTE) VALUES (?, ?, ?, ?, ?, ?)",
                                DuoDb.newId(), customer, ticket.getId(), LocalDateTime.now(),
                                earned, "earn"));
                    }
                }
            }

            if (!st.isEmpty()) {
                DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
            }
        } catch (SQLException e) {
            log.warn("Points / vouchers not saved: {}", e.getMessage());
            DuoUi.error(null, e.getMessage());
            made.clear();
        }
        return made;
    }

    /**
     * Rounds to two decimals. For example, 12.3456 becomes 12.35.
     */
    static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
