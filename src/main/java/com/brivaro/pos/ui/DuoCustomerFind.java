package com.brivaro.pos.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A customer combo box that can be filtered by typing.
 *
 * Puts a small Find field beside the box; typing filters the list and picks
 * the first match, Enter opens the list when there is more than one row.
 * The first row of the box is always kept.
 */
public final class DuoCustomerFind {

    private DuoCustomerFind() {
    }

    /**
     * Wrap {@code box} with a type-to-find field. The wrapper replaces the
     * box's model with the rows matching the find field.
     */
    public static JComponent wrap(final JComboBox<String[]> box) {
        // This snapshot is taken once. Items added to the box later are lost at the next
        // keystroke, because the model is replaced.
        final java.util.List<String[]> all = new java.util.ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++) {
            all.add(box.getItemAt(i));
        }
        final JTextField find = new JTextField();
        find.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.cust.find"));
        find.putClientProperty("JTextField.leadingIcon", DuoIcons.get("Search", 16, DuoTheme.MUTED));
        find.setFont(DuoTheme.font(Font.PLAIN, 14f));
        find.setPreferredSize(new Dimension(200, 42));

        find.getDocument().addDocumentListener(DuoUi.onChange(() -> {
            String q = find.getText().trim();
            // The selection is read before setModel replaces the model.
            String[] kept = (String[]) box.getSelectedItem();
            java.util.List<String[]> shown = filter(all, q);
            javax.swing.DefaultComboBoxModel<String[]> model = new javax.swing.DefaultComboBoxModel<>();
            for (String[] c : shown) {
                model.addElement(c);
            }
            box.setModel(model);
            if (q.isEmpty()) {
                // Cleared: keep the current choice if it is still listed.
                box.setSelectedItem(kept != null && shown.contains(kept) ? kept
                        : (shown.isEmpty() ? null : shown.get(0)));
            } else if (shown.size() > 1) {
                // Row 0 is always kept, so index 1 is the first real match.
                box.setSelectedIndex(1); // the first match after the first row
            } else if (!shown.isEmpty()) {
                box.setSelectedIndex(0); // no match → only the first row is left
            }
        }));
        // Enter with several rows opens the list to choose.
        find.addActionListener(e -> {
            // More than one item is needed because row 0 is always present.
            if (box.getItemCount() > 1) {
                box.requestFocusInWindow();
                box.showPopup();
            }
        });

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.add(find, BorderLayout.WEST);
        row.add(box, BorderLayout.CENTER);
        return row;
    }

    /** Rows whose values (from the second on) contain the query; the first
     *  row is always kept, and an empty query keeps every row. */
    static java.util.List<String[]> filter(java.util.List<String[]> all, String query) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        String qDigits = q.replaceAll("[^0-9]", "");
        // A query of digits only (optionally with "+" and phone formatting)
        // also matches the digits of the values with the formatting removed.
        boolean digitsOnly = !qDigits.isEmpty() && q.replaceAll("[0-9 +()\\-.]", "").isEmpty();
        for (int i = 0; i < all.size(); i++) {
            String[] c = all.get(i);
            if (i == 0 || q.isEmpty()) {
                out.add(c); // the first row, and everyone for an empty query
                continue;
            }
            StringBuilder words = new StringBuilder();
            for (int k = 1; k < c.length; k++) { // skip the first value
                // Values are joined with spaces, so a query like "ann smith" can match across two
                // adjacent values.
                if (c[k] != null) words.append(c[k]).append(' ');
            }
            String w = words.toString().toLowerCase(java.util.Locale.ROOT);
            if (w.contains(q) || (digitsOnly
                    && w.replaceAll("[^0-9]", "").contains(qDigits))) {
                out.add(c);
            }
        }
        return out;
    }
}
