/*
 * Holds an update announcement parsed from JSON: the full installer with its hash and size, notes
 * in several languages, and an optional small patch tied to a base version. parse trims and
 * requires version, URL and hash, and keeps the patch only when its URL, hash and base are all
 * present. The trust checks confirm that a link lies under a given server prefix and names the
 * expected file type. The version helpers compare dotted numbers to decide whether the installer
 * or patch applies.
 */
package com.brivaro.pos.update;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateInfo {
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$");
    private static final Pattern FILE = Pattern.compile("^[A-Za-z0-9._-]{1,120}\\.msi$");
    private static final Pattern PATCH_FILE = Pattern.compile("^[A-Za-z0-9._-]{1,120}\\.zip$");

    public final String version;
    public final String url;
    public final String sha256;
    public final String notes;
    /**
     * Maps a language code to its translated notes for es, en, zh and pt; values are null when the
     * JSON omits them.
     */
    private final Map<String, String> translated;
    public final long size;
    // Small update (a single-file patch of the main program), optional.
    public final String patchUrl;
    public final String patchSha256;
    public final String patchBase;
    public final long patchSize;

    private UpdateInfo(String version, String url, String sha256, String notes,
            Map<String, String> translated,
            long size, String patchUrl, String patchSha256, String patchBase, long patchSize) {
        this.translated = translated;
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
        // notes is never null after this, which notesFor relies on when it trims it.
        this.notes = notes == null ? "" : notes;
        this.size = Math.max(0, size);
        this.patchUrl = patchUrl;
        this.patchSha256 = patchSha256;
        this.patchBase = patchBase;
        this.patchSize = Math.max(0, patchSize);
    }

    private static final class Wire {
        String version;
        String url;
        String sha256;
        String notes;
        String notes_es;
        String notes_en;
        String notes_zh;
        String notes_pt;
        Long size;
        PatchWire patch;
    }

    private static final class PatchWire {
        String url;
        String sha256;
        String base;
        Long size;
    }

    public static UpdateInfo parse(String json) {
        if (json == null) {
            return null;
        }
        String text = json.startsWith("\ufeff") ? json.substring(1) : json;
        try {
            Wire w = new Gson().fromJson(text, Wire.class);
            if (w == null || blank(w.version) || blank(w.url) || blank(w.sha256)) {
                return null;
            }
            String pu = null;
            String ps = null;
            String pb = null;
            long pz = 0;
            if (w.patch != null && !blank(w.patch.url) && !blank(w.patch.sha256)
                    && !blank(w.patch.base)) {
                pu = w.patch.url.trim();
                ps = w.patch.sha256.trim();
                pb = w.patch.base.trim();
                pz = w.patch.size == null ? 0 : w.patch.size;
            }
            Map<String, String> translated = new HashMap<>();
            translated.put("es", w.notes_es);
            translated.put("en", w.notes_en);
            translated.put("zh", w.notes_zh);
            translated.put("pt", w.notes_pt);
            return new UpdateInfo(w.version.trim(), w.url.trim(), w.sha256.trim(),
                    w.notes, translated, w.size == null ? 0 : w.size, pu, ps, pb, pz);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public String notesFor(String language) {
        // Korean has no translated entry, so it prefers the untranslated notes. Other languages
        // fall back in turn to their own text, English, the untranslated notes, any non-blank
        // translation in HashMap order, and finally an empty string.
        if ("ko".equals(language) && !notes.trim().isEmpty()) {
            return notes;
        }
        String wanted = translated.get(language);
        if (!blank(wanted)) {
            return wanted;
        }
        String english = translated.get("en");
        if (!blank(english)) {
            return english;
        }
        if (!notes.trim().isEmpty()) {
            return notes;
        }
        for (String other : translated.values()) {
            if (!blank(other)) {
                return other;
            }
        }
        return "";
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNewer(String version, String current) {
        return compareVersions(version, current) > 0;
    }

    /**
     * Compares part by part as numbers, with missing parts treated as 0: 1.2 equals 1.2.0, and
     * 1.10 is newer than 1.9 because 10 > 9.
     */
    static int compareVersions(String a, String b) {
        int[] x = parts(a);
        int[] y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? x[i] : 0;
            int q = i < y.length ? y[i] : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int[] parts(String version) {
        if (version == null) {
            return new int[0];
        }
        String[] pieces = version.trim().split("\\.");
        int[] numbers = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            // Non-digits are dropped, so 3-beta reads as 3. Digit runs are cut to 9 digits so
            // parseInt cannot overflow an int.
            String digits = pieces[i].replaceAll("[^0-9]", "");
            numbers[i] = digits.isEmpty()
                    ? 0 : Integer.parseInt(digits.length() > 9
                            ? digits.substring(0, 9) : digits);
        }
        return numbers;
    }

    public boolean isTrusted(String server) {
        // The slash after server keeps a prefix from matching a longer host or path that only
        // starts with the same text.
        if (server == null || !url.startsWith(server + "/")
                || !SHA256.matcher(sha256).matches()) {
            return false;
        }
        String path = url.substring(server.length() + 1);
        // Rejects parent-directory steps, backslashes, query strings and fragments. The last
        // segment must then be an .msi name of 1 to 120 letters, digits, dots, underscores or
        // hyphens.
        return !path.contains("..") && !path.contains("\\")
                && !path.contains("?") && !path.contains("#")
                && FILE.matcher(fileName()).matches();
    }

    /**
     * Returns everything after the last slash, or the whole URL when it has none.
     */
    public String fileName() {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public boolean hasPatch() {
        return patchUrl != null;
    }

    public boolean isPatchTrusted(String server) {
        if (!hasPatch() || server == null || !patchUrl.startsWith(server + "/")
                || !SHA256.matcher(patchSha256).matches()) {
            return false;
        }
        String path = patchUrl.substring(server.length() + 1);
        return !path.contains("..") && !path.contains("\\")
                && !path.contains("?") && !path.contains("#")
                && PATCH_FILE.matcher(patchFileName()).matches()
                && patchBase.matches("\\d+(\\.\\d+){1,3}");
    }

    // La parche solo vale si su base no es mas nueva que la version actual y
    // la parche no es mas antigua que la version anunciada.
    public boolean canPatchFrom(String current, String server) {
        return isPatchTrusted(server) && !isNewer(patchBase, current)
                && !patchIsOlder();
    }

    public boolean patchIsOlder() {
        if (patchUrl == null || patchUrl.isEmpty()) {
            return false;
        }
        // Takes the first run of 2 to 4 dotted numbers in the name. For pos-1.4.2.zip announced as
        // 1.5.0, it finds 1.4.2, which is older, so canPatchFrom refuses the patch. A name with no
        // such run never counts as older.
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+){1,3})")
                .matcher(patchFileName().replaceAll("\\.zip$", ""));
        return m.find() && compareVersions(m.group(1), version) < 0;
    }

    public boolean installerIsOlder() {
        // Does the same check on the installer name, but needs 3 or 4 parts.
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+){2,3})").matcher(fileName());
        return m.find() && compareVersions(m.group(1), version) < 0;
    }

    public String patchFileName() {
        // Needs a patch: patchUrl is null when hasPatch is false.
        return patchUrl.substring(patchUrl.lastIndexOf('/') + 1);
    }
}
