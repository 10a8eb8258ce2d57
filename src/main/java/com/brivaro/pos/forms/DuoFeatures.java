/*
 * Holds the on/off switch of each optional feature in a static map. The map starts from defaults
 * taken from system properties; load fills it from the shop settings and save writes it back. The
 * menu asks allows for each page class and the payment screen asks allowsPayment for each method.
 * Both map the name to a feature through fixed tables and let anything not listed through. The map
 * is replaced whole rather than changed in place, so readers on any thread see either the old or
 * the new set of switches.
 */
package com.brivaro.pos.forms;

import com.brivaro.pos.ui.DuoSettings;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which optional features this shop uses. The super user switches them on the features card;
 * they are kept in the shop settings ({@code duo_settings}, keys {@code feature.<name>}).
 * A feature that is off takes its menu pages and payment buttons away.
 */
public final class DuoFeatures {

    /** Every feature: key, title key and help key. */
    public static final String[][] LIST = {
        {"orders", "ui.feat.orders", "ui.feat.ordershelp"},
        {"shop", "ui.feat.shop", "ui.feat.shophelp"},
        {"customerorders", "ui.feat.customerorders", "ui.feat.customerordershelp"},
        {"phoneorders", "ui.feat.phoneorders", "ui.feat.phoneordershelp"},
        {"wholesale", "ui.feat.wholesale", "ui.feat.wholesalehelp"},
        {"coupons", "ui.feat.coupons", "ui.feat.couponshelp"},
        {"vouchers", "ui.feat.vouchers", "ui.feat.vouchershelp"},
        {"points", "ui.feat.points", "ui.feat.pointshelp"},
        {"labels", "ui.feat.labels", "ui.feat.labelshelp"},
        {"arca", "ui.feat.arca", "ui.feat.arcahelp"},
    };

    /** Pages that exist only with a feature: page class to feature key. */
    private static final Map<String, String> PAGES = Map.of(
        "com.brivaro.pos.ui.DuoWebOrdersPanel", "orders",
        "com.brivaro.pos.ui.DuoPhoneOrdersPanel", "phoneorders",
        "com.brivaro.pos.ui.DuoWholesalePanel", "wholesale",
        "com.brivaro.pos.ui.DuoCouponsPanel", "coupons",
        "com.brivaro.pos.ui.DuoVouchersPanel", "vouchers",
        "com.brivaro.pos.ui.DuoPointsPanel", "points",
        "com.brivaro.pos.inventory.LabelPrintPanel", "labels"
    );

    /** Payment methods that exist only with a feature: method to feature key. */
    private static final Map<String, String> PAYMENTS = Map.of(
        "voucherin", "vouchers",
        "points", "points",
        "coupon", "coupons"
    );

    /** Food pages, present only in a food build. */
    private static final String FOOD_PACKAGE = "com.brivaro.pos.food.";

    /**
     * Prefixed to each feature key to form its settings key, for example "feature.coupons".
     */
    private static final String KEY = "feature.";

    /** The switches as last read or saved; defaults until {@link #load} runs. */
    private static volatile Map<String, Boolean> state = defaults();

    private DuoFeatures() {
    }

    /**
     * Every feature starts on, except the shop and ARCA, which follow the edition chosen for this
     * installation.
     */
    private static Map<String, Boolean> defaults() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String[] f : LIST) {
            map.put(f[0], true);
        }
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case, so without it these two start off.
        map.put("shop", Boolean.getBoolean("duopos.edition.online"));
        map.put("arca", Boolean.getBoolean("duopos.edition.arca"));
        return map;
    }

    /** Reads the switches of this shop's database. */
    public static void load(AppView app) {
        Map<String, Boolean> map = defaults();
        for (String[] f : LIST) {
            // Each feature's default is passed along with its settings key, and the result
            // replaces the default in a fresh map.
            map.put(f[0], DuoSettings.flag(app, KEY + f[0], map.get(f[0])));
        }
        // Publishing the finished map in one assignment keeps other threads from seeing a
        // half-filled one.
        state = map;
    }

    /** The switches: feature key to on/off. */
    public static Map<String, Boolean> current() {
        // A copy is returned, so callers can neither change the switches nor see later loads or
        // saves through it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(state));
    }

    /** Saves the switches to the shop settings and uses them from now on. */
    public static void save(AppView app, Map<String, Boolean> features) throws SQLException {
        Map<String, String> values = new LinkedHashMap<>();
        // Starting from the current map keeps features absent from the argument at their present
        // value.
        Map<String, Boolean> map = new LinkedHashMap<>(state);
        for (Map.Entry<String, Boolean> f : features.entrySet()) {
            // A null value counts as off and is saved as "false".
            values.put(KEY + f.getKey(), String.valueOf(Boolean.TRUE.equals(f.getValue())));
            map.put(f.getKey(), Boolean.TRUE.equals(f.getValue()));
        }
        // Settings are written first; if that throws, state keeps the old switches.
        DuoSettings.save(app, values);
        state = map;
    }

    /** Whether the feature is on. */
    public static boolean on(String feature) {
        // An unknown key, or one never set, reads as off.
        return Boolean.TRUE.equals(state.get(feature));
    }

    /** Whether the menu may offer this page or permission. */
    public static boolean allows(String permission) {
        if (permission.startsWith(FOOD_PACKAGE)) {
            // Food pages ignore the switches and depend only on the duopos.food property or
            // EditionChoice.foodOnly.
            return Boolean.getBoolean("duopos.food") || EditionChoice.foodOnly();
        }
        String feature = PAGES.get(permission);
        // A page or permission not in PAGES is always allowed; DuoCouponsPanel, for example, shows
        // only while coupons is on.
        return feature == null || on(feature);
    }

    /** Whether the payment method may be offered at all. */
    public static boolean allowsPayment(String method) {
        String feature = PAYMENTS.get(method);
        // Methods outside PAYMENTS are always allowed; "coupon" needs the coupons feature.
        return feature == null || on(feature);
    }
}
