package com.brivaro.pos.payment;

import com.brivaro.pos.util.RoundUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Fee and discount arithmetic for payments, and the order in which a ticket's
 * payments are arranged.
 */
public final class PaymentFees {

    private PaymentFees() {
    }

    /** The payment kinds, in the order they are arranged. */
    public static final List<String> ORDER = Collections.unmodifiableList(Arrays.asList(
            "cash", "discount", "easypay", "bank", "ccard", "cheque",
            "voucherin", "free", "debt", "slip"));

    /** The payment kinds that can carry a fee. */
    public static final List<String> FEE_KINDS = Collections.unmodifiableList(Arrays.asList(
            "easypay", "bank", "ccard"));

    /**
     * The charge on a base amount: a positive percentage of the base if given,
     * else a positive fixed amount, else zero. Rounded.
     */
    public static double extra(double base, Double cash, Double percent) {
        // The percentage takes precedence when both values are positive.
        double p = percent == null ? 0.0 : percent;
        if (p > 0.0) {
            // A negative base counts as zero. A base of 80.00 at 2.5% gives 2.00.
            return RoundUtils.round(Math.max(base, 0.0) * p / 100.0);
        }
        double c = cash == null ? 0.0 : cash;
        // A null, zero or negative fixed amount means no charge.
        return c > 0.0 ? RoundUtils.round(c) : 0.0;
    }

    /**
     * The discount on an amount due, worked out like {@link #extra} and never
     * more than the amount due. Nothing is due, nothing is discounted.
     */
    public static double discount(double due, Double cash, Double percent) {
        // A fixed amount is ignored here too, so nothing is discounted.
        if (due <= 0.0) {
            return 0.0;
        }
        // Due 15.00 with a fixed 20.00 gives 15.00.
        return Math.min(extra(due, cash, percent), RoundUtils.round(due));
    }

    /**
     * Collapses payment lines to one line per kind in {@link #ORDER}, summing
     * their amounts.
     */
    public static <T> List<T> arrange(List<T> lines, Function<T, String> type,
                                      Function<T, Double> amount,
                                      BiFunction<String, Double, T> create) {
        List<T> arranged = new ArrayList<>();
        for (String kind : ORDER) {
            double paid = 0.0;
            for (T line : lines) {
                if (kind.equals(type.apply(line))) {
                    Double a = amount.apply(line);
                    paid += a == null ? 0.0 : a;
                }
            }
            // Every kind gets a line, 0.0 when nothing was paid, so the result always opens with
            // ORDER.size() lines in ORDER.
            arranged.add(create.apply(kind, paid));
        }
        // Lines of kinds outside ORDER are kept as they are, after the others.
        for (T line : lines) {
            // Lines with a null type are kept here too.
            if (!ORDER.contains(type.apply(line))) {
                arranged.add(line);
            }
        }
        return arranged;
    }

    /** True for the kinds a charge can be keyed against. */
    public static boolean carriesFee(String type) {
        return FEE_KINDS.contains(type);
    }
}
