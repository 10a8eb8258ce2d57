package com.brivaro.pos.ui;

import com.brivaro.pos.catalog.DuoCatalog;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.online.Delivery;
import com.brivaro.pos.online.Parcel;
import com.brivaro.pos.online.WebOrders;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The delivery dialog — measures the route from the pickup address to the
 * customer address, suggests a fee, saves the delivery and opens it in the
 * chosen app.
 *
 * <p>It opens pre-filled from a web order ({@link #open}) or from a
 * till sale ({@link #openForSale}).  The pickup address comes from
 * "delivery.from", else the shop address in the register properties.
 * The fee follows the delivery table when it is switched on, otherwise
 * {@code delivery.basefee}, {@code delivery.basekm} and
 * {@code delivery.perkm}; it can also be free or typed.</p>
 *
 * <p>A failed measurement never blocks the order — the cashier is asked
 * to confirm and can still send.</p>
 */
public final class DuoDeliveryDialog {

    private static final Logger log = LoggerFactory.getLogger(DuoDeliveryDialog.class);

    /** The fixed delivery country used when locating addresses. */
    static final String COUNTRY = "Argentina";

    /** A kept sale is stored under its order id with this prefix, so one
     *  delivery table serves both web orders and till sales. */
    public static final String SALE_PREFIX = "sale:";

    /**
     * Static entry points only, so there is no instance.
     */
    private DuoDeliveryDialog() {
    }

    /** True when delivery is switched on in the settings. */
    public static boolean on(AppView app) {
        return DuoSettings.flag(app, "delivery.on", false);
    }

    /** The delivery apps switched on for this register (uber on by default). */
    static List<String> apps(AppView app) {
        List<String> out = new ArrayList<>();
        for (String a : Delivery.APPS) {
            // Custom carries no built-in site URL — its link is made from a
            // template in Settings, so a blank template means a dead button.
            if (DuoSettings.flag(app, "delivery.app." + a, "uber".equals(a))
                    && !("custom".equals(a) && DuoSettings.get(app, "delivery.customlink", "").trim().isEmpty())) {
                out.add(a);
            }
        }
        return out;
    }

    /** Display name for an external app — the custom name where one is set. */
    static String appName(AppView app, String id) {
        // Parcel options are named by their carrier.
        if (Parcel.isParcel(id)) {
            String n = Parcel.name(Parcel.carrierOf(id));
            return n.isEmpty() ? DuoUi.t("ui.parcel.own") : n;
        }
        if ("custom".equals(id)) {
            String n = DuoSettings.get(app, "delivery.customname", "").trim();
            return n.isEmpty() ? DuoUi.t("ui.dlv.app.custom") : n;
        }
        // A null or empty id means own delivery.
        return DuoUi.t("ui.dlv.app." + (id == null || id.isEmpty() ? "self" : id));
    }

    /** The pickup address — a delivery-specific address when set, else the
     *  shop address from the register properties. */
    static String pickup(AppView app) {
        String from = DuoSettings.get(app, "delivery.from", "").trim();
        if (from.isEmpty()) {
            String shop = app.getProperties().getProperty("shop.address");
            // A missing shop.address gives an empty pickup, which the pre-measure check and
            // measure() treat as "no pickup".
            from = shop == null ? "" : shop.trim();
        }
        return from;
    }

    /** Translated travel method name (empty when none is recorded). */
    static String travelName(String travel) {
        return travel == null || travel.trim().isEmpty() ? "" : DuoUi.t("ui.dlv.travel." + Delivery.travel(travel));
    }

    /** Measured time + travel method, translated, for one delivery row. */
    static String timeText(Delivery.Record r) {
        String mins = r.minutes > 0 ? MessageFormat.format(DuoUi.t("ui.dlv.minutes"), Math.round(r.minutes)) : "";
        // The travel method is named only when a distance was recorded.
        String way = r.km > 0 ? travelName(r.travel) : "";
        if (mins.isEmpty()) {
            return way;
        }
        // With both parts present the result joins them with a middle dot, for example the minutes
        // text, then " · ", then the travel name.
        return way.isEmpty() ? mins : mins + " \u00b7 " + way;
    }

    /** Distance disclosure sentence, with an optional estimated marker. */
    static String distanceText(double km, double minutes, boolean estimated) {
        // km is formatted with Locale.ROOT, so it always shows a point and one decimal (3.46 gives
        // "3.5"). Minutes go in as text, so MessageFormat applies no number grouping to them.
        String sentence = MessageFormat.format(DuoUi.t("ui.dlv.distanceis"),
                String.format(Locale.ROOT, "%.1f", km), String.valueOf(Math.round(minutes)));
        return estimated ? sentence + "  " + DuoUi.t("ui.dlv.estimated") : sentence;
    }

    public static void open(Component parent, AppView app, WebOrders.Order order, Runnable onSaved) {
        new Window(parent, app, order, onSaved).show();
    }

    /** Ship a kept till sale through the same flow.  {@code kept} runs
     *  with the saved record. */
    public static void openForSale(Component parent, AppView app,
            String name, String phone, String address, String saleId,
            java.util.function.Consumer<Delivery.Record> kept) {
        openForSale(parent, app, name, phone, address, saleId, 0, null, kept, null);
    }

    /** Full sale flavour: carries a fee decision already made —
     *  {@code feeMode} 0 = automatic, 1 = free, 2 = typed.
     *  {@code after} runs once the dialog has been opened. */
    public static void openForSale(Component parent, AppView app,
            String name, String phone, String address, String saleId,
            int feeMode, Double feeTyped,
            java.util.function.Consumer<Delivery.Record> kept, Runnable after) {
        // No order and no onSaved here. A sale is keyed by saleId and reports through kept
        // instead.
        Window w = new Window(parent, app, null, null);
        w.saleId = saleId;
        w.kept = kept;
        w.after = after;
        w.presetMode = feeMode;
        w.presetFee = feeTyped;
        // Null inputs become empty fields, so the pre-measure check in show() sees a blank
        // destination rather than failing.
        w.customer.setText(name == null ? "" : name);
        w.phone.setText(phone == null ? "" : phone);
        w.to.setText(address == null ? "" : address);
        w.show();
    }

    /**
     * One open dialog.  All the dialog's mutable state lives here, so the
     * static entry points stay one-liners.
     */
    private static final class Window {

        private final Component parent;
        private final AppView app;
        private final WebOrders.Order order;
        private final Runnable onSaved;

        private final JTextField customer = new JTextField();
        private final JTextField phone = new JTextField();
        private final JTextField from = new JTextField();
        private final JTextField to = new JTextField();
        private final JTextField fee = new JTextField();
        private final JTextField note = new JTextField();
        private final JLabel result = new JLabel(" ");
        private final JButton measure = DuoUi.secondary(DuoUi.t("ui.dlv.measure"), "MapPin");
        private final List<JButton> sendButtons = new ArrayList<>();

        private DuoUi.Dialog dialog;
        private String measuredFor;          // the addresses + travel method last measured
        private Delivery.Place fromPlace;
        private Delivery.Place toPlace;
        private Delivery.Route route;
        // Set when the dialog ships a kept till sale instead of a web
        // order: the record is keyed by the sale, and kept() hands the
        // cashier-side flow the record.
        private String saleId;
        private java.util.function.Consumer<Delivery.Record> kept;
        private Runnable after;
        private int presetMode;
        private Double presetFee;
        private final JToggleButton feeAuto = new JToggleButton(DuoUi.t("ui.dlv.feeauto"), true);
        private final JToggleButton feeFree = new JToggleButton(DuoUi.t("ui.dlv.feefree"));
        private final JToggleButton feeTyped = new JToggleButton(DuoUi.t("ui.dlv.feetyped"));
        private double autoFee;
        // The default travel method comes from Settings; the cashier may
        // still change it per delivery.
        private String travel = "car";
        private final List<JToggleButton> travelButtons = new ArrayList<>();

        Window(Component parent, AppView app, WebOrders.Order order, Runnable onSaved) {
            this.parent = parent;
            this.app = app;
            this.order = order;
            this.onSaved = onSaved;
        }

        void show() {
            from.setText(pickup(app));
            from.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.dlv.fromhint"));
            to.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.dlv.tohint"));

            if (order != null) {
                customer.setText(order.name);
                phone.setText(order.phone);
                to.setText(Delivery.address(order.address, order.city, order.province));
                if (!order.note.isEmpty()) {
                    // Customer notes become the staff note, cut to 200 characters.
                    note.setText(order.note.length() > 200 ? order.note.substring(0, 200) : order.note);
                }
            }

            // --- the fee field, and how it is filled --------------------------
            fee.putClientProperty("JTextField.leadingComponent", new JLabel("  $ "));
            List<Delivery.Band> firstBands =
                    Delivery.parseTable(DuoSettings.get(app, "delivery.table", ""));
            // Before anything is measured, the suggestion is the first band's fee when the table
            // is on and has at least one band. Otherwise it is delivery.basefee. done() replaces
            // it with the fee for the measured distance.
            autoFee = DuoSettings.flag(app, "delivery.tableon", false) && !firstBands.isEmpty()
                    ? firstBands.get(0).fee
                    : DuoSettings.number(app, "delivery.basefee", 0d);
            fee.setText(DuoUi.number(autoFee));
            ButtonGroup feeGroup = new ButtonGroup();
            JPanel feeModes = new JPanel(new GridLayout(1, 3, 6, 0));
            feeModes.setOpaque(false);
            for (JToggleButton b : new JToggleButton[]{feeAuto, feeFree, feeTyped}) {
                b.setFont(DuoTheme.font(Font.BOLD, 13));
                b.setFocusable(false);
                b.putClientProperty("JButton.arc", 12);
                feeGroup.add(b);
                feeModes.add(b);
                b.addActionListener(e -> showFee());
            }
            // Only typed mode edits the field. showFee() and the typed preset are what enable it.
            fee.setEnabled(false);

            // --- the fee mode preset (1 = free, 2 = typed) --------------------
            if (presetMode == 1) {
                feeFree.setSelected(true);
                fee.setText("0");
            } else if (presetMode == 2) {
                feeTyped.setSelected(true);
                fee.setEnabled(true);
                fee.setText(DuoUi.number(presetFee == null ? 0d : presetFee));
            }

            // --- the travel method button group -------------------------------
            travel = Delivery.travel(DuoSettings.get(app, "delivery.travel", "car"));
            ButtonGroup travelGroup = new ButtonGroup();
            JPanel travelModes = new JPanel(new GridLayout(1, Delivery.TRAVELS.length, 6, 0));
            travelModes.setOpaque(false);
            for (String way : Delivery.TRAVELS) {
                JToggleButton b = new JToggleButton(DuoUi.t("ui.dlv.travel." + way), way.equals(travel));
                b.setFont(DuoTheme.font(Font.BOLD, 13));
                b.setFocusable(false);
                b.putClientProperty("JButton.arc", 12);
                travelGroup.add(b);
                travelModes.add(b);
                travelButtons.add(b);
                b.addActionListener(e -> {
                    travel = way;
                    // The chosen method is part of the routing request: a new
                    // pick means measuring again with the right profile.
                    if (!from.getText().trim().isEmpty() && !to.getText().trim().isEmpty()) {
                        measure(null);
                    }
                });
            }

            result.setFont(DuoTheme.font(Font.BOLD, 14.5f));
            result.setForeground(DuoTheme.TEXT);
            measure.addActionListener(e -> measure(null));
            JPanel measureRow = new JPanel(new BorderLayout(10, 0));
            measureRow.setOpaque(false);
            measureRow.add(measure, BorderLayout.WEST);
            measureRow.add(result, BorderLayout.CENTER);

            // --- the send buttons: one per switched-on app, then own employee ---
            JPanel buttons = new JPanel(new DuoCatalog.WrapLayout(FlowLayout.LEFT, 8, 8));
            buttons.setOpaque(false);
            for (String a : apps(app)) {
                JButton b = "uber".equals(a)
                        ? DuoUi.primary(MessageFormat.format(DuoUi.t("ui.dlv.sendwith"), appName(app, a)), "Bike")
                        : DuoUi.secondary(MessageFormat.format(DuoUi.t("ui.dlv.sendwith"), appName(app, a)), "ExternalLink");
                b.addActionListener(e -> send(a));
                sendButtons.add(b);
                buttons.add(b);
            }
            JButton own = DuoUi.secondary(DuoUi.t("ui.dlv.app.self"), "Truck");
            DuoBalloon.install(own, DuoUi.t("ui.dlv.selfhelp"));
            own.addActionListener(e -> send("self"));
            sendButtons.add(own);
            buttons.add(own);

            JLabel help = new JLabel("<html><div style='width:600px;color:#64748B'>" + DuoUi.t("ui.dlv.help") + "</div></html>");
            help.setFont(DuoTheme.font(Font.PLAIN, 12.5f));

            JPanel body = DuoUi.form(null,
                    DuoUi.pair(DuoUi.form(DuoUi.label(DuoUi.t("ui.webord.customer"), "User"), customer),
                            DuoUi.form(DuoUi.label(DuoUi.t("ui.webord.phone"), "Phone"), phone)),
                    DuoUi.label(DuoUi.t("ui.dlv.from"), "Store"), from,
                    DuoUi.label(DuoUi.t("ui.dlv.to"), "MapPin"), to,
                    DuoUi.label(DuoUi.t("ui.dlv.travel"), "Bike"), travelModes,
                    null,
                    measureRow,
                    null,
                    DuoUi.pair(DuoUi.form(DuoUi.label(DuoUi.t("ui.dlv.fee"), "Banknote"), feeModes),
                            DuoUi.form(" ", fee)),
                    DuoUi.label(DuoUi.t("ui.dlv.note"), "StickyNote"), note,
                    null,
                    buttons,
                    null,
                    help);

            String title = DuoUi.t("ui.dlv.title") + (order == null ? "" : "  #" + order.number);
            dialog = new DuoUi.Dialog(parent, title, body, 720);
            dialog.addCancel(DuoUi.t("ui.close"));

            // Open pre-filled and measured: the fee is suggested before the
            // cashier touches a thing.
            if (!from.getText().trim().isEmpty() && !to.getText().trim().isEmpty()) {
                // Queued on the event thread rather than run here, so the measurement does not
                // hold up the call to open().
                SwingUtilities.invokeLater(() -> measure(null));
            }
            dialog.open();
            // Runs only once open() has returned.
            if (after != null) {
                after.run();
            }
        }

        /** What a measurement is for: pickup + destination + travel method. */
        private String addresses() {
            // Travel is part of the key, so changing the method counts as a change for send().
            return from.getText().trim() + '|' + to.getText().trim() + '|' + travel;
        }

        /**
         * Locate both addresses and measure the route with the selected
         * travel profile — off the EDT.  A map hiccup never blocks the
         * order; the cashier can still type the fee.
         */
        private void measure(Runnable next) {
            String fromText = from.getText().trim();
            String toText = to.getText().trim();
            if (fromText.isEmpty() || toText.isEmpty()) {
                result.setForeground(DuoTheme.DANGER);
                result.setText(DuoUi.t(fromText.isEmpty() ? "ui.dlv.nofrom" : "ui.dlv.noto"));
                return;
            }
            String forWhat = addresses();
            // Read once on the EDT, so the worker, the stored key and the result label all use the
            // same method.
            String way = this.travel;  // snapshot for the background measurement
            // Disables the send and travel buttons until done(), so no send or second measurement
            // starts mid-flight. busy() uses dialog, so measure() must not run before show() has
            // created it.
            busy(true);
            result.setForeground(DuoTheme.MUTED);
            result.setText(DuoUi.t("ui.dlv.measuring"));
            new javax.swing.SwingWorker<String, Void>() {
                Delivery.Place a;
                Delivery.Place b;
                Delivery.Route r;

                @Override
                protected String doInBackground() {
                    try {
                        Connection c = DuoDb.connection(app);
                        a = Delivery.locate(c, fromText, COUNTRY);
                        if (a == null) {
                            return DuoUi.t("ui.dlv.fromnotfound");
                        }
                        b = Delivery.locate(c, toText, COUNTRY);
                        if (b == null) {
                            return DuoUi.t("ui.dlv.tonotfound");
                        }
                        r = Delivery.route(a, b, way);
                        return null;
                    } catch (Exception e) {
                        log.warn("Delivery distance not measured: {}", e.getMessage());
                        return DuoUi.t("ui.dlv.nomap") + " " + e.getMessage();
                    }
                }

                @Override
                protected void done() {
                    busy(false);
                    String problem;
                    try {
                        problem = get();
                    } catch (Exception e) {
                        problem = String.valueOf(e.getMessage());
                    }
                    // Recorded even when the measurement failed, so send() does not retry the same
                    // addresses. A located pickup is kept even when the destination was not found.
                    measuredFor = forWhat;
                    fromPlace = a;
                    toPlace = b;
                    // A route is kept only when the worker reported no problem. A stale route from
                    // an earlier measurement is cleared.
                    route = problem == null ? r : null;
                    if (route == null) {
                        result.setForeground(DuoTheme.DANGER);
                        result.setText(problem);
                    } else {
                        result.setForeground(DuoTheme.TEXT);
                        String text = travelName(way) + ": " + distanceText(route.km, route.minutes,
                                route.estimated);
                        boolean tableOn = DuoSettings.flag(app, "delivery.tableon", false);
                        List<Delivery.Band> tableBands =
                                Delivery.parseTable(DuoSettings.get(app, "delivery.table", ""));
                        // The past-table note appears only when the table is on, has bands, and
                        // tableFee gives null for this distance.
                        if (tableOn && !tableBands.isEmpty()
                                && Delivery.tableFee(route.km, tableBands) == null) {
                            // The distance is farther than the last band
                            // covers, so no table fee applies.
                            text += "  " + DuoUi.t("ui.dlv.pasttable");
                        }
                        result.setText(text);
                        autoFee = Delivery.feeFor(route.km,
                                tableOn, tableBands,
                                DuoSettings.number(app, "delivery.basekm", 0d),
                                DuoSettings.number(app, "delivery.basefee", 0d),
                                DuoSettings.number(app, "delivery.perkm", 0d));
                        // Only the automatic mode follows the suggestion.
                        if (feeAuto.isSelected()) {
                            fee.setText(DuoUi.number(autoFee));
                        }
                    }
                    if (next != null) {
                        next.run();   // continue with whatever waited for this measurement
                    }
                }
            }.execute();
        }

        /** The fee field follows the mode buttons: automatic shows the
         *  suggestion, free shows 0, typed unlocks the field. */
        private void showFee() {
            if (feeAuto.isSelected()) {
                fee.setText(DuoUi.number(autoFee));
            } else if (feeFree.isSelected()) {
                fee.setText("0");
            }
            // Typed keeps whatever the field last showed, selected so the cashier can overwrite
            // it.
            fee.setEnabled(feeTyped.isSelected());
            if (feeTyped.isSelected()) {
                fee.requestFocusInWindow();
                fee.selectAll();
            }
        }

        private void busy(boolean on) {
            measure.setEnabled(!on);
            for (JButton b : sendButtons) {
                b.setEnabled(!on);
            }
            for (JToggleButton b : travelButtons) {
                b.setEnabled(!on);
            }
            dialog.setCursor(on ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
        }

        /**
         * Save the delivery and open it in the chosen app.  Measures first
         * (off-EDT, briefly) when the addresses changed since the last
         * measurement, so "send" always ships a real route when one exists.
         */
        private void send(String appId) {
            if (to.getText().trim().isEmpty()) {
                DuoUi.error(dialog, DuoUi.t("ui.dlv.noto"));
                to.requestFocusInWindow();
                return;
            }
            // Re-measures only when pickup, destination or travel method differ from the last
            // attempt, failed attempts included. A repeat send after a failed lookup goes straight
            // to the confirmation. With no pickup there is nothing to measure, and the send goes
            // ahead without a route.
            if (!addresses().equals(measuredFor) && !from.getText().trim().isEmpty()) {
                // The send resumes from done() once the worker has finished and the route fields
                // are updated.
                measure(() -> sendMeasured(appId));
                return;
            }
            if (!addresses().equals(measuredFor)) {
                // Nothing was measured for these addresses, so no earlier route or place applies;
                // the next send with a pickup measures again.
                measuredFor = null;
                route = null;
                fromPlace = null;
                toPlace = null;
            }
            sendMeasured(appId);
        }

        private void sendMeasured(String appId) {
            // Without a route the cashier must confirm, and declining leaves the dialog open. km
            // and minutes are then saved as 0.
            if (route == null && !DuoUi.confirm(dialog, DuoUi.t("ui.dlv.sendwithout"))) {
                return;
            }
            // A negative or unparseable fee keeps the dialog open with focus on the field. This
            // check runs before the free override below.
            Double money = parse(fee.getText());
            if (money == null || money < 0) {
                DuoUi.error(dialog, DuoUi.t("ui.set.badnumber"));
                fee.requestFocusInWindow();
                return;
            }
            // Free always saves zero, whatever the field holds.
            if (feeFree.isSelected()) {
                money = 0d;
            }

            Delivery.Record r = new Delivery.Record();
            if (order != null) {
                r.orderId = order.id;
                r.orderNo = order.number;
            }
            // A sale id takes precedence and gets SALE_PREFIX, which origin() relies on to tell
            // sales from web orders.
            if (saleId != null) {
                r.orderId = SALE_PREFIX + saleId;
            }
            r.customer = customer.getText().trim();
            r.phone = phone.getText().trim();
            r.pickup = from.getText().trim();
            r.dropoff = to.getText().trim();
            r.km = route == null ? 0 : route.km;
            r.minutes = route == null ? 0 : route.minutes;
            r.fee = money;
            r.app = appId;
            r.stage = "sent";
            r.staff = app.getAppUserView().getUser().getName();
            r.note = note.getText().trim();
            r.travel = travel;
            if (fromPlace != null) {
                r.fromLat = fromPlace.lat;
                r.fromLon = fromPlace.lon;
            }
            if (toPlace != null) {
                r.toLat = toPlace.lat;
                r.toLon = toPlace.lon;
            }

            try {
                // Nothing is opened and no callback runs unless the save succeeds.
                Delivery.save(DuoDb.connection(app), r);
            } catch (SQLException ex) {
                DuoUi.error(dialog, ex.getMessage());
                return;
            }

            String link = Delivery.link(r, DuoSettings.get(app, "delivery.customlink", ""));
            // Closed before the browser opens. An empty link means nothing to open, so only the
            // kept notice is shown.
            dialog.dispose();
            if (!link.isEmpty()) {
                openLink(parent, link);
            }
            DuoUi.notice(parent, MessageFormat.format(
                    DuoUi.t(link.isEmpty() ? "ui.dlv.keptself" : "ui.dlv.opened"), appName(app, appId)));
            // Both callbacks run after the dialog is gone. In the sale flow onSaved is null, so
            // only kept fires.
            if (onSaved != null) {
                onSaved.run();
            }
            if (kept != null) {
                kept.accept(r);
            }
        }
    }

    /** Where the delivery came from — a till sale, the web order number, or "manual". */
    static String origin(Delivery.Record r) {
        // Sale records carry SALE_PREFIX in orderId. Anything else without an order number was
        // saved without an order.
        if (r.orderId != null && r.orderId.startsWith(SALE_PREFIX)) {
            return DuoUi.t("ui.dlv.fromsale") + (r.orderNo.isEmpty() ? "" : " " + r.orderNo);
        }
        return r.orderNo.isEmpty() ? DuoUi.t("ui.dlv.manual") : "#" + r.orderNo;
    }

    /** Opens the app's link in the desktop browser. */
    static void openLink(Component parent, String link) {
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI(link));
        } catch (Exception ex) {
            DuoUi.error(parent, DuoUi.t("ui.dlv.openfail") + "\n" + ex.getMessage());
        }
    }

    /**
     * Parse a typed fee, tolerant of $ signs, spaces, and comma decimals
     * (1234,50 · $ 4.50 · 4,50).  Returns null when the field holds
     * garbage; blank means a zero delivery fee.
     */
    public static Double parse(String s) {
        try {
            // Spaces are stripped everywhere, not just at the ends, so "$ 1 234" reads as 1234.
            String v = s == null ? "" : s.trim().replace("$", "").replace(" ", "");
            // With both separators present, the later one is the decimal point and the other is
            // grouping. So "1.234,50" and "1,234.50" both give 1234.5.
            if (v.contains(",") && v.contains(".")) {
                // Mixed: whichever separator comes last is the decimal.
                v = v.lastIndexOf(',') > v.lastIndexOf('.')
                        ? v.replace(".", "").replace(",", ".")
                        : v.replace(",", "");
            } else if (v.contains(",")) {
                // Comma only: one or two trailing digits make it a decimal ("4,50" gives 4.5).
                // Anything else is read as grouping ("1,234" gives 1234). "1,234,56" turns into
                // "1.234.56" and so comes back null.
                v = v.matches(".*,\\d{1,2}$") ? v.replace(",", ".") : v.replace(",", "");
            }
            // A field holding only $ signs and spaces counts as a zero fee. A leading minus
            // survives the cleanup and is left for the caller to reject.
            return v.isEmpty() ? 0d : Double.valueOf(v);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

}
