/*
 * Reads, edits and writes the variant list of one product held in a Properties object. The stored
 * form has one line per variant with pipe-separated fields color|size|price|stock. parseStored
 * turns that text into Variant objects, serialize turns them back, and afterSale rewrites the
 * stock of one line. When the "variants" key is absent, variants builds the list from separate
 * legacy size and color lists instead. Every path adds entries through add, which drops entries
 * with an empty color and size and keeps only the first entry for each [color,size] pair.
 */
package com.brivaro.pos.ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Option matrix for one product: each [color,size] choice with its own
 * price and stock.
 */
public final class ProductOptions {

    public static final String VARIANTS_KEY = "variants";
    // legacy comma/FF0C separated lists
    private static final String OLD_SIZES_KEY = "sizes";
    private static final String OLD_COLORS_KEY = "colors";
    public static final String PRICE_KEY = "option.price";
    public static final String QUANTITY_KEY = "option.qty";
    /**
     * Matches "=" followed by a number with comma thousands groups, such as "= 1,250" or
     * "=12,000,000", so oldSizes can remove those commas before splitList splits the text on
     * commas.
     */
    private static final Pattern THOUSANDS = Pattern.compile("(=\\s*\\d{1,3}(?:,\\d{3})+)");

    private ProductOptions() {}

    /** Immutable variant entry with an optional matrix stock. */
    public static final class Variant {

        public final String color;
        public final String size;
        /** null when this variant has no price of its own. */
        public final Double price;
        /** null means this variant has no matrix stock. */
        public final Double stock;

        public Variant(String color, String size, Double price) {
            this(color, size, price, null);
        }

        public Variant(String color, String size, Double price, Double stock) {
            this.color = clean(color);
            this.size = clean(size);
            // A negative price becomes null, so "-1" means the variant has no price of its own.
            this.price = price != null && price >= 0.0 ? price : null;
            this.stock = stock;
        }

        /** True when this entry describes the exact [color,size] choice. */
        public boolean matches(String lineColor, String lineSize) {
            // Both sides go through clean, so a null argument matches an empty field and
            // surrounding spaces are ignored.
            return color.equals(clean(lineColor)) && size.equals(clean(lineSize));
        }

        public String label() {
            // Gives "Red / XL" when both parts are set, and only the non-empty part otherwise.
            return color.isEmpty() ? size : (size.isEmpty() ? color : color + " / " + size);
        }

        public String toStored() {
            // The price field is left empty when null, and the stock field and its pipe appear
            // only when stock is set, e.g. (Red, XL, 12.5, 3.0) gives "Red|XL|12.5|3" and (Red,
            // XL, null, null) gives "Red|XL|".
            return color + "|" + size + "|"
                    + (price == null ? "" : plain(price))
                    + (stock == null ? "" : "|" + plain(stock));
        }

        private boolean sameChoiceAs(Variant other) {
            return color.equals(other.color) && size.equals(other.size);
        }

        private static String plain(double value) {
            // Whole numbers are written without ".0": 3.0 becomes "3", while 2.5 stays "2.5".
            return value == Math.rint(value)
                    ? String.valueOf((long) value)
                    : String.valueOf(value);
        }

        private static String clean(String text) {
            // Pipes, tabs and line breaks are replaced by a space, so a value can never split or
            // add a field or line in the stored format.
            return text == null ? "" : text.replaceAll("[|\\r\\n\\t]+", " ").trim();
        }
    }

    public static List<Variant> variants(Properties product) {
        if (product == null) {
            return Collections.<Variant>emptyList();
        }
        // Once the key is present, the stored list wins, even if it parses to no variants.
        String stored = product.getProperty(VARIANTS_KEY);
        if (stored != null) {
            return parseStored(stored);
        }
        return fromOldLists(product);   // legacy fallback
    }

    public static List<Variant> parseStored(String text) {
        List<Variant> out = new ArrayList<Variant>();
        if (text == null) {
            return out;
        }
        for (String line : text.split("[\\r\\n]+")) {
            // The limit -1 keeps trailing empty fields, so "Red|XL|" still yields three parts.
            // Missing fields default to "" or null, and unparseable numbers become null.
            String[] parts = line.split("\\|", -1);
            add(out, new Variant(
                    parts.length > 0 ? parts[0] : "",
                    parts.length > 1 ? parts[1] : "",
                    parts.length > 2 ? parsePrice(parts[2]) : null,
                    parts.length > 3 ? parseNumber(parts[3]) : null));
        }
        return out;
    }

