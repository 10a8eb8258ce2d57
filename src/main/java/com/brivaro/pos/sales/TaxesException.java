/*
 * A checked exception carrying only a message, thrown when some line of a ticket ends up with no
 * tax.
 */
package com.brivaro.pos.sales;

/**
 * The taxes of a ticket could not be worked out, e.g. a line whose tax
 * category has no tax.
 */
public class TaxesException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaxesException(String message) {
        super(message);
    }
}
