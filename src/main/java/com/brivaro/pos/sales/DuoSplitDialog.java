/*
 * Splits a ticket's lines into a part that stays and a part paid now, by moving quantities between
 * two columns in a dialog. Per-line quantities are held in two parallel arrays indexed like the
 * kept lines. Every button changes those arrays and then calls refresh, which rebuilds both
 * columns and their totals. Only after the main button is accepted does show clear the staying
 * ticket and add copied lines to both result tickets. The source ticket's lines are read and
 * copied, never changed.
 */
package com.brivaro.pos.sales;

import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/** Moves lines between two columns to split a payment. Operates on copies:
 *  the caller's ticket is only touched once the user confirms. */
public final class DuoSplitDialog {

    /**
     * Read only in the constructor.
     */
    private final TicketInfo source;
    /**
     * Source lines minus discount pseudo-lines, in source order; index i is shared with stay and
     * pay.
     */
    private final List<TicketLineInfo> lines = new ArrayList<>();
    /**
     * For every line, stay[i] + pay[i] equals the line's original multiply: each button action
     * moves quantity between the arrays without changing the sum.
     */
    private double[] stay, pay;
    private final JPanel left = new JPanel(), right = new JPanel();
    private final JLabel leftTotal = new JLabel(), rightTotal = new JLabel();

    private DuoSplitDialog(TicketInfo source) {
        this.source = source;
        for (int i = 0; i < source.getLinesCount(); i++) {
            TicketLineInfo l = source.getLine(i);
            // Discount pseudo-lines are left out of the split.
            if (!"true".equals(l.getProperty("duo.discount"))) {
                lines.add(l);
            }
        }
        stay = new double[lines.size()];
        pay = new double[lines.size()];
        // Every line starts fully on the staying side.
        for (int i = 0; i < lines.size(); i++) stay[i] = lines.get(i).getMultiply();
    }

