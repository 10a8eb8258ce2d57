package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import lombok.extern.slf4j.Slf4j;

/**
 * Option prices, and the picker that turns a product into the one size and
 * colour that was actually chosen, so it rings up, and depletes stock, as that
 * instance.
 *
 * <p>Prices are per INSTANCE. No brivaRo table is altered; the prices live in
 * their own table.
 */
@Slf4j
public final class DuoVariants {

    private DuoVariants() { }

    public static boolean hasOptions(String productId, String attributeSetId) {
        // Both ids are required. The product counts as having options only when its attribute set
        // is the one DuoProductsPanel reports for it.
        return productId != null && attributeSetId != null
                && attributeSetId.equals(DuoProductsPanel.setId(productId));
    }

    /**
     * Creates the option price table; fails quietly when it cannot, e.g. when it
     * already exists.
     */
    static void ensureTable(AppView app) {
        // This runs on every read and save. After the first success, each later call fails at
        // CREATE and that failure is ignored.
        try (java.sql.Statement st = DuoDb.connection(app).createStatement()) {
            st.executeUpdate("CREATE TABLE duo_variant_price (" +
                    "INSTANCE VARCHAR(255) NOT NULL, " +
                    "PRODUCT VARCHAR(255) NOT NULL, " +
                    "PRICE DECIMAL(15,2) NOT NULL, " +
                    "PRIMARY KEY (INSTANCE))");
        } catch (SQLException e) {
            // Table already exists, or the next statement will report the problem
        }
    }

