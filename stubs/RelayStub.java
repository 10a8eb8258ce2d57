/*
 * STAND-IN FOR: the mobile relay the till talks to (system property duopos.relay.server) - the outside host
 * that carries the owner's sales page, staff phone orders, customers' QR orders and the
 * wholesale shop. The real relay is an outside host that cannot be had here; this server is
 * written from the callers in this tree (mobile/Relay and its javadoc, MobileOrders, WsOrders,
 * SalesReportService, MobileCatalog, WsCatalog, MobileOrderStore.fromJson, WsStore.fromJson).
 *
 * It keeps real state in memory, per store: the last sales snapshot, the uploaded menu (products,
 * prices, sold out, tables with their codes and QR tokens, hours, serve mode), the photos, the
 * wholesale logins (PBKDF2 hashes as uploaded) and price lists with the shop's order rules, the
 * order queues, and the status / step the till sends back for every order. Nothing is canned:
 * an order is checked against what the till uploaded (prices, sold out, opening hours, table
 * token and code; for wholesale the login, the customer's own price list and the delivery rules),
 * then queued for the till's poll.
 *
 * The till (headers X-Store-Id and X-Store-Key; a wrong key gets 401 {"error": ...}), under
 * /api/v1: PUT /sales, PUT /menu, PUT /photos/<hash>, GET /orders, POST /orders/<id>,
 * PUT /wholesale/users, PUT /wholesale/lists, GET /wholesale/orders, POST /wholesale/orders/<id>,
 * POST /wholesale/mailtest (kept in an outbox: no mail leaves), and for the staff's phones
 * POST /phone/orders {staff, place:{id}, memo, lines:[{pid, qty, price?, note}]}.
 * The public side: GET /s/<store>/<view> (the sales page), GET /photos/<store>/<hash>,
 * GET /t/<store>/<token> (a table's menu), POST /t/<store>/<token>/orders
 * {code?, memo, lines:[{pid, qty, price?, note}]}, GET /t/<store>/<token>/orders/<id>,
 * POST /w/<store>/login {login, password} -> {session}, and with "Authorization: Bearer <session>"
 * GET /w/<store>/list, POST /w/<store>/orders {date, memo, lines:[{pid, qty, price?}]},
 * GET /w/<store>/orders/<id>.
 *
 * JDK only (com.sun.net.httpserver.HttpsServer); a small JSON reader/writer is at the end.
 * Run:  java -Dstub.keystore=<key.p12> -Dstub.storepass=<password> stubs/RelayStub.java \
 *            <port> <store>=<key> [<store>=<key> ...]
 * (stubs/start.sh makes the key.) Tests start it in-process with RelayStub.start(...).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class RelayStub {

    /** One store's state; guarded by the stub's lock. */
    static final class Store {
        final String key;
        Map<String, Object> sales;
        Map<String, Object> menu;
        final Map<String, byte[]> photos = new HashMap<>();
        /** cid -> user {cid, login, company, name, active, passhash}. */
        final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
        Map<String, Object> wsConfig;
        /** cid -> list {categories, products}. */
        final Map<String, Map<String, Object>> lists = new HashMap<>();
        /** Phone and QR orders: id -> order as queued, plus "status" once the till answered. */
        final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> wsOrders = new LinkedHashMap<>();
        final Map<String, String> sessions = new HashMap<>();
        final List<Map<String, Object>> outbox = new ArrayList<>();
        int callNo;
        int wsNo;

        Store(String key) {
            this.key = key;
        }
    }

    /** A refused call: the HTTP status and the text sent back as {"error": text}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Store> stores = new LinkedHashMap<>();

    private RelayStub(Map<String, String> keys) {
        keys.forEach((id, key) -> stores.put(id, new Store(key)));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -Dstub.keystore=K -Dstub.storepass=P RelayStub.java"
                    + " <port> <store>=<key> [<store>=<key> ...]");
            System.exit(2);
        }
        Map<String, String> keys = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            keys.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        HttpsServer server = start(Integer.parseInt(args[0]), System.getProperty("stub.keystore"),
                System.getProperty("stub.storepass", ""), keys);
        System.out.println("RelayStub on https://localhost:" + server.getAddress().getPort()
                + " for stores " + keys.keySet());
    }

    /** Starts the relay on 127.0.0.1 (port 0: a free one) with the given store ids and keys. */
    public static HttpsServer start(int port, String keystore, String storepass, Map<String, String> keys)
            throws Exception {
        char[] pass = storepass.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        RelayStub relay = new RelayStub(keys);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", relay::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    // ---- HTTP ----------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        String type = "application/json; charset=UTF-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            List<String> path = new ArrayList<>();
            for (String p : ex.getRequestURI().getRawPath().split("/")) {
                if (!p.isEmpty()) {
                    path.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
                }
            }
            synchronized (this) {
                if (path.size() >= 2 && path.get(0).equals("api") && path.get(1).equals("v1")) {
                    Store s = till(ex);
                    answer = api(s, method, path.subList(2, path.size()), body);
                } else if (path.size() == 3 && path.get(0).equals("photos") && "GET".equals(method)) {
                    answer = store(path.get(1)).photos.get(path.get(2));
                    if (answer == null) {
                        throw new Fail(404, "no such photo");
                    }
                    type = "image/jpeg";
                } else if (path.size() == 3 && path.get(0).equals("s") && "GET".equals(method)) {
                    answer = salesPage(path.get(1), path.get(2));
                } else if (path.size() >= 3 && path.get(0).equals("t")) {
                    answer = table(store(path.get(1)), path.get(2), method, path.subList(3, path.size()), body);
                } else if (path.size() >= 3 && path.get(0).equals("w")) {
                    answer = wholesale(store(path.get(1)), ex, method, path.subList(2, path.size()), body);
                } else if (path.isEmpty()) {
                    answer = Map.of("relay", "stand-in", "stores", stores.size());
                } else {
                    throw new Fail(404, "no such page");
                }
            }
        } catch (Fail f) {
            status = f.status;
            answer = Map.of("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = Map.of("error", String.valueOf(e));
            e.printStackTrace();
        }
        byte[] out = answer instanceof byte[] b ? b : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The store a till call is for, when its key is right. */
    private Store till(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-Store-Id");
        String key = ex.getRequestHeaders().getFirst("X-Store-Key");
        Store s = id == null ? null : stores.get(id);
        if (s == null || key == null || !MessageDigest.isEqual(s.key.getBytes(StandardCharsets.UTF_8),
                key.getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(401, "wrong store id or key");
        }
        return s;
    }

    private Store store(String id) {
        Store s = stores.get(id);
        if (s == null) {
            throw new Fail(404, "no such store");
        }
        return s;
    }

    private static Map<String, Object> object(byte[] body) {
        try {
            Object v = Json.parse(new String(body, StandardCharsets.UTF_8));
            if (v instanceof Map) {
                return map(v);
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Fail(400, "the body must be a JSON object");
    }

    // ---- the till's calls ------------------------------------------------------

    private Object api(Store s, String method, List<String> path, byte[] body) {
        String call = method + " " + (path.isEmpty() ? "" : path.get(0))
                + (path.size() > 1 && path.get(0).equals("wholesale") ? "/" + path.get(1) : "");
        switch (call) {
            case "PUT sales" -> {
                Map<String, Object> snapshot = object(body);
                if (!(snapshot.get("today") instanceof Map)) {
                    throw new Fail(400, "a sales snapshot has a \"today\" part");
                }
                s.sales = snapshot;
                s.sales.put("receivedAt", Instant.now().toString());
                return Map.of("time", Instant.now().toString());
            }
            case "PUT menu" -> {
                Map<String, Object> menu = object(body);
                if (!(menu.get("products") instanceof List) || !(menu.get("tables") instanceof List)) {
                    throw new Fail(400, "a menu has products and tables");
                }
                s.menu = menu;
                return Map.of("products", list(menu.get("products")).size(),
                        "tables", list(menu.get("tables")).size());
            }
            case "PUT photos" -> {
                String hash = path.size() == 2 ? path.get(1) : "";
                if (!hash.equals(photoHash(body))) {
                    throw new Fail(400, "the photo does not match its name");
                }
                s.photos.put(hash, body);
                return Map.of("hash", hash);
            }
            case "GET orders" -> {
                return Map.of("orders", queued(s.orders));
            }
            case "POST orders" -> {
                Map<String, Object> o = answered(s.orders, path, 2);
                Map<String, Object> in = object(body);
                String st = text(in, "status");
                if (!List.of("pending", "waiting", "done", "failed", "rejected").contains(st)) {
                    throw new Fail(400, "unknown status " + st);
                }
                o.put("status", st);
                o.put("message", text(in, "message"));
                o.put("target", text(in, "target"));
                o.put("ready", Boolean.TRUE.equals(in.get("ready")));
                return Map.of("id", o.get("id"), "status", st);
            }
            case "POST phone" -> {
                if (path.size() != 2 || !path.get(1).equals("orders")) {
                    throw new Fail(404, "no such call");
                }
                Map<String, Object> in = object(body);
                String staff = text(in, "staff").trim();
                if (staff.isEmpty()) {
                    throw new Fail(400, "a phone order names who took it");
                }
                Map<String, Object> place = in.get("place") instanceof Map ? map(in.get("place")) : Map.of();
                Map<String, Object> table = tableBy(s, "id", text(place, "id"));
                return Map.of("id", queue(s, in, table, "staff", staff, ""));
            }
            case "PUT wholesale/users" -> {
                List<Object> users = list(object(body).get("users"));
                Map<String, Map<String, Object>> next = new LinkedHashMap<>();
                for (Object u : users) {
                    Map<String, Object> user = map(u);
                    String cid = text(user, "cid");
                    Map<String, Object> old = s.users.get(cid);
                    if (!user.containsKey("passhash") && old != null && old.containsKey("passhash")) {
                        user.put("passhash", old.get("passhash"));
                    }
                    next.put(cid, user);
                }
                s.users.clear();
                s.users.putAll(next);
                s.sessions.values().removeIf(cid -> !s.users.containsKey(cid));
                return Map.of("users", s.users.size());
            }
            case "PUT wholesale/lists" -> {
                Map<String, Object> in = object(body);
                s.wsConfig = map(in.get("config"));
                s.lists.clear();
                for (Object l : list(in.get("lists"))) {
                    s.lists.put(text(map(l), "cid"), map(l));
                }
                List<String> cannot = new ArrayList<>();
                for (Map<String, Object> u : s.users.values()) {
                    if (Boolean.TRUE.equals(u.get("active")) && !u.containsKey("passhash")) {
                        cannot.add(text(u, "login"));
                    }
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("lists", s.lists.size());
                out.put("warning", cannot.isEmpty() || !enabled(s) ? ""
                        : "These logins have no password yet: " + String.join(", ", cannot));
                return out;
            }
            case "GET wholesale/orders" -> {
                return Map.of("orders", queued(s.wsOrders));
            }
            case "POST wholesale/orders" -> {
                Map<String, Object> o = answered(s.wsOrders, path, 3);
                Map<String, Object> in = object(body);
                String step = text(in, "step");
                if (!List.of("received", "accepted", "ready", "out", "done", "rejected", "cancelled").contains(step)) {
                    throw new Fail(400, "unknown step " + step);
                }
                o.put("step", step);
                o.put("message", text(in, "message"));
                return Map.of("id", o.get("id"), "step", step);
            }
            case "POST wholesale/mailtest" -> {
                Map<String, Object> in = object(body);
                String to = text(in, "to").trim();
                if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Fail(400, "not an e-mail address: " + to);
                }
                s.outbox.add(Map.of("to", to, "lang", text(in, "lang"), "time", Instant.now().toString()));
                return Map.of("sent", to);
            }
            default -> throw new Fail(404, "no such call: " + call);
        }
    }

    /** The orders the till has not answered yet. */
    private static List<Object> queued(Map<String, Map<String, Object>> orders) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : orders.values()) {
            if (!o.containsKey("status") && !o.containsKey("step")) {
                Map<String, Object> copy = new LinkedHashMap<>(o);
                copy.remove("token");
                copy.remove("session");
                out.add(copy);
            }
        }
        return out;
    }

    private static Map<String, Object> answered(Map<String, Map<String, Object>> orders, List<String> path, int size) {
        Map<String, Object> o = path.size() == size ? orders.get(path.get(size - 1)) : null;
        if (o == null) {
            throw new Fail(404, "no such order");
        }
        return o;
    }

    // ---- the owner's sales page ---------------------------------------------

    private Object salesPage(String id, String view) {
        Store s = store(id);
        if (!view.equals(viewToken(id, s.key))) {
            throw new Fail(404, "no such page");
        }
        if (s.sales == null) {
            throw new Fail(404, "no sales sent yet");
        }
        return s.sales;
    }

    /** As mobile/Relay.viewToken: HMAC-SHA256("sales:" + store) keyed with the store key, 16 bytes hex. */
    static String viewToken(String store, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(("sales:" + store).getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String photoHash(byte[] jpeg) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(jpeg), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b, int n) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            out.append(String.format("%02x", b[i]));
        }
        return out.toString();
    }

    // ---- phone and QR orders -------------------------------------------------

    /** A table of the uploaded menu by its id or token. */
    private static Map<String, Object> tableBy(Store s, String field, String value) {
        if (s.menu == null) {
            throw new Fail(409, "the shop has not sent its menu yet");
        }
        for (Object t : list(s.menu.get("tables"))) {
            if (!value.isEmpty() && value.equals(text(map(t), field))) {
                return map(t);
            }
        }
        throw new Fail(404, "no such table");
    }

    private Object table(Store s, String token, String method, List<String> rest, byte[] body) {
        Map<String, Object> table = tableBy(s, "token", token);
        if (rest.isEmpty() && "GET".equals(method)) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String k : List.of("shop", "serve", "open", "close", "codeOn", "wifi", "categories", "products")) {
                out.put(k, s.menu.get(k));
            }
            out.put("table", Map.of("name", text(table, "name"), "floor", text(table, "floor")));
            return out;
        }
        if (rest.size() == 1 && rest.get(0).equals("orders") && "POST".equals(method)) {
            Map<String, Object> in = object(body);
            if (Boolean.TRUE.equals(s.menu.get("codeOn")) && !text(table, "code").equals(text(in, "code").trim())) {
                throw new Fail(403, "wrong table code");
            }
            checkHours(s.menu);
            String callNo = "table".equals(s.menu.get("serve")) ? "" : String.valueOf(++s.callNo);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", queue(s, in, table, "customer", "", callNo));
            out.put("callNo", callNo);
            return out;
        }
        if (rest.size() == 2 && rest.get(0).equals("orders") && "GET".equals(method)) {
            Map<String, Object> o = s.orders.get(rest.get(1));
            if (o == null || !token.equals(o.get("token"))) {
                throw new Fail(404, "no such order");
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", o.get("id"));
            out.put("status", o.getOrDefault("status", "sent"));
            out.put("message", o.getOrDefault("message", ""));
            out.put("ready", o.getOrDefault("ready", false));
            out.put("callNo", o.get("callNo"));
            return out;
        }
        throw new Fail(404, "no such page");
    }

    /** Orders from the table QR are taken only between the opening and closing time, when both are set. */
    private static void checkHours(Map<String, Object> menu) {
        String open = text(menu, "open");
        String close = text(menu, "close");
        if (open.isEmpty() || close.isEmpty()) {
            return;
        }
        String tz = text(menu, "tz");
        LocalTime now = ZonedDateTime.now(tz.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(tz)).toLocalTime();
        LocalTime from = time(open);
        LocalTime to = time(close);
        boolean in = from.isBefore(to) ? !now.isBefore(from) && now.isBefore(to)
                : !now.isBefore(from) || now.isBefore(to);
        if (!in) {
            throw new Fail(409, "the shop takes orders from " + open + " to " + close);
        }
    }

    private static LocalTime time(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return LocalTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
    }

    /** Checks the lines against the menu and queues the order for the till; returns its id. */
    private static String queue(Store s, Map<String, Object> in, Map<String, Object> table, String kind,
            String staff, String callNo) {
        Map<String, Map<String, Object>> products = new HashMap<>();
        for (Object p : list(s.menu.get("products"))) {
            products.put(text(map(p), "id"), map(p));
        }
        List<Object> lines = new ArrayList<>();
        for (Object l : list(in.get("lines"))) {
            Map<String, Object> line = map(l);
            Map<String, Object> p = products.get(text(line, "pid"));
            if (p == null) {
                throw new Fail(409, "not on the menu: " + text(line, "pid"));
            }
            if (Boolean.TRUE.equals(p.get("soldOut"))) {
                throw new Fail(409, "sold out: " + text(p, "name"));
            }
            double qty = number(line.get("qty"));
            if (qty <= 0 || qty != Math.rint(qty) || qty > 99) {
                throw new Fail(400, "a quantity is a whole number from 1 to 99");
            }
            double price = number(p.get("price"));
            if (line.containsKey("price") && Math.abs(number(line.get("price")) - price) > 0.004) {
                throw new Fail(409, "the price of " + text(p, "name") + " is now " + price);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("pid", text(p, "id"));
            out.put("name", text(p, "name"));
            out.put("qty", qty);
            out.put("price", price);
            out.put("note", text(line, "note"));
            lines.add(out);
        }
        if (lines.isEmpty()) {
            throw new Fail(400, "an order has at least one line");
        }
        Map<String, Object> o = new LinkedHashMap<>();
        String id = UUID.randomUUID().toString();
        o.put("id", id);
        o.put("createdEpoch", Instant.now().getEpochSecond());
        o.put("kind", kind);
        o.put("callNo", callNo);
        o.put("staff", staff);
        o.put("memo", text(in, "memo"));
        o.put("place", Map.of("id", text(table, "id"), "name", text(table, "name")));
        o.put("lines", lines);
        o.put("token", text(table, "token"));
        s.orders.put(id, o);
        return id;
    }

    // ---- the wholesale shop -----------------------------------------------------

    private static boolean enabled(Store s) {
        return s.wsConfig != null && Boolean.TRUE.equals(s.wsConfig.get("enabled"));
    }

    private Object wholesale(Store s, HttpExchange ex, String method, List<String> rest, byte[] body) {
        if (!enabled(s)) {
            throw new Fail(404, "this shop takes no wholesale orders");
        }
        String call = method + " " + String.join("/", rest.subList(0, Math.min(1, rest.size())));
        if (call.equals("POST login")) {
            Map<String, Object> in = object(body);
            String login = text(in, "login").trim().toLowerCase(Locale.ROOT);
            for (Map<String, Object> u : s.users.values()) {
                if (login.equals(text(u, "login")) && Boolean.TRUE.equals(u.get("active"))
                        && u.containsKey("passhash") && passwordMatches(text(in, "password"), text(u, "passhash"))) {
                    String session = UUID.randomUUID().toString();
                    s.sessions.put(session, text(u, "cid"));
                    return Map.of("session", session, "company", text(u, "company"), "name", text(u, "name"));
                }
            }
            throw new Fail(401, "wrong login or password");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String session = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String cid = s.sessions.get(session);
        if (cid == null) {
            throw new Fail(401, "log in first");
        }
        Map<String, Object> list = s.lists.get(cid);
        if (call.equals("GET list")) {
            Map<String, Object> out = new LinkedHashMap<>(s.wsConfig);
            out.put("categories", list == null ? List.of() : list.get("categories"));
            out.put("products", list == null ? List.of() : list.get("products"));
            return out;
        }
        if (call.equals("POST orders") && rest.size() == 1) {
            return Map.of("id", wsQueue(s, cid, list, object(body)), "no", "W" + s.wsNo);
        }
        if (call.equals("GET orders") && rest.size() == 2) {
            Map<String, Object> o = s.wsOrders.get(rest.get(1));
            if (o == null || !cid.equals(o.get("cid"))) {
                throw new Fail(404, "no such order");
            }
            return Map.of("id", o.get("id"), "no", o.get("no"), "step", o.getOrDefault("step", "sent"),
                    "message", o.getOrDefault("message", ""));
        }
        throw new Fail(404, "no such page");
    }

    /** Checks a wholesale order against the customer's list and the shop's rules and queues it. */
    private static String wsQueue(Store s, String cid, Map<String, Object> list, Map<String, Object> in) {
        if (list == null) {
            throw new Fail(409, "there is no price list for this customer");
        }
        Map<String, Map<String, Object>> products = new HashMap<>();
        for (Object p : list(list.get("products"))) {
            products.put(text(map(p), "id"), map(p));
        }
        List<Object> lines = new ArrayList<>();
        double total = 0;
        for (Object l : list(in.get("lines"))) {
            Map<String, Object> line = map(l);
            Map<String, Object> p = products.get(text(line, "pid"));
            if (p == null) {
                throw new Fail(409, "not on your price list: " + text(line, "pid"));
            }
            double qty = number(line.get("qty"));
            if (qty <= 0 || (!Boolean.TRUE.equals(p.get("decimal")) && qty != Math.rint(qty))) {
                throw new Fail(400, "wrong quantity for " + text(p, "name"));
            }
            double price = number(p.get("price"));
            if (line.containsKey("price") && Math.abs(number(line.get("price")) - price) > 0.004) {
                throw new Fail(409, "the price of " + text(p, "name") + " is now " + price);
            }
            total += qty * price;
            lines.add(new LinkedHashMap<>(Map.of("pid", text(p, "id"), "name", text(p, "name"),
                    "qty", qty, "price", price)));
        }
        if (lines.isEmpty()) {
            throw new Fail(400, "an order has at least one line");
        }
        double min = number(s.wsConfig.get("minAmount"));
        if (total + 0.004 < min) {
            throw new Fail(409, "the smallest order is " + min);
        }
        checkDay(s.wsConfig, text(in, "date"));

        Map<String, Object> user = s.users.get(cid);
        Map<String, Object> o = new LinkedHashMap<>();
        String id = UUID.randomUUID().toString();
        o.put("id", id);
        o.put("no", "W" + (++s.wsNo));
        o.put("cid", cid);
        o.put("login", text(user, "login"));
        o.put("company", text(user, "company"));
        o.put("name", text(user, "name"));
        o.put("date", text(in, "date"));
        o.put("memo", text(in, "memo"));
        o.put("createdEpoch", Instant.now().getEpochSecond());
        o.put("lines", lines);
        s.wsOrders.put(id, o);
        return id;
    }

    /**
     * The delivery day must be at least minDays away (one more after the cutoff time), not on a
     * closed weekday (1 = Monday) and not on a closed date.
     */
    private static void checkDay(Map<String, Object> config, String date) {
        LocalDate day;
        try {
            day = LocalDate.parse(date);
        } catch (RuntimeException e) {
            throw new Fail(400, "a delivery date is yyyy-MM-dd");
        }
        String tz = text(config, "tz");
        ZonedDateTime now = ZonedDateTime.now(tz.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(tz));
        LocalDate first = now.toLocalDate().plusDays((long) number(config.get("minDays")));
        String cutoff = text(config, "cutoff");
        if (!cutoff.isEmpty() && !now.toLocalTime().isBefore(time(cutoff))) {
            first = first.plusDays(1);
        }
        if (day.isBefore(first)) {
            throw new Fail(409, "the first delivery day is " + first);
        }
        for (Object d : list(config.get("offDays"))) {
            if (DayOfWeek.of((int) number(d)) == day.getDayOfWeek()) {
                throw new Fail(409, "no deliveries on " + day.getDayOfWeek());
            }
        }
        if (list(config.get("offDates")).contains(date)) {
            throw new Fail(409, "no deliveries on " + date);
        }
    }

    /** Checks a password against "pbkdf2$<iterations>$<salt>$<hash>" (PBKDF2-HMAC-SHA256, base64url). */
    static boolean passwordMatches(String password, String stored) {
        String[] p = stored.split("\\$");
        if (p.length != 4 || !p[0].equals("pbkdf2") || password.isEmpty()) {
            return false;
        }
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            byte[] want = b64.decode(p[3]);
            byte[] got = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                    password.toCharArray(), b64.decode(p[2]), Integer.parseInt(p[1]), want.length * 8)).getEncoded();
            return MessageDigest.isEqual(want, got);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- small helpers -----------------------------------------------------------

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v) {
        if (!(v instanceof Map)) {
            throw new Fail(400, "expected a JSON object");
        }
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : List.of();
    }

    static String text(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                ? String.valueOf(n.longValue()) : String.valueOf(v);
    }

    static double number(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(v));
        } catch (RuntimeException e) {
            throw new Fail(400, "not a number: " + v);
        }
    }

    /** A small JSON reader and writer: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != j.s.length()) {
                throw new IllegalArgumentException("text after the value at " + j.i);
            }
            return v;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean obj = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == (obj ? '}' : ']')) {
                    i++;
                    return obj ? m : l;
                }
                while (true) {
                    if (obj) {
                        space();
                        String k = string();
                        space();
                        expect(':');
                        m.put(k, value());
                    } else {
                        l.add(value());
                    }
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(obj ? '}' : ']');
                        return obj ? m : l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return num.matches("-?\\d{1,18}") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + i);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
                b.append(v);
            } else if (v instanceof Number n) {
                b.append(n.doubleValue());
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    sep = ",";
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) {
                    b.append(k > 0 ? "," : "");
                    write(b, l.get(k));
                }
                b.append(']');
            } else {
                quote(b, String.valueOf(v));
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}
