package com.brivaro.pos.forms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Asks the licence server when this machine's licence expires, looked up by
 * the machine's MAC addresses, and keeps the last answer for when the server
 * cannot be reached.
 */
@Slf4j
public final class LicenseStatus {

    /** Where licences are looked up when no server is configured. */
    public static final String DEFAULT_SERVER = "https://license-server.example";

    /** A date in a reply line: year, month and day separated by '-', '.' or '/'. */
    private static final Pattern DATE = Pattern.compile("(\\d{4})[-./](\\d{1,2})[-./](\\d{1,2})");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** The outcome of a licence check. */
    public static final class Result {
        /**
         * Only saved() can produce a null expiry together with fromServer false.
         */
        public final LocalDate expiry;   // null when unknown
        public final boolean fromServer; // false = we are showing the last known value
        public final String error;

        Result(LocalDate expiry, boolean fromServer, String error) {
            this.expiry = expiry;
            this.fromServer = fromServer;
            this.error = error;
        }

        /** Whole days left; negative once it has expired, Long.MIN_VALUE when unknown. */
        public long daysLeft() {
            // An expiry of today gives 0, and yesterday gives -1. Long.MIN_VALUE cannot be
            // confused with a real count.
            return expiry == null ? Long.MIN_VALUE : LocalDate.now().until(expiry, ChronoUnit.DAYS);
        }

        public String expiryText() {
            return expiry == null ? "" : expiry.format(DISPLAY);
        }
    }

    private LicenseStatus() { }

