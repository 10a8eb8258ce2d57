/*
 * Builds JSON documents from the store database: a user list with password hashes, and
 * per-customer price lists with shared ordering settings. users and lists both read customers
 * through WsStore and skip any whose cleaned login is empty. lists also skips inactive customers,
 * while users keeps them with an active flag. signature strips the hashes from the users JSON, and
 * photos supplies product image hashes to lists. off returns the same top-level shape with
 * ordering disabled, and offered lists the filtered catalogue with tax included in the prices.
 */
package com.brivaro.pos.mobile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WsCatalog {

    public static final class Users {

        public final JsonObject json;                 // {"users":[...]} for every user with a login

        public final Map<String, String> passwords;   // customer id -> password hash

        Users(JsonObject json, Map<String, String> passwords) {
            this.json = json;
            this.passwords = passwords;
        }
    }

    private WsCatalog() {
    }

    public static Users users(Connection c) throws SQLException {
        // hashOld is called on the same connection before any customer is read.
        WsStore.hashOld(c);
        JsonArray list = new JsonArray();
        Map<String, String> passwords = new LinkedHashMap<>();
        for (WsStore.Customer u : WsStore.customers(c)) {
            String login = WsStore.cleanLogin(u.login);
            if (login.isEmpty()) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("cid", u.id);
            o.addProperty("login", login);
            // company falls back to the POS name. name is the contact, or else the POS name, but
            // only when a company exists. So a customer with neither a company nor a contact shows
            // the POS name once, as company, with an empty name.
            o.addProperty("company", u.company.isEmpty() ? u.posName : u.company);
            o.addProperty("name", u.contact.isEmpty() ? (u.company.isEmpty() ? "" : u.posName) : u.contact);
            o.addProperty("active", u.active);
            // passhash and the passwords entry are added only for a non-empty newPassword.
            if (!u.newPassword.isEmpty()) {
                o.addProperty("passhash", u.newPassword);
                passwords.put(u.id, u.newPassword);
            }
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("users", list);
        return new Users(out, passwords);
    }

    // The users JSON without the password hashes.
    public static String signature(Users u) {
        // Works on a deep copy so the passhash fields stay in u.json. The string changes whenever
        // any other user field changes.
        JsonObject copy = u.json.deepCopy();
        for (JsonElement e : copy.getAsJsonArray("users")) {
            e.getAsJsonObject().remove("passhash");
        }
        return copy.toString();
    }

    // Lists without product photos.
    public static JsonObject lists(Connection c, String storeName, JsonObject money, String zone) throws SQLException {
        return lists(c, storeName, money, zone, Collections.emptyMap());
    }

    // Photo summaries for the products that have a wholesale price.
    static Map<String, MobileCustomer.Photo> photos(Connection c) throws SQLException {
        Map<String, MobileCustomer.Photo> out = new HashMap<>();
        // Reads only products that have an image and a row in duo_ws_price. Images for which
        // MobileCustomer.photoOf returns null are left out, and the map is keyed by product id.
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT ID, IMAGE FROM products"
                        + " WHERE IMAGE IS NOT NULL AND ID IN (SELECT PRODUCT FROM duo_ws_price)")) {
            while (rs.next()) {
                MobileCustomer.Photo p = MobileCustomer.photoOf(rs.getBytes(2));
                if (p != null) {
                    out.put(rs.getString(1), p);
                }
            }
        }
        return out;
    }

    // Lenient number parsing for settings; bad input falls back to a default.
    static int intOf(String s, int def) {
        try {
            // Any RuntimeException, including a null s or a NumberFormatException, gives def. For
            // example, " 7 " gives 7 and "x" gives def.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
    static double numberOf(String s) {
        try {
            // Accepts a decimal comma and clamps negatives to 0. For example, "2,5" gives 2.5,
            // "-3" gives 0, and null or garbage gives 0.
            return Math.max(0, Double.parseDouble(s.trim().replace(',', '.')));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static JsonObject lists(Connection c, String storeName, JsonObject money, String zone,
            Map<String, MobileCustomer.Photo> photos) throws SQLException {
        JsonObject config = new JsonObject();
        config.addProperty("enabled", true);
        config.addProperty("storeName", storeName == null ? "" : storeName);
        config.add("money", money);
        // Settings are read with defaults, so missing keys give minDays 1, minAmount 0 and blank
        // strings.
        config.addProperty("minDays", intOf(WsStore.setting(c, "ws.mindays", "1"), 1));
        JsonArray offDays = new JsonArray();
        for (String d : WsStore.list(c, "ws.offdays")) {
            int n = intOf(d, 0);
            // Keeps only day numbers 1 to 7. Anything else is dropped, including unparseable
            // entries, which read as 0.
            if (n >= 1 && n <= 7) {
                offDays.add(n);
            }
        }
        config.add("offDays", offDays);
        // Closed dates, only well-formed yyyy-MM-dd entries.
        JsonArray offDates = new JsonArray();
        for (String d : WsStore.list(c, "ws.offdates")) {
            if (d.matches("\\d{4}-\\d{2}-\\d{2}")) {
                offDates.add(d);
            }
        }
        config.add("offDates", offDates);
        // Order cutoff time; blank when unset or malformed.
        String cutoff = WsStore.setting(c, "ws.cutoff", "").trim();
        // Accepts one or two hour digits, so 9:30 and 09:30 pass while 930 becomes blank.
        config.addProperty("cutoff", cutoff.matches("\\d{1,2}:\\d{2}") ? cutoff : "");
        config.addProperty("minAmount", numberOf(WsStore.setting(c, "ws.minamount", "0")));
        config.addProperty("wa", WsStore.setting(c, "ws.wa", ""));
        // True unless the setting is exactly false.
        config.addProperty("waOpen", !"false".equals(WsStore.setting(c, "ws.waopen", "true")));
        config.addProperty("msgLang", WsStore.msgLang(WsStore.setting(c, "ws.msglang", "")));
        config.addProperty("email", WsStore.setting(c, "ws.email", ""));
        config.addProperty("note", WsStore.setting(c, "ws.note", "").trim());
        config.addProperty("tz", zone == null ? "" : zone);

        // An empty ws.categories set means every category is offered. Otherwise only the listed
        // category ids are offered.
        Set<String> categories = WsStore.list(c, "ws.categories");
        Map<String, String> catNames = new LinkedHashMap<>();
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT ID, NAME FROM categories ORDER BY CATORDER, NAME")) {
            while (rs.next()) {
                catNames.put(rs.getString(1), rs.getString(2));
            }
        }

        Map<String, String[]> products = new HashMap<>(); // id -> {name, code, category, isscale}
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT ID, NAME, CODE, CATEGORY, ISSCALE FROM products")) {
            while (rs.next()) {
                // The row values are the name, the code with null turned into an empty string, the
                // category id, and ISSCALE as text, where 1 marks a scale product.
                products.put(rs.getString(1), new String[]{rs.getString(2), rs.getString(3) == null ? "" : rs.getString(3), rs.getString(4), String.valueOf(rs.getInt(5))});
            }
        }

        JsonArray lists = new JsonArray();
        for (WsStore.Customer u : WsStore.customers(c)) {
            if (!u.active || WsStore.cleanLogin(u.login).isEmpty()) {
                continue;
            }
            // id, name, code, cat, scale, price
            List<String[]> rows = new ArrayList<>();
            // Drops customer prices whose product is not in the products table or falls outside
            // the allowed categories.
            for (Map.Entry<String, Double> e : WsStore.prices(c, u.id).entrySet()) {
                String[] p = products.get(e.getKey());
                if (p == null || !(categories.isEmpty() || categories.contains(p[2]))) {
                    continue;
                }
                rows.add(new String[]{e.getKey(), p[0], p[1], p[2], p[3], String.valueOf(e.getValue())});
            }
            List<String> order = new ArrayList<>(catNames.keySet());
            // Sorts first by the category's position in the CATORDER, NAME order, then by name in
            // natural order. A category id missing from catNames gets index -1 and sorts first.
            rows.sort((a, b) -> {
                int ca = order.indexOf(a[3]), cb = order.indexOf(b[3]);
                return ca != cb ? Integer.compare(ca, cb) : MobileCatalog.naturalCompare(a[1], b[1]);
            });

            JsonArray items = new JsonArray();
            Set<String> used = new LinkedHashSet<>();
            for (String[] r : rows) {
                JsonObject p = new JsonObject();
                p.addProperty("id", r[0]);
                p.addProperty("name", r[1]);
                p.addProperty("code", r[2]);
                p.addProperty("cat", r[3] == null ? "" : r[3]);
                // Double.toString round-trips, so parsing the text back gives exactly the stored
                // price.
                p.addProperty("price", Double.parseDouble(r[5]));
                if ("1".equals(r[4])) {
                    p.addProperty("decimal", true); // scale product: quantity can be a fraction
                }
                MobileCustomer.Photo photo = photos.get(r[0]);
                if (photo != null) {
                    p.addProperty("photo", photo.hash);
                }
                items.add(p);
                // Collects the category ids that have products, so the category list below holds
                // only categories that are used, in catNames order. An id missing from catNames
                // gets no entry.
                used.add(r[3]);
            }
            JsonArray cats = new JsonArray();
            for (Map.Entry<String, String> e : catNames.entrySet()) {
                if (used.contains(e.getKey())) {
                    JsonObject cat = new JsonObject();
                    cat.addProperty("id", e.getKey());
                    cat.addProperty("name", e.getValue());
                    cats.add(cat);
                }
            }
            JsonObject l = new JsonObject();
            l.addProperty("cid", u.id);
            l.add("categories", cats);
            l.add("products", items);
            lists.add(l);
        }

        JsonObject out = new JsonObject();
        out.add("config", config);
        out.add("lists", lists);
        return out;
    }

    /**
     * Has the same top-level shape as lists, with enabled false and no lists, so a reader can
     * handle both the same way.
     */
    public static JsonObject off() {
        JsonObject config = new JsonObject();
        config.addProperty("enabled", false);
        JsonObject out = new JsonObject();
        out.add("config", config);
        out.add("lists", new JsonArray());
        return out;
    }

    // Catalogue items after the category filter, each with the first matching
    // default tax rate folded into the price (id, name, code, category name, price).
    public static List<String[]> offered(Connection c) throws SQLException {
        Set<String> categories = WsStore.list(c, "ws.categories");
        Map<String, Double> rates = new HashMap<>();
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT CATEGORY, RATE FROM taxes WHERE PARENTID IS NULL AND CUSTCATEGORY IS NULL")) {
            while (rs.next()) {
                // putIfAbsent keeps the first rate returned for each tax category and ignores
                // later ones.
                rates.putIfAbsent(rs.getString(1), rs.getDouble(2));
            }
        }
        List<String[]> out = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT p.ID, p.NAME, p.CODE, p.CATEGORY, c.NAME, p.PRICESELL, p.TAXCAT"
                + " FROM products p LEFT JOIN categories c ON c.ID = p.CATEGORY WHERE p.ISCOM = 0"
                + " ORDER BY c.NAME, p.NAME");
                ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                // Product ids starting with xxx99 are left out of the catalogue.
                if (rs.getString(1).startsWith("xxx99")) {
                    continue;
                }
                if (!(categories.isEmpty() || categories.contains(rs.getString(4)))) {
                    continue;
                }
                // Price with tax included, rounded to cents. A PRICESELL of 10.00 at rate 0.21
                // gives 12.10, and a tax category with no rate uses 0, which leaves the price
                // unchanged.
                double retail = Math.round(rs.getDouble(6) * (1 + rates.getOrDefault(rs.getString(7), 0.0)) * 100) / 100.0;
                out.add(new String[]{rs.getString(1), WsStore.nz(rs.getString(2)), WsStore.nz(rs.getString(3)), WsStore.nz(rs.getString(5)), String.valueOf(retail)});
            }
        }
        return out;
    }
}
