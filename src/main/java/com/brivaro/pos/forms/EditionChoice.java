/*
 * Decides which edition and data-sharing mode a unified build runs, keeps that choice in a
 * properties file, and turns it into system properties. apply() is the entry point: it does
 * nothing unless the unified flag is set, loads the saved choice with load(file()), and otherwise
 * shows a modal dialog through ask() and dialog() and saves the answer. It then writes every entry
 * of properties() into the system properties, so it has to run before any code reads those
 * properties. Food-only builds use a separate settings folder and always force the food flag on.
 */
package com.brivaro.pos.forms;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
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
import javax.swing.SwingUtilities;

/**
 * The customer's choice on a unified build: which edition to run and how it
 * shares data. The choice is asked once, saved, and turned into system
 * properties by {@link #properties}.
 */
public final class EditionChoice {

    /** System property that marks a unified build. */
    public static final String UNIFIED = "duopos.unified";

    /**
     * These are the only accepted values. MODES order must match the order of the radio buttons in
     * dialog(), because OK maps button i to MODES[i]. EDITIONS[0] is the edition used when none is
     * known.
     */
    public static final String[] EDITIONS = { "korea", "argentina", "online" };
    public static final String[] MODES    = { "single", "nas", "main", "sub" };

    private EditionChoice() { }

