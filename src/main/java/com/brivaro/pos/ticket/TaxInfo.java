/*
 * An immutable, serializable tax row. TaxesLogic keys it by tax category, skips rows that have a
 * parent and prefers rows without a customer tax category. TicketLineInfo and TicketTaxInfo
 * multiply net amounts by its rate.
 */
package com.brivaro.pos.ticket;

import java.io.Serializable;

/**
 * One row of the taxes table: a rate (a fraction such as 0.21) that applies
 * to a tax category, optionally only for a customer tax category or as the
 * child of another tax.
 */
public class TaxInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String taxCategoryID;
    private final String taxCustCategoryID;
    private final String parentID;
    /**
     * Used directly as a multiplier: a net of 10 at 0.21 gives 2.1 of tax.
     */
    private final double rate;

    public TaxInfo(String id, String name, String taxCategoryID, String taxCustCategoryID,
                   String parentID, double rate) {
        this.id = id;
        this.name = name;
        this.taxCategoryID = taxCategoryID;
        this.taxCustCategoryID = taxCustCategoryID;
        this.parentID = parentID;
        this.rate = rate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTaxCategoryID() {
        return taxCategoryID;
    }

    public String getTaxCustCategoryID() {
        return taxCustCategoryID;
    }

    public String getParentID() {
        return parentID;
    }

    /** The rate as a fraction: 21 % is 0.21. */
    public double getRate() {
        return rate;
    }

    @Override
    public String toString() {
        // The name, so a tax shows by name when turned into text.
        return name;
    }
}
