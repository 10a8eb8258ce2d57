package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.arca.ArcaInvoicing;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.payment.PaymentInfoTicket;
import com.brivaro.pos.sales.DuoReceiptPreview;
import com.brivaro.pos.sales.TaxesLogic;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The refund dialog.
 * <p>
 * Load the sale, pick what goes back (and in what quantity), say why and how
 * the money went back, and save. The refund is stored as an ordinary ticket
 * (type 1, status = original ticket id, negative quantities, payment = the
 * returned amount). Reason, staff member, notes and the refunded products are
 * additionally recorded in the table duo_refunds.
 */
public final class DuoRefundDialog {

    private static final Logger log = LoggerFactory.getLogger(DuoRefundDialog.class);

    /** Payment methods the money goes back by: stored payment name and label key. */
    static final String[][] METHODS = {
        {"cashrefund", "ui.pay.cash"},
        {"ccard", "ui.pay.card"},
        {"bank", "ui.pay.bank"},
        {"easypay", "ui.pay.easypay"}
    };

    /** Preset return reasons (free text is allowed too). */
    static final String[] REASONS = {"ui.refund.reason.change",
                                     "ui.refund.reason.defect",
                                     "ui.refund.reason.wrong",
                                     "ui.refund.reason.price",
                                     "ui.refund.reason.other"};

    private final AppView app;
    private final Component parent;

    // form fields
    private final JTextField number = new JTextField();      // automatic!
    private final JTextField date = new JTextField();        // picker
    private final JTextField sale = new JTextField();
    private final JTextField customer = new JTextField();    // read-only, from the sale
    private final JPanel lines = new JPanel();               // the returned positions
    private final JLabel amountLabel = new JLabel();
    private final JComboBox<String> reason = new JComboBox<>();
    private final JComboBox<String> method = new JComboBox<>();
    private final JTextField staff = new JTextField();       // read-only, from the session
    private final JTextArea notes = new JTextArea(3, 20);

    // state
    private TicketInfo original;                             // the loaded sale
    private final List<JSpinner> quantities = new ArrayList<>();
    private double amount;
    private boolean saved;

    private DuoRefundDialog(Component parent, AppView app) {
        this.parent = parent;
        this.app = app;
    }

    /**
     * @return whether a return was recorded
     */
    public static boolean open(Component parent, AppView app, int saleNumber) {
        // refunds require the refund permission
        if (!app.getAppUserView().getUser().hasPermission("sales.RefundTicket")) {
            DuoUi.error(parent, DuoUi.t("ui.sales.nopermission"));
            return false;
        }
        return new DuoRefundDialog(parent, app).show(saleNumber);
    }

    private DataLogicSales dlSales() {
        return (DataLogicSales) app.getBean("com.brivaro.pos.forms.DataLogicSales");
    }

