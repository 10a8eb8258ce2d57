/*
 * Builds and shows a modal Swing dialog for one product's options: radio groups for cooking and
 * spice, checkboxes for paid extras with a running total, and checkboxes for items to leave out.
 * ask builds each section from the product's Properties through FoodConfig, preselects whatever
 * the present FoodChoice holds, and then blocks in setVisible until OK or Cancel disposes the
 * dialog. The OK listener copies the selections into a FoodChoice and raises a flag, and ask
 * returns that choice only when the flag is set, otherwise null. A section whose configured list
 * is empty adds nothing to the layout.
 */
package com.brivaro.pos.food;

import com.brivaro.format.Formats;
import com.brivaro.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A modal where the customer makes their choices on a food product — how it is cooked, the spice,
 * any paid extras, and anything to leave out.
 *
 * <p>Groups with no configured values are not shown.
 */
public final class FoodOptionDialog {

    /** Large font for the dialog controls. */
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 18);

    private FoodOptionDialog() {
    }

    /**
     * Asks for {@code product}'s choices. Returns the chosen {@link FoodChoice}, or <b>null</b>
     * when the dialog is cancelled.
     */
    public static FoodChoice ask(Component parent, String title, Properties product, FoodChoice present) {
        // result and ok are final so the anonymous listeners can write to them; the one-element
        // array is a mutable flag that ask reads once the modal dialog returns.
        final FoodChoice result = new FoodChoice();
        final boolean[] ok = new boolean[] { false };

        // With a null parent the dialog has no owner window.
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        // APPLICATION_MODAL makes setVisible further down block until the dialog is disposed.
        final JDialog d = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(14, 18, 8, 18));

        // When the configured list is empty, radioGroup adds nothing to body and returns no
        // buttons, so selected later yields an empty string for that choice.
        final List<JRadioButton> cookButtons = radioGroup(body, "food.dlg.cook",
                FoodConfig.list(product, "food.cook"), present == null ? "" : present.cook);
        final List<JRadioButton> spiceButtons = radioGroup(body, "food.dlg.spice",
                FoodConfig.list(product, "food.spice"), present == null ? "" : present.spice);

        // ---- Paid extras
        final List<FoodConfig.Extra> extras = FoodConfig.extras(product);
        final List<JCheckBox> extraBoxes = new ArrayList<JCheckBox>();
        // The label starts as a single space so it keeps its height even while no paid extra is
        // checked.
        final JLabel total = new JLabel(" ");
        total.setFont(FONT.deriveFont(Font.BOLD));
        if (!extras.isEmpty()) {
            body.add(heading("food.dlg.extra"));
            JPanel grid = new JPanel(new GridLayout(0, 2, 10, 6));
            for (final FoodConfig.Extra e : extras) {
                // Example: an extra priced 1.5 shows its name, then "  +" and 1.5 in currency
                // format; a zero or negative price shows the name alone.
                String label = e.name
                        + (e.price > 0 ? "  +" + Formats.CURRENCY.formatValue(Double.valueOf(e.price)) : "");
                JCheckBox box = new JCheckBox(label);
                box.setFont(FONT);
                box.setFocusPainted(false);
                // The Extra is stored on its checkbox so that totalText and the OK listener can
                // get it back without a parallel list.
                box.putClientProperty("extra", e);
                box.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent a) {
                        // Each click recomputes the whole sum from every box.
                        total.setText(totalText(extraBoxes));
                    }
                });
                // Extras are preselected by name, so a checked extra is returned with the
                // currently configured Extra and its price, not the one held in present.
                if (present != null) {
                    for (FoodConfig.Extra pe : present.extras) {
                        if (pe.name.equals(e.name)) {
                            box.setSelected(true);
                        }
                    }
                }
                extraBoxes.add(box);
                grid.add(box);
            }
            grid.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(grid);
            total.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Sets the starting total so it already counts any preselected extras.
            total.setText(totalText(extraBoxes));
            body.add(Box.createVerticalStrut(4));
            body.add(total);
        }

        // ---- Leave out
        final List<String> excludes = FoodConfig.list(product, "food.exclude");
        final List<JCheckBox> excludeBoxes = new ArrayList<JCheckBox>();
        if (!excludes.isEmpty()) {
            body.add(heading("food.dlg.exclude"));
            JPanel grid = new JPanel(new GridLayout(0, 3, 10, 6));
            for (String x : excludes) {
                JCheckBox box = new JCheckBox(x);
                box.setFont(FONT);
                box.setFocusPainted(false);
                // Exclusions are preselected only on an exact text match with the configured
                // value.
                box.setSelected(present != null && present.excludes.contains(x));
                excludeBoxes.add(box);
                grid.add(box);
            }
            grid.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(grid);
        }

        JButton okButton = new JButton(AppLocal.getIntString("food.ok"));
        JButton cancel = new JButton(AppLocal.getIntString("food.cancel"));
        for (JButton b : new JButton[] { okButton, cancel }) {
            b.setFont(FONT.deriveFont(Font.BOLD));
            b.setPreferredSize(new Dimension(130, 46));
        }
        // Appends each checked extra and each checked exclusion to result, and takes the cook and
        // spice from the selected radio buttons.
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent a) {
                result.cook = selected(cookButtons);
                result.spice = selected(spiceButtons);
                for (JCheckBox box : extraBoxes) {
                    if (box.isSelected()) {
                        result.extras.add((FoodConfig.Extra) box.getClientProperty("extra"));
                    }
                }
                for (JCheckBox box : excludeBoxes) {
                    if (box.isSelected()) {
                        result.excludes.add(box.getText());
                    }
                }
                // The flag is set before dispose, because dispose ends the modal wait in ask.
                ok[0] = true;
                d.dispose();
            }
        });
        cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent a) {
                d.dispose();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttons.add(cancel);
        buttons.add(okButton);

        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        d.getContentPane().add(scroll, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers OK.
        d.getRootPane().setDefaultButton(okButton);
        d.pack();
        java.awt.Dimension ps = d.getSize();
        // The width is at least 560, and the height is the packed height plus 10, clamped to
        // 320..640. Example: packed 400x800 becomes 560x640, and the scroll pane takes the
        // overflow.
        d.setSize(Math.max(560, ps.width), Math.min(Math.max(320, ps.height + 10), 640));
        d.setLocationRelativeTo(parent);
        d.setVisible(true);
        // Closing the window without OK leaves the flag false, so this returns null, the same as
        // Cancel.
        return ok[0] ? result : null;
    }

    private static JLabel heading(String key) {
        JLabel l = new JLabel(AppLocal.getIntString(key));
        l.setFont(FONT.deriveFont(Font.BOLD));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setBorder(BorderFactory.createEmptyBorder(12, 0, 6, 0));
        return l;
    }

    /** Builds one radio group, with "None" as the first choice. Returns its buttons. */
    private static List<JRadioButton> radioGroup(JPanel body, String headingKey, List<String> values, String present) {
        List<JRadioButton> buttons = new ArrayList<JRadioButton>();
        if (values.isEmpty()) {
            return buttons;
        }
        body.add(heading(headingKey));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        ButtonGroup group = new ButtonGroup();
        JRadioButton none = new JRadioButton(AppLocal.getIntString("food.dlg.none"));
        none.setFont(FONT);
        none.setActionCommand("");
        group.add(none);
        row.add(none);
        buttons.add(none);
        // None starts selected. A later value equal to present takes the selection, because the
        // ButtonGroup keeps only one selected; an empty or unknown present leaves None chosen.
        none.setSelected(true);

        for (String v : values) {
            JRadioButton b = new JRadioButton(v);
            b.setFont(FONT);
            b.setActionCommand(v);
            b.setFocusPainted(false);
            group.add(b);
            row.add(b);
            buttons.add(b);
            if (v.equals(present)) {
                b.setSelected(true);
            }
        }
        body.add(row);
        return buttons;
    }

    /**
     * Returns the action command of the first selected button, or "" when the list is empty.
     */
    private static String selected(List<JRadioButton> buttons) {
        for (JRadioButton b : buttons) {
            if (b.isSelected()) {
                return b.getActionCommand();
            }
        }
        return "";
    }

    /**
     * Example: checked extras priced 1 and 2.5 give the localized food.dlg.extratotal text with
     * 3.5 in currency format; a sum of zero gives a single space.
     */
    private static String totalText(List<JCheckBox> boxes) {
        double sum = 0;
        for (JCheckBox b : boxes) {
            if (b.isSelected()) {
                sum += ((FoodConfig.Extra) b.getClientProperty("extra")).price;
            }
        }
        return sum > 0
                ? AppLocal.getIntString("food.dlg.extratotal", Formats.CURRENCY.formatValue(Double.valueOf(sum)))
                : " ";
    }
}
