/*
 * Shows each customer's loyalty point balance from duo_points joined to customers, with KPIs for
 * points held, earned and used, search, a per-customer history dialog and bulk deletion. reload()
 * runs the queries, refills the customers cache and sets the earned and used KPIs. showRows() then
 * filters that cache by the search text, fills the table and sets the held KPI. Opening the page,
 * the refresh button and period changes go through reload. Typing in the search box only calls
 * showRows and runs no query. shopLinked is replaced on every reload and only changes the sub-line
 * of linked customers.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.online.ShopPoints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuoPointsPanel extends JPanel implements JPanelView, DuoPage {

    private static final Logger log = LoggerFactory.getLogger(DuoPointsPanel.class);

    /**
     * Used for both the "last activity" column and the dates in the history dialog.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.pointsm.search"));
    /**
     * The period box is given reload as its callback, so a period change reruns the queries.
     */
    private final DuoPeriod dates = new DuoPeriod(this::reload);

    /**
     * Set in showRows, not reload. It shows the all-time balance summed over every loaded
     * customer.
     */
    private final DuoUi.Kpi heldKpi = new DuoUi.Kpi(DuoUi.t("ui.pointsm.kpi.held"), "Coins",
            new Color(0xCA8A04), new Color(0xFEF9C3));
    private final DuoUi.Kpi earnedKpi = new DuoUi.Kpi(DuoUi.t("ui.pointsm.kpi.earned"), "TrendingUp", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi usedKpi = new DuoUi.Kpi(DuoUi.t("ui.pointsm.kpi.used"), "Wallet", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);

    /**
     * Cell order here must match the row arrays built in showRows: check, name/phone, held,
     * earned, used, last, actions.
     */
    private final DuoUi.Table table = new DuoUi.Table(
            DuoUi.t("ui.creditm.count"), "Coins", DuoUi.t("ui.pointsm.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TWO_LINES, 220, true),
            new DuoUi.Column(DuoUi.t("ui.pointsm.held"), DuoUi.Kind.NUMBER, 120, true),
            new DuoUi.Column(DuoUi.t("ui.pointsm.earned"), DuoUi.Kind.NUMBER, 120, true),
            new DuoUi.Column(DuoUi.t("ui.pointsm.used"), DuoUi.Kind.NUMBER, 120, true),
            new DuoUi.Column(DuoUi.t("ui.pointsm.last"), DuoUi.Kind.MUTED, 140, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 60, false, "History"));
    /**
     * Cached query result. Each entry is {id, name, phone, all-time balance, earned in period,
     * used in period, last record time}.
     */
    private final List<Object[]> customers = new ArrayList<Object[]>();
    /** Çevrimiçi mağazaya bağlı müşteriler; anahtar müşteri ID'si. */
    private Map<String, Long> shopLinked = new HashMap<String, Long>();

    public DuoPointsPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Search edits only refilter the cached list, so no database query runs while typing.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());
        DuoBalloon.install(refresh);

        // The key is the customer ID that showRows stores for each row. The matching cache entry
        // supplies the name for the dialog title.
        table.onAction((key, action) -> {
            for (Object[] c : customers) {
                if (c[0].equals(key)) {
                    history((String) c[0], (String) c[1]);
                }
            }
        });

        JPanel kpis = new JPanel(new GridLayout(1, 3, 18, 0));
        kpis.setOpaque(false);
        kpis.add(heldKpi);
        kpis.add(earnedKpi);
        kpis.add(usedKpi);

        add(DuoUi.page(DuoUi.stack(18, kpis,
                DuoUi.filterBar(search, dates.box, dates.fields(),
                        DuoUi.pageSizes(25, table::setPageSize), refresh,
                        DuoExport.button(this, () -> table.exportData(
                                "duopos-points-" + LocalDate.now(), getTitle(), dates.label()))),
                DuoUi.selectBar(table, this::deleteChecked),
                table)), BorderLayout.CENTER);
    }

    /**
     * The cache is cleared first, so after a failed query the table shows only the rows read
     * before the error.
     */
    private void reload() {
        customers.clear();
        try {
            DuoLoyalty.ensureTables(app);
            shopLinked = ShopPoints.linkedCustomers(DuoDb.connection(app));
            LocalDateTime from = dates.start();
            LocalDateTime to = dates.end();
            // Period index 0 turns off the activity filter below. The KPIs still use from and to.
            boolean all = dates.index() == 0;
            // Each date pair binds one bounded column. Column 3 has no date bound, so it is the
            // full balance. Column 7 counts the customer's records in the period, and the result
            // is ordered by balance, highest first.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT d.CUSTOMER, c.NAME, c.PHONE, SUM(d.POINTS), "
                  + "SUM(CASE WHEN d.POINTS > 0 AND d.DATENEW >= ? AND d.DATENEW < ? THEN d.POINTS ELSE 0 END), "
                  + "SUM(CASE WHEN d.POINTS < 0 AND d.DATENEW >= ? AND d.DATENEW < ? THEN -d.POINTS ELSE 0 END), "
                  + "MAX(d.DATENEW), "
                  + "SUM(CASE WHEN d.DATENEW >= ? AND d.DATENEW < ? THEN 1 ELSE 0 END) "
                  + "FROM duo_points d JOIN customers c ON c.ID = d.CUSTOMER "
                  + "GROUP BY d.CUSTOMER, c.NAME, c.PHONE ORDER BY SUM(d.POINTS) DESC",
                    from, to, from, to, from, to)) {
                if (!all && !(DuoDb.d(r[7]) > 0.0)) {
                    // seçili dönemde hareketi olmayan müşteri listelenmez
                    continue;
                }
                customers.add(new Object[]{DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2]),
                    DuoDb.d(r[3]), DuoDb.d(r[4]), DuoDb.d(r[5]), DuoDb.time(r[6])});
            }
            // Counts every customer's records, not only the listed ones. Records of +50 and +20 in
            // the period give "70 P".
            earnedKpi.set(DuoUi.number(DuoDb.number(app,
                    "SELECT SUM(POINTS) FROM duo_points WHERE POINTS > 0 AND DATENEW >= ? AND DATENEW < ?",
                    from, to)) + " P", dates.label());
            // The sum of negative records is negated. Records of -30 and -20 give "50 P".
            usedKpi.set(DuoUi.number(-DuoDb.number(app,
                    "SELECT SUM(POINTS) FROM duo_points WHERE POINTS < 0 AND DATENEW >= ? AND DATENEW < ?",
                    from, to)) + " P", dates.label());
        } catch (SQLException e) {
            log.warn("Points not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // Runs even after an error, so the table and held KPI always match the cache.
        showRows();
    }

    /** Seçili müşterilerin tüm puan kayıtlarını siler; yetki gerekir. */
    private void deleteChecked(List<Object> keys) {
        // Checks the permission before the confirmation, so a user without it is never asked to
        // confirm.
        if (!DuoDataDelete.allowed(app)) {
            DuoUi.error(this, DuoUi.t("ui.sel.adminneeded"));
            return;
        }
        if (!DuoUi.confirm(this, MessageFormat.format(
                DuoUi.t("ui.sel.pointsask"), keys.size()))) {
            return;
        }
        int done = 0;
        List<String> failed = new ArrayList<String>();
        // Each customer is deleted in its own write. A failure is collected and the rest still
        // run.
        for (Object key : keys) {
            try {
                DuoDb.write(app, DuoDb.sql("DELETE FROM duo_points WHERE CUSTOMER = ?", key));
                done++;
            } catch (SQLException ex) {
                failed.add(ex.getMessage());
            }
        }
        // Checks are cleared before reload so no stale keys stay selected.
        table.checkNone();
        reload();
        DuoUi.deleted(this, done, failed);
    }

    private void showRows() {
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Object[]> rows = new ArrayList<Object[]>();
        List<Object> keys = new ArrayList<Object>();
        double held = 0;
        for (Object[] cust : customers) {
            // Added before the search filter, so the held KPI and the people count ignore the
            // search text.
            held += (Double) cust[3];
            // The name is matched case-insensitively. The phone is matched against the lowercased
            // query as it is.
            if (!query.isEmpty() && !((String) cust[1]).toLowerCase(Locale.ROOT).contains(query)
                    && !((String) cust[2]).contains(query)) {
                continue;
            }
            // mağazaya bağlı müşterinin alt satırında bu belirtilir
            String sub = shopLinked.containsKey(cust[0])
                    ? (((String) cust[2]).isEmpty()
                       ? DuoUi.t("ui.pointsm.shoplinked")
                       : cust[2] + " \u00b7 " + DuoUi.t("ui.pointsm.shoplinked"))
                    : (String) cust[2];
            // The check cell is left null for the table to manage. A customer with no records time
            // shows "-".
            rows.add(new Object[]{null, new DuoUi.TwoLines((String) cust[1], sub),
                cust[3], cust[4], cust[5], cust[6] == null ? "-" : ((LocalDateTime) cust[6]).format(WHEN), ""});
            keys.add(cust[0]);
        }
        table.setRows(rows, keys);
        heldKpi.set(DuoUi.number(held) + " P", MessageFormat.format(
                DuoUi.t("ui.pointsm.people"), customers.size()));
    }

    /**
     * Builds its own table and reads the customer's records newest first. On a query error it
     * shows the message and opens no dialog.
     */
    private void history(String id, String name) {
        DuoUi.Table list = new DuoUi.Table(
                DuoUi.t("ui.creditm.count"), "Coins", DuoUi.t("ui.pointsm.none"),
                new DuoUi.Column(DuoUi.t("ui.date"), DuoUi.Kind.MUTED, 150, false),
                new DuoUi.Column(DuoUi.t("ui.pointsm.points"), DuoUi.Kind.BADGE, 100, false),
                new DuoUi.Column(DuoUi.t("ui.pointsm.note"), DuoUi.Kind.TEXT, 240, false));
        list.setPageSize(10);
        List<Object[]> rows = new ArrayList<Object[]>();
        List<Object> keys = new ArrayList<Object>();
        try {
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT ID, DATENEW, POINTS, NOTE FROM duo_points WHERE CUSTOMER = ? ORDER BY DATENEW DESC", id)) {
                double points = DuoDb.d(r[2]);
                LocalDateTime when = DuoDb.time(r[1]);
                // Positive points get a "+" and green. Zero is also green but has no sign, and
                // negatives use the primary colour. For example, 15 shows as "+15 P" and -10 as
                // "-10 P".
                rows.add(new Object[]{when == null ? "" : when.format(WHEN),
                    new DuoUi.Badge((points > 0 ? "+" : "") + DuoUi.number(points) + " P",
                            points >= 0 ? DuoUi.GREEN : DuoTheme.PRIMARY,
                            points >= 0 ? DuoUi.GREEN_SOFT : DuoUi.BLUE_SOFT),
                    noteText(DuoDb.s(r[3]))});
                keys.add(r[0]);
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        list.setRows(rows, keys);
        list.setPreferredSize(new Dimension(560, 460));
        DuoUi.Dialog d = new DuoUi.Dialog(this,
                MessageFormat.format(DuoUi.t("ui.pointsm.history"), name), list, 640);
        d.addMain(DuoUi.t("ui.close"), () -> true);
        d.open();
    }

    /** Sistem notlarını çevrilmiş metne çevirir; diğer notlar olduğu gibi kalır. */
    static String noteText(String note) {
        // An empty note becomes "-". The codes "earn", "use" and "shop" map to translated texts,
        // and any other note is shown unchanged.
        switch (note) {
            case "":
                return "-";
            case "earn":
                return DuoUi.t("ui.pointsm.note.earn");
            case "use":
                return DuoUi.t("ui.pointsm.note.use");
            case "shop":
                return DuoUi.t("ui.pointsm.note.shop");
            default:
                return note;
        }
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.pointsm.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.pointsm.subtitle");
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.pointsm.1")};
    }

    @Override
    public void activate() throws BasicException {
        // Queries again each time the page is shown, so the balances are current.
        reload();
    }

    @Override
    public boolean deactivate() {
        // Always lets the user leave this page.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
