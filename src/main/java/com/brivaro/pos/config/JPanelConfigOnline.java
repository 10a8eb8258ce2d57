/*
 * A Swing configuration page that edits the shop connection and sync options, and runs one-off
 * shop actions against whatever is typed on the form. The constructor attaches every checkbox,
 * text field and spinner to one DirtyManager. It lays the form out in two GridBagLayout columns
 * through addRow, addWide and addUnder, which pass the row counter along and share one constraints
 * object. Test, sync, customers, coupons and points run in SwingWorkers: each disables its button,
 * reports through show on the status line and re-enables the button in done. Cleanup runs on the
 * calling thread behind a confirm dialog. loadProperties stores the configuration these actions
 * use, and saveProperties writes either to a shared store or to this machine's properties.
 */
package com.brivaro.pos.config;

import com.brivaro.data.user.DirtyManager;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.online.OnlineException;
import com.brivaro.pos.online.OnlineSettings;
import com.brivaro.pos.online.OnlineStockSync;
import com.brivaro.pos.online.OnlineSyncService;
import com.brivaro.pos.online.OrderBell;
import com.brivaro.pos.online.ShopCleanup;
import com.brivaro.pos.online.ShopCoupons;
import com.brivaro.pos.online.ShopCustomers;
import com.brivaro.pos.online.ShopPoints;
import com.brivaro.pos.online.WooClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

/**
 * The "Online store" configuration page for the WooCommerce integration: shop connection,
 * stock sync, order import, customers, coupons, points and the cleanup of shop data.
 *
 * <p>Every control funnels into one dirty flag, like the other configuration pages.
 */
public class JPanelConfigOnline extends JPanel implements PanelConfig {

    /**
     * Font for every control on the page, applied in the constructor and by field.
     */
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

    /**
     * Receives action, document and change events from the editable controls, and hasChanged
     * reports its flag. The action buttons are never attached to it, so testing or syncing does
     * not mark the page as changed.
     */
    private final DirtyManager dirty = new DirtyManager();
    /**
     * Set by loadProperties and null before that. run and cleanUp then return at once,
     * takeCustomers and sendCoupons report a missing setting, and testPoints only proves the key.
     */
    private AppConfig config;

    private final JCheckBox enabled = new JCheckBox(AppLocal.getIntString("label.onlineenable"));
    /**
     * The constructor defaults shown here last only until loadProperties overwrites them from the
     * stored settings.
     */
    private final JCheckBox importOrders = new JCheckBox(AppLocal.getIntString("label.onlineorders"), true);
    private final JCheckBox importCustomers = new JCheckBox(AppLocal.getIntString("label.onlinecustomers"), true);
    private final JButton customersNow = new JButton(AppLocal.getIntString("button.onlinecustomers"));
    private final JCheckBox shopCoupons = new JCheckBox(AppLocal.getIntString("ui.shopcoupon.switch"), false);
    private final JButton couponsNow = new JButton(AppLocal.getIntString("ui.shopcoupon.now"));
    /** Whether this machine is the one that talks to the shop. */
    private final JCheckBox talksHere = new JCheckBox(AppLocal.getIntString("ui.shophome.here"), true);
    private final JButton cleanup = new JButton(AppLocal.getIntString("ui.shopclean.button"));
    private final JTextField url = field(360);
    private final JTextField key = field(360);
    private final JPasswordField secret = new JPasswordField();
    private final JPasswordField pointsKey = new JPasswordField();
    private final JButton pointsTest = new JButton(AppLocal.getIntString("button.onlinepointstest"));
    /**
     * Starts at 5, with a range of 1 to 1440 (a day in minutes) in steps of 1. The model keeps the
     * value inside that range, so typed() always reads a number between 1 and 1440.
     */
    private final JSpinner interval = new JSpinner(new SpinnerNumberModel(5, 1, 1440, 1));
    /**
     * Stock reserve from 0 to 9999, read in typed() as an int.
     */
    private final JSpinner reserve = new JSpinner(new SpinnerNumberModel(0, 0, 9999, 1));
    /**
     * The 600 here matches the 600px body width that show writes into its HTML.
     */
    private final ConfigHelp status = ConfigHelp.status(600);
    private final JCheckBox bell = new JCheckBox(AppLocal.getIntString("ui.webord.bell"));
    private final JButton bellTry = new JButton(AppLocal.getIntString("ui.webord.belltry"));
    private final JButton test = new JButton(AppLocal.getIntString("button.onlinetest"));
    private final JButton syncNow = new JButton(AppLocal.getIntString("button.onlinesync"));
    private final JButton syncAll = new JButton(AppLocal.getIntString("button.onlinesyncall"));

