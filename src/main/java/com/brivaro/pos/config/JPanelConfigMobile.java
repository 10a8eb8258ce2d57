/*
 * Builds the Swing settings page that edits the mobile.* and wholesale.* properties of an
 * AppConfig: the sales report, phone orders and wholesale orders. loadProperties fills every
 * widget from the config and remembers that config for runTest. Every editable widget reports to
 * one DirtyManager, which hasChanged reads. saveProperties writes the widgets back and clears the
 * flag. The kitchen combo box maps to the stored strings in KITCHEN_MODES by position, so the
 * labels and that array must stay in the same order.
 */
package com.brivaro.pos.config;

import com.brivaro.data.user.DirtyManager;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.mobile.SalesReportService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

/**
 * Mobile settings (mobile.* config keys): the sales report's store id and key, phone orders and
 * wholesale orders.
 *
 * <p>The web page address is read-only and can be copied.
 */
public class JPanelConfigMobile extends JPanel implements PanelConfig {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);

    /**
     * Shared change tracker: every editable widget registers it as an action, document or change
     * listener, so any edit marks the page changed; loadProperties and saveProperties reset it.
     */
    private final DirtyManager dirty = new DirtyManager();
    /**
     * Set only by loadProperties; runTest returns early while it is still null, because sendTest
     * needs it.
     */
    private AppConfig config;

    private final JCheckBox enabled = new JCheckBox(AppLocal.getIntString("label.mobileenable"));
    private final JTextField store = field(220);
    private final JTextField key = field(300);
    /**
     * Sales report interval: starts at 60, limited to 30 through 3600, steps of 10.
     */
    private final JSpinner interval = new JSpinner(new SpinnerNumberModel(60, 30, 3600, 10));
    /**
     * Made read-only in the constructor; filled from SalesReportService.pageUrl on load.
     */
    private final JTextField address = field(300);
    private final ConfigHelp status = ConfigHelp.status(420);
    private final JButton test = new JButton(AppLocal.getIntString("button.mobiletest"));
    private final JButton copy = new JButton(AppLocal.getIntString("button.copyaddress"));

    /** Phone orders received by this till. */
    private final JPanel ordersBox = new JPanel(new GridBagLayout());
    private final JCheckBox receive = new JCheckBox(AppLocal.getIntString("ui.phone.receive"));
    /**
     * Order poll interval: starts at 5, limited to 3 through 120, steps of 1.
     */
    private final JSpinner ordersInterval = new JSpinner(new SpinnerNumberModel(5, 3, 120, 1));
    private final JComboBox<String> kitchen = new JComboBox<>(new String[] {
        AppLocal.getIntString("ui.custqr.kitchenoff"),
        AppLocal.getIntString("ui.custqr.kitchenauto"),
        AppLocal.getIntString("ui.custqr.kitchenbutton") });
    /**
     * Stored values for the kitchen combo entries, index for index: 0 is "off", 1 is "auto", 2 is
     * "button".
     */
    private final static String[] KITCHEN_MODES = {"off", "auto", "button"};
    private final JCheckBox sound = new JCheckBox(AppLocal.getIntString("ui.phone.sound"));
    private final ConfigHelp ordersStatus = ConfigHelp.status(420);

    /** Wholesale orders received by this till. */
    private final JPanel wsBox = new JPanel(new GridBagLayout());
    private final JCheckBox wsReceive = new JCheckBox(AppLocal.getIntString("ui.ws.receive"));
    private final JCheckBox wsSound = new JCheckBox(AppLocal.getIntString("ui.phone.sound"));

    public JPanelConfigMobile() {
        super(new BorderLayout());
        setOpaque(false);

        enabled.setFont(FONT);
        enabled.setOpaque(false);
        enabled.addActionListener(dirty);

        store.getDocument().addDocumentListener(dirty);
        key.getDocument().addDocumentListener(dirty);
        interval.addChangeListener(dirty);
        interval.setFont(FONT);
        interval.setPreferredSize(new Dimension(90, 30));

        address.setEditable(false);
        address.setBackground(new Color(0xF4F4F4));
        // Each button is at least 130 wide, or wider if its label needs it, and 32 high.
        for (JButton b : new JButton[] { test, copy }) {
            b.setFont(FONT);
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(Math.max(130, b.getPreferredSize().width), 32));
        }
        test.addActionListener(e -> runTest());
        // Copies the current address text to the system clipboard, even while the address row is
        // hidden.
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new StringSelection(address.getText()), null));

        JComponent help = ConfigHelp.text(AppLocal.getIntString("label.mobilehelp"));
        help.setForeground(Color.DARK_GRAY);

        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 5, 12);

        int row = 0;
        // The enable box spans both columns; gridwidth goes back to 1 so addRow puts labels in
        // column 0 and inputs in column 1.
        c.gridx = 0; c.gridy = row++; c.gridwidth = 2; form.add(enabled, c); c.gridwidth = 1;
        row = addRow(form, c, row, "label.mobilestore", store);
        row = addRow(form, c, row, "label.mobilekey", key);
        row = addRow(form, c, row, "label.mobileinterval", interval);

        // The larger top inset of 16 sets the address block apart; the next addRow or explicit
        // insets restores 5.
        c.gridx = 0; c.gridy = row++; c.insets = new Insets(16, 0, 5, 12);
        form.add(label(AppLocal.getIntString("label.mobileurl")), c);
        // Column 1 of this row holds the show toggle, and the address row goes one row below it,
        // also in column 1.
        c.gridx = 1;
        // the address sits behind a "Show" toggle, closed by default
        JPanel addressRow = new JPanel(new BorderLayout(8, 0));
        addressRow.setOpaque(false);
        addressRow.add(address, BorderLayout.CENTER);
        addressRow.add(copy, BorderLayout.EAST);
        addressRow.setVisible(false);
        JButton show = new JButton(AppLocal.getIntString("ui.set.mobileshow"),
            com.brivaro.pos.ui.DuoIcons.get("Eye", 16, new Color(0x334155)));
        show.setFont(FONT);
        show.setFocusable(false);
        show.addActionListener(e -> {
            // Flips the address row and swaps the label and the Eye/EyeOff icon; revalidate is
            // needed so the grid lays out again for the row that appeared or vanished.
            boolean shown = !addressRow.isVisible();
            addressRow.setVisible(shown);
            show.setText(AppLocal.getIntString(shown ? "ui.set.mobilehide" : "ui.set.mobileshow"));
            show.setIcon(com.brivaro.pos.ui.DuoIcons.get(shown ? "EyeOff" : "Eye", 16,
                new Color(0x334155)));
            revalidate();
            repaint();
        });
        JPanel showRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        showRow.setOpaque(false);
        showRow.add(show);
        form.add(showRow, c);
        // gridx is still 1 here, so the address row lines up under the toggle, not under the
        // label.
        c.gridy = row++; c.insets = new Insets(4, 0, 5, 12);
        form.add(addressRow, c);

        // From here gridx stays 0 and gridwidth stays 2, so the test row, help text and both order
        // boxes span the full width.
        c.gridx = 0; c.gridy = row++; c.gridwidth = 2; c.insets = new Insets(14, 0, 5, 12);
        JPanel testRow = new JPanel(new BorderLayout(12, 0));
        testRow.setOpaque(false);
        testRow.add(test, BorderLayout.WEST);
        testRow.add(status, BorderLayout.CENTER);
        form.add(testRow, c);
        c.gridy = row++; c.insets = new Insets(12, 0, 5, 12);
        form.add(help, c);

        c.gridy = row++; c.insets = new Insets(18, 0, 5, 12);
        buildOrdersBox();
        form.add(ordersBox, c);
        // shown only when the wholesale feature is on (see loadProperties)
        c.gridy = row++;
        buildWholesaleBox();
        form.add(wsBox, c);

        JPanel padded = new JPanel(new BorderLayout());
        padded.setOpaque(false);
        padded.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        padded.add(form, BorderLayout.NORTH);
        add(padded, BorderLayout.CENTER);
    }

    /** Phone and online orders into the till: receiving, poll interval, the kitchen ticket
     *  and the bell. */
    private void buildOrdersBox() {
        // Called once from the constructor; wires the combo box, both check boxes and the spinner
        // to the dirty tracker, and draws a top rule to separate this box from the form above.
        ordersBox.setOpaque(false);
        ordersBox.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0xE2E8F0)),
            BorderFactory.createEmptyBorder(14, 0, 0, 0)));

        kitchen.setFont(FONT);
        kitchen.addActionListener(dirty);
        for (JCheckBox b : new JCheckBox[] { receive, sound }) {
            b.setFont(FONT);
            b.setOpaque(false);
            b.addActionListener(dirty);
        }
        ordersInterval.addChangeListener(dirty);
        ordersInterval.setFont(FONT);
        ordersInterval.setPreferredSize(new Dimension(90, 30));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 5, 12);
        c.gridx = 0; c.gridy = 0; c.gridwidth = 2;
        JLabel title = label(AppLocal.getIntString("ui.phone.title"));
        title.setFont(FONT.deriveFont(Font.BOLD, 15f));
        ordersBox.add(title, c);

        // gridwidth is still 2 from the title, so the receive box spans both columns.
        c.gridy = 1; ordersBox.add(receive, c);
        c.gridwidth = 1;
        // addRow starts at row 2 and returns the next free row: the interval goes to row 2 and the
        // kitchen to row 3, so sound lands on 4, the status on 5 and the help on 6.
        int orow = addRow(ordersBox, c, 2, "ui.phone.interval", ordersInterval);
        orow = addRow(ordersBox, c, orow, "ui.custqr.kitchen", kitchen);
        c.gridx = 0; c.gridwidth = 2;
        c.gridy = orow++; ordersBox.add(sound, c);
        c.gridy = orow++; ordersBox.add(ordersStatus, c);
        c.gridy = orow;
        JComponent help = ConfigHelp.text(AppLocal.getIntString("ui.phone.sethelp"));
        help.setForeground(Color.DARK_GRAY);
        ordersBox.add(help, c);
    }

    /** Wholesale orders: receiving and the bell. */
    private void buildWholesaleBox() {
        // Everything here sits in column 0, one item per row, under the same top rule as the
        // orders box.
        wsBox.setOpaque(false);
        wsBox.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0xE2E8F0)),
            BorderFactory.createEmptyBorder(14, 0, 0, 0)));
        for (JCheckBox b : new JCheckBox[] { wsReceive, wsSound }) {
            b.setFont(FONT);
            b.setOpaque(false);
            b.addActionListener(dirty);
        }
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 5, 12);
        c.gridx = 0; c.gridy = 0;
        JLabel title = label(AppLocal.getIntString("ui.ws.title"));
        title.setFont(FONT.deriveFont(Font.BOLD, 15f));
        wsBox.add(title, c);
        c.gridy = 1; wsBox.add(wsReceive, c);
        c.gridy = 2; wsBox.add(wsSound, c);
        c.gridy = 3;
        JComponent help = ConfigHelp.text(AppLocal.getIntString("ui.ws.sethelp"));
        help.setForeground(Color.DARK_GRAY);
        wsBox.add(help, c);
    }

    /** Shows the last order pull time or the last error. */
    private void showOrdersStatus() {
        // An error wins over a pull time; with neither, the text is cleared. Only loadProperties
        // calls this, so it shows the state at load time and does not refresh by itself.
        java.time.LocalDateTime last = com.brivaro.pos.mobile.MobileOrders.lastPull();
        String err = com.brivaro.pos.mobile.MobileOrders.lastError();
        if (err != null) {
            ordersStatus.setForeground(new Color(0xC62828));
            ordersStatus.setText(AppLocal.getIntString("ui.phone.setproblem", err));
        } else if (last != null) {
            ordersStatus.setForeground(new Color(0x2E7D32));
            ordersStatus.setText(AppLocal.getIntString("ui.phone.setlast",
                last.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))));
        } else {
            ordersStatus.setText("");
        }
    }

    /**
     * Puts the label in column 0 and the input in column 1 of the given row. It also resets the
     * insets to 5/0/5/12, undoing any wider top inset the caller set. It leaves gridx at 1, so
     * callers set gridx back to 0 before adding a full-width item. It returns row + 1.
     */
    private static int addRow(JPanel form, GridBagConstraints c, int row, String labelKey, Component input) {
        c.gridx = 0; c.gridy = row; c.insets = new Insets(5, 0, 5, 12);
        form.add(label(AppLocal.getIntString(labelKey)), c);
        c.gridx = 1;
        form.add(input, c);
        return row + 1;
    }

    private static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(FONT);
        return l;
    }

    /**
     * Fixed preferred width, height 30, in the page font.
     */
    private static JTextField field(int width) {
        JTextField f = new JTextField();
        f.setFont(FONT);
        f.setPreferredSize(new Dimension(width, 30));
        return f;
    }

    /** Sends a test report with the entered store id and key and shows the result. */
    private void runTest() {
        if (config == null) return;
        // read the inputs on the EDT; the worker does not touch the fields
        final String s = store.getText(), k = key.getText();
        // The button stays disabled until done runs on the EDT, on success and on failure alike,
        // so only one test runs at a time.
        test.setEnabled(false);
        status.setForeground(Color.DARK_GRAY);
        status.setText(AppLocal.getIntString("label.mobilesending"));
        new SwingWorker<SalesReportService.Status, Void>() {
            @Override
            protected SalesReportService.Status doInBackground() {
                // The network send runs off the EDT, using the store id and key copied above.
                return SalesReportService.sendTest(config, s, k);
            }

            @Override
            protected void done() {
                test.setEnabled(true);
                try {
                    // get rethrows any exception from doInBackground; the catch below shows its
                    // message, and String.valueOf turns a null message into "null".
                    SalesReportService.Status r = get();
                    // Success shows the reported time as HH:mm:ss in green; failure shows the
                    // service's message in red.
                    if (r.ok) {
                        status.setForeground(new Color(0x2E7D32));
                        status.setText(AppLocal.getIntString("message.mobiletestok",
                            r.time.format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
                    } else {
                        status.setForeground(new Color(0xC62828));
                        status.setText(AppLocal.getIntString("message.mobiletestfail", r.message));
                    }
                } catch (Exception ex) {
                    status.setForeground(new Color(0xC62828));
                    status.setText(AppLocal.getIntString("message.mobiletestfail", String.valueOf(ex.getMessage())));
                }
            }
        }.execute();
    }

    @Override
    public boolean hasChanged() {
        // True after any widget edit since the last load or save.
        return dirty.isDirty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    @Override
    public void loadProperties(AppConfig config) {
        this.config = config;
        // Only the exact text "true" ticks the box; a missing key or any other value leaves it
        // unticked.
        enabled.setSelected("true".equals(config.getProperty("mobile.enabled")));
        store.setText(valueOf(config.getProperty("mobile.store")));
        key.setText(valueOf(config.getProperty("mobile.key")));
        interval.setValue(SalesReportService.intervalOf(config));
        address.setText(SalesReportService.pageUrl(config));
        receive.setSelected(com.brivaro.pos.mobile.MobileOrders.receivesHere(config));
        ordersInterval.setValue(com.brivaro.pos.mobile.MobileOrders.intervalOf(config));
        // indexOf gives -1 for a mode outside the three known ones, and setSelectedIndex(-1)
        // clears the selection; saveProperties then writes "off" for it.
        kitchen.setSelectedIndex(java.util.Arrays.asList(KITCHEN_MODES)
            .indexOf(com.brivaro.pos.mobile.MobileOrders.kitchenMode(config)));
        sound.setSelected(com.brivaro.pos.mobile.MobileOrders.soundOn(config));
        // shown when either phone orders or customer orders are on
        ordersBox.setVisible(com.brivaro.pos.forms.DuoFeatures.on("phoneorders")
            || com.brivaro.pos.forms.DuoFeatures.on("customerorders"));
        // wholesale orders depend on the wholesale feature
        wsReceive.setSelected(com.brivaro.pos.mobile.WsOrders.receivesHere(config));
        wsSound.setSelected(com.brivaro.pos.mobile.WsOrders.soundOn(config));
        wsBox.setVisible(com.brivaro.pos.forms.DuoFeatures.on("wholesale"));
        // Shows the last order pull state at the moment the page loads.
        showOrdersStatus();
        // Cleared last, because the setText, setValue and setSelectedIndex calls above fire the
        // dirty listeners.
        dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        config.setProperty("mobile.enabled", String.valueOf(enabled.isSelected()));
        // The store id and key are trimmed before they are stored; the test sends the text as
        // typed.
        config.setProperty("mobile.store", store.getText().trim());
        config.setProperty("mobile.key", key.getText().trim());
        // Spinner values are stored as decimal text, for example "60".
        config.setProperty("mobile.interval", String.valueOf(interval.getValue()));
        config.setProperty("mobile.orders", String.valueOf(receive.isSelected()));
        config.setProperty("mobile.orders.interval", String.valueOf(ordersInterval.getValue()));
        // Math.max turns "no selection" (-1) into index 0, so "off" is written.
        config.setProperty("mobile.orders.kitchenmode",
            KITCHEN_MODES[Math.max(0, kitchen.getSelectedIndex())]);
        config.setProperty("mobile.orders.sound", String.valueOf(sound.isSelected()));
        config.setProperty("wholesale.orders", String.valueOf(wsReceive.isSelected()));
        config.setProperty("wholesale.orders.sound", String.valueOf(wsSound.isSelected()));
        // The two sound flags are also passed to OrderBell.remember, under the same keys they are
        // saved with.
        com.brivaro.pos.online.OrderBell.remember("mobile.orders.sound", sound.isSelected());
        com.brivaro.pos.online.OrderBell.remember("wholesale.orders.sound", wsSound.isSelected());
        // Cleared so that hasChanged reports false right after a save.
        dirty.setDirty(false);
    }

    /**
     * Maps a missing property (null) to an empty field.
     */
    private static String valueOf(String s) {
        return s == null ? "" : s;
    }
}