    /** ATTRIBUTESETINSTANCE_ID → price; instances not listed take the base. */
    public static Map<String, Double> prices(AppView app, String productId) {
        ensureTable(app);
        Map<String, Double> out = new HashMap<>();
        try {
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT INSTANCE, PRICE FROM duo_variant_price WHERE PRODUCT = ?",
                    productId)) {
                // INSTANCE is the primary key, so each instance has at most one price.
                out.put(DuoDb.s(r[0]), DuoDb.d(r[1]));
            }
        } catch (SQLException e) {
            // On failure the map is empty, so every option falls back to the base price.
            log.warn("Option prices not read: {}", e.getMessage());
        }
        return out;
    }

    /** Replaces the product's option prices; a null price leaves the option on the base. */
    static void savePrices(AppView app, String productId, Map<String, Double> prices)
            throws SQLException {
        ensureTable(app);
        java.util.List<DuoDb.Statement> st = new java.util.ArrayList<>();
        // All rows are deleted and then written again, and everything goes to DuoDb.write as one
        // batch. An empty map clears every option price of the product.
        st.add(DuoDb.sql("DELETE FROM duo_variant_price WHERE PRODUCT = ?", productId));
        for (Map.Entry<String, Double> e : prices.entrySet()) {
            if (e.getValue() != null) {
                st.add(DuoDb.sql("INSERT INTO duo_variant_price (INSTANCE, PRODUCT, PRICE) VALUES (?, ?, ?)",
                        e.getKey(), productId, e.getValue()));
            }
        }
        DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
    }

    /** The values of one attribute, in ID order. */
    static java.util.List<String> values(AppView app, String attributeId) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT VALUE FROM attributevalue WHERE ATTRIBUTE_ID = ? ORDER BY ID",
                    attributeId)) {
                out.add(DuoDb.s(r[0]));
            }
        } catch (SQLException e) {
            // On failure the list is empty, so order() sorts every option under 999.
            log.warn("Option values not read: {}", e.getMessage());
        }
        return out;
    }

    /**
     * The grid of stocked options, ordered by size and then colour. Out-of-stock
     * options stay, with their stock shown in red.
     *
     * @return {@code [instanceId, description, price]}, null when cancelled or
     *         nothing can be chosen
     */
    public static Object[] choose(Component parent, AppView app, String productId,
            String name, double basePrice) {
        Map<String, Double> prices = prices(app, productId);
        java.util.List<String> sizes = values(app, DuoProductsPanel.sizeId(productId));
        java.util.List<String> colors = values(app, DuoProductsPanel.colorId(productId));

        java.util.List<Object[]> options = new java.util.ArrayList<>();
        try {
            // The inner join lists only instances that have a stockcurrent row at this inventory
            // location.
            for (Object[] r : DuoDb.rows(app, 0,
                "SELECT a.ID, a.DESCRIPTION, s.UNITS FROM attributesetinstance a "
                    + "JOIN stockcurrent s ON s.ATTRIBUTESETINSTANCE_ID = a.ID "
                    + "AND s.PRODUCT = ? AND s.LOCATION = ? "
                    + "WHERE a.ATTRIBUTESET_ID = ?",
                productId, app.getInventoryLocation(), DuoProductsPanel.setId(productId))) {
                options.add(new Object[] {DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.d(r[2])});
            }
        } catch (SQLException e) {
            DuoUi.error(parent, e.getMessage());
            return null;
        }
        if (options.isEmpty()) {
            DuoUi.error(parent, DuoUi.t("ui.variant.none"));
            return null;
        }
        options.sort(java.util.Comparator.comparingInt(
                o -> order(sizes, colors, (String) o[1])));

        // One-element arrays let the button listeners set the result and close the dialog, which
        // is created only after the buttons.
        Object[][] chosen = new Object[1][];
        JPanel grid = new JPanel(new GridLayout(0, 3, 10, 10));
        grid.setOpaque(false);
        DuoUi.Dialog[] holder = new DuoUi.Dialog[1];
        for (Object[] o : options) {
            // The price is fixed when the button is built and is returned exactly as shown.
            double price = prices.getOrDefault((String) o[0], basePrice);
            double stock = (Double) o[2];
            // Zero or negative stock is shown in red. The option can still be chosen.
            String stockColor = stock <= 0 ? "#DC2626" : "#64748B";
            JButton b = new JButton("<html><div style='text-align:center'>"
                    + "<b style='font-size:13px'>" + ((String) o[1]).replace(", ", " / ") + "</b><br>"
                    + "<span style='color:#2563EB'>" + DuoUi.money(price) + "</span><br>"
                    + "<span style='color:" + stockColor + "'>"
                    + DuoUi.t("ui.stock") + " " + DuoUi.number(stock) + "</span></div></html>");
            b.setFont(DuoTheme.font(Font.PLAIN, 13f));
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(150, 76));
            b.putClientProperty("JButton.arc", 14);
            b.addActionListener(e1 -> {
                chosen[0] = new Object[] {o[0], o[1], price};
                holder[0].dispose();
            });
            grid.add(b);
        }
        JScrollPane scroll = new JScrollPane(grid, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // (n + 2) / 3 is the number of rows, and each row takes 86px (a 76px button plus a 10px
        // gap), plus 4, up to 420. For example 7 options make 3 rows and 262px, and 5 rows would
        // need 434px, so they are capped at 420.
        scroll.setPreferredSize(new Dimension(500, Math.min(420, ((options.size() + 2) / 3) * 86 + 4)));

        holder[0] = new DuoUi.Dialog(parent,
                MessageFormat.format(DuoUi.t("ui.variant.choose"), name), scroll, 560);
        holder[0].addCancel(DuoUi.t("ui.cancel"));
        holder[0].open();
        // This stays null when the dialog is closed without a button click.
        return chosen[0];
    }

    /**
     * Sort key: size first, then colour; values not found sort last.
     */
    static int order(java.util.List<String> sizes, java.util.List<String> colors,
            String description) {
        // The description is split at the first ", " only, into the size and everything after it.
        // A description without ", " is looked up as both a size and a colour.
        String[] parts = description.split(", ", 2);
        int size = sizes.indexOf(parts[0]);
        int color = colors.indexOf(parts.length > 1 ? parts[1] : parts[0]);
        // For example, size index 2 and colour index 1 give 2001, and an unknown size and colour
        // give 999999. List.sort is stable, so equal keys keep query order.
        return (size < 0 ? 999 : size) * 1000 + (color < 0 ? 999 : color);
    }
}
