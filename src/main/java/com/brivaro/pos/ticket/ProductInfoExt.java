/*
 * An immutable, serializable description of a product, used to start ticket lines. All values come
 * through the constructor and are only read afterwards, apart from the properties object, which is
 * handed out as is. TicketLineInfo copies the name, reference, category, tax category and service
 * flag into each line's properties. TaxesLogic later finds a line's tax from that copied tax
 * category.
 */
package com.brivaro.pos.ticket;

import java.io.Serializable;
import java.util.Properties;

/**
 * One product as the till sells it: prices are without tax, the properties
 * are the product's ATTRIBUTES (food settings, variants and the like).
 */
public class ProductInfoExt implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String reference;
    private final String code;
    private final String name;
    private final double priceBuy;
    private final double priceSell;
    private final String categoryID;
    private final String taxCategoryID;
    private final boolean service;
    private final Properties properties;

    public ProductInfoExt(String id, String reference, String code, String name,
                          double priceBuy, double priceSell, String categoryID,
                          String taxCategoryID, boolean service, Properties properties) {
        this.id = id;
        this.reference = reference;
        this.code = code;
        this.name = name;
        this.priceBuy = priceBuy;
        this.priceSell = priceSell;
        this.categoryID = categoryID;
        this.taxCategoryID = taxCategoryID;
        this.service = service;
        // A null set is replaced with an empty one, so getProperties never returns null.
        this.properties = properties == null ? new Properties() : properties;
    }

    public String getID() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public double getPriceBuy() {
        return priceBuy;
    }

    /** The sell price without tax. */
    public double getPriceSell() {
        return priceSell;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public String getTaxCategoryID() {
        return taxCategoryID;
    }

    /** A service is sold without moving stock. */
    public boolean isService() {
        return service;
    }

    /** The product's own properties; the live set, callers clone it before changing it. */
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Returns the name, so the product shows by name wherever it is turned into text.
        return name;
    }
}
