/*
 * Keeps the catalogue in memory and draws the product grid from it. reload reads categories,
 * tax-inclusive prices and stock from the database, then refreshes the picker, the favourite
 * buttons and the grid. Choosing a category, typing in the search field or starring a category in
 * the picker only redraws from memory, through choose, showProducts and showFavourites. One field
 * holds the chosen category, shared by the picker, the favourite buttons and the grid filter.
 * Pressing a tile hands the product id to the consumer given at construction; pictures are read
 * lazily and kept until forgetPictures.
 */
package com.brivaro.pos.catalog;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.food.FoodConfig;
import com.brivaro.pos.food.FoodDb;
import com.brivaro.pos.sales.TaxesLogic;
import com.brivaro.pos.ui.DuoDb;
import com.brivaro.pos.ui.DuoProductsPanel;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * The product grid of the sales screen: a category picker with the starred
 * categories beside it, a search field and one button per product in the
 * catalogue (products listed in products_cat). A product that is sold out is
 * dimmed, or left out when "catalog.showzero" is off; one at or below the
 * "stock.low" limit is marked as running low.
 */
@Slf4j
public class DuoCatalog extends JPanel {

    /** Setting that keeps the starred categories, as a comma separated list of ids. */
    public static final String FAVOURITES = "catalog.favourites";

    private final AppView app;
    /**
     * Receives the id of the pressed product tile.
     */
    private final Consumer<String> onProduct;
    private final DuoCategoryPicker picker;
    private final JPanel favourites = new JPanel(new WrapLayout(FlowLayout.LEFT, 6, 0));
    private final JTextField search = DuoUi.search(AppLocal.getIntString("ui.catalog.search"));
    private final JPanel grid = new JPanel(new WrapLayout(FlowLayout.LEFT, 8, 8));
    /**
     * Filled by reload in the order the grid shows them: catalogue order first, then name.
     */
    private final List<Product> products = new ArrayList<>();
    /**
     * Each entry is {id, name}, in the categories' own order.
     */
    private final List<String[]> categories = new ArrayList<>();
    /**
     * Pictures by product id. A null value records a product without a usable picture, so it is
     * not queried again.
     */
    private final Map<String, Image> thumbs = new HashMap<>();
    /**
     * Empty means all categories. It is kept across reloads and handed back to the picker on each
     * one.
     */
    private String category = "";

    /** One product of the grid. */
    private static final class Product {
        String id;
        String name;
        String code;
        String category;
        /**
         * Sale price with tax already added.
         */
        double price;
        /** Null for services and for products that keep no stock here. */
        Double stock;
        /**
         * Whether the row has a picture, so only those products are queried for one.
         */
        boolean image;
    }

