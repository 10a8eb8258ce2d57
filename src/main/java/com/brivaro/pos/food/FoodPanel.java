/*
 * Edits the food.* keys of a product's Properties: cooking methods, spice levels, extras,
 * exclusions, storage, shelf life and batch tracking. load fills the fields while the loading flag
 * is set, so filling them does not trigger the change callback. Later user edits of any field run
 * onChange through changed. store turns each field back into a property value, using FoodConfig
 * for splitting and serializing, and removes a key whenever its value ends up empty. setEnabled
 * switches every field along with the panel.
 */
package com.brivaro.pos.food;

import com.brivaro.pos.forms.AppLocal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Product form section for the {@code food.*} product properties: cooking
 * methods, spice levels, extras, exclusions, storage, shelf life and batch
 * tracking.
 */
public class FoodPanel extends JPanel {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);

    private final JTextField cook = new JTextField(30);
    private final JTextField spice = new JTextField(30);
    private final JTextArea extras = new JTextArea(4, 30);
    private final JTextField exclude = new JTextField(30);
    private final JComboBox<String> storage = new JComboBox<String>(new String[]{
        AppLocal.getIntString("food.storage.ambient"),
        AppLocal.getIntString("food.storage.chilled"),
        AppLocal.getIntString("food.storage.frozen")});
    /**
     * Shelf life in days, from 0 to 3650 in steps of 1. Zero is not stored: store removes the key.
     */
    private final JSpinner shelf = new JSpinner(new SpinnerNumberModel(0, 0, 3650, 1));
    /**
     * When checked, stored as "true", the value FoodOrders.afterSale checks before deducting or
     * giving back stock for a line.
     */
    private final JCheckBox batch = new JCheckBox(AppLocal.getIntString("food.product.batch"));

    /**
     * May be null, in which case changed reports nothing.
     */
    private final Runnable onChange;
    /**
     * Set only for the duration of load, so the listeners fired by setText and setValue are not
     * reported as user edits.
     */
    private boolean loading;

    public FoodPanel(Runnable onChange) {
        super(new GridBagLayout());
        this.onChange = onChange;
        setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        // One constraints object is reused for every cell. The add helper resets gridx, gridy and
        // weightx each time, and insets, anchor and fill stay shared.
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 4, 4, 4);
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        row = add(g, row, "food.product.cook", cook, "food.product.cook.hint");
        row = add(g, row, "food.product.spice", spice, "food.product.spice.hint");
        extras.setFont(FONT);
        extras.setLineWrap(false);
        row = add(g, row, "food.product.extra", new JScrollPane(extras), "food.product.extra.hint");
        row = add(g, row, "food.product.exclude", exclude, "food.product.exclude.hint");
        row = add(g, row, "food.col.storage", storage, null);
        row = add(g, row, "food.product.shelf", shelf, "food.product.shelf.hint");
        batch.setFont(FONT);
        // The batch checkbox sits in the field column on its own row, with no label beside it.
        g.gridx = 1;
        g.gridy = row++;
        g.weightx = 1;
        add(batch, g);

        for (JTextComponent t : new JTextComponent[]{cook, spice, extras, exclude}) {
            t.setFont(FONT);
            // Insert, remove and attribute changes all count as edits, so typing or deleting in
            // any of the four text fields reports a change.
            t.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { changed(); }
                @Override public void removeUpdate(DocumentEvent e) { changed(); }
                @Override public void changedUpdate(DocumentEvent e) { changed(); }
            });
        }
        storage.addActionListener(e -> changed());
        shelf.addChangeListener(e -> changed());
        batch.addActionListener(e -> changed());
        storage.setFont(FONT);
        shelf.setFont(FONT);
    }

    /**
     * Puts the label in column 0 with no extra width and the field in column 1, taking the spare
     * width. An optional grey hint goes on the next row under the field. The method returns the
     * next free row: starting at row 0 with a hint gives rows 0 and 1 and returns 2, and without a
     * hint it returns 1.
     */
    private int add(GridBagConstraints g, int row, String labelKey, java.awt.Component field, String hintKey) {
        g.gridx = 0;
        g.gridy = row;
        g.weightx = 0;
        JLabel label = new JLabel(AppLocal.getIntString(labelKey));
        label.setFont(FONT);
        add(label, g);
        g.gridx = 1;
        g.weightx = 1;
        add(field, g);
        row++;
        if (hintKey != null) {
            g.gridx = 1;
            g.gridy = row++;
            JLabel hint = new JLabel(AppLocal.getIntString(hintKey));
            hint.setFont(FONT.deriveFont(Font.PLAIN, 12f));
            hint.setForeground(Color.GRAY);
            add(hint, g);
        }
        return row;
    }

    private void changed() {
        if (!loading && onChange != null) {
            onChange.run();
        }
    }

    /** Fills the fields from the product properties without reporting changes. */
    public void load(Properties p) {
        loading = true;
        try {
            // Values are shown joined with a comma and a space. store joins them with a bare
            // comma.
            cook.setText(String.join(", ", FoodConfig.list(p, "food.cook")));
            spice.setText(String.join(", ", FoodConfig.list(p, "food.spice")));
            extras.setText(p == null ? "" : FoodConfig.serializeExtras(FoodConfig.extras(p)));
            exclude.setText(String.join(", ", FoodConfig.list(p, "food.exclude")));
            String s = FoodConfig.storage(p);
            // Any storage value other than chilled or frozen, including none, shows as the first
            // entry.
            storage.setSelectedIndex("chilled".equals(s) ? 1 : "frozen".equals(s) ? 2 : 0);
            shelf.setValue(p == null ? 0 : FoodConfig.shelfDays(p));
            batch.setSelected(FoodConfig.tracksBatches(p));
        } finally {
            // Cleared in finally, so an exception while reading the properties cannot leave change
            // reporting switched off.
            loading = false;
        }
    }

    /** Writes the fields back into {@code p} : blank fields remove their key. */
    public void store(Properties p) {
        // The typed text is wrapped in a temporary Properties under the key "k", so
        // FoodConfig.list splits it the same way it splits stored values. Blank input yields an
        // empty join, and put removes the key.
        put(p, "food.cook", String.join(",", FoodConfig.list(single(cook.getText()), "k")));
        put(p, "food.spice", String.join(",", FoodConfig.list(single(spice.getText()), "k")));
        put(p, "food.extra", FoodConfig.serializeExtras(FoodConfig.parseExtras(extras.getText())));
        put(p, "food.exclude", String.join(",", FoodConfig.list(single(exclude.getText()), "k")));
        int i = storage.getSelectedIndex();
        // The first storage entry is saved by removing the key, so it and an unset storage load
        // back the same way.
        put(p, "food.storage", i == 1 ? "chilled" : i == 2 ? "frozen" : "");
        int days = ((Number) shelf.getValue()).intValue();
        // A shelf life of 0 days removes the key rather than storing 0.
        put(p, "food.shelf", days > 0 ? String.valueOf(days) : "");
        put(p, "food.batch", batch.isSelected() ? "true" : "");
    }

    private static Properties single(String text) {
        Properties p = new Properties();
        p.setProperty("k", text);
        return p;
    }

    private static void put(Properties p, String key, String value) {
        // A null or empty value removes the key, so the product never keeps blank food.* entries.
        if (value == null || value.isEmpty()) {
            p.remove(key);
        } else {
            p.setProperty(key, value);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // JPanel.setEnabled does not pass the flag to child components, so each field is switched
        // explicitly.
        super.setEnabled(enabled);
        for (java.awt.Component c : new java.awt.Component[]{cook, spice, extras, exclude,
                    storage, shelf, batch}) {
            c.setEnabled(enabled);
        }
    }
}