    /** All MAC addresses of the real (non-loopback) adapters on this machine. */
    public static Set<String> localMacs() {
        Set<String> macs = new HashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                // Only 6-byte addresses count, which leaves out adapters with longer or missing
                // hardware addresses.
                if (ni.isLoopback() || hw == null || hw.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : hw) {
                    // Each byte becomes two uppercase hex digits, giving 12 characters with no
                    // separators. This is the form the server list is matched against.
                    sb.append(String.format("%02X", b));
                }
                if (!"000000000000".equals(sb.toString())) { // skip all-zero addresses
                    macs.add(sb.toString());
                }
            }
        } catch (Exception e) {
            log.warn("Cannot read network adapters: {}", e.getMessage());
        }
        return macs;
    }

    /**
     * One network adapter, as the OS describes it. {@link #route} marks the
     * adapter the OS sends internet traffic through.
     */
    static final class Adapter {
        final String mac;
        final String name;
        final boolean up;
        final boolean hasAddress;
        final boolean route;

        Adapter(String mac, String name, boolean up, boolean hasAddress, boolean route) {
            this.mac = mac;
            this.name = name == null ? "" : name;
            this.up = up;
            this.hasAddress = hasAddress;
            this.route = route;
        }

        /** Whether the name looks like a VPN, VM, tunnel or other non-physical adapter. */
        boolean looksVirtual() {
            String lower = name.toLowerCase(Locale.ROOT);
            for (String word : NOT_A_CARD) {
                if (lower.contains(word)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Preference for the main adapter: the route outweighs everything else
         * together, then a physical-looking name, then being up with an IPv4
         * address, then being up.
         */
        int score() {
            // A route alone scores 100, and the most an adapter without the route can reach is 40
            // + 20 + 10 = 70, so the route always wins. A physical adapter that is up with an
            // address and carries the route scores 170.
            return (route ? 100 : 0)
                    + (looksVirtual() ? 0 : 40)
                    + (up && hasAddress ? 20 : 0)
                    + (up ? 10 : 0);
        }
    }

    /** Name fragments of adapters that are not physical network cards. */
    private static final String[] NOT_A_CARD = {
        "virtual", "vpn", "hyper-v", "vmware", "virtualbox", "vbox", "tap-", "tap ",
        "tunnel", "tun ", "bluetooth", "wi-fi direct", "wifi direct", "wan miniport",
        "loopback", "zerotier", "hamachi", "radmin", "teamviewer", "anydesk", "npcap",
        "pseudo", "teredo", "isatap", "6to4", "wireguard", "openvpn", "fortinet",
        "cisco anyconnect", "docker", "wsl", "vethernet", "kernel debug"
    };

    /** Preference key of the remembered main address. */
    private static final String REMEMBERED = "main.mac";

    /**
     * Set once per process by orderedMacs(). Later calls reuse it even if the adapters change.
     */
    private static volatile String chosen;

    public static final String SERVER_PROPERTY = "duopos.license.server";

    /**
     * Picks the main adapter: the remembered one unless it now looks virtual,
     * otherwise the highest score, ties going to the lowest address.
     */
    static String mainMac(List<Adapter> adapters, String remembered) {
        Adapter best = null;
        for (Adapter a : adapters) {
            // The remembered adapter wins at once, even when a higher-scoring adapter was seen
            // earlier in the list.
            if (a.mac.equals(remembered) && !a.looksVirtual()) {
                return a.mac;
            }
            if (best == null
                    || a.score() > best.score()
                    || a.score() == best.score() && a.mac.compareTo(best.mac) < 0) {
                best = a;
            }
        }
        // With no adapters the result is empty, and nothing gets remembered.
        return best == null ? "" : best.mac;
    }

    /**
     * The machine's non-loopback adapters that have a MAC address, with the
     * one carrying the route to the internet marked.
     */
    static List<Adapter> adapters() {
        List<Adapter> out = new ArrayList<>();
        String routeMac = "";
        try (DatagramSocket socket = new DatagramSocket()) {
            // No packet is sent: connecting a UDP socket only fixes the route,
            // and getLocalAddress() answers with the card the OS would use to
            // reach the host. Offline, there is no route and nothing to choose.
            socket.connect(InetAddress.getByAddress(new byte[]{8, 8, 8, 8}), 53);
            // Offline, or when the address maps to no interface, routeMac stays empty and no
            // adapter is marked as the route.
            NetworkInterface ni = NetworkInterface.getByInetAddress(socket.getLocalAddress());
            routeMac = ni == null ? "" : hex(ni.getHardwareAddress());
        } catch (Exception e) {
            log.debug("No way to the internet found: {}", e.getMessage());
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String mac = hex(ni.getHardwareAddress());
                if (ni.isLoopback() || mac.isEmpty() || "000000000000".equals(mac)) {
                    continue; // skip all-zero addresses
                }
                boolean address = false;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    address |= a instanceof Inet4Address
                            && !a.isLinkLocalAddress() && !a.isLoopbackAddress();
                }
                // The OS's own virtual flag is appended to the name so that looksVirtual() catches
                // it too.
                out.add(new Adapter(mac, ni.getDisplayName() + " " + ni.getName()
                        + (ni.isVirtual() ? " virtual" : ""), ni.isUp(), address, mac.equals(routeMac)));
            }
        } catch (Exception e) {
            log.warn("Cannot read network adapters: {}", e.getMessage());
        }
        return out;
    }

    private static String hex(byte[] hw) {
        if (hw == null || hw.length != 6) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : hw) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** The machine's MACs with the main one first. */
    public static synchronized List<String> orderedMacs() {
        List<Adapter> adapters = adapters();
        if (chosen == null || chosen.isEmpty()) {
            Preferences prefs = null;
            String remembered = "";
            try {
                prefs = Preferences.userRoot().node("duopos/ui");
                remembered = prefs.get(REMEMBERED, "");
            } catch (RuntimeException e) {
                log.debug("Remembered address not read: {}", e.getMessage());
            }
            chosen = mainMac(adapters, remembered);
            // The preference is written only when it changes.
            if (prefs != null && !chosen.isEmpty() && !chosen.equals(remembered)) {
                // Once chosen it stays: the next start must not decide again.
                try {
                    prefs.put(REMEMBERED, chosen);
                } catch (RuntimeException e) {
                    log.debug("Address not remembered: {}", e.getMessage());
                }
            }
        }
        // The remaining addresses are sorted so that they come out in the same order on every
        // call.
        List<String> rest = new ArrayList<>(localMacs());
        rest.remove(chosen);
        Collections.sort(rest);
        List<String> out = new ArrayList<>();
        if (chosen != null && !chosen.isEmpty()) {
            out.add(chosen);
        }
        out.addAll(rest);
        return out;
    }

    /**
     * Which addresses to look for in the licence server's list: the main one
     * first, then every non-virtual adapter that is up with an IPv4 address.
     */
    static Set<String> licenceMacs(List<Adapter> adapters, String main) {
        // A LinkedHashSet keeps the main address first and drops it if an adapter repeats it.
        Set<String> out = new LinkedHashSet<>();
        if (main != null && !main.isEmpty()) {
            // The main address is kept even if it looks virtual, which can happen when no physical
            // adapter exists.
            out.add(main);
        }
        for (Adapter a : adapters) {
            if (a.looksVirtual()) {
                continue;
            }
            if (a.up && a.hasAddress) {
                out.add(a.mac);
            }
        }
        return out;
    }

    /** The addresses for {@link #check}. */
    public static Set<String> licenceMacs() {
        List<String> ordered = orderedMacs();
        return licenceMacs(adapters(), ordered.isEmpty() ? "" : ordered.get(0));
    }

    /**
     * The main address for display, in the form {@code AA-BB-CC-DD-EE-FF}.
     */
    public static String displayMac() {
        List<String> macs = orderedMacs();
        // Inserts a dash after every pair except the last, so "AABBCCDDEEFF" becomes
        // "AA-BB-CC-DD-EE-FF".
        return macs.isEmpty() ? "" : macs.get(0).replaceAll("(..)(?!$)", "$1-");
    }

    public static String serverUrl(AppProperties props) {
        // Only the system property selects the server; props is not read.
        return normalizeServer(System.getProperty(SERVER_PROPERTY));
    }

    /**
     * Accepts a bare host, host:port or a URL; falls back to the default
     * server, trims trailing slashes and always uses https.
     */
    static String normalizeServer(String address) {
        return normalizeServer(address, DEFAULT_SERVER);
    }

    /** The same with another default server, as the update and notice servers use. */
    public static String normalizeServer(String address, String fallback) {
        String server = (address == null || address.trim().isEmpty()) ? fallback : address.trim();
        server = server.replaceAll("/+$", "");
        if (server.matches("(?i)http://.*")) {
            server = "https://" + server.substring("http://".length());
        } else if (!server.matches("(?i)https://.*")) {
            server = "https://" + server;
        }
        return server;
    }

    /**
     * Asks the server for its licence list and finds this machine's expiry;
     * falls back to the last saved date when the server does not answer.
     * Blocks on the network, so call it off the event thread.
     */
    public static Result check(AppProperties props) {
        String server = serverUrl(props);
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest request = HttpRequest
                    .newBuilder(URI.create(server + "/duoauth/auth.php?act=list&_=" + System.currentTimeMillis()))
                    .timeout(Duration.ofSeconds(20))
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status other than 200 falls back to the saved date, including redirects that
            // were not followed.
            if (response.statusCode() != 200) {
                return saved(props, "HTTP " + response.statusCode());
            }

            String body = response.body() == null ? "" : response.body().trim();
            if (body.toLowerCase(Locale.ROOT).startsWith("fail")) {
                // a failure reply is "fail;message"
                int i = body.indexOf(';');
                return saved(props, i >= 0 ? body.substring(i + 1) : body);
            }

            LocalDate expiry = findExpiry(body, licenceMacs());
            // A list that is reachable but does not name this machine is not replaced by the saved
            // date. The error is reported with no expiry.
            if (expiry == null) {
                return new Result(null, true, "not registered");
            }
            // Only a date found in a fresh server reply is cached.
            saveLast(props, expiry);
            return new Result(expiry, true, null);
        } catch (Exception e) {
            log.warn("Licence server not reachable: {}", e.getMessage());
            return saved(props, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * Finds the first line of the server's list that names one of our MACs and
     * carries a date, and returns the latest date on that line.
     */
    static LocalDate findExpiry(String body, Set<String> macs) {
        for (String line : body.replace("\r", "").split("\n")) {
            String[] fields = line.split(";");
            boolean mine = false;
            for (String f : fields) {
                // Separators are ignored, so "AA-BB-CC-DD-EE-FF", "aa:bb:cc:dd:ee:ff" and
                // "AABBCCDDEEFF" all reduce to the same 12 digits.
                String hex = f.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
                // The length limit of 17 (12 digits plus 5 separators) stops a longer field that
                // happens to hold 12 hex digits from counting as a MAC.
                if (hex.length() == 12 && f.trim().length() <= 17 && macs.contains(hex)) {
                    mine = true;
                    break;
                }
            }
            if (!mine) {
                continue;
            }
            LocalDate latest = null;
            for (String f : fields) {
                Matcher m = DATE.matcher(f);
                // A field with two dates contributes only its first.
                if (m.find()) { // the first date in each field
                    try {
                        LocalDate d = LocalDate.of(
                                Integer.parseInt(m.group(1)),
                                Integer.parseInt(m.group(2)),
                                Integer.parseInt(m.group(3)));
                        if (latest == null || d.isAfter(latest)) {
                            latest = d;
                        }
                    } catch (RuntimeException e) {
                        // An impossible date such as month 13 is skipped.
                    }
                }
            }
            // A line that names this machine but has no valid date is skipped, and the search goes
            // on to later lines.
            if (latest != null) {
                return latest;
            }
        }
        return null;
    }

    /** Where the last known expiry date is kept. */
    private static File cacheFile() {
        return new File(System.getProperty("user.home"), "unicentaopos-license.properties");
    }

    private static Result saved(AppProperties props, String error) {
        LocalDate expiry = null;
        Properties cache = new Properties();
        try (InputStream in = new FileInputStream(cacheFile())) {
            cache.load(in);
            // A missing key parses an empty string and throws, so the expiry stays null.
            expiry = LocalDate.parse(cache.getProperty("expdate", ""), DISPLAY);
        } catch (Exception ignore) {
            // No saved date yet, or it cannot be read.
        }
        // The result is always marked not-from-server, and it carries the original error even when
        // a saved date is found.
        return new Result(expiry, false, error);
    }

    private static void saveLast(AppProperties props, LocalDate expiry) {
        Properties cache = new Properties();
        cache.setProperty("expdate", expiry.format(DISPLAY));
        // The whole file is rewritten with only the expdate key.
        try (OutputStream out = new FileOutputStream(cacheFile())) {
            cache.store(out, "Last licence expiry date received from the licence server");
        } catch (Exception e) {
            log.warn("Cannot save licence date: {}", e.getMessage());
        }
    }
}