    /** Reports the id of the product pressed. */
    public DuoCatalog(AppView app, Consumer<String> onProduct) {
        super(new BorderLayout(0, 10));
        this.app = app;
        this.onProduct = onProduct;
        setOpaque(false);
        // The picker reports the chosen category and, separately, the new set of starred ids.
        picker = new DuoCategoryPicker(id -> choose(id), this::saveFavourites);
        // Every change to the search text redraws the grid at once from memory.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showProducts));

        favourites.setOpaque(false);
        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.setOpaque(false);
        top.add(picker, BorderLayout.WEST);
        top.add(favourites, BorderLayout.CENTER);
        search.setPreferredSize(new Dimension(220, 46));
        top.add(search, BorderLayout.EAST);

        grid.setOpaque(false);
        // Vertical scrolling only; WrapLayout wraps the tiles to the viewport width instead.
        JScrollPane scroll = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(top, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
    }

    /** Reads the categories and the products again. */
    public void reload() {
        // Both lists are cleared first, so a failed read leaves only what was read before the
        // failure.
        categories.clear();
        products.clear();
        try {
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT ID, NAME FROM categories ORDER BY CATORDER, NAME")) {
                categories.add(new String[]{DuoDb.s(r[0]), DuoDb.s(r[1])});
            }
            // Tax rates are loaded once per reload to turn net prices into prices with tax.
            TaxesLogic taxes = new TaxesLogic(((DataLogicSales) app.getBean(DataLogicSales.class.getName()))
                    .getTaxList().list());
            Map<String, Double> stock = new HashMap<>();
            // Stock is summed per product for the app's inventory location only; a product with no
            // row there counts as zero.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT PRODUCT, SUM(UNITS) FROM stockcurrent WHERE LOCATION = ? GROUP BY PRODUCT",
                    app.getInventoryLocation())) {
                stock.put(DuoDb.s(r[0]), DuoDb.d(r[1]));
            }
            // Batch stock is used only when the system property duopos.food is true or the edition
            // is food only.
            boolean food = Boolean.getBoolean("duopos.food") || com.brivaro.pos.forms.EditionChoice.foodOnly();
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT p.ID, p.NAME, p.CODE, p.CATEGORY, p.PRICESELL, p.TAXCAT, p.ISSERVICE, "
                            + "CASE WHEN p.IMAGE IS NULL THEN 0 ELSE 1 END, p.ATTRIBUTES "
                            + "FROM products p JOIN products_cat c ON c.PRODUCT = p.ID "
                            + "ORDER BY c.CATORDER, p.NAME")) {
                Product p = new Product();
                p.id = DuoDb.s(r[0]);
                p.name = DuoDb.s(r[1]);
                p.code = DuoDb.s(r[2]);
                p.category = DuoDb.s(r[3]);
                com.brivaro.pos.ticket.TaxInfo tax = taxes.getTaxInfo(DuoDb.s(r[5]));
                // A tax category without a matching tax gives rate zero. A net price of 100 with
                // rate 0.21 shows as 121; with no tax it shows as 100.
                p.price = DuoDb.d(r[4]) * (1.0 + (tax == null ? 0.0 : tax.getRate()));
                // The query returns 1 when a picture exists, so no image bytes are read here.
                p.image = DuoDb.d(r[7]) != 0;
                // Only non-service rows get a stock; services keep null and are never dimmed or
                // marked low.
                if (DuoDb.d(r[6]) == 0) {
                    p.stock = stock.getOrDefault(p.id, 0.0);
                    Properties props = DuoProductsPanel.properties(r[8]);
                    // For products whose attributes call for batch tracking, the figure from
                    // FoodDb replaces the stockcurrent total; when FoodDb returns null, the total
                    // stays.
                    if (food && FoodConfig.tracksBatches(props)) {
                        double[] batches = FoodDb.stockOf(DuoDb.connection(app), p.id, LocalDate.now());
                        if (batches != null) {
                            p.stock = batches[1];
                        }
                    }
                }
                products.add(p);
            }
        } catch (Exception e) {
            // Any failure is logged and shown, and the panel is still refreshed below with
            // whatever was read.
            log.warn("Catalogue not read: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // The starred ids are read from settings again on every reload.
        Set<String> favs = favouriteIds();
        picker.setCategories(categories, favs, category);
        showFavourites(favs);
        showProducts();
    }

    private Set<String> favouriteIds() {
        // Insertion-ordered, so the buttons follow the saved order; blanks and repeats are
        // dropped, so ' a, ,b,a' gives a, b.
        Set<String> out = new LinkedHashSet<>();
        for (String id : DuoSettings.get(app, FAVOURITES, "").split(",")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    private void saveFavourites(Set<String> ids) {
        try {
            // Stored as ids joined by commas, the same form favouriteIds reads back.
            DuoSettings.save(app, Map.of(FAVOURITES, String.join(",", ids)));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // The buttons follow the new set even when saving failed, though the next reload reads the
        // stored setting again.
        showFavourites(ids);
    }

    /** The starred categories as quick buttons beside the picker. */
    private void showFavourites(Set<String> ids) {
        favourites.removeAll();
        // Buttons follow the order of ids; an id no longer among the categories gets no button.
        for (String id : ids) {
            for (String[] c : categories) {
                if (c[0].equals(id)) {
                    JButton b = new JButton(c[1]);
                    b.setFont(DuoTheme.font(id.equals(category) ? Font.BOLD : Font.PLAIN, 14));
                    b.setForeground(id.equals(category) ? DuoTheme.PRIMARY : DuoTheme.TEXT);
                    b.setFocusable(false);
                    // At least 90 pixels wide and as tall as the search field.
                    b.setPreferredSize(new Dimension(Math.max(90, b.getPreferredSize().width), 46));
                    // Pressing the favourite that is already chosen clears the choice and shows
                    // every category again.
                    b.addActionListener(e -> choose(id.equals(category) ? "" : id));
                    favourites.add(b);
                }
            }
        }
        favourites.revalidate();
        favourites.repaint();
    }

    private void choose(String id) {
        // Null becomes the empty id, which means no category filter.
        category = id == null ? "" : id;
        picker.setChosen(category);
        showFavourites(favouriteIds());
        showProducts();
    }

    /** Fills the grid from memory, through the category and the search text. */
    private void showProducts() {
        // Both settings are read on every redraw, so a change takes effect at the next keystroke
        // or choice without a reload.
        boolean showZero = DuoSettings.flag(app, DuoSettings.SHOW_ZERO, true);
        double low = DuoSettings.number(app, DuoSettings.LOW_STOCK, 5);
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        grid.removeAll();
        int shown = 0;
        for (Product p : products) {
            // A search looks through the whole catalogue by name or code and ignores the chosen
            // category; the category filter applies only when there is no search text.
            if (!q.isEmpty()) {
                if (!p.name.toLowerCase(Locale.ROOT).contains(q) && !p.code.toLowerCase(Locale.ROOT).contains(q)) {
                    continue;
                }
            } else if (!category.isEmpty() && !category.equals(p.category)) {
                continue;
            }
            // Null stock, as for services, is never sold out; zero or negative stock is.
            boolean soldOut = p.stock != null && p.stock <= 0;
            if (soldOut && !showZero) {
                continue;
            }
            // Low means in stock but at or below the limit. With the default of 5, stock 5 is low,
            // 6 is not, and 0 is sold out instead.
            grid.add(tile(p, soldOut, !soldOut && p.stock != null && p.stock <= low));
            shown++;
        }
        // An empty result shows a muted notice instead of a blank area.
        if (shown == 0) {
            JLabel none = new JLabel(AppLocal.getIntString("ui.products.none"));
            none.setForeground(DuoTheme.MUTED);
            none.setBorder(BorderFactory.createEmptyBorder(30, 10, 30, 10));
            grid.add(none);
        }
        grid.revalidate();
        grid.repaint();
    }

    private JButton tile(Product p, boolean soldOut, boolean low) {
        // Sold out takes precedence over low, and the low note carries the stock figure.
        String note = soldOut ? AppLocal.getIntString("ui.catalog.soldout")
                : low ? AppLocal.getIntString("ui.catalog.low", DuoUi.number(p.stock)) : "";
        // HTML lets the name, price and note wrap inside a fixed 118 pixel column; each text is
        // escaped first, so names containing < or & show as typed.
        JButton b = new JButton("<html><div style='text-align:center;width:118px'><b>" + esc(p.name)
                + "</b><br>" + esc(DuoUi.money(p.price))
                + (note.isEmpty() ? "" : "<br><span style='color:" + (soldOut ? "#DC2626" : "#EA580C")
                + ";font-size:90%'>" + esc(note) + "</span>")
                + "</div></html>");
        b.setFont(DuoTheme.font(Font.PLAIN, 13));
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        b.setFocusable(false);
        b.setMargin(new Insets(6, 6, 6, 6));
        // Sold-out tiles get a shaded background; all others stay white.
        b.setBackground(soldOut ? new Color(0xF1F5F9) : Color.WHITE);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Only products flagged as having a picture cost a query.
        Image thumb = p.image ? thumb(p.id) : null;
        if (thumb != null) {
            b.setIcon(new ImageIcon(thumb));
        }
        // Tiles with a picture are taller to make room for it above the text.
        b.setPreferredSize(new Dimension(140, thumb == null ? 96 : 150));
        b.addActionListener(e -> onProduct.accept(p.id));
        return b;
    }

    /** The product's picture, read once and kept. */
    private Image thumb(String id) {
        // Uses containsKey rather than get, since a stored null means the picture is known to be
        // missing or unreadable.
        if (!thumbs.containsKey(id)) {
            Image img = null;
            try {
                Object v = DuoDb.value(app, "SELECT IMAGE FROM products WHERE ID = ?", id);
                // The column may come back as bytes or as a Blob; any other value counts as no
                // picture.
                byte[] bytes = v instanceof byte[] ? (byte[]) v
                        : v instanceof java.sql.Blob ? ((java.sql.Blob) v).getBytes(1, (int) ((java.sql.Blob) v).length()) : null;
                // ImageIO returns null for data in no format it knows, and that is kept as no
                // picture.
                BufferedImage read = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
                img = read == null ? null : DuoProductsPanel.thumbnail(read, 56);
            } catch (SQLException | IOException e) {
                log.warn("Picture of {} not read: {}", id, e.getMessage());
            }
            // Failures are cached as well, so a bad picture is tried only once until
            // forgetPictures.
            thumbs.put(id, img);
        }
        return thumbs.get(id);
    }

    /** Forgets the pictures, so changed ones are read again. */
    public void forgetPictures() {
        thumbs.clear();
    }

    private static String esc(String s) {
        // The ampersand is replaced first; otherwise the entities added for < and > would be
        // escaped again, and < would end as &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A flow layout that wraps its rows and asks for the height the wrapped rows need at the
     * container's current width, so a panel using it grows downwards inside a border layout or a
     * scroll pane instead of running off to the right.
     */
    public static class WrapLayout extends FlowLayout {

        public WrapLayout(int align, int hgap, int vgap) {
            super(align, hgap, vgap);
        }

        @Override
        public Dimension preferredLayoutSize(Container target) {
            return size(target, true);
        }

        @Override
        public Dimension minimumLayoutSize(Container target) {
            // Trimmed the same way as inside a scroll pane, so the minimum never holds the
            // container at its current width.
            Dimension d = size(target, false);
            d.width -= getHgap() + 1;
            return d;
        }

        private Dimension size(Container target, boolean preferred) {
            // Holds the tree lock while reading sizes, as AWT layouts do, so the components cannot
            // change while they are being measured.
            synchronized (target.getTreeLock()) {
                // The width to wrap at: the container's own, or its parent's while it has none yet.
                Container sized = target;
                // Before its first layout a container has width zero, so the nearest ancestor that
                // has a width stands in.
                while (sized.getSize().width == 0 && sized.getParent() != null) {
                    sized = sized.getParent();
                }
                int width = sized.getSize().width;
                if (width == 0) {
                    // With no width anywhere, wrapping is off and every component goes in one row.
                    width = Integer.MAX_VALUE;
                }
                Insets in = target.getInsets();
                // Room for components: the width less the insets and a gap at each side.
                int max = width - (in.left + in.right + getHgap() * 2);
                Dimension out = new Dimension(0, 0);
                int rowW = 0;
                int rowH = 0;
                for (Component c : target.getComponents()) {
                    if (!c.isVisible()) {
                        continue;
                    }
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    // A component starts a new row when it would overflow, but never on an empty
                    // row, so one wider than the room still gets a row of its own. With a width of
                    // 320 and gaps of 8, the room is 304: two 140 pixel tiles take 288, and a
                    // third would need 436, so it wraps.
                    if (rowW > 0 && rowW + getHgap() + d.width > max) {
                        out.width = Math.max(out.width, rowW);
                        out.height += rowH + getVgap();
                        rowW = 0;
                        rowH = 0;
                    }
                    // A gap goes only between components, not before the first one in a row.
                    rowW += (rowW > 0 ? getHgap() : 0) + d.width;
                    rowH = Math.max(rowH, d.height);
                }
                // The last row is added after the loop, with no gap below it.
                out.width = Math.max(out.width, rowW);
                out.height += rowH;
                out.width += in.left + in.right + getHgap() * 2;
                // Adds the insets and a gap at top and bottom. Two rows of 96 pixel tiles with a
                // gap of 8 come to 96 + 8 + 96 + 16 = 216 before insets.
                out.height += in.top + in.bottom + getVgap() * 2;
                // Inside a scroll pane a little less than the full width is asked for, so the
                // viewport can still get narrower and the rows wrap again.
                if (SwingUtilities.getAncestorOfClass(JScrollPane.class, target) != null) {
                    out.width -= getHgap() + 1;
                }
                return out;
            }
        }
    }
}
