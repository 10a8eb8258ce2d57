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
}