    /**
     * Wires the listeners first and then builds the form top to bottom. The order of the add calls
     * is the on-screen order, because each helper returns the next free row.
     */
    public JPanelConfigOnline() {
        super(new BorderLayout());
        setOpaque(false);

        // Toggling a checkbox fires an ActionEvent, which DirtyManager turns into a change.
        enabled.setFont(FONT); enabled.setOpaque(false); enabled.addActionListener(dirty);
        importOrders.setFont(FONT); importOrders.setOpaque(false); importOrders.addActionListener(dirty);
        importCustomers.setFont(FONT); importCustomers.setOpaque(false); importCustomers.addActionListener(dirty);
        customersNow.setFont(FONT); customersNow.setFocusable(false);
        // Action buttons run their task directly and are not attached to dirty.
        customersNow.addActionListener(e -> takeCustomers());
        bell.setFont(FONT); bell.setOpaque(false); bell.addActionListener(dirty);
        bellTry.setFont(FONT); bellTry.setFocusable(false);
        bellTry.addActionListener(e -> OrderBell.tryOnce());
        shopCoupons.setFont(FONT); shopCoupons.setOpaque(false); shopCoupons.addActionListener(dirty);
        couponsNow.setFont(FONT); couponsNow.setFocusable(false);
        couponsNow.addActionListener(e -> sendCoupons());
        talksHere.setFont(FONT); talksHere.setOpaque(false); talksHere.addActionListener(dirty);
        cleanup.setFont(FONT); cleanup.setFocusable(false);
        cleanup.addActionListener(e -> cleanUp());
        // Any insert or remove in these documents marks the page dirty, including the setText
        // calls in loadProperties. That is why loadProperties clears the flag as its last step.
        url.getDocument().addDocumentListener(dirty);
        key.getDocument().addDocumentListener(dirty);
        secret.getDocument().addDocumentListener(dirty);
        secret.setFont(FONT);
        // Password fields are not built by field, so they get the same 360 by 30 preferred size
        // and 200 minimum here.
        secret.setPreferredSize(new Dimension(360, 30));
        secret.setMinimumSize(new Dimension(200, 30));
        pointsKey.getDocument().addDocumentListener(dirty);
        pointsKey.setFont(FONT);
        pointsKey.setPreferredSize(new Dimension(360, 30));
        pointsKey.setMinimumSize(new Dimension(200, 30));
        pointsTest.setFont(FONT); pointsTest.setFocusable(false);
        pointsTest.addActionListener(e -> testPoints());

        // spinners keep a fixed width
        for (JSpinner s : List.of(interval, reserve)) {
            s.setFont(FONT);
            s.setPreferredSize(new Dimension(90, 30));
            s.setMinimumSize(new Dimension(90, 30));
            s.addChangeListener(dirty);
        }
        // syncAll is 190 pixels wide and test and syncNow are 150, all 32 high.
        for (JButton b : List.of(test, syncNow, syncAll)) {
            b.setFont(FONT);
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(b == syncAll ? 190 : 150, 32));
        }
        // The three buttons share run, and the Action value chooses between ping, normal sync and
        // full sync.
        test.addActionListener(e -> run(Action.TEST));
        syncNow.addActionListener(e -> run(Action.SYNC));
        syncAll.addActionListener(e -> run(Action.SYNC_ALL));

        JComponent help = ConfigHelp.text(AppLocal.getIntString("label.onlinehelp"));
        help.setForeground(Color.DARK_GRAY);

        // Plain two-column form: labels left, inputs right.
        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        // This one constraints object is reused by every helper. Each helper sets its own gridx,
        // gridy and insets, and resets fill, weightx and gridwidth before returning, so the next
        // row starts from the defaults.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 5, 12);

