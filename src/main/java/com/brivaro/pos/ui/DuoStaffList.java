/*
 * Backs six staff screens with one Swing panel, picked by the mode given at construction: daily
 * check-in/out, break types, leaves, a leave schedule, shift presence and sales per person.
 * reload() runs the mode's SQL into the raw rows list, and showRows() turns those rows into
 * display cells filtered by the search text, so typing never queries again. Table action clicks
 * look a raw row up by its first cell and hand it to the check-in, edit or delete handlers. Each
 * handler writes through DuoDb and then calls reload() again. activate() triggers the first load.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Staff panels in one class: check-in/out, breaks, leaves, presence,
 * schedule and performance.
 */
@Slf4j
public class DuoStaffList extends JPanel implements JPanelView {

    /** What a panel instance shows. */
    public enum Mode {CHECKIN, BREAKS, LEAVES, PRESENCE, SCHEDULE, PERFORMANCE }

    /** The day in a field */
    private static final DateTimeFormatter DAY
            = DateTimeFormatter.ISO_LOCAL_DATE;

    /** Date and time in tables */
    private static final DateTimeFormatter WHEN
            = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Source of the logged-in user for role and permission checks, and of the database connection
     * for every query and write.
     */
    private final AppView app;
    /**
     * Fixed for the panel's life; it picks the toolbar, the columns, the SQL in reload() and the
     * cell layout in showRows().
     */
    private final Mode mode;
    /**
     * Typing here only refilters the rows already loaded.
     */
    private final JTextField search = DuoUi.search(
            DuoUi.t("ui.staff.search"));
    /** The date range the reports read; check-in uses only {@code from} */
    private final JTextField from = new JTextField();
    /**
     * Upper bound of the report range. It is left empty in check-in, breaks and leaves modes, so
     * day(to, a) there falls back to the from date.
     */
    private final JTextField to = new JTextField();
    /**
     * Built by makeTable() before any listener is added, because the action handlers below
     * register on it.
     */
    private final DuoUi.Table table;

    /** Everything read from the database; filtering never re-reads */
    private final List<Object[]> rows = new ArrayList<>();

