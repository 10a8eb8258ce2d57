package com.brivaro.pos.payment;

import com.brivaro.format.Formats;
import com.brivaro.pos.util.RoundUtils;

/**
 * A payment that carries a fee: the base is what is paid against the bill,
 * the fee is charged on top of it.
 */
public class PaymentInfoFee extends PaymentInfo {

    private final String name;
    private final double base;
    private final double fee;

    public PaymentInfoFee(String name, double base, double fee) {
        this.name = name;
        this.base = base;
        this.fee = fee;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The base and its fee together. */
    @Override
    public double getTotal() {
        // A base of 50.00 with a fee of 1.00 gives 51.00.
        return RoundUtils.round(base + fee);
    }

    /** The part applied to the bill: the base, not the fee. */
    @Override
    public double getApplied() {
        return base;
    }

    public double getFee() {
        return fee;
    }

    @Override
    public PaymentInfo copyPayment() {
        // Only immutable fields, so the copy shares nothing mutable.
        return new PaymentInfoFee(name, base, fee);
    }

    @Override
    public String getTransactionID() {
        return null;
    }

    @Override
    public double getPaid() {
        // The fee is left out of paid and tendered, and change is always zero.
        return base;
    }

    @Override
    public double getChange() {
        return 0.0;
    }

    @Override
    public double getTendered() {
        return base;
    }

    @Override
    public String getCardName() {
        return null;
    }

    @Override
    public String getVoucher() {
        return null;
    }

    public boolean isSimple() {
        return true;
    }

    public String printPaid() {
        // This prints the total with the fee, unlike getPaid, which returns the base.
        return Formats.CURRENCY.formatValue(getTotal());
    }

    /** The fee on its own, formatted. */
    public String printFee() {
        return Formats.CURRENCY.formatValue(fee);
    }
}