    /**
     * Shows the dialog. On confirm, {@code staying} and {@code paying} are
     * filled and true is returned. The original {@code source} is untouched.
     */
    public static boolean show(Component parent, TicketInfo source,
                               TicketInfo staying, TicketInfo paying) {
        DuoSplitDialog s = new DuoSplitDialog(source);
        // With no splittable lines, the dialog is not shown and the result tickets are untouched.
        if (s.lines.isEmpty()) return false;
        // A one-element array lets the lambda record confirmation, since a lambda cannot assign a
        // local variable.
        boolean[] ok = new boolean[1];
        JPanel body = s.body();
        DuoUi.Dialog d = new DuoUi.Dialog(parent, DuoUi.t("ui.split.title"), body, 820);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.split.pay"), () -> {
            double moved = 0;
            for (double p : s.pay) moved += p;
            // Confirmation is refused while the paying side is empty, so a confirmed split always
            // moves some quantity.
            if (moved <= 0) {
                DuoUi.error(parent, DuoUi.t("ui.split.nothing"));
                return false;
            }
            ok[0] = true; return true;
        });
        d.open();
        // Cancelling or closing leaves ok false, and both result tickets are left as they were.
        if (!ok[0]) return false;

        // Rebuild the two tickets from the chosen quantities.
        for (int i = staying.getLinesCount() - 1; i >= 0; i--) staying.removeLine(i);
        // A line split both ways appears in both tickets as separate copies. For example, multiply
        // 3 with stay 2 and pay 1 gives a copy with 2 on staying and one with 1 on paying; a zero
        // side gets no line.
        for (int i = 0; i < s.lines.size(); i++) {
            if (s.stay[i] > 0) {
                TicketLineInfo l = s.lines.get(i).copyTicketLine();
                l.setMultiply(s.stay[i]);
                staying.addLine(l);
            }
            if (s.pay[i] > 0) {
                TicketLineInfo l = s.lines.get(i).copyTicketLine();
                l.setMultiply(s.pay[i]);
                paying.addLine(l);
            }
        }
        return true;
    }

    private JPanel body() {
        for (JPanel p : new JPanel[] {left, right}) {
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
            p.setBackground(Color.WHITE);
        }
        JButton allRight = DuoUi.secondary(DuoUi.t("ui.split.allright"), "ChevronsRight");
        JButton halfRight = DuoUi.secondary(DuoUi.t("ui.split.half"), "Split");
        JButton allLeft = DuoUi.secondary(DuoUi.t("ui.split.allleft"), "ChevronsLeft");

        allRight.addActionListener(e -> {
            for (int i = 0; i < lines.size(); i++) { pay[i] += stay[i]; stay[i] = 0; }
            refresh();
        });
        halfRight.addActionListener(e -> {
            for (int i = 0; i < lines.size(); i++) {
                double all = stay[i] + pay[i];
                // Works from each line's total, so repeated presses give the same result. A whole
                // total of at least 2 sends the floor of half to pay: 5 becomes pay 2 and stay 3.
                // Anything else is halved exactly: 1 gives 0.5 each, and 2.5 gives 1.25 each.
                double half = all >= 2 && all == Math.floor(all) ? Math.floor(all / 2) : all / 2;
                pay[i] = half; stay[i] = all - half;
            }
            refresh();
        });
        allLeft.addActionListener(e -> {
            for (int i = 0; i < lines.size(); i++) { stay[i] += pay[i]; pay[i] = 0; }
            refresh();
        });

        JPanel tools = new JPanel(new GridLayout(1, 3, 10, 0));
        tools.setOpaque(false);
        tools.add(allRight);
        tools.add(halfRight);
        tools.add(allLeft);

        JPanel columns = new JPanel(new GridLayout(1, 2, 16, 0));
        columns.setOpaque(false);
        columns.add(column(DuoUi.t("ui.split.stay"), "ShoppingCart", DuoTheme.TEXT, left, leftTotal));
        columns.add(column(DuoUi.t("ui.split.paynow"), "CreditCard",
                DuoTheme.PRIMARY, right, rightTotal));

        JLabel hint = new JLabel(DuoUi.t("ui.split.hint"));
        hint.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        hint.setForeground(DuoTheme.MUTED);
        // Fills the columns before the first display.
        refresh();
        return DuoUi.form(null, hint, null, tools, null, columns);
    }

    /**
     * Builds a column from a heading, the scrollable list and the total label; the list and label
     * are the shared fields that refresh later updates.
     */
    private static JComponent column(String title, String icon, Color color,
                                     JPanel list, JLabel total) {
        JLabel head = new JLabel(title, DuoIcons.get(icon, 16, color), SwingConstants.LEFT);
        head.setFont(DuoTheme.font(Font.BOLD, 14f));
        head.setForeground(color);
        head.setIconTextGap(8);
        JScrollPane scroll = new JScrollPane(list,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createLineBorder(DuoTheme.LINE));
        scroll.getViewport().setBackground(Color.WHITE);
        scroll.setPreferredSize(new Dimension(300, 300));
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        total.setFont(DuoTheme.font(Font.BOLD, 18f));
        total.setForeground(color);
        total.setHorizontalAlignment(SwingConstants.RIGHT);
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.setOpaque(false);
        p.add(head, BorderLayout.NORTH);
        p.add(scroll, BorderLayout.CENTER);
        p.add(total, BorderLayout.SOUTH);
        return p;
    }

    /**
     * toPay true moves from stay to pay. The left column's arrows pass true, and the right
     * column's arrows pass false.
     */
    private void move(int i, boolean toPay) {
        double[] from = toPay ? stay : pay;
        double[] to = toPay ? pay : stay;
        // Whole units move one at a time; fractional quantities move whole.
        double step = from[i] >= 1 && from[i] == Math.floor(from[i]) ? 1 : from[i];
        from[i] -= step;
        to[i] += step;
        refresh();
    }

    private void refresh() {
        double leftSum = fill(left, stay, true);
        double rightSum = fill(right, pay, false);
        leftTotal.setText(DuoUi.money(leftSum));
        rightTotal.setText(DuoUi.money(rightSum));
    }

    /**
     * Rebuilds every row on each call, skipping lines whose quantity here is zero or less. Each
     * row's value is price with tax times quantity, for example 3 × 1.99 = 5.97.
     */
    private double fill(JPanel list, double[] qty, boolean leftSide) {
        list.removeAll();
        double sum = 0;
        boolean any = false;
        for (int i = 0; i < lines.size(); i++) {
            if (qty[i] <= 0) continue;
            any = true;
            TicketLineInfo l = lines.get(i);
            double value = l.getPriceTax() * qty[i];
            sum += value;
            // A final copy of the index for the arrow's listener.
            final int idx = i;
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setBackground(Color.WHITE);
            row.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xF1F5F9)),
                    BorderFactory.createEmptyBorder(6, 10, 6, 6)));
            row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
            // The product name is escaped because the label renders HTML.
            JLabel name = new JLabel("<html><b>" + esc(l.getProductName()) + "</b>"
                    + "<br><span style='color:#64748B'>" + DuoUi.number(qty[i]) + " \u00d7 "
                    + DuoUi.money(l.getPriceTax()) + "  =  " + DuoUi.money(value) + "</span></html>");
            name.setFont(DuoTheme.font(Font.PLAIN, 13f));
            JButton arrow = new JButton(DuoIcons.get(
                    leftSide ? "ChevronRight" : "ChevronLeft", 16, DuoTheme.PRIMARY));
            arrow.setFocusable(false);
            arrow.setPreferredSize(new Dimension(40, 36));
            arrow.setToolTipText(DuoUi.t(leftSide ? "ui.split.moveright" : "ui.split.moveleft"));
            arrow.addActionListener(e -> move(idx, leftSide));
            if (leftSide) {
                row.add(name, BorderLayout.CENTER);
                row.add(arrow, BorderLayout.EAST);
            } else {
                row.add(arrow, BorderLayout.WEST);
                row.add(name, BorderLayout.CENTER);
            }
            list.add(row);
        }
        // Shows a placeholder label when no line has quantity on this side.
        if (!any) {
            JLabel empty = new JLabel(DuoUi.t(leftSide ? "ui.split.leftempty" : "ui.split.rightempty"),
                    SwingConstants.CENTER);
            empty.setForeground(DuoTheme.MUTED);
            empty.setBorder(BorderFactory.createEmptyBorder(40, 10, 40, 10));
            empty.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            list.add(empty);
        }
        // Required after removeAll and add, or the list keeps its old layout on screen.
        list.revalidate();
        list.repaint();
        // Rounds to cents to hide floating-point drift; 0.1 × 3 gives 0.30000000000000004, which
        // becomes 0.3.
        return Math.round(sum * 100.0) / 100.0;
    }

    /**
     * A null name becomes an empty string.
     */
    private static String esc(String s) {
        // & is replaced first. Otherwise the & inside the inserted &lt; and &gt; would be escaped
        // a second time.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
