/*
 * Three shared instances, one per kind, each builds its java.text format when first used and
 * formats under its own lock. Every value goes through formatValue, which turns null into empty
 * text, converts LocalDateTime to Date for the date format, and falls back to toString for types
 * the format rejects. The currency pattern is taken from AppConfig when that format is first
 * built.
 */
package com.brivaro.format;

import com.brivaro.pos.forms.AppConfig;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

/**
 * Shared formats for showing values: money, plain numbers and date-times,
 * in the default locale. The money format follows the config key
 * {@code format.currency} (a {@link DecimalFormat} pattern; empty means the
 * locale's currency format).
 */
@Slf4j
public final class Formats {

    public static final Formats CURRENCY = new Formats(Kind.CURRENCY);
    public static final Formats DOUBLE = new Formats(Kind.DOUBLE);
    public static final Formats TIMESTAMP = new Formats(Kind.TIMESTAMP);

    private enum Kind { CURRENCY, DOUBLE, TIMESTAMP }

    private final Kind kind;
    /** Made on first use; the formats are not thread-safe, so uses are synchronized. */
    private Format format;

    private Formats(Kind kind) {
        this.kind = kind;
    }

    /** The value as text; null gives "". */
    public synchronized String formatValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof LocalDateTime) {
            // DateFormat takes Date but not LocalDateTime, so the value is converted using the
            // system zone's offset at that moment.
            value = Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        try {
            // The cached format is shared, which is why the whole method is synchronized.
            return format().format(value);
        } catch (IllegalArgumentException e) {
            // A value of a type this format does not take is shown as it is.
            return String.valueOf(value);
        }
    }

    private Format format() {
        if (format == null) {
            switch (kind) {
                case CURRENCY:
                    format = currency();
                    break;
                case DOUBLE:
                    // Grouped, with up to three decimals, using the locale's symbols. Where the
                    // comma groups and the point marks decimals, 1234.5678 becomes 1,234.568 and
                    // 2.0 becomes 2.
                    format = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance());
                    break;
                default:
                    // Short date with medium time, in the default locale.
                    format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            }
        }
        return format;
    }

    private static Format currency() {
        // Read only once per process, because format() keeps the result; a later change to
        // format.currency is not seen.
        String pattern = AppConfig.getInstance().getProperty("format.currency");
        if (pattern != null && !pattern.trim().isEmpty()) {
            try {
                return new DecimalFormat(pattern.trim(), DecimalFormatSymbols.getInstance());
            } catch (IllegalArgumentException e) {
                log.warn("Currency format '{}' not valid, the locale's is used: {}", pattern, e.getMessage());
            }
        }
        // Used when the setting is absent, blank or not a valid pattern.
        return NumberFormat.getCurrencyInstance();
    }
}
