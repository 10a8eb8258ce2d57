/*
 * Shows a Swing page listing reservations from the database for a chosen period, with four KPI
 * cards, text and status filters, per-row actions and bulk delete. reload queries the chosen date
 * range into the shared rows list and recounts today's KPIs, then calls showRows. showRows filters
 * those raw rows in memory into display rows keyed by reservation ID and recomputes the guest
 * total. The search box and status box only re-filter, while the period box, refresh button,
 * helper change callbacks and deletes re-query. Arrive, edit and new-reservation dialogs are
 * delegated to a DuoReservationsPanel helper.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Reservations page: every reservation in a period (today / tomorrow /
 * this week / this month / upcoming / all), how many guests are expected,
 * and who has arrived.
 */
@Slf4j
public class DuoReservationListPanel extends JPanel implements JPanelView, DuoPage {
    /**
     * ISO date for the date column, for example 2024-03-06 style output, while HOUR gives the
     * 24-hour time column.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    private final AppView app;
    private final DuoReservationsPanel helper;

    private final JTextField search = DuoUi.search(DuoUi.t("ui.res.search"));
    /**
     * Index order matters: showRows compares the selected index with its status code, 0 meaning
     * all, 1 booked, 2 arrived, 3 paid.
     */
    private final JComboBox<String> state = new JComboBox<>(new String[]{
            DuoUi.t("ui.resv.allstates"), DuoUi.t("ui.res.booked"),
            DuoUi.t("ui.res.arrived"), DuoUi.t("ui.res.paid")});
    /**
     * Index order matters: reload switches on the selected index, 0 today through 5 all.
     */
    private final JComboBox<String> period = new JComboBox<>(new String[]{
            DuoUi.t("ui.resv.p.today"), DuoUi.t("ui.resv.p.tomorrow"),
            DuoUi.t("ui.resv.p.week"), DuoUi.t("ui.resv.p.month"),
            DuoUi.t("ui.resv.p.future"), DuoUi.t("ui.resv.p.all")});

