/*
 * Presents a discount tender panel where a fixed amount or a percentage is keyed on a shared
 * keypad and turned into a discount on the total due. activate stores the total and clears both
 * editors. Every "Edition" change from either editor then runs printState, which keeps only one
 * editor in use, asks PaymentFees.discount for the capped amount, refreshes the three read-only
 * labels and reports preview and status to the notifier. The computed amount is held in a field
 * that getDiscount and executePayment read, so it reflects only the most recent printState call.
 */
package com.brivaro.pos.payment;

import com.brivaro.editor.JEditorCurrencyPositive;
import com.brivaro.editor.JEditorDoublePositive;
import com.brivaro.editor.JEditorKeys;
import com.brivaro.format.Formats;
import com.brivaro.pos.customers.CustomerInfoExt;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.util.RoundUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The discount tender: takes a fixed amount or a percentage off the total,
 * never more than what is due. A discount that covers the whole total
 * completes the payment by itself.
 */
public class JPaymentDiscount extends JPanel implements JPaymentInterface {

    private static final Font LABEL = new Font("SansSerif", Font.PLAIN, 16);
    private static final Font VALUE = new Font("SansSerif", Font.BOLD, 18);

    private final JPaymentNotifier notifier;

    private final JEditorKeys keys = new JEditorKeys();
    private final JEditorCurrencyPositive discountCash = new JEditorCurrencyPositive();
    private final JEditorDoublePositive discountPercent = new JEditorDoublePositive();

    /**
     * Read-only display boxes sized like the editors, so both columns of each row line up.
     */
    private final JLabel due = value();
    private final JLabel discount = value();
    private final JLabel remaining = value();

    /**
     * Total due as given to activate; every recalculation works against it.
     */
    private double dTotal;
    /**
     * Discount from the last printState run, already capped at the total; zero after activate
     * until a positive value is keyed.
     */
    private double amount;

    public JPaymentDiscount(JPaymentNotifier notifier) {
        // One row per value, with the editors' keypad on the right; it feeds
        // whichever field is being edited.
        this.notifier = notifier;
        setLayout(new BorderLayout());

        keys.setPreferredSize(new Dimension(250, 280));
        discountCash.addEditorKeys(keys);
        discountPercent.addEditorKeys(keys);
        discountCash.setPreferredSize(new Dimension(160, 32));
        discountPercent.setPreferredSize(new Dimension(160, 32));

        discountCash.addPropertyChangeListener("Edition", event -> printState(event));
        discountPercent.addPropertyChangeListener("Edition", event -> printState(event));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        row(form, 0, "label.dueamount", due);
        row(form, 1, "label.discountcash", discountCash);
        row(form, 2, "label.discountpercent", discountPercent);
        row(form, 3, "label.discounttotal", discount);
        row(form, 4, "label.afterdiscount", remaining);

        GridBagConstraints hint = new GridBagConstraints();
        hint.gridx = 0;
        hint.gridy = 5;
        hint.gridwidth = 2;
        hint.anchor = GridBagConstraints.WEST;
        hint.insets = new Insets(10, 0, 0, 0);
        // The HTML body width makes the help text wrap at about 250 pixels instead of widening the
        // form.
        JLabel help = new JLabel("<html><body style='width: 250px'>"
                + AppLocal.getIntString("label.discounthelp") + "</body></html>");
        help.setFont(new Font("SansSerif", Font.PLAIN, 12));
        help.setForeground(Color.GRAY);
        form.add(help, hint);

        JPanel top = new JPanel(new BorderLayout());
        top.add(form, BorderLayout.NORTH);
        add(top, BorderLayout.CENTER);

        JPanel right = new JPanel(new BorderLayout());
        right.add(keys, BorderLayout.NORTH);
        add(right, BorderLayout.EAST);
    }

