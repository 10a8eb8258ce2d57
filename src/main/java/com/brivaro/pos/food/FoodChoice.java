package com.brivaro.pos.food;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * What has been put on a single line: the cook, the heat, the extras and what was
 * left out. It is stored on the line's ticket properties as plain strings.
 */
public final class FoodChoice {

    /**
     * Line keys are "food.line.*", kept apart from the product keys in FoodConfig, which use
     * "food.*".
     */
    public static final String COOK = "food.line.cook";
    public static final String SPICE = "food.line.spice";
    public static final String EXTRA = "food.line.extra";
    public static final String EXCLUDE = "food.line.exclude";
    /** Total added by extras. */
    public static final String EXTRA_TOTAL = "food.line.extratotal";
    /** One readable line summarising the choice. */
    public static final String SUMMARY = "food.summary";
    /** Weight sold by this line, in kg. */
    public static final String WEIGHT = "food.weight";

    public String cook = "";
    public String spice = "";
    public final List<FoodConfig.Extra> extras = new ArrayList<>();
    public final List<String> excludes = new ArrayList<>();

    public double extraTotal() {
        double sum = 0.0;
        for (FoodConfig.Extra e : extras) {
            sum += e.price;
        }
        return sum;
    }

    public boolean isEmpty() {
        return cook.isEmpty() && spice.isEmpty() && extras.isEmpty() && excludes.isEmpty();
    }

    /** What the printed ticket shows, e.g. "Medium rare · Hot · +Bacon · -Bun". */
    public String summary() {
        List<String> parts = new ArrayList<>();
        if (!cook.isEmpty()) {
            parts.add(cook);
        }
        if (!spice.isEmpty()) {
            parts.add(spice);
        }
        for (FoodConfig.Extra e : extras) {
            parts.add("+" + e.name);
        }
        for (String x : excludes) {
            parts.add("-" + x);
        }
        // Parts are joined with a spaced middle dot (U+00B7).
        return String.join(" \u00B7 ", parts);
    }

    public void applyTo(Properties line) {
        put(line, COOK, cook);
        put(line, SPICE, spice);
        // Newlines become ";" so the value stays on one property line. parseExtras also splits on
        // ";", so from() reads it back.
        put(line, EXTRA, FoodConfig.serializeExtras(extras).replace('\n', ';'));
        put(line, EXCLUDE, String.join(",", excludes));
        // Whole totals lose their decimals: 3.00 is stored as "3".
        put(line, EXTRA_TOTAL, extras.isEmpty() ? "" : FoodConfig.plain(extraTotal()));
        put(line, SUMMARY, summary());
    }

    /**
     * A null gives an empty choice. The total and summary are not read back; they are recomputed
     * from the parts.
     */
    public static FoodChoice from(Properties line) {
        FoodChoice c = new FoodChoice();
        if (line == null) {
            return c;
        }
        c.cook = line.getProperty(COOK, "");
        c.spice = line.getProperty(SPICE, "");
        c.extras.addAll(FoodConfig.parseExtras(line.getProperty(EXTRA)));
        for (String x : line.getProperty(EXCLUDE, "").split(",")) {
            if (!x.trim().isEmpty()) {
                c.excludes.add(x.trim());
            }
        }
        return c;
    }

    public static void clear(Properties line) {
        // An empty choice has only empty values, so this removes every food key from the line.
        new FoodChoice().applyTo(line);
    }

    private static void put(Properties p, String key, String value) {
        // Empty values are removed rather than stored as "", so a missing key always means
        // "nothing chosen".
        if (value == null || value.isEmpty()) {
            p.remove(key);
        } else {
            p.setProperty(key, value);
        }
    }

    /** "0.452 kg x 89.00" — the weighing line. */
    public static String weightSummary(double kg, String pricePerKg) {
        // Locale.ROOT keeps a dot as the decimal sign: 0.4521 kg at "89.00" gives "0.452 kg x
        // 89.00".
        return String.format(Locale.ROOT, "%.3f kg x %s", kg, pricePerKg);
    }
}
