/*
 * Manages the product catalogue on one page. reload reads every product with its tax rate, local
 * stock and listing state into rows and refills the category filter. showRows filters that cache
 * in memory by category and search text, and hands the table display values keyed by product id.
 * The table's three actions lead to edit, stock and delete; each reads fresh data, writes through
 * DuoDb and reloads. Sizes and colours are stored as attribute values and set instances whose ids
 * derive from the product id, so setId, sizeId and colorId tie edit, stock and delete together.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.data.loader.ImageUtils;
import com.brivaro.pos.food.FoodPanel;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.inventory.MovementReason;
import com.brivaro.pos.inventory.OptionsPanel;
import com.brivaro.pos.ticket.ProductOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

/**
 * Products: list and search the products by category; add, edit and delete
 * them (name, reference, barcode, prices, category, tax category, supplier,
 * service flag, picture, with the options, sizes/colours and food tabs); and
 * move their stock with a reason.
 */
@Slf4j
public class DuoProductsPanel extends JPanel implements JPanelView, DuoPage {

    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.products.search"));
    private final JComboBox<String[]> category = new JComboBox<>();
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.products.count"), "Package",
            DuoUi.t("ui.products.none"),
            new DuoUi.Column(DuoUi.t("ui.products.name"), DuoUi.Kind.TWO_LINES, 260, true),
            new DuoUi.Column(DuoUi.t("ui.products.category"), DuoUi.Kind.TEXT, 150, true),
            new DuoUi.Column(DuoUi.t("ui.products.price"), DuoUi.Kind.MONEY, 110, true),
            new DuoUi.Column(DuoUi.t("ui.stock"), DuoUi.Kind.NUMBER, 90, true),
            new DuoUi.Column(DuoUi.t("ui.products.onsale"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 120, false,
                    "SquarePen", "Boxes", "Trash2"));
    /** {ID, REFERENCE, CODE, NAME, CATEGORY, category name, PRICESELL, rate, stock, on sale, service, picture}. */
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * True while reload refills the category box, so the box's action listener does not refilter
     * for every item added.
     */
    private boolean filling;