    /**
     * Builds a right-aligned, bordered label for a computed value; it is opaque so the label
     * paints its own background.
     */
    private static JLabel value() {
        JLabel l = new JLabel();
        l.setFont(VALUE);
        l.setHorizontalAlignment(SwingConstants.RIGHT);
        l.setOpaque(true);
        l.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIManager.getColor("Button.darkShadow")),
                BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        l.setPreferredSize(new Dimension(160, 32));
        return l;
    }

    /**
     * Places a label in column 0 and the given field in column 1 of row y; the 12-pixel right
     * inset is set only for the label, which spaces the two columns apart.
     */
    private static void row(JPanel form, int y, String labelKey, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = y;
        c.insets = new Insets(5, 0, 5, 12);
        c.anchor = GridBagConstraints.WEST;
        JLabel label = new JLabel(AppLocal.getIntString(labelKey));
        label.setFont(LABEL);
        label.setPreferredSize(new Dimension(112, 30));
        label.setMinimumSize(new Dimension(112, 30));
        c.gridx = 0;
        form.add(label, c);
        c.gridx = 1;
        c.insets = new Insets(5, 0, 5, 0);
        form.add(field, c);
    }

    @Override
    public void activate(CustomerInfoExt customerext, double dTotal, String transID) {
        this.dTotal = dTotal;
        // Both editors are cleared so a value from an earlier ticket cannot carry over, then the
        // cash editor is activated first.
        discountCash.reset();
        discountPercent.reset();
        discountCash.activate();
        // Zeroed before printState, which recomputes it from the now empty editors.
        amount = 0;
        printState(null);
    }

    // Only one of the two fields is in use: a positive value in the edited
    // field clears the other one.
    private void printState(PropertyChangeEvent changed) {
        if (changed != null && changed.getSource() == discountCash && positive(discountCash.getDoubleValue())) {
            discountPercent.reset();
        } else if (changed != null && changed.getSource() == discountPercent && positive(discountPercent.getDoubleValue())) {
            discountCash.reset();
        }

        // A positive percentage wins over the fixed amount, and the result never exceeds the
        // rounded total: due 80 with 10 percent gives 8.00, and due 80 with 100 cash gives 80.00.
        // A total of zero or less gives 0.
        amount = PaymentFees.discount(dTotal, discountCash.getDoubleValue(), discountPercent.getDoubleValue());

        due.setText(Formats.CURRENCY.formatValue(dTotal));
        discount.setText(Formats.CURRENCY.formatValue(amount));
        // Rounding the difference keeps floating-point noise out of the displayed remainder.
        remaining.setText(Formats.CURRENCY.formatValue(RoundUtils.round(dTotal - amount)));

        // The discount goes in the second preview slot and nothing in the first; the fee panel
        // uses the opposite slot.
        notifier.setPreview(0.0, amount);
        // Complete only when the discount covers the whole total.
        boolean covers = amount > 0.0 && RoundUtils.compare(amount, dTotal) == 0;
        // The first flag is true for any positive discount and the second only when it equals the
        // total, so 8.00 on 80 gives (true, false) and 80.00 gives (true, true).
        notifier.setStatus(amount > 0.0, covers);
    }

    /**
     * Null-tolerant test that decides whether an edit should clear the other field.
     */
    private static boolean positive(Double d) {
        return d != null && d > 0.0;
    }

    /**
     * Returns the stored amount, not a fresh calculation from the editors.
     */
    public double getDiscount() {
        return amount;
    }

    /**
     * Shows an already applied discount as a fixed amount. A value that is
     * not positive is ignored.
     */
    public void show(double applied) {
        if (applied > 0.0) {
            // The value still passes through the cap in printState, so an applied discount larger
            // than the current total shows as the total.
            discountCash.setDoubleValue(applied);
            discountPercent.reset();
            printState(null);
        }
    }

    @Override
    public PaymentInfo executePayment() {
        // A zero discount yields null rather than a zero-value payment line.
        return amount > 0.0 ? new PaymentInfoTicket(amount, "discount") : null;
    }

    @Override
    public Component getComponent() {
        return this;
    }
}