    /** Food-Only mode. */
    public static boolean foodOnly() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // an absent property gives false.
        return Boolean.getBoolean("duopos.foodonly");
    }

    public static boolean unified() {
        return Boolean.getBoolean(UNIFIED);
    }

    /**
     * A null edition or mode gives false, because contains never matches null.
     */
    public static boolean valid(String edition, String mode) {
        return contains(EDITIONS, edition) && contains(MODES, mode);
    }

    /**
     * This is a linear scan with equals on the array entry, so a null value is never found rather
     * than throwing.
     */
    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The data folder for a choice. NAS has one folder for every edition; Main
     * and Sub get a Multi folder per edition and role; Single gets the
     * edition's own folder.
     */
    public static String dataFolder(String edition, String mode) {
        // Any edition other than korea or argentina maps to Online. For example, argentina with
        // main gives "DuoPOS-UI-Multi-Argentina-Main", korea with sub gives "DuoPOS-UI-Multi-Sub",
        // and korea with single gives "DuoPOS-UI".
        String name = "korea".equals(edition) ? "" : "argentina".equals(edition) ? "Argentina" : "Online";
        // A switch on a null String throws NullPointerException, so mode must not be null; callers
        // pass values that have already passed valid().
        switch (mode) {
            case "nas":
                return "DuoPOS-UI-NAS";
            case "main":
            case "sub":
                String role = "main".equals(mode) ? "Main" : "Sub";
                return "DuoPOS-UI-Multi-" + (name.isEmpty() ? "" : name + "-") + role;
            default:
                return name.isEmpty() ? "DuoPOS-UI" : "DuoPOS-UI-" + name;
        }
    }

    /** {@link #properties(String, String)} plus the Food-Only flag. */
    public static Map<String, String> properties(String edition, String mode, boolean food) {
        Map<String, String> p = properties(edition, mode);
        // When food is false no key is added, rather than "false".
        if (food) {
            p.put("duopos.food", "true");
        }
        return p;
    }

    /** The properties a choice implies. */
    public static Map<String, String> properties(String edition, String mode) {
        // A LinkedHashMap keeps insertion order, so apply() sets the properties in the order they
        // are put here.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("brivaro.isolated", "true");

        String folder = dataFolder(edition, mode);
        if (folder != null) {
            p.put("brivaro.datafolder", folder);
        }
        // Korea adds no edition flag and single adds no mode flag; their absence is what selects
        // them.
        if ("argentina".equals(edition)) {
            p.put("duopos.edition.arca", "true");
        } else if ("online".equals(edition)) {
            p.put("duopos.edition.online", "true");
        }

        if ("nas".equals(mode)) {
            p.put("duopos.nas", "true");
        } else if ("main".equals(mode) || "sub".equals(mode)) {
            p.put("duopos.multi", mode);
        }
        return p;
    }

    public static File file() {
        // LOCALAPPDATA is usually set only on Windows; elsewhere the file goes under a hidden
        // folder in the home directory, such as .duopos-DuoPOS-UI.
        String base = System.getenv("LOCALAPPDATA");
        // Food-only builds keep their own folder, so their choice is stored apart from the normal
        // build's.
        String folder = foodOnly() ? "DuoPOS_FOOD" : "DuoPOS-UI";
        File dir = base == null
                ? new File(System.getProperty("user.home"), ".duopos-" + folder)
                : new File(base, folder);
        return new File(dir, "edition.properties");
    }

    /**
     * The saved choice, as {edition, mode, "" or "food"}, or null when never
     * chosen. A choice that cannot be read is the same as no choice: ask again
     * rather than guess.
     */
    public static String[] load(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        String edition = p.getProperty("edition");
        String mode = p.getProperty("mode");
        // Missing or unknown keys give null, so the caller asks again. The third element is "food"
        // when the build is food-only or the file says food=true, and "" otherwise.
        return valid(edition, mode)
                ? new String[] { edition, mode, !foodOnly() && !"true".equals(p.getProperty("food")) ? "" : "food" }
                : null;
    }

    public static void save(File file, String edition, String mode) throws IOException {
        save(file, edition, mode, false);
    }

    public static void save(File file, String edition, String mode, boolean food) throws IOException {
        // Refusing an invalid pair before writing means the file never holds a choice that load
        // would discard.
        if (!valid(edition, mode)) {
            throw new IOException("This combination does not exist: " + edition + " / " + mode);
        }
        // The file must have a parent directory; file() always gives one.
        Files.createDirectories(file.getParentFile().toPath());
        Properties p = new Properties();
        p.setProperty("edition", edition);
        p.setProperty("mode", mode);
        // The flag is stored as "true" or "false", and load accepts only "true".
        p.setProperty("food", String.valueOf(food));
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            p.store(out, "DuoPOS edition");
        }
    }

    /** The saved choice; null in a dedicated edition. */
    public static String[] current() {
        return unified() ? load(file()) : null;
    }

    /**
     * Ask once on a unified build and set the properties the choice implies.
     */
    public static void apply() {
        if (!unified()) {
            return;
        }
        String[] choice = load(file());
        if (choice == null) {
            // Passing null means the dialog starts on the first edition and the single mode.
            choice = ask(null);
            if (choice == null) {
                // The customer declined. The app cannot run half-configured, so
                // this is a quit, not a default.
                System.exit(0);
            }
            try {
                // The food flag saved here is computed the same way as in the loop below, so a
                // fresh answer and a later load yield the same properties.
                save(file(), choice[0], choice[1], foodOnly() || "food".equals(choice[2]));
            } catch (IOException e) {
                // Not persisted: this launch runs, the next asks again.
            }
        }
        // When a saved choice was loaded, nothing is written back; only a freshly asked choice is
        // saved.
        for (Map.Entry<String, String> e : properties(choice[0], choice[1], foodOnly() || "food".equals(choice[2])).entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    /** The font used throughout the choice dialog. */
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

    /**
     * Shows the choice dialog on the event thread. Returns
     * {@code {edition, mode, "" or "food"}} or null when cancelled.
     */
    public static String[] ask(String[] present) {
        // The one-slot array lets the lambda hand its result back, because captured locals must be
        // effectively final.
        String[][] result = new String[1][];
        Runnable show = () -> result[0] = dialog(present);
        try {
            // invokeAndWait throws if it is called on the event thread itself, so that case runs
            // the dialog directly.
            if (SwingUtilities.isEventDispatchThread()) {
                show.run();
            } else {
                SwingUtilities.invokeAndWait(show);
            }
        } catch (Exception e) {
            return null;
        }
        return result[0];
    }

    /**
     * Each button is added to both the group and the panel in call order, which fixes its index
     * for MODES.
     */
    private static JRadioButton radio(String key, ButtonGroup group, JPanel into) {
        JRadioButton button = new JRadioButton(AppLocal.getIntString(key));
        button.setFont(FONT);
        button.setAlignmentX(Container.LEFT_ALIGNMENT);
        group.add(button);
        into.add(button);
        return button;
    }

    private static String[] dialog(String[] present) {
        // All three slots stay null unless OK is pressed.
        final String[] out = new String[3]; // edition, mode, "" or "food"

        // The dialog is modal, so setVisible below blocks until it is disposed.
        JDialog d = new JDialog((Frame) null, AppLocal.getIntString("edition.title"), true);
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(18, 22, 10, 22));

        JLabel head = new JLabel("<html><body style='width: 430px'>"
                + AppLocal.getIntString("ui.edition.intro") + "</body></html>");
        head.setFont(FONT);
        head.setAlignmentX(Container.LEFT_ALIGNMENT);
        body.add(head);
        body.add(Box.createVerticalStrut(12));

        // The dialog offers no edition buttons: the edition comes from a valid present choice, or
        // else EDITIONS[0].
        final String edition = present != null && contains(EDITIONS, present[0]) ? present[0] : EDITIONS[0];

        JLabel howLabel = new JLabel(AppLocal.getIntString("edition.how"));
        howLabel.setFont(FONT.deriveFont(Font.BOLD));
        howLabel.setAlignmentX(Container.LEFT_ALIGNMENT);
        body.add(howLabel);

        ButtonGroup modeGroup = new ButtonGroup();
        // Keep this order identical to MODES.
        JRadioButton[] modeButtons = {
            radio("edition.single", modeGroup, body),
            radio("edition.nas", modeGroup, body),
            radio("edition.main", modeGroup, body),
            radio("edition.sub", modeGroup, body)
        };

        body.add(Box.createVerticalStrut(10));
        JCheckBox food = new JCheckBox(AppLocal.getIntString("edition.food"));
        food.setFont(FONT);
        food.setAlignmentX(Container.LEFT_ALIGNMENT);
        food.setFocusPainted(false);
        food.setSelected(foodOnly() || (present != null && present.length > 2 && "food".equals(present[2])));

        food.setSelected(false); // the checkbox is not shown, so it starts cleared

        body.add(Box.createVerticalStrut(8));
        JLabel features = new JLabel("<html><body style='width: 430px'>"
                + AppLocal.getIntString("ui.edition.features") + "</body></html>");
        features.setFont(FONT.deriveFont(Font.PLAIN, 12.5f));
        features.setAlignmentX(Container.LEFT_ALIGNMENT);
        body.add(features);

        body.add(Box.createVerticalStrut(8));
        JLabel warn = new JLabel("<html><body style='width: 430px'>"
                + AppLocal.getIntString("edition.warn") + "</body></html>");
        warn.setFont(FONT.deriveFont(Font.PLAIN, 12f));
        warn.setAlignmentX(Container.LEFT_ALIGNMENT);
        body.add(warn);

        int selectedMode = 0;
        if (present != null) {
            // An unknown mode leaves index 0, which is single.
            for (int i = 0; i < MODES.length; i++) if (MODES[i].equals(present[1])) selectedMode = i;
        }
        // Preselecting one button in the group means OK always finds a selected mode, so out[1] is
        // set.
        modeButtons[selectedMode].setSelected(true);

        JButton ok = new JButton(AppLocal.getIntString("edition.ok"));
        JButton cancel = new JButton(AppLocal.getIntString("edition.cancel"));
        ok.setFont(FONT);
        cancel.setFont(FONT);
        ok.addActionListener(x -> {
            out[0] = edition;
            for (int i = 0; i < modeButtons.length; i++) {
                if (modeButtons[i].isSelected()) out[1] = MODES[i];
            }
            // A food-only build forces "food" whatever the checkbox says.
            out[2] = (food.isSelected() || foodOnly()) ? "food" : "";
            d.dispose();
        });
        // Cancel leaves out[0] null, which dialog turns into a null result.
        cancel.addActionListener(x -> d.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        buttons.add(cancel);
        buttons.add(ok);

        d.getContentPane().add(body, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers OK.
        d.getRootPane().setDefaultButton(ok);
        d.pack();
        d.setLocationRelativeTo(null);
        // With no parent frame, keeping the dialog on top stops it from hiding behind other
        // windows at startup.
        d.setAlwaysOnTop(true);
        d.setVisible(true);
        // Closing the window with its title-bar control also leaves out[0] null, so it counts as a
        // cancel.
        return out[0] == null ? null : out;
    }
}
