/*
 * Manages gift-voucher types, kept as products in the DUOVOUCHER category, and the vouchers issued
 * from them, as one page with a types table and an issued table switched by two tabs. reload reads
 * tax categories, types and vouchers into in-memory row arrays and the KPI cards. showRows then
 * filters those arrays by the search text into whichever table is showing. Changes are written to
 * the database and followed by reload rather than by patching the arrays. Issuing goes through
 * issueVouchers, which inserts one vouchers row and moves one stock unit out per voucher, and tags
 * any issue of more than one voucher with a shared batch id. The issued tab collapses a batch into
 * one row with a prefixed key, which the action and delete handlers expand back into its vouchers.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.sales.DuoReceiptPreview;
import com.brivaro.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import lombok.extern.slf4j.Slf4j;

/**
 * Gift voucher types and issued vouchers.
 *
 * <p>A voucher type is a product in category DUOVOUCHER whose price plus tax
 * is its face value and whose stock is the number left to issue. Issuing one
 * takes a unit from that stock and writes a vouchers row with an amount left.</p>
 */
@Slf4j
public class DuoVouchersPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Host application handle; every database read and write, setting lookup and stock move below
     * goes through it.
     */
    private final AppView app;

    /**
     * Every edit of the search text reruns showRows, so filtering is live and applies to whichever
     * tab is showing.
     */
    private final JTextField search = DuoUi.search(DuoUi.t("ui.voucher.search"));
    /**
     * Both tabs share one ButtonGroup, so at most one is selected at a time, typesTab to start;
     * showRows reads typesTab.isSelected() alone to decide which table and card to show.
     */
    private final JToggleButton typesTab = new JToggleButton(DuoUi.t("ui.voucher.types"), true);
    private final JToggleButton issuedTab = new JToggleButton(DuoUi.t("ui.voucher.issuedtab"));

    /**
     * The four cards are filled only by reload: kinds counts loaded types, in stock sums their
     * stock, open counts usable vouchers and owed sums what those still hold.
     */
    private final DuoUi.Kpi typesKpi = new DuoUi.Kpi(DuoUi.t("ui.voucher.kinds"), "Ticket", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi stockKpi = new DuoUi.Kpi(DuoUi.t("ui.voucher.instock"), "Package", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi openKpi = new DuoUi.Kpi(DuoUi.t("ui.voucher.open"), "Users", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi owedKpi = new DuoUi.Kpi(DuoUi.t("ui.voucher.owed"), "Wallet", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    /**
     * Index 0 is the batch view, where vouchers sharing a batch id collapse into one row; index 1
     * lists each voucher on its own. It is shown only on the issued tab.
     */
    private final javax.swing.JComboBox<String> issuedView = new javax.swing.JComboBox<>(new String[]{
        DuoUi.t("ui.voucher.viewbatch"), DuoUi.t("ui.voucher.viewone")});

    /**
     * Twelve columns; the row arrays built in showRows for the types tab must keep exactly this
     * order and count. The types onAction handler branches by the position of these icon names: 0
     * image, 1 numbers, 2 issue, 3 edit, anything else delete.
     */
    private final DuoUi.Table types = new DuoUi.Table(DuoUi.t("ui.voucher.typecount"), "Ticket", DuoUi.t("ui.voucher.notypes"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.voucher.name"), DuoUi.Kind.TWO_LINES, 220, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.productno"), DuoUi.Kind.PILL, 130, false),
            new DuoUi.Column(DuoUi.t("ui.voucher.value"), DuoUi.Kind.MONEY_BLUE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.stock"), DuoUi.Kind.NUMBER, 70, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.issuedcol"), DuoUi.Kind.NUMBER, 70, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.usedcol"), DuoUi.Kind.NUMBER, 70, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.unusedcol"), DuoUi.Kind.NUMBER, 80, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.availability"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.tax"), DuoUi.Kind.BADGE, 130, false),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 90, false),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 200, false,
                    "Image", "ListChecks", "Ticket", "SquarePen", "Trash2"));

    /**
     * Nine columns, filled in showRows both by single voucher rows and by batch summary rows, so
     * both row shapes must keep this order; the action positions map to image, edit, recall and
     * delete.
     */
    private final DuoUi.Table issued = new DuoUi.Table(DuoUi.t("ui.voucher.issuedcount"), "Ticket", DuoUi.t("ui.voucher.noissued"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.voucher.number"), DuoUi.Kind.PILL, 170, true),
            new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TWO_LINES, 200, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.left"), DuoUi.Kind.MONEY_BLUE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.issuedon"), DuoUi.Kind.MUTED, 100, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.expireson"), DuoUi.Kind.MUTED, 100, true),
            new DuoUi.Column(DuoUi.t("ui.voucher.usedon"), DuoUi.Kind.MUTED, 100, true),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 100, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 165, false,
                    "Image", "SquarePen", "RotateCcw", "Trash2"));

    /**
     * Cards are registered as "types" and "issued"; showRows switches between them by those names.
     */
    private final JPanel tables = new JPanel(new CardLayout());

    /**
     * Caches filled by reload. Type row: id, name, reference, value with tax, stock, tax category,
     * active flag, code. Voucher row: id, number, customer id or null, customer name, phone,
     * amount left, status, product or null, issued day, expiry day, used day, batch or null. Every
     * method indexes these positions directly.
     */
    private final List<Object[]> typeRows = new ArrayList<>();
    private final List<Object[]> issuedRows = new ArrayList<>();
    /**
     * Keyed by tax category id; taxRates holds the highest top-level rate as a fraction, and
     * taxNames keeps the name order the query returned, which is the order taxBox lists them in.
     */
    private final Map<String, Double> taxRates = new HashMap<>();
    private final Map<String, String> taxNames = new LinkedHashMap<>();

    /** batch rows carry the batch id prefixed so the table key stays unique */
    private static final String BATCH = "batch:";
    /** the batch the last issue produced, so Issue can show its numbers */
    private String lastBatch;

    /**
     * Builds the layout and wires the handlers only; the row lists stay empty until activate calls
     * reload.
     */
    public DuoVouchersPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));

        JPanel tabs = new JPanel(new GridLayout(1, 2, 4, 0));
        tabs.setOpaque(false);
        ButtonGroup g = new ButtonGroup();
        for (JToggleButton b : new JToggleButton[]{typesTab, issuedTab}) {
            b.setFocusable(false);
            b.setFont(DuoTheme.font(Font.BOLD, 14));
            b.setPreferredSize(new Dimension(150, 40));
            // Switching tabs redraws at once without a reload, since both tables come from the
            // same cached lists.
            b.addActionListener(e -> showRows());
            g.add(b);
            tabs.add(b);
        }
        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        // Row keys are type ids, so the row is looked up again in the cache; a key that is gone
        // after a reload is ignored.
        types.onAction((key, action) -> {
            Object[] r = find(typeRows, key);
            if (r == null) {
                return;
            }
            if (action == 0) {
                showTypeImage(r);
            } else if (action == 1) {
                showNumbers(r);
            } else if (action == 2) {
                issue(r);
            } else if (action == 3) {
                editType(r);
            } else {
                deleteType(r);
            }
        });
        issued.onAction((key, action) -> {
            // Batch summary rows carry BATCH plus the batch id as key, so any action on one opens
            // the batch dialog, whichever icon was pressed, instead of acting on a single voucher.
            if (String.valueOf(key).startsWith(BATCH)) {
                showBatch(String.valueOf(key).substring(BATCH.length()));
                return;
            }
            Object[] r = find(issuedRows, key);
            if (r == null) {
                return;
            }
            if (action == 0) {
                showImage(r);
            } else if (action == 1) {
                editIssued(r);
            } else if (action == 2) {
                recall(r);
            } else {
                deleteIssued(r);
            }
        });

        tables.setOpaque(false);
        // Each card pairs its table with a selection bar whose delete callback receives the
        // checked row keys; for the issued table those can include batch keys.
        tables.add(DuoUi.stack(18, DuoUi.selectBar(types, this::deleteTypes), types), "types");
        tables.add(DuoUi.stack(18, DuoUi.selectBar(issued, this::deleteIssued), issued), "issued");

        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[]{typesKpi, stockKpi, openKpi, owedKpi}) {
            kpis.add(k);
        }

        issuedView.setPreferredSize(new java.awt.Dimension(150, 40));
        issuedView.addActionListener(e -> showRows());
        // The export button exports whichever table is showing, with a file name of the prefix
        // plus today's ISO date, titled with the types tab text or, on the issued tab, the chosen
        // view.
        add(DuoUi.page(DuoUi.stack(18,
                kpis,
                DuoUi.filterBar(search, issuedView, tabs, refresh, DuoExport.button(this, () -> (typesTab.isSelected() ? types : issued).exportData(
                        "duopos-vouchers-" + LocalDate.now(), getTitle(),
                        typesTab.isSelected() ? typesTab.getText() : String.valueOf(issuedView.getSelectedItem())))),
                tables)), BorderLayout.CENTER);
    }

    /* ---------------------------------------------------------------- load */

    /** every voucher that came out of one stock issue */
    private java.util.List<Object[]> batch(String id) {
        // Linear scan of the cached vouchers for this batch id in column 11; vouchers without a
        // batch hold null there and never match. Rows come back in cache order, voucher number
        // descending.
        java.util.List<Object[]> out = new java.util.ArrayList<>();
        for (Object[] r : issuedRows) {
            if (id.equals(r[11])) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Type name for a voucher's product id, or the generic voucher label when the voucher has no
     * product or its type is not in the cache, for example after the type was deleted.
     */
    private String kindName(Object productId) {
        if (productId != null) {
            Object[] type = find(typeRows, productId);
            if (type != null) {
                return (String) type[1];
            }
        }
        return DuoUi.t("ui.card.voucher");
    }

    /** one issue, shown as the numbers it made rather than one long list */
    private void showBatch(String id) {
        // An unknown or now empty batch opens nothing.
        java.util.List<Object[]> list = batch(id);
        if (list.isEmpty()) {
            return;
        }
        DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.voucher.issuedcount"), "Ticket", DuoUi.t("ui.voucher.noissued"),
                new DuoUi.Column(DuoUi.t("ui.voucher.number"), DuoUi.Kind.PILL, 170, true),
                new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TEXT, 140, true),
                new DuoUi.Column(DuoUi.t("ui.voucher.left"), DuoUi.Kind.MONEY_BLUE, 110, true),
                new DuoUi.Column(DuoUi.t("ui.voucher.usedon"), DuoUi.Kind.MUTED, 100, true),
                new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 100, true),
                new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 70, false, "Image"));
        // Rebuilds the rows from batch(id) each time it runs, so it reflects the cache at that
        // moment. Walk-ins show a dash as customer, and an empty used day shows a dash too.
        Runnable fill = () -> {
            java.util.List<Object[]> rows = new java.util.ArrayList<>();
            java.util.List<Object> keys = new java.util.ArrayList<>();
            for (Object[] r : batch(id)) {
                rows.add(new Object[]{r[1], r[2] == null ? "-" : r[3], r[5],
                    ((String) r[10]).isEmpty() ? "-" : r[10], statusBadge(r), ""});
                keys.add(r[0]);
            }
            table.setRows(rows, keys);
        };
        fill.run();
        table.setPageSize(10);
        // The only action is the image, so the action index is not checked.
        table.onAction((key, action) -> {
            Object[] r = find(issuedRows, key);
            if (r != null) {
                showImage(r);
            }
        });

        // Used here means anything not usable, so expired and disabled vouchers count too.
        // Example: a batch of 5 with 2 spent gives 5, 2 and 3 to the heading, after the first
        // voucher's type name and before its issued day.
        int used = (int) list.stream().filter(r -> !usable(r)).count();
        JLabel head = new JLabel(java.text.MessageFormat.format(DuoUi.t("ui.voucher.batchhead"),
                kindName(list.get(0)[7]), list.size(), used, list.size() - used, list.get(0)[8]));
        head.setFont(DuoTheme.font(Font.BOLD, 14));
        JButton saveAll = DuoUi.secondary(DuoUi.t("ui.voucher.saveall"), "Download");
        // Reads the batch again at click time and hands all of it over; saveAllImages itself drops
        // vouchers that are no longer usable.
        saveAll.addActionListener(e -> saveAllImages(batch(id)));
        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.setOpaque(false);
        top.add(head, BorderLayout.CENTER);
        top.add(saveAll, BorderLayout.EAST);
        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        body.add(top, BorderLayout.NORTH);
        body.add(table, BorderLayout.CENTER);

        DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.voucher.batchtitle"), body, 760);
        d.addCancel(DuoUi.t("ui.close"));
        d.open();
    }

    private void saveAllImages(java.util.List<Object[]> list) {
        // Only a folder is asked for; each voucher gets its own file named from its number.
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(DuoUi.t("ui.voucher.saveall"));
        if (chooser.showSaveDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }
        java.io.File folder = chooser.getSelectedFile();
        // Logo, shop name and card wording are read once for the whole run, not per voucher.
        java.awt.image.BufferedImage logo = DuoCardImage.logo(app);
        String shop = DuoSettings.get(app, "shop.name", "");
        ReceiptText words = DuoCardImage.words(app);
        int saved = 0;
        try {
            for (Object[] r : list) {
                // Spent, expired or disabled vouchers get no image and are not counted in saved.
                if (!usable(r)) {
                    continue;
                }
                java.util.List<String> more = new java.util.ArrayList<>();
                // A customer line is added only when a customer is linked and has a non-empty
                // name.
                if (r[2] != null && !((String) r[3]).isEmpty()) {
                    more.add(words.get("ui.customer") + ": " + r[3]);
                }
                DuoCardImage.Spec spec = DuoCardImage.Spec.voucher(kindName(r[7]),
                        DuoUi.money((Double) r[5]), (String) r[1], (String) r[8], (String) r[9], more).in(words);
                // Characters other than letters, digits, underscore and hyphen become underscores
                // in the file name, so "AB 12/3" is written as AB_12_3.png.
                javax.imageio.ImageIO.write(DuoCardImage.render(spec, true, logo, shop), "png",
                        new java.io.File(folder, ((String) r[1]).replaceAll("[^A-Za-z0-9_-]", "_") + ".png"));
                saved++;
            }
        } catch (java.io.IOException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        DuoUi.notice(this, java.text.MessageFormat.format(DuoUi.t("ui.voucher.savedall"), saved, folder.getAbsolutePath()));
    }

    /**
     * Three outcomes in priority order: usable is green; a voucher still marked A with more than
     * 0.004 left but past its expiry is orange expired; everything else, including status D or a
     * balance at or below 0.004, is grey used.
     */
    private static DuoUi.Badge statusBadge(Object[] r) {
        return usable(r) ? new DuoUi.Badge(DuoUi.t("ui.voucher.usable"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                : "A".equals(r[6]) && (Double) r[5] > 0.004 && expired(r)
                ? new DuoUi.Badge(DuoUi.t("ui.voucher.expired"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT)
                : new DuoUi.Badge(DuoUi.t("ui.voucher.used"), DuoTheme.MUTED, DuoUi.GREY_SOFT);
    }

    /**
     * Compares the key with column 0 using equals; the first hit wins and null comes back when no
     * row has it. Both caches are searched this way.
     */
    private static Object[] find(List<Object[]> rows, Object key) {
        for (Object[] r : rows) {
            if (r[0].equals(key)) {
                return r;
            }
        }
        return null;
    }

    /** the date part of a stored timestamp, empty when there is none */
    private static String day(Object ts) {
        // Timestamps render as text starting yyyy-mm-dd, so the first ten characters are the day;
        // shorter text, including the empty string for null, comes back unchanged.
        String s = ts == null ? "" : String.valueOf(ts);
        return s.length() >= 10 ? s.substring(0, 10) : s;
    }

    /** the start or end of a yyyy-mm-dd day, or null when the text is not one */
    private static java.time.LocalDateTime parseDay(String text, boolean endOfDay) {
        try {
            // Spaces around the text are trimmed first. Issue dates take the start of the day and
            // expiry dates 23:59:59, so a voucher issued and expiring on the same day passes the
            // expiry-before-issue checks.
            java.time.LocalDate d = java.time.LocalDate.parse(text.trim());
            return endOfDay ? d.atTime(23, 59, 59) : d.atStartOfDay();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void reload() {
        DuoLoyalty.ensureCategory(app);
        DuoLoyalty.ensureVoucherColumns(app);
        try {
            // Tax data is loaded before the types because each type's face value below is computed
            // through rate().
            taxRates.clear();
            taxNames.clear();
            // Only taxes with no parent count, and the highest such rate stands for the whole
            // category.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT c.ID, c.NAME, "
                    + "(SELECT MAX(x.RATE) FROM taxes x WHERE x.CATEGORY = c.ID AND x.PARENTID IS NULL) "
                    + "FROM taxcategories c ORDER BY c.NAME")) {
                taxNames.put(DuoDb.s(r[0]), DuoDb.s(r[1]));
                taxRates.put(DuoDb.s(r[0]), DuoDb.d(r[2]));
            }

            typeRows.clear();
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT p.ID, p.NAME, p.REFERENCE, p.PRICESELL, "
                    + "(SELECT SUM(s.UNITS) FROM stockcurrent s WHERE s.PRODUCT = p.ID), p.TAXCAT, "
                    + "(SELECT COUNT(*) FROM products_cat c WHERE c.PRODUCT = p.ID), p.CODE "
                    + "FROM products p WHERE p.CATEGORY = ? ORDER BY p.PRICESELL", "DUOVOUCHER")) {
                String tax = DuoDb.s(r[5]);
                // Face value is the stored net price times one plus the rate, rounded. Example:
                // net 80 with rate 0.25 gives 100. A tax category missing from taxRates counts as
                // rate 0.
                double value = DuoLoyalty.round(DuoDb.d(r[3]) * (1 + rate(tax)));
                // Active means the product has at least one products_cat row, which is what
                // editType adds or removes.
                typeRows.add(new Object[]{DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2]), value,
                    DuoDb.d(r[4]), tax, DuoDb.d(r[6]) > 0, DuoDb.s(r[7])});
            }

            issuedRows.clear();
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT v.ID, v.VOUCHER_NUMBER, v.CUSTOMER, c.NAME, c.PHONE, v.AMOUNT, v.STATUS, v.PRODUCT, "
                    + "v.ISSUED_ON, v.EXPIRES_ON, v.USED_ON, v.BATCH "
                    + "FROM vouchers v LEFT JOIN customers c ON c.ID = v.CUSTOMER ORDER BY v.VOUCHER_NUMBER DESC")) {
                // The status is trimmed so the "A" comparisons elsewhere still match padded
                // values. Customer, product and batch keep null rather than text so later null
                // checks can tell walk-ins, free-standing vouchers and single issues apart.
                issuedRows.add(new Object[]{DuoDb.s(r[0]), DuoDb.s(r[1]),
                    r[2] == null ? null : DuoDb.s(r[2]), DuoDb.s(r[3]), DuoDb.s(r[4]),
                    DuoDb.d(r[5]), DuoDb.s(r[6]).trim(), r[7] == null ? null : DuoDb.s(r[7]),
                    day(r[8]), day(r[9]), day(r[10]),
                    r[11] == null ? null : DuoDb.s(r[11])});
            }
        } catch (SQLException e) {
            // After a read failure the lists keep whatever was loaded before it, and the KPIs and
            // table are still rebuilt from them.
            log.warn("Vouchers not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }

        // The KPIs are computed from the caches, so they match the tables even after a partial
        // load.
        double stock = 0;
        for (Object[] r : typeRows) {
            stock += (Double) r[4];
        }
        int open = 0;
        double owed = 0;
        for (Object[] r : issuedRows) {
            // Only usable vouchers add to owed, so expired balances are left out. Example: 30 and
            // 20 usable plus 50 expired gives open 2 and owed 50.
            if (usable(r)) {
                open++;
                owed += (Double) r[5];
            }
        }
        typesKpi.set(String.valueOf(typeRows.size()), "");
        stockKpi.set(DuoUi.number(stock), "");
        openKpi.set(String.valueOf(open), "");
        owedKpi.set(DuoUi.money(owed), DuoUi.t("ui.voucher.owedhelp"));
        showRows();
    }

    /* ------------------------------------------------------------- display */

    /** one voucher as a styled card, ready to save or send */
    private void showImage(Object[] r) {
        // The fallback name comes from the card wording rather than the UI strings, so it matches
        // the language of the rest of the card.
        ReceiptText words = DuoCardImage.words(app);
        String name = words.get("ui.card.voucher");
        if (r[7] != null) {
            Object[] type = find(typeRows, r[7]);
            if (type != null) {
                name = (String) type[1];
            }
        }
        List<String> more = new ArrayList<>();
        // The customer line is added whenever the joined customer name is non-empty.
        if (!((String) r[3]).isEmpty()) {
            more.add(words.get("ui.customer") + ": " + r[3]);
        }
        // Column 2 is passed on as the customer id, null for a walk-in.
        showVoucherImage(name, DuoUi.money((Double) r[5]), (String) r[1],
                (String) r[8], (String) r[9], more, (String) r[2]);
    }

    private void showTypeImage(Object[] r) {
        // Shows the type as a card with its reference in the number slot, today as the issued day
        // and no expiry.
        DuoCardImage.view(this, app, DuoCardImage.Spec.voucher((String) r[1],
                DuoUi.money((Double) r[3]), (String) r[2],
                java.time.LocalDate.now().toString(), "", new java.util.ArrayList<>()),
                DuoUi.t("ui.voucher.viewhint"));
    }

    /**
     * Every number issued from one type, shown one row each. Issuing more here
     * adds numbers to the same type.
     */
    private void showNumbers(Object[] type) {
        // Vouchers belong to this type when their product column equals the type id, so
        // free-standing vouchers never appear here.
        String kind = (String) type[0];
        DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.voucher.issuedcount"), "Ticket", DuoUi.t("ui.voucher.noissued"),
                new DuoUi.Column(DuoUi.t("ui.voucher.number"), DuoUi.Kind.PILL, 170, true),
                new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TEXT, 140, true),
                new DuoUi.Column(DuoUi.t("ui.voucher.left"), DuoUi.Kind.MONEY_BLUE, 100, true),
                new DuoUi.Column(DuoUi.t("ui.voucher.issuedon"), DuoUi.Kind.MUTED, 100, true),
                new DuoUi.Column(DuoUi.t("ui.voucher.expireson"), DuoUi.Kind.MUTED, 100, true),
                new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 90, true),
                new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 70, false, "Image"));
        table.setPageSize(10);

        JLabel summary = new JLabel();
        summary.setFont(DuoTheme.font(Font.BOLD, 14));

        // Shared by fill and the save button, so saving always uses the list from the latest fill.
        List<Object[]> mine = new ArrayList<>();
        // Refilled after every issue so the table and summary pick up the new numbers from the
        // reloaded cache. The summary stock comes from the fresh type row, or 0 when the type is
        // gone.
        Runnable fill = () -> {
            mine.clear();
            for (Object[] r : issuedRows) {
                if (kind.equals(r[7])) {
                    mine.add(r);
                }
            }
            List<Object[]> rows = new ArrayList<>();
            List<Object> keys = new ArrayList<>();
            int used = 0;
            for (Object[] r : mine) {
                if (!usable(r)) {
                    used++;
                }
                rows.add(new Object[]{r[1], r[2] == null ? "-" : r[3], r[5], r[8],
                    ((String) r[9]).isEmpty() ? "-" : r[9], statusBadge(r), ""});
                keys.add(r[0]);
            }
            table.setRows(rows, keys);
            Object[] now = find(typeRows, kind);
            summary.setText(java.text.MessageFormat.format(DuoUi.t("ui.voucher.numbersummary"),
                    mine.size(), used, mine.size() - used,
                    DuoUi.number(now == null ? 0 : (Double) now[4])));
        };
        fill.run();
        table.onAction((key, action) -> {
            Object[] r = find(issuedRows, key);
            if (r != null) {
                showImage(r);
            }
        });

        javax.swing.JSpinner howMany = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(1, 1, 500, 1));
        howMany.setPreferredSize(new java.awt.Dimension(90, 40));
        JButton make = DuoUi.primary(DuoUi.t("ui.voucher.makenumbers"), "Plus");
        make.addActionListener(e -> {
            // The spinner allows 1 to 500 per click.
            int n = ((Number) howMany.getValue()).intValue();
            try {
                // Stock is read live from stockcurrent rather than from the cached row, so changes
                // since the last reload are seen. Example: 3 left and a request for 5 is refused,
                // with 3 in the message.
                double in = DuoDb.number(app,
                        "SELECT COALESCE(SUM(UNITS), 0) FROM stockcurrent WHERE PRODUCT = ?", kind);
                if (in <= 0) {
                    DuoUi.error(this, DuoUi.t("ui.voucher.alreadyissuedmsg"));
                    return;
                }
                if (n > in) {
                    DuoUi.error(this, java.text.MessageFormat.format(
                            DuoUi.t("ui.voucher.notenough"), DuoUi.number(in)));
                    return;
                }
                // Prefers the reloaded type row so face value and reference are current, falling
                // back to the row the dialog was opened with.
                Object[] now = find(typeRows, kind);
                // Numbers made here have no customer, are dated the start of today and never
                // expire.
                issueVouchers(now == null ? type : now, n, null,
                        java.time.LocalDate.now().atStartOfDay(), null);
            } catch (SQLException ex) {
                DuoUi.error(this, ex.getMessage());
            }
            // Runs after an error too, then refills the dialog table from the new cache.
            reload();
            fill.run();
        });

        JButton saveAll = DuoUi.secondary(DuoUi.t("ui.voucher.saveall"), "Download");
        saveAll.addActionListener(e -> {
            List<Object[]> open = new ArrayList<>();
            // Only usable vouchers of this type are passed on; saveAllImages checks usability
            // again.
            for (Object[] r : mine) {
                if (usable(r)) {
                    open.add(r);
                }
            }
            saveAllImages(open);
        });

        JLabel howManyLabel = new JLabel(DuoUi.t("ui.coupon.howmany"));
        howManyLabel.setFont(DuoTheme.font(Font.PLAIN, 14));
        JPanel makeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        makeRow.setOpaque(false);
        makeRow.add(howManyLabel);
        makeRow.add(howMany);
        makeRow.add(make);
        makeRow.add(Box.createHorizontalStrut(10));
        makeRow.add(saveAll);

        JLabel help = new JLabel("<html>" + DuoUi.t("ui.voucher.numbershelp") + "</html>");
        help.setForeground(DuoTheme.MUTED);
        help.setFont(DuoTheme.font(Font.PLAIN, 12));

        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        body.add(DuoUi.stack(10, summary, help, makeRow), BorderLayout.NORTH);
        body.add(table, BorderLayout.CENTER);

        DuoUi.Dialog d = new DuoUi.Dialog(this, java.text.MessageFormat.format(
                DuoUi.t("ui.voucher.numberstitle"), type[1]), body, 860);
        d.addCancel(DuoUi.t("ui.close"));
        d.open();
    }

    /**
     * Issues the same card any number of times and takes a unit from the type's
     * stock for each one. The product number is used for the first when no
     * voucher has it yet, every later one gets a new number.
     */
    private List<String> issueVouchers(Object[] type, int n, String cust,
            java.time.LocalDateTime issuedAt, java.time.LocalDateTime expiresAt) throws SQLException {
        // Every voucher in one call gets the face value from the type row it was given.
        double amount = (Double) type[3];
        // A batch id is made only for more than one voucher, so a single issue leaves BATCH and
        // lastBatch null, which is how issue tells a batch from one card.
        String batch = n > 1 ? DuoDb.newId() : null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The type's reference is tried as the number only for the first voucher, and only
            // when it is non-empty and no voucher uses it yet; every other voucher gets a new
            // number. Example: n = 3 with an unused reference gives the reference, then two new
            // numbers.
            String number = (String) type[2];
            if (i > 0 || number == null || number.isEmpty()
                    || DuoDb.number(app, "SELECT COUNT(*) FROM vouchers WHERE VOUCHER_NUMBER = ?", number) > 0) {
                number = DuoLoyalty.newNumber(app);
            }
            // Each row gets status A, the type id as product and the shared batch id; the stock
            // move right after takes one unit per voucher, so n vouchers lower stock by n.
            DuoDb.write(app, DuoDb.sql(
                    "INSERT INTO vouchers(ID, VOUCHER_NUMBER, CUSTOMER, AMOUNT, STATUS, PRODUCT, ISSUED_ON, EXPIRES_ON, BATCH) "
                    + "VALUES (?, ?, ?, ?, 'A', ?, ?, ?, ?)",
                    DuoDb.newId(), number, cust, amount, type[0], issuedAt, expiresAt, batch));
            DuoProductsPanel.moveStock(app, (String) type[0], null, -1, -1, 0);
            out.add(number);
        }
        // issue reads this straight after the call to learn whether a batch was made.
        lastBatch = batch;
        return out;
    }

    /** @param customerId the key of a saved customer, null for a walk-in */
    private void showVoucherImage(String name, String amount, String number,
            String issuedOn, String expiresOn, List<String> more, String customerId) {
        // The message is formatted from the card wording with shop, amount, number and the expiry
        // or the no-expiry text, trimmed, then handed with the card spec and customer id to
        // DuoCardImage.show.
        String shop = DuoSettings.get(app, "shop.name", "");
        ReceiptText words = ReceiptText.forSettings(app.getProperties(), false);
        String message = java.text.MessageFormat.format(words.get("ui.card.vouchermsg"),
                shop, amount, number, expiresOn.isEmpty() ? words.get("ui.card.noexpiry") : expiresOn).trim();
        DuoCardImage.show(this, app,
                DuoCardImage.Spec.voucher(name, amount, number, issuedOn, expiresOn, more),
                customerId, message);
    }

    /** A voucher can be spent while it is available, unexpired and still holds value. */
    private static boolean usable(Object[] r) {
        // 0.004 is the cut-off at or below which a balance counts as spent: 0.003 left is not
        // usable, 0.01 is.
        return "A".equals(r[6]) && (Double) r[5] > 0.004 && !expired(r);
    }

    /** past its expiry date */
    private static boolean expired(Object[] r) {
        String e = (String) r[9];
        // ISO day strings sort like the dates they name, so a string compare works; a voucher
        // expiring today is still valid, and an empty expiry never expires.
        return !e.isEmpty() && e.compareTo(java.time.LocalDate.now().toString()) < 0;
    }

    private double rate(String taxcat) {
        // A null or unknown tax category id counts as rate 0, which also makes the type show as no
        // tax.
        Double r = taxRates.get(taxcat);
        return r == null ? 0 : r;
    }

    private void showRows() {
        boolean onTypes = typesTab.isSelected();
        ((CardLayout) tables.getLayout()).show(tables, onTypes ? "types" : "issued");
        // The query is lower-cased with the root locale and compared against lower-cased name and
        // reference, or voucher number and customer name; the phone is searched as stored.
        String q = search.getText().trim().toLowerCase(java.util.Locale.ROOT);

        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();

        // The view selector only matters on the issued tab, so it is hidden on the types tab.
        issuedView.setVisible(!onTypes);
        if (onTypes) {
            // How many of each type have been issued, and how many of those are used or still usable.
            Map<String, int[]> counts = new HashMap<>();
            for (Object[] v : issuedRows) {
                if (v[7] != null) {
                    // Per type: slot 0 issued, slot 1 not usable, slot 2 usable; vouchers without
                    // a product are skipped. Example: 4 issued with 1 spent and 1 expired gives 4,
                    // 2, 2.
                    int[] c = counts.computeIfAbsent((String) v[7], k -> new int[3]);
                    c[0]++;
                    c[usable(v) ? 2 : 1]++;
                }
            }
            for (Object[] r : typeRows) {
                if (!q.isEmpty() && !((String) r[1]).toLowerCase(java.util.Locale.ROOT).contains(q)
                        && !((String) r[2]).toLowerCase(java.util.Locale.ROOT).contains(q)) {
                    continue;
                }
                double stock = (Double) r[4];
                boolean noTax = rate((String) r[5]) == 0;
                // A type with no vouchers gets a fresh all-zero array.
                int[] c = counts.getOrDefault((String) r[0], new int[3]);
                // The line under the name shows the product code only when it differs from the
                // reference. The availability badge sorts by stock, and the status badge follows
                // the active flag.
                rows.add(new Object[]{null,
                    new DuoUi.TwoLines((String) r[1], ((String) r[7]).equals(r[2]) ? "" : (String) r[7]),
                    r[2], r[3], stock, (double) c[0], (double) c[1], (double) c[2],
                    stock > 0
                    ? new DuoUi.Badge(DuoUi.t("ui.voucher.canissue"), DuoUi.GREEN, DuoUi.GREEN_SOFT).sortBy(stock)
                    : new DuoUi.Badge(DuoUi.t("ui.voucher.alreadyissued"), DuoTheme.MUTED, DuoUi.GREY_SOFT).sortBy(stock),
                    noTax
                    ? new DuoUi.Badge(DuoUi.t("ui.voucher.notax"), DuoTheme.MUTED, DuoUi.GREY_SOFT)
                    : new DuoUi.Badge(taxNames.getOrDefault((String) r[5], ""), DuoUi.ORANGE, DuoUi.ORANGE_SOFT),
                    (Boolean) r[6]
                    ? new DuoUi.Badge(DuoUi.t("ui.active"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.hidden"), DuoTheme.MUTED, DuoUi.GREY_SOFT), ""});
                keys.add(r[0]);
            }
            types.setRows(rows, keys);
        } else {
            // In the batch view one row stands for a whole batch; its dialog lists the numbers.
            boolean byBatch = issuedView.getSelectedIndex() == 0;
            // Set.add returns false for a batch already shown, so each batch gives one row, placed
            // where its first member passing the search sits. A batch therefore shows when any
            // member matches the search, while its counts still cover the whole batch.
            java.util.Set<String> batchesShown = new java.util.HashSet<>();
            for (Object[] r : issuedRows) {
                if (!q.isEmpty() && !((String) r[1]).toLowerCase(java.util.Locale.ROOT).contains(q)
                        && !((String) r[3]).toLowerCase(java.util.Locale.ROOT).contains(q)
                        && !((String) r[4]).contains(q)) {
                    continue;
                }
                if (byBatch && r[11] != null) {
                    String b = (String) r[11];
                    if (!batchesShown.add(b)) {
                        continue;
                    }
                    java.util.List<Object[]> all = batch(b);
                    int used = 0;
                    double left = 0;
                    // Amount left sums only usable members, and used counts every other member.
                    // Example: a batch of 4 holding 25 each with one spent shows 75 left, 1 used
                    // and 3 open.
                    for (Object[] v : all) {
                        if (usable(v)) {
                            left += (Double) v[5];
                        } else {
                            used++;
                        }
                    }
                    rows.add(new Object[]{null,
                        java.text.MessageFormat.format(DuoUi.t("ui.voucher.batchpill"), all.size()),
                        new DuoUi.TwoLines(kindName(r[7]),
                                java.text.MessageFormat.format(DuoUi.t("ui.voucher.batchsub"), used, all.size() - used)),
                        left, r[8], r[9], "-",
                        used == all.size()
                        ? new DuoUi.Badge(DuoUi.t("ui.voucher.used"), DuoTheme.MUTED, DuoUi.GREY_SOFT)
                        : new DuoUi.Badge(java.text.MessageFormat.format(DuoUi.t("ui.voucher.batchopen"), all.size() - used),
                        DuoUi.GREEN, DuoUi.GREEN_SOFT), ""});
                    // The prefix keeps batch keys apart from voucher ids and lets the action and
                    // delete handlers recognise them.
                    keys.add(BATCH + b);
                    continue;
                }
                rows.add(new Object[]{null, r[1],
                    new DuoUi.TwoLines(r[2] == null ? DuoUi.t("ui.walkin") : (String) r[3], (String) r[4]),
                    r[5], r[8], r[9], r[10],
                    usable(r) ? new DuoUi.Badge(DuoUi.t("ui.voucher.usable"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                    : "A".equals(r[6]) && (Double) r[5] > 0.004 && expired(r)
                    ? new DuoUi.Badge(DuoUi.t("ui.voucher.expired"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.voucher.used"), DuoTheme.MUTED, DuoUi.GREY_SOFT), ""});
                keys.add(r[0]);
            }
            issued.setRows(rows, keys);
        }
    }

    /* ----------------------------------------------------------------- CRUD */

    private JComboBox<String[]> taxBox(String selected) {
        // Items are {id, name} pairs; the renderer adds the rate as a percentage, or the no-tax
        // label at rate 0. Example: rate 0.2 shows as the name followed by (20%).
        JComboBox<String[]> box = new JComboBox<>();
        box.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                String[] v = (String[]) value;
                String text = v == null ? "" : v[1] + (rate(v[0]) == 0
                        ? "  (" + DuoUi.t("ui.voucher.notax") + ")" : "  (" + DuoUi.number(rate(v[0]) * 100) + "%)");
                return super.getListCellRendererComponent(list, text, index, sel, focus);
            }
        });
        // With nothing preselected, the first category in name order whose rate is 0 is picked;
        // the loop below then selects the item whose id equals pick.
        String pick = selected;
        for (Map.Entry<String, String> e : taxNames.entrySet()) {
            box.addItem(new String[]{e.getKey(), e.getValue()});
            if (pick == null && rate(e.getKey()) == 0) {
                pick = e.getKey();
            }
        }
        for (int i = 0; i < box.getItemCount(); i++) {
            if (box.getItemAt(i)[0].equals(pick)) {
                box.setSelectedIndex(i);
            }
        }
        return box;
    }

    /** an example saying what a field takes, shown only while nothing is in it */
    static void hoverHint(javax.swing.JTextField field, String hint) {
        // Uses the placeholderText client property: the hint shows at once, hides while the mouse
        // is over the field or it has focus, and comes back on mouse exit only when unfocused and
        // empty, or on focus loss when empty.
        Runnable show = () -> {
            field.putClientProperty("JTextField.placeholderText", hint);
            field.repaint();
        };
        Runnable hide = () -> {
            field.putClientProperty("JTextField.placeholderText", "");
            field.repaint();
        };
        show.run();
        field.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                hide.run();
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                if (!field.hasFocus() && field.getText().isEmpty()) {
                    show.run();
                }
            }
        });
        field.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                hide.run();
            }

            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                if (field.getText().isEmpty()) {
                    show.run();
                }
            }
        });
    }

    /** A gift-voucher type. Its face value is the product price including the chosen tax. */
    private void editType(Object[] r) {
        // A null row means a new type. A new type gets an unused generated reference shown as a
        // hint, and an empty reference field falls back to it on save.
        boolean isNew = r == null;
        JTextField name = new JTextField(isNew ? "" : (String) r[1]);
        String autoNo = isNew ? newReference() : "";
        JTextField sku = new JTextField(isNew ? "" : (String) r[2]);
        sku.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, Font.PLAIN, 14));
        if (isNew) {
            hoverHint(sku, autoNo);
        }
        JTextField value = new JTextField(isNew ? "" : DuoUi.number((Double) r[3]));
        JComboBox<String[]> tax = taxBox(isNew ? null : (String) r[5]);
        // New types start with a stock of 1.
        JTextField stockField = new JTextField(isNew ? "1" : DuoUi.number((Double) r[4]));
        // New types default to active; existing ones reflect whether they have a products_cat row.
        JCheckBox active = new JCheckBox(DuoUi.t("ui.products.activehelp"), isNew || (Boolean) r[6]);
        active.setOpaque(false);

        JLabel help = new JLabel("<html><div style='width:420px'>" + DuoUi.t("ui.voucher.howto")
                + "<br><br>" + DuoUi.t("ui.voucher.prepaidhelp") + "</div></html>",
                DuoIcons.get("Info", 15, DuoTheme.PRIMARY), SwingConstants.LEFT);
        help.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        help.setForeground(DuoTheme.MUTED);

        JPanel body = DuoUi.form(
                DuoUi.t("ui.voucher.name") + " *", name, null,
                DuoUi.pair(DuoUi.form(DuoUi.t("ui.voucher.productno"), sku),
                        DuoUi.form(DuoUi.t("ui.voucher.value") + " *", value)),
                DuoUi.t("ui.voucher.taxrule"), tax,
                DuoUi.t("ui.voucher.stock"), stockField, null, active, null, help);

        DuoUi.Dialog d = new DuoUi.Dialog(this, isNew ? DuoUi.t("ui.voucher.addtype")
                : DuoUi.t("ui.voucher.edittype"), body, 560);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(isNew ? DuoUi.t("ui.voucher.addtype") : DuoUi.t("ui.save"), () -> {
            String n = name.getText().trim();
            String ref = sku.getText().trim();
            if (ref.isEmpty() && isNew) {
                ref = autoNo;
            }
            Double v = DuoProductsPanel.parse(value.getText());
            // Empty stock text means 0; text that fails to parse gives null and is refused with
            // the other required fields.
            Double stockWanted = stockField.getText().trim().isEmpty() ? Double.valueOf(0.0) : DuoProductsPanel.parse(stockField.getText());
            // The value must be above 0; stock may be 0 but not negative.
            if (n.isEmpty() || ref.isEmpty() || v == null || v <= 0
                    || tax.getSelectedItem() == null || stockWanted == null || stockWanted < 0) {
                DuoUi.error(d, DuoUi.t("ui.voucher.required"));
                return false;
            }
            String taxId = ((String[]) tax.getSelectedItem())[0];
            // PRICESELL is stored without tax.
            double net = v / (1 + rate(taxId));
            try {
                // The reference is checked against both REFERENCE and CODE of every other product,
                // since both columns are written with it; a new type compares against the empty
                // id.
                if (DuoDb.number(app,
                        "SELECT COUNT(*) FROM products WHERE (REFERENCE = ? OR CODE = ?) AND ID <> ?",
                        ref, ref, isNew ? "" : (String) r[0]) > 0) {
                    DuoUi.error(d, DuoUi.t("ui.products.duplicate"));
                    return false;
                }
                String id = isNew ? DuoDb.newId() : (String) r[0];
                List<DuoDb.Statement> st = new ArrayList<>();
                if (isNew) {
                    st.add(DuoDb.sql("INSERT INTO products(ID, REFERENCE, CODE, NAME, PRICEBUY, "
                            + "PRICESELL, CATEGORY, TAXCAT) VALUES (?, ?, ?, ?, 0, ?, ?, ?)",
                            id, ref, ref, n, net, "DUOVOUCHER", taxId));
                } else {
                    st.add(DuoDb.sql("UPDATE products SET REFERENCE = ?, CODE = ?, NAME = ?, "
                            + "PRICESELL = ?, TAXCAT = ? WHERE ID = ?", ref, ref, n, net, taxId, id));
                }
                // A voucher is withdrawn from shelf sale by removing its row from products_cat.
                st.add(DuoDb.sql("DELETE FROM products_cat WHERE PRODUCT = ?", id));
                if (active.isSelected()) {
                    st.add(DuoDb.sql("INSERT INTO products_cat(PRODUCT, CATORDER) VALUES (?, NULL)", id));
                }
                // The product and shelf statements go in one write call; the stock change follows
                // as a separate step.
                DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
                // Stock moves by the difference from the cached stock. Example: cached 10 and
                // wanted 7 gives -3. Differences under 0.0001 move nothing, and a new type moves
                // its whole starting stock in.
                double change = stockWanted - (isNew ? 0 : (Double) r[4]);
                if (Math.abs(change) > 0.0001) {
                    DuoProductsPanel.moveStock(app, id, null, change, change > 0 ? (isNew ? 1 : 4) : -8, 0.0);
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

    /** A random GV- reference that no product has yet. */
    private String newReference() {
        // 32 symbols and five picks give 32^5 = 33,554,432 possible suffixes.
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        Random rnd = new java.security.SecureRandom();
        for (int tries = 0; tries < 50; tries++) {
            StringBuilder sb = new StringBuilder("GV-");
            for (int i = 0; i < 5; i++) {
                sb.append(letters.charAt(rnd.nextInt(letters.length())));
            }
            try {
                // Up to 50 random tries are checked against product references; a database error
                // returns the candidate unchecked, and after 50 clashes the current time in
                // milliseconds is used.
                if (DuoDb.number(app, "SELECT COUNT(*) FROM products WHERE REFERENCE = ?", sb.toString()) == 0) {
                    return sb.toString();
                }
            } catch (SQLException e) {
                return sb.toString();
            }
        }
        return "GV-" + System.currentTimeMillis();
    }

    private void deleteType(Object[] r) {
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(DuoUi.t("ui.products.deleteask"), r[1]))) {
            return;
        }
        try {
            // Shelf rows, stock levels, current stock and the product go in one write call; if it
            // fails, the user may instead hide the type by removing only its products_cat row.
            DuoDb.write(app,
                    DuoDb.sql("DELETE FROM products_cat WHERE PRODUCT = ?", r[0]),
                    DuoDb.sql("DELETE FROM stocklevel WHERE PRODUCT = ?", r[0]),
                    DuoDb.sql("DELETE FROM stockcurrent WHERE PRODUCT = ?", r[0]),
                    DuoDb.sql("DELETE FROM products WHERE ID = ?", r[0]));
        } catch (SQLException e) {
            if (DuoUi.confirm(this, DuoUi.t("ui.products.cantdelete"))) {
                try {
                    DuoDb.write(app, DuoDb.sql("DELETE FROM products_cat WHERE PRODUCT = ?", r[0]));
                } catch (SQLException e2) {
                    DuoUi.error(this, e2.getMessage());
                }
            }
        }
        // Reloads whether the delete, the hide or neither went through.
        reload();
    }

    /** The visible customers to pick from, with a walk-in entry first. */
    private JComboBox<String[]> customerBox(String selected) {
        // Items are {id, label}; the walk-in entry has a null id, and that null is what gets
        // stored as CUSTOMER.
        JComboBox<String[]> box = new JComboBox<>();
        box.addItem(new String[]{null, DuoUi.t("ui.walkin")});
        try {
            // Only visible customers are listed; a read error is logged and leaves just the
            // walk-in entry.
            for (Object[] c : DuoDb.rows(app, 0,
                    "SELECT ID, NAME, PHONE FROM customers WHERE VISIBLE = 1 ORDER BY NAME")) {
                // The phone follows the dot separator only when one is on file; issue relies on
                // that separator to spot a customer with a phone.
                box.addItem(new String[]{DuoDb.s(c[0]),
                    DuoDb.s(c[1]) + (DuoDb.s(c[2]).isEmpty() ? "" : "  ·  " + DuoDb.s(c[2]))});
            }
        } catch (SQLException e) {
            log.warn("Customers not read: {}", e.getMessage());
        }
        box.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                return super.getListCellRendererComponent(list, value == null ? "" : ((String[]) value)[1], index, sel, focus);
            }
        });
        // Objects.equals lets a null selection match the walk-in entry.
        for (int i = 0; i < box.getItemCount(); i++) {
            if (Objects.equals(box.getItemAt(i)[0], selected)) {
                box.setSelectedIndex(i);
            }
        }
        return box;
    }

    private void editIssued(Object[] r) {
        // The new path writes a voucher with no product or batch, so it counts toward no type and
        // moves no stock; edits leave the stored product, batch and used date as they are.
        boolean isNew = r == null;
        // A new voucher is prefilled with a fresh number, which the user may change.
        JTextField number = new JTextField(isNew ? DuoLoyalty.newNumber(app) : (String) r[1]);
        number.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, Font.PLAIN, 14));
        JComboBox<String[]> customer = customerBox(isNew ? null : (String) r[2]);
        JTextField value = new JTextField(isNew ? "" : DuoUi.number((Double) r[5]));
        // The checkbox becomes status A when ticked and D otherwise.
        JCheckBox usable = new JCheckBox(DuoUi.t("ui.voucher.usable"), isNew || "A".equals(r[6]));
        usable.setOpaque(false);

        JTextField issuedOn = new JTextField(isNew ? java.time.LocalDate.now().toString() : (String) r[8]);
        JTextField expiresOn = new JTextField(isNew ? "" : (String) r[9]);
        DuoUi.datePickerOnClick(issuedOn);
        DuoUi.datePickerOnClick(expiresOn);
        expiresOn.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.voucher.noexpiry"));

        JPanel body = DuoUi.form(
                DuoUi.t("ui.voucher.number") + " *", number,
                DuoUi.t("ui.customer"), DuoCustomerFind.wrap(customer),
                (isNew ? DuoUi.t("ui.voucher.value") : DuoUi.t("ui.voucher.left")) + " *", value,
                null, DuoUi.pair(DuoUi.form(DuoUi.t("ui.voucher.issuedon"), issuedOn),
                        DuoUi.form(DuoUi.t("ui.voucher.expireson"), expiresOn)),
                null, usable);

        DuoUi.Dialog d = new DuoUi.Dialog(this,
                isNew ? DuoUi.t("ui.voucher.issue") : DuoUi.t("ui.voucher.editissued"), body, 480);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(isNew ? DuoUi.t("ui.voucher.issue") : DuoUi.t("ui.save"), () -> {
            String no = number.getText().trim();
            Double v = DuoProductsPanel.parse(value.getText());
            // A value of 0 is accepted; only an empty number, unparsable value or negative value
            // is refused.
            if (no.isEmpty() || v == null || v < 0) {
                DuoUi.error(d, DuoUi.t("ui.voucher.required"));
                return false;
            }
            String cust = ((String[]) customer.getSelectedItem())[0];
            java.time.LocalDateTime issuedAt = parseDay(issuedOn.getText(), false);
            java.time.LocalDateTime expiresAt = parseDay(expiresOn.getText(), true);
            // Both dates are optional here, but text that is present must be a valid day, and
            // expiry may not be earlier than issue.
            if ((issuedAt == null && !issuedOn.getText().trim().isEmpty())
                    || (expiresAt == null && !expiresOn.getText().trim().isEmpty())
                    || (issuedAt != null && expiresAt != null && expiresAt.isBefore(issuedAt))) {
                DuoUi.error(d, DuoUi.t("ui.voucher.datebad"));
                return false;
            }
            try {
                // Voucher numbers stay unique across rows, ignoring the voucher being edited; a
                // new voucher compares against the empty id.
                if (DuoDb.number(app,
                        "SELECT COUNT(*) FROM vouchers WHERE VOUCHER_NUMBER = ? AND ID <> ?",
                        no, isNew ? "" : (String) r[0]) > 0) {
                    DuoUi.error(d, DuoUi.t("ui.voucher.duplicate"));
                    return false;
                }
                String status = usable.isSelected() ? "A" : "D";
                if (isNew) {
                    DuoDb.write(app, DuoDb.sql("INSERT INTO vouchers(ID, VOUCHER_NUMBER, CUSTOMER, AMOUNT, STATUS, ISSUED_ON, EXPIRES_ON) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?)", DuoDb.newId(), no, cust, v, status, issuedAt, expiresAt));
                } else {
                    DuoDb.write(app, DuoDb.sql("UPDATE vouchers SET VOUCHER_NUMBER = ?, CUSTOMER = ?, "
                            + "AMOUNT = ?, STATUS = ?, ISSUED_ON = ?, EXPIRES_ON = ? WHERE ID = ?",
                            no, cust, v, status, issuedAt, expiresAt, r[0]));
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
     * Entry point for the row action and the header button; the receipt, not the image, is ticked
     * for afterwards.
     */
    private void issue(Object[] preset) {
        issue(preset, false);
    }

    /**
     * Issues one or more vouchers of a type, then shows a receipt, the voucher
     * image, or the batch when more than one was made.
     *
     * @param withImage open with the image ready to send
     */
    private void issue(Object[] preset, boolean withImage) {
        // Only types with cached stock above 0 are offered, and with none in stock the dialog
        // never opens.
        JComboBox<Object[]> which = new JComboBox<>();
        for (Object[] r : typeRows) {
            if ((Double) r[4] > 0) {
                which.addItem(r);
            }
        }
        if (which.getItemCount() == 0) {
            DuoUi.error(this, DuoUi.t("ui.voucher.nonetoissue"));
            return;
        }
        // A preset type out of stock is refused before the dialog; otherwise it becomes the
        // selected item.
        if (preset != null && (Double) preset[4] <= 0) {
            DuoUi.error(this, DuoUi.t("ui.voucher.alreadyissuedmsg"));
            return;
        }
        which.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                Object[] r = (Object[]) value;
                return super.getListCellRendererComponent(list,
                        r == null ? "" : r[2] + "   ·   " + r[1] + "   ·   " + DuoUi.money((Double) r[3])
                        + "   ·   " + DuoUi.t("ui.voucher.stock") + " " + DuoUi.number((Double) r[4]),
                        index, sel, focus);
            }
        });
        for (int i = 0; i < which.getItemCount(); i++) {
            if (preset != null && which.getItemAt(i)[0].equals(preset[0])) {
                which.setSelectedIndex(i);
            }
        }

        JLabel value = new JLabel();
        value.setFont(DuoTheme.font(Font.BOLD, 22));
        value.setForeground(DuoTheme.PRIMARY);
        // Shows the face value of the selected type and follows selection changes.
        Runnable showValue = () -> {
            Object[] r = (Object[]) which.getSelectedItem();
            value.setText(r == null ? "" : DuoUi.money((Double) r[3]));
        };
        which.addActionListener(e -> showValue.run());
        showValue.run();

        JComboBox<String[]> customer = customerBox(null);
        // What to show once the voucher is issued.
        JCheckBox afterReceipt = new JCheckBox(DuoUi.t("ui.voucher.afterreceipt"), !withImage);
        JCheckBox afterSend = new JCheckBox(DuoUi.t("ui.voucher.aftersend"), withImage);
        for (JCheckBox b : new JCheckBox[]{afterReceipt, afterSend}) {
            b.setOpaque(false);
            b.setFocusable(false);
            b.setFont(DuoTheme.font(Font.PLAIN, 14));
        }
        // Picking a customer with a phone number suggests sending the image.
        customer.addActionListener(e -> {
            String[] c = (String[]) customer.getSelectedItem();
            // The dot separator is in the label only when the customer has a phone, so picking
            // such a customer ticks sending; nothing here unticks it.
            if (c != null && c[0] != null && c[1].contains("  ·  ")) {
                afterSend.setSelected(true);
            }
        });
        JPanel afterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        afterRow.setOpaque(false);
        afterRow.add(afterReceipt);
        afterRow.add(afterSend);

        JTextField note = new JTextField();
        note.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.voucher.notehint"));
        JTextField issuedOn = new JTextField(java.time.LocalDate.now().toString());
        JTextField expiresOn = new JTextField();
        DuoUi.datePickerOnClick(issuedOn);
        DuoUi.datePickerOnClick(expiresOn);
        expiresOn.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.voucher.noexpiry"));

        // Several vouchers in one go, each with its own number and stock unit.
        javax.swing.JSpinner howMany = new javax.swing.JSpinner(
                new javax.swing.SpinnerNumberModel(1, 1, 500, 1));
        JLabel howManyHelp = new JLabel(DuoUi.t("ui.voucher.howmanyhelp"));
        howManyHelp.setForeground(DuoTheme.MUTED);
        howManyHelp.setFont(DuoTheme.font(Font.PLAIN, 12));
        JPanel howManyRow = new JPanel(new BorderLayout(10, 0));
        howManyRow.setOpaque(false);
        howManyRow.add(howMany, BorderLayout.WEST);
        howManyRow.add(howManyHelp, BorderLayout.CENTER);
        howMany.setPreferredSize(new java.awt.Dimension(90, 42));

        JPanel body = DuoUi.form(
                DuoUi.t("ui.voucher.productno") + " *", which,
                DuoUi.t("ui.voucher.value"), value,
                DuoUi.t("ui.voucher.howmany"), howManyRow,
                DuoUi.t("ui.customer"), DuoCustomerFind.wrap(customer),
                null, DuoUi.pair(DuoUi.form(DuoUi.t("ui.voucher.issuedon") + " *", issuedOn),
                        DuoUi.form(DuoUi.t("ui.voucher.expireson"), expiresOn)),
                DuoUi.t("ui.voucher.note"), note,
                DuoUi.t("ui.voucher.after"), afterRow);

        DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.voucher.issue"), body, 620);
        // The save action cannot assign locals, so it passes results out through this array: 0
        // last number, 1 customer id, 2 amount as text, 3 issued day, 4 expiry day or empty, 5
        // batch id or null.
        String[] made = new String[6];
        List<String> numbers = new ArrayList<>();
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.voucher.issue"), () -> {
            Object[] type = (Object[]) which.getSelectedItem();
            if (type == null) {
                DuoUi.error(d, DuoUi.t("ui.voucher.required"));
                return false;
            }
            String cust = ((String[]) customer.getSelectedItem())[0];
            java.time.LocalDateTime issuedAt = parseDay(issuedOn.getText(), false);
            java.time.LocalDateTime expiresAt = parseDay(expiresOn.getText(), true);
            // Unlike editing a voucher, an issue date is required here.
            if (issuedAt == null || (expiresAt == null && !expiresOn.getText().trim().isEmpty())
                    || (expiresAt != null && expiresAt.isBefore(issuedAt))) {
                DuoUi.error(d, DuoUi.t("ui.voucher.datebad"));
                return false;
            }
            try {
                int n = ((Number) howMany.getValue()).intValue();
                // Stock is checked live, as in showNumbers, so a stale cached count cannot lead to
                // issuing more than is left. Example: 5 requested with 3 in stock is refused.
                double now = DuoDb.number(app,
                        "SELECT COALESCE(SUM(UNITS), 0) FROM stockcurrent WHERE PRODUCT = ?", type[0]);
                if (now <= 0) {
                    DuoUi.error(d, DuoUi.t("ui.voucher.alreadyissuedmsg"));
                    return false;
                }
                if (n > now) {
                    DuoUi.error(d, java.text.MessageFormat.format(
                            DuoUi.t("ui.voucher.notenough"), DuoUi.number(now)));
                    return false;
                }
                double amount = (Double) type[3];
                numbers.clear();
                // numbers is cleared first so it holds only the numbers of this attempt.
                numbers.addAll(issueVouchers(type, n, cust, issuedAt, expiresAt));
                // lastBatch is read right after the call; null means a single voucher was made.
                made[5] = lastBatch;
                made[0] = numbers.get(numbers.size() - 1);
                made[1] = cust;
                made[2] = String.valueOf(amount);
                made[3] = issuedAt.toLocalDate().toString();
                made[4] = expiresAt == null ? "" : expiresAt.toLocalDate().toString();
                return true;
            } catch (SQLException e) {
                DuoUi.error(d, e.getMessage());
                return false;
            }
        });
        if (d.open()) {
            // Reload comes first so the lookup below finds the new voucher in the cache.
            reload();
            // Many cards become a list to save, not one card to show.
            if (made[5] != null) {
                // A batch skips the receipt and image choices.
                showBatch(made[5]);
                return;
            }
            if (afterReceipt.isSelected()) {
                showIssueReceipt(made[0], made[1], Double.parseDouble(made[2]), note.getText().trim(), made[3], made[4]);
            }
            if (afterSend.isSelected()) {
                Object[] v = null;
                // The voucher is found by its number; if several rows share it, the last one in
                // the loop wins.
                for (Object[] x : issuedRows) {
                    if (x[1].equals(made[0])) {
                        v = x;
                    }
                }
                if (v != null) {
                    showImage(v);
                }
            }
        }
    }

    /** a receipt preview for the issued voucher, from the Printer.VoucherIssue template */
    private void showIssueReceipt(String number, String customerId, double amount,
            String note, String issuedOn, String expiresOn) {
        try {
            // A bare ticket carries the print data: the current time as date, the logged-in user,
            // the customer when one is set, and the voucher fields as string properties for the
            // Printer.VoucherIssue template.
            TicketInfo t = new TicketInfo();
            t.setDate(new Date());
            t.setUser(app.getAppUserView().getUser().getUserInfo());
            if (customerId != null) {
                t.setCustomer(((DataLogicSales) app.getBean("com.brivaro.pos.forms.DataLogicSales"))
                        .loadCustomerExt(customerId));
            }
            t.setProperty("voucher.no", number);
            t.setProperty("voucher.value", String.valueOf(amount));
            t.setProperty("voucher.note", note);
            t.setProperty("voucher.issued", issuedOn);
            t.setProperty("voucher.expires", expiresOn);
            DuoReceiptPreview.show(this, app, t, "Printer.VoucherIssue");
        } catch (BasicException e) {
            // A failure loading the customer or showing the preview ends in an error message.
            DuoUi.error(this, e.getMessage());
        }
    }

    /** Takes back an unused voucher and returns its unit to the type's stock. */
    private void recall(Object[] r) {
        // Only a voucher still marked A with no used date can be recalled.
        if (!"A".equals(r[6]) || !((String) r[10]).isEmpty()) {
            DuoUi.error(this, DuoUi.t("ui.voucher.recallused"));
            return;
        }
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(DuoUi.t("ui.voucher.recallask"), r[1]))) {
            return;
        }
        try {
            String product = (String) r[7];
            if (product == null) {
                // without a product, look the type up by the voucher number as its reference
                java.util.List<Object[]> p = DuoDb.rows(app, 1,
                        "SELECT ID FROM products WHERE CATEGORY = ? AND REFERENCE = ?",
                        "DUOVOUCHER", r[1]);
                // This covers the case where issueVouchers gave the first voucher the type's
                // reference as its number; no hit means the voucher is removed without returning
                // stock.
                product = p.isEmpty() ? null : DuoDb.s(p.get(0)[0]);
            }
            // The voucher row is deleted outright, then one unit goes back to the type's stock.
            DuoDb.write(app, DuoDb.sql("DELETE FROM vouchers WHERE ID = ?", r[0]));
            if (product != null) {
                DuoProductsPanel.moveStock(app, product, null, 1.0, 4, 0.0);
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        reload();
    }

    /**
     * Unlike recall, this works on any status and returns no stock.
     */
    private void deleteIssued(Object[] r) {
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(DuoUi.t("ui.voucher.deleteask"), r[1]))) {
            return;
        }
        try {
            DuoDb.write(app, DuoDb.sql("DELETE FROM vouchers WHERE ID = ?", r[0]));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        reload();
    }

    /** Deletes the chosen types, or hides the ones that cannot be deleted. */
    private void deleteTypes(List<Object> keys) {
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(DuoUi.t("ui.sel.productsask"), keys.size()))) {
            return;
        }
        // Each type is handled on its own, so one failure does not stop the rest; a refused delete
        // falls back to hiding, and only a failed hide counts as failed.
        int deleted = 0, hidden = 0;
        List<String> failed = new ArrayList<>();
        for (Object key : keys) {
            try {
                DuoDb.write(app,
                        DuoDb.sql("DELETE FROM products_cat WHERE PRODUCT = ?", key),
                        DuoDb.sql("DELETE FROM stocklevel WHERE PRODUCT = ?", key),
                        DuoDb.sql("DELETE FROM stockcurrent WHERE PRODUCT = ?", key),
                        DuoDb.sql("DELETE FROM products WHERE ID = ?", key));
                deleted++;
            } catch (SQLException e) {
                try {
                    // Still referenced: at least take the product off sale.
                    DuoDb.write(app, DuoDb.sql("DELETE FROM products_cat WHERE PRODUCT = ?", key));
                    hidden++;
                } catch (SQLException e2) {
                    failed.add(e2.getMessage());
                }
            }
        }
        // The selection is cleared before reload so no checks point at removed keys.
        types.checkNone();
        reload();
        if (failed.isEmpty()) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    java.text.MessageFormat.format(DuoUi.t("ui.sel.productsdone"), deleted, hidden));
        } else {
            DuoUi.deleted(this, deleted + hidden, failed);
        }
    }

    private void deleteIssued(List<Object> picked) {
        // A batch row in the selection stands for every voucher in that batch.
        List<Object> keys = new ArrayList<>();
        // Example: one batch row of 4 vouchers plus one single voucher becomes 5 ids, and the
        // confirmation asks about 5.
        for (Object k : picked) {
            if (String.valueOf(k).startsWith(BATCH)) {
                for (Object[] v : batch(String.valueOf(k).substring(BATCH.length()))) {
                    keys.add(v[0]);
                }
            } else {
                keys.add(k);
            }
        }
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(DuoUi.t("ui.sel.ask"), keys.size()))) {
            return;
        }
        int done = 0;
        List<String> failed = new ArrayList<>();
        // Each voucher is deleted separately and returns no stock; failures are collected and
        // reported together.
        for (Object key : keys) {
            try {
                DuoDb.write(app, DuoDb.sql("DELETE FROM vouchers WHERE ID = ?", key));
                done++;
            } catch (SQLException e) {
                failed.add(e.getMessage());
            }
        }
        issued.checkNone();
        reload();
        DuoUi.deleted(this, done, failed);
    }

    /* -------------------------------------------------------- DuoPage hooks */

    @Override
    public String getTitle() {
        return DuoUi.t("ui.voucher.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.voucher.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        // New buttons are built on each call; issue opens with no preset type and add opens an
        // empty type editor.
        JButton issue = DuoUi.secondary(DuoUi.t("ui.voucher.issue"), "Ticket");
        issue.addActionListener(e -> issue(null));
        JButton add = DuoUi.primary(DuoUi.t("ui.voucher.addtype"), "Plus");
        add.addActionListener(e -> editType(null));
        return new JComponent[]{issue, add};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.voucher.1"), DuoUi.t("ui.help.voucher.2"), DuoUi.t("ui.help.voucher.3")};
    }

    @Override
    public void activate() throws com.brivaro.basic.BasicException {
        // Each activation rereads everything from the database.
        reload();
    }

    @Override
    public boolean deactivate() {
        // The page never blocks leaving it.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
