package com.brivaro.pos.payment;

/**
 * A cash payment: what is tendered may be more than the total, the rest is
 * change. 37.50 paid with 50 gives 12.50 change.
 */
public class PaymentInfoCash extends PaymentInfo {

    private static final long serialVersionUID = 1L;

    private final double total;
    private final double paid;
    private final double tendered;

    public PaymentInfoCash(double total, double tendered) {
        this(total, total, tendered);
    }

    public PaymentInfoCash(double total, double paid, double tendered) {
        this.total = total;
        this.paid = paid;
        this.tendered = tendered;
    }

    @Override
    public String getName() {
        return "cash";
    }

    @Override
    public double getTotal() {
        return total;
    }

    @Override
    public PaymentInfo copyPayment() {
        return new PaymentInfoCash(total, paid, tendered);
    }

    @Override
    public double getPaid() {
        return paid;
    }

    @Override
    public double getChange() {
        return tendered - total;
    }

    @Override
    public double getTendered() {
        return tendered;
    }
}
