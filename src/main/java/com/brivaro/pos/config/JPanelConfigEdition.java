/*
 * shows the current edition and food choice and lets the user pick another through EditionChoice.
 * a confirmed, different choice is written straight to EditionChoice's file, then the program
 * exits. nothing passes through AppConfig, so load, save and hasChanged do nothing, and the
 * settings dialog never sees a change from this panel.
 */
package com.brivaro.pos.config;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.EditionChoice;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * edition and food module. changing them saves the new choice and closes the
 * program.
 *
 * @see EditionChoice
 */
public class JPanelConfigEdition extends JPanel implements PanelConfig {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);

    public JPanelConfigEdition() {
        super(new BorderLayout());

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // read once when the panel is built; the label and the comparison in change both use this
        // snapshot.
        String[] now = EditionChoice.current();
        JLabel current = new JLabel(AppLocal.getIntString("edition.current",
                now == null ? "-" : name(now)));
        current.setFont(FONT.deriveFont(Font.BOLD, 15f));
        current.setAlignmentX(LEFT_ALIGNMENT);
        content.add(current);
        content.add(Box.createVerticalStrut(12));

        JButton change = new JButton(AppLocal.getIntString("edition.change"));
        change.setFont(FONT);
        change.setAlignmentX(LEFT_ALIGNMENT);
        change.addActionListener(e -> change(now));
        content.add(change);
        content.add(Box.createVerticalStrut(12));

        JComponent hint = ConfigHelp.text(AppLocal.getIntString("edition.changehint"));
        hint.setAlignmentX(LEFT_ALIGNMENT);
        content.add(hint);

        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
        add(content, BorderLayout.NORTH);
    }

    /**
     * element 1 picks the localized edition text, and a third element equal to food appends +
     * Food, e.g. {a, pro, food} gives the edition.pro text plus + Food.
     */
    static String name(String[] choice) {
        return AppLocal.getIntString("edition." + choice[1])
                + (choice.length > 2 && "food".equals(choice[2]) ? " + Food" : "");
    }

    private void change(String[] now) {
        // ask for the new choice; after confirmation it is saved and the program exits
        String[] next = EditionChoice.ask(now);
        // returns without asking when the dialog was cancelled (null) or all three elements match
        // the current choice.
        if (next == null || (now != null && now[0].equals(next[0])
                && now[1].equals(next[1]) && now[2].equals(next[2]))) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, AppLocal.getIntString("edition.changeconfirm", name(next)),
                AppLocal.getIntString("edition.title"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // the third element becomes the boolean food flag.
            EditionChoice.save(EditionChoice.file(), next[0], next[1], "food".equals(next[2]));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    AppLocal.getIntString("edition.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(this, AppLocal.getIntString("edition.changed"),
                AppLocal.getIntString("edition.title"), JOptionPane.INFORMATION_MESSAGE);
        // the exit is reached only after a successful save and the user's acknowledgement; a
        // failed save shows the error and keeps the program running.
        System.exit(0);
    }

    @Override
    public void loadProperties(AppConfig config) {
        // nothing of the edition is kept in config
    }

    @Override
    public void saveProperties(AppConfig config) {
        // never written here — see change()
    }

    @Override
    public boolean hasChanged() {
        return false;
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }
}
