package com.brivaro.pos.online;

import com.google.gson.JsonObject;
import com.brivaro.pos.ticket.ProductOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Copies POS stock to the web shop: the quantity of each product and
 * variant, minus a reserve per product.
 */
public final class OnlineStockSync {

    private OnlineStockSync() {
    }

    /** What one round did, for the log and for a screen that asks. */
    public static final class Report {

        public final LocalDateTime time = LocalDateTime.now();
        public int checked;
        public int updated;
        /** SKUs the shop has no product for. */
        public final List<String> notInShop = new ArrayList<>();
        /** Variants the shop has no variation for. */
        public final List<String> noVariation = new ArrayList<>();
        /** Network or shop errors, per product. */
        public final List<String> errors = new ArrayList<>();

        public boolean ok() {
            return errors.isEmpty();
        }
    }

    /**
     * Counts consecutive failures only. Any product that goes through resets the count.
     */
    private static final int GIVE_UP_AFTER_ERRORS = 5;

    /** Reads the POS stock and brings the shop along. */
    public static Report run(Connection connection, OnlineSettings settings,
                             boolean fullResync) throws SQLException {
        return run(items(connection), new WooClient(settings), settings.reserve,
                fullResync, cacheFile());
    }

    /** Sends what changed since the last round; errors go into the report
     *  and the round stops after several in a row. */
    static Report run(List<StockPlanner.PosItem> items, WooClient shop, int reserve,
                      boolean fullResync, Path cacheFile) {
        Report report = new Report();
        // A full resync starts from an empty map, so every plan counts as changed. The cache is
        // then overwritten with what this round sent.
        Map<String, Integer> sent = fullResync ? new HashMap<>() : readCache(cacheFile);
        int failures = 0;

        for (StockPlanner.Plan plan : StockPlanner.plan(items, reserve)) {
            // Products whose plan matches what was last sent are skipped without contacting the
            // shop.
            if (!plan.changedFrom(sent)) {
                continue;
            }
            // Counts products looked up in the shop, not writes. updated counts the writes.
            report.checked++;
            try {
                JsonObject product = shop.findProductBySku(plan.sku);
                if (product == null) {
                    // Never put into the cache, so it is looked up again every round until the
                    // shop has the SKU.
                    report.notInShop.add(plan.sku);
                    continue;
                }
                long id = product.get("id").getAsLong();
                // A product without a "type" counts as simple.
                boolean variable = product.has("type") && "variable".equals(product.get("type").getAsString());
                // A variable product with no POS variants falls through to the product-level
                // quantity, when there is one.
                if (variable && !plan.variants.isEmpty()) {
                    List<JsonObject> variations = shop.variations(id);
                    for (StockPlanner.VariantQuantity v : plan.variants) {
                        if (Integer.valueOf(v.quantity).equals(sent.get(v.key(plan.sku)))) {
                            continue;
                        }
                        JsonObject variation = StockPlanner.matchVariation(variations, v.color, v.size);
                        if (variation == null) {
                            // the shop has no such variation: reported, not created
                            report.noVariation.add(plan.sku + " " + v.label());
                            continue;
                        }
                        shop.setVariationStock(id, variation.get("id").getAsLong(), v.quantity);
                        // The cache changes only after the shop accepted the write. If a product
                        // fails partway, its remaining variants are resent next round.
                        sent.put(v.key(plan.sku), v.quantity);
                        report.updated++;
                    }
                } else if (plan.productQuantity != null) {
                    shop.setProductStock(id, plan.productQuantity);
                    sent.put(plan.sku, plan.productQuantity);
                    report.updated++;
                }
                failures = 0;
            } catch (OnlineException e) {
                report.errors.add(plan.sku + ": " + e.getMessage());
                // Stopping leaves the remaining products for the next round. The cache below still
                // keeps what went through before the stop.
                if (++failures >= GIVE_UP_AFTER_ERRORS) {
                    report.errors.add("Stopped after " + GIVE_UP_AFTER_ERRORS + " errors in a row");
                    break;
                }
            }
        }
        // Written even after an early stop or with errors, so successful writes are not repeated.
        writeCache(cacheFile, sent);
        return report;
    }

    /** POS stock with the attributes that name the variants. */
    static List<StockPlanner.PosItem> items(Connection connection) throws SQLException {
        // Summed because one product can have several locations, each with a row.
        Map<String, Double> totals = new HashMap<>();
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT PRODUCT, SUM(UNITS) FROM stockcurrent GROUP BY PRODUCT");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                // Summed over locations. A product with no stockcurrent rows gets a null total
                // further down.
                totals.put(rs.getString(1), rs.getDouble(2));
            }
        }
        List<StockPlanner.PosItem> items = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT ID, REFERENCE, NAME, ATTRIBUTES, ISSERVICE FROM products");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                // Non-zero ISSERVICE marks a service, which is skipped entirely.
                if (rs.getInt(5) != 0) {
                    continue; // a service has no stock
                }
                List<ProductOptions.Variant> variants = new ArrayList<>();
                byte[] attributes = rs.getBytes(4);
                if (attributes != null && attributes.length > 0) {
                    Properties properties = new Properties();
                    try {
                        // Invalid XML raises InvalidPropertiesFormatException, an IOException. The
                        // product is then still listed, only without variants.
                        properties.loadFromXML(new ByteArrayInputStream(attributes));
                        variants = ProductOptions.variants(properties);
                    } catch (IOException plain) {
                        variants = new ArrayList<>(); // unreadable attributes: no variants
                    }
                }
                items.add(new StockPlanner.PosItem(rs.getString(2), rs.getString(3),
                        totals.get(rs.getString(1)), variants));
            }
        }
        return items;
    }

    // --- What was sent last time, so that a round only moves what has changed. ---

    static Path cacheFile() {
        // The cache lives per machine and user. A till that becomes host works from its own file,
        // or from none, which sends everything.
        return Paths.get(System.getProperty("user.home"), "online-stock-sent.properties");
    }

    static Map<String, Integer> readCache(Path file) {
        Map<String, Integer> sent = new HashMap<>();
        // No file means an empty map, so everything is sent.
        if (!Files.isRegularFile(file)) {
            return sent;
        }
        try (InputStream in = Files.newInputStream(file)) {
            Properties p = new Properties();
            p.load(in);
            for (String key : p.stringPropertyNames()) {
                try {
                    // Values are trimmed. A non-numeric line is dropped, which makes that key
                    // count as never sent.
                    sent.put(key, Integer.valueOf(p.getProperty(key).trim()));
                } catch (NumberFormatException corrupt) {
                    // damaged line, that product gets fully sent on the next round
                }
            }
        } catch (IOException unreadable) {
            // An unreadable file behaves like a missing one: a full send.
            return new HashMap<>();
        }
        return sent;
    }

    static void writeCache(Path file, Map<String, Integer> sent) {
        Properties p = new Properties();
        sent.forEach((key, value) -> p.setProperty(key, String.valueOf(value)));
        // Replaces the whole file. A failed write is only logged by omission, and the next round
        // may resend.
        try (OutputStream out = Files.newOutputStream(file)) {
            p.store(out, "Stock last sent to the web shop");
        } catch (IOException lost) {
            // not saved: the next round may send again
        }
    }
}