    private final DuoUi.Kpi todayKpi = new DuoUi.Kpi(DuoUi.t("ui.resv.kpi.today"), "Calendar",
            DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi arrivedKpi = new DuoUi.Kpi(DuoUi.t("ui.resv.kpi.arrived"), "Check",
            DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi paidKpi = new DuoUi.Kpi(DuoUi.t("ui.resv.kpi.paid"), "Wallet",
            DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi peopleKpi = new DuoUi.Kpi(DuoUi.t("ui.resv.kpi.people"), "Users",
            DuoUi.ORANGE, DuoUi.ORANGE_SOFT);

    /**
     * Display rows built in showRows must follow this column order; the three action icons arrive
     * at onAction as indices 0, 1 and 2.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.res.count"), "Calendar",
            DuoUi.t("ui.res.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.date"), DuoUi.Kind.MUTED, 110, true),
            new DuoUi.Column(DuoUi.t("ui.res.time"), DuoUi.Kind.TEXT, 70, true),
            new DuoUi.Column(DuoUi.t("ui.res.table"), DuoUi.Kind.PILL, 130, true),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TWO_LINES, 220, true),
            new DuoUi.Column(DuoUi.t("ui.res.people"), DuoUi.Kind.NUMBER, 80, true),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 130, false,
                    "Check", "SquarePen", "Trash2"));
    /**
     * Raw query rows from reload, indexed as selected: 0 ID, 1 DATENEW, 2 customer ID, 3 name, 4
     * chairs, 5 ISDONE, 6 description, 7 place ID, 8 place name, 9 state.
     */
    private final List<Object[]> rows = new ArrayList<>();

    public DuoReservationListPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);
        // Both helper callbacks lead back to reload, so the list re-queries after the helper saves
        // or changes a reservation.
        helper = new DuoReservationsPanel(app, c -> reload(), () -> { });
        helper.onChange(this::reload);
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        state.addActionListener(e -> showRows());
        // Selected before the listener is attached, so construction does not trigger a database
        // reload; the first load happens in activate.
        period.setSelectedIndex(2); // week
        period.addActionListener(e -> reload());

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        table.setPageSize(25);
        // The key is the reservation ID given to setRows in showRows, so the raw row is looked up
        // again; a key no longer in rows is ignored.
        table.onAction((key, action) -> {
            Object[] r = find((String) key);
            if (r == null) {
                return;
            }
            if (action == 0) {
                helper.arrive(r);
            } else if (action == 1) {
                helper.edit(r);
            } else {
                helper.delete(r);
            }
        });

        JPanel kpis = new JPanel(new java.awt.GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        kpis.add(todayKpi);
        kpis.add(arrivedKpi);
        kpis.add(paidKpi);
        kpis.add(peopleKpi);

        add(DuoUi.page(DuoUi.stack(18, kpis,
                DuoUi.filterBar(search, state, period, DuoUi.pageSizes(25, table::setPageSize), refresh,
                        DuoExport.button(this, () -> table.exportData(
                                "duopos-reservations-" + LocalDate.now(), getTitle(),
                                String.valueOf(period.getSelectedItem())))),
                DuoUi.selectBar(table, this::deleteChecked),
                table)), BorderLayout.CENTER);
    }

    /**
     * Linear scan returning the first raw row whose ID text equals id, or null when none does.
     */
    private Object[] find(String id) {
        for (Object[] r : rows) {
            if (DuoDb.s(r[0]).equals(id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Computes a half-open [from, to) range from the period box, loads matching reservations
     * newest first, refreshes today's KPIs and then re-filters.
     */
    private void reload() {
        DuoReservationsPanel.ensureTables(app);
        LocalDate today = LocalDate.now();
        LocalDateTime from;
        LocalDateTime to;
        switch (period.getSelectedIndex()) {
            case 0 -> {
                from = today.atStartOfDay();
                to = today.plusDays(1).atStartOfDay();
            }
            case 1 -> {
                from = today.plusDays(1).atStartOfDay();
                to = today.plusDays(2).atStartOfDay();
            }
            case 2 -> { // this week, Sunday-first
                // getValue runs Monday 1 to Sunday 7, so % 7 maps Sunday to 0. On a Wednesday (3)
                // from is the previous Sunday and to is the next Sunday, exclusive.
                from = today.minusDays(today.getDayOfWeek().getValue() % 7).atStartOfDay();
                to = from.plusDays(7);
            }
            case 3 -> { // this month
                // On 17 March, from is 1 March 00:00 and to is 1 April 00:00.
                from = today.withDayOfMonth(1).atStartOfDay();
                to = from.plusMonths(1);
            }
            case 4 -> { // upcoming
                from = today.atStartOfDay();
                // Fixed far-future bound so the same two-parameter query serves the open-ended
                // periods.
                to = LocalDateTime.of(2999, 1, 1, 0, 0);
            }
            default -> { // all
                from = LocalDateTime.of(2000, 1, 1, 0, 0);
                to = LocalDateTime.of(2999, 1, 1, 0, 0);
            }
        }
        try {
            // Cleared before the query, so if the query throws, rows stays empty and showRows
            // shows an empty table.
            rows.clear();
            rows.addAll(DuoDb.rows(app, 0,
                    "SELECT R.ID, R.DATENEW, C.CUSTOMER, COALESCE(customers.NAME, R.TITLE), "
                            + "R.CHAIRS, R.ISDONE, R.DESCRIPTION, x.PLACE, p.NAME, x.STATE "
                            + "FROM reservations R "
                            + "LEFT OUTER JOIN reservation_customers C ON R.ID = C.ID "
                            + "LEFT OUTER JOIN customers ON C.CUSTOMER = customers.ID "
                            + "LEFT OUTER JOIN duo_reservation_place x ON x.ID = R.ID "
                            + "LEFT OUTER JOIN places p ON p.ID = x.PLACE "
                            + "WHERE R.DATENEW >= ? AND R.DATENEW < ? ORDER BY R.DATENEW DESC",
                    from, to));
            // KPIs describe "today" regardless of the table period.
            LocalDateTime t0 = today.atStartOfDay();
            LocalDateTime t1 = today.plusDays(1).atStartOfDay();
            int all = 0;
            int arrived = 0;
            int paid = 0;
            // Counts use the same precedence as showRows: a paid state wins over ISDONE, so a paid
            // reservation is never also counted as arrived.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT R.ISDONE, x.STATE FROM reservations R "
                            + "LEFT OUTER JOIN duo_reservation_place x ON x.ID = R.ID "
                            + "WHERE R.DATENEW >= ? AND R.DATENEW < ?", t0, t1)) {
                all++;
                if ("paid".equals(DuoDb.s(r[1]))) {
                    paid++;
                } else if (DuoDb.d(r[0]) != 0) {
                    arrived++;
                }
            }
            // Reached only when both queries succeed; on failure the KPI cards keep their previous
            // values.
            todayKpi.set(String.valueOf(all), "");
            arrivedKpi.set(String.valueOf(arrived), "");
            paidKpi.set(String.valueOf(paid), "");
        } catch (SQLException e) {
            log.warn("Reservations not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // Runs even after a failed query so the table matches the cleared rows list.
        showRows();
    }

    private void showRows() {
        // An empty query matches every row; otherwise a case-insensitive substring match on the
        // name, description or place name keeps the row.
        String q = search.getText().trim().toLowerCase(java.util.Locale.ROOT);
        int wanted = state.getSelectedIndex();
        List<Object[]> shown = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        double people = 0;
        for (Object[] r : rows) {
            String name = DuoDb.s(r[3]);
            String memo = DuoDb.s(r[6]);
            String place = DuoDb.s(r[8]);
            if (!q.isEmpty() && !name.toLowerCase(java.util.Locale.ROOT).contains(q)
                    && !memo.toLowerCase(java.util.Locale.ROOT).contains(q)
                    && !place.toLowerCase(java.util.Locale.ROOT).contains(q)) {
                continue;
            }
            boolean paid = "paid".equals(DuoDb.s(r[9]));
            boolean done = DuoDb.d(r[5]) != 0;
            // Example: state "paid" gives 3 whatever ISDONE holds; otherwise a nonzero ISDONE
            // gives 2 and zero gives 1. A selected status of 0 shows every kind.
            int kind = paid ? 3 : done ? 2 : 1;
            if (wanted > 0 && wanted != kind) {
                continue;
            }
            // The same precedence decides the badge, and sortBy(kind) orders the status column by
            // the status code.
            DuoUi.Badge status = paid
                    ? new DuoUi.Badge(DuoUi.t("ui.res.paid"), DuoTheme.MUTED, DuoUi.GREY_SOFT)
                    : done ? new DuoUi.Badge(DuoUi.t("ui.res.arrived"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.res.booked"), DuoTheme.PRIMARY, new java.awt.Color(0xDBEAFE));
            LocalDateTime when = DuoDb.time(r[1]);
            // First cell is null for the checkbox column and the last is empty for the action
            // column; a null date shows "-".
            shown.add(new Object[]{null,
                    when == null ? "-" : when.toLocalDate().format(DAY),
                    when == null ? "-" : when.format(HOUR),
                    place.isEmpty() ? "-" : place,
                    new DuoUi.TwoLines(name, memo),
                    DuoDb.d(r[4]), status.sortBy(kind), ""});
            // Keys stay parallel to shown, so a table row and its ID share an index.
            keys.add(DuoDb.s(r[0]));
            // Unlike the other three cards, the guest total follows the table's period and both
            // filters.
            people += DuoDb.d(r[4]);
        }
        table.setRows(shown, keys);
        peopleKpi.set(DuoUi.number(people), "");
    }

    /**
     * Deletes each checked reservation in its own write, removing the place and customer links
     * before the reservation row. A failure is recorded and the loop carries on, so the rest are
     * still attempted.
     */
    private void deleteChecked(List<Object> keys) {
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(DuoUi.t("ui.sel.ask"), keys.size()))) {
            return;
        }
        int done = 0;
        java.util.List<String> failed = new java.util.ArrayList<>();
        for (Object key : keys) {
            String id = (String) key;
            try {
                DuoDb.write(app,
                        DuoDb.sql("DELETE FROM duo_reservation_place WHERE ID = ?", id),
                        DuoDb.sql("DELETE FROM reservation_customers WHERE ID = ?", id),
                        DuoDb.sql("DELETE FROM reservations WHERE ID = ?", id));
                done++;
            } catch (SQLException e) {
                failed.add(e.getMessage());
            }
        }
        // Selection is cleared before reload replaces the table rows, then the outcome count and
        // failure messages are reported.
        table.checkNone();
        reload();
        DuoUi.deleted(this, done, failed);
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.resv.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.resv.subtitle");
    }

    /**
     * Builds a new button on each call; edit(null) opens the helper's editor for a new
     * reservation.
     */
    @Override
    public javax.swing.JComponent[] getHeaderActions() {
        JButton add = DuoUi.primary(DuoUi.t("ui.res.add"), "Plus");
        add.addActionListener(e -> helper.edit(null));
        return new javax.swing.JComponent[]{add};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.resv.1"), DuoUi.t("ui.help.resv.2")};
    }

    /**
     * Every activation re-queries, so the page reflects changes made elsewhere since it was last
     * shown.
     */
    @Override
    public void activate() throws BasicException {
        reload();
    }

    @Override
    public boolean deactivate() {
        // Holds no unsaved state, so leaving the page is always allowed.
        return true;
    }

    @Override
    public javax.swing.JComponent getComponent() {
        return this;
    }
}