        // Each helper returns row + 1, and the result is fed into the next call to keep rows
        // consecutive.
        int row = 0;
        // The last argument of addWide is extra top space added to the base 5 pixels. Here it is
        // 0, so the top inset is 5.
        row = addWide(form, c, row, enabled, 0);
        row = addWide(form, c, row, talksHere, 2);
        // Explanation under the switch.
        JComponent homeHelp = ConfigHelp.text(AppLocal.getIntString("ui.shophome.help"));
        homeHelp.setForeground(Color.DARK_GRAY);
        row = addWide(form, c, row, homeHelp, 0);
        row = addRow(form, c, row, "label.onlineurl", url);
        row = addRow(form, c, row, "label.onlinekey", key);
        row = addRow(form, c, row, "label.onlinesecret", secret);
        row = addRow(form, c, row, "label.onlineinterval", interval);
        row = addRow(form, c, row, "label.onlinereserve", reserve);
        row = addWide(form, c, row, importOrders, 10);
        row = addWide(form, c, row, bell, 2);
        // bellTry goes into column 1 of its own row, directly under the bell checkbox that spans
        // both columns.
        row = addUnder(form, c, row, bellTry);
        row = addWide(form, c, row, importCustomers, 2);
        row = addUnder(form, c, row, customersNow);
        row = addWide(form, c, row, shopCoupons, 2);
        row = addUnder(form, c, row, couponsNow);
        JComponent couponsHelp = ConfigHelp.text(AppLocal.getIntString("ui.shopcoupon.help"));
        couponsHelp.setForeground(Color.DARK_GRAY);
        row = addWide(form, c, row, couponsHelp, 0);
        row = addRow(form, c, row, "label.onlinepointskey", pointsKey);
        row = addUnder(form, c, row, pointsTest);
        JComponent pointsHelp = ConfigHelp.text(AppLocal.getIntString("label.onlinepointshelp"));
        pointsHelp.setForeground(Color.DARK_GRAY);
        row = addWide(form, c, row, pointsHelp, 4);

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setOpaque(false);
        buttons.add(test);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(syncNow);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(syncAll);
        // The button strip spans both columns, with 16 extra pixels above it (a top inset of 21)
        // to set it apart from the settings.
        row = addWide(form, c, row, buttons, 16);

        // The result is a multi-line message: width-safe HTML.
        row = addWide(form, c, row, status, 8);
        row = addWide(form, c, row, help, 12);

        JPanel cleanRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        cleanRow.setOpaque(false);
        cleanRow.add(cleanup);
        row = addWide(form, c, row, cleanRow, 16);
        JComponent cleanHelp = ConfigHelp.text(AppLocal.getIntString("ui.shopclean.help"));
        cleanHelp.setForeground(Color.DARK_GRAY);
        // This is the last row, so its returned row number is not needed.
        addWide(form, c, row, cleanHelp, 0);

