package com.brivaro.pos.mobile;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The catalogue phones and customers order from: the products on sale with
 * their prices, what is sold out, the tables with their codes, the opening
 * hours and the customer texts and photos.
 */
public final class MobileCatalog {

    /** Setting with the sold-out product ids, comma-joined. */
    static final String SOLD_OUT = "phone.soldout";

    private MobileCatalog() {}

    /** A shop setting from {@code duo_settings}, or null when it is not there. */
    public static String setting(Connection c, String key) {
        try (PreparedStatement st = c.prepareStatement("SELECT VAL FROM duo_settings WHERE ID = ?")) {
            st.setString(1, key);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            // no settings table yet
            return null;
        }
    }

    /** Compares names with their numbers as numbers, so "A2" comes before "A10". */
    public static int naturalCompare(String a, String b) {
        String x = a == null ? "" : a;
        String y = b == null ? "" : b;
        int i = 0;
        int j = 0;
        while (i < x.length() && j < y.length()) {
            char cx = x.charAt(i);
            char cy = y.charAt(j);
            if (Character.isDigit(cx) && Character.isDigit(cy)) {
                int si = i;
                int sj = j;
                while (i < x.length() && Character.isDigit(x.charAt(i))) {
                    i++;
                }
                while (j < y.length() && Character.isDigit(y.charAt(j))) {
                    j++;
                }
                String nx = x.substring(si, i).replaceFirst("^0+(?=.)", "");
                String ny = y.substring(sj, j).replaceFirst("^0+(?=.)", "");
                int byNumber = nx.length() != ny.length()
                        ? Integer.compare(nx.length(), ny.length()) : nx.compareTo(ny);
                if (byNumber != 0) {
                    return byNumber;
                }
            } else {
                int byChar = Character.compare(Character.toLowerCase(cx), Character.toLowerCase(cy));
                if (byChar != 0) {
                    return byChar;
                }
                i++;
                j++;
            }
        }
        return Integer.compare(x.length() - i, y.length() - j);
    }

    /** The products marked sold out. */
    public static Set<String> soldOut(Connection c) throws SQLException {
        Set<String> out = new LinkedHashSet<>();
        String v = setting(c, SOLD_OUT);
        if (v != null) {
            for (String id : v.split(",")) {
                if (!id.trim().isEmpty()) {
                    out.add(id.trim());
                }
            }
        }
        return out;
    }

    /**
     * The catalogue the relay shows: {@code shop, serve, open, close, codeOn,
     * wifi, tz, categories[{id,name}], products[{id,name,cat,price,soldOut,photo?,
     * texts{lang:{name,description}}}], tables[{id,name,floor,code,token}]}.
     * Prices include tax. {@code photos} receives the photos the products name.
     */
    static JsonObject menu(Connection c, String shop, Map<String, MobileCustomer.Photo> photos)
            throws SQLException {
        JsonObject out = new JsonObject();
        out.addProperty("shop", shop == null ? "" : shop);
        out.addProperty("serve", MobileCustomer.serveOf(setting(c, "customer.serve")));
        out.addProperty("open", nz(setting(c, "customer.open")));
        out.addProperty("close", nz(setting(c, "customer.close")));
        out.addProperty("codeOn", "true".equals(setting(c, "customer.codeon")));
        out.addProperty("wifi", "true".equals(setting(c, "customer.wifi")));
        out.addProperty("tz", ZoneId.systemDefault().getId());

        JsonArray categories = new JsonArray();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT ID, NAME FROM categories ORDER BY CATORDER, NAME")) {
            while (rs.next()) {
                JsonObject cat = new JsonObject();
                cat.addProperty("id", rs.getString(1));
                cat.addProperty("name", nz(rs.getString(2)));
                categories.add(cat);
            }
        }
        out.add("categories", categories);

        Map<String, Double> rates = new HashMap<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT CATEGORY, RATE FROM taxes WHERE PARENTID IS NULL AND CUSTCATEGORY IS NULL")) {
            while (rs.next()) {
                rates.putIfAbsent(rs.getString(1), rs.getDouble(2));
            }
        }
        Set<String> soldOut = soldOut(c);
        Map<String, Map<String, String[]>> texts = MobileCustomer.texts(c);
        JsonArray products = new JsonArray();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT p.ID, p.NAME, p.CATEGORY, p.PRICESELL, p.TAXCAT, p.IMAGE "
                     + "FROM products p JOIN products_cat pc ON pc.PRODUCT = p.ID ORDER BY pc.CATORDER, p.NAME")) {
            while (rs.next()) {
                String id = rs.getString(1);
                JsonObject p = new JsonObject();
                p.addProperty("id", id);
                p.addProperty("name", nz(rs.getString(2)));
                p.addProperty("cat", nz(rs.getString(3)));
                p.addProperty("price", Math.round(rs.getDouble(4)
                        * (1 + rates.getOrDefault(rs.getString(5), 0.0)) * 100) / 100.0);
                p.addProperty("soldOut", soldOut.contains(id));
                MobileCustomer.Photo photo = MobileCustomer.photoOf(rs.getBytes(6));
                if (photo != null) {
                    p.addProperty("photo", photo.hash);
                    photos.put(photo.hash, photo);
                }
                JsonObject langs = new JsonObject();
                for (Map.Entry<String, String[]> t : texts.getOrDefault(id, new HashMap<>()).entrySet()) {
                    JsonObject words = new JsonObject();
                    words.addProperty("name", t.getValue()[0]);
                    words.addProperty("description", t.getValue()[1]);
                    langs.add(t.getKey(), words);
                }
                p.add("texts", langs);
                products.add(p);
            }
        }
        out.add("products", products);

        JsonArray tables = new JsonArray();
        for (MobileCustomer.Table t : MobileCustomer.tables(c)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", t.placeId);
            o.addProperty("name", t.name);
            o.addProperty("floor", t.floor);
            o.addProperty("code", t.code);
            o.addProperty("token", t.token);
            tables.add(o);
        }
        out.add("tables", tables);
        return out;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
