/*
 * Builds a label page that turns ticked products, a shipping form or a food form into bitmaps and
 * sends them as ZPL graphic jobs to a print queue, or writes them to a file. activate reads the
 * saved settings, then reloads tax rates, categories, products and thumbnails from the database.
 * After that, the search box, category list and table ticks drive showRows and showSummary, which
 * refill the table and the KPI cards. Preview, save and print all go through jobs(), which checks
 * the current kind and yields {bitmap, copies, title} arrays; LabelZpl paints product labels and
 * packs any bitmap into a ^GF command with a ^PQ copy count. Each kind keeps its own size under
 * suffixed config keys, and a static pending shipment lets another panel open this page on the
 * shipping form.
 */
package com.brivaro.pos.inventory;

import com.brivaro.basic.BasicException;
import com.brivaro.format.Formats;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.printer.ticket.IndicText;
import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoPage;
import com.brivaro.pos.ui.DuoPrintLog;
import com.brivaro.pos.ui.DuoProductsPanel;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Label printing page. Pick products with check boxes and a copy count,
 * choose the printer and the label size; each label is painted as a bitmap
 * and sent to the printer as ZPL.
 *
 * Settings are kept under the config keys label.printer / label.width /
 * label.height / label.dpi / label.showprice.
 */
public class LabelPrintPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * The width and height keys are never used bare: KIND_SUFFIX is appended, so the shipping size
     * lives under "label.width.ship" and the product size under plain "label.width".
     */
    private static final String CFG_PRINTER  = "label.printer";
    private static final String CFG_WIDTH    = "label.width";
    private static final String CFG_HEIGHT   = "label.height";
    private static final String CFG_DPI      = "label.dpi";
    private static final String CFG_PRICE    = "label.showprice";

    /** A product row. The table shows the name, code, category and price;
     *  the price here is the selling price with tax included. */
    private static final class Row {
        /**
         * id is the key for the copies and thumbs maps and for table rows; code, name and category
         * are never null, because load passes each column through nz.
         */
        String  id;
        String  code;
        String  name;
        String  category;
        double  price;
        /**
         * Copied from thumbs at the end of load; it stays null when the product has no picture or
         * the picture could not be decoded.
         */
        Image   thumb;
    }

    private final AppView app;

    /**
     * Kept in the query's name order, and checked() and showRows walk it in that order, so labels
     * print alphabetically rather than in the order they were ticked.
     */
    private final List<Row> rows = new ArrayList<>(); // all products, re-read on refresh

    /** Copies per product, by id; only products that were ticked are printed. */
    private final Map<String, Integer> copies = new HashMap<>();

    /** Product thumbnails, by id; null means the product has none. */
    private final Map<String, Image> thumbs = new HashMap<>();

    // Filter bar.
    private final JTextField    search     = DuoUi.search(AppLocal.getIntString("ui.lp.search"));
    /**
     * Index 0 is the "all categories" entry that load adds first; every other entry is a category
     * name from the categories table.
     */
    private final JComboBox<String> categories = new JComboBox<>();
    private final JComboBox<String> printers   = new JComboBox<>();

    // Label size. SIZES are the common label widths/heights; the fields hold
    // whatever you type, and are saved for the next session.
    private static final int[][] SIZES = {
        {50, 30}, {58, 40}, {60, 40}, {80, 50}, {100, 150}
    };
    /**
     * Holds one entry per SIZES row at the same index, plus a final Custom entry at index
     * SIZES.length; both the listener and syncSizeChoice depend on that alignment.
     */
    private final JComboBox<String> sizes = new JComboBox<>();
    /**
     * Set only while syncSizeChoice selects an entry programmatically, so the size list's listener
     * does not write the preset back into the spinners.
     */
    private boolean          syncingSize;   // keeps size-list and size-box in step without feedback
    private boolean          loading;       // blocks the category list's own reload while we refill it
    /**
     * The spinner models bound typed sizes to 15–200 mm wide and 10–200 mm high in whole
     * millimetres.
     */
    private final JSpinner   widthMm   = new JSpinner(new SpinnerNumberModel(50, 15, 200, 1));
    private final JSpinner   heightMm  = new JSpinner(new SpinnerNumberModel(30, 10, 200, 1));
    /**
     * dotsWide and dotsHigh cast the selection straight to Integer, so this combo must only ever
     * hold these Integer values.
     */
    private final JComboBox<Integer> dpi = new JComboBox<>(new Integer[]{203, 300, 600});

    // Print the product's price (tax included) beneath its name.
    private final JCheckBox showPrice = new JCheckBox(AppLocal.getIntString("label.lp.showprice"), true);

    // Kind of label: product tags, shipping boxes, food labels.
    // Each kind keeps its own size.
    private int kind;                                                        // 0 product, 1 shipping, 2 food
    /**
     * Index is the kind (0 product, 1 shipping, 2 food); for example, kind 1 reads and writes
     * label.height.ship.
     */
    private static final String[] KIND_SUFFIX = {"", ".ship", ".food"};
    /**
     * Fallback size per kind when no saved value parses, e.g. shipping labels start at 100 × 150
     * mm.
     */
    private static final int[][]  KIND_SIZE   = {{50,30}, {100,150}, {80,50}};

    /**
     * Button i selects kind i; the constructor puts them in one ButtonGroup so only one stays
     * pressed.
     */
    private final JToggleButton[] kindButtons = {
        new JToggleButton(AppLocal.getIntString("ui.lbl.kindproduct"), true),
        new JToggleButton(AppLocal.getIntString("ui.lbl.kindship")),
        new JToggleButton(AppLocal.getIntString("ui.lbl.kindfood"))
    };
    /** Label language. Shipping and food labels are printed in this language. */
    private final JComboBox<String> labelLang = new JComboBox<>(new String[]{"Espa\u00f1ol", "\ud55c\uad6d\uc5b4",
            "English"});

    /**
     * Holds exactly one child at a time: the product view, shipForm or foodForm, swapped by
     * switchKind.
     */
    private final JPanel        views = new JPanel(new BorderLayout());
    private JComponent          productView;      // the select-a-product table page
    private LabelForms.ShipForm shipForm;
    private LabelForms.FoodForm foodForm;

    // KPIs.
    private final DuoUi.Kpi productsKpi = new DuoUi.Kpi(AppLocal.getIntString("ui.lp.kpiproducts"), "ListChecks", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    /**
     * The four cards are refreshed only by showSummary.
     */
    private final DuoUi.Kpi labelsKpi   = new DuoUi.Kpi(AppLocal.getIntString("ui.lp.kpilabels"), "Tag",  DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi sizeKpi     = new DuoUi.Kpi(AppLocal.getIntString("ui.lp.kpisize"), "Layers", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi printerKpi  = new DuoUi.Kpi(AppLocal.getIntString("label.lp.printer"), "Printer", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);

    // The one table on the page: tick products, type how many labels each needs.
    private final DuoUi.Table table = new DuoUi.Table(AppLocal.getIntString("ui.products.count"), "Package",
            AppLocal.getIntString("ui.products.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(AppLocal.getIntString("label.lp.name"), DuoUi.Kind.TWO_LINES, 280, true),
            new DuoUi.Column(AppLocal.getIntString("label.lp.code"), DuoUi.Kind.PILL, 150, true),
            new DuoUi.Column(AppLocal.getIntString("label.lp.category"), DuoUi.Kind.TEXT, 130, true),
            new DuoUi.Column(AppLocal.getIntString("label.lp.price"), DuoUi.Kind.MONEY_BLUE, 120, true),
            new DuoUi.Column(AppLocal.getIntString("label.lp.copies"), DuoUi.Kind.NUMBER, 90, true),
            new DuoUi.Column(AppLocal.getIntString("ui.actions"), DuoUi.Kind.ACTIONS, 130, false,
                    "Minus", "Plus", "Eye"));

    /**
     * All field initializers run before this body, including copiesAll, which is declared further
     * down but used here.
     */
    public LabelPrintPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // A long prototype value fixes the combo width, so long queue names do not resize the
        // settings row.
        printers.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        for (int i = 0; i < SIZES.length; i++) {
            // Entry text is "W × H mm" followed by a localized name looked up as label.lp.sz1 …
            // sz5 by position.
            sizes.addItem(SIZES[i][0] + " × " + SIZES[i][1] + " mm  ("
                    + AppLocal.getIntString("label.lp.sz" + (i + 1)) + ")");
        }
        // The Custom entry sits just past the presets, at index SIZES.length.
        sizes.addItem(AppLocal.getIntString("label.lp.sz6")); // CUSTOM

        // Picking a preset copies its width and height into the spinners. Picking Custom (index
        // SIZES.length) or a programmatic selection made while syncingSize is set leaves the
        // spinners alone.
        sizes.addActionListener(e -> {
            int w = sizes.getSelectedIndex();
            // The index check skips both Custom and -1, which is what an empty selection reports.
            if (!syncingSize && w >= 0 && w < SIZES.length) {
                widthMm.setValue(SIZES[w][0]);
                heightMm.setValue(SIZES[w][1]);
            }
        });
        // Type a size by hand and the box switches to Custom; the summary follows.
        javax.swing.event.ChangeListener follow = ev -> { syncSizeChoice(); showSummary(); };
        // Each spinner change re-matches the size list and refreshes the size KPI. Setting a
        // preset therefore fires this twice, once for width and once for height.
        widthMm.addChangeListener(follow);
        heightMm.addChangeListener(follow);
        printers.addActionListener(e -> showSummary());
        showPrice.setOpaque(false);

        JPanel settings = new JPanel(new GridLayout(1, 0, 14, 0));
        settings.setOpaque(false);
        settings.add(DuoUi.form(AppLocal.getIntString("label.lp.printer"), printers));
        settings.add(DuoUi.form(AppLocal.getIntString("ui.lp.size"), sizes));
        settings.add(DuoUi.form(AppLocal.getIntString("label.lp.width"), widthMm));
        settings.add(DuoUi.form(AppLocal.getIntString("label.lp.height"), heightMm));
        settings.add(DuoUi.form(AppLocal.getIntString("label.lp.dpi"), dpi));
        JPanel priceHolder = new JPanel(new BorderLayout());
        priceHolder.setOpaque(false);
        priceHolder.add(showPrice, BorderLayout.SOUTH);
        settings.add(priceHolder);
        JPanel settingsCard = DuoUi.section(AppLocal.getIntString("ui.lp.settings"), "Settings2", DuoTheme.PRIMARY, settings);

        // This preferred size is overwritten further down in the constructor, where the category
        // box gets 200 × 42.
        categories.setPreferredSize(new Dimension(180, 42));

        // ---- Search, category and paging ----
        categories.addActionListener(e -> { if (!loading) showRows(); });
        // Any edit to the search text refilters the rows on the spot.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        JButton refresh = DuoUi.iconButton("RefreshCw", AppLocal.getIntString("ui.refresh"));
        refresh.addActionListener(e -> load());

        JButton all = DuoUi.secondary(AppLocal.getIntString("ui.sel.all"), "ListChecks");
        JButton none = DuoUi.secondary(AppLocal.getIntString("ui.sel.none"), "X");
        all.addActionListener(e -> table.checkAll());
        none.addActionListener(e -> table.checkNone());

        copiesAll.setPreferredSize(new Dimension(80, 40));
        JButton apply = DuoUi.secondary(AppLocal.getIntString("label.lp.apply"), "Check");
        // The spinner value is clamped again to 1–999 inside setCopiesOfChecked.
        apply.addActionListener(e -> setCopiesOfChecked(((Number) copiesAll.getValue()).intValue()));
        JLabel copiesLabel = new JLabel(AppLocal.getIntString("label.lp.copiesall"));
        copiesLabel.setFont(DuoTheme.font(Font.PLAIN, 14f));
        JPanel selectRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        selectRow.setOpaque(false);
        selectRow.add(all);
        selectRow.add(none);
        selectRow.add(Box.createHorizontalStrut(12));
        selectRow.add(copiesLabel);
        selectRow.add(copiesAll);
        selectRow.add(apply);

        // ---- Table actions: –  +  copy count, eye preview of one label ----
        table.addCheckListener(this::showSummary);
        // col is the position of the pressed action (Minus, Plus, Eye), not a table column. For
        // example, Minus on a product at 1 copy asks for 0, which setCopies clamps back to 1.
        table.onAction((id, col) -> {
            Row r = find((String) id);
            if (r == null) return;
            if (col == 0)      {
                setCopies(r.id, copiesOf(r.id) - 1);
            }
            else if (col == 1) {
                setCopies(r.id, copiesOf(r.id) + 1);
            }
            else               {
                showPreview(r);
            }
        });

        // ---- Layout ----
        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[]{productsKpi, labelsKpi, sizeKpi, printerKpi}) {
            kpis.add(k);
        }
        // The page-size picker starts at 25 rows and passes later choices to the table.
        JComponent bar = DuoUi.filterBar(search, DuoUi.pageSizes(25, table::setPageSize), refresh);
        categories.setPreferredSize(new Dimension(200, 42));
        categories.setMaximumRowCount(20);
        categories.setToolTipText(AppLocal.getIntString("label.lp.category"));
        bar.add(categories, BorderLayout.WEST);
        // Built once and kept so switchKind can put it back after the shipping or food form has
        // been shown.
        productView = DuoUi.stack(18, kpis, bar, selectRow, table);

        // Both forms are built up front and only swapped in; they receive data in load and take
        // their settings from the config.
        shipForm = new LabelForms.ShipForm(app);
        foodForm = new LabelForms.FoodForm(app);
        views.setOpaque(false);
        views.add(productView, BorderLayout.CENTER);

        // The kind of label decides which form is shown in the middle.
        JPanel kinds = new JPanel(new GridLayout(1, 3, 8, 0));
        kinds.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        String[] icons = {"Tag", "Truck", "Utensils"};
        // k is copied to a final local so each button's listener captures its own kind index.
        for (int i = 0; i < kindButtons.length; i++) {
            JToggleButton b = kindButtons[i];
            final int k = i;
            b.setIcon(DuoIcons.get(icons[i], 18, DuoTheme.PRIMARY));
            b.setFont(DuoTheme.font(Font.BOLD, 14f));
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(170, 44));
            b.addActionListener(e -> switchKind(k));
            group.add(b);
            kinds.add(b);
        }

        labelLang.setPreferredSize(new Dimension(140, 44));
        JLabel langLabel = new JLabel(AppLocal.getIntString("ui.lbl.language"));
        langLabel.setFont(DuoTheme.font(Font.PLAIN, 14f));
        JPanel langBox = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        langBox.setOpaque(false);
        langBox.add(langLabel);
        langBox.add(labelLang);

        JPanel kindRow = new JPanel(new BorderLayout(14, 0));
        kindRow.setOpaque(false);
        kindRow.add(kinds, BorderLayout.WEST);
        kindRow.add(langBox, BorderLayout.EAST);
        JPanel kindCard = DuoUi.section(AppLocal.getIntString("ui.lbl.kind"), "Layers", DuoTheme.PRIMARY, kindRow);

        // Kind picker, settings card and the swapped view are stacked top to bottom.
        add(DuoUi.page(DuoUi.stack(18, kindCard, settingsCard, views)), BorderLayout.CENTER);
    }

    /** Switches kind: keeps the old size, shows the form, reads its own size. */
    private void switchKind(int k) {
        if (k == kind) {
            return;
        }
        AppConfig cfg = config();
        cfg.setProperty(CFG_WIDTH + KIND_SUFFIX[kind], String.valueOf(widthMm.getValue()));
        cfg.setProperty(CFG_HEIGHT + KIND_SUFFIX[kind], String.valueOf(heightMm.getValue()));
        kind = k;
        // Needed when the switch comes from code rather than a click (takePendingShip), so the
        // pressed button matches the shown form.
        kindButtons[k].setSelected(true);
        loadSize();
        views.removeAll();
        // Replacing the child needs revalidate and repaint for Swing to lay out and draw the new
        // form.
        views.add(k == 0 ? productView : (k == 1 ? shipForm : foodForm), BorderLayout.CENTER);
        views.revalidate();
        views.repaint();
        showSummary();
    }

    /**
     * Values that are missing or unparsable fall back to KIND_SIZE for the current kind. Setting
     * the spinners also fires their change listeners.
     */
    private void loadSize() {
        AppConfig cfg = config();
        widthMm.setValue(intOf(cfg.getProperty(CFG_WIDTH + KIND_SUFFIX[kind]), KIND_SIZE[kind][0]));
        heightMm.setValue(intOf(cfg.getProperty(CFG_HEIGHT + KIND_SUFFIX[kind]), KIND_SIZE[kind][1]));
        syncSizeChoice();
    }

    /** Label language by its constant value (printed on the label). */
    private String lang() {
        // Indexes LabelKinds.LANGUAGES by the combo's position, so the two lists must keep the
        // same order. An empty selection (-1) is treated as entry 0.
        return LabelKinds.LANGUAGES[Math.max(0, labelLang.getSelectedIndex())];
    }

    /** Keeps the size combo showing whatever the width/height boxes hold. */
    private void syncSizeChoice() {
        // Scans every preset; for example, 58 × 40 selects entry 1, while 55 × 40 matches none and
        // selects Custom.
        int w = ((Number) widthMm.getValue()).intValue();
        int h = ((Number) heightMm.getValue()).intValue();
        int pick = SIZES.length; // CUSTOM
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i][0] == w && SIZES[i][1] == h) {
                pick = i;
            }
        }
        // The flag is set around the selection so the size list's listener ignores this change
        // instead of copying a preset back into the spinners.
        syncingSize = true;
        sizes.setSelectedIndex(pick);
        syncingSize = false;
    }

    /**
     * Linear scan over every loaded product; returns null when the id is no longer loaded, for
     * example after a refresh removed it.
     */
    private Row find(String id) {
        for (Row r : rows) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    private int copiesOf(String id) {
        // A product never given a count prints one label.
        return copies.getOrDefault(id, 1);
    }

    private void setCopies(String id, int n) {
        // Counts are clamped to 1–999 (the same range as copiesAll). showRows then redraws the
        // copies column and the KPIs.
        copies.put(id, Math.max(1, Math.min(999, n)));
        showRows();
    }

    // copy count applied to every ticked product
    private final JSpinner copiesAll = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));

    /**
     * Ticked products that are filtered out of view still get the new count, as long as the table
     * still reports them as checked.
     */
    private void setCopiesOfChecked(int n) {
        List<Object> picked = table.getChecked();
        if (picked.isEmpty()) {
            warn(AppLocal.getIntString("message.lp.nonechecked"));
            return;
        }
        for (Object id : picked) {
            copies.put((String) id, Math.max(1, Math.min(999, n)));
        }
        showRows();
    }

    /** Fills the table from the search + category filter. */
    private void showRows() {
        // The query and every searched field are lower-cased with Locale.ROOT, so matching does
        // not depend on the default locale.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        // Index 0 ("all categories") or no selection gives an empty filter; any other entry must
        // equal a product's category exactly.
        String category = categories.getSelectedIndex() <= 0 ? "" : String.valueOf(categories.getSelectedItem());
        List<Object[]> shown = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Row r : rows) {
            // A row is kept when it passes the category filter and, if the query is non-empty, the
            // query appears in its code, name or category.
            if ((!category.isEmpty() && !category.equals(r.category))
                    || (!q.isEmpty() && !r.code.toLowerCase(Locale.ROOT).contains(q)
                    && !r.name.toLowerCase(Locale.ROOT).contains(q)
                    && !r.category.toLowerCase(Locale.ROOT).contains(q))) {
                continue;
            }
            // One cell per column: null for the check box, the name with its thumbnail, code,
            // category ("-" when empty), price, copies as a double for the NUMBER column, and an
            // empty actions cell.
            shown.add(new Object[]{null, new DuoUi.TwoLines(r.name, "", r.thumb), r.code,
                    r.category.isEmpty() ? "-" : r.category, r.price, (double) copiesOf(r.id), ""});
            // keys runs parallel to shown, so the table reports ticks and actions by product id
            // rather than by row position.
            keys.add(r.id);
        }
        table.setRows(shown, keys);
        showSummary();
    }

    /** KPIs: how many products are ticked, the total labels, size, printer. */
    private void showSummary() {
        // Counts every id the table reports as checked and adds up their copy counts; for example,
        // two ticked products at 3 and 2 copies show 2 products and 5 labels.
        int products = 0;
        int labels = 0;
        for (Object id : table.getChecked()) {
            products++;
            labels += copiesOf((String) id);
        }
        productsKpi.set(String.valueOf(products), "");
        labelsKpi.set(String.valueOf(labels), "");
        // Shows millimetres from the spinners and the dpi choice, not the rounded dot size.
        sizeKpi.set(widthMm.getValue() + " × " + heightMm.getValue() + " mm", dpi.getSelectedItem() + " dpi");
        Object printer = printers.getSelectedItem();
        printerKpi.set(printer == null ? "-" : String.valueOf(printer), "");
    }

    /**
     * Runs the queries in order: tax rates, category list, products with a picture flag, then only
     * the pictures that are missing. After that it trims the ticks, refills the table and passes
     * data to both forms, even when a query failed.
     */
    private void load() {
        rows.clear();
        try {
            Connection c = app.getSession().getConnection();
            Map<String, Double> rates = new HashMap<>();
            // Only top-level tax rows are read. When several share a category, putIfAbsent keeps
            // the first one the query returns.
            try (PreparedStatement ps = c.prepareStatement("SELECT CATEGORY, RATE FROM taxes WHERE PARENTID IS NULL");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rates.putIfAbsent(rs.getString(1), rs.getDouble(2));
                }
            }

            // The category filter is filled from the categories table, not only
            // from the categories of the loaded products. The current pick
            // survives a reload.
            Object chosen = categories.getSelectedItem();
            // Suppresses the category listener while removeAllItems and addItem fire their events.
            loading = true;
            categories.removeAllItems();
            categories.addItem(AppLocal.getIntString("ui.products.allcategories"));
            try (PreparedStatement ps = c.prepareStatement("SELECT NAME FROM categories ORDER BY NAME");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    categories.addItem(nz(rs.getString(1)));
                }
            }
            // The first entry added to an empty combo becomes selected. If the old pick no longer
            // exists, setSelectedItem leaves that "all categories" entry selected.
            if (chosen != null) {
                categories.setSelectedItem(chosen);
            }
            // The catch block also clears loading, so a failed query cannot leave the category
            // filter stuck.
            loading = false;

            // Thumbnails are big BLOBs; read just one flag per row, then fetch the
            // picture only for products not decoded yet.
            try (PreparedStatement ps = c.prepareStatement("SELECT p.ID, p.CODE, p.NAME, p.PRICESELL, p.TAXCAT, c.NAME, "
                    + "CASE WHEN p.IMAGE IS NULL THEN 0 ELSE 1 END FROM products p LEFT JOIN categories c ON c.ID = p.CATEGORY ORDER BY p.NAME");
                    ResultSet rs = ps.executeQuery()) {
                // Ids whose pictures must be fetched, collected here so that large images are read
                // one at a time after the main query.
                List<String> wantPicture = new ArrayList<>();
                while (rs.next()) {
                    Row r = new Row();
                    r.id = nz(rs.getString(1));
                    r.code = nz(rs.getString(2));
                    r.name = nz(rs.getString(3));
                    // Selling price plus tax: PRICESELL 10.00 with a rate of 0.21 gives 12.10. A
                    // tax category with no rate adds nothing.
                    r.price = rs.getDouble(4) * (1 + rates.getOrDefault(rs.getString(5), 0.0));
                    r.category = nz(rs.getString(6));
                    // Flag 1 with no cache entry queues a fetch, flag 0 drops any cached picture,
                    // and flag 1 with a cached entry reuses it. A cached null from a failed decode
                    // counts as present, so it is not fetched again.
                    if (rs.getInt(7) == 1 && !thumbs.containsKey(r.id)) {
                        wantPicture.add(r.id);
                    } else if (rs.getInt(7) == 0) {
                        thumbs.remove(r.id);
                    }
                    rows.add(r);
                }
                // Called while the products result set is still open, on the same connection.
                loadPictures(c, wantPicture);
            }
            // Rows get their thumbnails only after all fetches have finished, so new and cached
            // pictures are assigned the same way.
            for (Row r : rows) {
                r.thumb = thumbs.get(r.id);
            }
        } catch (SQLException e) {
            // rows may hold only part of the products here; the steps below still run with
            // whatever was read.
            loading = false;
            warn(String.valueOf(e.getMessage()));
        }
        List<String> ids = new ArrayList<>();
        for (Row r : rows) {
            ids.add(r.id);
        }
        // Drops ticks for products that no longer exist, so counts and printing never refer to
        // stale ids.
        table.retainChecked(ids);
        showRows();
        // Food-label product list: id, name, price with tax, and code.
        List<String[]> forFood = new ArrayList<>();
        for (Row r : rows) {
            forFood.add(new String[]{r.id, r.name,
                    Formats.CURRENCY.formatValue(r.price), r.code});
        }
        foodForm.load(forFood);
        // The shipping form is reloaded from the config on every refresh.
        shipForm.load(config());
    }

    /** Reads the pictures a refresh actually needs, one small query each. */
    private void loadPictures(Connection c, List<String> ids) {
        // One query per id; a failed query or decode stores null, so that id is not fetched again
        // on the next refresh.
        for (String id : ids) {
            try (PreparedStatement ps = c.prepareStatement("SELECT IMAGE FROM products WHERE ID = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        byte[] bytes = rs.getBytes(1);
                        // ImageIO.read returns null for bytes in a format it cannot read; that too
                        // is cached as "no picture".
                        BufferedImage img = bytes == null ? null
                                : ImageIO.read(new ByteArrayInputStream(bytes));
                        thumbs.put(id, img == null ? null
                                : DuoProductsPanel.thumbnail(img, 80));
                    }
                }
            } catch (SQLException | IOException e) {
                thumbs.put(id, null);
            }
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private AppConfig config() {
        // Uses the view's properties when they are an AppConfig, otherwise the shared AppConfig
        // instance.
        return app.getProperties() instanceof AppConfig ? (AppConfig) app.getProperties() : AppConfig.getInstance();
    }

    /**
     * loadSize runs first so the spinners show the current kind's saved size before the printer
     * list is rebuilt.
     */
    private void loadSettings() {
        AppConfig cfg = config();
        loadSize();
        // Saved dpi, otherwise 203 dpi.
        dpi.setSelectedItem(intOf(cfg.getProperty(CFG_DPI), 203));
        // The saved language is matched by the same LANGUAGES values that lang() writes; with no
        // match the combo keeps its selection.
        String l = cfg.getProperty("label.lang");
        for (int i = 0; i < LabelKinds.LANGUAGES.length; i++) {
            if (LabelKinds.LANGUAGES[i].equals(l)) {
                labelLang.setSelectedIndex(i);
            }
        }
        // Price printing is on unless the setting is exactly "false", so a missing key means on.
        showPrice.setSelected(!"false".equals(cfg.getProperty(CFG_PRICE)));

        // List every print queue and point the combo at what the user chose
        // before (else a Zebra queue if one exists, else the queue in slot zero).
        printers.removeAllItems();
        // Null flavor and attributes return every print service the system knows.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        String wanted = cfg.getProperty(CFG_PRINTER);
        String zebra = null;
        for (PrintService s : services) {
            printers.addItem(s.getName());
            String lower = s.getName().toLowerCase();
            // The first queue whose lower-cased name contains one of these label-printer
            // substrings becomes the default.
            if (zebra == null && (lower.contains("zdesigner") || lower.contains("zebra") || lower.contains("zpl"))) {
                zebra = s.getName();
            }
        }
        // A saved name wins even if that queue is gone; setSelectedItem then finds no match and
        // the first listed queue stays selected.
        if (wanted != null && !wanted.isEmpty()) {
            printers.setSelectedItem(wanted);
        } else if (zebra != null) {
            printers.setSelectedItem(zebra);
        }
    }

    /**
     * Only the current kind's size is written here; other kinds' sizes were stored when switchKind
     * left them.
     */
    private void saveSettings() {
        AppConfig cfg = config();
        cfg.setProperty(CFG_WIDTH + KIND_SUFFIX[kind], String.valueOf(widthMm.getValue()));
        cfg.setProperty(CFG_HEIGHT + KIND_SUFFIX[kind], String.valueOf(heightMm.getValue()));
        cfg.setProperty("label.lang", lang());
        shipForm.save(cfg);
        cfg.setProperty(CFG_DPI, String.valueOf(dpi.getSelectedItem()));
        cfg.setProperty(CFG_PRICE, String.valueOf(showPrice.isSelected()));
        // With no queues listed, the previously saved printer name is kept.
        if (printers.getSelectedItem() != null) {
            cfg.setProperty(CFG_PRINTER, String.valueOf(printers.getSelectedItem()));
        }
        // An IOException is swallowed, so the values stay in memory but are not on disk.
        try {
            cfg.save();
        } catch (IOException e) {
            // Settings that fail to save are ignored.
        }
    }

    /**
     * Null becomes "" and fails to parse. " 80 " parses as 80 after trimming; "80mm" returns the
     * fallback.
     */
    private static int intOf(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Current width in printer dots at the selected dpi, via LabelZpl.dots.
     */
    private int dotsWide() {
        return LabelZpl.dots(((Number) widthMm.getValue()).doubleValue(), (Integer) dpi.getSelectedItem());
    }

    private int dotsHigh() {
        return LabelZpl.dots(((Number) heightMm.getValue()).doubleValue(), (Integer) dpi.getSelectedItem());
    }

    /**
     * Only loaded rows are considered, so checked ids with no matching row are skipped. The
     * LinkedHashMap keeps name order.
     */
    private Map<Row, Integer> checked() {
        java.util.Set<Object> picked = new java.util.HashSet<>(table.getChecked());
        Map<Row, Integer> out = new LinkedHashMap<>();
        for (Row r : rows) {
            if (picked.contains(r.id)) {
                out.put(r, copiesOf(r.id));
            }
        }
        return out;
    }

    /** Renders the label for one product at the current size. */
    private BufferedImage render(Row r) {
        return LabelZpl.render(dotsWide(), dotsHigh(), r.name,
                showPrice.isSelected() ? Formats.CURRENCY.formatValue(r.price) : null, r.code);
    }

    /**
     * The labels for the kind being printed, as {bitmap, copies, title} jobs.
     * Missing input warns and returns null.
     */
    private List<Object[]> jobs() {
        List<Object[]> out = new ArrayList<>();
        if (kind == 0) {
            Map<Row, Integer> picked = checked();
            if (picked.isEmpty()) {
                warn(AppLocal.getIntString("message.lp.nonechecked"));
                return null;
            }
            for (Map.Entry<Row, Integer> e : picked.entrySet()) {
                // One job per product, whose copy count ^PQ repeats on the printer.
                out.add(new Object[]{render(e.getKey()), e.getValue(), e.getKey().name});
            }
        } else if (kind == 1) {
            // An empty problem() text means the form is valid; any other text is shown as the
            // warning.
            if (!shipForm.problem().isEmpty()) {
                warn(shipForm.problem());
                return null;
            }
            int boxes = shipForm.boxes();
            LabelKinds.Ship data = shipForm.data();
            // Each box gets its own bitmap with one copy, numbered i of boxes; 3 boxes give jobs
            // titled "… 1/3", "… 2/3", "… 3/3".
            for (int i = 1; i <= boxes; i++) {              // N pieces of the same shipment
                out.add(new Object[]{
                    LabelKinds.ship(dotsWide(), dotsHigh(), data, lang(), i, boxes),
                    1, data.toName + " " + i + "/" + boxes});
            }
        } else {
            if (!foodForm.problem().isEmpty()) {
                warn(foodForm.problem());
                return null;
            }
            LabelKinds.Food data = foodForm.data();
            // A single job whose count comes from the food form's own copies field.
            out.add(new Object[]{LabelKinds.food(dotsWide(), dotsHigh(), data, lang()),
                foodForm.copies(), data.name});
        }
        return out;
    }

    /** All jobs as one ZPL stream. */
    private static String zplOf(List<Object[]> jobs) {
        StringBuilder zpl = new StringBuilder();
        for (Object[] j : jobs) {
            zpl.append(LabelZpl.zpl((BufferedImage) j[0], (Integer) j[1]));
        }
        return zpl.toString();
    }

    /**
     * Total labels across jobs, e.g. jobs of 2 and 3 copies count 5.
     */
    private static int count(List<Object[]> jobs) {
        int n = 0;
        for (Object[] j : jobs) {
            n += (Integer) j[1];
        }
        return n;
    }

    // ---- Preview and printing ---------------------------------------------

    private void showPreview() {
        List<Object[]> jobs = jobs();
        if (jobs == null) {
            return;
        }
        showPreview((BufferedImage) jobs.get(0)[0], (String) jobs.get(0)[2], count(jobs));
    }

    private void showPreview(Row r) {
        showPreview(render(r), r.name, copiesOf(r.id));
    }

    private void showPreview(BufferedImage image, String name, int labels) {
        // Scale to the screen so the label is large enough to read but never taller than the dialog.
        double k = Math.min(Math.max(1, Math.min(3.0, 420.0 / Math.max(image.getWidth(), image.getHeight()))),
                640.0 / image.getHeight());
        // At exactly 1 the bitmap is shown unscaled; both scaled sides are kept at least 1 px.
        Image shown = k == 1 ? image
                : image.getScaledInstance(Math.max(1, (int) (image.getWidth() * k)),
                        Math.max(1, (int) (image.getHeight() * k)), Image.SCALE_SMOOTH);
        JLabel picture = new JLabel(new ImageIcon(shown));
        picture.setBorder(BorderFactory.createLineBorder(new Color(0xCBD5E1)));
        JPanel holder = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        holder.setOpaque(false);
        holder.add(picture);

        JLabel info = new JLabel(widthMm.getValue() + " × " + heightMm.getValue() + " mm · "
                + dpi.getSelectedItem() + " dpi · "
                + MessageFormat.format(AppLocal.getIntString("ui.lp.labelsof"), labels),
                SwingConstants.CENTER);
        info.setForeground(DuoTheme.MUTED);

        JPanel body = new JPanel(new BorderLayout(0, 8));
        body.setOpaque(false);
        body.add(holder, BorderLayout.CENTER);
        body.add(info, BorderLayout.SOUTH);

        // as wide as the label with the dialog's margins, at least 560
        DuoUi.Dialog d = new DuoUi.Dialog(this, AppLocal.getIntString("label.lp.preview") + " - " + name, body,
                Math.max(560, body.getPreferredSize().width + 60));
        d.addCancel(AppLocal.getIntString("ui.close"));
        d.open();
    }

    /**
     * The order matters: jobs are built and checked first, then the queue is looked up. Settings
     * are saved only after a queue is found, and the print log gets an entry for every outcome.
     */
    private void printLabels() {
        List<Object[]> jobs = jobs();
        if (jobs == null) {
            return;
        }
        String name = printers.getSelectedItem() == null ? null : String.valueOf(printers.getSelectedItem());
        PrintService service = null;
        // The queue list is read fresh here; if several have the same name, the last match is
        // used.
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (s.getName().equals(name)) {
                service = s;
            }
        }
        // No matching queue, including a null name when the list was empty: the attempt is logged
        // as failed and nothing is saved or sent.
        if (service == null) {
            recordJobs(jobs, name, false, AppLocal.getIntString("message.lp.noprinter"));
            warn(AppLocal.getIntString("message.lp.noprinter"));
            return;
        }

        saveSettings();
        if (kind == 2 && foodForm.productChosen()) {
            // Only the food kind saves its form, and only when a product is chosen in it.
            foodForm.saveForProduct();              // remember the food form for the printed product
        }
        try {
            // The copy count is left to the printer (^PQ), so a big batch
            // is one small stream, not n bitmaps.
            byte[] data = zplOf(jobs).getBytes(StandardCharsets.US_ASCII);
            DocPrintJob job = service.createPrintJob();
            // The bytes are sent with the AUTOSENSE flavor and no attributes; the print service
            // decides how to treat the data.
            job.print(new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
            recordJobs(jobs, name, true, "");
            JOptionPane.showMessageDialog(this,
                    AppLocal.getIntString("message.lp.sent", String.valueOf(count(jobs)), name), getTitle(),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            recordJobs(jobs, name, false, String.valueOf(e.getMessage()));
            warn(AppLocal.getIntString("message.lp.failed", String.valueOf(e.getMessage())));
        }
    }

    /** Records the jobs in the print log as one entry. */
    private void recordJobs(List<Object[]> jobs, String printer, boolean ok, String message) {
        String what = kind == 1 ? "shipping" : kind == 2 ? "food" : "label";
        List<String> names = new ArrayList<>();
        for (Object[] j : jobs) {
            if (names.size() < 5) {
                names.add((String) j[2]);
            }
        }
        String title = String.join(", ", names) + (jobs.size() > 5 ? " … (" + jobs.size() + ")" : "");
        DuoPrintLog.record(what, title, printer, count(jobs), ok, message);
    }

    /** Saves the ZPL to a file: print it later from any ZPL-aware tool. */
    private void saveZpl() {
        List<Object[]> jobs = jobs();
        if (jobs == null) {
            return;
        }
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        // The suggested file name depends on the kind, e.g. shipping.zpl for kind 1.
        chooser.setSelectedFile(new java.io.File(
                new String[]{"labels", "shipping", "food"}[kind] + ".zpl"));
        if (chooser.showSaveDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            java.nio.file.Files.write(chooser.getSelectedFile().toPath(),
                    zplOf(jobs).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            warn(String.valueOf(e.getMessage()));
        }
    }

    /**
     * All warnings use the page title as the dialog title.
     */
    private void warn(String text) {
        JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * ZPL label engine.
     *
     * Text is drawn into a bitmap with the system's text engine and printed
     * as a ZPL graphic (^GF). Bitmaps are packed MSB-first, one bit per dot,
     * 1 = black, as the ZPL ^GF command expects.
     */
    static final class LabelZpl {

        private LabelZpl() {
        }

        /** mm to printer dots, rounded to whole bytes (ZPL rows are byte-aligned). */
        static int dots(double mm, int dpi) {
            // 50 mm at 203 dpi is round(399.6) = 400 dots, already a multiple of 8. 100 mm gives
            // 799, which rounds up to 800. The result is never below 8.
            int d = (int) Math.round(mm * dpi / 25.4);
            return Math.max(8, ((d + 7) / 8) * 8);
        }

        /** Paints one label: the code, the name (wrapped), an optional price, and
         *  the code as a barcode below. Size-adaptive so it works for every label size. */
        static BufferedImage render(int w, int h, String name, String price, String code) {
            // An RGB image filled white; zpl() later turns dark pixels into black dots.
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.setColor(Color.BLACK);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            // Margin is w/40 but at least 4; a 400-dot label gets 10 and an inner width of 380.
            int margin = Math.max(4, w / 40);
            int inner = w - 2 * margin;
            boolean hasCode = code != null && !code.trim().isEmpty();
            int y = margin;
            int bottom = h - margin;

            // The product code over the name.
            if (hasCode) {
                String codeText = code.trim();
                // Code text size is the smaller of 9% of the height and w/16, but at least 10; for
                // 400 × 240 that is min(21, 25) = 21.
                Font cf = fit(g, codeText, inner,
                        Math.max(10, Math.min((int) (h * 0.09), w / 16)), Font.PLAIN);
                g.setFont(cf);
                FontMetrics cm = g.getFontMetrics();
                g.drawString(codeText, margin, y + cm.getAscent());
                // Moves below the code line with a small gap of h/80, at least 1.
                y += cm.getHeight() + Math.max(1, h / 80);
            }

            // Name: bold, wrapped to whatever is left of the top band.
            int nameHeight = (int) (h * (price != null ? 0.27 : 0.34));
            // The name wraps to at most 2 lines, starting from a size of at most w/11 (36 for a
            // 400-dot label).
            y = drawWrapped(g, nz(name), margin, y, inner, nameHeight, 2, Font.BOLD, Math.max(10, w / 11));
            y += Math.max(2, h / 60);

            // Price: one large centered line, only when a price is given.
            if (price != null) {
                // Price band height is the smaller of 24% of h and w/7 (at least 12); 400 × 240
                // gives min(57, 57) = 57.
                int priceHeight = Math.min((int) (h * 0.24), Math.max(12, w / 7));
                Font f = fit(g, price, inner, priceHeight, Font.BOLD);
                g.setFont(f);
                FontMetrics fm = g.getFontMetrics();
                // Centered in the inner width; a price wider than the band gives a negative offset
                // and starts left of the margin.
                g.drawString(price, margin + (inner - fm.stringWidth(price)) / 2, y + fm.getAscent());
                y += fm.getHeight() + Math.max(2, h / 60);
            }

            // Code: a barcode in the band between here and the number, with
            // the number itself centered below it.
            if (hasCode) {
                String text = code.trim();
                // Number height is min(10% of h, w/14), at least 10; for 400 × 240 that is 24.
                int numberHeight = Math.max(10, Math.min((int) (h * 0.10), w / 14));
                Font nf = fit(g, text, inner, numberHeight, Font.PLAIN);
                g.setFont(nf);
                FontMetrics nm = g.getFontMetrics();
                // Bars take the space left above the number line less a 2-dot gap, capped at 30%
                // of the larger of h and w (120 for 400 × 240).
                int barsHeight = Math.min(bottom - nm.getHeight() - y - 2,
                        Math.max(h * 3 / 10, w * 3 / 10));
                // Below 12 dots the barcode is skipped and the number is drawn on the bottom
                // margin instead.
                if (barsHeight >= 12) {
                    drawBars(g, text, margin, y, inner, barsHeight);
                }
                int numberY = barsHeight >= 12 ? y + barsHeight + 2 + nm.getAscent()
                        : bottom - nm.getDescent();
                g.drawString(text, margin + (inner - nm.stringWidth(text)) / 2, numberY);
            }
            // The graphics context is released before the image is returned.
            g.dispose();
            return image;
        }

        private static String nz(String s) {
            return s == null ? "" : s;
        }

        /** Largest SansSerif size (<= limit) at which the text fits both the
         *  band width and the band height. */
        private static Font fit(Graphics2D g, String text, int width, int height, int style) {
            // Tries sizes from the band height down to 8. Font height may exceed the band by 25%,
            // since getHeight includes leading and descent. If no size fits, 8 is returned even if
            // the text overflows.
            for (int size = Math.max(8, height); size > 7; size--) {
                Font f = IndicText.forText(text, new Font(Font.SANS_SERIF, style, size));
                FontMetrics fm = g.getFontMetrics(f);
                if (fm.stringWidth(text) <= width && fm.getHeight() <= height * 1.25) {
                    return f;
                }
            }
            return IndicText.forText(text, new Font(Font.SANS_SERIF, style, 8));
        }

        /** Draws word-wrapped text into the band and returns the y after the
         *  last line. Shrinks the font until the wrap fits the band. */
        private static int drawWrapped(Graphics2D g, String text, int x, int y, int width,
                int height, int maxLines, int style, int maxSize) {
            Font chosen = null;
            List<String> lines = null;
            // Starts at half the band height plus 4, capped at maxSize and at least 9. A size is
            // accepted only if the wrap needs no more than maxLines and all lines fit the band
            // height.
            for (int size = Math.max(9, Math.min(maxSize, height / 2 + 4)); size > 7; size--) {
                Font f = IndicText.forText(text, new Font(Font.SANS_SERIF, style, size));
                FontMetrics fm = g.getFontMetrics(f);
                List<String> l = wrap(text, fm, width);
                if (l.size() <= maxLines && l.size() * fm.getHeight() <= height) {
                    chosen = f;
                    lines = l;
                    break;
                }
            }
            // When no size fits, size 8 is used and extra lines are dropped, so the text may be
            // cut and may still overflow the band height.
            if (chosen == null) {
                chosen = IndicText.forText(text, new Font(Font.SANS_SERIF, style, 8));
                lines = wrap(text, g.getFontMetrics(chosen), width);
                while (lines.size() > maxLines) {
                    lines.remove(lines.size() - 1);
                }
            }
            g.setFont(chosen);
            FontMetrics fm = g.getFontMetrics();
            // Each line is placed on its own baseline, so y advances by one line height per line.
            for (String line : lines) {
                g.drawString(line, x, y + fm.getAscent());
                y += fm.getHeight();
            }
            return y;
        }

        /**
         * Greedy word wrap. An empty or blank text splits into one empty word that fits, so no
         * lines are returned and nothing is drawn.
         */
        private static List<String> wrap(String text, FontMetrics fm, int width) {
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            for (String word : text.trim().split("\\s+")) {
                String tryLine = line.length() == 0 ? word : line + " " + word;
                if (fm.stringWidth(tryLine) <= width) {
                    line = new StringBuilder(tryLine);
                } else {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line = new StringBuilder();
                    }
                    // A word too wide for the band is split character by character, but only where
                    // IndicText.canCut allows a break before the next character.
                    for (char c : word.toCharArray()) { // hard-break a word wider than the band
                        if (line.length() > 0 && IndicText.canCut(line.toString() + c, line.length())
                                && fm.stringWidth(line.toString() + c) > width) {
                            lines.add(line.toString());
                            line = new StringBuilder();
                        }
                        line.append(c);
                    }
                }
            }
            if (line.length() > 0) {
                lines.add(line.toString());
            }
            return lines;
        }

        /**
         * A 13-digit code is tried as EAN-13 and anything else as Code 128; any encoding failure
         * falls through to the retry below.
         */
        private static void drawBars(Graphics2D g, String code, int x, int y, int width, int height) {
            com.google.zxing.common.BitMatrix bits;
            try {
                if (code.matches("\\d{13}")) {
                    bits = new com.google.zxing.oned.EAN13Writer()
                            .encode(code, com.google.zxing.BarcodeFormat.EAN_13, 0, 0);
                } else {
                    bits = new com.google.zxing.oned.Code128Writer()
                            .encode(code, com.google.zxing.BarcodeFormat.CODE_128, 0, 0);
                }
            } catch (Exception e) {
                try {
                    // Characters Code 128 cannot encode: print them as ? but still give a barcode.
                    bits = new com.google.zxing.oned.Code128Writer()
                            .encode(code.replaceAll("[^\\x20-\\x7E]", "?"),
                                    com.google.zxing.BarcodeFormat.CODE_128, 0, 0);
                } catch (Exception e2) {
                    return; // a bad value must not break the label
                }
            }
            // Scales the narrowest bar to a whole number of dots and centres it. 380 dots for a
            // 100-column code gives 3 dots per module, 300 in total, and a 40-dot left offset.
            // When the code needs more columns than the band, module stays 1 and left sits at x.
            int module = Math.max(1, width / bits.getWidth());
            int total = bits.getWidth() * module;
            int left = x + Math.max(0, (width - total) / 2);
            g.setColor(Color.BLACK);
            for (int i = 0; i < bits.getWidth(); i++) {
                // Reads only row 0 of the matrix and draws each dark column as a bar of the full
                // band height.
                if (bits.get(i, 0)) {
                    g.fillRect(left + i * module, y, module, height);
                }
            }
        }

        /**
         * A ZPL job reproducing the bitmap on a thermal label printer, with
         * the copy count as ^PQ.
         */
        static String zpl(BufferedImage image, int copies) {
            // w/8 drops any remainder, which is why dots() rounds widths to multiples of 8.
            int w = image.getWidth();
            int h = image.getHeight();
            int rowBytes = w / 8;
            StringBuilder hex = new StringBuilder(rowBytes * h * 2);
            for (int y = 0; y < h; y++) {
                for (int bx = 0; bx < rowBytes; bx++) {
                    int bit = 0;
                    for (int b = 0; b < 8; b++) {
                        int rgb = image.getRGB(bx * 8 + b, y);
                        // Weighted brightness, 30/59/11 percent of red, green and blue. White
                        // gives 255 and prints nothing; mid-grey (128,128,128) gives 128, under
                        // 140, and prints black.
                        int lum = (((rgb >> 16) & 255) * 30 + ((rgb >> 8) & 255) * 59 + (rgb & 255) * 11) / 100;
                        bit = (bit << 1) | (lum < 140 ? 1 : 0); // 1 = black
                    }
                    // Each byte becomes two uppercase hex digits, so the data string is twice the
                    // byte count long.
                    hex.append(String.format("%02X", bit));
                }
            }
            int total = rowBytes * h;
            // ^GFA takes the total bytes twice (binary and field counts) and then bytes per row.
            // For 400 × 240 that is 50 bytes per row and 12000 bytes, written as 24000 hex
            // characters. ^PW and ^LL set the label size in dots, and ^PQ is at least 1.
            return "^XA^PW" + w + "^LL" + h + "^LH0,0^FO0,0^GFA," + total + "," + total + ","
                    + rowBytes + "," + hex + "^FS^PQ" + Math.max(1, copies) + "^XZ\r\n";
        }
    }

    // ---- DuoPage plumbing --------------------------------------------------

    /** A shipping job asked for from another panel, waiting for this page to open. */
    private static LabelKinds.Ship pendingShip;
    /**
     * The last instance activated, used by openShipping to reach a page that is already on screen.
     */
    private static LabelPrintPanel shownPage;

    @Override
    public String getTitle() {
        return AppLocal.getIntString("label.lp.title");
    }

    @Override
    public String getSubtitle() {
        return AppLocal.getIntString("ui.lp.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        // New buttons are built on each call; all three act on the kind shown when pressed.
        JButton preview = DuoUi.secondary(AppLocal.getIntString("label.lp.preview"), "Eye");
        preview.addActionListener(e -> showPreview());
        JButton saveZpl = DuoUi.secondary(AppLocal.getIntString("label.lp.savezpl"), "Download");
        saveZpl.addActionListener(e -> saveZpl());
        JButton print = DuoUi.primary(AppLocal.getIntString("label.lp.print"), "Printer");
        print.addActionListener(e -> printLabels());
        return new JComponent[]{preview, saveZpl, print};
    }

    @Override
    public String[] getHelp() {
        return new String[]{AppLocal.getIntString("ui.help.lp.1"), AppLocal.getIntString("ui.help.lp.2")};
    }

    /**
     * Settings load before products so the size and printer are in place first. shownPage is set
     * before the pending shipment is taken.
     */
    @Override
    public void activate() throws BasicException {
        loadSettings();          // labels must appear at the configured size
        load();
        shownPage = this;
        takePendingShip();       // a shipment asked for from another panel
    }

    /** Opens Labels with a shipping job ready. */
    public static void openShipping(AppView app, LabelKinds.Ship to) {
        pendingShip = to;
        app.getAppUserView().showTask("com.brivaro.pos.inventory.LabelPrintPanel");
        if (shownPage != null && shownPage.isShowing()) {
            SwingUtilities.invokeLater(shownPage::takePendingShip);
        }
    }

    /**
     * Switches to the shipping kind, which saves the previous kind's size, then fills the
     * recipient from the pending job.
     */
    private void takePendingShip() {
        LabelKinds.Ship to = pendingShip;
        if (to == null) {
            return;
        }
        pendingShip = null;
        switchKind(1);
        shipForm.fillTo(to);
        showSummary();
    }

    /**
     * Saves the settings and always allows leaving the page.
     */
    @Override
    public boolean deactivate() {
        saveSettings();
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