    private boolean show(int saleNumber) {
        number.setText(DuoUi.t("ui.refund.numberauto"));
        number.setEditable(false);
        date.setText(LocalDate.now().toString());
        DuoUi.datePicker(date);
        // the sale number plus lookup button
        sale.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.refund.saleno"));
        JButton find = DuoUi.secondary(DuoUi.t("ui.refund.load"), "Search");
        find.addActionListener(e -> loadSale());
        sale.addActionListener(e -> loadSale());
        JPanel saleRow = new JPanel(new BorderLayout(8, 0));
        saleRow.setOpaque(false);
        saleRow.add(sale, BorderLayout.CENTER);
        saleRow.add(find, BorderLayout.EAST);
        // prefilled from the sale, never keyed by hand
        customer.setEditable(false);

        for (String r : REASONS) {
            reason.addItem(DuoUi.t(r));
        }
        // An editable combo allows a freehand reason, so the saved text may not match any preset.
        reason.setEditable(true); // a freehand reason goes too

        for (String[] m : METHODS) {
            method.addItem(DuoUi.t(m[1]));
        }

        // the session user processes the return — displayed, not asked
        staff.setText(app.getAppUserView().getUser().getName());
        staff.setEditable(false);

        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        JScrollPane notesScroll = new JScrollPane(notes);
        notesScroll.setPreferredSize(new java.awt.Dimension(100, 70));

        lines.setLayout(new BoxLayout(lines, BoxLayout.Y_AXIS));
        lines.setOpaque(false);
        JScrollPane linesScroll = new JScrollPane(lines,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        linesScroll.setBorder(BorderFactory.createLineBorder(DuoTheme.LINE));
        linesScroll.getViewport().setBackground(java.awt.Color.WHITE);
        linesScroll.setPreferredSize(new java.awt.Dimension(100, 170));

        amountLabel.setFont(DuoTheme.font(Font.BOLD, 20f));
        amountLabel.setForeground(DuoTheme.DANGER);

        // Builds the "load a sale first" hint and the zero amount before any sale is chosen.
        showLines();

        JPanel body = DuoUi.form(null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.t("ui.refund.number"), number),
                        DuoUi.form(DuoUi.t("ui.refund.date") + " *", date)),
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.t("ui.refund.sale") + " *", saleRow),
                        DuoUi.form(DuoUi.t("ui.customer"), customer)),
                DuoUi.t("ui.refund.items") + " *", linesScroll,
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.t("ui.refund.amount"), amountLabel),
                        DuoUi.form(DuoUi.t("ui.refund.method") + " *", method)),
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.t("ui.refund.reason"), reason),
                        DuoUi.form(DuoUi.t("ui.refund.staff"), staff)),
                DuoUi.t("ui.refund.notes"), notesScroll);

        DuoUi.Dialog d = new DuoUi.Dialog(parent, DuoUi.t("ui.refund.title"), body, 680);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.refund.save"), this::save);

        // A positive number preloads the sale before the dialog opens, so its lines are visible at
        // once. Zero or a negative number starts empty.
        if (saleNumber > 0) {
            sale.setText(String.valueOf(saleNumber));
            loadSale(); // a sale can be handed in directly
        }
        d.open();
        return saved;
    }

    /** Loads the sale number entered; accepts it only if it exists and is
     *  not already refunded. */
    private void loadSale() {
        // The previous sale is cleared first, so any failed lookup leaves no sale loaded and save
        // refuses to proceed.
        original = null;
        int no;
        try {
            // Accepts "#123" as well as "123". Empty or non-numeric input shows an error and
            // resets the lines.
            no = Integer.parseInt(sale.getText().trim().replace("#", ""));
        } catch (NumberFormatException e) {
            DuoUi.error(parent, DuoUi.t("ui.refund.badsale"));
            showLines();
            return;
        }
        try {
            TicketInfo t = dlSales().loadTicket(0, no); // 0 = normal sale ticket
            if (t == null) {
                DuoUi.error(parent, DuoUi.t("message.notexiststicket"));
            } else if (t.getTicketStatus() > 0) {
                // a sale can be refunded only once
                DuoUi.error(parent, DuoUi.t("message.ticketrefunded"));
            } else {
                original = t;
            }
        } catch (BasicException e) {
            DuoUi.error(parent, DuoUi.t("message.cannotloadticket") + "\n" + e.getMessage());
        }
        // Shows the walk-in label both when no sale is loaded and when the sale has no customer.
        customer.setText(original != null && original.getCustomer() != null
                ? original.getCustomer().getName()
                : DuoUi.t("ui.walkin"));
        showLines();
    }

    /** The positions to return: exactly the sale lines, each returnable up to
     *  its quantity in the sale. */
    private void showLines() {
        lines.removeAll();
        // Spinners are cleared together with the rows so that spinner indices keep matching the
        // sale line indices.
        quantities.clear();
        if (original == null) {
            JLabel hint = new JLabel(DuoUi.t("ui.refund.loadfirst"), SwingConstants.CENTER);
            hint.setForeground(DuoTheme.MUTED);
            hint.setBorder(BorderFactory.createEmptyBorder(30, 10, 30, 10));
            hint.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            lines.add(hint);
        } else {
            // column header
            lines.add(row(DuoUi.t("ui.product"), DuoUi.t("ui.refund.sold"), DuoUi.t("ui.refund.back"), true));
            for (int i = 0; i < original.getLinesCount(); i++) {
                TicketLineInfo l = original.getLine(i);
                double sold = l.getMultiply();
                // The spinner starts at the full sold quantity, so by default the whole sale goes
                // back. It can be lowered to zero but never raised above what was sold.
                JSpinner q = new JSpinner(new SpinnerNumberModel(sold, 0.0, Math.max(sold, 0.0), 1.0));
                q.setPreferredSize(new java.awt.Dimension(80, 32));
                q.addChangeListener(e -> recount());
                quantities.add(q);
                JPanel r = row(l.getProductName() + "   " + DuoUi.money(l.getPriceTax()),
                        DuoUi.number(sold), null, false);
                JPanel qHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                qHolder.setOpaque(false);
                qHolder.add(q);
                r.add(qHolder, BorderLayout.EAST);
                lines.add(r);
            }
        }
        lines.revalidate();
        lines.repaint();
        // Recomputes after every rebuild, so the amount matches the default full quantities. With
        // no sale the amount is 0.
        recount();
    }

    /** One line of the overview — name and sold quantity in the middle,
     *  the "back" label at the edge (or the spinner is added there). */
    private static JPanel row(String name, String sold, String back, boolean header) {
        JPanel r = new JPanel(new BorderLayout(10, 0));
        r.setOpaque(true);
        r.setBackground(header ? new java.awt.Color(0xF8FAFC) : java.awt.Color.WHITE);
        r.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new java.awt.Color(0xF1F5F9)),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        r.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        r.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 44));
        JLabel n = new JLabel(name);
        n.setFont(DuoTheme.font(header ? Font.BOLD : Font.PLAIN, 13f));
        JLabel s = new JLabel(sold, SwingConstants.RIGHT);
        s.setFont(DuoTheme.font(header ? Font.BOLD : Font.PLAIN, 13f));
        s.setForeground(DuoTheme.MUTED);
        s.setPreferredSize(new java.awt.Dimension(70, 20));
        JPanel mid = new JPanel(new BorderLayout());
        mid.setOpaque(false);
        mid.add(n, BorderLayout.CENTER);
        mid.add(s, BorderLayout.EAST);
        r.add(mid, BorderLayout.CENTER);
        if (back != null) {
            JLabel b = new JLabel(back, SwingConstants.RIGHT);
            b.setFont(DuoTheme.font(Font.BOLD, 13f));
            b.setPreferredSize(new java.awt.Dimension(80, 20));
            r.add(b, BorderLayout.EAST);
        }
        return r;
    }

    private void recount() {
        amount = 0.0;
        if (original != null) {
            // Spinner i belongs to sale line i, because showLines adds exactly one spinner per
            // line, in line order. Any filtering or reordering there would price the wrong lines.
            for (int i = 0; i < quantities.size(); i++) {
                amount += ((Number) quantities.get(i).getValue()).doubleValue()
                        * original.getLine(i).getPriceTax();
            }
        }
        // Rounds to cents so the label avoids float noise, e.g. 3 × 3.3333 = 9.9999 shows as
        // 10.00. The saved payment uses the ticket total, not this value.
        amount = Math.round(amount * 100.0) / 100.0;
        amountLabel.setText(DuoUi.money(amount));
    }

    // ---------------------------------------------------------------- save

    /**
     * Validation and save: require a loaded eligible sale, then store the
     * negative-value ticket, then record reason/staff/notes in duo_refunds.
     */
    private boolean save() {
        if (original == null) {
            DuoUi.error(parent, DuoUi.t("ui.refund.loadfirst"));
            return false;
        }
        LocalDate day;
        try {
            // Expects the ISO form yyyy-MM-dd, which is the same form LocalDate.now().toString()
            // prefills.
            day = LocalDate.parse(date.getText().trim());
        } catch (Exception e) {
            DuoUi.error(parent, DuoUi.t("ui.refund.baddate"));
            return false;
        }

        // 1 — the negative-value ticket (copy of the lines, quantity negated)
        TicketInfo refund = new TicketInfo();
        refund.setTicketType(1); // refund
        refund.setTicketStatus(original.getTicketId()); // links the refund to the original sale
        refund.setCustomer(original.getCustomer());
        refund.setUser(app.getAppUserView().getUser().getUserInfo()); // the staff member
        refund.setActiveCash(app.getActiveCashIndex());
        // chosen day plus the current time of day
        LocalDateTime when = day.equals(LocalDate.now())
                ? LocalDateTime.now() : day.atTime(LocalTime.now());
        refund.setDate(Timestamp.valueOf(when));
        List<String> names = new ArrayList<>();
        double units = 0;
        for (int i = 0; i < quantities.size(); i++) {
            double q = ((Number) quantities.get(i).getValue()).doubleValue();
            // Lines left at zero are not copied, so the refund ticket holds only the positions
            // actually returned.
            if (q <= 0) {
                continue;
            }
            // The sign change is applied to the line from copyTicketLine, not to
            // original.getLine(i) itself.
            TicketLineInfo l = original.getLine(i).copyTicketLine();
            l.setMultiply(-q); // returned units are negative
            refund.addLine(l);
            names.add(l.getProductName() + " x" + DuoUi.number(q));
            units += q;
        }
        // Every spinner at zero means nothing is returned. No ticket is saved and the dialog stays
        // open.
        if (refund.getLinesCount() == 0) {
            DuoUi.error(parent, DuoUi.t("ui.refund.noitems"));
            return false;
        }
        // the payment: the returned (negative) total, by the chosen method
        String way = METHODS[Math.max(0, method.getSelectedIndex())][0];
        // recompute the taxes — a failure must not stop the refund
        try {
            // Taxes must be calculated before the payment is built, since the payment amount is
            // taken from refund.getTotal().
            TaxesLogic taxes = new TaxesLogic(dlSales().getTaxList().list());
            taxes.calculateTaxes(refund);
        } catch (Exception e) {
            log.warn("Refund taxes not calculated: {}", e.getMessage());
        }
        List<PaymentInfo> pay = new ArrayList<>();
        // The quantities are negative, so this total, and therefore the payment, is negative.
        pay.add(new PaymentInfoTicket(refund.getTotal(), way));
        refund.setPayments(pay);

        // ARCA, when on, tells the cashier that refunds are not invoiced there.
        if (!ArcaInvoicing.beforeSave(parent, app.getProperties(), refund)) {
            return false;
        }
        try {
            dlSales().saveTicket(refund, app.getInventoryLocation());
        } catch (BasicException e) {
            DuoUi.error(parent, DuoUi.t("message.nosaveticket") + "\n" + e.getMessage());
            return false;
        }

        // 2 — the own details: reference number, reason, handling staff member,
        //     notes. Best effort: the return itself is already stored.
        Object why = reason.getEditor().getItem();
        try {
            Connection c = DuoDb.connection(app);
            // This runs on every save. Its errors are swallowed, so a missing table only shows up
            // as the insert failing below.
            ensureTable(c);
            DuoDb.write(app,
                    DuoDb.sql("INSERT INTO duo_refunds (ID, REFUNDNO, ORIGINAL, DATENEW, "
                            + "CUSTOMER, PRODUCTS, UNITS, AMOUNT, REASON, METHOD, STAFF, NOTES) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    refund.getId(), refund.getTicketId(), original.getTicketId(),
                    when, cut(customer.getText(), 200),
                    cut(String.join(", ", names), 2000),
                    units, Math.abs(refund.getTotal()),
                    cut(why == null ? "" : why.toString(), 200),
                    way, cut(staff.getText(), 200),
                    cut(notes.getText().trim(), 2000)));
        } catch (SQLException e) {
            log.warn("Refund details not saved: {}", e.getMessage());
        }

        // This is set once the ticket is stored, even if the duo_refunds insert failed, because
        // the return itself is recorded.
        saved = true;
        // The refund is already saved at this point. This only offers to show the receipt.
        if (DuoUi.confirm(parent, MessageFormat.format(DuoUi.t("ui.refund.done"),
                "#" + refund.getTicketId(), DuoUi.money(Math.abs(refund.getTotal()))))) {
            DuoReceiptPreview.show(parent, app, refund); // the return right away, on paper
        }
        return true;
    }

    /**
     * Returns "" for null and otherwise truncates to max characters, matching the VARCHAR widths
     * of duo_refunds (200 and 2000).
     */
    private static String cut(String s, int max) {
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }

    /** Creates the duo_refunds table; errors (such as an existing table) are ignored. */
    static void ensureTable(Connection c) {
        try (Statement st = c.createStatement()) {
            // The column widths here must stay in step with the cut() limits used in save().
            st.executeUpdate("CREATE TABLE duo_refunds ("
                    + "ID VARCHAR(100) NOT NULL, "
                    + "REFUNDNO INTEGER, "
                    + "ORIGINAL INTEGER, "
                    + "DATENEW TIMESTAMP, "
                    + "CUSTOMER VARCHAR(200), "
                    + "PRODUCTS VARCHAR(2000), "
                    + "UNITS DOUBLE PRECISION, "
                    + "AMOUNT DOUBLE PRECISION, "
                    + "REASON VARCHAR(200), "
                    + "METHOD VARCHAR(40), "
                    + "STAFF VARCHAR(200), "
                    + "NOTES VARCHAR(2000), "
                    + "PRIMARY KEY (ID))");
        } catch (SQLException ignored) {
            // exists already
        }
    }
}
