/*
 * Merges shop customers into the register's customers table and records each pairing in
 * duo_shop_customers, one row per register customer. A Source supplies the members; from builds
 * one over WooClient, whose JSON objects member turns into Member values. sync creates the link
 * table, reads every member, then loads the existing links into a map keyed by shop id. Each
 * member is then handled in one of three ways: a linked customer is refreshed when the shop
 * reports a newer change, a matching customer found by find is linked, or a new customer is
 * created. Every write goes through exec, and members reads the link table back for registration
 * times.
 */
package com.brivaro.pos.online;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * Brings WooCommerce customers into the register's customers and keeps them
 * there. A shop customer is linked to an existing register customer, or a new
 * one is created.
 *
 * Linking matches by email, and when no email matches, by phone number; the
 * name alone is never used for a match. When a shop customer matches nobody, a
 * new customer is created.
 *
 * Edits never go in the other direction: only the register's customers table
 * and the link table are written.
 */
@Slf4j
public final class ShopCustomers {

    /**
     * Plain holder for one shop customer. The string fields start as "" so the code can call
     * isEmpty without null checks, while registered and changed stay null when the shop gives no
     * usable time.
     */
    public static final class Member {
        public long id;
        public String email = "", firstName = "", lastName = "", phone = "", address = "", address2 = "",
                city = "", region = "", postcode = "", country = "";
        public LocalDateTime registered, changed;
        /**
         * Joins first and last name, and uses the email when both are empty; for example "Ana" and
         * "" give "Ana". The result is "" only when the email is also empty.
         */
        public String name() {
            String n = (firstName + " " + lastName).trim();
            return n.isEmpty() ? email : n;
        }
    }

    /**
     * read counts every member returned, including those sync later skips. error keeps only the
     * last failure message, so a set error does not mean that nothing was written.
     */
    public static final class Result {
        public int read, created, linked, updated;
        public String error;
    }

    /**
     * Lets sync take members from any supplier, not only a WooClient.
     */
    public interface Source {
        List<Member> members() throws OnlineException;
    }

    private ShopCustomers() {
    }

    /** Creates the table linking register customers to shop customers. */
    public static void ensureTables(Connection c) {
        // Every SQLException ends here, so callers go on whether the table was just created or was
        // already there. The primary key on CUSTOMER allows one link row per register customer,
        // while SHOPID carries no uniqueness constraint.
        try (Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE duo_shop_customers ("
                    + "CUSTOMER VARCHAR(100) NOT NULL, SHOPID BIGINT NOT NULL, "
                    + "REGISTERED TIMESTAMP, CHANGED TIMESTAMP, SYNCED TIMESTAMP, "
                    + "PRIMARY KEY (CUSTOMER))");
        } catch (SQLException e) {
            // The table already exists.
        }
    }

    public static Source from(WooClient client) {
        // The lambda holds no data, so each call to members() asks client.customers() again and
        // builds a fresh list.
        return () -> {
            List<Member> list = new ArrayList<>();
            for (JsonObject o : client.customers()) {
                list.add(member(o));
            }
            return list;
        };
    }

