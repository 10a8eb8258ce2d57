package com.brivaro.pos.food;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What the restaurant package reads off a product's free-form properties.
 *
 * Keys are namespaced "food.*" so they cannot collide with anything upstream.
 */
public final class FoodConfig {

    public static final String COOK = "food.cook";       // doneness / how made
    public static final String SPICE = "food.spice";     // heat level
    public static final String EXTRA = "food.extra";     // paid add-ons
    public static final String EXCLUDE = "food.exclude"; // what can be left out
    public static final String STORAGE = "food.storage"; // ambient | chilled | frozen
    public static final String SHELF = "food.shelf";     // shelf life in days
    public static final String BATCH = "food.batch";     // track this as batches

    public static final String AMBIENT = "ambient";
    public static final String CHILLED = "chilled";
    public static final String FROZEN = "frozen";

    private FoodConfig() {
    }

    /** An add-on and what it costs ("Bacon" / 3.00). */
    public static final class Extra {
        public final String name;
        public final double price;

        public Extra(String name, double price) {
            // The name is trimmed here, so a null name throws.
            this.name = name.trim();
            this.price = price;
        }

        /** Stored on the product as "name|price"; see serializeExtras. */
        public String toStored() {
            return name + "|" + plain(price);
        }
    }

    public static List<String> list(Properties p, String key) {
        List<String> out = new ArrayList<>();
        String raw = p == null ? null : p.getProperty(key);
        if (raw == null) {
            return out;
        }
        // Splits on commas or newlines, trims, drops blanks and repeats, and keeps the first-seen
        // order.
        for (String part : raw.split("[,\\n]")) {
            String s = part.trim();
            if (!s.isEmpty() && !out.contains(s)) {
                out.add(s);
            }
        }
        return out;
    }

    public static List<Extra> extras(Properties p) {
        return parseExtras(p == null ? null : p.getProperty(EXTRA));
    }

    /**
     * One extra per line, written "Bacon|3.00". The price defaults to 0 when there
     * is no separator, so a plain list of names still works.
     */
    public static List<Extra> parseExtras(String raw) {
        List<Extra> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        // Accept newline or ";" so a property line can hold several.
        for (String line : raw.split("[\\n;]")) {
            String s = line.trim();
            if (s.isEmpty()) {
                continue;
            }
            // The last separator is used, so a name may contain one: "A|B|2" gives name "A|B" and
            // price 2.
            int bar = s.lastIndexOf('|');
            if (bar < 0) {
                // Also accept "Bacon=3.00".
                bar = s.lastIndexOf('=');
            }
            String name = bar < 0 ? s : s.substring(0, bar);
            double price = 0.0;
            if (bar >= 0) {
                try {
                    // A leading "+" and commas are stripped: "+1,000" reads as 1000.
                    price = Double.parseDouble(s.substring(bar + 1).trim().replace(",", "").replace("+", ""));
                } catch (NumberFormatException ignore) {
                    // Unreadable price: keep the whole text as the name, charge nothing.
                    name = s;
                }
            }
            // An entry such as "|3" has an empty name and is dropped.
            if (!name.trim().isEmpty()) {
                // Negative prices are clamped to 0.
                out.add(new Extra(name, Math.max(0.0, price)));
            }
        }
        return out;
    }

    /** The stored property form of a list of extras: one "name|price" per line. */
    public static String serializeExtras(List<Extra> extras) {
        StringBuilder b = new StringBuilder();
        for (Extra e : extras) {
            if (b.length() > 0) {
                b.append('\n');
            }
            b.append(e.toStored());
        }
        return b.toString();
    }

    /** Does this product have anything to choose at the till? */
    public static boolean hasChoices(Properties p) {
        // Any one non-empty list is enough to count as having choices.
        return !list(p, COOK).isEmpty()
                || !list(p, SPICE).isEmpty()
                || !extras(p).isEmpty()
                || !list(p, EXCLUDE).isEmpty();
    }

    public static String storage(Properties p) {
        String s = p == null ? null : p.getProperty(STORAGE);
        return CHILLED.equals(s) || FROZEN.equals(s) ? s : AMBIENT;
    }

    /** Shelf life in days; 0 means "not something that expires". */
    public static int shelfDays(Properties p) {
        try {
            // Negative values become 0. An unreadable value or a null p is caught and also gives
            // 0.
            return Math.max(0, Integer.parseInt(p.getProperty(SHELF, "0").trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Whether this product is tracked as batches. */
    public static boolean tracksBatches(Properties p) {
        // Only the exact lowercase "true" turns batch tracking on.
        return p != null && "true".equals(p.getProperty(BATCH));
    }

    static String plain(double v) {
        // Whole numbers print without decimals: 3.0 gives "3", while 2.5 stays "2.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
