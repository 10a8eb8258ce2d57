/*
 * Shows locally stored feedback entries as a filterable, paged table with four count tiles, and
 * lets the user add, view, handle and delete them. reload() fills the shared rows list from the
 * duo_feedback table and updates the tiles, then showRows() filters that list into the table
 * without querying again. send() inserts a row with SENT = 0, and sync() runs on a worker thread
 * to push such rows to ServerLink and write back the step and note it returns. activate() calls
 * reload() and then sync(), and any change the worker writes is followed by another reload() on
 * the event thread.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Feedback panel: entries are stored locally, sent to the server in the
 * background, and the <b>step</b> (received → checking → working → done),
 * the <b>result</b> (open → solved → hold → rejected) and a note are pulled
 * back from it.
 */
@Slf4j
public class DuoFeedbackPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Date format shared by the table's first column and the details header, e.g. 2024-03-05 14:07
     * style minute precision.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Stored category keys. */
    private static final String[] CATEGORY = {"opinion", "bug", "other"};
    /** Where it sits in the flow. */
    private static final String[] STEP = {"received", "checking", "working", "done"};
    /** How it ended: still open / solved / on hold / rejected. */
    private static final String[] RESULT = {"open", "solved", "hold", "rejected"};

    /**
     * Passed to every DuoDb, DuoSettings and ServerLink call, so all reads and writes go through
     * the same application context.
     */
    private final AppView app;

    private final JTextField search = DuoUi.search(DuoUi.t("ui.fb.search"));
    /**
     * Index 0 means all categories, so indices 1 to 3 map to CATEGORY[index - 1]; the label order
     * must stay in step with CATEGORY.
     */
    private final JComboBox<String> category = new JComboBox<>(new String[]{DuoUi.t("ui.fb.allcat"),
            DuoUi.t("ui.fb.cat.opinion"), DuoUi.t("ui.fb.cat.bug"), DuoUi.t("ui.fb.cat.other")});
    /**
     * Same scheme as the category filter: index 0 shows every step, and indices 1 to 4 map to
     * STEP[index - 1].
     */
    private final JComboBox<String> step = new JComboBox<>(new String[]{DuoUi.t("ui.fb.allsteps"),
            DuoUi.t("ui.fb.step.received"), DuoUi.t("ui.fb.step.checking"),
            DuoUi.t("ui.fb.step.working"), DuoUi.t("ui.fb.step.done")});

    private final DuoUi.Kpi totalKpi = new DuoUi.Kpi(DuoUi.t("ui.fb.kpi.total"), "Mail", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi newKpi = new DuoUi.Kpi(DuoUi.t("ui.fb.kpi.new"), "Info", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi workKpi = new DuoUi.Kpi(DuoUi.t("ui.fb.kpi.work"), "Wrench", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi doneKpi = new DuoUi.Kpi(DuoUi.t("ui.fb.kpi.done"), "Check", DuoUi.GREEN, DuoUi.GREEN_SOFT);

    /**
     * Seven columns, matched cell for cell by the arrays that showRows builds; the last cell is
     * left empty because the actions column draws its three icons itself.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.fb.count"), "Mail", DuoUi.t("ui.fb.none"),
            new DuoUi.Column(DuoUi.t("ui.fb.when"), DuoUi.Kind.MUTED, 130, true),
            new DuoUi.Column(DuoUi.t("ui.fb.category"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.fb.title"), DuoUi.Kind.TWO_LINES, 300, true),
            new DuoUi.Column(DuoUi.t("ui.fb.author"), DuoUi.Kind.TEXT, 120, true),
            new DuoUi.Column(DuoUi.t("ui.fb.course"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.fb.result"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 130, false, "Eye", "SquarePen", "Trash2"));

    /** ID, created, category, title, body, author, step, result, note, sent(0/1) */
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Guarded by this object's monitor in sync() so only one worker runs at a time; the worker
     * clears it in its finally block.
     */
    private boolean syncing;

    public DuoFeedbackPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Each keystroke and each filter change refilters the rows already in memory; only
        // reload() touches the database.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        category.addActionListener(e -> showRows());
        step.addActionListener(e -> showRows());

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        // Matches the default of 25 handed to the page size selector below.
        table.setPageSize(25);
        // Keys are the entry IDs passed to setRows, so find() maps a clicked row back to its
        // loaded data. Any action index other than 0 or 1 falls through to delete.
        table.onAction((key, action) -> {
            Object[] r = find((String) key);
            if (r == null) return;
            // 0 = view, 1 = handle, 2 = delete
            if (action == 0) view(r);
            else if (action == 1) handle(r);
            else delete(r);
        });

        // One row of four equal tiles with 18 pixel gaps.
        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        kpis.add(totalKpi); kpis.add(newKpi); kpis.add(workKpi); kpis.add(doneKpi);

        add(DuoUi.page(DuoUi.stack(18, kpis,
                DuoUi.filterBar(search, category, step, DuoUi.pageSizes(25, table::setPageSize), refresh),
                table)), BorderLayout.CENTER);
    }

    /** Creates the table and the SENT column if they are missing. */
    static void ensureTable(com.brivaro.pos.forms.AppView app) {
        // Called before every load and insert, so the table and its SENT column exist even on a
        // fresh database; a failure here surfaces later as a load or write error.
        try {
            java.sql.Connection c = DuoDb.connection(app);
            // BODY holds at most 4000 characters, which is why send() cuts longer text to that
            // length.
            DuoSchema.tables(c,
                    "CREATE TABLE duo_feedback ("
                    + "ID VARCHAR(100) NOT NULL, "
                    + "CREATED TIMESTAMP NOT NULL, "
                    + "CATEGORY VARCHAR(20), "
                    + "TITLE VARCHAR(255), "
                    + "BODY VARCHAR(4000), "
                    + "AUTHOR VARCHAR(255), "
                    + "STEP VARCHAR(20), "
                    + "RESULT VARCHAR(20), "
                    + "NOTE VARCHAR(2000), "
                    + "PRIMARY KEY (ID))");
           // SENT = 0 marks entries not yet sent to the server.
           DuoSchema.columns(c, "duo_feedback", "SENT SMALLINT DEFAULT 0");
        } catch (SQLException ignored) {
            // Ignored here; reload reports a failed load.
        }
    }

    /**
     * Linear scan comparing the string form of each ID; returns the first match, or null when the
     * entry is no longer in the loaded list.
     */
    private Object[] find(String id) {
        for (Object[] r : rows) if (DuoDb.s(r[0]).equals(id)) return r;
        return null;
    }

    // --- data ---------------------------------------------------------------

    private void reload() {
        // The list is cleared before the query, so a failed load leaves it empty and the tiles
        // show zero instead of stale counts.
        ensureTable(app);
        try {
            rows.clear();
            rows.addAll(DuoDb.rows(app, 0,
                    "SELECT ID, CREATED, CATEGORY, TITLE, BODY, AUTHOR, STEP, RESULT, NOTE, SENT "
                            + "FROM duo_feedback ORDER BY CREATED DESC"));
        } catch (SQLException e) {
            log.warn("Feedback not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // Any step other than received or done counts as in work. Example: steps received,
        // checking, working, done and an unknown value give new 1, work 3, done 1, total 5.
        int total = rows.size(), fresh = 0, work = 0, done = 0;
        for (Object[] r : rows) {
            String s = stepOf(r);
            if ("received".equals(s)) fresh++;
            else if ("done".equals(s)) done++;
            else work++;
        }
        totalKpi.set(String.valueOf(total), "");
        newKpi.set(String.valueOf(fresh), "");
        workKpi.set(String.valueOf(work), "");
        doneKpi.set(String.valueOf(done), "");
        showRows();
    }

    /** A row's step, defaulting to "received" — a fresh send always starts there. */
    private static String stepOf(Object[] r) {
        // Index 6 is STEP in the SELECT order used by reload(); an empty value means the entry was
        // never moved on.
        String s = DuoDb.s(r[6]);
        return s.isEmpty() ? "received" : s;
    }

    private static String resultOf(Object[] r) {
        String s = DuoDb.s(r[7]);
        return s.isEmpty() ? "open" : s;
    }

    private static String categoryOf(Object[] r) {
        String s = DuoDb.s(r[2]);
        return s.isEmpty() ? "other" : s;
    }

    /**
     * Falls back to index 0 for values not in the list, so an unknown step is drawn as received
     * and an unknown result as open.
     */
    private static int indexOf(String[] list, String v) {
        for (int i = 0; i < list.length; i++) if (list[i].equals(v)) return i;
        return 0;
    }

    /** Rebuilds the table from the loaded rows under the current filter. */
    private void showRows() {
        // Lowercased with Locale.ROOT, as are the compared fields, so matching does not change
        // with the default locale.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        int cat = category.getSelectedIndex();
        int st = step.getSelectedIndex();

        List<Object[]> shown = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Object[] r : rows) {
            // Example: category index 2 selects CATEGORY[1], bug; rows with an empty category
            // count as other through categoryOf().
            if (cat > 0 && !CATEGORY[cat - 1].equals(categoryOf(r))) continue;
            if (st > 0 && !STEP[st - 1].equals(stepOf(r))) continue;
            String title = DuoDb.s(r[3]);
            String body = DuoDb.s(r[4]);
            String author = DuoDb.s(r[5]);
            // A row passes when the query is empty or occurs in the title, the body or the author.
            if (!q.isEmpty()
                    && !title.toLowerCase(Locale.ROOT).contains(q)
                    && !body.toLowerCase(Locale.ROOT).contains(q)
                    && !author.toLowerCase(Locale.ROOT).contains(q)) continue;

            LocalDateTime when = DuoDb.time(r[1]);
            // Runs of whitespace, line breaks included, become single spaces; a 100 character body
            // is then cut to its first 70 characters plus an ellipsis.
            String excerpt = body.replaceAll("\\s+", " ");
            if (excerpt.length() > 70) excerpt = excerpt.substring(0, 70) + "…";
            // Entries not yet sent are marked next to the date.
            boolean waiting = DuoDb.d(r[9]) == 0d;
            shown.add(new Object[]{(when == null ? "-" : when.format(WHEN))
                                       + (waiting ? "  " + DuoUi.t("ui.fb.pending") : ""),
                    categoryBadge(categoryOf(r)),
                    new DuoUi.TwoLines(title, excerpt),
                    author.isEmpty() ? "-" : author,
                    stepBadge(stepOf(r)),
                    resultBadge(resultOf(r)),
                    ""});
            // Kept index-aligned with shown, so the table can report the ID of any visible row.
            keys.add(DuoDb.s(r[0]));
        }
        table.setRows(shown, keys);
    }

    /**
     * Any category other than bug or other is shown as opinion; sortBy keeps sorting in list order
     * rather than by translated label.
     */
    private static DuoUi.Badge categoryBadge(String c) {
        return switch (c) {
            case "bug" -> new DuoUi.Badge(DuoUi.t("ui.fb.cat.bug"), DuoTheme.DANGER, DuoUi.RED_SOFT).sortBy(1);
            case "other" -> new DuoUi.Badge(DuoUi.t("ui.fb.cat.other"), DuoTheme.MUTED, DuoUi.GREY_SOFT).sortBy(2);
            default -> new DuoUi.Badge(DuoUi.t("ui.fb.cat.opinion"), DuoTheme.PRIMARY, new java.awt.Color(0xdbeafe)).sortBy(0);
        };
    }

    /**
     * One index chooses the colours, the label key and the sort rank, so the badge order follows
     * the STEP array.
     */
    private static DuoUi.Badge stepBadge(String s) {
        int i = indexOf(STEP, s);
        java.awt.Color ink = i == 0 ? DuoUi.ORANGE : i == 1 ? DuoTheme.PRIMARY : i == 2 ? DuoUi.PURPLE : DuoUi.GREEN;
        java.awt.Color soft = i == 0 ? DuoUi.ORANGE_SOFT : i == 1 ? new java.awt.Color(0xdbeafe) : i == 2 ? DuoUi.PURPLE_SOFT : DuoUi.GREEN_SOFT;
        return new DuoUi.Badge(DuoUi.t("ui.fb.step." + STEP[i]), ink, soft).sortBy(i);
    }

    /**
     * Same approach as stepBadge: open grey, solved green, hold orange, rejected red.
     */
    private static DuoUi.Badge resultBadge(String s) {
        int i = indexOf(RESULT, s);
        java.awt.Color ink = i == 0 ? DuoTheme.MUTED : i == 1 ? DuoUi.GREEN : i == 2 ? DuoUi.ORANGE : DuoTheme.DANGER;
        java.awt.Color soft = i == 0 ? DuoUi.GREY_SOFT : i == 1 ? DuoUi.GREEN_SOFT : i == 2 ? DuoUi.ORANGE_SOFT : DuoUi.RED_SOFT;
        return new DuoUi.Badge(DuoUi.t("ui.fb.result." + RESULT[i]), ink, soft).sortBy(i);
    }

    // --- actions ------------------------------------------------------------

    /** A wrapping text area with inner padding. */
    private static JTextArea area(String text, int rows, boolean editable) {
        // 36 columns sets the preferred width; word wrapping keeps long lines inside it.
        JTextArea a = new JTextArea(text, rows, 36);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        a.setEditable(editable);
        a.setFont(DuoTheme.font(Font.PLAIN, 14));
        a.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        return a;
    }

    /**
     * Wraps the area so long text scrolls inside a thin outline instead of growing the dialog.
     */
    private static javax.swing.JComponent scrolled(JTextArea a) {
        javax.swing.JScrollPane sp = new javax.swing.JScrollPane(a);
        sp.setBorder(BorderFactory.createLineBorder(DuoTheme.LINE));
        return sp;
    }

    /**
     * This combo has no all entry, so its selected index maps straight onto CATEGORY.
     */
    private void send() {
        JComboBox<String> cat = new JComboBox<>(new String[]{DuoUi.t("ui.fb.cat.opinion"),
                DuoUi.t("ui.fb.cat.bug"), DuoUi.t("ui.fb.cat.other")});
        JTextField title = new JTextField();
        title.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.fb.titlehint"));
        JTextArea body = area("", 7, true);
        JTextField author = new JTextField();
        author.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.fb.authorhint"));

        JPanel form = DuoUi.form(
                DuoUi.label(DuoUi.t("ui.fb.category") + " *", "Mail"), cat,
                DuoUi.t("ui.fb.title") + " *", title,
                DuoUi.t("ui.fb.content") + " *", scrolled(body),
                DuoUi.t("ui.fb.author"), author);

        DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.fb.send"), form, 560);
        d.addCancel(DuoUi.t("ui.cancel"));
        // The callback returns false on missing input or a write error and true after the insert;
        // reload and sync run only when open() reports true.
        d.addMain(DuoUi.t("ui.fb.sendbtn"), () -> {
            String ti = title.getText().trim(), bo = body.getText().trim();
            if (ti.isEmpty() || bo.isEmpty()) {
                DuoUi.error(d, DuoUi.t("ui.fb.required"));
                return false;
            }
            // Trimmed body longer than 4000 characters is cut to fit the BODY column.
            if (bo.length() > 4000) bo = bo.substring(0, 4000);
            try {
                // STEP and RESULT start as received and open, and SENT keeps its default of 0, so
                // the next sync() picks the row up.
                ensureTable(app);
                // Saved locally; sync() pushes it to the server afterwards.
                DuoDb.write(app, DuoDb.sql(
                        "INSERT INTO duo_feedback (ID, CREATED, CATEGORY, TITLE, BODY, AUTHOR, STEP, RESULT) "
                                + "VALUES (?, ?, ?, ?, ?, ?, 'received', 'open')",
                        DuoDb.newId(), LocalDateTime.now(),
                        CATEGORY[cat.getSelectedIndex()], ti, bo, author.getText().trim()));
            } catch (SQLException e) {
                DuoUi.error(d, e.getMessage());
                return false;
            }
            return true;
        });
        if (d.open()) { reload(); sync(); }
    }

    /**
     * Pushes unsent feedback to the server and pulls back step, result and note.
     * Runs on a background daemon thread; failures are only logged.
     */
    private void sync() {
        // The flag is checked and set under one lock, so a second call while a worker runs returns
        // at once without queuing another run.
        synchronized (this) {
            if (syncing) return;
            syncing = true;
        }
        Thread worker = new Thread(() -> {
            boolean changed = false;
            try {
                // Sent with every entry; an empty string when no shop name is configured.
                String shop = DuoSettings.get(app, "shop.name", "");
                // Everything not yet sent goes out — not just the last one, so a
                // failed earlier send is simply retried.
                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT ID, CATEGORY, TITLE, BODY, AUTHOR FROM duo_feedback "
                                + "WHERE SENT IS NULL OR SENT = 0")) {
                    // Only a true result marks the row sent; a false one leaves SENT at 0 for the
                    // next run, and an exception ends the whole pass through the catch below.
                    if (com.brivaro.pos.forms.ServerLink.sendFeedback(app,
                            DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2]),
                            DuoDb.s(r[3]), DuoDb.s(r[4]), shop)) {
                        // Flagged only once it actually is — a later run retries the rest.
                        DuoDb.write(app, DuoDb.sql(
                                "UPDATE duo_feedback SET SENT = 1 WHERE ID = ?", DuoDb.s(r[0])));
                        changed = true;
                    }
                }

                // Status changes from the server.
                java.util.Map<String, String[]> local = new java.util.HashMap<>();
                // Snapshot of ID to step, result and note, used to skip server entries that match
                // what is already stored.
                for (Object[] r : DuoDb.rows(app, 0, "SELECT ID, STEP, RESULT, NOTE FROM duo_feedback"))
                    local.put(DuoDb.s(r[0]), new String[]{DuoDb.s(r[1]), DuoDb.s(r[2]), DuoDb.s(r[3])});
                // Each server entry is read as ID at index 0, step at index 1 and note at index 3;
                // IDs missing locally are ignored.
                for (String[] st : com.brivaro.pos.forms.ServerLink.feedbackStatus(app)) {
                    String[] mine = local.get(st[0]);
                    if (mine == null) continue; // not stored locally
                    // Empty values count as the defaults.
                    String wantedStep = st[1].isEmpty() ? "received" : st[1];
                    // The server sends no result (its third field is the title), so the stored one stays.
                    String wantedResult = mine[1].isEmpty() ? "open" : mine[1];
                    String haveStep = mine[0].isEmpty() ? "received" : mine[0];
                    String haveResult = mine[1].isEmpty() ? "open" : mine[1];
                    // Entries are compared after defaults are applied, so an empty local step and
                    // a received server step count as equal and cause no write.
                    if (wantedStep.equals(haveStep) && wantedResult.equals(haveResult)
                            && st[3].equals(mine[2])) continue;
                    // Also sets SENT = 1, since the server already knows the entry; an empty
                    // server note is stored as null.
                    DuoDb.write(app, DuoDb.sql(
                            "UPDATE duo_feedback SET STEP = ?, RESULT = ?, NOTE = ?, SENT = 1 WHERE ID = ?",
                            wantedStep, wantedResult, st[3].isEmpty() ? null : st[3], st[0]));
                    changed = true;
                }
            } catch (SQLException | RuntimeException e) {
                // Both SQL and runtime failures are only logged; rows written before the failure
                // stay written.
                log.info("Feedback not synchronised: {}", e.getMessage());
            } finally {
                // Cleared in finally so a failed run does not block every later sync().
                synchronized (this) { syncing = false; }
            }
            // reload() updates Swing components, so it is posted to the event thread, and only
            // when this run wrote something.
            if (changed) SwingUtilities.invokeLater(this::reload);
        }, "feedback-sync");
        // Daemon thread, so a slow server call does not keep the application from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    private JPanel details(Object[] r) {
        LocalDateTime when = DuoDb.time(r[1]);
        // The author is escaped because the label text is parsed as HTML, so the name is shown
        // literally.
        JLabel head = new JLabel("<html><b>" + DuoUi.t("ui.fb.cat." + categoryOf(r)) + "</b>"
                + "  ·  " + (when == null ? "" : when.format(WHEN))
                + (DuoDb.s(r[5]).isEmpty() ? "" : "  ·  " + escape(DuoDb.s(r[5]))) + "</html>");
        head.setFont(DuoTheme.font(Font.PLAIN, 13));
        head.setForeground(DuoTheme.MUTED);
        return DuoUi.form(null, head,
                DuoUi.t("ui.fb.title"), readOnly(DuoDb.s(r[3])),
                DuoUi.t("ui.fb.content"), scrolled(area(DuoDb.s(r[4]), 7, false)));
    }

    /**
     * Only ampersand and less-than are replaced, which is what the label header needs to show the
     * author as plain text.
     */
    private static String escape(String s) {
        // "&" must be replaced first, otherwise the "&" of "&lt;" would be escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static javax.swing.JTextField readOnly(String text) {
        javax.swing.JTextField f = new javax.swing.JTextField(text);
        f.setEditable(false);
        return f;
    }

    /** Shows the entry read-only, with the note if there is one. */
    private void view(Object[] r) {
        // The note section is added only when the stored note is not empty.
        JPanel body = details(r);
        String note = DuoDb.s(r[8]);
        DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.fb.view"),
                note.isEmpty() ? body
                        : DuoUi.stack(14, body, DuoUi.form(DuoUi.t("ui.fb.note"), scrolled(area(note, 3, false)))),
                560);
        d.addCancel(DuoUi.t("ui.close"));
        d.open();
    }

    /** Edits step, result and note of an entry. */
    private void handle(Object[] r) {
        JComboBox<String> stepBox = new JComboBox<>(new String[]{DuoUi.t("ui.fb.step.received"),
                DuoUi.t("ui.fb.step.checking"), DuoUi.t("ui.fb.step.working"), DuoUi.t("ui.fb.step.done")});
        // The combos list STEP and RESULT in the same order, so the stored value selects its index
        // and the chosen index maps back on save.
        stepBox.setSelectedIndex(indexOf(STEP, stepOf(r)));
        JComboBox<String> resultBox = new JComboBox<>(new String[]{DuoUi.t("ui.fb.result.open"),
                DuoUi.t("ui.fb.result.solved"), DuoUi.t("ui.fb.result.hold"), DuoUi.t("ui.fb.result.rejected")});
        resultBox.setSelectedIndex(indexOf(RESULT, resultOf(r)));
        JTextArea note = area(DuoDb.s(r[8]), 4, true);

        JPanel form = DuoUi.stack(14, details(r),
                DuoUi.pair(DuoUi.form(DuoUi.t("ui.fb.course"), stepBox),
                        DuoUi.form(DuoUi.t("ui.fb.result"), resultBox)),
                DuoUi.form(DuoUi.t("ui.fb.note"), scrolled(note)));

        DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.fb.handle"), form, 560);
        d.addCancel(DuoUi.t("ui.cancel"));
        // Leaves SENT unchanged; a later sync() can overwrite STEP and NOTE when the server's
        // values differ.
        d.addMain(DuoUi.t("ui.save"), () -> {
            String n = note.getText().trim();
            try {
                // An empty trimmed note is stored as null rather than an empty string.
                DuoDb.write(app, DuoDb.sql("UPDATE duo_feedback SET STEP = ?, RESULT = ?, NOTE = ? WHERE ID = ?",
                        STEP[stepBox.getSelectedIndex()], RESULT[resultBox.getSelectedIndex()],
                        n.isEmpty() ? null : n, DuoDb.s(r[0])));
                return true;
            } catch (SQLException e) {
                DuoUi.error(d, e.getMessage());
                return false;
            }
        });
        if (d.open()) reload();
    }

    private void delete(Object[] r) {
        // The entry's title is placed into the translated confirmation text; cancelling changes
        // nothing.
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(DuoUi.t("ui.fb.deleteask"), DuoDb.s(r[3])))) return;
        try {
            DuoDb.write(app, DuoDb.sql("DELETE FROM duo_feedback WHERE ID = ?", DuoDb.s(r[0])));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // Reloads even after a failed delete, so the table always reflects what the database
        // holds.
        reload();
    }

    // --- frame --------------------------------------------------------------

    @Override public String getTitle() { return DuoUi.t("ui.fb.menu"); }
    /**
     * Subtitle text shown with the page title.
     */
    @Override public String getSubtitle() { return DuoUi.t("ui.fb.subtitle"); }

    @Override
    public JComponent[] getHeaderActions() {
        // The header button is the only entry point to send() in this class.
        JButton add = DuoUi.primary(DuoUi.t("ui.fb.send"), "Plus");
        add.addActionListener(e -> send());
        return new JComponent[]{add};
    }

    @Override
    public String[] getHelp() {
        // Two translated help paragraphs for this page.
        return new String[]{DuoUi.t("ui.help.fb.1"), DuoUi.t("ui.help.fb.2")};
    }

    /**
     * reload() runs on the caller's thread before sync() starts its worker, so the table shows
     * local data at once.
     */
    @Override public void activate() throws BasicException { reload(); sync(); }
    /**
     * Always allows leaving the page; a running sync worker keeps going and reloads when it
     * finishes with changes.
     */
    @Override public boolean deactivate() { return true; }
    @Override public JComponent getComponent() { return this; }
}
