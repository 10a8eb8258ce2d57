/*
 * Shows the print jobs stored in duo_print_log as a filterable, paged table with four counters, a
 * detail dialog, deletion and export. reload queries every job since the start of the chosen
 * period into rows. showRows then filters that list in memory by kind, result and search text,
 * fills the table, keeps the matching raw rows in shown and updates the counters. Kind, result and
 * search changes only re-filter, while a period change, refresh, deletion or activate runs the
 * query again. Export reads shown, so it contains exactly what the filters currently select.
 */
package com.brivaro.pos.ui;

import static com.brivaro.pos.ui.DuoUi.*;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Print History — a filterable history of the print jobs recorded in
 * <code>duo_print_log</code>, with per-job details and deletion.
 *
 * @see DuoPrintLog
 */
@Slf4j
public class DuoPrintLogPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Shared by the table, the detail dialog and the export, so a time reads the same in all
     * three.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The fixed set of kinds, in the order the kind filter lists them. */
    private static final String[] KINDS = {"receipt", "reprint", "kitchen", "closing",
            "payment", "label", "shipping", "food", "coupon", "voucher", "other"};

    private final AppView app;

    private final JTextField search = search(t("ui.plog.search"));
    private final JComboBox<String> kind = new JComboBox<>();
    /**
     * showRows reads this box by index, so the item order must stay: 0 all, 1 ok, 2 failed.
     */
    private final JComboBox<String> result = new JComboBox<>(new String[]{t("ui.plog.allresults"),
            t("ui.plog.ok"), t("ui.plog.failed")});
    /**
     * reload maps these indices to a start time: 0 today, 1 the last seven days including today, 2
     * this month, 3 everything since 1970.
     */
    private final JComboBox<String> period = new JComboBox<>(new String[]{t("ui.cash.today"),
            t("ui.cash.week"), t("ui.cash.month"), t("ui.expense.allperiod")});

    private final Kpi jobsKpi = new Kpi(t("ui.plog.kpijobs"), "Printer", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final Kpi okKpi = new Kpi(t("ui.plog.ok"), "CircleCheck", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final Kpi failKpi = new Kpi(t("ui.plog.failed"), "TriangleAlert", DuoTheme.DANGER, DuoUi.RED_SOFT);
    private final Kpi sheetsKpi = new Kpi(t("ui.plog.kpisheets"), "Layers", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);

    /**
     * Each row array built in showRows must follow this column order. The action handler in the
     * constructor treats action 0 as details and any other action as delete.
     */
    private final Table table = new Table(t("ui.plog.count"), "Printer", t("ui.plog.none"),
            new Column("", Kind.CHECK, 48, false),
            new Column(t("ui.plog.when"), Kind.MUTED, 160, true),
            new Column(t("ui.plog.kind"), Kind.BADGE, 140, true),
            new Column(t("ui.plog.what"), Kind.TWO_LINES, 260, true),
            new Column(t("ui.plog.printer"), Kind.TEXT, 170, true),
            new Column(t("ui.plog.copies"), Kind.NUMBER, 70, true),
            new Column(t("ui.plog.user"), Kind.TEXT, 110, true),
            new Column(t("ui.plog.result"), Kind.BADGE, 100, true),
            new Column(t("ui.actions"), Kind.ACTIONS, 100, false, "Eye", "Trash2"));

    /** Loaded history; each row is {id, when, kind, title, printer, copies, ok, message, user}. */
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Raw rows that passed the current filters, in table order; exportData reads this list rather
     * than rows.
     */
    private final List<Object[]> shown = new ArrayList<>();
    private boolean filling;

    public DuoPrintLogPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        kind.addItem(t("ui.plog.allkinds"));
        // The first item means all kinds, then KINDS in order, so a selected index i above 0 maps
        // to KINDS[i - 1] in showRows.
        for (String k : KINDS) kind.addItem(kindName(k));
        for (JComboBox<String> c : Arrays.asList(kind, result, period)) {
            c.setPreferredSize(new Dimension(c == kind ? 170 : 140, 42));
        }
        kind.addActionListener(e -> showRows());
        result.addActionListener(e -> showRows());

        // The default is chosen before the listener is attached, so building the panel does not
        // trigger a query.
        period.setSelectedIndex(1);  // last 7 days
        period.addActionListener(e -> { if (!filling) reload(); });
        // Every edit re-filters the loaded rows only; typing never hits the database.
        search.getDocument().addDocumentListener(onChange(this::showRows));

        JButton refresh = iconButton("RefreshCw", t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        // The key is looked up again in the loaded rows, and nothing happens if it is not there. A
        // single delete passes false, so no summary dialog follows it.
        table.onAction((key, action) -> {
            Object[] r = find(key);
            if (r == null) return;
            if (action == 0) details(r);
            else delete(Collections.singletonList(key), false);
        });

        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (Kpi k : new Kpi[]{jobsKpi, okKpi, failKpi, sheetsKpi}) kpis.add(k);

        // Checked keys from the selection bar go to delete with many set to true, which asks with
        // the count and shows a summary.
        add(page(stack(18,
                kpis,
                filterBar(search, kind, result, period, pageSizes(25, table::setPageSize), refresh),
                selectBar(table, keys -> delete(keys, true)),
                table)), BorderLayout.CENTER);
    }

    /**
     * A null or empty kind falls back to the other label; any other value is looked up as
     * ui.plog.kind followed by that value, even if it is not in KINDS.
     */
    static String kindName(String k) {
        return t("ui.plog.kind." + (k == null || k.isEmpty() ? "other" : k));
    }

    /** Badge colours per kind: receipts blue, kitchen/closing/payment orange, coupons purple, labels green. */
    private static Color[] kindColors(String k) {
        // The default branch covers other and any kind outside the listed cases, giving the grey
        // muted badge.
        switch (k) {
            case "receipt":
            case "reprint":  return new Color[]{DuoTheme.PRIMARY, BLUE_SOFT};
            case "kitchen":
            case "closing":
            case "payment":  return new Color[]{ORANGE, ORANGE_SOFT};
            case "coupon":
            case "voucher":  return new Color[]{PURPLE, PURPLE_SOFT};
            case "label":
            case "shipping":
            case "food":     return new Color[]{GREEN, GREEN_SOFT};
            default:          return new Color[]{DuoTheme.MUTED, GREY_SOFT};
        }
    }

    /**
     * Linear scan by id with equals; the table keys are these same r[0] strings, so they match by
     * value.
     */
    private Object[] find(Object key) {
        for (Object[] r : rows) if (r[0].equals(key)) return r;
        return null;
    }

    private void reload() {
        DuoPrintLog.ensureTable(app);
        // Cleared before querying, so after a failed query the page shows an empty list below the
        // error message.
        rows.clear();
        try {
            LocalDate today = LocalDate.now();
            int p = period.getSelectedIndex();
            // For period 1 on a Wednesday, from is the previous Thursday at 00:00, which covers
            // seven calendar days including today.
            LocalDateTime from = p == 0 ? today.atStartOfDay()
                    : p == 1 ? today.minusDays(6).atStartOfDay()
                    : p == 2 ? today.withDayOfMonth(1).atStartOfDay()
                    : LocalDateTime.of(1970, 1, 1, 0, 0);
            // The query returns newest first, and filtering keeps that order, so the table stays
            // newest first.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT ID, DATENEW, KIND, TITLE, PRINTER, COPIES, OK, MESSAGE, APPUSER "
                            + "FROM duo_print_log WHERE DATENEW >= ? ORDER BY DATENEW DESC", from)) {
                // COPIES is read as a number and cut to int, so 2.0 becomes 2. OK is true for any
                // non-zero value, so 1 means success.
                rows.add(new Object[]{DuoDb.s(r[0]), DuoDb.time(r[1]), DuoDb.s(r[2]), DuoDb.s(r[3]),
                        DuoDb.s(r[4]), (int) DuoDb.d(r[5]), DuoDb.d(r[6]) != 0, DuoDb.s(r[7]), DuoDb.s(r[8])});
            }
        } catch (SQLException e) {
            log.warn("Print history not loaded: {}", e.getMessage());
            error(this, e.getMessage());
        }
        List<Object> ids = new ArrayList<>();
        for (Object[] r : rows) ids.add(r[0]);
        table.retainChecked(ids);
        showRows();
    }

    private void showRows() {
        // The query is trimmed and lower-cased with the root locale, so a query of only spaces
        // matches every row.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        // Index 0 (all kinds) or -1 (no selection) gives null, which turns the kind filter off.
        String onlyKind = kind.getSelectedIndex() <= 0 ? null : KINDS[kind.getSelectedIndex() - 1];
        int onlyResult = result.getSelectedIndex();   // 0 all, 1 ok, 2 failed

        List<Object[]> list = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        shown.clear();
        int ok = 0, failed = 0, sheets = 0;
        for (Object[] r : rows) {
            String k = (String) r[2];
            boolean good = (Boolean) r[6];
            if (onlyKind != null && !onlyKind.equals(k)) continue;
            if (onlyResult == 1 && !good) continue;
            if (onlyResult == 2 && good) continue;
            // The search covers title, printer, message, user and the translated kind name, but
            // not the time, so typing a kind as it is displayed finds those jobs.
            String text = (r[3] + " " + r[4] + " " + r[7] + " " + r[8] + " " + kindName(k)).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !text.contains(q)) continue;

            // The counters sum only the rows that passed every filter, so the KPIs follow the
            // filters as well as the period.
            if (good) ok++; else failed++;
            sheets += (Integer) r[5];
            Color[] c = kindColors(k);
            // An empty title falls back to the kind name, so the What column is never blank.
            String title = ((String) r[3]).isEmpty() ? kindName(k) : (String) r[3];
            // The first cell is null for the checkbox and the last is empty for the actions. The
            // failure message appears as the second line only for failed jobs, and copies are
            // converted to double for the number column.
            list.add(new Object[]{
                    null,
                    r[1] == null ? "" : ((LocalDateTime) r[1]).format(WHEN),
                    new Badge(kindName(k), c[0], c[1]),
                    new TwoLines(title, good ? "" : (String) r[7]),
                    ((String) r[4]).isEmpty() ? "-" : r[4],
                    (double) (Integer) r[5],
                    ((String) r[8]).isEmpty() ? "-" : r[8],
                    good ? new Badge(t("ui.plog.ok"), GREEN, GREEN_SOFT)
                            : new Badge(t("ui.plog.failed"), DuoTheme.DANGER, RED_SOFT),
                    ""});
            keys.add(r[0]);
            shown.add(r);
        }
        table.setRows(list, keys);
        // Jobs is ok plus failed, shown with the selected period's label beneath it.
        jobsKpi.set(String.valueOf(ok + failed), (String) period.getSelectedItem());
        okKpi.set(String.valueOf(ok), "");
        failKpi.set(String.valueOf(failed), "");
        sheetsKpi.set(String.valueOf(sheets), "");
    }

    private void details(Object[] r) {
        boolean good = (Boolean) r[6];
        String[][] facts = {
                {t("ui.plog.when"), r[1] == null ? "" : ((LocalDateTime) r[1]).format(WHEN)},
                {t("ui.plog.kind"), kindName((String) r[2])},
                {t("ui.plog.what"), (String) r[3]},
                {t("ui.plog.printer"), (String) r[4]},
                {t("ui.plog.copies"), String.valueOf(r[5])},
                {t("ui.plog.user"), (String) r[8]},
                {t("ui.plog.result"), good ? t("ui.plog.okhelp") : t("ui.plog.failed")}};
        JPanel grid = new JPanel(new GridLayout(0, 1, 0, 8));
        grid.setOpaque(false);
        for (String[] kv : facts) {
            // Values are escaped because JLabel renders this text as HTML; a title containing <b>
            // therefore shows literally. Empty values are shown as a dash.
            JLabel l = new JLabel("<html><span style='color:#64748B'>" + esc(kv[0])
                    + "</span>&nbsp;&nbsp;<b>" + esc(kv[1].isEmpty() ? "-" : kv[1]) + "</b></html>");
            l.setFont(DuoTheme.font(Font.PLAIN, 14));
            grid.add(l);
        }
        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        body.add(grid, BorderLayout.NORTH);
        // The reason box is added only for failed jobs, and an empty message shows a dash.
        if (!good) {
            JTextArea why = new JTextArea(((String) r[7]).isEmpty() ? "-" : (String) r[7], 4, 30);
            why.setEditable(false);
            why.setLineWrap(true);
            why.setWrapStyleWord(true);
            why.setForeground(DuoTheme.DANGER);
            why.setFont(DuoTheme.font(Font.PLAIN, 13));
            body.add(form(t("ui.plog.reason"), new JScrollPane(why)), BorderLayout.CENTER);
        }
        Dialog d = new Dialog(this, t("ui.plog.detail"), body, 520);
        d.addCancel(t("ui.close"));
        d.open();
    }

    private static String esc(String s) {
        // The ampersand is replaced first, so the entities added for < and > are not escaped
        // again. For example, "<" becomes "&lt;", not "&amp;lt;".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void delete(List<Object> keys, boolean many) {
        // For bulk deletion the selected count fills the message pattern, so three keys put 3 into
        // its placeholder.
        String ask = many
                ? MessageFormat.format(t("ui.plog.deletesel"), keys.size())
                : t("ui.plog.deleteone");
        if (!confirm(this, ask)) return;
        List<String> failed = new ArrayList<>();
        int done = 0;
        // Each id is deleted with its own statement. A failure records its message and the loop
        // goes on, so some rows may be removed while others remain; done counts only the
        // successes.
        for (Object key : keys) {
            try {
                DuoDb.write(app, DuoDb.sql("DELETE FROM duo_print_log WHERE ID = ?", key));
                done++;
            } catch (SQLException e) {
                failed.add(String.valueOf(e.getMessage()));
            }
        }
        // The selection is cleared and the list reloaded even when every delete failed, so the
        // table shows what is actually left.
        table.checkNone();
        reload();
        if (many) deleted(this, done, failed);
    }

    /** Exports every record matching the current filters. */
    private DuoExport.Data exportData() {
        String[] head = {t("ui.plog.when"), t("ui.plog.kind"), t("ui.plog.what"), t("ui.plog.printer"),
                t("ui.plog.copies"), t("ui.plog.user"), t("ui.plog.result"), t("ui.plog.reason")};
        List<String[]> text = new ArrayList<>();
        List<Object[]> raw = new ArrayList<>();
        // Built from shown, so the export follows the current kind, result and search filters, not
        // every loaded row.
        for (Object[] r : shown) {
            String[] line = {
                    r[1] == null ? "" : ((LocalDateTime) r[1]).format(WHEN),
                    kindName((String) r[2]), (String) r[3], (String) r[4], String.valueOf(r[5]),
                    (String) r[8], (Boolean) r[6] ? t("ui.plog.ok") : t("ui.plog.failed"), (String) r[7]};
            text.add(line);
            // The raw copy keeps copies as an Integer, while every other column repeats the text
            // form.
            raw.add(new Object[]{line[0], line[1], line[2], line[3], r[5], line[5], line[6], line[7]});
        }
        // LocalDate.toString gives yyyy-MM-dd, so the file name carries today's ISO date.
        return new DuoExport.Data("duopos-print-history-" + LocalDate.now(),
                t("ui.plog.title"), (String) period.getSelectedItem(), head, text, raw);
    }

    @Override public String getTitle() { return t("ui.plog.title"); }
    @Override public String getSubtitle() { return t("ui.plog.subtitle"); }

    @Override
    public JComponent[] getHeaderActions() {
        // The method reference is passed rather than its result, so the export data is built from
        // the filters at the time it is called.
        return new JComponent[]{DuoExport.button(this, this::exportData)};
    }

    @Override
    public String[] getHelp() {
        return new String[]{t("ui.help.plog.1"), t("ui.help.plog.2")};
    }

    @Override
    public void activate() throws BasicException {
        // Each activation re-queries, so the history is current whenever the page is opened.
        reload();
    }

    /**
     * Always returns true, so leaving the page is never blocked.
     */
    @Override
    public boolean deactivate() { return true; }

    @Override
    public JComponent getComponent() { return this; }
}
