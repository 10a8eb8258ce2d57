package com.brivaro.pos.payment;

/**
 * A payment of any kind other than cash: card, bank, debt, voucher, points,
 * coupon, discount, online ... Paid exactly, no change.
 */
public class PaymentInfoTicket extends PaymentInfo {

    private static final long serialVersionUID = 1L;

    private final double total;
    private final String name;
    private final String voucher;

    public PaymentInfoTicket(double total, String name) {
        this(total, name, null);
    }

    /** A payment with a voucher number or coupon code. */
    public PaymentInfoTicket(double total, String name, String voucher) {
        this.total = total;
        this.name = name;
        this.voucher = voucher;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getTotal() {
        return total;
    }

    @Override
    public PaymentInfo copyPayment() {
        return new PaymentInfoTicket(total, name, voucher);
    }

    @Override
    public String getVoucher() {
        return voucher;
    }
}
