package com.brivaro.pos.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brivaro.pos.ticket.ProductOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Decides which stock numbers the POS should hand to the shop.
 *
 * <p>The product gets its total (the sum of the counted variant rows when there
 * are any), the counted rows go to the variations. Variant rows that carry no
 * stock number are left out.</p>
 */
public final class StockPlanner {

    private StockPlanner() {
    }

    /** What the POS knows about one product it wants to send. */
    public static final class PosItem {
        public final String reference;
        public final String name;
        /** The product's total stock, or null. */
        public final Double total;
        public final List<ProductOptions.Variant> variants;

        public PosItem(String reference, String name, Double total,
                List<ProductOptions.Variant> variants) {
            this.reference = reference == null ? "" : reference.trim();
            this.name = name == null ? "" : name;
            this.total = total;
            this.variants = variants == null ? new ArrayList<>() : variants;
        }
    }

    /** One counted variation row. */
    public static final class VariantQuantity {
        public final String color;
        public final String size;
        public final int quantity;

        VariantQuantity(String color, String size, int quantity) {
            this.color = color;
            this.size = size;
            this.quantity = quantity;
        }

        /** Comparison key for the quantity sent last time. */
        public String key(String sku) {
            // The product total is looked up under the bare SKU, and variation rows under this
            // key.
            return sku + "|" + color + "|" + size;
        }

        /** The combination as a readable label, e.g. "Black / M". */
        public String label() {
            return color.isEmpty() ? size : size.isEmpty() ? color : color + " / " + size;
        }
    }

    /** One product to send: its total plus every counted variation row. */
    public static final class Plan {
        public final String sku;
        public final String name;
        /** Null when there is no total to send. */
        public final Integer productQuantity;
        public final List<VariantQuantity> variants;

        Plan(String sku, String name, Integer productQuantity, List<VariantQuantity> variants) {
            this.sku = sku;
            this.name = name;
            this.productQuantity = productQuantity;
            this.variants = variants;
        }

        /** True when anything differs from what was sent last time. */
        public boolean changedFrom(Map<String, Integer> sent) {
            // A null total never counts as a change. A key missing from sent does.
            if (productQuantity != null && !productQuantity.equals(sent.get(sku))) {
                return true;
            }
            for (VariantQuantity v : variants) {
                if (!Integer.valueOf(v.quantity).equals(sent.get(v.key(sku)))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @param items the POS catalogue with its stock
     * @param reserve how many units are held back from what the POS counts
     * @return one plan per product that has anything to send
     */
    public static List<Plan> plan(List<PosItem> items, int reserve) {
        List<Plan> plans = new ArrayList<>();
        for (PosItem item : items) {
            if (item.reference.isEmpty()) {
                continue; // no SKU to send under
            }
            List<VariantQuantity> variants = new ArrayList<>();
            double counted = 0;
            boolean anyCounted = false;
            for (ProductOptions.Variant v : item.variants) {
                if (v.stock == null) {
                    continue; // no stock number: left out
                }
                anyCounted = true;
                // Negative rows add 0 to the total, and the reserve is taken once from the sum,
                // not per row. Example: rows 3, -2, 5 with reserve 1 → rows sent as 2, 0, 4, total
                // 8 → 7.
                counted += Math.max(0, v.stock.doubleValue());
                variants.add(new VariantQuantity(v.color, v.size, shown(v.stock.doubleValue(), reserve)));
            }
            // Counted rows override item.total. The stored total is used only when no row has a
            // stock number.
            Integer product = anyCounted ? Integer.valueOf(shown(counted, reserve))
                    : item.total == null ? null : Integer.valueOf(shown(item.total.doubleValue(), reserve));
            if (product == null && variants.isEmpty()) {
                continue;
            }
            plans.add(new Plan(item.reference, item.name, product, variants));
        }
        return plans;
    }

    static int shown(double stock, int reserve) {
        // Fractions are cut down and the result never drops below 0. Example: 4.6 with reserve 2 →
        // 2, and 1 with reserve 2 → 0.
        return (int) Math.max(0, Math.floor(stock - reserve));
    }

    /**
     * Finds the POS row whose colour/size are among a shop combination's
     * options; null when the POS does not know the combination.
     */
    public static ProductOptions.Variant matchVariant(List<ProductOptions.Variant> variants,
            List<String> options) {
        List<String> values = new ArrayList<>();
        for (String option : options) {
            values.add(option.trim().toLowerCase(Locale.ROOT));
        }
        for (ProductOptions.Variant variant : variants) {
            // An empty colour or size matches any option, so a row with both empty matches every
            // combination. The first matching row wins, so list order matters.
            boolean colorOk = variant.color.isEmpty()
                    || values.contains(variant.color.toLowerCase(Locale.ROOT));
            boolean sizeOk = variant.size.isEmpty()
                    || values.contains(variant.size.toLowerCase(Locale.ROOT));
            if (colorOk && sizeOk) {
                return variant;
            }
        }
        return null;
    }

    /**
     * Finds the shop variation whose options carry the POS row's colour/size;
     * null when the shop offers no such combination.
     */
    public static JsonObject matchVariation(List<JsonObject> variations, String color,
            String size) {
        for (JsonObject variation : variations) {
            if (!variation.has("attributes") || !variation.get("attributes").isJsonArray()) {
                continue;
            }
            List<String> options = new ArrayList<>();
            JsonArray attributes = variation.getAsJsonArray("attributes");
            for (JsonElement attribute : attributes) {
                JsonObject object = attribute.getAsJsonObject();
                if (object.has("option") && !object.get("option").isJsonNull()) {
                    options.add(object.get("option").getAsString().trim()
                            .toLowerCase(Locale.ROOT));
                }
            }
            boolean colorOk = color.isEmpty() || options.contains(
                    color.trim().toLowerCase(Locale.ROOT));
            boolean sizeOk = size.isEmpty() || options.contains(size.trim().toLowerCase(Locale.ROOT));
            // Unlike matchVariant, a POS row with neither colour nor size never matches.
            if (colorOk && sizeOk && (!color.isEmpty() || !size.isEmpty())) {
                return variation;
            }
        }
        return null;
    }
}
