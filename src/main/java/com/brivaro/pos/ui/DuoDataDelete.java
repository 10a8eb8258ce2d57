package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.awt.Component;
import java.awt.Font;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import lombok.extern.slf4j.Slf4j;

/**
 * Removes receipts - a whole period, everything, or a list of ids - from the
 * database. Child rows are deleted before the receipts, and the period
 * deletion runs only after the user confirms in a dialog.
 */
@Slf4j
public final class DuoDataDelete {

    /**
     * Parses and prints the ISO yyyy-MM-dd form, so typed dates must use that layout.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    /** Bounds used for "everything". */
    private static final LocalDateTime FIRST = LocalDateTime.of(1900, 1, 1, 0, 0);
    /**
     * Used as an exclusive upper bound, so receipts dated at or after this instant are neither
     * counted nor deleted.
     */
    private static final LocalDateTime LAST = LocalDateTime.of(2999, 1, 1, 0, 0);

    private DuoDataDelete() {
    }

    /** Only roles "0" and "3" may delete sales history. */
    public static boolean allowed(AppView app) {
        // The role is compared as a string, so a numeric role value would never match.
        String role = app.getAppUserView().getUser().getRole();
        return "0".equals(role) || "3".equals(role);
    }

    /** Deletes every receipt ever recorded, after showing how many. */
    public static void deleteAll(Component owner, AppView app) {
        // Goes through the same role check, count and typed confirmation as a period deletion.
        run(owner, app, FIRST, LAST, DuoUi.t("ui.del.all"));
    }

    /** Deletes the receipts dated inside {@code fromText..toText} inclusive. */
    public static void deletePeriod(Component owner, AppView app, String fromText, String toText) {
        LocalDate from;
        LocalDate to;
        // A null text fails on trim() with a RuntimeException and ends up on the same "bad date"
        // message as a parse failure.
        try {
            from = LocalDate.parse(fromText.trim(), DAY);
            to = LocalDate.parse(toText.trim(), DAY);
        } catch (RuntimeException ex) {
            DuoUi.error(owner, DuoUi.t("ui.del.baddate"));
            return;
        }
        if (to.isBefore(from)) {
            DuoUi.error(owner, DuoUi.t("ui.del.baddate"));
            return;
        }
        // The end is made exclusive by adding a day, so the whole last day is included: a one-day
        // range becomes [day 00:00, next day 00:00).
        run(owner, app, from.atStartOfDay(), to.plusDays(1).atStartOfDay(),
                from.format(DAY) + "  ~  " + to.format(DAY));
    }

