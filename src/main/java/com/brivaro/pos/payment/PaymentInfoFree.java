package com.brivaro.pos.payment;

/**
 * The part of a sale given away for free.
 */
public class PaymentInfoFree extends PaymentInfo {

    private static final long serialVersionUID = 1L;

    private final double total;

    public PaymentInfoFree(double total) {
        this.total = total;
    }

    @Override
    public String getName() {
        return "free";
    }

    @Override
    public double getTotal() {
        return total;
    }

    @Override
    public PaymentInfo copyPayment() {
        return new PaymentInfoFree(total);
    }

    @Override
    public String getTransactionID() {
        return null;
    }

    @Override
    public double getPaid() {
        return total;
    }

    @Override
    public double getChange() {
        return 0.0;
    }

    @Override
    public double getTendered() {
        return total;
    }

    @Override
    public String getCardName() {
        return null;
    }

    @Override
    public String getVoucher() {
        return null;
    }
}
