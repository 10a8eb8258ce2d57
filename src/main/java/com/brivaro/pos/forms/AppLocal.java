/*
 * Maps message keys to display text for the default locale, fills in arguments when they are
 * given, and returns a marked key instead of throwing when no text exists.
 */
package com.brivaro.pos.forms;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * The program's texts, read from the {@code pos_messages} bundle for the
 * default locale (the base file is English).
 */
@Slf4j
public final class AppLocal {

    private static final String BUNDLE = "pos_messages";

    private AppLocal() {
    }

    /**
     * The text for a key. With arguments the text is a {@link MessageFormat}
     * pattern filled with them; without arguments it is returned as written.
     * A key that has no text gives {@code "**"} followed by the key, which
     * callers test for.
     */
    public static String getIntString(String key, Object... args) {
        if (key == null) {
            return "**null";
        }
        String text;
        try {
            // ResourceBundle caches loaded bundles, so looking the bundle up on every call does
            // not reread it. A missing bundle also throws MissingResourceException and gives the
            // same marker.
            text = ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return "**" + key;
        }
        // Without arguments the text skips MessageFormat, so apostrophes and braces in it stay
        // exactly as written.
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return MessageFormat.format(text, args);
        } catch (IllegalArgumentException e) {
            // A broken pattern shows as written instead of failing the screen.
            log.warn("Text {} is not a valid pattern: {}", key, e.getMessage());
            return text;
        }
    }
}
