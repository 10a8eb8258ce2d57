/*
 * Lays out a settings section as rows of a caption over a field in a GridBagLayout, and reports
 * whether any field was edited. Subclasses call row in their constructors; each call records the
 * pair, hooks the field to the shared DirtyManager and rebuilds the whole grid, as twoColumns does
 * after changing the column count. hasChanged reads that DirtyManager. Subclasses clear it after
 * loading and after saving, so only edits made since then count.
 */
package com.brivaro.pos.config;

import com.brivaro.data.user.DirtyManager;
import com.brivaro.pos.forms.AppLocal;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A settings section laid out as labelled rows, one column or two.
 */
abstract class ConfigForm extends JPanel implements PanelConfig {

    static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);

    /**
     * Shared by every field that row hooks up; subclasses reset it at the end of load and save,
     * because filling the fields fires the same listeners a user edit does.
     */
    protected final DirtyManager dirty = new DirtyManager();
    private final List<JComponent[]> rows = new ArrayList<>();
    private int columns = 1;

    ConfigForm() {
        super(new GridBagLayout());
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
    }

    /** Adds a row: a caption (label key, or null for none) over its field. */
    protected void row(String labelKey, JComponent field) {
        JLabel label = labelKey == null ? null : new JLabel(AppLocal.getIntString(labelKey));
        if (label != null) {
            label.setFont(FONT);
        }
        field.setFont(FONT);
        // Only check boxes, combo boxes and text components are listened to; any other component
        // is laid out but never marks the form dirty.
        if (field instanceof JCheckBox) {
            ((JCheckBox) field).setOpaque(false);
            ((JCheckBox) field).addActionListener(dirty);
        } else if (field instanceof JComboBox) {
            ((JComboBox<?>) field).addActionListener(dirty);
        } else if (field instanceof JTextComponent) {
            ((JTextComponent) field).getDocument().addDocumentListener(dirty);
        }
        // The caption slot may hold null; layoutRows then leaves that grid line empty.
        rows.add(new JComponent[] {label, field});
        layoutRows();
    }

    /** Re-flows the rows into two columns. */
    public void twoColumns() {
        columns = 2;
        layoutRows();
    }

    private void layoutRows() {
        // Every component is removed and re-added, so a change of column count re-flows rows that
        // were already placed.
        removeAll();
        for (int i = 0; i < rows.size(); i++) {
            // Each row takes two grid lines, caption then field; with two columns, row index 3
            // gets x = 3 % 2 = 1 and y = 3 / 2 * 2 = 2, so its caption sits at gridy 2 and its
            // field at gridy 3 in the right column.
            int x = i % columns;
            int y = i / columns * 2;
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = x;
            gc.weightx = 1;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.anchor = GridBagConstraints.WEST;
            // The 18-pixel left inset only in the second column separates the columns; the caption
            // keeps 4 pixels below it, the field 14 before the next row.
            gc.insets = new Insets(0, x == 0 ? 0 : 18, 4, 0);
            if (rows.get(i)[0] != null) {
                gc.gridy = y;
                add(rows.get(i)[0], gc);
            }
            gc.gridy = y + 1;
            gc.insets = new Insets(0, x == 0 ? 0 : 18, 14, 0);
            add(rows.get(i)[1], gc);
        }
        // Needed because components are replaced after the panel may already be on screen.
        revalidate();
    }

    @Override
    public boolean hasChanged() {
        return dirty.isDirty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }
}
