/*
 * Collects the till's config-file settings as sections, each a PanelConfig shown under a titled
 * frame, in a fixed order with some sections added only when the installation offers them. loadAll
 * and saveAll run every section against one AppConfig on the config file; saveAll then writes the
 * file once and reloads the running properties. An embedding page calls setEmbedded to strip the
 * frames, then takeSections to place the components itself, while load and save still go through
 * this panel. The private nested classes are small ConfigForm sections for settings that need no
 * panel of their own.
 */
package com.brivaro.pos.config;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.forms.EditionChoice;
import com.brivaro.pos.printer.DeviceTicket;
import com.brivaro.pos.share.ShareSetup;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The till's settings kept in the config file, in sections: each section is a
 * {@link PanelConfig}. On its own the panel shows every section, one under the other; the
 * settings page embeds it and takes the sections into cards of its own.
 */
public class JPanelConfiguration extends JPanel {

    private final AppView app;
    /**
     * In the order added; load and save run through all of them, even those placed elsewhere by an
     * embedding page.
     */
    private final List<PanelConfig> panels = new ArrayList<>();
    /** Section key to {title, component}, in the order they are shown. */
    private final Map<String, Object[]> sections = new LinkedHashMap<>();

    public JPanelConfiguration(AppView app) {
        this.app = app;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        section("general", "label.cfg.general", new General());
        section("company", "ui.setcard.company", new Company());
        section("locale", "ui.setcard.locale", new JPanelConfigLocale());
        section("ticket", "ui.setcard.ticket", new Receipt());
        section("peripheral", "ui.setcard.peripheral", new Printers());
        section("system", "ui.setcard.system", new JPanelConfigSystem());
        section("menus", "label.menusettab", new JPanelConfigMenus(app));
        section("payment", "ui.setcard.payment", new Payment());
        section("mobile", "label.mobiletab", new JPanelConfigMobile());
        section("backup", "label.backuptab", new JPanelConfigBackup(app));
        section("links", "label.linkstab", new JPanelConfigLinks());
        // Sections of what this installation offers.
        if (DuoFeatures.on("shop")) {
            section("online", "label.onlinetab", new JPanelConfigOnline());
        }
        if (DuoFeatures.on("arca")) {
            section("arca", "label.arcatab", new JPanelConfigArca());
        }
        if (ShareSetup.mode() != null) {
            section("share", "share.title", new JPanelConfigShare());
        }
        if (EditionChoice.unified()) {
            section("edition", "edition.title", new JPanelConfigEdition());
        }
        section("database", "label.dbtab", new JPanelConfigDbMore());
    }

