/*
 * Builds and runs the parcel order form and the customer message that follows it. openNew prepares
 * a fresh Delivery.Record and Parcel.Info from optional recipient data, and openKept loads the
 * stored parcel for an existing record. Both hand off to show, which seeds the fields from the two
 * objects and writes them back only when the main button passes validation and saves. After a
 * save, show gives the caller the edited record and then calls tell, which builds a message from
 * the shop's wording and settings and opens the send window. shippingLabel maps the same record
 * and parcel onto a shipping label for printing.
 */
package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.inventory.LabelKinds;
import com.brivaro.pos.inventory.LabelPrintPanel;
import com.brivaro.pos.online.Delivery;
import com.brivaro.pos.online.Parcel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

import lombok.extern.slf4j.Slf4j;

/**
 * The parcel order form: the shop picks the carrier (or its own delivery),
 * fills in who it goes to and the parcel details, and Save writes the
 * delivery record together with its parcel data.
 */
@Slf4j
public final class DuoParcelDialog {

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private DuoParcelDialog() {
    }

    /* ------------------------------------------------------------------ */

    /** What creating an order needs beyond the order itself. */
    public static final class To {
        /**
         * Every field defaults to an empty string, so a caller that sets only some of them leaves
         * the rest blank rather than null when they are copied into the record and parcel.
         */
        public String name = "";
        public String phone = "";
        public String email = "";
        public String address = "";
        public String city = "";
        public String province = "";
        public String postal = "";
    }

    /** File a new parcel with no fee. */
    public static void openNew(final Component parent, final AppView app,
            final To to, final String saleId, final Consumer<Delivery.Record> kept) {
        // Fee mode 1 with no typed fee always gives a zero fee, and no after callback is run.
        openNew(parent, app, to, saleId, 1, null, kept, null);
    }

    /** {@code feeMode} 2 takes {@code feeTyped} as the fee, anything else
     *  leaves it at zero.  {@code after} runs once the form is closed. */
    public static void openNew(final Component parent, final AppView app,
            final To to, final String saleId, final int feeMode,
            final Double feeTyped, final Consumer<Delivery.Record> kept,
            final Runnable after) {
        final Delivery.Record r = new Delivery.Record();
        // Example: feeMode 2 with feeTyped 350.0 stores 350.0, while feeMode 2 with null, or
        // feeMode 1 with 350.0, stores 0.0.
        r.fee = feeMode == 2 && feeTyped != null ? feeTyped : 0.0;
        // show passes this to Parcel.carrierOf to choose the preselected carrier button, and falls
        // back to andreani when that returns empty.
        r.app = "p:andreani";
        // The sale link is set only when a sale id is given; otherwise orderId keeps the value a
        // new Delivery.Record starts with.
        if (saleId != null) r.orderId = "sale:" + saleId;
        final Parcel.Info p = new Parcel.Info();
        if (to != null) {
            r.customer = to.name;
            r.phone = to.phone;
            r.dropoff = to.address;
            p.email = to.email;
            p.city = to.city;
            p.province = to.province;
            p.postal = to.postal;
        }
        show(parent, app, r, p, true, kept);
        // after runs once show has returned, whether the form was saved or closed without saving.
        if (after != null) after.run();
    }

    /** Open an already-filed parcel order and edit it where it stands. */
    public static void openKept(final Component parent, final AppView app,
            final Delivery.Record r, final Runnable changed) {
        Parcel.Info p = null;
        try {
            // A read failure is shown and the form is not opened, so no blank form is saved over
            // the stored parcel.
            p = Parcel.load(DuoDb.connection(app), r.id);
        } catch (final SQLException e) {
            log.warn("Parcel not read: {}", e.getMessage());
            DuoUi.error(parent, e.getMessage());
            return;
        }
        // When no parcel is stored, an empty Parcel.Info is edited instead, so the form still
        // opens. The changed callback ignores the saved record and only signals that a save
        // happened.
        show(parent, app, r, p == null ? new Parcel.Info() : p, false,
                saved -> { if (changed != null) changed.run(); });
    }

