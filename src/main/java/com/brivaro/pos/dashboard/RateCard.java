package com.brivaro.pos.dashboard;

import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The dollar rates card: buy and sell price per rate. A click opens the rates page
 * in the browser.
 */
final class RateCard extends DuoUi.Card {

    /**
     * Emptied and rebuilt by every call to reading and show.
     */
    private final JPanel table = new JPanel(new GridBagLayout());
    private final JLabel note = new JLabel(" ");

    /**
     * Opens in the reading state until show is called.
     */
    RateCard() {
        super(new BorderLayout(0, 8));
        JLabel caption = new JLabel(DuoUi.t("ui.dash.rates"),
                DuoIcons.get("DollarSign", 16, DuoUi.GREEN), SwingConstants.LEFT);
        caption.setIconTextGap(6);
        caption.setFont(DuoTheme.font(Font.PLAIN, 13.0f));
        caption.setForeground(DuoTheme.MUTED);

        table.setOpaque(false);
        note.setFont(DuoTheme.font(Font.PLAIN, 11.5f));
        note.setForeground(DuoTheme.MUTED);

        add(caption, BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);
        add(note, BorderLayout.SOUTH);
        setToolTipText(DuoUi.t("ui.dash.rateshelp"));
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // Any failure to open the browser is swallowed, and the card stays as it is.
                try {
                    java.awt.Desktop.getDesktop().browse(
                            new java.net.URI("https://www.ambito.com/contenidos/dolar.html"));
                } catch (Exception ex) { /* no browser, nothing to do */ }
            }
        });

        reading();
    }

    /**
     * After removeAll, Swing needs revalidate and repaint to lay out and draw the emptied table.
     */
    void reading() {
        table.removeAll();
        note.setText(DuoUi.t("ui.dash.ratesreading"));
        revalidate();
        repaint();
    }

    /**
     * A null reading, or one with no rates, shows the "none" note and an empty table. Otherwise
     * row 0 holds the buy and sell headers and each rate adds two rows below it: its name, then
     * its prices.
     */
    void show(DollarRate.Reading r) {
        table.removeAll();
        if (r == null || !r.any()) {
            note.setText(DuoUi.t("ui.dash.dollarnone"));
            revalidate();
            repaint();
            return;
        }
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.insets = new Insets(0, 0, 3, 8);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.weightx = 1.0;
        // This blank label takes the spare width, so the buy and sell columns sit at the right
        // edge.
        table.add(new JLabel(""), c);
        c.weightx = 0;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 1;
        table.add(head(DuoUi.t("ui.dash.rate.buy")), c);
        c.gridx = 2;
        // The last column gets no right gap.
        c.insets = new Insets(0, 0, 3, 0);
        table.add(head(DuoUi.t("ui.dash.rate.sell")), c);

        String date = "";
        for (DollarRate.Rate rate : r.rates) {
            c.gridy++;
            c.gridx = 0;
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(1, 0, 1, 8);
            JLabel name = new JLabel(DuoUi.t(rate.key));
            name.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
            name.setForeground(DuoTheme.TEXT);
            // The name has a line of its own: beside both prices it finds no room in the card.
            c.gridwidth = GridBagConstraints.REMAINDER;
            table.add(name, c);
            c.gridwidth = 1;
            c.gridy++;
            c.weightx = 0;
            c.anchor = GridBagConstraints.EAST;
            c.gridx = 1;
            table.add(price(rate.buy), c);
            c.gridx = 2;
            c.insets = new Insets(1, 0, 1, 0);
            table.add(price(rate.sell), c);
            // The first rate that carries a date supplies the note.
            if (date.isEmpty() && rate.date != null) {
                date = rate.date;
            }
        }
        // With no dated rate, the note shows the reading time instead, for example 14:05.
        note.setText(java.text.MessageFormat.format(
                DuoUi.t("ui.dash.ratesat"),
                date.isEmpty() ? java.time.format.DateTimeFormatter.ofPattern("HH:mm").format(r.when)
                               : date));
        revalidate();
        repaint();
    }

    private static JLabel head(String text) {
        JLabel l = new JLabel(text);
        l.setFont(DuoTheme.font(Font.PLAIN, 11.5f));
        l.setForeground(DuoTheme.MUTED);
        return l;
    }

    private static JLabel price(Double v) {
        // A missing price is shown as "-".
        JLabel l = new JLabel(v == null ? "-" : DuoUi.money(v.doubleValue()));
        // At the window's normal size the card holds two prices side by side at this size.
        l.setFont(DuoTheme.font(Font.BOLD, 12.5f));
        l.setForeground(DuoTheme.TEXT);
        return l;
    }
}
