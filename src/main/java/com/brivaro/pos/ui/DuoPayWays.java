package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppLocal;

/**
 * The labels for the ways people pay; a refund is told by the way it came in.
 */
public final class DuoPayWays {

    private DuoPayWays() {
    }

    /**
     * The way a payment was made: a trailing "refund" is dropped (a bare
     * "refund" stays as it is) and "magcard" counts as "ccard".
     */
    public static String way(final String payment) {
        // Null or blank payment becomes "", which passes through unchanged.
        String p = payment == null ? "" : payment.trim();
        // Examples: "cashrefund" gives "cash", "magcardrefund" gives "ccard", and "refund" alone
        // stays "refund".
        if (p.endsWith("refund") && p.length() > "refund".length()) {
            p = p.substring(0, p.length() - "refund".length());
        }
        return "magcard".equals(p) ? "ccard" : p;
    }

    /** The label a person reads.  Unknown ways take the translated
     *  "transpayment." name, or the way itself when there is none. */
    public static String name(final String way) {
        // way must not be null for this switch. Values from way() never are.
        switch (way) {
            case "cash":     return DuoUi.t("ui.pay.cash");
            case "ccard":    return DuoUi.t("ui.pay.card");
            case "easypay":  return DuoUi.t("ui.dm.pay.qr");
            case "bank":     return DuoUi.t("ui.pay.bank");
            case "debt":     return DuoUi.t("ui.pay.debt");
            case "voucherin":return DuoUi.t("ui.pay.voucher");
            case "points":   return DuoUi.t("ui.pay.points");
            case "coupon":   return DuoUi.t("ui.pay.coupon");
            default:
                final String name = AppLocal.getIntString("transpayment." + way);
                // An empty translation, or one starting with "**", counts as none, so the raw way
                // is shown.
                return name == null || name.isEmpty() || name.startsWith("**") ? way : name;
        }
    }

}