    /**
     * Edits r and p in place. The fields are seeded from them, and the main action writes the
     * trimmed values back into both objects before any database call, so the caller's objects hold
     * the edits even if the write then fails. isNew chooses between inserting and updating the
     * delivery.
     */
    private static void show(final Component parent, final AppView app,
            final Delivery.Record r, final Parcel.Info p,
            final boolean isNew, final Consumer<Delivery.Record> kept) {

        /* the carrier row */
        final String start = Parcel.carrierOf(r.app).isEmpty()
                ? "andreani" : Parcel.carrierOf(r.app);
        // The button group keeps at most one carrier selected, and the map lets the save action
        // recover the code of the selected button.
        final ButtonGroup group = new ButtonGroup();
        final Map<String, JToggleButton> carriers = new HashMap<>();
        final JPanel carrierRow = new JPanel(new GridLayout(1, Parcel.CARRIERS.length, 6, 0));
        carrierRow.setOpaque(false);
        for (final String c : Parcel.CARRIERS) {
            // The own-delivery code gets a translated caption and every other carrier its display
            // name; only the button matching start begins selected.
            final JToggleButton b = new JToggleButton(
                    "own".equals(c) ? DuoUi.t("ui.parcel.own") : Parcel.name(c),
                    c.equals(start));
            b.setFont(DuoTheme.font(Font.BOLD, 13.0F));
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(110, 40));
            b.putClientProperty("JButton.arc", 12);
            group.add(b);
            carrierRow.add(b);
            carriers.put(c, b);
        }

        final JTextField name = new JTextField(r.customer);
        final JTextField phone = new JTextField(r.phone);
        final JTextField email = new JTextField(p.email);
        email.putClientProperty("JTextField.placeholderText", "name@mail.com");
        final JTextField address = new JTextField(r.dropoff);
        address.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.lbl.addresshint"));
        final JTextField city = new JTextField(p.city);
        final JTextField province = new JTextField(p.province);
        final JTextField postal = new JTextField(p.postal);
        postal.putClientProperty("JTextField.placeholderText", "C1414");
        final JTextField weight = new JTextField(p.weight);
        weight.putClientProperty("JTextField.placeholderText", "2.5");
        // A stored box count below 1, such as 0, is raised to 1 so the spinner starts inside its 1
        // to 99 range.
        final JSpinner boxes = new JSpinner(new SpinnerNumberModel(
                Math.max(1, p.boxes), 1, 99, 1));
        final JTextField tracking = new JTextField(p.tracking);
        tracking.putClientProperty("JTextField.placeholderText",
                DuoUi.t("ui.parcel.trackinghint"));
        final JTextField note = new JTextField(r.note);

        // A fee under half a cent counts as free. Example: 0.004 selects free and shows "0", while
        // 0.01 selects typed and shows the formatted amount.
        final JToggleButton feeFree = new JToggleButton(DuoUi.t("ui.dlv.feefree"),
                r.fee < 0.005);
        final JToggleButton feeTyped = new JToggleButton(DuoUi.t("ui.dlv.feetyped"),
                r.fee >= 0.005);
        final ButtonGroup feeGroup = new ButtonGroup();
        final JPanel feeModes = new JPanel(new GridLayout(1, 2, 6, 0));
        feeModes.setOpaque(false);
        final JTextField fee = new JTextField(r.fee >= 0.005 ? DuoUi.number(r.fee) : "0");
        fee.putClientProperty("JTextField.leadingComponent", new JLabel("  $ "));
        fee.setEnabled(feeTyped.isSelected());
        for (final JToggleButton b : new JToggleButton[] { feeFree, feeTyped }) {
            b.setFont(DuoTheme.font(Font.BOLD, 13.0F));
            b.setFocusable(false);
            b.putClientProperty("JButton.arc", 12);
            feeGroup.add(b);
            feeModes.add(b);
            // Switching to free resets the amount to "0"; switching to typed focuses the amount
            // and selects it so it can be overwritten.
            b.addActionListener(e -> {
                fee.setEnabled(feeTyped.isSelected());
                if (feeFree.isSelected()) fee.setText("0");
                else { fee.requestFocusInWindow(); fee.selectAll(); }
            });
        }