    private void section(String key, String titleKey, PanelConfig panel) {
        String title = AppLocal.getIntString(titleKey);
        // Every section's component must be a JComponent, since it gets a border here.
        JComponent c = (JComponent) panel.getConfigComponent();
        panels.add(panel);
        sections.put(key, new Object[] {title, c});
        // The titled frame goes outside the section's own border; setEmbedded takes the inner one
        // back out.
        c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                c.getBorder()));
        c.setAlignmentX(LEFT_ALIGNMENT);
        add(c);
    }

    /**
     * Runs as a provider of sections inside another page: the sections leave this panel, without
     * the frame each has here, so the page can place them.
     */
    public void setEmbedded() {
        // Only this panel lets go of the components; the sections map still holds them for
        // takeSections.
        removeAll();
        for (Object[] s : sections.values()) {
            JComponent c = (JComponent) s[1];
            // Only compound borders are unwrapped, so a section that had no frame put on is left
            // alone.
            if (c.getBorder() instanceof javax.swing.border.CompoundBorder) {
                c.setBorder(((javax.swing.border.CompoundBorder) c.getBorder()).getInsideBorder());
            }
        }
        revalidate();
    }

    /** The sections, key to {title, component}; the caller removes those it places. */
    public Map<String, Object[]> takeSections() {
        // A copy, so the caller can remove entries without changing this panel's map; the
        // components themselves are shared.
        return new LinkedHashMap<>(sections);
    }

    /** Fills every section from the config file as it is saved now. */
    public void loadAll() {
        // A new AppConfig on the config file, not the running program's properties object.
        AppConfig config = fileConfig();
        for (PanelConfig p : panels) {
            p.loadProperties(config);
        }
    }

    /**
     * Writes every section into the config file, and lets the running program see the new
     * values.
     */
    public void saveAll() throws IOException {
        AppConfig config = fileConfig();
        for (PanelConfig p : panels) {
            // All sections write into the same object, so the file is saved only once, after the
            // last one.
            p.saveProperties(config);
        }
        config.save();
        // When the running properties are not an AppConfig they are not reloaded here.
        if (app.getProperties() instanceof AppConfig) {
            ((AppConfig) app.getProperties()).load();
        }
    }

    private AppConfig fileConfig() {
        return new AppConfig(app.getProperties().getConfigFile());
    }

    /**
     * How the till works: in a window or on the whole screen, and how open sales are kept
     * (simple: one at a time; standard: a list of held sales; restaurant: one per table).
     */
    private static final class General extends ConfigForm {

        private static final String SCREEN = "machine.screenmode";
        private static final String BAG = "machine.ticketsbag";

        /**
         * The items are the values stored in the config file.
         */
        private final JComboBox<String> screen = new JComboBox<>(new String[] {"window", "fullscreen"});
        private final JComboBox<String> bag = new JComboBox<>(new String[] {"simple", "standard", "restaurant"});

        General() {
            ConfigChoices.translate(screen);
            ConfigChoices.translate(bag);
            row("label.cfg.screenmode", screen);
            row("label.cfg.ticketsbag", bag);
        }

        @Override
        public void loadProperties(AppConfig config) {
            // Any value but "fullscreen", a missing one included, shows as window.
            screen.setSelectedItem("fullscreen".equals(config.getProperty(SCREEN)) ? "fullscreen" : "window");
            String b = config.getProperty(BAG);
            // A missing or unknown value, such as "queue", shows as standard and is saved as such.
            bag.setSelectedItem("simple".equals(b) || "restaurant".equals(b) ? b : "standard");
            dirty.setDirty(false);
        }

        @Override
        public void saveProperties(AppConfig config) {
            config.setProperty(SCREEN, (String) screen.getSelectedItem());
            config.setProperty(BAG, (String) bag.getSelectedItem());
            dirty.setDirty(false);
        }
    }

    /**
     * The company's tax details printed on receipts, under the name, address and phone that the
     * shop card holds.
     */
    private static final class Company extends ConfigForm {

        private static final String TAX_ID = "company.taxid";

        private final JTextField taxId = new JTextField();

        Company() {
            row("label.cfg.taxid", taxId);
        }

        @Override
        public void loadProperties(AppConfig config) {
            String v = config.getProperty(TAX_ID);
            taxId.setText(v == null ? "" : v);
            dirty.setDirty(false);
        }

        @Override
        public void saveProperties(AppConfig config) {
            config.setProperty(TAX_ID, taxId.getText().trim());
            dirty.setDirty(false);
        }
    }

    /** Card payments: with a card terminal, the sales screen takes them in the terminal's window. */
    private static final class Payment extends ConfigForm {

        private static final String TERMINAL = "payment.terminal";

        private final JCheckBox terminal = new JCheckBox(AppLocal.getIntString("label.cfg.cardterminal"));

        Payment() {
            row(null, terminal);
        }

        @Override
        public void loadProperties(AppConfig config) {
            // Off unless the value is exactly "true", unlike the receipt flags, which are on
            // unless switched off.
            terminal.setSelected("true".equals(config.getProperty(TERMINAL)));
            dirty.setDirty(false);
        }

        @Override
        public void saveProperties(AppConfig config) {
            config.setProperty(TERMINAL, String.valueOf(terminal.isSelected()));
            dirty.setDirty(false);
        }
    }

    /** What the printed receipt shows: notes, tax lines and the total lines. */
    private static final class Receipt extends ConfigForm {

        /** Setting key and label key; every one is on unless switched off. */
        private static final String[][] FLAGS = {
            {"memo.receipt", "label.cfg.memoreceipt"},
            {"memo.kitchen", "label.cfg.memokitchen"},
            {"tax.receipt", "label.cfg.taxreceipt"},
            {"receipt.show.count", "label.cfg.showcount"},
            {"receipt.show.subtotal", "label.cfg.showsubtotal"},
            {"receipt.show.discount", "label.cfg.showdiscount"},
            {"receipt.show.pay", "label.cfg.showpay"},
            {"receipt.show.paid", "label.cfg.showpaid"},
        };

        private final JCheckBox[] boxes = new JCheckBox[FLAGS.length];

        Receipt() {
            for (int i = 0; i < FLAGS.length; i++) {
                boxes[i] = new JCheckBox(AppLocal.getIntString(FLAGS[i][1]));
                row(null, boxes[i]);
            }
        }

        @Override
        public void loadProperties(AppConfig config) {
            for (int i = 0; i < FLAGS.length; i++) {
                // Only an exact, lower-case "false" switches a flag off; a missing key shows
                // ticked.
                boxes[i].setSelected(!"false".equals(config.getProperty(FLAGS[i][0])));
            }
            dirty.setDirty(false);
        }

        @Override
        public void saveProperties(AppConfig config) {
            for (int i = 0; i < FLAGS.length; i++) {
                config.setProperty(FLAGS[i][0], String.valueOf(boxes[i].isSelected()));
            }
            dirty.setDirty(false);
        }
    }

    /**
     * The receipt printer and the kitchen printers 2 to 6: the kind of output and its
     * parameter (printer name, file or port), as {@link DeviceTicket} reads them.
     */
    private static final class Printers extends ConfigForm {

        /**
         * A kitchen printer also gets a blank first choice, added in the constructor; the receipt
         * printer does not.
         */
        private static final String[] KINDS = {DeviceTicket.NONE, DeviceTicket.SCREEN,
            DeviceTicket.PRINTER, DeviceTicket.FILE, DeviceTicket.SERIAL};

        private final List<JComboBox<String>> kinds = new ArrayList<>();
        private final List<JTextField> params = new ArrayList<>();

        Printers() {
            // i runs 1 to 6: 1 is the receipt printer, 2 to 6 the kitchen printers; the lists are
            // indexed from 0.
            for (int i = 1; i <= 6; i++) {
                JComboBox<String> kind = new JComboBox<>(KINDS);
                if (i > 1) {
                    // Blank: a kitchen printer that prints where the receipt printer does.
                    kind.insertItemAt("", 0);
                }
                kind.setRenderer(new javax.swing.DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(javax.swing.JList<?> list,
                            Object value, int index, boolean selected, boolean focus) {
                        // Every other kind is shown under the name ConfigChoices gives it.
                        String text = "".equals(value) ? AppLocal.getIntString("label.cfg.sameprinter")
                                : ConfigChoices.name(value);
                        return super.getListCellRendererComponent(list, text, index, selected, focus);
                    }
                });
                JTextField param = new JTextField();
                param.putClientProperty("JTextField.placeholderText",
                        AppLocal.getIntString("label.cfg.printerparam"));
                kinds.add(kind);
                params.add(param);
                // Only the receipt printer takes the section caption; kitchen printers carry their
                // number beside the box.
                row(i == 1 ? "label.cfg.printer" : null, labelled(i, kind));
                // The parameter field sits on its own row under its kind.
                row(null, param);
            }
        }

        /** Kitchen printers are numbered; the receipt printer has its own caption. */
        private static JComponent labelled(int number, JComboBox<String> kind) {
            if (number == 1) {
                return kind;
            }
            JPanel row = new JPanel(new java.awt.BorderLayout(8, 0));
            row.setOpaque(false);
            row.add(new javax.swing.JLabel(AppLocal.getIntString("label.cfg.kitchenprinter", number)),
                    java.awt.BorderLayout.WEST);
            row.add(kind, java.awt.BorderLayout.CENTER);
            return row;
        }

        private static String key(int index) {
            // Index 0 uses the bare key, index 1 the key with ".2" added, up to index 5 with ".6",
            // matching the printer numbers.
            return index == 0 ? DeviceTicket.KEY : DeviceTicket.KEY + "." + (index + 1);
        }

        @Override
        public void loadProperties(AppConfig config) {
            for (int i = 0; i < kinds.size(); i++) {
                String v = config.getProperty(key(i));
                // A value "kind:param" is split at its first colon only, so "X:a:b" gives kind "X"
                // and parameter "a:b"; a missing or blank value selects SCREEN for the receipt
                // printer and the blank choice for a kitchen printer.
                String kind = v == null || v.isBlank() ? (i == 0 ? DeviceTicket.SCREEN : "")
                        : v.split(":", 2)[0].trim();
                kinds.get(i).setSelectedItem(kind);
                params.get(i).setText(v != null && v.contains(":") ? v.split(":", 2)[1] : "");
            }
            dirty.setDirty(false);
        }

        @Override
        public void saveProperties(AppConfig config) {
            for (int i = 0; i < kinds.size(); i++) {
                String kind = (String) kinds.get(i).getSelectedItem();
                String param = params.get(i).getText().trim();
                // The kind is stored alone when there is no parameter or the kind is blank, so a
                // parameter typed for a blank kitchen printer is dropped.
                config.setProperty(key(i), param.isEmpty() || kind.isEmpty() ? kind : kind + ":" + param);
            }
            dirty.setDirty(false);
        }

        @Override
        public Component getConfigComponent() {
            return this;
        }
    }
}
