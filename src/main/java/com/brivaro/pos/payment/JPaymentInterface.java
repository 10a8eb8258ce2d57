package com.brivaro.pos.payment;

import com.brivaro.pos.customers.CustomerInfoExt;

import java.awt.Component;

/**
 * One tender of the payment window (fee, discount ...).
 */
public interface JPaymentInterface {

    /** Shows the tender for the amount still due. */
    void activate(CustomerInfoExt customerext, double dTotal, String transID);

    /** The payment made, or null when there is none. */
    PaymentInfo executePayment();

    Component getComponent();
}
