/*
 * Shows mobile orders in a Swing page: reload pulls orders from MobileOrderStore for the chosen
 * period into rows, and showRows filters that list in memory by status and search text, fills the
 * table and sets the four KPI cards. Changing the status or search text only re-filters, while
 * changing the period or pressing refresh queries again. Row actions find the order by id in rows,
 * check its status, call MobileOrders and then reload after a delay. While the page is active, a
 * listener registered with MobileOrders reloads the list on each change. The header also offers a
 * sold-out product dialog, bulk delete of checked rows and export.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.mobile.MobileCatalog;
import com.brivaro.pos.mobile.MobileOrderStore;
import com.brivaro.pos.mobile.MobileOrders;
import com.brivaro.pos.ui.DuoUi.Badge;
import com.brivaro.pos.ui.DuoUi.Column;
import com.brivaro.pos.ui.DuoUi.Kind;
import com.brivaro.pos.ui.DuoUi.Kpi;
import com.brivaro.pos.ui.DuoUi.Table;
import com.brivaro.pos.ui.DuoUi.TwoLines;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import lombok.extern.slf4j.Slf4j;

/**
 * "Phone orders" - lists mobile orders with their status and lets the clerk act on them.
 */
@Slf4j
public class DuoPhoneOrdersPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Has no year, so received and sent times show only month, day and minute, for example 03-07
     * 14:05.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("MM-dd HH:mm");
    /**
     * Must stay in the same order as the status combo's entries after its first "all" entry,
     * because showRows maps combo index s to STATUSES[s - 1]; index 3, for example, selects
     * "waiting".
     */
    private static final String[] STATUSES = {"pending", "done", "waiting", "failed", "rejected"};

    private final AppView app;

    private final JTextField search = DuoUi.search(DuoUi.t("ui.phone.search"));
    private final JComboBox<String> status = new JComboBox<>(new String[] {DuoUi.t("ui.webord.allstages"),
            DuoUi.t("ui.custqr.st.pending"), DuoUi.t("ui.phone.st.done"), DuoUi.t("ui.phone.st.waiting"),
            DuoUi.t("ui.phone.st.failed"), DuoUi.t("ui.custqr.st.rejected")});
    /**
     * reload reads these by index: 0 is today, 1 is the last seven days, 2 is this month and 3 is
     * all time.
     */
    private final JComboBox<String> period = new JComboBox<>(new String[] {DuoUi.t("ui.cash.today"),
            DuoUi.t("ui.cash.week"), DuoUi.t("ui.cash.month"), DuoUi.t("ui.expense.allperiod")});

    private final Kpi countKpi = new Kpi(DuoUi.t("ui.phone.kpi.count"), "Smartphone", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final Kpi waitKpi = new Kpi(DuoUi.t("ui.phone.kpi.waiting"), "Clock", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final Kpi failKpi = new Kpi(DuoUi.t("ui.phone.kpi.failed"), "TriangleAlert", DuoTheme.DANGER, DuoUi.RED_SOFT);
    private final Kpi totalKpi = new Kpi(DuoUi.t("ui.phone.kpi.total"), "Banknote", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    // whether this screen receives phone orders, and how the last pull went
    private final JLabel state = new JLabel();

    /**
     * Each row array built in showRows must hold seven values in this column order, and the icon
     * order of the actions column gives the index that action() receives.
     */
    private final Table table = new Table(DuoUi.t("ui.phone.count"), "Smartphone", DuoUi.t("ui.phone.none"),
            new Column("",         Kind.CHECK,     48, false),
            new Column(DuoUi.t("ui.phone.when"), Kind.TWO_LINES, 120, true),
            new Column(DuoUi.t("ui.phone.where"), Kind.TWO_LINES, 170, true),
            new Column(DuoUi.t("ui.phone.items"), Kind.TWO_LINES, 320, true),
            new Column(DuoUi.t("ui.phone.total"), Kind.MONEY, 110, true),
            new Column(DuoUi.t("ui.status"), Kind.BADGE, 110, true),
            // actions 0..6: accept, reject, ready, retry, force, print, delete
            new Column(DuoUi.t("ui.actions"), Kind.ACTIONS, 294, false,
                    "CircleCheck", "X", "BellRing", "RotateCcw", "LockOpen", "Printer", "Trash2"));

    /**
     * Unfiltered orders from the last reload; showRows filters this list and action() looks orders
     * up in it by id, so both see only what the last query returned.
     */
    private final List<MobileOrderStore.Order> rows = new ArrayList<>();

    /** Registered with MobileOrders while the panel is active, so the list reloads on change. */
    private final Runnable refresh = this::reload;

    public DuoPhoneOrdersPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        status.setPreferredSize(new Dimension(150, 42));
        period.setPreferredSize(new Dimension(140, 42));

        // Status and search filter rows already in memory, so they skip the database, while a new
        // period changes the query range and needs a full reload.
        status.addActionListener(e -> showRows());
        period.addActionListener(e -> reload());
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));

        JButton again = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        again.addActionListener(e -> { MobileOrders.soon(); reload(); });

        // The key is the order id stored in the keys list by showRows; it is turned into a String
        // so it compares equal to Order.id in action().
        table.onAction((key, action) -> action(String.valueOf(key), action));

        state.setFont(DuoTheme.font(Font.PLAIN, 14f));
        state.setForeground(DuoTheme.MUTED);

        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (Kpi k : new Kpi[] {countKpi, waitKpi, failKpi, totalKpi}) kpis.add(k);

        add(DuoUi.page(DuoUi.stack(18, kpis, state,
                DuoUi.filterBar(search, status, period, DuoUi.pageSizes(25, table::setPageSize), again),
                table)), BorderLayout.CENTER);
    }

    /**
     * rows is cleared before the query, so if loading fails the table and KPIs show zero orders
     * rather than stale ones.
     */
    private void reload() {
        rows.clear();
        LocalDate today = LocalDate.now();
        int p = period.getSelectedIndex();
        // If today is the 10th, week gives the 4th at 00:00, covering seven days including today,
        // and month gives the 1st at 00:00; all time passes null to since.
        LocalDateTime from = p == 0 ? today.atStartOfDay()
                : p == 1 ? today.minusDays(6).atStartOfDay()
                : p == 2 ? today.withDayOfMonth(1).atStartOfDay() : null;
        try {
            // ensureTables runs before every query, each time on the connection returned by
            // DuoDb.connection.
            MobileOrderStore.ensureTables(DuoDb.connection(app));
            rows.addAll(MobileOrderStore.since(DuoDb.connection(app), from));
        } catch (SQLException e) {
            log.warn("Phone orders not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // The state line and the rows are redrawn even after a failed load.
        showState();
        showRows();
    }

    /**
     * Shows whether this till receives phone orders, and otherwise the last error or
     * the time of the last pull.
     */
    private void showState() {
        // A till that does not receive phone orders shows only that notice, even if an error or
        // last pull time is also known.
        if (!MobileOrders.receivesHere(app.getProperties())) {
            state.setForeground(DuoUi.ORANGE);
            state.setText(DuoUi.t("ui.phone.notreceiving"));
            return;
        }
        String problem = MobileOrders.lastError();
        java.time.LocalDateTime last = MobileOrders.lastPull();
        // A recorded error takes precedence over the last pull time; with neither, the line shows
        // the starting text.
        if (problem != null) {
            state.setForeground(DuoTheme.DANGER);
            state.setText(MessageFormat.format(DuoUi.t("ui.phone.setproblem"), problem));
        } else if (last != null) {
            state.setForeground(DuoTheme.SUCCESS);
            state.setText(MessageFormat.format(DuoUi.t("ui.phone.setlast"),
                    last.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))));
        } else {
            state.setForeground(DuoTheme.MUTED);
            state.setText(DuoUi.t("ui.phone.starting"));
        }
    }

    private void showRows() {
        // Matching is trimmed and case-insensitive under Locale.ROOT; empty text matches every
        // order.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        int s = status.getSelectedIndex();

        List<Object[]> list = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        int count = 0, waiting = 0, failed = 0; double total = 0;

        for (MobileOrderStore.Order o : rows) {
            if (s > 0 && !STATUSES[s - 1].equals(o.status)) continue;
            String items = items(o);
            // Search covers place name, target, staff, item text and memo joined by spaces, so a
            // query can also match across the end of one field and the start of the next.
            String text = (o.placeName + " " + o.target + " " + o.staff + " " + items + " " + o.memo).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !text.contains(q)) continue;

            count++;
            // Only orders that pass both filters are counted. Pending orders count as waiting, and
            // the money total adds only done orders; for shown orders pending 10, done 20 and
            // failed 5, the cards read 3, 1, 1 and 20.
            if ("waiting".equals(o.status) || "pending".equals(o.status)) waiting++;
            else if ("failed".equals(o.status)) failed++;
            else if ("done".equals(o.status)) total += o.total();

            // Falls back from target to place name, then to "-" when both are empty.
            String where = !o.target.isEmpty() ? o.target : (o.placeName.isEmpty() ? "-" : o.placeName);
            // customer orders show their call number in place of the staff name
            list.add(new Object[] {null,
                    new TwoLines(o.received == null ? "" : o.received.format(WHEN),
                                 o.created == null ? "" : DuoUi.t("ui.phone.sentat") + " " + o.created.format(WHEN)),
                    new TwoLines(where, o.isCustomer()
                            ? DuoUi.t("ui.custqr.fromcustomer") + (o.callNo.isEmpty() ? "" : " · " + MessageFormat.format(DuoUi.t("ui.custqr.callno"), o.callNo))
                            : o.staff),
                    new TwoLines(items, o.memo.isEmpty() ? o.message : o.memo + (o.message.isEmpty() ? "" : " · " + o.message)),
                    o.total(), o.isReady() ? readyBadge() : badge(o.status), ""});
            // keys stays parallel to list, so row i of the table carries the id of the i-th shown
            // order.
            keys.add(o.id);
        }
        table.setRows(list, keys);
        countKpi.set(String.valueOf(count), "");
        waitKpi.set(String.valueOf(waiting), "");
        failKpi.set(String.valueOf(failed), "");
        totalKpi.set(DuoUi.money(total), "");
    }

    /**
     * Quantities lose trailing zeros, so 2.0 shows as 2 and 0.50 as 0.5, giving items like "Tea ×2
     * (no sugar)" joined by commas; an order with no lines gives an empty string.
     */
    static String items(MobileOrderStore.Order o) {
        List<String> parts = new ArrayList<>();
        for (MobileOrderStore.Line l : o.lines) {
            String qty = BigDecimal.valueOf(l.qty).stripTrailingZeros().toPlainString();
            parts.add(l.name + " ×" + qty + (l.note.isEmpty() ? "" : " (" + l.note + ")"));
        }
        return String.join(", ", parts);
    }

    /**
     * showRows uses this in place of the status badge whenever the order reports isReady.
     */
    private static Badge readyBadge() {
        return new Badge(DuoUi.t("ui.custqr.ready"), new Color(0x0F766E), new Color(0xCCFBF1));
    }

    /**
     * Any status other than pending, rejected, done or failed, waiting included, gets the waiting
     * badge.
     */
    private static Badge badge(String status) {
        if ("pending".equals(status)) {
            return new Badge(DuoUi.t("ui.custqr.st.pending"), DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
        }
        if ("rejected".equals(status)) {
            return new Badge(DuoUi.t("ui.custqr.st.rejected"), DuoTheme.MUTED, DuoUi.GREY_SOFT);
        }
        if ("done".equals(status)) return new Badge(DuoUi.t("ui.phone.st.done"), DuoUi.GREEN, DuoUi.GREEN_SOFT);
        if ("failed".equals(status)) return new Badge(DuoUi.t("ui.phone.st.failed"), DuoTheme.DANGER, DuoUi.RED_SOFT);
        return new Badge(DuoUi.t("ui.phone.st.waiting"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    }

    /**
     * Runs a row action: 0 accept, 1 reject, 2 ready, 3 retry, 4 force, 5 print, 6 delete.
     * Each branch first checks that the order is in a state where the action applies.
     */
    private void action(String id, int action) {
        // If the id is no longer in rows, for example after a reload removed it, the action does
        // nothing.
        MobileOrderStore.Order o = null;
        for (MobileOrderStore.Order x : rows) if (x.id.equals(id)) o = x;
        if (o == null) return;

        // Delete skips the status checks and goes through the same confirmation as bulk delete.
        if (action == 6) { delete(java.util.Collections.singletonList(id)); return; }

        if (action == 2) {
            if (o.isReady()) { DuoUi.notice(this, DuoUi.t("ui.custqr.alreadyready")); return; }
            if (!o.canBeReady()) { DuoUi.notice(this, DuoUi.t("ui.custqr.notready")); return; }
            MobileOrders.ready(id);
            DuoUi.notice(this, DuoUi.t("ui.custqr.readysent"));
            reloadSoon();
            return;
        }

        // Accept and reject apply only to pending orders, and the result shows on the delayed
        // reload.
        if (action == 0 || action == 1) {
            if (!"pending".equals(o.status)) {
                DuoUi.notice(this, DuoUi.t("ui.custqr.notpending")); return;
            }
            // only rejecting asks for confirmation
            if (action == 1 && !DuoUi.confirm(this, DuoUi.t("ui.custqr.rejectask"))) return;
            if (action == 0) MobileOrders.accept(id); else MobileOrders.reject(id);
            reloadSoon();
            return;
        }

        if (action == 5) {
            if (!"done".equals(o.status)) {
                DuoUi.notice(this, DuoUi.t("ui.custqr.printafter")); return;
            }
            // The print callback reloads at once, whether or not a problem was reported, rather
            // than waiting for the delayed reload.
            MobileOrders.printOrder(id, problem -> {
                if (problem != null) DuoUi.error(this, problem);
                reload();
            });
            return;
        }

        // Remaining actions retry the order; 4 forces it after confirmation.
        if ("pending".equals(o.status) || "rejected".equals(o.status)) {
            DuoUi.notice(this, DuoUi.t("ui.custqr.notpending")); return;
        }
        if ("done".equals(o.status)) {
            DuoUi.notice(this, DuoUi.t("ui.phone.alreadyin")); return;
        }
        if (action == 4 && !DuoUi.confirm(this,
                MessageFormat.format(DuoUi.t("ui.phone.forceask"), o.placeName))) return;
        // Action 3, and any index not handled above, retries without force; only action 4 passes
        // true, and only after confirmation. Pending, rejected and done orders never get here.
        MobileOrders.retry(id, action == 4);
        reloadSoon();
    }

    /**
     * Reloads once, 1.5 seconds later, so the outcome of the request can show.
     */
    private void reloadSoon() {
        // A Swing Timer fires on the event thread, so reload can touch the components directly;
        // each call makes its own one-shot timer, so several quick actions each trigger a reload.
        javax.swing.Timer later = new javax.swing.Timer(1500, e -> reload());
        later.setRepeats(false);
        later.start();
    }

    private void delete(List<Object> keys) {
        // Reached with an empty list only from the header button when no row is checked.
        if (keys.isEmpty()) { DuoUi.error(this, DuoUi.t("ui.del.picknone")); return; }
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.phone.deleteask"), keys.size()))) return;
        try {
            // The first SQLException stops the remaining deletes, but the checks are still cleared
            // and the list reloaded, so the table shows what was actually removed.
            for (Object k : keys) MobileOrderStore.delete(DuoDb.connection(app), String.valueOf(k));
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); }
        table.checkNone();
        reload();
    }

    /**
     * Dialog to tick the products that are sold out; saved to the "phone.soldout" setting.
     */
    private void soldOut() {
        List<String[]> products = new ArrayList<>();     // id, name, category
        java.util.Set<String> marked;
        try {
            // The inner join on products_cat lists only products that have a row there, sorted by
            // category then name, and at most 5000 rows are requested.
            List<Object[]> rs = DuoDb.rows(app, 5000,
                    "SELECT p.ID, p.NAME, c.NAME FROM products p "
                    + "JOIN products_cat pc ON pc.PRODUCT = p.ID "
                    + "LEFT JOIN categories c ON c.ID = p.CATEGORY ORDER BY c.NAME, p.NAME");
            for (Object[] r : rs) products.add(new String[] {DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2])});
            // A mutable copy of the current sold-out ids; the checkboxes edit it directly, and
            // closing with cancel leaves the stored setting unchanged because only save writes it.
            marked = new LinkedHashSet<>(MobileCatalog.soldOut(DuoDb.connection(app)));
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); return; }

        JTextField find = DuoUi.search(DuoUi.t("ui.phone.search"));
        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBackground(Color.WHITE);

        List<JCheckBox> boxes = new ArrayList<>();
        for (String[] p : products) {
            // Labels read "name  ·  category", with the category part left out when empty.
            JCheckBox b = new JCheckBox(p[1] + (p[2].isEmpty() ? "" : "  ·  " + p[2]), marked.contains(p[0]));
            b.setFont(DuoTheme.font(Font.PLAIN, 14f));
            b.setOpaque(false);
            b.putClientProperty("id", p[0]);
            b.addActionListener(e -> {
                if (b.isSelected()) marked.add(p[0]); else marked.remove(p[0]);
            });
            boxes.add(b);
            list.add(b);
        }
        find.getDocument().addDocumentListener(DuoUi.onChange(() -> {
            String q = find.getText().trim().toLowerCase(Locale.ROOT);
            // Filtering matches against the label text and only hides boxes, so ticks on hidden
            // products are kept and saved.
            for (JCheckBox b : boxes) b.setVisible(q.isEmpty() || b.getText().toLowerCase(Locale.ROOT).contains(q));
            list.revalidate(); list.repaint();
        }));

        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(460, 380));
        scroll.getVerticalScrollBar().setUnitIncrement(24);

        JLabel help = new JLabel("<html>" + DuoUi.t("ui.phone.soldouthelp") + "</html>");
        help.setForeground(DuoTheme.MUTED);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(find, BorderLayout.NORTH);
        body.add(scroll, BorderLayout.CENTER);
        body.add(help, BorderLayout.SOUTH);

        DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.phone.soldout"), body, 520);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.save"), () -> {
            try {
                // The ids are saved comma-joined, loaded ones first in their stored order and
                // newly ticked ones after, and MobileOrders is told the catalog changed; the
                // callback returns false when saving fails.
                DuoSettings.save(app, Map.of("phone.soldout", String.join(",", marked)));
                MobileOrders.catalogChanged();
                return true;
            } catch (SQLException e) { DuoUi.error(this, e.getMessage()); return false; }
        });
        d.open();
    }

    @Override public String getTitle() { return DuoUi.t("ui.phone.title"); }
    @Override public String getSubtitle() { return DuoUi.t("ui.phone.subtitle"); }

    @Override
    public JComponent[] getHeaderActions() {
        JButton sold = DuoUi.orange(DuoUi.t("ui.phone.soldout"), "Package");
        sold.addActionListener(e -> soldOut());

        JButton qr = DuoUi.primary(DuoUi.t("ui.custqr.manage"), "ScanBarcode");
        // The QR management button is built every time but shown only while the customerorders
        // feature is on.
        qr.setVisible(DuoFeatures.on("customerorders"));
        qr.addActionListener(e -> DuoCustomerQrDialog.open(this, app));

        JButton remove = DuoUi.secondary(DuoUi.t("ui.del.checked"), "Trash2");
        remove.addActionListener(e -> delete(table.getChecked()));
        // The export file name ends with today's ISO date, and the export also gets the page title
        // and the selected period label.
        return new JComponent[] {qr, sold, remove, DuoExport.button(this, () ->
                table.exportData("duopos-phone-orders-" + LocalDate.now(), DuoUi.t("ui.phone.title"),
                        (String) period.getSelectedItem()))};
    }

    @Override
    public void activate() throws BasicException {
        // The same refresh instance is removed in deactivate, so removal matches what was added
        // here; the first reload then fills the page.
        MobileOrders.addListener(refresh);
        reload();
    }

    @Override
    public boolean deactivate() {
        MobileOrders.removeListener(refresh);
        return true;
    }

    @Override public JComponent getComponent() { return this; }
}