    /**
     * Builds the panel.
     *
     * @param app  the application
     * @param mode which view of the family
     */
    public DuoStaffList(final AppView app, final Mode mode) {
        // The scroll pane is added at CENTER so the filter bar and table fill the panel width.
        super(new BorderLayout());
        this.app = app;
        this.mode = mode;
        setOpaque(false);

        this.table = makeTable();
        // The table shows 50 rows per page.
        this.table.setPageSize(50);
        // A search change reruns only showRows(), not reload().
        this.search.getDocument().addDocumentListener(
                DuoUi.onChange(this::showRows));

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(t -> reload());

        List<JComponent> bar = new ArrayList<>();
        // Only the break and leave lists are editable, so only they get an add button and
        // edit/delete actions.
        if (mode == Mode.BREAKS || mode == Mode.LEAVES) {
            JButton add = DuoUi.primary(mode == Mode.BREAKS
                    ? DuoUi.t("ui.staff.addbreak") : DuoUi.t("ui.staff.addleave"),
                    "Plus");
            add.addActionListener(e -> {
                if (mode == Mode.BREAKS) {
                    // A null row tells the editor to insert a new record rather than update one.
                    editBreak(null);
                } else {
                    editLeave(null);
                }
            });
            // The key is the first cell of a raw row, as collected in showRows(). Action 0 is the
            // first icon of the actions column (SquarePen) and any other index is the second
            // (Trash2).
            table.onAction((key, action) -> {
                Object[] r = find(key);
                // The row can be gone if a reload happened between drawing and clicking; the click
                // is then ignored.
                if (r == null) {
                    return;
                }
                if (action == 0) {
                    if (mode == Mode.BREAKS) {
                        editBreak(r);
                    } else {
                        editLeave(r);
                    }
                } else {
                    delete(r);
                }
            });
            bar.add(refresh);
            bar.add(add);
        } else if (mode == Mode.CHECKIN) {
            // Check-in opens on today and uses only this one date field.
            from.setText(LocalDate.now().format(DAY));
            from.setPreferredSize(new Dimension(140, 40));
            from.setFont(DuoTheme.font(Font.PLAIN, 14f));
            DuoUi.datePicker(from);
            from.addActionListener(e -> reload());
            JButton before = DuoUi.iconButton("ChevronLeft",
                    DuoUi.t("ui.staff.daybefore"));
            before.addActionListener(e -> {
                // An unreadable date is treated as today before stepping, so the left arrow from
                // garbage text lands on yesterday.
                from.setText(day(from, LocalDate.now()).minusDays(1)
                        .format(DAY));
                reload();
            });
            JButton after = DuoUi.iconButton("ChevronRight",
                    DuoUi.t("ui.staff.dayafter"));
            after.addActionListener(e -> {
                from.setText(day(from, LocalDate.now()).plusDays(1)
                        .format(DAY));
                reload();
            });
            table.onAction((key, action) -> {
                Object[] r = find(key);
                if (r != null) {
                    // Action 0 is the Clock icon (check in); the LogOut icon passes false (check
                    // out).
                    checkInOut(r, action == 0);
                }
            });
            bar.add(before);
            bar.add(from);
            bar.add(after);
            bar.add(refresh);
        } else {
            LocalDate today = LocalDate.now();
            from.setText(today.format(DAY));
            // The schedule looks 30 days ahead by default; presence and performance cover only
            // today.
            to.setText((mode == Mode.SCHEDULE
                    ? today.plusDays(30) : today).format(DAY));
            for (JTextField f : new JTextField[] {from, to}) {
                f.setPreferredSize(new Dimension(140, 40));
                f.setFont(DuoTheme.font(Font.PLAIN, 14f));
                DuoUi.datePicker(f);
                // Enter in either date field reloads with the new range.
                f.addActionListener(e -> reload());
            }
            JLabel dash = new JLabel("~");
            dash.setForeground(DuoTheme.MUTED);
            bar.add(from);
            bar.add(dash);
            bar.add(to);
            bar.add(refresh);
        }

        // The export file name is the lowercase mode name plus today's date, e.g. mode CHECKIN
        // gives "duopos-staff-checkin-" followed by the ISO date. The subtitle is the date text,
        // with " ~ " and the end date added for every mode except check-in.
        bar.add(DuoExport.button(this, () -> table.exportData(
                "duopos-staff-" + mode.name().toLowerCase(Locale.ROOT)
                + "-" + LocalDate.now(),
                exportTitle(),
                from.getText()
                + (mode == Mode.CHECKIN ? "" : " ~ " + to.getText()))));

        // The holder sits at NORTH so the bar and table keep their preferred height inside the
        // scroll pane instead of stretching.
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(DuoUi.stack(18,
                DuoUi.filterBar(search, bar.toArray(new JComponent[0])), table),
                BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(holder,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(scroll, BorderLayout.CENTER);
    }

    /** The menu wording of this mode */
    private String exportTitle() {
        // Indexed by Mode.ordinal(), so this array must follow the enum's declaration order. A new
        // mode without a key here would throw ArrayIndexOutOfBoundsException on export.
        String[] keys = {
            "Menu.CheckInCheckOut", "Menu.Breaks", "Menu.Leaves",
            "Menu.EPM.DailyPresenceReport", "Menu.EPM.DailyScheduleReport",
            "Menu.EPM.PerformanceReport"
        };
        return AppLocal.getIntString(keys[mode.ordinal()]);
    }

    /** @return the table carrying this mode's columns */
    private DuoUi.Table makeTable() {
        // Each column list must match, cell for cell, the arrays that showRows() builds for the
        // same mode. For example, leaves has six columns, including actions, while the schedule
        // reuses the first five without actions.
        return switch (mode) {
            case CHECKIN -> new DuoUi.Table(DuoUi.t("ui.staff.count"),
                    "Clock", DuoUi.t("ui.staff.nostaff"),
                    new DuoUi.Column(DuoUi.t("ui.staff.no"),
                            DuoUi.Kind.NUMBER, 60, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.employee"),
                            DuoUi.Kind.TEXT, 180, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.role"),
                            DuoUi.Kind.MUTED, 130, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.checkin"),
                            DuoUi.Kind.TEXT, 110, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.checkout"),
                            DuoUi.Kind.TEXT, 110, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.worked"),
                            DuoUi.Kind.TEXT, 100, true),
                    new DuoUi.Column(DuoUi.t("ui.status"),
                            DuoUi.Kind.BADGE, 100, true),
                    new DuoUi.Column(DuoUi.t("ui.actions"),
                            DuoUi.Kind.ACTIONS, 100, false, "Clock", "LogOut"));
            case BREAKS -> new DuoUi.Table(DuoUi.t("ui.staff.count"),
                    "Coffee", DuoUi.t("ui.staff.nobreaks"),
                    new DuoUi.Column(DuoUi.t("ui.staff.breakname"),
                            DuoUi.Kind.TWO_LINES, 320, true),
                    new DuoUi.Column(DuoUi.t("ui.status"),
                            DuoUi.Kind.BADGE, 120, true),
                    new DuoUi.Column(DuoUi.t("ui.actions"),
                            DuoUi.Kind.ACTIONS, 100, false, "SquarePen",
                            "Trash2"));
            case LEAVES -> new DuoUi.Table(DuoUi.t("ui.staff.count"),
                    "Calendar", DuoUi.t("ui.staff.noleaves"),
                    new DuoUi.Column(DuoUi.t("ui.staff.employee"),
                            DuoUi.Kind.TEXT, 160, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.leavename"),
                            DuoUi.Kind.TWO_LINES, 220, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.start"),
                            DuoUi.Kind.TEXT, 120, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.end"),
                            DuoUi.Kind.TEXT, 120, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.days"),
                            DuoUi.Kind.NUMBER, 80, true),
                    new DuoUi.Column(DuoUi.t("ui.actions"),
                            DuoUi.Kind.ACTIONS, 100, false, "SquarePen",
                            "Trash2"));
            case PRESENCE -> new DuoUi.Table(DuoUi.t("ui.staff.count"),
                    "Clock", DuoUi.t("ui.staff.nopresence"),
                    new DuoUi.Column(DuoUi.t("ui.staff.employee"),
                            DuoUi.Kind.TEXT, 180, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.checkin"),
                            DuoUi.Kind.TEXT, 160, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.checkout"),
                            DuoUi.Kind.TEXT, 160, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.worked"),
                            DuoUi.Kind.TEXT, 110, true),
                    new DuoUi.Column(DuoUi.t("ui.status"),
                            DuoUi.Kind.BADGE, 110, true));
            case SCHEDULE -> new DuoUi.Table(DuoUi.t("ui.staff.count"),
                    "Calendar", DuoUi.t("ui.staff.noleaves"),
                    new DuoUi.Column(DuoUi.t("ui.staff.employee"),
                            DuoUi.Kind.TEXT, 180, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.leavename"),
                            DuoUi.Kind.TWO_LINES, 220, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.start"),
                            DuoUi.Kind.TEXT, 120, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.end"),
                            DuoUi.Kind.TEXT, 120, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.days"),
                            DuoUi.Kind.NUMBER, 80, true));
            case PERFORMANCE -> new DuoUi.Table(DuoUi.t("ui.staff.count"),
                    "ChartColumn", DuoUi.t("ui.staff.nosales"),
                    new DuoUi.Column(DuoUi.t("ui.staff.employee"),
                            DuoUi.Kind.TEXT, 180, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.firstsale"),
                            DuoUi.Kind.TEXT, 160, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.lastsale"),
                            DuoUi.Kind.TEXT, 160, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.orders"),
                            DuoUi.Kind.NUMBER, 90, true),
                    new DuoUi.Column(DuoUi.t("ui.staff.sales"),
                            DuoUi.Kind.MONEY_BLUE, 140, true));
        };
    }

    /**
     * Linear search on the first cell: a person or record ID in most modes, and the person name in
     * performance mode. It returns the first match, or null when no loaded row carries the key.
     */
    private Object[] find(final Object key) {
        for (Object[] r : rows) {
            if (r[0].equals(key)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Any parse failure, including empty text, yields the fallback rather than an error. Only ISO
     * yyyy-MM-dd text parses.
     */
    private static LocalDate day(final JTextField f, final LocalDate fallback) {
        try {
            return LocalDate.parse(f.getText().trim(), DAY);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Read a date-time cell; empty when there is none */
    private static String when(final Object v, final DateTimeFormatter fmt) {
        // DuoDb.time converts the raw database value; a null result gives an empty cell rather
        // than "null".
        LocalDateTime d = DuoDb.time(v);
        return d == null ? "" : d.format(fmt);
    }

    /** Reads the rows behind the selected view. */
    private void reload() {
        // Cleared first so that a failed query leaves an empty table rather than stale rows.
        rows.clear();
        LocalDate a = day(from, LocalDate.now());
        // The end date falls back to the start date, so an empty or bad "to" field gives a one-day
        // range.
        LocalDate b = day(to, a);
        LocalDateTime start = a.atStartOfDay();
        // The end bound is exclusive: the start of the day after b. With from and to on the same
        // day, the range runs from that midnight to the next.
        LocalDateTime end = b.plusDays(1).atStartOfDay();
        try {
            switch (mode) {
            case CHECKIN -> {
                // People with role 0 are listed only for a role 0 user.
                boolean superUser = "0".equals(
                        app.getAppUserView().getUser().getRole());
                // Raw check-in row layout: {id, name, role name, first check-in, last check-out,
                // worked minutes (Long), on duty (Boolean)}. The LinkedHashMap keeps the ORDER BY
                // p.NAME order and lets shifts find their person by ID.
                Map<String, Object[]> byPerson = new LinkedHashMap<>();
                for (Object[] p : DuoDb.rows(app, 0,
                        "SELECT p.ID, p.NAME, r.NAME FROM people p "
                        + "LEFT JOIN roles r ON r.ID = p.ROLE "
                        + (superUser ? "" : "WHERE p.ROLE <> '0' ")
                        + "ORDER BY p.NAME")) {
                    byPerson.put(DuoDb.s(p[0]), new Object[] {
                        DuoDb.s(p[0]), DuoDb.s(p[1]), DuoDb.s(p[2]),
                        null, null, 0L, false});
                }
                for (Object[] s : DuoDb.rows(app, 0,
                        "SELECT PPLID, STARTSHIFT, ENDSHIFT FROM shifts "
                        + "WHERE STARTSHIFT >= ? AND STARTSHIFT < ? "
                        + "ORDER BY STARTSHIFT",
                        start, start.plusDays(1))) {
                    Object[] r = byPerson.get(DuoDb.s(s[0]));
                    // Shifts of people not in the list, such as role-0 staff hidden from other
                    // users, are skipped.
                    if (r == null) {
                        continue;
                    }
                    LocalDateTime in = DuoDb.time(s[1]);
                    LocalDateTime out = DuoDb.time(s[2]);
                    // Shifts come in start order, so the first one seen sets the day's first
                    // check-in.
                    if (r[3] == null) {
                        r[3] = in;
                    }
                    if (out != null) {
                        // An open shift keeps the earlier check-out, so r[4] is the latest closed
                        // shift's end.
                        r[4] = out;
                    }
                    r[6] = out == null; // the latest shift decides whether they are on duty
                    if (in != null) {
                        // Minutes add up over all of the day's shifts, and an open shift counts up
                        // to now. For example, 09:00–12:00 gives 180 minutes, plus an open 13:00
                        // shift at 14:30 gives 90, for 270 in all.
                        r[5] = (Long) r[5] + Duration.between(
                                in, out == null
                                        ? LocalDateTime.now()
                                        : out).toMinutes();
                    }
                }
                rows.addAll(byPerson.values());
            }
            case BREAKS -> {
                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT ID, NAME, VISIBLE, NOTES FROM breaks "
                        + "ORDER BY NAME")) {
                    // Raw break row: {id, name, visible flag, notes}; notes is r[3], read by the
                    // editor and the second text line.
                    rows.add(new Object[] {DuoDb.s(r[0]), DuoDb.s(r[1]),
                        visible(r[2]), DuoDb.s(r[3])});
                }
            }
            case LEAVES, SCHEDULE -> {
                // The leave list shows every leave; the schedule keeps only
                // those overlapping the chosen dates.
                String sql = "SELECT l.ID, l.PPLID, p.NAME, l.NAME, "
                        + "l.STARTDATE, l.ENDDATE, l.NOTES FROM leaves l "
                        + "LEFT JOIN people p ON p.ID = l.PPLID";
                // Overlap example for the schedule: for a range covering day 1 to day 3, end is
                // the start of day 4. A leave from day 0 to day 1 qualifies (it starts before day
                // 4 and ends on or after day 1), while one ending on day 0 does not. The
                // parameters are passed end first to match the placeholder order.
                List<Object[]> read = mode == Mode.LEAVES
                        ? DuoDb.rows(app, 0, sql + " ORDER BY l.STARTDATE DESC")
                        : DuoDb.rows(app, 0, sql
                                + " WHERE l.STARTDATE < ? AND l.ENDDATE >= ?"
                                + " ORDER BY l.STARTDATE", end, start);
                for (Object[] r : read) {
                    // Raw leave row: {leave id, person id, person name, leave name, start, end,
                    // notes}. The dates stay raw and are formatted in showRows().
                    rows.add(new Object[] {DuoDb.s(r[0]), DuoDb.s(r[1]),
                        DuoDb.s(r[2]), DuoDb.s(r[3]), r[4], r[5],
                        DuoDb.s(r[6])});
                }
            }
            case PRESENCE -> {
                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT s.ID, p.NAME, s.STARTSHIFT, s.ENDSHIFT "
                        + "FROM shifts s JOIN people p ON p.ID = s.PPLID "
                        + "WHERE s.STARTSHIFT >= ? AND s.STARTSHIFT < ? "
                        + "ORDER BY s.STARTSHIFT DESC", start, end)) {
                    // Raw presence row: {shift id, person name, start, end}. Each shift is its own
                    // row, newest first.
                    rows.add(new Object[] {DuoDb.s(r[0]), DuoDb.s(r[1]),
                        r[2], r[3]});
                }
            }
            default -> {
                // Sales per ticket person within the chosen range.
                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT p.NAME, MIN(r.DATENEW), MAX(r.DATENEW), "
                        + "COUNT(DISTINCT t.ID), SUM(l.UNITS * l.PRICE) "
                        + "FROM people p "
                        + "JOIN tickets t ON t.PERSON = p.ID "
                        + "JOIN receipts r ON r.ID = t.ID "
                        + "JOIN ticketlines l ON l.TICKET = t.ID "
                        + "WHERE r.DATENEW >= ? AND r.DATENEW < ? "
                        + "GROUP BY p.NAME ORDER BY p.NAME", start, end)) {
                    // Performance rows carry no ID, so the person name is both the first cell and
                    // the table key.
                    rows.add(new Object[] {DuoDb.s(r[0]), r[1], r[2],
                        DuoDb.d(r[3]), DuoDb.d(r[4])});
                }
            }
            }
        } catch (SQLException e) {
            log.warn("Staff list not loaded: {}", e.getMessage());
            // The table is still refreshed below, so after an error it shows its empty state.
            DuoUi.error(this, e.getMessage());
        }
        showRows();
    }

    /** @return whether a break row reads as visible */
    private static boolean visible(final Object v) {
        // Covers databases that return VISIBLE either as a boolean or as a number, where any
        // nonzero number counts as visible.
        return v instanceof Boolean b ? b : DuoDb.d(v) != 0;
    }

    /** Live filter of the table rows. */
    private void showRows() {
        // The match is a case-insensitive substring test, with the root locale so case folding
        // does not depend on the user's language.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Object[]> shown = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Object[] r : rows) {
            StringBuilder text = new StringBuilder();
            // Only String cells are searched. Dates, minutes, flags and numbers never match, but
            // hidden IDs such as a leave's person ID do.
            for (Object o : r) {
                text.append(o instanceof String s
                        ? s.toLowerCase(Locale.ROOT) : "").append(' ');
            }
            // An empty query keeps every row.
            if (!q.isEmpty() && !text.toString().contains(q)) {
                continue;
            }
            switch (mode) {
            case CHECKIN -> {
                DateTimeFormatter clock = DateTimeFormatter.ofPattern(
                        "HH:mm:ss");
                // r[5] and r[6] are set as Long and Boolean in reload(), so these casts rely on
                // that layout.
                boolean in = (Boolean) r[6];
                long minutes = (Long) r[5];
                // Three states: an open latest shift means working; otherwise any check-in that
                // day means done, and none means absent.
                DuoUi.Badge state = in
                        ? new DuoUi.Badge(DuoUi.t("ui.staff.working"),
                                DuoUi.GREEN, DuoUi.GREEN_SOFT)
                        : (r[3] != null
                                ? new DuoUi.Badge(DuoUi.t("ui.staff.done"),
                                        DuoTheme.MUTED, DuoUi.GREY_SOFT)
                                : new DuoUi.Badge(DuoUi.t("ui.staff.absent"),
                                        DuoUi.ORANGE, DuoUi.ORANGE_SOFT));
                // The running number counts shown rows only, so it restarts at 1 after filtering.
                // It is built as a double.
                shown.add(new Object[] {shown.size() + 1.0, r[1], r[2],
                    r[3] == null ? "" : ((LocalDateTime) r[3]).format(clock),
                    r[4] != null && !in ? ((LocalDateTime) r[4]).format(clock)
                            : "",
                    r[3] == null ? ""
                            : String.format("%d:%02d",
                                    minutes / 60, minutes % 60),
                    state.sortBy(in ? 2.0 : r[3] != null ? 1.0 : 0.0), ""});
            }
            case BREAKS -> {
                boolean on = (Boolean) r[2];
                // The trailing empty string fills the actions column.
                shown.add(new Object[] {
                    new DuoUi.TwoLines((String) r[1], (String) r[3]),
                    on ? new DuoUi.Badge(DuoUi.t("ui.active"),
                            DuoUi.GREEN, DuoUi.GREEN_SOFT)
                            : new DuoUi.Badge(DuoUi.t("ui.hidden"),
                                    DuoTheme.MUTED, DuoUi.GREY_SOFT),
                    ""});
            }
            case PRESENCE -> {
                LocalDateTime in = DuoDb.time(r[2]);
                LocalDateTime out = DuoDb.time(r[3]);
                Duration worked = in == null
                        ? Duration.ZERO
                        : Duration.between(in, out == null
                                ? LocalDateTime.now() : out);
                shown.add(new Object[] {r[1], when(r[2], WHEN),
                    out == null ? "-" : when(r[3], WHEN),
                    String.format("%d:%02d", worked.toHours(),
                            worked.toMinutesPart()),
                    out == null
                            ? new DuoUi.Badge(DuoUi.t("ui.staff.working"),
                                    DuoUi.GREEN, DuoUi.GREEN_SOFT)
                            : new DuoUi.Badge(DuoUi.t("ui.staff.done"),
                                    DuoTheme.MUTED, DuoUi.GREY_SOFT)});
            }
            case PERFORMANCE -> {
                shown.add(new Object[] {r[0], when(r[1], WHEN),
                    when(r[2], WHEN), r[3], r[4]});
            }
            default -> {
                // LEAVES and SCHEDULE; the leave list adds an actions cell
                Object[] row = new Object[] {r[2],
                    new DuoUi.TwoLines((String) r[3], (String) r[6]),
                    when(r[4], DAY), when(r[5], DAY),
                    (double) days(r[4], r[5])};
                // The leave list adds an empty actions cell to match its sixth column; the
                // schedule table has five columns.
                shown.add(mode == Mode.LEAVES
                        ? new Object[] {row[0], row[1], row[2], row[3],
                            row[4], ""}
                        : row);
            }
            }
            // The keys run parallel to the shown rows, so each table row maps back to its raw row
            // through find().
            keys.add(r[0]);
        }
        table.setRows(shown, keys);
    }

