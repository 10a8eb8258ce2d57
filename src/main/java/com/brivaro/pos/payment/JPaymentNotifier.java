package com.brivaro.pos.payment;

/**
 * What a tender tells the payment window while it is edited.
 */
public interface JPaymentNotifier {

    /**
     * Whether the tender can be accepted now, and whether it completes the payment.
     */
    void setStatus(boolean isPositive, boolean isComplete);

    /** The fee the tender adds and the discount it takes off, for the totals shown. */
    void setPreview(double fee, double discount);
}
