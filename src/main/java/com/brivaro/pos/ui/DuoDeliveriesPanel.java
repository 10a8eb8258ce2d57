/*
 * Shows the deliveries and parcels of a chosen period in a table with four totals above it, and
 * runs the per-row actions. reload() reads the records of the selected period from the database
 * into rows; showRows() then filters that list in memory by stage, kind and search text and
 * rebuilds both the table and the totals. A row action or header button deletes a record, changes
 * its stage, opens a link or message window, or starts a new delivery or parcel. Deletions and
 * stage changes finish with reload(), so the table shows the database state afterwards.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.online.Delivery;
import com.brivaro.pos.online.Parcel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Lists the deliveries and parcels of a period with their stage, distance
 * and fee, and starts new ones.
 */
@Slf4j
public class DuoDeliveriesPanel extends JPanel implements JPanelView, DuoPage {

    public static final String PAGE = "com.brivaro.pos.ui.DuoDeliveriesPanel";

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Stage values in the same order as the stage combo entries after "all stages", so combo index
     * s maps to STAGES[s - 1]; for example, index 2 selects "done".
     */
    private static final String[] STAGES = {"sent", "done", "cancelled"};

    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.dlvm.search"));
    /**
     * Index 0 means no stage filter. Any new entry here needs a matching value in STAGES.
     */
    private final JComboBox<String> stage = new JComboBox<>(new String[] {
            DuoUi.t("ui.webord.allstages"), DuoUi.t("ui.dlv.stage.sent"),
            DuoUi.t("ui.dlv.stage.done"), DuoUi.t("ui.dlv.stage.cancelled")});
    /**
     * reload() relies on this order: index 0 today, 1 last seven days, 2 this month, 3 no lower
     * bound.
     */
    private final JComboBox<String> period = new JComboBox<>(new String[] {
            DuoUi.t("ui.cash.today"), DuoUi.t("ui.cash.week"), DuoUi.t("ui.cash.month"),
            DuoUi.t("ui.expense.allperiod")});

    private final DuoUi.Kpi countKpi = new DuoUi.Kpi(DuoUi.t("ui.dlv.kpi.count"),
            "Bike", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi openKpi = new DuoUi.Kpi(DuoUi.t("ui.dlv.kpi.open"),
            "Clock", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi kmKpi = new DuoUi.Kpi(DuoUi.t("ui.dlv.kpi.km"),
            "MapPin", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi feeKpi = new DuoUi.Kpi(DuoUi.t("ui.dlv.kpi.fee"),
            "Banknote", DuoUi.GREEN, DuoUi.GREEN_SOFT);

    /**
     * The row arrays built in showRows() must follow this column order. The icon order of the last
     * column lines up with the action numbers that action() handles.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.dlv.count"),
            "Bike", DuoUi.t("ui.dlv.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.dlv.when"), DuoUi.Kind.TWO_LINES, 140, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.who"), DuoUi.Kind.TWO_LINES, 180, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.to"), DuoUi.Kind.TWO_LINES, 260, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.distance"), DuoUi.Kind.TWO_LINES, 100, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.fee"), DuoUi.Kind.MONEY, 100, true),
            new DuoUi.Column(DuoUi.t("ui.dlv.app"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 100, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 190, false,
                    "ExternalLink", "MessageSquare", "CircleCheck", "X", "Trash2"));

    private final JComboBox<String> kind = new JComboBox<>(new String[]{
            DuoUi.t("ui.dlvm.allkinds"), DuoUi.t("ui.dlvm.kinddelivery"), DuoUi.t("ui.dlvm.kindparcel")});

    /**
     * Unfiltered records of the last loaded period. showRows() filters from this list, and
     * action() looks records up in it by id.
     */
    private final List<Delivery.Record> rows = new ArrayList<>();

    public DuoDeliveriesPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        stage.setPreferredSize(new Dimension(150, 42));
        period.setPreferredSize(new Dimension(140, 42));
        // The default is set before the period listener is added below, so it does not start a
        // reload during construction; activate() does the first load.
        period.setSelectedIndex(1);
        // Stage, kind and search changes only filter the loaded rows. A period change must reload
        // because the date bound of the query changes.
        stage.addActionListener(e -> showRows());
        kind.setPreferredSize(new Dimension(130, 42));
        kind.addActionListener(e -> showRows());
        period.addActionListener(e -> reload());
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());
        // Table keys are the record ids given in showRows(), turned back into strings here.
        table.onAction((id, action) -> action(String.valueOf(id), action));

        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[] {countKpi, openKpi, kmKpi, feeKpi}) {
            kpis.add(k);
        }

        add(DuoUi.page(DuoUi.stack(18, kpis,
                DuoUi.filterBar(search, kind, stage, period, DuoUi.pageSizes(25, table::setPageSize), refresh),
                table)), BorderLayout.CENTER);
    }