    /** Days the leave row touches */
    private static long days(final Object start, final Object end) {
        LocalDateTime a = DuoDb.time(start);
        LocalDateTime b = DuoDb.time(end);
        // Inclusive count of calendar days, with time of day ignored: a leave starting and ending
        // on the same day is 1 day, and day 1 to day 3 is 3. A missing date gives 0.
        return a == null || b == null ? 0
                : ChronoUnit.DAYS.between(a.toLocalDate(),
                b.toLocalDate()) + 1;
    }

    /** Checks a person in (opens a shift) or out (closes open shifts). */
    private void checkInOut(final Object[] r, final boolean in) {
        // The list shows one day's roster; only today can be changed.
        if (!day(from, LocalDate.now()).equals(LocalDate.now())) {
            // Returns before any database work and without a reload.
            DuoUi.error(this, DuoUi.t("ui.staff.onlytoday"));
            return;
        }
        // Anyone may check themselves in or out; doing someone else's
        // needs the breaks permission.
        AppUser user = app.getAppUserView().getUser();
        // Compares the row's person ID with the logged-in user's ID.
        if (!r[0].equals(user.getId())
                && !user.hasPermission("com.brivaro.pos.epm.BreaksPanel")) {
            DuoUi.error(this, DuoUi.t("ui.staff.onlyself"));
            return;
        }
        try {
            // Reads every open shift of the person; their IDs are needed below to close the breaks
            // belonging to each.
            List<Object[]> open = DuoDb.rows(app, 0,
                    "SELECT ID FROM shifts WHERE ENDSHIFT IS NULL AND PPLID = ?",
                    r[0]);
            LocalDateTime now = LocalDateTime.now();
            if (in) {
                // Refusing when any shift is open keeps a person to at most one open shift through
                // this panel.
                if (!open.isEmpty()) {
                    DuoUi.error(this, MessageFormat.format(
                            DuoUi.t("ui.staff.alreadyin"), r[1]));
                    return;
                }
                DuoDb.write(app, DuoDb.sql(
                        "INSERT INTO shifts(ID, STARTSHIFT, PPLID) VALUES (?, ?, ?)",
                        DuoDb.newId(), now, r[0]));
                DuoUi.notice(this, MessageFormat.format(
                        DuoUi.t("ui.staff.checkedin"), r[1], now.format(WHEN)));
            } else {
                if (open.isEmpty()) {
                    DuoUi.error(this, MessageFormat.format(
                            DuoUi.t("ui.staff.notin"), r[1]));
                    return;
                }
                // Leaving the shift closes whatever break is still open,
                // then every open shift row
                List<DuoDb.Statement> st = new ArrayList<>();
                // One break update per open shift, since breaks are tied to a shift ID rather than
                // to the person.
                for (Object[] s : open) {
                    st.add(DuoDb.sql(
                            "UPDATE shift_breaks SET ENDTIME = ? WHERE ENDTIME IS NULL AND SHIFTID = ?",
                            now, DuoDb.s(s[0])));
                }
                st.add(DuoDb.sql(
                        "UPDATE shifts SET ENDSHIFT = ? WHERE ENDSHIFT IS NULL AND PPLID = ?",
                        now, r[0]));
                // The break updates and the shift update are all handed to a single write call,
                // and every statement uses the same timestamp.
                DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
                DuoUi.notice(this, MessageFormat.format(
                        DuoUi.t("ui.staff.checkedout"), r[1], now.format(WHEN)));
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // Runs after success and after a database error, so the roster reflects whatever was
        // written.
        reload();
    }

    /**
     * Opens the break dialog; a null row means create, otherwise r is the raw break row {id, name,
     * visible, notes}.
     */
    private void editBreak(final Object[] r) {
        boolean isNew = r == null;
        JTextField name = new JTextField(
                isNew ? "" : (String) r[1]);
        JTextField notes = new JTextField(
                isNew ? "" : (String) r[3]);
        JCheckBox shown = new JCheckBox(
                DuoUi.t("ui.staff.breakshown"),
                isNew || (Boolean) r[2]);
        shown.setOpaque(false);

        JPanel body = DuoUi.form(
                DuoUi.t("ui.staff.breakname") + " *", name,
                DuoUi.label(DuoUi.t("ui.res.memo"), "FileText"), notes,
                null, shown);
        DuoUi.Dialog d = new DuoUi.Dialog(this,
                isNew ? DuoUi.t("ui.staff.addbreak")
                        : DuoUi.t("ui.staff.editbreak"),
                body, 460);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(isNew ? DuoUi.t("ui.staff.addbreak") : DuoUi.t("ui.save"),
                () -> {
                    String n = name.getText().trim();
                    if (n.isEmpty()) {
                        DuoUi.error(d, DuoUi.t("ui.staff.required"));
                        // Returning false keeps this failure from being treated as a save.
                        return false;
                    }
                    // Blank notes are stored as NULL rather than as an empty string.
                    String memo = notes.getText().trim().isEmpty()
                            ? null : notes.getText().trim();
                    try {
                        if (isNew) {
                            DuoDb.write(app, DuoDb.sql(
                                    "INSERT INTO breaks(ID, NAME, VISIBLE, NOTES) VALUES (?, ?, ?, ?)",
                                    DuoDb.newId(), n,
                                    shown.isSelected() ? 1 : 0, memo));
                        } else {
                            DuoDb.write(app, DuoDb.sql(
                                    "UPDATE breaks SET NAME = ?, VISIBLE = ?, NOTES = ? WHERE ID = ?",
                                    n, shown.isSelected() ? 1 : 0, memo, r[0]));
                        }
                        return true;
                    } catch (SQLException e) {
                        DuoUi.error(d, e.getMessage());
                        return false;
                    }
                });
        // The list is read again only when open() reports true.
        if (d.open()) {
            reload();
        }
    }

    /**
     * Opens the leave dialog; a null row means create, otherwise r is the raw leave row from
     * reload().
     */
    private void editLeave(final Object[] r) {
        boolean isNew = r == null;
        // The employee: id + name pairs of people
        JComboBox<String[]> who = new JComboBox<>();
        try {
            // Each item is {person id, person name}; the renderer below shows only the name.
            for (Object[] p : DuoDb.rows(app, 0,
                    "SELECT ID, NAME FROM people ORDER BY NAME")) {
                who.addItem(new String[] {DuoDb.s(p[0]), DuoDb.s(p[1])});
            }
        } catch (SQLException e) {
            // If people cannot be read, the combo stays empty and saving is refused, because
            // getSelectedItem() is then null.
            log.warn("Staff not read: {}", e.getMessage());
        }
        who.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    final JList<?> list, final Object value, final int index,
                    final boolean sel, final boolean focus) {
                return super.getListCellRendererComponent(list,
                        value == null ? "" : ((String[]) value)[1],
                        index, sel, focus);
            }
        });
        // Selects the combo item whose ID matches the leave's person ID. With no match, the combo
        // keeps its default selection.
        for (int i = 0; !isNew && i < who.getItemCount(); i++) {
            if (who.getItemAt(i)[0].equals(r[1])) {
                who.setSelectedIndex(i);
            }
        }

