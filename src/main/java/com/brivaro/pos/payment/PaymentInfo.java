package com.brivaro.pos.payment;

import java.io.Serializable;

/**
 * One payment of a ticket. The name is the kind ("cash", "ccard", "debt",
 * "voucherin" ...) stored in payments.PAYMENT; the total is the amount stored.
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

    public abstract String getTransactionID();

    public abstract double getPaid();

    public abstract double getChange();

    public abstract double getTendered();

    public abstract String getCardName();

    /** The voucher number or coupon code paid with, or null. */
    public abstract String getVoucher();
}