    /* PAGE BOUNDARY                                                   */

    public static boolean on(AppView app) {
        return DuoDeliveryDialog.on(app);
    }

    /* DATA                                                            */

    private void reload() {
        // Cleared first, so a failed load leaves an empty table rather than the previous period's
        // records; showRows() still runs to reset the totals.
        rows.clear();
        LocalDate today = LocalDate.now();
        /* Today, last seven days, this month, or no lower bound. */
        LocalDateTime from;
        int p = period.getSelectedIndex();
        if (p == 0) {
            from = today.atStartOfDay();
        } else if (p == 1) {
            // Six days back plus today gives seven calendar days; on the 10th this starts at the
            // 4th, 00:00.
            from = today.minusDays(6).atStartOfDay();
        } else if (p == 2) {
            from = today.withDayOfMonth(1).atStartOfDay();
        } else {
            from = null;
        }
        try {
            rows.addAll(Delivery.list(DuoDb.connection(app), from));
        } catch (SQLException ex) {
            log.warn("Deliveries not loaded: {}", ex.getMessage());
            DuoUi.error(this, ex.getMessage());
        }
        showRows();
    }

    private void showRows() {
        // Lower-casing with Locale.ROOT keeps the match independent of the default locale; the
        // record text below is lower-cased the same way.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        int s = stage.getSelectedIndex();
        List<Object[]> list = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        int count = 0;
        int open = 0;
        double kms = 0;
        double fees = 0;
        for (Delivery.Record r : rows) {
            // s == 0 is "all stages".
            if (s > 0 && !STAGES[s - 1].equals(r.stage)) {
                continue;
            }
            /* Kind filter: 1 = deliveries only, 2 = parcels only. */
            boolean parcel = Parcel.isParcel(r.app);
            if ((kind.getSelectedIndex() == 1 && parcel)
                    || (kind.getSelectedIndex() == 2 && !parcel)) {
                continue;
            }
            String text = (r.orderNo + " " + r.customer + " " + r.phone + " "
                    + r.dropoff + " " + r.note + " " + DuoDeliveryDialog.appName(app, r.app))
                    .toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !text.contains(q)) {
                continue;
            }
            /* Cancelled deliveries are left out of the totals. */
            if (!"cancelled".equals(r.stage)) {
                count++;
                kms += r.km;
                fees += r.fee;
                if ("sent".equals(r.stage)) {
                    open++;
                }
            }
            // Name and phone joined by a middle dot, with blank parts dropped; if both are blank
            // the cell shows "-".
            String who = String.join(" \u00b7 ", nonEmpty(r.customer, r.phone));
            // The null fills the check-box column and "" the actions column. keys gets r.id at the
            // same index, so the table can report a row's id.
            Object[] row = new Object[] {null,
                    new DuoUi.TwoLines(r.created == null ? "" : r.created.format(WHEN), r.staff),
                    new DuoUi.TwoLines(DuoDeliveryDialog.origin(r), who.isEmpty() ? "-" : who),
                    new DuoUi.TwoLines(r.dropoff.isEmpty() ? "-" : r.dropoff, r.note),
                    new DuoUi.TwoLines(r.km > 0 ? km(r.km) : "-", DuoDeliveryDialog.timeText(r)),
                    r.fee, appBadge(r.app), DuoWebOrdersPanel.deliveryBadge(r.stage), ""};
            list.add(row);
            keys.add(r.id);
        }
        table.setRows(list, keys);
        countKpi.set(String.valueOf(count), "");
        openKpi.set(String.valueOf(open), "");
        kmKpi.set(km(kms), "");
        feeKpi.set(DuoUi.money(fees), "");
    }

    /** Badge coloured by delivery app or parcel carrier. */
    private DuoUi.Badge appBadge(String id) {
        String name = DuoDeliveryDialog.appName(app, id);
        // "uber" and "self" are tested before the parcel check; any other id gets the blue badge.
        if ("uber".equals(id)) {
            return new DuoUi.Badge(name, DuoTheme.TEXT, DuoUi.GREY_SOFT);
        }
        if ("self".equals(id)) {
            return new DuoUi.Badge(name, DuoUi.GREEN, DuoUi.GREEN_SOFT);
        }
        if (Parcel.isParcel(id)) {
            return new DuoUi.Badge(name, DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
        }
        return new DuoUi.Badge(name, DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    }

    /** Removes the given rows after one question, then reloads. */
    private void delete(List<Object> keys) {
        // With nothing checked the user sees an error and nothing is asked. The question shows how
        // many rows will go.
        if (keys.isEmpty()) {
            DuoUi.error(this, DuoUi.t("ui.del.picknone"));
            return;
        }
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.dlvm.deleteask"), keys.size()))) {
            return;
        }
        try {
            // Records are deleted one at a time; an SQLException stops the loop at that key.
            // Checks are cleared and the list reloaded either way, so the table matches what the
            // database holds.
            for (Object k : keys) {
                Delivery.delete(DuoDb.connection(app), String.valueOf(k));
            }
        } catch (SQLException ex) {
            DuoUi.error(this, ex.getMessage());
        }
        table.checkNone();
        reload();
    }

    /* Actions: 0 open link, 1 message, 2 toggle done, 3 cancel, 4 delete. */
    private void action(String id, int action) {
        // Deleting needs only the id, so it is handled before looking up the record.
        if (action == 4) {
            delete(Collections.singletonList(id));
            return;
        }
        Delivery.Record r = null;
        // Linear search of the loaded rows. If the id is no longer there, for example after
        // another reload, the action does nothing.
        for (Delivery.Record x : rows) {
            if (x.id.equals(id)) {
                r = x;
            }
        }
        if (r == null) {
            return;
        }
        try {
            boolean parcel = Parcel.isParcel(r.app);
            if (action == 1) {
                /* Parcels are told through the parcel dialog. */
                if (parcel) {
                    // The dialog gets reload as its callback, so the list refreshes after the
                    // parcel is updated there.
                    DuoParcelDialog.openKept(this, app, r, this::reload);
                    return;
                }
                tellDelivery(r);
                return;
            }
            if (action == 0 && parcel) {
                /* Parcels open the carrier's tracking link. */
                Parcel.Info p = Parcel.load(DuoDb.connection(app), r.id);
                String carrier = Parcel.carrierOf(r.app);
                String link = Parcel.link(carrier,
                        p == null ? "" : p.tracking,
                        DuoSettings.get(app, "parcel.link." + carrier, ""));
                if (link.isEmpty()) {
                    DuoUi.notice(this, DuoUi.t("ui.dlv.nolink"));
                    return;
                }
                DuoDeliveryDialog.openLink(this, link);
                return;
            }
            // Delivery links may use the custom link setting. An empty result shows a notice
            // instead of opening anything.
            if (action == 0) {
                String link = Delivery.link(r, DuoSettings.get(app, "delivery.customlink", ""));
                if (link.isEmpty()) {
                    DuoUi.notice(this, DuoUi.t("ui.dlv.nolink"));
                    return;
                }
                DuoDeliveryDialog.openLink(this, link);
                return;
            }
            if (action == 2) {
                /* Toggle between sent and done. */
                Delivery.setStage(DuoDb.connection(app), id,
                        "sent".equals(r.stage) ? "done" : "sent");
            } else {
                // Action 3 on an already cancelled row returns without asking. The question names
                // "#" plus the order number, or the drop-off address when there is no order
                // number.
                if ("cancelled".equals(r.stage) || !DuoUi.confirm(this,
                        MessageFormat.format(DuoUi.t("ui.dlv.cancelask"),
                                r.orderNo.isEmpty() ? r.dropoff : "#" + r.orderNo))) {
                    return;
                }
                Delivery.setStage(DuoDb.connection(app), id, "cancelled");
            }
        } catch (SQLException ex) {
            DuoUi.error(this, ex.getMessage());
        }
        // Reached after a stage change and also after an SQLException, so the list always shows
        // the stored state.
        reload();
    }

    /**
     * Opens the send window with a prefilled message to the customer.
     */
    private void tellDelivery(Delivery.Record r) {
        ReceiptText words = DuoCardImage.words(app);
        String shop = DuoSettings.get(app, "shop.name", "").trim();

        /* Without an estimate the template without a time is used. */
        Map<String, String> v = new HashMap<>();
        v.put("name", r.customer);
        v.put("shop", shop);
        v.put("address", r.dropoff);
        // Minutes are rounded, e.g. 12.6 becomes "13". Zero or less leaves the value empty and
        // selects the template without a time.
        v.put("minutes", r.minutes > 0 ? String.valueOf(Math.round(r.minutes)) : "");
        String message = Parcel.fill(
                words.get(r.minutes > 0 ? "ui.dlv.msgsent" : "ui.dlv.msgsentnotime"), v).trim();

        /* E-mail looked up by customer name. */
        String email = "";
        try {
            // Matching is by name. If several customers match, the last e-mail read wins; none
            // leaves it empty.
            for (Object[] c : DuoDb.rows(app, 1,
                    "SELECT EMAIL FROM customers WHERE NAME = ?", r.customer)) {
                email = DuoDb.s(c[0]).trim();
            }
        } catch (SQLException ex) {
            // A failed lookup is only logged, and the send window still opens without an e-mail.
            log.warn("Customer email not read: {}", ex.getMessage());
        }

        DuoSendWindow.open(this, app, DuoUi.t("ui.dlvm.telltitle"),
                r.customer, r.phone, email,
                (shop.isEmpty() ? "" : shop + " - ") + words.get("ui.dlvm.subject"),
                message, null);
    }

    /* HELPERS                                                         */

    private static String km(double v) {
        // Locale.ROOT keeps a dot as the decimal separator, e.g. 12.34 becomes "12.3 km".
        return String.format(Locale.ROOT, "%.1f km", v);
    }

    /**
     * Trims each value and drops null or blank ones, so the joined text has no empty parts.
     */
    private static List<String> nonEmpty(String... values) {
        List<String> out = new ArrayList<>();
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                out.add(v.trim());
            }
        }
        return out;
    }

    /* PAGE CONTRACT                                                   */

    @Override
    public String getTitle() {
        return DuoUi.t("ui.dlvm.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.dlvm.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        JButton delivery = DuoUi.orange(DuoUi.t("ui.dlv.new"), "Bike");
        DuoBalloon.install(delivery, DuoUi.t("ui.dlv.newhelp"));
        // New deliveries and parcels pass a reload callback, so a saved record appears in the
        // list.
        delivery.addActionListener(e -> DuoDeliveryDialog.open(this, app, null, this::reload));
        JButton parcel = DuoUi.primary(DuoUi.t("ui.parcel.new"), "Package");
        parcel.addActionListener(e -> DuoParcelDialog.openNew(this, app, null, null, r -> reload()));
        JButton remove = DuoUi.secondary(DuoUi.t("ui.del.checked"), "Trash2");
        // Deletes the rows whose check boxes are ticked, using the same confirmation as the row
        // action.
        remove.addActionListener(e -> delete(table.getChecked()));
        // The export file name carries today's date, and its title shows the selected period
        // label.
        return new JComponent[] {delivery, parcel, remove, DuoExport.button(this,
                () -> table.exportData("duopos-deliveries-" + LocalDate.now(),
                        DuoUi.t("ui.dlvm.title"), (String) period.getSelectedItem()))};
    }

    @Override
    public void activate() throws BasicException {
        // Reloads every time the page is shown, so records added elsewhere appear.
        reload();
    }

    @Override
    public boolean deactivate() {
        // Nothing on this page needs saving, so leaving it is never blocked.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