        JPanel padded = new JPanel(new BorderLayout());
        padded.setOpaque(false);
        padded.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        // In NORTH the form keeps its preferred height at the top instead of being stretched over
        // the whole panel.
        padded.add(form, BorderLayout.NORTH);
        add(padded, BorderLayout.CENTER);
    }

    /**
     * Puts a label in column 0 and the input in column 1. Only JTextField inputs, which include
     * JPasswordField, fill horizontally and take the extra width (weightx 1). Others stay at their
     * preferred size, so the url field stretches while the interval spinner stays 90 pixels wide.
     */
    private static int addRow(JPanel form, GridBagConstraints c, int row,
                              String labelKey, Component input) {
        c.gridx = 0; c.gridy = row;
        c.insets = new Insets(5, 0, 5, 12);
        // Reporting the preferred size as the minimum stops GridBagLayout from shrinking the label
        // below its text when space runs short.
        JLabel label = new JLabel(AppLocal.getIntString(labelKey)) {
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();   // keeps the label from being squeezed
            }
        };
        label.setFont(FONT);
        form.add(label, c);

        c.gridx = 1;
        boolean text = input instanceof JTextField;
        c.fill = text ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        c.weightx = text ? 1 : 0;
        form.add(input, c);
        // The fill and weight are reset so that later helpers, which set only some fields, do not
        // inherit the stretch.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        return row + 1;
    }

    /**
     * Spans both columns with horizontal fill. `above` adds to the top inset, so above = 16 gives
     * Insets(21, 0, 5, 0). gridwidth, fill and weightx are restored to 1, NONE and 0 on return.
     */
    private static int addWide(JPanel form, GridBagConstraints c, int row, JComponent part, int above) {
        c.gridx = 0; c.gridy = row; c.gridwidth = 2; c.weightx = 1;
        c.insets = new Insets(above + 5, 0, 5, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(part, c);
        c.gridwidth = 1; c.fill = GridBagConstraints.NONE; c.weightx = 0;
        return row + 1;
    }

    /** In the input column: where the button belonging to the row above lives. */
    private static int addUnder(JPanel form, GridBagConstraints c, int row, JButton button) {
        // Sets only position and insets. It relies on the earlier helpers having left gridwidth at
        // 1 and fill at NONE, so the button keeps its own size.
        c.gridx = 1; c.gridy = row;
        c.insets = new Insets(0, 0, 5, 0);
        form.add(button, c);
        return row + 1;
    }

    /**
     * Builds a text field with the page font, the given preferred width and a 200-pixel minimum.
     * GridBagLayout can shrink it to 200 pixels before giving up on the preferred size.
     */
    private static JTextField field(int width) {
        JTextField f = new JTextField();
        f.setFont(FONT);
        f.setPreferredSize(new Dimension(width, 30));
        f.setMinimumSize(new Dimension(200, 30));
        return f;
    }

    /**
     * Selects what run does in the background: TEST only pings, while SYNC and SYNC_ALL run one
     * sync round, with SYNC_ALL passing true to runOnce.
     */
    private enum Action { TEST, SYNC, SYNC_ALL }

    /** The form as it stands - neither the test nor the two sync options persist settings. */
    private OnlineSettings typed() {
        // Reads the current controls without saving anything. The secret is copied out of the
        // password char array, and the spinner values are read as Number. Customers, coupons, bell
        // and the points key are not part of OnlineSettings, so the other methods read those
        // controls directly.
        return new OnlineSettings(enabled.isSelected(), url.getText(), key.getText(),
                new String(secret.getPassword()),
                ((Number) interval.getValue()).intValue(),
                ((Number) reserve.getValue()).intValue(),
                importOrders.isSelected());
    }

    /** Runs the test or a sync round in the background with the typed settings. */
    private void run(Action action) {
        // With no loaded configuration there is nothing to sync against, so the click does
        // nothing.
        if (config == null) return;
        OnlineSettings settings = typed();
        // An empty string means the typed settings are complete. Otherwise the text names what is
        // missing and is put into the message.
        String problem = settings.problem();
        if (!problem.isEmpty()) {
            show(AppLocal.getIntString("message.onlinemissing", problem), false);
            return;
        }
        // All three buttons are disabled so no second round can start while one is running. done
        // re-enables them whether the round succeeded or failed.
        for (JButton b : List.of(test, syncNow, syncAll)) b.setEnabled(false);
        show(AppLocal.getIntString("label.mobilesending"), true);
        // doInBackground runs off the event thread and done runs on it. An exception thrown in the
        // background reaches done through get() as an ExecutionException.
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws OnlineException {
                if (action == Action.TEST) {
                    // The ping result is an int that goes into the success message as text.
                    int statuses = new WooClient(settings).ping();
                    return AppLocal.getIntString("message.onlinetestok", String.valueOf(statuses));
                }
                // A round whose orders part is null reports only stock. Errors from both parts are
                // gathered before any success text is built.
                OnlineSyncService.Round round = OnlineSyncService.runOnce(config, settings, action == Action.SYNC_ALL);
                List<String> problems = new ArrayList<>();
                if (round.orders != null) problems.addAll(round.orders.errors);
                problems.addAll(round.stock.errors);
                if (!problems.isEmpty()) {
                    // At most five problems are shown. With 7 errors, the first 5 are joined by
                    // newlines and the rest are dropped from the message.
                    String text = String.join("\n", problems.subList(0, Math.min(5, problems.size())));
                    // When stock was skipped, a note is added after the listed problems.
                    throw new OnlineException(round.stockSkipped
                            ? text + "\n" + AppLocal.getIntString("message.onlinestockskipped")
                            : text);
                }
                String text = "";
                if (round.orders != null) {
                    // A first round shows its own message. Later rounds show the taken and
                    // given-back counts.
                    text = round.orders.firstRound
                            ? AppLocal.getIntString("message.onlineordersfirst") + "\n"
                            : AppLocal.getIntString("message.onlineordersok",
                                String.valueOf(round.orders.taken), String.valueOf(round.orders.givenBack)) + "\n";
                    // Shows the full count with at most five names. With 12 unmatched orders, "12"
                    // and the first five names are shown.
                    if (!round.orders.unmatched.isEmpty()) {
                        text += AppLocal.getIntString("message.onlineordersunmatched",
                                String.valueOf(round.orders.unmatched.size()),
                                String.join(", ", round.orders.unmatched.subList(0, Math.min(5, round.orders.unmatched.size())))) + "\n";
                    }
                }
                OnlineStockSync.Report report = round.stock;
                text += AppLocal.getIntString("message.onlinesyncok",
                        String.valueOf(report.checked), String.valueOf(report.updated));
                // Products missing from the shop are listed up to eight names, after their total
                // count.
                if (!report.notInShop.isEmpty()) {
                    text += "\n" + AppLocal.getIntString("message.onlinenotinshop",
                            String.valueOf(report.notInShop.size()),
                            String.join(", ", report.notInShop.subList(0, Math.min(8, report.notInShop.size()))));
                }
                // Missing variations are capped at five names, like the unmatched orders.
                if (!report.noVariation.isEmpty()) {
                    text += "\n" + AppLocal.getIntString("message.onlinenovariation",
                            String.valueOf(report.noVariation.size()),
                            String.join(", ", report.noVariation.subList(0, Math.min(5, report.noVariation.size()))));
                }
                return text;
            }

            @Override
            protected void done() {
                // done runs on the event thread, so enabling the buttons and changing the status
                // text are done there.
                for (JButton b : List.of(test, syncNow, syncAll)) b.setEnabled(true);
                try {
                    // show sets the neutral grey, so the success green is applied after it.
                    show(get(), true);
                    status.setForeground(new Color(0x2E7D32));
                } catch (Exception e) {
                    // Unwrapping the ExecutionException shows the OnlineException's own text.
                    // String.valueOf turns a null message into "null" instead of throwing.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    show(AppLocal.getIntString("message.onlinefail", String.valueOf(cause.getMessage())), false);
                }
            }
        }.execute();
    }

    /** Pulls the shop's customers now, without waiting for the background run. */
    private void takeCustomers() {
        // Uses the typed settings, so customers can be pulled before saving. A loaded
        // configuration is still needed to reach the database.
        OnlineSettings settings = typed();
        String problem = settings.problem();
        if (!problem.isEmpty() || config == null) {
            // When the settings are complete but no configuration is loaded, "URL" is passed as
            // the missing item.
            show(AppLocal.getIntString("message.onlinemissing", problem.isEmpty() ? "URL" : problem), false);
            return;
        }
        customersNow.setEnabled(false);
        show(AppLocal.getIntString("label.mobilesending"), true);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                // Each click opens its own database session, and the finally block closes it on
                // success, on error and on an error result.
                com.brivaro.data.loader.Session session = AppViewConnection.createSession(config);
                try {
                    // ShopCustomers.from builds the customer source from a client made with the
                    // typed settings. A non-null r.error becomes an exception, so done shows it in
                    // red.
                    ShopCustomers.Result r = ShopCustomers.sync(session.getConnection(), ShopCustomers.from(new WooClient(settings)));
                    if (r.error != null) throw new OnlineException(r.error);
                    return AppLocal.getIntString("message.onlinecustomersok",
                            String.valueOf(r.read), String.valueOf(r.created),
                            String.valueOf(r.linked), String.valueOf(r.updated));
                } finally {
                    session.close();
                }
            }

            @Override
            protected void done() {
                customersNow.setEnabled(true);
                try {
                    show(get(), true);
                    status.setForeground(new Color(0x2E7D32));
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    show(AppLocal.getIntString("message.onlinefail", String.valueOf(cause.getMessage())), false);
                }
            }
        }.execute();
    }

    /** Removes shop data left behind once the shop link is off; sales only when asked for. */
    private void cleanUp() {
        // Like run, this returns at once without a loaded configuration.
        if (config == null) return;
        // Only while the shop link is off, both as stored and on the form.
        if ("true".equals(OnlineSettings.value(config, "online.enabled")) || enabled.isSelected()) {
            show(AppLocal.getIntString("ui.shopclean.linked"), false);
            return;
        }
        // The session starts as null so the finally block only closes one that was actually
        // created.
        com.brivaro.data.loader.Session session = null;
        try {
            session = AppViewConnection.createSession(config);
            java.sql.Connection c = session.getConnection();
            ShopCleanup.Found f = ShopCleanup.look(c);
            // With no orders, sales or customers with sales found, nothing is offered and the
            // session is closed on the way out.
            if (f.orders == 0 && f.sales == 0 && f.customersWithSales == 0) {
                show(AppLocal.getIntString("ui.shopclean.none"), true);
                return;
            }
            // The option text shows the sales count, the total formatted as currency, and the
            // number of customers with sales.
            JCheckBox withSales = new JCheckBox(MessageFormat.format(
                    AppLocal.getIntString("ui.shopclean.withsales"), f.sales,
                    com.brivaro.format.Formats.CURRENCY.formatValue(f.salesTotal), f.customersWithSales));
            withSales.setFont(FONT);
            // With no sales the option is disabled, so it stays unticked and clean removes no
            // sales.
            withSales.setEnabled(f.sales > 0);
            JComponent text = ConfigHelp.text(MessageFormat.format(AppLocal.getIntString("ui.shopclean.ask"), f.orders, f.customers));
            // showConfirmDialog returns 0 only for OK. Cancel or closing the dialog returns
            // something else and leaves the data untouched, and the return still passes through
            // the finally block.
            if (javax.swing.JOptionPane.showConfirmDialog(this, new Object[] {text, withSales},
                    AppLocal.getIntString("ui.shopclean.button"),
                    javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE) != 0) {
                return;
            }
            // clean reports the counts it removed, and those counts go into the done message.
            ShopCleanup.Found done = ShopCleanup.clean(c, withSales.isSelected());
            show(MessageFormat.format(AppLocal.getIntString("ui.shopclean.done"), done.orders, done.customers, done.sales), true);
            status.setForeground(new Color(0x2E7D32));
        } catch (Exception e) {
            show(AppLocal.getIntString("message.onlinefail", String.valueOf(e.getMessage())), false);
        } finally {
            if (session != null) session.close();
        }
    }

    /** Sends the coupons to the shop now. */
    private void sendCoupons() {
        // The same checks as takeCustomers: complete typed settings and a loaded configuration.
        OnlineSettings settings = typed();
        String problem = settings.problem();
        if (!problem.isEmpty() || config == null) {
            show(AppLocal.getIntString("message.onlinemissing", problem.isEmpty() ? "URL" : problem), false);
            return;
        }
        couponsNow.setEnabled(false);
        show(AppLocal.getIntString("label.mobilesending"), true);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                com.brivaro.data.loader.Session session = AppViewConnection.createSession(config);
                try {
                    ShopCoupons.Result r = ShopCoupons.sync(session.getConnection(), new WooClient(settings));
                    // The text with the counts is built before the error check, so a failure
                    // message still reports what was created, updated and deleted.
                    String text = java.text.MessageFormat.format(
                            AppLocal.getIntString("ui.shopcoupon.done"),
                            String.valueOf(r.created), String.valueOf(r.updated), String.valueOf(r.deleted));
                    // Any error turns the result into a failure, with the counts kept in the message.
                    if (!r.errors.isEmpty()) {
                        throw new OnlineException(text + "\n"
                                + String.join("\n", r.errors.subList(0, Math.min(5, r.errors.size()))));
                    }
                    return text;
                } finally {
                    session.close();
                }
            }

            @Override
            protected void done() {
                couponsNow.setEnabled(true);
                try {
                    show(get(), true);
                    status.setForeground(new Color(0x2E7D32));
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    show(AppLocal.getIntString("message.onlinefail", String.valueOf(cause.getMessage())), false);
                }
            }
        }.execute();
    }

    /**
     * Checks the points key against the shop. Without a loaded configuration it only proves
     * the key; with one it also syncs the points.
     */
    private void testPoints() {
        // Only the shop URL and the points key are checked here. The consumer key and secret that
        // problem() covers are not required.
        OnlineSettings settings = typed();
        // The key is trimmed here, and saveProperties stores it trimmed the same way.
        String k = new String(pointsKey.getPassword()).trim();
        if (settings.shopUrl.isEmpty() || k.isEmpty()) {
            show(AppLocal.getIntString("message.onlinemissing",
                    settings.shopUrl.isEmpty() ? "URL" : "API key"), false);
            return;
        }
        pointsTest.setEnabled(false);
        show(AppLocal.getIntString("label.mobilesending"), true);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                ShopPoints.Client client = new ShopPoints.Client(settings.shopUrl, k);
                // The ping runs first in every case, so a wrong key fails even without a
                // configuration.
                int withPoints = client.ping();
                if (config == null) {
                    // Without a configuration there is no sync, so the three sync counts are shown
                    // as "0".
                    return AppLocal.getIntString("message.onlinepointsok", String.valueOf(withPoints), "0", "0", "0");
                }
                com.brivaro.data.loader.Session session = AppViewConnection.createSession(config);
                try {
                    // A non-null r.error becomes an exception, so done shows it in red. Otherwise
                    // the linked count and both point totals are formatted into the message.
                    ShopPoints.Result r = ShopPoints.sync(session.getConnection(), client);
                    if (r.error != null) throw new OnlineException(r.error);
                    return AppLocal.getIntString("message.onlinepointsok", String.valueOf(withPoints),
                            String.valueOf(r.linked), com.brivaro.pos.ui.DuoUi.number(r.toPos), com.brivaro.pos.ui.DuoUi.number(r.toShop));
                } finally {
                    session.close();
                }
            }

            @Override
            protected void done() {
                pointsTest.setEnabled(true);
                try {
                    show(get(), true);
                    status.setForeground(new Color(0x2E7D32));
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    show(AppLocal.getIntString("message.onlinefail", String.valueOf(cause.getMessage())), false);
                }
            }
        }.execute();
    }

    /** Shows a message in the status line: grey when neutral, red otherwise. */
    private void show(String text, boolean neutral) {
        // Callers that succeed set green after calling this, because this line always picks grey
        // or red.
        status.setForeground(neutral ? Color.DARK_GRAY : new Color(0xC62828));
        // Escapes & before < so the &amp;lt; produced for a "<" is not escaped twice: "a<b & c"
        // becomes "a&lt;b &amp; c". Newlines turn into <br>, and the fixed 600px body width makes
        // long lines wrap instead of widening the panel.
        status.setText("<html><body style='width: 600px'>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</body></html>");
    }

    /**
     * True once any attached control has changed since the last load or successful save.
     */
    @Override
    public boolean hasChanged() { return dirty.isDirty(); }

    @Override
    public Component getConfigComponent() { return this; }

    @Override
    public void loadProperties(AppConfig config) {
        // The configuration is kept for the actions, which need it to open database sessions.
        this.config = config;
        // Only the exact string "true" ticks the box, so a missing value leaves it off.
        enabled.setSelected("true".equals(OnlineSettings.value(config, "online.enabled")));
        // Null stored values become empty text through valueOf.
        url.setText(valueOf(OnlineSettings.value(config, "online.url")));
        key.setText(valueOf(OnlineSettings.value(config, "online.key")));
        // The secrets are stored encrypted.
        secret.setText(OnlineSettings.decrypt(OnlineSettings.value(config, "online.secret")));
        // Stored encrypted, like the secret, and decrypted before it is shown.
        pointsKey.setText(OnlineSettings.decrypt(OnlineSettings.value(config, "online.pointskey")));
        // Checked when this machine is the named host, or when no host is named at all.
        String host = OnlineSettings.host();
        talksHere.setSelected(host.isEmpty() ? !OnlineSettings.hostNamed()
                : host.equalsIgnoreCase(String.valueOf(config.getHost()).trim()));
        // When the stored host is B and this machine is A, the box is unticked and the other
        // host's name is added in brackets. With no host named, or when this machine is the host,
        // the plain label is shown.
        talksHere.setText(AppLocal.getIntString("ui.shophome.here")
                + (host.isEmpty() || talksHere.isSelected() ? ""
                : "  (" + java.text.MessageFormat.format(AppLocal.getIntString("ui.shophome.other"), host) + ")"));
        // The switch is only shown when settings are shared, which is also the only case where
        // saveProperties writes online.host.
        talksHere.setVisible(OnlineSettings.hasHome());
        // OnlineSettings.from(config) is read once for each of these three values.
        interval.setValue(OnlineSettings.from(config).intervalMinutes);
        reserve.setValue(OnlineSettings.from(config).reserve);
        importOrders.setSelected(OnlineSettings.from(config).importOrders);
        importCustomers.setSelected(OnlineSettings.importCustomers(config));
        shopCoupons.setSelected("true".equals(OnlineSettings.value(config, "online.coupons")));
        bell.setSelected(OrderBell.on(config));
        // Runs last because the setText and setSelected calls above fire the listeners and set the
        // flag.
        dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        // The saved connection values come from the typed settings, while the extra switches are
        // read straight from their controls.
        OnlineSettings settings = typed();
        // The bell is always written to this machine's properties, whether or not there is a
        // shared home.
        config.setProperty("weborders.bell", String.valueOf(bell.isSelected()));
        OrderBell.remember(bell.isSelected());
        // With a shared home the settings are saved for all terminals;
        // otherwise they go into this machine's properties.
        if (OnlineSettings.hasHome()) {
            java.util.Map<String, String> v = new java.util.HashMap<>();
            v.put("online.enabled", String.valueOf(enabled.isSelected()));
            v.put("online.url", settings.shopUrl);
            v.put("online.key", settings.consumerKey);
            // Both secrets are stored encrypted, matching the decrypt calls in loadProperties.
            v.put("online.secret", OnlineSettings.encrypt(settings.consumerSecret));
            v.put("online.interval", String.valueOf(settings.intervalMinutes));
            v.put("online.reserve", String.valueOf(settings.reserve));
            v.put("online.orders", String.valueOf(importOrders.isSelected()));
            v.put("online.customers", String.valueOf(importCustomers.isSelected()));
            v.put("online.coupons", String.valueOf(shopCoupons.isSelected()));
            v.put("online.pointskey", OnlineSettings.encrypt(new String(pointsKey.getPassword()).trim()));
            // String.valueOf turns a null host into "null" before it is trimmed.
            String here = String.valueOf(config.getHost()).trim();
            // Ticking the box makes this machine the host. Unticking it clears the host only when
            // the stored host is this machine; otherwise no online.host entry is put in the map.
            if (talksHere.isSelected()) {
                v.put("online.host", here);
            } else if (OnlineSettings.host().equalsIgnoreCase(here)) {
                v.put("online.host", "");   // only this machine gives up being the host
            }
            try {
                // If the save fails, the page stays dirty and the error is shown in red.
                OnlineSettings.save(v);
                dirty.setDirty(false);
            } catch (java.sql.SQLException e) {
                show(AppLocal.getIntString("message.onlinefail", String.valueOf(e.getMessage())), false);
            }
            // Returning here keeps the shared settings out of this machine's properties.
            return;
        }
        // Without a shared home there is no host switch, so only these properties are written and
        // the flag is cleared.
        config.setProperty("online.enabled", String.valueOf(enabled.isSelected()));
        config.setProperty("online.url", settings.shopUrl);
        config.setProperty("online.key", settings.consumerKey);
        config.setProperty("online.secret", OnlineSettings.encrypt(settings.consumerSecret));
        config.setProperty("online.interval", String.valueOf(settings.intervalMinutes));
        config.setProperty("online.reserve", String.valueOf(settings.reserve));
        config.setProperty("online.orders", String.valueOf(importOrders.isSelected()));
        config.setProperty("online.customers", String.valueOf(importCustomers.isSelected()));
        config.setProperty("online.coupons", String.valueOf(shopCoupons.isSelected()));
        config.setProperty("online.pointskey", OnlineSettings.encrypt(new String(pointsKey.getPassword()).trim()));
        dirty.setDirty(false);
    }

    /**
     * Maps null to "" for the text fields and returns any other value unchanged.
     */
    private static String valueOf(String text) {
        return text == null ? "" : text;
    }
}