    public DuoProductsPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);
        // Each change to the search text refilters the cached rows; no query runs.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        category.setPreferredSize(new Dimension(200, 42));
        category.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> l, Object v,
                    int i, boolean s, boolean f) {
                // Items are {id, name} pairs and only the name is shown. The other boxes in this
                // class reuse this renderer.
                return super.getListCellRendererComponent(l, v instanceof String[] ? ((String[]) v)[1] : v, i, s, f);
            }
        });
        category.addActionListener(e -> {
            if (!filling) {
                showRows();
            }
        });
        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());
        // key is the product id that showRows passed with the row. action is the icon's index in
        // the actions column: 0 edit, 1 stock, 2 delete. A row no longer in the cache is ignored.
        table.onAction((key, action) -> {
            Object[] r = find((String) key);
            if (r == null) {
                return;
            }
            if (action == 0) {
                edit(r);
            } else if (action == 1) {
                stock(r);
            } else {
                delete(r);
            }
        });
        add(DuoUi.page(DuoUi.stack(18,
                DuoUi.filterBar(search, category, DuoUi.pageSizes(25, table::setPageSize), refresh),
                table)), BorderLayout.CENTER);
    }

    // ---------------------------------------------------------------- static helpers

    /** A number typed by the user: grouping commas are ignored; null for blank or bad text. */
    public static Double parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Commas are dropped before parsing, so "1,234.50" gives 1234.5 and "12,5" gives 125.
            return Double.valueOf(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Moves stock of a product (or of one of its size/colour instances) at the till's
     * location: a stock diary row with the reason, and the change of the current stock.
     */
    public static void moveStock(AppView app, String productId, String attrSetInstanceId,
            double units, int reason, double price) throws SQLException {
        String user = null;
        try {
            // A failing user lookup leaves the user null instead of stopping the move.
            user = app.getAppUserView().getUser().getName();
        } catch (RuntimeException e) {
            // no one signed in: the move has no user
        }
        // The diary row gets a new random id, the current time, the reason's key and the till's
        // location. The units are signed by the caller.
        try {
            ((DataLogicSales) app.getBean(DataLogicSales.class.getName())).getStockDiaryInsert().exec(
                    UUID.randomUUID().toString(), new Date(), reason, app.getInventoryLocation(),
                    productId, attrSetInstanceId, units, price, user, null, null);
        } catch (BasicException e) {
            // Turned into an SQLException so callers handle one exception type, as with DuoDb.
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** The id of the product's own size/colour set (attributesetinstance.ATTRIBUTESET_ID). */
    public static String setId(String productId) {
        // These derived ids tie the rows to the product: product "p1" has set "p1.set", size
        // attribute "p1.size" and colour attribute "p1.color".
        return productId + ".set";
    }

    /** The id of the product's size attribute (attributevalue.ATTRIBUTE_ID). */
    public static String sizeId(String productId) {
        return productId + ".size";
    }

    /** The id of the product's colour attribute (attributevalue.ATTRIBUTE_ID). */
    public static String colorId(String productId) {
        return productId + ".color";
    }

    /** A list row with a title, a muted subtitle and edit and delete buttons. */
    public static JComponent listRow(String title, String subtitle, Runnable onEdit, Runnable onDelete) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setBackground(Color.WHITE);
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DuoTheme.LINE),
                BorderFactory.createEmptyBorder(8, 10, 8, 6)));
        JLabel top = new JLabel(title);
        top.setFont(DuoTheme.font(Font.BOLD, 14));
        top.setForeground(DuoTheme.TEXT);
        JLabel bottom = new JLabel(subtitle == null ? "" : subtitle);
        bottom.setFont(DuoTheme.font(Font.PLAIN, 12));
        bottom.setForeground(DuoTheme.MUTED);
        JPanel texts = new JPanel(new GridLayout(0, 1));
        texts.setOpaque(false);
        texts.add(top);
        texts.add(bottom);
        JButton edit = DuoUi.iconButton("SquarePen", DuoUi.t("ui.edit"));
        edit.addActionListener(e -> onEdit.run());
        JButton delete = DuoUi.iconButton("Trash2", DuoUi.t("ui.delete"));
        delete.addActionListener(e -> onDelete.run());
        JPanel actions = new JPanel(new GridLayout(1, 2, 4, 0));
        actions.setOpaque(false);
        actions.add(edit);
        actions.add(delete);
        row.add(texts, BorderLayout.CENTER);
        row.add(actions, BorderLayout.EAST);
        row.setAlignmentX(LEFT_ALIGNMENT);
        // Capping the maximum height at the preferred one keeps a BoxLayout column from stretching
        // the row.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    /** The picture scaled to fit a square of the given size, centred on white. */
    public static Image thumbnail(BufferedImage img, int size) {
        // The smaller ratio keeps the whole picture inside the square: 800 by 400 into 94 gives
        // scale 0.1175, so the picture is drawn 94 by 47, starting 23 pixels down.
        double scale = Math.min((double) size / img.getWidth(), (double) size / img.getHeight());
        // At least one pixel each way, so a very thin picture still draws.
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(img, (size - w) / 2, (size - h) / 2, w, h, null);
        g.dispose();
        return out;
    }

    /** The products.ATTRIBUTES value (bytes or a Blob) read as properties; empty when none. */
    public static Properties properties(Object attributes) {
        byte[] bytes = bytes(attributes);
        // A null result from the reader gives empty Properties, as missing bytes do, so callers
        // can always read and set keys.
        Properties p = bytes == null ? null : ImageUtils.readProperties(bytes);
        return p == null ? new Properties() : p;
    }

    private static byte[] bytes(Object v) {
        try {
            // A Blob is read whole from position 1. A read error gives null, like a value of any
            // other type.
            return v instanceof byte[] ? (byte[]) v
                    : v instanceof Blob ? ((Blob) v).getBytes(1, (int) ((Blob) v).length()) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    private static byte[] xml(Properties p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This XML form is what edit writes back to the ATTRIBUTES column.
        p.storeToXML(out, null, "UTF-8");
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- list

    private void reload() {
        // The cache is cleared first, so if the query fails the page shows an empty list rather
        // than stale rows.
        rows.clear();
        try {
            // The columns match the rows field. The rate is the highest top-level rate of the tax
            // category, the stock is summed over all instances at the till's location, and "on
            // sale" is the count of products_cat rows. Products in DuoLoyalty.CATEGORY are left
            // out.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT p.ID, p.REFERENCE, p.CODE, p.NAME, p.CATEGORY, c.NAME, p.PRICESELL, "
                            + "(SELECT MAX(t.RATE) FROM taxes t WHERE t.CATEGORY = p.TAXCAT AND t.PARENTID IS NULL), "
                            + "(SELECT SUM(s.UNITS) FROM stockcurrent s WHERE s.PRODUCT = p.ID AND s.LOCATION = ?), "
                            + "(SELECT COUNT(*) FROM products_cat x WHERE x.PRODUCT = p.ID), p.ISSERVICE, "
                            + "CASE WHEN p.IMAGE IS NULL THEN 0 ELSE 1 END "
                            + "FROM products p LEFT JOIN categories c ON c.ID = p.CATEGORY "
                            + "WHERE p.CATEGORY <> ? ORDER BY p.NAME",
                    app.getInventoryLocation(), DuoLoyalty.CATEGORY)) {
                rows.add(r);
            }
            // The selected category id is remembered and selected again after the refill, so a
            // refresh keeps the filter.
            filling = true;
            Object chosen = category.getSelectedItem();
            category.removeAllItems();
            // The first item has an empty id, which showRows reads as no category filter.
            category.addItem(new String[]{"", DuoUi.t("ui.products.allcategories")});
            for (Object[] c : DuoDb.rows(app, 0, "SELECT ID, NAME FROM categories ORDER BY NAME")) {
                String[] item = {DuoDb.s(c[0]), DuoDb.s(c[1])};
                category.addItem(item);
                if (chosen instanceof String[] && ((String[]) chosen)[0].equals(item[0])) {
                    category.setSelectedItem(item);
                }
            }
        } catch (SQLException e) {
            log.warn("Products not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        } finally {
            // Reset even when loading fails; otherwise the category box would keep ignoring the
            // user's choices.
            filling = false;
        }
        // Runs after the finally block, so the table is redrawn even when loading failed.
        showRows();
    }

    /**
     * A linear search of the cache by the id in column 0; it returns null once a reload has
     * dropped the product.
     */
    private Object[] find(String id) {
        for (Object[] r : rows) {
            if (DuoDb.s(r[0]).equals(id)) {
                return r;
            }
        }
        return null;
    }

    private void showRows() {
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        Object c = category.getSelectedItem();
        String cat = c instanceof String[] ? ((String[]) c)[0] : "";
        List<Object[]> shown = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Object[] r : rows) {
            // Rows are kept by category id (column 4) first, then by the search text.
            if (!cat.isEmpty() && !cat.equals(DuoDb.s(r[4]))) {
                continue;
            }
            // Reference, barcode and name are joined and lowercased like the query, so the text
            // may match inside any of the three.
            String text = (DuoDb.s(r[1]) + " " + DuoDb.s(r[2]) + " " + DuoDb.s(r[3])).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !text.contains(q)) {
                continue;
            }
            // A product is on sale when it has any products_cat row. The price shown includes tax,
            // so PRICESELL 10 at rate 0.21 shows 12.1. Service products show stock 0.
            boolean onSale = DuoDb.d(r[9]) > 0;
            boolean service = DuoDb.d(r[10]) != 0;
            shown.add(new Object[]{
                new DuoUi.TwoLines(DuoDb.s(r[3]), DuoDb.s(r[1])
                        + (DuoDb.s(r[2]).isEmpty() || DuoDb.s(r[2]).equals(DuoDb.s(r[1])) ? "" : "  ·  " + DuoDb.s(r[2]))),
                DuoDb.s(r[5]).isEmpty() ? "-" : DuoDb.s(r[5]),
                DuoDb.d(r[6]) * (1 + DuoDb.d(r[7])),
                service ? 0.0 : DuoDb.d(r[8]),
                (onSale ? new DuoUi.Badge(DuoUi.t("ui.products.onsale"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                        : new DuoUi.Badge(DuoUi.t("ui.products.offsale"), DuoTheme.MUTED, DuoUi.GREY_SOFT))
                        .sortBy(onSale ? 1 : 0),
                ""});
            // The keys run parallel to shown, so the table can report the product id of the row an
            // action came from.
            keys.add(DuoDb.s(r[0]));
        }
        table.setRows(shown, keys);
    }

    // ---------------------------------------------------------------- editor

    /** Adds (r null) or edits a product. */
    private void edit(Object[] r) {
        // A new product gets its id now, before anything is saved, so its size, colour and set ids
        // can be derived while the dialog is open.
        boolean isNew = r == null;
        String id = isNew ? DuoDb.newId() : DuoDb.s(r[0]);
        Object[] stored;
        List<Object[]> cats;
        List<Object[]> taxcats;
        List<Object[]> suppliers;
        try {
            // The dialog edits the row as stored in the database, not the cached list row.
            stored = isNew ? null : DuoDb.rows(app, 1,
                    "SELECT REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, TAXCAT, SUPPLIER, "
                            + "ISSERVICE, IMAGE, ATTRIBUTES FROM products WHERE ID = ?", id)
                    .stream().findFirst().orElse(null);
            cats = DuoDb.rows(app, 0, "SELECT ID, NAME FROM categories ORDER BY NAME");
            taxcats = DuoDb.rows(app, 0, "SELECT ID, NAME FROM taxcategories ORDER BY NAME");
            suppliers = DuoDb.rows(app, 0, "SELECT ID, NAME FROM suppliers ORDER BY NAME");
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        // The product has gone since the last reload, so the list is refreshed and no dialog
        // opens.
        if (!isNew && stored == null) {
            reload();
            return;
        }
        JTextField name = new JTextField(isNew ? "" : DuoDb.s(stored[2]));
        JTextField ref = new JTextField(isNew ? "" : DuoDb.s(stored[0]));
        JTextField code = new JTextField(isNew ? "" : DuoDb.s(stored[1]));
        JTextField buy = new JTextField(isNew ? "" : DuoUi.number(DuoDb.d(stored[3])));
        JComboBox<String[]> cat = combo(cats, isNew ? null : DuoDb.s(stored[5]), false);
        // A new product starts with the default tax category from DuoSettings.
        JComboBox<String[]> tax = combo(taxcats, isNew ? DuoSettings.get(app, DuoSettings.DEFAULT_TAX, "")
                : DuoDb.s(stored[6]), false);
        JComboBox<String[]> supplier = combo(suppliers, isNew ? null : DuoDb.s(stored[7]), true);
        double rate = isNew ? 0 : rate(DuoDb.s(stored[6]));
        // The sell field shows the price with tax, rounded to cents: a net price of 8.2645 at rate
        // 0.21 gives 10.000045, which is shown as 10.
        JTextField sell = new JTextField(isNew ? "" : DuoUi.number(Math.round(DuoDb.d(stored[4]) * (1 + rate) * 100) / 100.0));
        JCheckBox service = new JCheckBox(DuoUi.t("ui.products.service"), !isNew && DuoDb.d(stored[8]) != 0);
        boolean listed;
        try {
            // "On sale" means listed in products_cat. A new product starts listed, and if the
            // count fails the box starts ticked.
            listed = isNew || DuoDb.number(app, "SELECT COUNT(*) FROM products_cat WHERE PRODUCT = ?", id) > 0;
        } catch (SQLException e) {
            listed = true;
        }
        JCheckBox onSale = new JCheckBox(DuoUi.t("ui.products.onsale"), listed);
        service.setOpaque(false);
        onSale.setOpaque(false);

        // the picture: chosen from a file, or cleared
        byte[][] picture = {isNew ? null : bytes(stored[9])};
        // The one-element picture array lets the button listeners replace the bytes from inside
        // lambdas. Its content, possibly null, is what save writes to IMAGE.
        JLabel pictureView = new JLabel();
        pictureView.setPreferredSize(new Dimension(96, 96));
        pictureView.setBorder(BorderFactory.createLineBorder(DuoTheme.LINE));
        // Bytes that cannot be read as an image show an empty frame, not an error.
        Runnable showPicture = () -> {
            BufferedImage img = null;
            try {
                img = picture[0] == null ? null : ImageIO.read(new ByteArrayInputStream(picture[0]));
            } catch (IOException ignored) {
                // shown empty
            }
            pictureView.setIcon(img == null ? null : new ImageIcon(thumbnail(img, 94)));
        };
        showPicture.run();
        JButton choosePicture = DuoUi.secondary(DuoUi.t("ui.products.picture"), "Image");
        choosePicture.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("PNG, JPG", "png", "jpg", "jpeg", "gif"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // A file that is not a picture yields null, which clears the picture just as the
                // clear button does.
                picture[0] = picture(fc.getSelectedFile());
                showPicture.run();
            }
        });
        JButton clearPicture = DuoUi.secondary(DuoUi.t("ui.products.nopicture"), "X");
        clearPicture.addActionListener(e -> {
            picture[0] = null;
            showPicture.run();
        });
        JPanel pictureRow = new JPanel(new BorderLayout(10, 0));
        pictureRow.setOpaque(false);
        JPanel pictureButtons = new JPanel(new GridLayout(0, 1, 0, 6));
        pictureButtons.setOpaque(false);
        pictureButtons.add(choosePicture);
        pictureButtons.add(clearPicture);
        pictureRow.add(pictureView, BorderLayout.WEST);
        pictureRow.add(pictureButtons, BorderLayout.CENTER);

        // Every tab edits this one Properties object, and save writes the whole object back, so
        // keys that no tab sets are kept as read.
        Properties attributes = isNew ? new Properties() : properties(stored[10]);
        // the kitchen printer the sales screen sends the product's lines to ("product.printer")
        List<Object[]> printers = new ArrayList<>();
        // Printer ids run from 1 to 6 and are stored as text; a product without the key selects
        // printer 1.
        for (int i = 1; i <= 6; i++) {
            printers.add(new Object[]{i, i == 1 ? DuoUi.t("label.cfg.printer")
                    : MessageFormat.format(DuoUi.t("label.cfg.kitchenprinter"), i)});
        }
        JComboBox<String[]> printer = combo(printers, attributes.getProperty("product.printer", "1"), false);

        JPanel general = DuoUi.form(
                DuoUi.t("ui.products.name") + " *", name,
                null, DuoUi.pair(DuoUi.form(DuoUi.t("ui.products.reference") + " *", ref),
                        DuoUi.form(DuoUi.t("ui.products.barcode"), code)),
                null, DuoUi.pair(DuoUi.form(DuoUi.t("ui.products.category") + " *", cat),
                        DuoUi.form(DuoUi.t("ui.products.taxcat") + " *", tax)),
                null, DuoUi.pair(DuoUi.form(DuoUi.t("ui.products.sell") + " *", sell),
                        DuoUi.form(DuoUi.t("ui.products.buy"), buy)),
                null, DuoUi.pair(DuoUi.form(DuoUi.t("ui.products.supplier"), supplier),
                        DuoUi.form(DuoUi.t("ui.products.printer"), printer)),
                null, DuoUi.pair(service, onSale),
                DuoUi.t("ui.products.picture"), pictureRow);

        OptionsPanel options = new OptionsPanel(() -> { });
        options.setVariants(ProductOptions.variants(attributes));
        FoodPanel food = new FoodPanel(() -> { });
        food.load(attributes);

        // sizes and colours: the attribute values and a price per instance
        JTextField sizes = new JTextField(String.join(", ", DuoVariants.values(app, sizeId(id))));
        JTextField colors = new JTextField(String.join(", ", DuoVariants.values(app, colorId(id))));
        // prices is keyed by instance id and instances by description; both are read once before
        // the dialog opens.
        Map<String, Double> prices = DuoVariants.prices(app, id);
        Map<String, String> instances = instances(id);
        Map<String, JTextField> priceFields = new LinkedHashMap<>();
        JPanel priceRows = new JPanel();
        priceRows.setLayout(new BoxLayout(priceRows, BoxLayout.Y_AXIS));
        priceRows.setOpaque(false);
        // Rebuilds one price field per size and colour combination on every keystroke. A field
        // shows text already typed for that combination, or else the stored price, or else blank,
        // which means the base price.
        Runnable showCombos = () -> {
            Map<String, String> typed = new LinkedHashMap<>();
            priceFields.forEach((k, f) -> typed.put(k, f.getText()));
            priceFields.clear();
            priceRows.removeAll();
            for (String d : combos(sizes.getText(), colors.getText())) {
                String inst = instances.get(d);
                Double p = inst == null ? null : prices.get(inst);
                JTextField f = new JTextField(typed.containsKey(d) ? typed.get(d)
                        : p == null ? "" : DuoUi.number(p));
                f.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.products.baseprice"));
                priceFields.put(d, f);
                priceRows.add(DuoUi.form(d, f));
            }
            priceRows.revalidate();
            priceRows.repaint();
        };
        showCombos.run();
        sizes.getDocument().addDocumentListener(DuoUi.onChange(showCombos));
        colors.getDocument().addDocumentListener(DuoUi.onChange(showCombos));
        JScrollPane priceScroll = new JScrollPane(priceRows);
        priceScroll.setBorder(null);
        priceScroll.setPreferredSize(new Dimension(480, 200));
        JPanel variants = DuoUi.form(DuoUi.t("label.productsize"), sizes,
                DuoUi.t("label.productcolor"), colors,
                DuoUi.t("label.optionprice"), priceScroll);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(DuoUi.t("ui.products.general"), general);
        tabs.addTab(DuoUi.t("ui.products.options"), options);
        tabs.addTab(DuoUi.t("ui.products.sizes"), variants);
        // The food tab is shown only with the duopos.food system property or the food-only
        // edition, but save still passes attributes through the FoodPanel.
        if (Boolean.getBoolean("duopos.food") || com.brivaro.pos.forms.EditionChoice.foodOnly()) {
            tabs.addTab(DuoUi.t("ui.products.food"), food);
        }

        DuoUi.Dialog d = new DuoUi.Dialog(this, isNew ? DuoUi.t("ui.products.add") : DuoUi.t("ui.products.edit"),
                tabs, 640);
        // The texts action is offered only for stored products, since it works on the saved id.
        if (!isNew) {
            d.addExtra(DuoUi.t("ui.products.texts"), "Globe",
                    () -> DuoCustomerQrDialog.productTexts(d, app, id, name.getText().trim()));
        }
        d.addCancel(DuoUi.t("ui.cancel"));
        // Each error shown returns false; only a completed write returns true.
        d.addMain(DuoUi.t("ui.save"), () -> {
            String n = name.getText().trim();
            String reference = ref.getText().trim();
            Double price = parse(sell.getText());
            // A blank cost counts as 0; any other text must parse.
            Double cost = buy.getText().trim().isEmpty() ? Double.valueOf(0) : parse(buy.getText());
            // On a missing or bad required field, the General tab is brought to the front so the
            // field is visible.
            if (n.isEmpty() || reference.isEmpty() || price == null || price < 0 || cost == null || cost < 0
                    || cat.getSelectedItem() == null || tax.getSelectedItem() == null) {
                tabs.setSelectedIndex(0);
                DuoUi.error(d, DuoUi.t("ui.products.required"));
                return false;
            }
            Map<String, Double> typedPrices = new LinkedHashMap<>();
            for (Map.Entry<String, JTextField> e : priceFields.entrySet()) {
                Double p = parse(e.getValue().getText());
                // Blank combination prices are kept as null. Only typed text that fails to parse
                // or is negative stops the save, and the sizes tab is shown.
                if (!e.getValue().getText().trim().isEmpty() && (p == null || p < 0)) {
                    tabs.setSelectedIndex(2);
                    DuoUi.error(d, DuoUi.t("ui.products.badprice"));
                    return false;
                }
                typedPrices.put(e.getKey(), p);
            }
            String taxId = ((String[]) tax.getSelectedItem())[0];
            // A blank barcode takes the reference, so CODE is never stored empty.
            String barcode = code.getText().trim().isEmpty() ? reference : code.getText().trim();
            try {
                // Another product (a different ID) with this reference as its reference, or this
                // barcode as its code, blocks the save.
                if (DuoDb.number(app, "SELECT COUNT(*) FROM products WHERE (REFERENCE = ? OR CODE = ?) AND ID <> ?",
                        reference, barcode, id) > 0) {
                    DuoUi.error(d, DuoUi.t("ui.products.duplicate"));
                    return false;
                }
                // The variants key is removed first, so an empty options list leaves no stale key
                // behind.
                attributes.remove(ProductOptions.VARIANTS_KEY);
                String variantsText = ProductOptions.serialize(options.getVariants());
                if (!variantsText.isEmpty()) {
                    attributes.setProperty(ProductOptions.VARIANTS_KEY, variantsText);
                }
                food.store(attributes);
                attributes.setProperty("product.printer", ((String[]) printer.getSelectedItem())[0]);
                // The typed price includes tax, but PRICESELL is stored net: 12.1 at rate 0.21
                // stores 10. The rate comes from the tax category now selected.
                double net = price / (1 + rate(taxId));
                Object sup = supplier.getSelectedItem();
                // The "-" item has an empty id, so SUPPLIER is stored as NULL.
                String supplierId = sup instanceof String[] && !((String[]) sup)[0].isEmpty() ? ((String[]) sup)[0] : null;
                List<DuoDb.Statement> st = new ArrayList<>();
                if (isNew) {
                    st.add(DuoDb.sql("INSERT INTO products (ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, "
                                    + "TAXCAT, SUPPLIER, ISSERVICE, IMAGE, ATTRIBUTES) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            id, reference, barcode, n, cost, net, ((String[]) cat.getSelectedItem())[0], taxId,
                            supplierId, service.isSelected() ? 1 : 0, picture[0], xml(attributes)));
                } else {
                    st.add(DuoDb.sql("UPDATE products SET REFERENCE = ?, CODE = ?, NAME = ?, PRICEBUY = ?, PRICESELL = ?, "
                                    + "CATEGORY = ?, TAXCAT = ?, SUPPLIER = ?, ISSERVICE = ?, IMAGE = ?, ATTRIBUTES = ? WHERE ID = ?",
                            reference, barcode, n, cost, net, ((String[]) cat.getSelectedItem())[0], taxId,
                            supplierId, service.isSelected() ? 1 : 0, picture[0], xml(attributes), id));
                }
                // The listing is deleted and re-added in the same batch, so "on sale" leaves
                // exactly zero or one products_cat row.
                st.add(DuoDb.sql("DELETE FROM products_cat WHERE PRODUCT = ?", id));
                if (onSale.isSelected()) {
                    st.add(DuoDb.sql("INSERT INTO products_cat (PRODUCT, CATORDER) VALUES (?, NULL)", id));
                }
                // saveSizes runs its stock-row checks now and adds the ids of new combinations to
                // instances. All statements then commit or roll back together.
                st.addAll(saveSizes(id, sizes.getText(), colors.getText(), instances));
                DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
                // Descriptions are mapped to instance ids only after saveSizes has added ids for
                // new combinations. savePrices then runs after the write has committed.
                Map<String, Double> byInstance = new LinkedHashMap<>();
                for (Map.Entry<String, Double> e : typedPrices.entrySet()) {
                    byInstance.put(instances.get(e.getKey()), e.getValue());
                }
                DuoVariants.savePrices(app, id, byInstance);
                return true;
            } catch (SQLException | IOException e) {
                // An SQL error or a failed XML write keeps the dialog open and shows the message.
                DuoUi.error(d, e.getMessage());
                return false;
            }
        });
        // The list is reloaded only when open() returns true.
        if (d.open()) {
            reload();
        }
    }

    private JComboBox<String[]> combo(List<Object[]> items, String chosen, boolean optional) {
        JComboBox<String[]> box = new JComboBox<>();
        // Shares the category box's renderer, so only names show.
        box.setRenderer(category.getRenderer());
        if (optional) {
            // Optional boxes start with a "-" item with an empty id. When no item matches chosen,
            // the first item stays selected.
            box.addItem(new String[]{"", "-"});
        }
        for (Object[] r : items) {
            String[] item = {DuoDb.s(r[0]), DuoDb.s(r[1])};
            box.addItem(item);
            if (item[0].equals(chosen)) {
                box.setSelectedItem(item);
            }
        }
        return box;
    }

    /** The general rate of a tax category, as a fraction. */
    private double rate(String taxCategory) {
        try {
            // A NULL maximum (no rate) gives 0 through DuoDb.d, and so does a failing query.
            return DuoDb.number(app, "SELECT MAX(RATE) FROM taxes WHERE CATEGORY = ? AND PARENTID IS NULL", taxCategory);
        } catch (SQLException e) {
            return 0;
        }
    }

    /** A picture file as PNG bytes, or null when it is not a picture. */
    private byte[] picture(File f) {
        try {
            BufferedImage img = ImageIO.read(f);
            if (img == null) {
                DuoUi.error(this, DuoUi.t("ui.products.notpicture"));
                return null;
            }
            // large pictures are kept at most 512 pixels wide or high
            if (img.getWidth() > 512 || img.getHeight() > 512) {
                // The picture is shrunk to fit a 512 square, keeping its shape, then drawn onto a
                // 512 by 512 canvas. A 2000 by 1000 picture is stored as 512 by 512, with the
                // image in a 512 by 256 band.
                BufferedImage small = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
                small.createGraphics().drawImage(thumbnail(img, 512), 0, 0, null);
                img = small;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every accepted picture is stored as PNG, whatever its source format.
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            DuoUi.error(this, e.getMessage());
            return null;
        }
    }

    /** Splits a comma separated list, without blanks and repeats. */
    private static List<String> list(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split(",")) {
            // Items are trimmed, and blanks and repeats are dropped: "S, M, , S" gives S and M.
            if (!s.trim().isEmpty() && !out.contains(s.trim())) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The instance descriptions: "size, colour" for each pair, or the sizes or colours alone. */
    private static List<String> combos(String sizes, String colors) {
        List<String> out = new ArrayList<>();
        List<String> s = list(sizes);
        List<String> c = list(colors);
        // Either list alone gives its own items. Both give every size paired with every colour, so
        // "S, M" and "Red" give "S, Red" and "M, Red".
        if (s.isEmpty()) {
            out.addAll(c);
        } else if (c.isEmpty()) {
            out.addAll(s);
        } else {
            for (String a : s) {
                for (String b : c) {
                    out.add(a + ", " + b);
                }
            }
        }
        return out;
    }

    /** The product's instances: description to id. */
    private Map<String, String> instances(String productId) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT ID, DESCRIPTION FROM attributesetinstance WHERE ATTRIBUTESET_ID = ?", setId(productId))) {
                // Keyed by description; if a description repeats, the last id read wins.
                out.put(DuoDb.s(r[1]), DuoDb.s(r[0]));
            }
        } catch (SQLException e) {
            log.warn("Instances not read: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Statements that store the sizes and colours and make one instance (with a stock row at
     * this location) per combination; {@code instances} gets the ids of the new ones.
     */
    private List<DuoDb.Statement> saveSizes(String productId, String sizes, String colors,
            Map<String, String> instances) throws SQLException {
        List<DuoDb.Statement> st = new ArrayList<>();
        // Size and colour values are replaced wholesale. The old rows are deleted and the new ones
        // are numbered from 000 in list order, such as "p1.size.000" and "p1.size.001".
        st.add(DuoDb.sql("DELETE FROM attributevalue WHERE ATTRIBUTE_ID = ? OR ATTRIBUTE_ID = ?",
                sizeId(productId), colorId(productId)));
        int n = 0;
        for (String s : list(sizes)) {
            st.add(DuoDb.sql("INSERT INTO attributevalue (ID, ATTRIBUTE_ID, VALUE) VALUES (?, ?, ?)",
                    sizeId(productId) + String.format(Locale.ROOT, ".%03d", n++), sizeId(productId), s));
        }
        n = 0;
        for (String c : list(colors)) {
            st.add(DuoDb.sql("INSERT INTO attributevalue (ID, ATTRIBUTE_ID, VALUE) VALUES (?, ?, ?)",
                    colorId(productId) + String.format(Locale.ROOT, ".%03d", n++), colorId(productId), c));
        }
        List<String> wanted = combos(sizes, colors);
        // The loop walks a copy because it removes entries from instances. Instances whose
        // combination is no longer wanted are deleted.
        for (Map.Entry<String, String> e : new ArrayList<>(instances.entrySet())) {
            if (!wanted.contains(e.getKey())) {
                st.add(DuoDb.sql("DELETE FROM attributesetinstance WHERE ID = ?", e.getValue()));
                instances.remove(e.getKey());
            }
        }
        for (String desc : wanted) {
            if (!instances.containsKey(desc)) {
                // A new combination gets a fresh id now, recorded in instances before any
                // statement runs.
                String inst = DuoDb.newId();
                instances.put(desc, inst);
                st.add(DuoDb.sql("INSERT INTO attributesetinstance (ID, ATTRIBUTESET_ID, DESCRIPTION) VALUES (?, ?, ?)",
                        inst, setId(productId), desc));
            }
            // This check queries at once, outside the batch. A new instance has no stock row yet,
            // so one with 0 units is added for it.
            if (DuoDb.number(app, "SELECT COUNT(*) FROM stockcurrent WHERE LOCATION = ? AND PRODUCT = ? "
                    + "AND ATTRIBUTESETINSTANCE_ID = ?", app.getInventoryLocation(), productId, instances.get(desc)) == 0) {
                st.add(DuoDb.sql("INSERT INTO stockcurrent (LOCATION, PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS) "
                        + "VALUES (?, ?, ?, 0)", app.getInventoryLocation(), productId, instances.get(desc)));
            }
        }
        return st;
    }

    // ---------------------------------------------------------------- stock and delete

    /** Moves stock of a product, or of one of its sizes/colours, with a reason. */
    private void stock(Object[] r) {
        String id = DuoDb.s(r[0]);
        // Service products keep no stock, so the dialog does not open.
        if (DuoDb.d(r[10]) != 0) {
            DuoUi.error(this, DuoUi.t("ui.products.servicestock"));
            return;
        }
        JComboBox<String[]> instance = new JComboBox<>();
        instance.setRenderer(category.getRenderer());
        try {
            // The first choice, with an empty id, is the product's own stock without a size or
            // colour. Each instance then lists its units at this location, 0 when it has no stock
            // row.
            instance.addItem(new String[]{"", MessageFormat.format(DuoUi.t("ui.products.stockplain"),
                    DuoUi.number(DuoDb.number(app, "SELECT SUM(UNITS) FROM stockcurrent WHERE PRODUCT = ? AND LOCATION = ? "
                            + "AND ATTRIBUTESETINSTANCE_ID IS NULL", id, app.getInventoryLocation())))});
            for (Object[] x : DuoDb.rows(app, 0,
                    "SELECT a.ID, a.DESCRIPTION, s.UNITS FROM attributesetinstance a LEFT JOIN stockcurrent s "
                            + "ON s.ATTRIBUTESETINSTANCE_ID = a.ID AND s.PRODUCT = ? AND s.LOCATION = ? "
                            + "WHERE a.ATTRIBUTESET_ID = ? ORDER BY a.DESCRIPTION",
                    id, app.getInventoryLocation(), setId(id))) {
                instance.addItem(new String[]{DuoDb.s(x[0]), DuoDb.s(x[1]) + "  (" + DuoUi.number(DuoDb.d(x[2])) + ")"});
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        JComboBox<MovementReason> reason = new JComboBox<>(MovementReason.values());
        reason.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> l, Object v,
                    int i, boolean s, boolean f) {
                // Reasons are shown by their translated reasonKey text.
                return super.getListCellRendererComponent(l, v instanceof MovementReason
                        ? DuoUi.t(reasonKey((MovementReason) v)) : v, i, s, f);
            }
        });
        JTextField units = new JTextField();
        JTextField price = new JTextField(DuoUi.number(DuoDb.d(r[6])));
        DuoUi.Dialog d = new DuoUi.Dialog(this, MessageFormat.format(DuoUi.t("ui.products.stocktitle"), DuoDb.s(r[3])),
                DuoUi.form(DuoUi.t("ui.products.stockof"), instance,
                        DuoUi.t("ui.products.reason"), reason,
                        DuoUi.t("ui.products.units") + " *", units,
                        DuoUi.t("ui.products.unitprice"), price), 480);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.save"), () -> {
            Double u = parse(units.getText());
            // A blank unit price counts as 0.
            Double p = price.getText().trim().isEmpty() ? Double.valueOf(0) : parse(price.getText());
            // The units must be positive, because the sign comes from the reason.
            if (u == null || u <= 0 || p == null) {
                DuoUi.error(d, DuoUi.t("ui.products.badunits"));
                return false;
            }
            MovementReason m = (MovementReason) reason.getSelectedItem();
            // The empty id of the first choice becomes null below, meaning the product's own
            // stock.
            String inst = ((String[]) instance.getSelectedItem())[0];
            // A reason with a positive key adds the units, except OUT_CROSSING. With any other
            // reason, 5 units are moved as -5.
            try {
                // the reason says the direction: an outgoing reason takes the units out
                moveStock(app, id, inst.isEmpty() ? null : inst, m.getKey() > 0 && m != MovementReason.OUT_CROSSING ? u : -u,
                        m.getKey(), p);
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

    /** The text key of a movement reason, e.g. "stock.out.break". */
    private static String reasonKey(MovementReason m) {
        // Relies on every reason name holding an underscore. The lowercased part before the first
        // one and the rest after it form the key.
        String n = m.name().toLowerCase(Locale.ROOT);
        int cut = n.indexOf('_');
        return "stock." + n.substring(0, cut) + "." + n.substring(cut + 1);
    }

    /** Deletes a product that was never sold; a sold one can only be taken off sale. */
    private void delete(Object[] r) {
        String id = DuoDb.s(r[0]);
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.products.deleteask"), DuoDb.s(r[3])))) {
            return;
        }
        try {
            // A product named by any ticket line keeps its row. If the user agrees, it is only
            // taken off sale by removing its products_cat row.
            if (DuoDb.number(app, "SELECT COUNT(*) FROM ticketlines WHERE PRODUCT = ?", id) > 0) {
                if (DuoUi.confirm(this, DuoUi.t("ui.products.cantdelete"))) {
                    DuoDb.write(app, DuoDb.sql("DELETE FROM products_cat WHERE PRODUCT = ?", id));
                }
            } else {
                // Per-instance prices are cleared first through DuoVariants. The child rows are
                // then deleted before the product row, in one transaction.
                DuoVariants.savePrices(app, id, Map.of());
                DuoDb.write(app,
                        DuoDb.sql("DELETE FROM products_cat WHERE PRODUCT = ?", id),
                        DuoDb.sql("DELETE FROM stocklevel WHERE PRODUCT = ?", id),
                        DuoDb.sql("DELETE FROM stockcurrent WHERE PRODUCT = ?", id),
                        DuoDb.sql("DELETE FROM attributevalue WHERE ATTRIBUTE_ID = ? OR ATTRIBUTE_ID = ?",
                                sizeId(id), colorId(id)),
                        DuoDb.sql("DELETE FROM attributesetinstance WHERE ATTRIBUTESET_ID = ?", setId(id)),
                        DuoDb.sql("DELETE FROM products WHERE ID = ?", id));
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // Reloads in every case: deleted, taken off sale, second question declined, or failed.
        reload();
    }

    // ---------------------------------------------------------------- page

    @Override
    public String getTitle() {
        return DuoUi.t("ui.products.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.products.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        JButton add = DuoUi.primary(DuoUi.t("ui.products.add"), "Plus");
        // The editor opens with no row, which makes it add a new product.
        add.addActionListener(e -> edit(null));
        return new JComponent[]{add};
    }

    @Override
    public void activate() throws BasicException {
        // Every visit to the page reads the products again.
        reload();
    }

    @Override
    public boolean deactivate() {
        // Leaving is always allowed, since nothing unsaved is held outside the dialogs.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