    private static void run(Component owner, AppView app, LocalDateTime from,
                            LocalDateTime to, String what) {
        if (!allowed(app)) {
            DuoUi.error(owner, DuoUi.t("ui.del.notallowed"));
            return;
        }

        double sales;
        double lines;
        try {
            // Both counts are taken before anything is deleted, and the final "done" message
            // reports this count, not the rows actually removed.
            sales = DuoDb.number(app, "SELECT COUNT(*) FROM receipts "
                    + "WHERE DATENEW >= ? AND DATENEW < ?", from, to);
            lines = DuoDb.number(app, "SELECT COUNT(*) FROM ticketlines "
                    + "WHERE TICKET IN (SELECT ID FROM receipts "
                    + "WHERE DATENEW >= ? AND DATENEW < ?)", from, to);
        } catch (SQLException ex) {
            DuoUi.error(owner, ex.getMessage());
            return;
        }
        // Nothing in range means no dialog opens at all.
        if (sales == 0) {
            DuoUi.error(owner, DuoUi.t("ui.del.none"));
            return;
        }

        // The label is HTML, so the heading text is escaped before it is inserted.
        JLabel info = new JLabel("<html><div style='width:420px'><b>" + escape(what) + "</b><br><br>"
                + MessageFormat.format(DuoUi.t("ui.del.count"), DuoUi.number(sales),
                        DuoUi.number(lines))
                + "<br><br><span style='color:#B91C1C'>"
                + DuoUi.t("ui.del.warn") + "</span></div></html>",
                DuoIcons.get("TriangleAlert", 20, DuoTheme.DANGER), SwingConstants.LEFT);
        info.setIconTextGap(12);
        info.setFont(DuoTheme.font(Font.PLAIN, 14));

        /* Deleting rows cannot be undone, so the confirmation word must be
           typed first. */
        JTextField word = new JTextField();
        word.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.del.word"));

        JPanel body = DuoUi.form(null, info, MessageFormat.format(
                DuoUi.t("ui.del.typeword"), DuoUi.t("ui.del.word")), word);

        DuoUi.Dialog d = new DuoUi.Dialog(owner, DuoUi.t("ui.del.title"), body, 540);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.del.go"), () -> {
            if (!DuoUi.t("ui.del.word").equalsIgnoreCase(word.getText().trim())) {
                DuoUi.error(d, DuoUi.t("ui.del.wrongword"));
                return false;
            }
            /* Re-check the role at the last moment. */
            if (!allowed(app)) {
                DuoUi.error(d, DuoUi.t("ui.del.notallowed"));
                return false;
            }
            try {
                // The role is checked again here because time may pass between opening the dialog
                // and confirming it.
                remove(app, from, to);
            } catch (SQLException ex) {
                DuoUi.error(d, ex.getMessage());
                return false;
            }
            return true;
        });
        if (d.open()) {
            JOptionPane.showMessageDialog(owner,
                    MessageFormat.format(DuoUi.t("ui.del.done"), DuoUi.number(sales)));
        }
    }

    private static String escape(String s) {
        // "&" must be replaced first, or the "&" of the inserted "&lt;" would be escaped again.
        // Example: "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /* REMOVAL                                                        */

    /**
     * Removes the receipts with the given ids, without asking.
     */
    public static void removeReceipts(AppView app, List<String> ids) throws SQLException {
        /* Chunked to keep the number of bound parameters per statement small. */
        for (int i = 0; i < ids.size(); i += 200) {
            // 450 ids run as chunks of 200, 200 and 50. An empty list runs no statement at all.
            List<String> part = ids.subList(i, Math.min(ids.size(), i + 200));
            String in = "(" + String.join(", ", Collections.nCopies(part.size(), "?")) + ")";
            Object[] p = part.toArray();

            /* Who owes what: tickets carry the customer, and the open-debt
               balance has to come back off with the receipt. */
            List<DuoDb.Statement> debts = debtsBack(app, in, p);

            /* Refund tickets of this chunk keep the number of their original
               sale in STATUS. */
            List<Object[]> refunded = DuoDb.rows(app, 0,
                    "SELECT STATUS FROM tickets WHERE TICKETTYPE = 1 AND ID IN " + in, p);

            /* Loyalty point rows of these receipts go too. */
            try {
                // Points and refund rows are written separately from the main batch. Their failure
                // is only logged and does not stop the receipts from being removed.
                DuoLoyalty.ensureTables(app);
                DuoDb.write(app, DuoDb.sql("DELETE FROM duo_points WHERE RECEIPT IN " + in, p));
            } catch (SQLException ex) {
                log.warn("Points records not removed: {}", ex.getMessage());
            }
            /* The refund markers go with the sale they point at. */
            try {
                DuoDb.write(app, DuoDb.sql("DELETE FROM duo_refunds WHERE ID IN " + in, p));
            } catch (SQLException ex) {
                log.debug("No refund records to remove: {}", ex.getMessage());
            }

            List<DuoDb.Statement> st = new ArrayList<>();
            /* Child rows first, then the receipts. */
            st.add(DuoDb.sql("DELETE FROM payments WHERE RECEIPT IN " + in, p));
            st.add(DuoDb.sql("DELETE FROM taxlines WHERE RECEIPT IN " + in, p));
            st.add(DuoDb.sql("DELETE FROM ticketlines WHERE TICKET IN " + in, p));
            st.add(DuoDb.sql("DELETE FROM tickets WHERE ID IN " + in, p));
            st.add(DuoDb.sql("DELETE FROM receipts WHERE ID IN " + in, p));
            /* Take the debt of these receipts back off the customer balance. */
            st.addAll(debts);

            DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));

            /* Reset an original sale's status once no refund ticket points
               at it any more. */
            for (Object[] r : refunded) {
                // STATUS arrives as a number and is cast to int. A value of 0 or less means no
                // original sale, and the row is skipped.
                int sale = (int) DuoDb.d(r[0]);
                // Runs after the batch, so refund tickets deleted in this chunk no longer count.
                // An original sale is reset only when no refund is left pointing at it.
                if (sale > 0
                        && DuoDb.number(app, "SELECT COUNT(*) FROM tickets "
                                + "WHERE TICKETTYPE = 1 AND STATUS = ?", sale) == 0) {
                    DuoDb.write(app, DuoDb.sql(
                            "UPDATE tickets SET STATUS = 0 WHERE TICKETTYPE = 0 AND TICKETID = ?", sale));
                }
            }
        }
    }

    private static void remove(AppView app, LocalDateTime from, LocalDateTime to)
            throws SQLException {
        /* Receipts of the period, selected inside each statement; the
           receipts themselves are deleted last. */
        String in = "(SELECT ID FROM receipts WHERE DATENEW >= ? AND DATENEW < ?)";

        try {
            DuoLoyalty.ensureTables(app);
            DuoDb.write(app, DuoDb.sql("DELETE FROM duo_points WHERE RECEIPT IN " + in, from, to));
        } catch (SQLException ex) {
            log.warn("Points records not removed: {}", ex.getMessage());
        }
        try {
            // Refund rows are matched by their own DATENEW here, not by receipt id as in
            // removeReceipts.
            DuoDb.write(app, DuoDb.sql(
                    "DELETE FROM duo_refunds WHERE DATENEW >= ? AND DATENEW < ?", from, to));
        } catch (SQLException ex) {
            log.debug("No refund records to remove: {}", ex.getMessage());
        }

        /* Who owes what, read before the receipts and their payments go. */
        List<DuoDb.Statement> debts = debtsBack(app, in, from, to);

        List<DuoDb.Statement> st = new ArrayList<>();
        st.add(DuoDb.sql("DELETE FROM payments WHERE RECEIPT IN " + in, from, to));
        st.add(DuoDb.sql("DELETE FROM taxlines WHERE RECEIPT IN " + in, from, to));
        st.add(DuoDb.sql("DELETE FROM ticketlines WHERE TICKET IN " + in, from, to));
        st.add(DuoDb.sql("DELETE FROM tickets WHERE ID IN " + in, from, to));
        st.add(DuoDb.sql("DELETE FROM receipts WHERE DATENEW >= ? AND DATENEW < ?", from, to));
        /* Take the debt of these receipts back off the customer balance. */
        st.addAll(debts);

        DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
    }

    /**
     * The updates that take the debt of the receipts {@code in} selects back off their customers'
     * balances. They are read before the receipts and their payments go.
     */
    private static List<DuoDb.Statement> debtsBack(AppView app, String in, Object... params)
            throws SQLException {
        List<DuoDb.Statement> back = new ArrayList<>();
        for (Object[] d : DuoDb.rows(app, 0, "SELECT t.CUSTOMER, SUM(p.TOTAL) "
                + "FROM payments p JOIN tickets t ON t.ID = p.RECEIPT "
                + "WHERE p.RECEIPT IN " + in + " AND p.PAYMENT IN ('debt', 'debtpaid') "
                + "AND t.CUSTOMER IS NOT NULL "
                + "GROUP BY t.CUSTOMER", params)) {
            double owed = DuoDb.d(d[1]);
            // Sums within 0.0001 of zero are treated as no debt and leave the balance
            // untouched.
            if (Math.abs(owed) > 0.0001) {
                // COALESCE lets a customer with a null balance still be reduced from 0.
                back.add(DuoDb.sql("UPDATE customers SET CURDEBT = COALESCE(CURDEBT, 0) - ? WHERE ID = ?",
                        owed, DuoDb.s(d[0])));
            }
        }
        return back;
    }
}