    static Member member(JsonObject o) {
        Member m = new Member();
        // A missing id gives 0, which sync skips because it needs an id above zero.
        m.id = o.has("id") ? o.get("id").getAsLong() : 0;
        // When billing is missing or is not an object, an empty object stands in, so every billing
        // lookup below yields "".
        JsonObject b = o.has("billing") && o.get("billing").isJsonObject()
                ? o.getAsJsonObject("billing") : new JsonObject();
        // The top-level value wins, and billing fills in only when the top-level value is empty.
        m.email = first(text(o, "email"), text(b, "email"));
        m.firstName = first(text(o, "first_name"), text(b, "first_name"));
        m.lastName = first(text(o, "last_name"), text(b, "last_name"));
        m.phone = text(b, "phone");
        m.address = text(b, "address_1");
        m.address2 = text(b, "address_2");
        m.city = text(b, "city");
        m.region = text(b, "state");
        m.postcode = text(b, "postcode");
        m.country = text(b, "country");
        // The local timestamp is preferred, and the GMT one is used only when the local one is
        // empty.
        m.registered = time(first(text(o, "date_created"), text(o, "date_created_gmt")));
        m.changed = time(first(text(o, "date_modified"), text(o, "date_modified_gmt")));
        return m;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // Both a missing key and a JSON null give "", which keeps Member's no-null rule for
        // strings.
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static String first(String a, String b) {
        return a.isEmpty() ? b : a;
    }

    static LocalDateTime time(String iso) {
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        try {
            // Only the first 19 characters are parsed, the length of yyyy-MM-ddTHH:mm:ss, so
            // fractional seconds and any zone suffix are dropped rather than converted. Text that
            // cannot be parsed gives null.
            return LocalDateTime.parse(iso.length() > 19 ? iso.substring(0, 19) : iso);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public static Result sync(Connection c, Source source) {
        Result r = new Result();
        ensureTables(c);
        List<Member> members;
        try {
            // When the fetch fails, sync returns with read still 0 and error set, and nothing is
            // written.
            members = source.members();
        } catch (OnlineException e) {
            r.error = e.getMessage();
            return r;
        }
        r.read = members.size();

        // Maps each shop id to {register customer id, last stored CHANGED}. If two rows share a
        // shop id, the one read last wins.
        Map<Long, Object[]> links = new HashMap<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT SHOPID, CUSTOMER, CHANGED FROM duo_shop_customers")) {
            while (rs.next()) {
                Timestamp t = rs.getTimestamp(3);
                links.put(rs.getLong(1), new Object[]{rs.getString(2), t == null ? null : t.toLocalDateTime()});
            }
        } catch (SQLException e) {
            r.error = e.getMessage();
            return r;
        }

        for (Member m : members) {
            // Skips members without an id or without anything to identify them. Because name()
            // falls back to the email, this test comes down to email and phone both being empty
            // while the name is also empty.
            if (m.id <= 0 || (m.email.isEmpty() && m.phone.isEmpty() && m.name().isEmpty())) {
                continue;
            }
            try {
                Object[] link = links.get(m.id);
                if (link != null) {
                    LocalDateTime seen = (LocalDateTime) link[1];
                    // A refresh happens only when the shop gives a change time that is later than
                    // the stored one, or when nothing was stored. A member with a null change time
                    // is never refreshed, and a refresh overwrites fields that are already filled.
                    if (m.changed != null && (seen == null || m.changed.isAfter(seen))) {
                        update(c, (String) link[0], m, true);
                        mark(c, (String) link[0], m);
                        r.updated++;
                    }
                    continue;
                }
                String customer = find(c, m);
                // A match that is already linked to another shop customer is not reused. A new
                // customer is created instead, which keeps each register customer to a single link
                // row.
                if (customer != null && !linkedElsewhere(c, customer)) {
                    update(c, customer, m, false);
                    r.linked++;
                } else {
                    customer = create(c, m);
                    r.created++;
                }
                exec(c, "INSERT INTO duo_shop_customers(CUSTOMER, SHOPID, REGISTERED, CHANGED, SYNCED) VALUES (?, ?, ?, ?, ?)",
                        customer, m.id, ts(m.registered), ts(m.changed), ts(LocalDateTime.now()));
                // Recording the new link here means a repeated shop id later in the same batch
                // takes the linked branch.
                links.put(m.id, new Object[]{customer, m.changed});
            } catch (SQLException e) {
                // A failure skips only this member; the loop goes on with the next one.
                r.error = e.getMessage();
                log.warn("Shop customer {} not taken: {}", m.email, e.getMessage());
            }
        }
        return r;
    }

    private static Timestamp ts(LocalDateTime t) {
        return t == null ? null : Timestamp.valueOf(t);
    }

    /**
     * Stores the shop's change time as the new baseline for the comparison in sync, and stamps the
     * sync time.
     */
    private static void mark(Connection c, String customer, Member m) throws SQLException {
        exec(c, "UPDATE duo_shop_customers SET CHANGED = ?, SYNCED = ? WHERE CUSTOMER = ?",
                ts(m.changed), ts(LocalDateTime.now()), customer);
    }

    /**
     * Matches by email first, then by phone number (at least six digits, one
     * number ending in the other). Names are not compared.
     */
    static String find(Connection c, Member m) throws SQLException {
        if (!m.email.isEmpty()) {
            // Compares emails without regard to case; when several rows match, the first row
            // returned is used.
            try (PreparedStatement st = c.prepareStatement("SELECT ID FROM customers WHERE LOWER(EMAIL) = ?")) {
                st.setString(1, m.email.toLowerCase(Locale.ROOT));
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                }
            }
        }
        // Phone matching strips everything but digits and needs at least six digits on both sides,
        // with either number ending in the other. For example, a shop "+31 612345678" gives
        // 31612345678, which ends in a register "612345678", so they match. Every customer row is
        // scanned, and the first match wins.
        String digits = m.phone.replaceAll("[^0-9]", "");
        if (digits.length() >= 6) {
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT ID, PHONE, PHONE2 FROM customers")) {
                while (rs.next()) {
                    for (int i = 2; i <= 3; i++) {
                        String p = rs.getString(i) == null ? "" : rs.getString(i).replaceAll("[^0-9]", "");
                        if (p.length() >= 6 && (p.endsWith(digits) || digits.endsWith(p))) {
                            return rs.getString(1);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any link row for this customer, whatever its shop id, makes the customer unavailable for a
     * new link.
     */
    private static boolean linkedElsewhere(Connection c, String customer) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM duo_shop_customers WHERE CUSTOMER = ?")) {
            st.setString(1, customer);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Pairs each customers column with the Member field that value() reads. NAME is handled on its
     * own because it is derived through name().
     */
    private static final String[][] FIELDS = {
            {"FIRSTNAME", "firstName"}, {"LASTNAME", "lastName"}, {"EMAIL", "email"},
            {"PHONE", "phone"}, {"ADDRESS", "address"}, {"ADDRESS2", "address2"},
            {"CITY", "city"}, {"REGION", "region"}, {"POSTAL", "postcode"}, {"COUNTRY", "country"}
    };

    /**
     * Any field name not listed falls through to country, so a new FIELDS entry needs its own case
     * here.
     */
    private static String value(Member m, String field) {
        switch (field) {
            case "firstName": return m.firstName;
            case "lastName": return m.lastName;
            case "email": return m.email;
            case "phone": return m.phone;
            case "address": return m.address;
            case "address2": return m.address2;
            case "city": return m.city;
            case "region": return m.region;
            case "postcode": return m.postcode;
            default: return m.country;
        }
    }

    /**
     * Fills what the register has left empty. A field that is already filled
     * is only overwritten when {@code overwrite} is set.
     */
    private static void update(Connection c, String customer, Member m, boolean overwrite) throws SQLException {
        Map<String, String> now = new HashMap<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT NAME, FIRSTNAME, LASTNAME, EMAIL, PHONE, ADDRESS, ADDRESS2, CITY, REGION, POSTAL, COUNTRY"
                + " FROM customers WHERE ID = ?")) {
            st.setString(1, customer);
            try (ResultSet rs = st.executeQuery()) {
                // When the customer row is gone, nothing is written, and the caller still counts
                // it as linked or updated.
                if (!rs.next()) {
                    return;
                }
                String[] cols = {"NAME", "FIRSTNAME", "LASTNAME", "EMAIL", "PHONE", "ADDRESS",
                        "ADDRESS2", "CITY", "REGION", "POSTAL", "COUNTRY"};
                for (int i = 0; i < cols.length; i++) {
                    now.put(cols[i], rs.getString(i + 1) == null ? "" : rs.getString(i + 1).trim());
                }
            }
        }
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String[] f : FIELDS) {
            String v = cut(value(m, f[1]));
            // A value is written only when it is non-empty, differs from the stored one, and
            // either overwrite is set or the column is empty. For example, CITY "" with shop
            // "Gent" is set, while CITY "Brugge" with overwrite false is kept; an empty shop value
            // never blanks a register field.
            if (!v.isEmpty() && !v.equals(now.get(f[0])) && (overwrite || now.get(f[0]).isEmpty())) {
                sets.add(f[0] + " = ?");
                values.add(v);
            }
        }
        String name = cut(m.name());
        if (!name.isEmpty() && !name.equals(now.get("NAME")) && (overwrite || now.get("NAME").isEmpty())) {
            sets.add("NAME = ?");
            values.add(name);
        }
        if (sets.isEmpty()) {
            return;
        }
        // The id goes last because it binds the WHERE ID placeholder that follows the SET list.
        values.add(customer);
        exec(c, "UPDATE customers SET " + String.join(", ", sets) + " WHERE ID = ?", values.toArray());
    }

    /**
     * A new customer. Values are cut to 250 characters. The search key is built
     * from their shop id, with a number added when it is already taken.
     */
    private static String create(Connection c, Member m) throws SQLException {
        String id = UUID.randomUUID().toString();
        String key = "WEB" + m.id;
        // Tries WEB42, then WEB42-2, WEB42-3 and so on, until exists finds no customer with that
        // search key.
        for (int i = 2; exists(c, key); i++) {
            key = "WEB" + m.id + "-" + i;
        }
        // New customers get MAXDEBT 0 and VISIBLE 1. blank stores empty fields as SQL NULL, but
        // NAME goes through cut and can therefore be "".
        exec(c, "INSERT INTO customers(ID, SEARCHKEY, NAME, FIRSTNAME, LASTNAME, EMAIL, PHONE,"
                        + " ADDRESS, ADDRESS2, CITY, REGION, POSTAL, COUNTRY, MAXDEBT, VISIBLE)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1)",
                id, key, cut(m.name()), blank(m.firstName), blank(m.lastName), blank(m.email), blank(m.phone),
                blank(m.address), blank(m.address2), blank(m.city), blank(m.region), blank(m.postcode),
                blank(m.country));
        return id;
    }

    private static String cut(String s) {
        // Turns null into "" and caps the text at 250 characters.
        return s == null ? "" : s.length() > 250 ? s.substring(0, 250) : s;
    }

    private static String blank(String s) {
        return s == null || s.isEmpty() ? null : cut(s);
    }

    private static boolean exists(Connection c, String key) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM customers WHERE SEARCHKEY = ?")) {
            st.setString(1, key);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static void exec(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Null values, including timestamps that ts turned into null, are bound as VARCHAR
                // nulls.
                if (values[i] == null) {
                    st.setNull(i + 1, Types.VARCHAR);
                } else {
                    st.setObject(i + 1, values[i]);
                }
            }
            st.executeUpdate();
        }
    }

    /** The shop registration time of each linked register customer, by customer id. */
    public static Map<String, LocalDateTime> members(Connection c) {
        // A read error is logged at debug level and gives whatever entries were read so far,
        // possibly none. Customers without a stored registration time map to null.
        Map<String, LocalDateTime> m = new HashMap<>();
        ensureTables(c);
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT CUSTOMER, REGISTERED FROM duo_shop_customers")) {
            while (rs.next()) {
                Timestamp t = rs.getTimestamp(2);
                m.put(rs.getString(1), t == null ? null : t.toLocalDateTime());
            }
        } catch (SQLException e) {
            log.debug("Shop customers not read: {}", e.getMessage());
        }
        return m;
    }
}
