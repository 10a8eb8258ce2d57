/*
 * Keeps delivery records in duo_deliveries, prices trips from a fare table or a base-plus-per-km
 * formula, and measures trips through an HTTP map service. A typical path builds the one-line text
 * with address(), turns it into a Place with locate() through the duo_geocode cache or the
 * service's search, gets a Route between two Places with route(), and prices the Route's km with
 * feeFor(). Records are read with list(), inserted with save(), written back with update() and
 * narrowed with setStage() or delete(). All of these share the COLUMNS order and the fill()
 * binder. link() then turns a stored Record into the address that hands it to its app.
 */
package com.brivaro.pos.online;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * Deliveries of orders and till sales: the stored records, the fee rules,
 * and the distance between the shop and the customer.
 *
 * <p>Addresses are found and routes measured by a map service whose address
 * is the system property {@link #MAP_PROPERTY}: it answers
 * {@code GET /search?q=..&format=json&limit=1} with {@code [{lat, lon}]} and
 * {@code GET /route/v1/<foot|bike|car>/<lon>,<lat>;<lon>,<lat>?overview=false}
 * with {@code {code:"Ok", routes:[{distance (m), duration (s)}]}}. Found
 * addresses are remembered in {@code duo_geocode}. When the route cannot be
 * measured the distance is estimated from the straight line between the two
 * places ({@link Route#estimated}).</p>
 */
@Slf4j
public final class Delivery {

    /** System property with the map service's address. */
    public static final String MAP_PROPERTY = "duopos.map.server";

    /** The delivery apps a delivery can be handed to. */
    public static final String[] APPS = {"uber", "custom"};

    /** How the rider travels, in the order the settings list them. */
    public static final String[] TRAVELS = {"walk", "bike", "car"};

    /** Roads are longer than the straight line by about this much. */
    private static final double DETOUR = 1.3;

    /** One delivery as stored in {@code duo_deliveries}. */
    public static final class Record {
        /**
         * Random UUID text given by save(); update(), setStage() and delete() match rows on it.
         */
        public String id;
        /** The web order id, {@code "sale:"} + a till sale id, or null. */
        public String orderId;
        /**
         * The text fields default to "", and list() and fill() map null to "", so callers can read
         * them without null checks; only id and orderId are kept as stored.
         */
        public String orderNo = "";
        public String customer = "";
        public String phone = "";
        public String pickup = "";
        public String dropoff = "";
        /** "uber", "custom", "self", or a parcel carrier as {@code "p:<carrier>"}. */
        public String app = "";
        /** sent, done or cancelled. */
        public String stage = "";
        public String staff = "";
        public String note = "";
        public String travel = "";
        /**
         * Distance in km and trip time in minutes, as a Route gives them; a SQL NULL reads back as
         * 0.
         */
        public double km;
        public double minutes;
        /**
         * The fee charged; feeFor() only suggests one, and the value is stored as given.
         */
        public double fee;
        /**
         * Pickup and dropoff coordinates; link() treats a point at 0,0 as unknown and leaves its
         * coordinates out.
         */
        public double fromLat;
        public double fromLon;
        public double toLat;
        public double toLon;
        public LocalDateTime created;
    }

    /** A place on the map. */
    public static final class Place {
        public final double lat;
        public final double lon;

        public Place(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** A measured trip; {@code estimated} when it was guessed from the straight line. */
    public static final class Route {
        /**
         * Taken from metres/1000 and seconds/60 of a measured route, or from the straight-line
         * estimate.
         */
        public final double km;
        public final double minutes;
        public final boolean estimated;

        public Route(double km, double minutes, boolean estimated) {
            this.km = km;
            this.minutes = minutes;
            this.estimated = estimated;
        }
    }

    /** One row of the fare table: trips from {@code from} up to {@code to} km cost {@code fee}. */
    public static final class Band {
        /**
         * Bounds in km; tableFee() only tests to, so from serves for sorting.
         */
        public final double from;
        public final double to;
        public final double fee;

        public Band(double from, double to, double fee) {
            this.from = from;
            this.to = to;
            this.fee = fee;
        }
    }

    private Delivery() {}

    // ---- words and fees ---------------------------------------------------

    /** One of {@link #TRAVELS}; anything unknown counts as a car. */
    public static String travel(String travel) {
        // Null and blank fall through to "car". Matching ignores case and surrounding spaces, so "
        // Bike " gives "bike" and "scooter" gives "car".
        String t = travel == null ? "" : travel.trim().toLowerCase(Locale.ROOT);
        for (String way : TRAVELS) {
            if (way.equals(t)) {
                return way;
            }
        }
        return "car";
    }

    /** The address on one line, for the map: street, city and province, blanks left out. */
    public static String address(String address, String city, String province) {
        StringBuilder b = new StringBuilder();
        // Example: ("Main St 5", "", " Springfield ") gives "Main St 5, Springfield"; the
        // separator is added only once something is already in the buffer.
        for (String part : new String[] {address, city, province}) {
            if (part != null && !part.trim().isEmpty()) {
                b.append(b.length() == 0 ? "" : ", ").append(part.trim());
            }
        }
        return b.toString();
    }

    /** Reads the stored fare table: rows {@code from:to:fee} separated by ";". */
    public static List<Band> parseTable(String text) {
        List<Band> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        // An empty text yields one empty row, which fails the three-part test, so "" gives an
        // empty table. Example: "3:6:7; 0:3:4; bad; 6:x:9" keeps two bands, sorted to 0-3 then
        // 3-6.
        for (String row : text.split(";")) {
            String[] p = row.trim().split(":");
            if (p.length != 3) {
                continue;
            }
            try {
                out.add(new Band(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()),
                        Double.parseDouble(p[2].trim())));
            } catch (NumberFormatException skip) {
                // a damaged row is left out
            }
        }
        // Sorting by from is what lets tableFee() take the first band whose to covers the
        // distance.
        out.sort((x, y) -> Double.compare(x.from, y.from));
        return out;
    }

    /** The fare table as stored by {@link #parseTable}. */
    public static String tableText(List<Band> bands) {
        StringBuilder b = new StringBuilder();
        for (Band band : bands) {
            // plain() writes 3.0 as "3" and 4.50 as "4.5", so the text reads back through
            // parseTable() to the same bands.
            b.append(b.length() == 0 ? "" : ";").append(plain(band.from)).append(':')
                    .append(plain(band.to)).append(':').append(plain(band.fee));
        }
        return b.toString();
    }

    /** The fee of the first band reaching {@code km}, or null when the trip is longer than all. */
    public static Double tableFee(double km, List<Band> bands) {
        // Relies on the sorted order from parseTable(), and from is not checked. With bands 0:3:4
        // and 3:6:7, km 3 gives 4 because to is inclusive, km 4.2 gives 7, and km 8 gives null.
        for (Band b : bands) {
            if (km <= b.to) {
                return b.fee;
            }
        }
        return null;
    }

    /**
     * The suggested fee: the table's when it is on and covers the distance,
     * else the base fee up to {@code baseKm} plus {@code perKm} for each km beyond.
     */
    public static double feeFor(double km, boolean tableOn, List<Band> bands, double baseKm,
            double baseFee, double perKm) {
        // A table that is off, null, empty or too short for the trip falls through to the formula.
        if (tableOn && bands != null && !bands.isEmpty()) {
            Double fee = tableFee(km, bands);
            if (fee != null) {
                return fee;
            }
        }
        // Example: baseFee 5, baseKm 3, perKm 1.2 and km 7.5 give 5 + 4.5 × 1.2 = 10.4; within
        // baseKm the fee is just baseFee. Only this path is rounded to cents; a table fee is
        // returned as stored.
        double fee = baseFee + Math.max(0, km - baseKm) * perKm;
        return Math.round(fee * 100) / 100.0;
    }

    private static String plain(double v) {
        // toPlainString keeps very large or small values out of exponent form, so parseTable()
        // reads a plain number.
        return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    // ---- the map -----------------------------------------------------------

    /**
     * Finds an address, first among the ones found before. Null when the map
     * does not know it; an exception when there is no map service or it fails.
     */
    public static Place locate(Connection c, String text, String country) throws IOException, SQLException {
        // The country is appended only when the text does not already mention it, ignoring case.
        // The same string then serves as both the cache key and the search query.
        String query = text.trim();
        if (country != null && !country.isEmpty()
                && !query.toLowerCase(Locale.ROOT).contains(country.toLowerCase(Locale.ROOT))) {
            query += ", " + country;
        }
        // Cut to 400 characters to fit the QUERY column of duo_geocode, which is its primary key.
        if (query.length() > 400) {
            query = query.substring(0, 400);
        }
        // The cache table definition is handed over first because the cache is read on every call.
        ensureCache(c);
        try (PreparedStatement st = c.prepareStatement("SELECT LAT, LON FROM duo_geocode WHERE QUERY = ?")) {
            st.setString(1, query);
            try (ResultSet rs = st.executeQuery()) {
                // A cache hit returns without the map service, so known addresses still resolve
                // when the property is unset.
                if (rs.next()) {
                    return new Place(rs.getDouble(1), rs.getDouble(2));
                }
            }
        }
        String server = server();
        if (server.isEmpty()) {
            throw new IOException("no map service (" + MAP_PROPERTY + ")");
        }
        JsonElement answer = get(server + "/search?format=json&limit=1&q="
                + URLEncoder.encode(query, StandardCharsets.UTF_8));
        // An empty array, or any answer that is not an array, means not found. It is not cached,
        // so the next call asks the service again.
        if (!answer.isJsonArray() || answer.getAsJsonArray().size() == 0) {
            return null;
        }
        JsonObject first = answer.getAsJsonArray().get(0).getAsJsonObject();
        // Gson's getAsDouble accepts lat and lon whether the answer gives them as JSON strings or
        // as numbers.
        Place place = new Place(first.get("lat").getAsDouble(), first.get("lon").getAsDouble());
        // Caching is best effort: a failed insert, such as a duplicate key, is only logged and the
        // found place is still returned.
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO duo_geocode (QUERY, LAT, LON, FOUND) VALUES (?, ?, ?, ?)")) {
            st.setString(1, query);
            st.setDouble(2, place.lat);
            st.setDouble(3, place.lon);
            st.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
            st.executeUpdate();
        } catch (SQLException e) {
            log.debug("Address not remembered: {}", e.getMessage());
        }
        return place;
    }

    /** The trip from {@code a} to {@code b}; estimated from the straight line when it cannot be measured. */
    public static Route route(Place a, Place b, String travel) {
        // Normalised first so that both the service profile and the estimate speed use one of
        // walk, bike or car.
        String way = travel(travel);
        String server = server();
        if (!server.isEmpty()) {
            // The service's profiles are foot, bike and car, so only walk needs renaming.
            String profile = "walk".equals(way) ? "foot" : way;
            try {
                // The route path takes lon,lat pairs, the reverse of Place's order.
                JsonObject answer = get(server + "/route/v1/" + profile + "/"
                        + a.lon + "," + a.lat + ";" + b.lon + "," + b.lat + "?overview=false")
                        .getAsJsonObject();
                JsonArray routes = answer.has("routes") ? answer.getAsJsonArray("routes") : new JsonArray();
                // A missing code or an empty routes array falls through to the estimate like a
                // failure, but without a log line.
                if ("Ok".equals(answer.has("code") ? answer.get("code").getAsString() : "")
                        && routes.size() > 0) {
                    JsonObject r = routes.get(0).getAsJsonObject();
                    return new Route(r.get("distance").getAsDouble() / 1000.0,
                            r.get("duration").getAsDouble() / 60.0, false);
                }
            } catch (IOException | RuntimeException e) {
                // Network errors, non-2xx answers and malformed JSON, such as a missing field or a
                // wrong type thrown at runtime, all land here and fall through to the estimate.
                log.info("Route not measured, estimated instead: {}", e.getMessage());
            }
        }
        // Example: a straight line of 10 km becomes 13 km of road. By bike at 15 km/h that is 13 /
        // 15 × 60 = 52 minutes; by car at 30 km/h it is 26.
        double km = straightKm(a, b) * DETOUR;
        double speed = "walk".equals(way) ? 5 : "bike".equals(way) ? 15 : 30;
        return new Route(km, km / speed * 60.0, true);
    }

    /** The great-circle distance in km. */
    static double straightKm(Place a, Place b) {
        // Haversine formula on a sphere of radius 6371 km, with inputs in degrees.
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min(1, ...) stops rounding from pushing asin's argument past 1 for nearly opposite
        // points, which would give NaN.
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String server() {
        // Trailing slashes are stripped so that appending "/search" or "/route" never doubles
        // them. An unset property gives "", which callers treat as no service.
        return System.getProperty(MAP_PROPERTY, "").trim().replaceAll("/+$", "");
    }

    private static JsonElement get(String url) throws IOException {
        // A new client per call, with 10 s to connect and 20 s for the whole request. Redirects
        // are followed except from https to http.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("User-Agent", "DuoPOS delivery")
                .GET().build();
        try {
            HttpResponse<String> response = client.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status outside 200-299 becomes an IOException carrying "HTTP nnn".
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode());
            }
            return JsonParser.parseString(response.body());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption becomes an IOException, so
            // the calling thread can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        } catch (RuntimeException e) {
            // Gson reports parse failures as runtime exceptions; wrapping them leaves callers a
            // single checked type.
            throw new IOException("unreadable map answer", e);
        }
    }

    private static void ensureCache(Connection c) {
        com.brivaro.pos.ui.DuoSchema.tables(c,
                "CREATE TABLE duo_geocode ("
                + "QUERY VARCHAR(400) NOT NULL, "
                + "LAT DOUBLE PRECISION, "
                + "LON DOUBLE PRECISION, "
                + "FOUND TIMESTAMP, "
                + "PRIMARY KEY (QUERY))");
    }

    // ---- the records ---------------------------------------------------------

    private static final String COLUMNS = "ID, ORDERID, ORDERNO, CREATED, CUSTOMER, PHONE, PICKUP, "
            + "DROPOFF, KM, MINUTES, FEE, APP, STAGE, STAFF, NOTE, TRAVEL, FROMLAT, FROMLON, TOLAT, TOLON";

    /** The deliveries created from {@code from} on (all when null), newest first. */
    public static List<Record> list(Connection c, LocalDateTime from) throws SQLException {
        List<Record> out = new ArrayList<>();
        // The optional WHERE carries the only placeholder, so parameter 1 is set only when from is
        // given.
        String sql = "SELECT " + COLUMNS + " FROM duo_deliveries"
                + (from == null ? "" : " WHERE CREATED >= ?") + " ORDER BY CREATED DESC";
        try (PreparedStatement st = c.prepareStatement(sql)) {
            if (from != null) {
                st.setTimestamp(1, Timestamp.valueOf(from));
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Record r = new Record();
                    // Column indexes follow COLUMNS. Reordering that string means changing these
                    // reads, fill() and the UPDATE in update() together.
                    r.id = rs.getString(1);
                    r.orderId = rs.getString(2);
                    r.orderNo = nz(rs.getString(3));
                    Timestamp created = rs.getTimestamp(4);
                    r.created = created == null ? null : created.toLocalDateTime();
                    r.customer = nz(rs.getString(5));
                    r.phone = nz(rs.getString(6));
                    r.pickup = nz(rs.getString(7));
                    r.dropoff = nz(rs.getString(8));
                    // getDouble returns 0 for a SQL NULL, so unknown distances, fees and
                    // coordinates read as 0.
                    r.km = rs.getDouble(9);
                    r.minutes = rs.getDouble(10);
                    r.fee = rs.getDouble(11);
                    r.app = nz(rs.getString(12));
                    r.stage = nz(rs.getString(13));
                    r.staff = nz(rs.getString(14));
                    r.note = nz(rs.getString(15));
                    r.travel = nz(rs.getString(16));
                    r.fromLat = rs.getDouble(17);
                    r.fromLon = rs.getDouble(18);
                    r.toLat = rs.getDouble(19);
                    r.toLon = rs.getDouble(20);
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** Stores a new delivery; gives it its id and, when unset, its creation time. */
    public static void save(Connection c, Record r) throws SQLException {
        // A fresh id is assigned every time, so calling save() on a listed record inserts a copy;
        // update() is the way to rewrite one.
        r.id = UUID.randomUUID().toString();
        if (r.created == null) {
            r.created = LocalDateTime.now();
        }
        try (PreparedStatement st = c.prepareStatement("INSERT INTO duo_deliveries (" + COLUMNS
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            st.setString(1, r.id);
            // ID is parameter 1; fill() binds the other nineteen columns as 2 to 20, in COLUMNS
            // order.
            fill(st, r, 2);
            st.executeUpdate();
        }
    }

    /** Writes every field of a stored delivery back. */
    public static void update(Connection c, Record r) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("UPDATE duo_deliveries SET ORDERID = ?, "
                + "ORDERNO = ?, CREATED = ?, CUSTOMER = ?, PHONE = ?, PICKUP = ?, DROPOFF = ?, KM = ?, "
                + "MINUTES = ?, FEE = ?, APP = ?, STAGE = ?, STAFF = ?, NOTE = ?, TRAVEL = ?, "
                + "FROMLAT = ?, FROMLON = ?, TOLAT = ?, TOLON = ? WHERE ID = ?")) {
            // Here fill() binds 1 to 19 in the SET order, which leaves 20 for the WHERE id. An id
            // that matches no row changes nothing and raises no error.
            fill(st, r, 1);
            st.setString(20, r.id);
            st.executeUpdate();
        }
    }

    private static void fill(PreparedStatement st, Record r, int i) throws SQLException {
        // orderId is the only text bound as is, so a null stays NULL; every other text goes
        // through nz() and is stored as "".
        st.setString(i++, r.orderId);
        st.setString(i++, nz(r.orderNo));
        st.setTimestamp(i++, r.created == null ? null : Timestamp.valueOf(r.created));
        st.setString(i++, nz(r.customer));
        st.setString(i++, nz(r.phone));
        st.setString(i++, nz(r.pickup));
        st.setString(i++, nz(r.dropoff));
        st.setDouble(i++, r.km);
        st.setDouble(i++, r.minutes);
        st.setDouble(i++, r.fee);
        st.setString(i++, nz(r.app));
        st.setString(i++, nz(r.stage));
        st.setString(i++, nz(r.staff));
        st.setString(i++, nz(r.note));
        st.setString(i++, nz(r.travel));
        st.setDouble(i++, r.fromLat);
        st.setDouble(i++, r.fromLon);
        st.setDouble(i++, r.toLat);
        st.setDouble(i, r.toLon);
    }

    public static void delete(Connection c, String id) throws SQLException {
        // An unknown id deletes nothing and raises no error.
        try (PreparedStatement st = c.prepareStatement("DELETE FROM duo_deliveries WHERE ID = ?")) {
            st.setString(1, id);
            st.executeUpdate();
        }
    }

    public static void setStage(Connection c, String id, String stage) throws SQLException {
        // Only STAGE changes, and the text is not checked against sent, done or cancelled.
        try (PreparedStatement st = c.prepareStatement("UPDATE duo_deliveries SET STAGE = ? WHERE ID = ?")) {
            st.setString(1, stage);
            st.setString(2, id);
            st.executeUpdate();
        }
    }

    /**
     * The link that hands the delivery to its app, or "" when there is none
     * (own delivery, parcels, a custom app without a link template).
     */
    public static String link(Record r, String customTemplate) {
        if ("uber".equals(r.app)) {
            // For this app the pickup and dropoff are appended as query parameters; a record with
            // no coordinates and no addresses still gets the bare link.
            StringBuilder b = new StringBuilder("https://m.uber.com/ul/?action=setPickup");
            point(b, "pickup", r.pickup, r.fromLat, r.fromLon);
            point(b, "dropoff", r.dropoff, r.toLat, r.toLon);
            return b.toString();
        }
        if ("custom".equals(r.app)) {
            String t = customTemplate == null ? "" : customTemplate.trim();
            // The placeholders receive the URL-encoded pickup and dropoff addresses, not
            // coordinates; a template without {from} or {to} comes back unchanged.
            return t.isEmpty() ? "" : t.replace("{from}", encode(r.pickup)).replace("{to}", encode(r.dropoff));
        }
        return "";
    }

    private static void point(StringBuilder b, String which, String address, double lat, double lon) {
        // 0,0 is what list() yields for unknown coordinates, so such a point sends only its
        // address.
        if (lat != 0 || lon != 0) {
            b.append('&').append(which).append("[latitude]=").append(lat)
                    .append('&').append(which).append("[longitude]=").append(lon);
        }
        if (address != null && !address.isEmpty()) {
            // Example: which "pickup" and address "1 Main St" append
            // &pickup[formatted_address]=1%20Main%20St.
            b.append('&').append(which).append("[formatted_address]=").append(encode(address));
        }
    }

    private static String encode(String s) {
        // URLEncoder uses form encoding, which writes spaces as "+". A literal plus is already
        // %2B, so the replace afterwards turns only spaces into %20.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
