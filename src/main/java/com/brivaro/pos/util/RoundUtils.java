package com.brivaro.pos.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Money arithmetic at cent precision. */
public final class RoundUtils {

    private RoundUtils() {
    }

    /** Rounds to two decimals, halves away from zero (2.345 gives 2.35). */
    public static double round(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Compares two amounts after rounding both to cents: 0 when they are
     * the same amount, negative when a is smaller, positive when larger.
     */
    public static int compare(double a, double b) {
        return Double.compare(round(a), round(b));
    }
}
