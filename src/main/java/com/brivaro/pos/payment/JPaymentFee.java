/*
 * Presents a tender panel for a payment that carries a fee: the amount paid against the bill and
 * either a fixed or a percentage fee are keyed on one shared keypad. activate stores the total and
 * clears the three editors. Each "Edition" change then runs printState, which keeps only one fee
 * editor in use, derives the base and the fee through PaymentFees.extra, refreshes the labels and
 * reports preview and status to the notifier. The base and fee from the last recalculation are
 * what executePayment packs into a PaymentInfoFee under the kind given to the constructor.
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
 * A tender that carries a fee on top of the amount paid. The fee can be keyed
 * as a fixed amount or as a percentage of the amount paid; the totals are
 * recalculated on every edit.
 *
 * The payment is complete when the amount paid equals the total due.
 */
public class JPaymentFee extends JPanel implements JPaymentInterface {

    private static final Font LABEL = new Font("SansSerif", Font.PLAIN, 16);
    private static final Font VALUE = new Font("SansSerif", Font.BOLD, 18);

    private final JPaymentNotifier notifier;
    /**
     * Name given to every PaymentInfoFee this panel produces.
     */
    private final String kind;

    private final JEditorKeys keys = new JEditorKeys();
    private final JEditorCurrencyPositive amount = new JEditorCurrencyPositive();
    private final JEditorCurrencyPositive feeCash = new JEditorCurrencyPositive();
    private final JEditorDoublePositive feePercent = new JEditorDoublePositive();

    private final JLabel due = value();
    private final JLabel fee = value();
    private final JLabel charge = value();

    /**
     * Total due as given to activate.
     */
    private double dTotal;
    /**
     * Amount paid against the bill, as last computed; it equals dTotal when the amount editor is
     * empty or zero.
     */
    private double base;
    /**
     * Fee computed on base and rounded; it is charged on top and not counted toward the bill.
     */
    private double extra;

    public JPaymentFee(JPaymentNotifier notifier, String kind) {
        // One row per value, with the editors' keypad on the right; it feeds
        // whichever field is being edited.
        this.notifier = notifier;
        this.kind = kind;
        setLayout(new BorderLayout());

        keys.setPreferredSize(new Dimension(250, 280));
        amount.addEditorKeys(keys);
        feeCash.addEditorKeys(keys);
        feePercent.addEditorKeys(keys);
        // All three editors get the same size as the value labels, so the columns line up.
        for (Component c : new Component[]{amount, feeCash, feePercent}) {
            c.setPreferredSize(new Dimension(160, 32));
        }

        amount.addPropertyChangeListener("Edition", event -> printState(event));
        feeCash.addPropertyChangeListener("Edition", event -> printState(event));
        feePercent.addPropertyChangeListener("Edition", event -> printState(event));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        row(form, 0, "label.dueamount", due);
        row(form, 1, "label.payamount", amount);
        row(form, 2, "label.feecash", feeCash);
        row(form, 3, "label.feepercent", feePercent);
        row(form, 4, "label.feetotal", fee);
        row(form, 5, "label.chargetotal", charge);

        GridBagConstraints hint = new GridBagConstraints();
        hint.gridx = 0;
        hint.gridy = 6;
        hint.gridwidth = 2;
        hint.anchor = GridBagConstraints.WEST;
        hint.insets = new Insets(10, 0, 0, 0);
        // The HTML body width makes the help text wrap at about 250 pixels instead of widening the
        // form.
        JLabel help = new JLabel("<html><body style='width: 250px'>"
                + AppLocal.getIntString("label.feehelp") + "</body></html>");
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
     * Builds a right-aligned, bordered, opaque label for a computed value.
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
     * Places a label in column 0 and the given field in column 1 of row y; only the label gets the
     * 12-pixel right inset that separates the columns.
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
        // Clearing all three editors means printState below starts with base equal to the whole
        // total and no fee.
        amount.reset();
        feeCash.reset();
        feePercent.reset();
        amount.activate();
        printState(null);
    }

    // Only one of the two fee fields is in use: a positive value in the edited
    // field clears the other one.
    private void printState(PropertyChangeEvent changed) {
        if (changed != null && changed.getSource() == feeCash && positive(feeCash.getDoubleValue())) {
            feePercent.reset();
        } else if (changed != null && changed.getSource() == feePercent && positive(feePercent.getDoubleValue())) {
            feeCash.reset();
        }

        // An empty or zero amount means the whole total is paid.
        Double typed = amount.getDoubleValue();
        // Due 50 with nothing typed gives base 50, while typing 30 gives base 30 for a part
        // payment.
        base = typed == null || typed == 0.0 ? dTotal : typed;

        // A positive percentage wins and applies to base, not the total: base 50 at 2 percent
        // gives 1.00, and with only 3 keyed as a fixed fee the fee is 3.00.
        extra = PaymentFees.extra(base, feeCash.getDoubleValue(), feePercent.getDoubleValue());

        due.setText(Formats.CURRENCY.formatValue(dTotal));
        fee.setText(Formats.CURRENCY.formatValue(extra));
        // Rounding the sum keeps floating-point noise out of the charge shown.
        charge.setText(Formats.CURRENCY.formatValue(RoundUtils.round(base + extra)));

        // The fee goes in the first preview slot and nothing in the second, the reverse of the
        // discount panel.
        notifier.setPreview(extra, 0.0);
        int compare = RoundUtils.compare(base, dTotal);
        // With 50 due, base 30 gives (true, false), base 50 gives (true, true), and base 60
        // exceeds the total and gives (false, false).
        notifier.setStatus(base > 0.0 && compare <= 0, compare == 0);
    }

    private static boolean positive(Double d) {
        return d != null && d > 0.0;
    }

    @Override
    public PaymentInfo executePayment() {
        // Always returns a payment, built from the values of the last printState run rather than
        // by re-reading the editors.
        return new PaymentInfoFee(kind, base, extra);
    }

    @Override
    public Component getComponent() {
        return this;
    }
}
