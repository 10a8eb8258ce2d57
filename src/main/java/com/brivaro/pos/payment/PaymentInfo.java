package com.brivaro.pos.payment;

import java.io.Serializable;

/**
 * One payment of a ticket. The name is the kind ("cash", "ccard", "debt",
 * "voucherin" ...) stored in payments.PAYMENT; the total is the amount stored.
 * By default a payment is paid exactly: paid and tendered are the total, no
 * change, and no transaction, card or voucher.
 */
public abstract class PaymentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract String getName();

    public abstract double getTotal();

    /** The part of the payment applied to the bill; the total unless a fee is added on top. */
    public double getApplied() {
        return getTotal();
    }

    public abstract PaymentInfo copyPayment();

    public String getTransactionID() {
        return null;
    }

    public double getPaid() {
        return getTotal();
    }

    public double getChange() {
        return 0.0;
    }

    public double getTendered() {
        return getTotal();
    }

    public String getCardName() {
        return null;
    }

    /** The voucher number or coupon code paid with, or null. */
    public String getVoucher() {
        return null;
    }
}