        // The fixed div width makes the help text wrap inside the dialog instead of widening it.
        final JLabel help = new JLabel("<html><div style='width:620px;color:#64748B'>"
                + DuoUi.t("ui.parcel.help") + "</div></html>");
        help.setFont(DuoTheme.font(Font.PLAIN, 12.5F));

        final JPanel body = DuoUi.form(
                DuoUi.label(DuoUi.t("ui.parcel.carrier"), "Truck"), carrierRow, null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.webord.customer"), "User"), name),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.webord.phone"), "Phone"), phone)),
                DuoUi.label(DuoUi.t("ui.mail.to"), "Mail"), email,
                DuoUi.label(DuoUi.t("ui.lbl.address"), "MapPin"), address, null,
                three(
                        DuoUi.form(DuoUi.t("ui.lbl.city"), city),
                        DuoUi.form(DuoUi.t("ui.lbl.province"), province),
                        DuoUi.form(DuoUi.t("ui.lbl.postal"), postal)),
                null,
                three(
                        DuoUi.form(DuoUi.t("ui.lbl.weight"), weight),
                        DuoUi.form(DuoUi.t("ui.lbl.boxes"), boxes),
                        DuoUi.form(DuoUi.t("ui.parcel.tracking"), tracking)),
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.parcel.fee"), "Banknote"), feeModes),
                        DuoUi.form(" ", fee)),
                DuoUi.label(DuoUi.t("ui.dlv.note"), "StickyNote"), note, null,
                help);

        final DuoUi.Dialog d = new DuoUi.Dialog(parent, DuoUi.t("ui.parcel.title"),
                body, 760);
        d.addCancel(DuoUi.t("ui.close"));
        // Returns false after pointing the user to the problem on a validation or database error,
        // and returns true only after both writes succeed.
        d.addMain(DuoUi.t(isNew ? "ui.parcel.keep" : "ui.save"), () -> {
            // Name and address are the only required fields; when both are blank, focus goes to
            // the name.
            if (name.getText().trim().isEmpty() || address.getText().trim().isEmpty()) {
                DuoUi.error(d, DuoUi.t("ui.parcel.needs"));
                (name.getText().trim().isEmpty() ? name : address).requestFocusInWindow();
                return false;
            }
            // Free mode skips parsing. A typed amount that DuoDeliveryDialog.parse returns as
            // null, or any negative amount, is refused.
            final Double money = feeFree.isSelected() ? Double.valueOf(0.0) : DuoDeliveryDialog.parse(fee.getText());
            if (money == null || money < 0) {
                DuoUi.error(d, DuoUi.t("ui.set.badnumber"));
                fee.requestFocusInWindow();
                return false;
            }
            // Falls back to andreani if no carrier button is selected; the group allows at most
            // one selection, so at most one entry matches.
            String carrier = "andreani";
            for (final Map.Entry<String, JToggleButton> e : carriers.entrySet()) {
                if (e.getValue().isSelected()) carrier = e.getKey();
            }
            // The record and parcel are overwritten here, before the database calls, so a failed
            // save still leaves the edited values in these in-memory objects.
            r.app = "p:" + carrier;
            r.customer = name.getText().trim();
            r.phone = phone.getText().trim();
            r.dropoff = address.getText().trim();
            r.fee = money;
            r.note = note.getText().trim();
            p.carrier = carrier;
            p.tracking = tracking.getText().trim();
            p.email = email.getText().trim();
            p.city = city.getText().trim();
            p.province = province.getText().trim();
            p.postal = postal.getText().trim();
            p.weight = weight.getText().trim();
            p.boxes = ((Number) boxes.getValue()).intValue();
            try {
                final Connection c = DuoDb.connection(app);
                if (isNew) {
                    // Pickup, the "sent" stage and the current user's name are set only for a new
                    // order; an edit keeps whatever the record already holds.
                    r.pickup = DuoDeliveryDialog.pickup(app);
                    r.stage = "sent";
                    r.staff = app.getAppUserView().getUser().getName();
                    Delivery.save(c, r);
                } else {
                    Delivery.update(c, r);
                }
                // Parcel.save is keyed by r.id, so it runs after the delivery has been written.
                Parcel.save(c, r.id, p);
                return true;
            } catch (final SQLException e) {
                DuoUi.error(d, e.getMessage());
                return false;
            }
        });
        // kept and tell run only when the dialog reports a save; closing without saving calls
        // neither.
        if (d.open()) {
            /* let the caller pick up whatever changed, then offer to talk */
            if (kept != null) kept.accept(r);
            tell(parent, app, r, p);
        }
    }

    /* ------------------------------------------------------------------ */

    /**
     * Send the customer a message about the parcel, with its tracking number
     * and link when there are any.  This only fills and shows the wording.
     */
    public static void tell(final Component parent, final AppView app,
            final Delivery.Record r, final Parcel.Info p) {

        final String carrier = p.carrier;
        // The per-carrier setting parcel.link.<carrier> is passed to Parcel.link with the tracking
        // number. An empty result means no site button and no link appended to the message.
        final String link = Parcel.link(carrier, p.tracking,
                DuoSettings.get(app, "parcel.link." + carrier, ""));
        final String shop = DuoSettings.get(app, "shop.name", "").trim();
        final ReceiptText words = DuoCardImage.words(app);

        final Map<String, String> v = new HashMap<>();
        v.put("name", r.customer);
        // Own delivery names no carrier in the message.
        v.put("carrier", "own".equals(carrier) ? "" : Parcel.name(carrier));
        v.put("tracking", p.tracking);
        v.put("link", link);
        v.put("shop", shop);

        // Example: "own" always uses msgown; andreani with an empty tracking number uses
        // msgnotrack, and andreani with one uses msg.
        final String key = "own".equals(carrier) ? "ui.parcel.msgown"
                : p.tracking.isEmpty() ? "ui.parcel.msgnotrack" : "ui.parcel.msg";
        String message = Parcel.fill(words.get(key), v).trim();
        /* a wording the shop edited may leave the link out — keep it anyway */
        if (!link.isEmpty() && !p.tracking.isEmpty() && !message.contains(link)) {
            message = message + "\n" + link;
        }

        final JButton label = DuoUi.secondary(DuoUi.t("ui.parcel.label"), "Tag");
        label.addActionListener(e -> shippingLabel(app, r, p));

        // Stays null when there is no link, and is passed to the send window as null in that case.
        JButton site = null;
        if (!link.isEmpty()) {
            site = DuoUi.secondary(MessageFormat.format(DuoUi.t("ui.parcel.site"),
                    Parcel.name(carrier)), "ExternalLink");
            site.addActionListener(e -> DuoDeliveryDialog.openLink(parent, link));
        }

        // A non-empty shop name is put in front of the subject wording with " - " between them; an
        // empty shop name leaves the wording alone.
        final String subject = (shop.isEmpty() ? "" : shop + " - ")
                + words.get("ui.parcel.subject");
        DuoSendWindow.open(parent, app, DuoUi.t("ui.parcel.telltitle"),
                r.customer, r.phone, p.email, subject, message, null, label, site);
    }

    /* ------------------------------------------------------------------ */

    /** Opens the shipping label printer filled in from the order and parcel. */
    static void shippingLabel(final AppView app, final Delivery.Record r,
            final Parcel.Info p) {
        final LabelKinds.Ship s = new LabelKinds.Ship();
        s.toName = r.customer;
        s.toPhone = r.phone;
        s.toAddress = r.dropoff;
        s.toCity = p.city;
        s.toProvince = p.province;
        s.toPostal = p.postal;
        // Notes are cut to their first 120 characters; for example, a 200-character note keeps
        // only characters 0 to 119.
        s.notes = r.note.length() > 120 ? r.note.substring(0, 120) : r.note;
        s.order = r.orderNo;
        s.weight = p.weight;
        // Own delivery prints no carrier name on the label.
        s.carrier = "own".equals(p.carrier) ? "" : Parcel.name(p.carrier);
        s.tracking = p.tracking;
        LabelPrintPanel.openShipping(app, s);
    }

    /**
     * Lays out three components in one equal-width row with 12-pixel gaps, used for the address
     * and parcel rows.
     */
    private static JComponent three(final JComponent a, final JComponent b,
            final JComponent c) {
        final JPanel row = new JPanel(new GridLayout(1, 3, 12, 0));
        row.setOpaque(false);
        row.add(a);
        row.add(b);
        row.add(c);
        return row;
    }
}
