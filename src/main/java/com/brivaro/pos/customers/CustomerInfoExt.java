/*
 * Adds the sale details to a customer as plain mutable fields with no checks. The two debt values
 * are boxed Doubles, so null stands for not set and stays distinct from a zero balance or limit.
 */
package com.brivaro.pos.customers;

/**
 * A customer with the details a sale needs: debt balance and limit, tax id,
 * phone and address.
 */
public class CustomerInfoExt extends CustomerInfo {

    private static final long serialVersionUID = 1L;

    private String taxid;
    private Double maxdebt;
    private Double accdebt;
    private String phone1;
    private String address;

    /**
     * Only the id is set here; name and every added field stay null until their setters run.
     */
    public CustomerInfoExt(String id) {
        super(id);
    }

    public String getTaxid() {
        return taxid;
    }

    public void setTaxid(String value) {
        this.taxid = value;
    }

    /** The most the customer may owe; null when not set. */
    public Double getMaxdebt() {
        return maxdebt;
    }

    public void setMaxdebt(Double value) {
        this.maxdebt = value;
    }

    /** What the customer owes now (customers.CURDEBT); null when nothing was recorded. */
    public Double getAccdebt() {
        return accdebt;
    }

    public void setAccdebt(Double value) {
        this.accdebt = value;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String value) {
        this.phone1 = value;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }
}
