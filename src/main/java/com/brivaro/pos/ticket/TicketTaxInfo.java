/*
 * Accumulates the net base of the lines under one tax and derives that tax from the summed base.
 * TaxesLogic makes one per tax id and adds each line's net value to it.
 */
package com.brivaro.pos.ticket;

import java.io.Serializable;

/**
 * The tax summary of a ticket for one tax: the net base of all lines under
 * that tax and the tax on it.
 */
public class TicketTaxInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TaxInfo tax;
    private double subtotal;

    public TicketTaxInfo(TaxInfo tax) {
        this.tax = tax;
    }

    public TaxInfo getTaxInfo() {
        return tax;
    }

    /** Adds a line's net value to the base. */
    public void add(double dValue) {
        subtotal += dValue;
    }

    /** The net base. */
    public double getSubTotal() {
        return subtotal;
    }

    /** The tax on the base. */
    public double getTax() {
        // Taken on the summed base: a base of 12 at 0.21 gives 2.52 and a total of 14.52. Needs a
        // non-null tax.
        return subtotal * tax.getRate();
    }

    /** Base and tax together. */
    public double getTotal() {
        return subtotal + getTax();
    }
}
