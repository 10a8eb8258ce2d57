/*
 * Maps a database index from 0 to 4 onto its configuration key prefix, and reads from
 * AppProperties which database is switched on and what to call it.
 */
package com.brivaro.pos.forms;

/**
 * The databases a terminal can use: the first one under the {@code db.*}
 * keys, up to four more under {@code db2.*} … {@code db5.*}, each with its
 * own {@code use} switch.
 */
public final class DbChoices {

    /** How many databases the configuration can hold. */
    public static final int COUNT = 5;

    private DbChoices() {
    }

    /** The key prefix of database {@code index}: "db" for 0, "db2" … "db5" for 1 … 4. */
    public static String prefix(int index) {
        // Any index of 0 or less gets the plain prefix; index 2 gives "db3".
        return index <= 0 ? "db" : "db" + (index + 1);
    }

    /**
     * The database in use: the first one switched on that has an address.
     * While none is switched on, the first database is in use.
     */
    public static int active(AppProperties props) {
        // Only the exact text "false" turns the first database off; a missing or different value
        // keeps it active.
        if (!"false".equals(props.getProperty("db.use"))) {
            return 0;
        }
        for (int i = 1; i < COUNT; i++) {
            String p = prefix(i);
            String use = props.getProperty(p + ".use");
            // The older db.multi flag stands for the first additional database's switch.
            boolean on = use == null
                    ? i == 1 && Boolean.parseBoolean(props.getProperty("db.multi"))
                    : "true".equals(use);
            // Example: db.use=false, no db2.use, db.multi=true and a non-blank db2.URL make index
            // 1 active. An entry that is switched on but has no address is skipped.
            if (on && !blank(props.getProperty(p + ".URL"))) {
                return i;
            }
        }
        // When every other database is off or has no address, the first database is used even
        // though it is switched off.
        return 0;
    }

    /** A name for database {@code index}: its own name, else its schema, else its number. */
    public static String label(AppProperties props, int index) {
        String p = prefix(index);
        String name = props.getProperty(p + ".name");
        if (!blank(name)) {
            return name.trim();
        }
        String schema = props.getProperty(p + ".schema");
        // Index 2 with neither a name nor a schema is labelled "#3".
        return blank(schema) ? "#" + (index + 1) : schema.trim();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
