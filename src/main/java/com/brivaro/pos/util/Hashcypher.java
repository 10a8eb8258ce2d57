package com.brivaro.pos.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One-way hashes for staff passwords and PINs (people.APPPASSWORD).
 *
 * <p>PBKDF2-HMAC-SHA256 with a random salt per password, stored as
 * {@code pbkdf2$<iterations>$<salt>$<hash>} in URL-safe Base64.</p>
 */
public final class Hashcypher {

    private static final String PREFIX = "pbkdf2$";
    private static final int ROUNDS = 100000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Hashcypher() {
    }

    /** The stored form of a password. */
    public static String hashString(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + ROUNDS + "$" + b64.encodeToString(salt) + "$"
                + b64.encodeToString(derive(password, salt, ROUNDS));
    }

    /**
     * Whether a typed password matches the stored hash. An empty or null
     * hash means no password, which only an empty password matches.
     */
    public static boolean authenticate(String password, String hash) {
        if (hash == null || hash.isEmpty()) {
            return password == null || password.isEmpty();
        }
        String[] parts = hash.split("\\$");
        if (parts.length != 4 || !PREFIX.equals(parts[0] + "$")) {
            return false;
        }
        try {
            int rounds = Integer.parseInt(parts[1]);
            Base64.Decoder b64 = Base64.getUrlDecoder();
            byte[] expected = b64.decode(parts[3]);
            return MessageDigest.isEqual(expected, derive(password, b64.decode(parts[2]), rounds));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt, int rounds) {
        try {
            PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(),
                    salt, rounds, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }
}