        JTextField name = new JTextField(isNew ? DuoUi.t("ui.staff.leavedefault")
                : (String) r[3]);
        // The stored dates are shown as yyyy-MM-dd, the same pattern the save handler parses.
        JTextField start = new JTextField(isNew
                ? LocalDate.now().format(DAY) : when(r[4], DAY));
        JTextField end = new JTextField(isNew
                ? LocalDate.now().format(DAY) : when(r[5], DAY));
        DuoUi.datePicker(start);
        DuoUi.datePicker(end);
        JTextField notes = new JTextField(isNew ? "" : (String) r[6]);

        JPanel body = DuoUi.form(
                DuoUi.label(DuoUi.t("ui.staff.employee") + " *", "User"), who,
                DuoUi.label(DuoUi.t("ui.staff.leavename") + " *", "Calendar"),
                name, null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.staff.start"),
                                "Calendar"), start),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.staff.end"),
                                "Calendar"), end))),
                DuoUi.label(DuoUi.t("ui.res.memo"), "FileText"), notes);
        DuoUi.Dialog d = new DuoUi.Dialog(this,
                isNew ? DuoUi.t("ui.staff.addleave")
                        : DuoUi.t("ui.staff.editleave"),
                body, 520);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(isNew ? DuoUi.t("ui.staff.addleave") : DuoUi.t("ui.save"),
                () -> {
                    String n = name.getText().trim();
                    if (n.isEmpty() || who.getSelectedItem() == null) {
                        DuoUi.error(d, DuoUi.t("ui.staff.required"));
                        return false;
                    }
                    LocalDate a;
                    LocalDate b;
                    try {
                        // Both dates must parse as yyyy-MM-dd; otherwise the save stops with an
                        // error.
                        a = LocalDate.parse(start.getText().trim(), DAY);
                        b = LocalDate.parse(end.getText().trim(), DAY);
                    } catch (RuntimeException e) {
                        DuoUi.error(d, DuoUi.t("ui.set.badnumber"));
                        return false;
                    }
                    // An end on the same day as the start is allowed and makes a one-day leave, as
                    // counted by days().
                    if (b.isBefore(a)) {
                        DuoUi.error(d, DuoUi.t("ui.staff.baddates"));
                        return false;
                    }
                    String person = ((String[]) who.getSelectedItem())[0];
                    String memo = notes.getText().trim().isEmpty()
                            ? null : notes.getText().trim();
                    try {
                        if (isNew) {
                            DuoDb.write(app, DuoDb.sql(
                                    "INSERT INTO leaves(ID, PPLID, NAME, "
                                            + "STARTDATE, ENDDATE, NOTES) VALUES "
                                            + "(?, ?, ?, ?, ?, ?)",
                                    DuoDb.newId(), person, n,
                                    a.atStartOfDay(), b.atStartOfDay(), memo));
                        } else {
                            DuoDb.write(app, DuoDb.sql(
                                    "UPDATE leaves SET PPLID = ?, NAME = ?, "
                                            + "STARTDATE = ?, ENDDATE = ?, "
                                            + "NOTES = ? WHERE ID = ?",
                                    person, n, a.atStartOfDay(),
                                    b.atStartOfDay(), memo, r[0]));
                        }
                        return true;
                    } catch (SQLException e) {
                        DuoUi.error(d, e.getMessage());
                        return false;
                    }
                });
        if (d.open()) {
            reload();
        }
    }

    /**
     * Used only in break and leave modes, since only those tables carry a delete action.
     */
    private void delete(final Object[] r) {
        String label = mode == Mode.BREAKS
                ? (String) r[1] : r[2] + " · " + r[3];
        if (!DuoUi.confirm(this,
                MessageFormat.format(DuoUi.t("ui.set.deleteask"), label))) {
            return;
        }
        try {
            // A failed delete shows a notice rather than the database error
            DuoDb.write(app, DuoDb.sql(mode == Mode.BREAKS
                    ? "DELETE FROM breaks WHERE ID = ?"
                    : "DELETE FROM leaves WHERE ID = ?", r[0]));
        } catch (SQLException e) {
            DuoUi.error(this, DuoUi.t("ui.staff.cantdelete"));
        }
        // Always reloads, so the list shows the database state after a success or a failure.
        reload();
    }

    /** Row with top breathing room. */
    private static JComponent gap(final JComponent row) {
        // Adds 12 pixels above the row and replaces any border the component had.
        row.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        return row;
    }

    @Override
    public String getTitle() {
        // Returns null as the title.
        return null;
    }

    @Override
    public void activate() throws BasicException {
        // Data is read again each time the panel is activated, not just once at construction.
        reload();
    }

    @Override
    public boolean deactivate() {
        // Always allows the panel to be left; there is no unsaved state to guard.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