    /**
     * The stored option blob after one [color,size] line sells. Returns
     * null when no matching matrix stock exists.
     */
    public static String afterSale(String storedVariants, String color,
            String size, double sold) {
        // Only the first matching variant that has a stock is reduced, e.g. stock 5 with sold 2
        // becomes 3. Matching variants without stock are skipped. A null return tells the caller
        // that nothing changed.
        List<Variant> vs = parseStored(storedVariants);
        boolean changed = false;
        for (int i = 0; i < vs.size(); i++) {
            Variant v = vs.get(i);
            if (v.stock != null && v.matches(color, size)) {
                vs.set(i, new Variant(v.color, v.size, v.price, v.stock - sold));
                changed = true;
                break;
            }
        }
        return changed ? serialize(vs) : null;
    }

    public static String serialize(List<Variant> variants) {
        // The variants pass through add again, so duplicate and empty choices are dropped before
        // writing. An empty list gives "".
        List<Variant> clean = new ArrayList<Variant>();
        for (Variant v : variants) {
            add(clean, v);
        }
        StringBuilder out = new StringBuilder();
        for (Variant v : clean) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(v.toStored());
        }
        return out.toString();
    }

    /** True when the product offers more than one variant. */
    public static boolean hasChoice(Properties product) {
        // Counts variants after duplicate and empty entries have been removed.
        return variants(product).size() > 1;
    }

    private static void add(List<Variant> list, Variant candidate) {
        // An entry with neither color nor size describes no choice and is never stored.
        if (candidate.color.isEmpty() && candidate.size.isEmpty()) {
            return;
        }
        for (Variant existing : list) {
            // The first entry for a [color,size] pair wins, and later ones are ignored.
            if (existing.sameChoiceAs(candidate)) {
                return;
            }
        }
        list.add(candidate);
    }

    private static Double parsePrice(String text) {
        return parseNumber(text);
    }

    private static Double parseNumber(String text) {
        try {
            // Commas are stripped, so "1,250" parses as 1250.0. Blank or invalid text gives null.
            String v = text == null ? "" : text.replace(",", "").trim();
            return v.isEmpty() ? null : Double.valueOf(v);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static List<Variant> fromOldLists(Properties product) {
        // The "sizes" and "colors" keys fall back to the singular "size" and "color" keys.
        List<String[]> sizes = oldSizes(product.getProperty(
                OLD_SIZES_KEY, product.getProperty("size")));
        List<String> colors = splitList(product.getProperty(
                OLD_COLORS_KEY, product.getProperty("color")));
        List<Variant> out = new ArrayList<Variant>();

        // With only colors, the variants have no price. With only sizes, each size keeps its own
        // price. With both, every color is paired with every size, e.g. colors "Red,Blue" and
        // sizes "S=10,M=12" give Red/S 10, Red/M 12, Blue/S 10 and Blue/M 12. If both lists are
        // empty, the result is empty.
        if (sizes.isEmpty()) {
            for (String color : colors) {
                add(out, new Variant(color, "", null));
            }
        } else if (colors.isEmpty()) {
            for (String[] size : sizes) {
                add(out, new Variant("", size[0], parsePrice(size[1])));
            }
        } else {
            for (String color : colors) {
                for (String[] size : sizes) {
                    add(out, new Variant(color, size[0], parsePrice(size[1])));
                }
            }
        }
        return out;
    }

    private static List<String[]> oldSizes(String text) {
        List<String[]> out = new ArrayList<String[]>();
        if (text == null) {
            return out;
        }
        Matcher m = THOUSANDS.matcher(text);
        StringBuffer cleaned = new StringBuffer();
        // The text is rebuilt with commas removed only inside "=number" groups: "S=1,200, M=1,500"
        // becomes "S=1200, M=1500", and the commas between entries stay.
        while (m.find()) {
            m.appendReplacement(cleaned,
                    Matcher.quoteReplacement(m.group(1).replace(",", "")));
        }
        m.appendTail(cleaned);

        Set<String> seen = new HashSet<String>();
        for (String entry : splitList(cleaned.toString())) {
            // "XL = 15" splits into size "XL" and price text "15". An entry without "=" gets price
            // text "", which parsePrice turns into null. A repeated size name is skipped.
            int eq = entry.indexOf('=');
            String size = (eq < 0 ? entry : entry.substring(0, eq)).trim();
            if (size.isEmpty() || !seen.add(size)) {
                continue;
            }
            out.add(new String[]{
                size,
                eq < 0 ? "" : entry.substring(eq + 1).trim()});
        }
        return out;
    }

    private static List<String> splitList(String text) {
        List<String> out = new ArrayList<String>();
        if (text == null) {
            return out;
        }
        // Splits on ASCII commas, fullwidth commas, semicolons and line breaks. It trims each part
        // and drops blanks and repeats while keeping the first-seen order.
        for (String part : text.split("[,\\uFF0C;\\n\\r]+")) {
            String value = part.trim();
            if (!value.isEmpty() && !out.contains(value)) {
                out.add(value);
            }
        }
        return out;
    }
}
