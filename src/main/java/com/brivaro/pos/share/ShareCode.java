package com.brivaro.pos.share;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Codigo portable con el que la Secundaria se engancha al Principal:
 *
 *     DUO1.<payload base64url sin relleno>.<crc32 del payload>
 *
 * El payload es host|port|schema|user|password.
 *
 * El checksum NO es encriptacion: detecta erratas al copiar, no a un atacante. Quien
 * pueda manipular el transporte puede recalcularlo.
 */
public final class ShareCode {

    private static final String TAG = "DUO1";

    /**
     * None of these patterns accept '|', which keeps the payload at exactly five fields.
     */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.\\-]{1,100}");
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,32}");
    private static final Pattern SECRET = Pattern.compile("[A-Za-z0-9]{8,64}");

    public final String host;
    public final int port;
    public final String schema;
    public final String user;
    public final String password;

    public ShareCode(String host, int port, String schema, String user, String password) {
        // Allowlist: los valores no pueden contener el separador '|' ni romper el codigo.
        if (host == null || !HOST.matcher(host).matches()) {
            throw new IllegalArgumentException("host");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port");
        }
        if (schema == null || !NAME.matcher(schema).matches()
                || user == null || !NAME.matcher(user).matches()) {
            throw new IllegalArgumentException("name");
        }
        if (password == null || !SECRET.matcher(password).matches()) {
            throw new IllegalArgumentException("password");
        }
        this.host = host;
        this.port = port;
        this.schema = schema;
        this.user = user;
        this.password = password;
    }

    /** Serializes to DUO1.<data>.<crc32>. */
    public String encode() {
        String payload = host + "|" + port + "|" + schema + "|" + user + "|" + password;
        // The base64url alphabet has no '.', so the three parts of the code split apart cleanly.
        String data = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return TAG + "." + data + "." + check(data);
    }

    /** @return the code, or null if it is truncated, altered or simply not a DuoPOS one. */
    public static ShareCode decode(String text) {
        if (text == null) {
            return null;
        }
        // Remove the blanks that appear when copying across lines: they are noise and not
        // part of the data.
        String[] parts = text.replaceAll("\\s", "").split("\\.");
        if (parts.length != 3 || !TAG.equals(parts[0])) {
            return null;
        }
        // %08x produces lowercase hex, so a checksum retyped in uppercase does not match.
        if (!check(parts[1]).equals(parts[2])) {
            return null;
        }

        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            // A limit of -1 keeps trailing empty fields: "h|1|s|u|" gives 5 fields and then fails
            // validation, instead of giving 4.
            String[] f = payload.split("\\|", -1);
            if (f.length != 5) {
                return null;
            }
            // The constructor validates again. NumberFormatException is an
            // IllegalArgumentException, so a bad port also yields null.
            return new ShareCode(f[0], Integer.parseInt(f[1]), f[2], f[3], f[4]);
        } catch (IllegalArgumentException ex) {
            // Bad Base64, port that is not a number or validation failure: it is not a
            // DuoPOS code.
            return null;
        }
    }

    private static String check(String data) {
        CRC32 crc = new CRC32();
        crc.update(data.getBytes(StandardCharsets.UTF_8));
        // The value is zero-padded to 8 hex digits: a CRC of 0x1a2b becomes "00001a2b".
        return String.format("%08x", crc.getValue());
    }
}
