/*
 * Holds one mutable ticket line and works out its values from a unit net price, a quantity and an
 * optional tax. Three constructors cover a line made from a product, a plain line and a stored
 * line. The first two write descriptive product keys into the properties, and all three end in the
 * stored-line constructor. Net value, tax and gross value are derived on each call, so setting the
 * price, quantity or tax changes all of them. TicketInfo sets the line number.
 */
package com.brivaro.pos.ticket;

import java.io.Serializable;
import java.util.Properties;

/**
 * One line of a ticket: a product (or a plain line without one), a quantity,
 * a unit price without tax and the tax that applies. The properties carry the
 * product's name, reference, category and the line's own choices (notes,
 * colour, size, kitchen flags ...).
 */
public class TicketLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Position in the ticket, written only through the package-private setter.
     */
    private int line;
    private String productID;
    private String attSetInstanceID;
    private double multiply;
    private double price;
    private TaxInfo tax;
    /**
     * Holds the product keys alongside the line's own choices; getProductName and
     * getProductTaxCategoryID read from here.
     */
    private Properties attributes;

    /** A line for a product; the given properties are laid over the product's own keys. */
    public TicketLineInfo(ProductInfoExt product, double dMultiply, double dPrice, TaxInfo tax,
                          Properties props) {
        // Starts from an empty set so the product keys go in first and the caller's properties,
        // copied in last, win on a clash.
        this(product.getID(), dMultiply, dPrice, tax, new Properties());
        // Properties rejects null values, so missing names and references are stored as empty
        // strings and null categories are left out.
        attributes.setProperty("product.name", nz(product.getName()));
        attributes.setProperty("product.reference", nz(product.getReference()));
        if (product.getCategoryID() != null) {
            attributes.setProperty("product.categoryid", product.getCategoryID());
        }
        if (product.getTaxCategoryID() != null) {
            attributes.setProperty("product.taxcategoryid", product.getTaxCategoryID());
        }
        // Stored as the text true or false.
        attributes.setProperty("product.service", String.valueOf(product.isService()));
        if (props != null) {
            // putAll copies the entries, so later changes to props do not reach the line.
            attributes.putAll(props);
        }
    }

    /**
     * A line without a product, e.g. shipping or an item the till does not know.
     * The printer is the kitchen printer number the line goes to.
     */
    public TicketLineInfo(String productName, String taxCategoryID, String printer,
                          double dMultiply, double dPrice, TaxInfo tax) {
        // The cast picks the stored-line constructor; the product id stays null.
        this((String) null, dMultiply, dPrice, tax, new Properties());
        attributes.setProperty("product.name", nz(productName));
        if (taxCategoryID != null) {
            attributes.setProperty("product.taxcategoryid", taxCategoryID);
        }
        if (printer != null) {
            attributes.setProperty("product.printer", printer);
        }
    }

    /** A line as stored: the product id (null for a plain line) and the stored properties. */
    public TicketLineInfo(String productID, double dMultiply, double dPrice, TaxInfo tax,
                          Properties props) {
        this.productID = productID;
        this.multiply = dMultiply;
        this.price = dPrice;
        this.tax = tax;
        // A given set is used itself, not copied, so the caller and the line share it.
        this.attributes = props == null ? new Properties() : props;
    }

    /** A copy with its own properties, so the copy can be changed alone. */
    public TicketLineInfo copyTicketLine() {
        // A fresh set, so property changes on the copy leave this line alone; the TaxInfo is
        // shared, as it cannot be changed.
        Properties p = new Properties();
        p.putAll(attributes);
        TicketLineInfo l = new TicketLineInfo(productID, multiply, price, tax, p);
        l.attSetInstanceID = attSetInstanceID;
        // The number is copied too, but addLine renumbers the copy when it is added to a ticket.
        l.line = line;
        return l;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The position inside the ticket, from 0; set by the ticket. */
    public int getTicketLine() {
        return line;
    }

    /**
     * Package-private so only classes of this package, such as TicketInfo, renumber lines.
     */
    void setTicketLine(int line) {
        this.line = line;
    }

    /** Null for a line without a product. */
    public String getProductID() {
        return productID;
    }

    public String getProductName() {
        // Empty when the line has no name key.
        return attributes.getProperty("product.name", "");
    }

    /** The tax category of the product, used when the line has no tax yet. */
    public String getProductTaxCategoryID() {
        return attributes.getProperty("product.taxcategoryid");
    }

    /** The chosen size/colour instance, or null. */
    public String getProductAttSetInstId() {
        return attSetInstanceID;
    }

    public void setProductAttSetInstId(String value) {
        this.attSetInstanceID = value;
    }

    public double getMultiply() {
        return multiply;
    }

    public void setMultiply(double value) {
        this.multiply = value;
    }

    /** The unit price without tax. */
    public double getPrice() {
        return price;
    }

    public void setPrice(double value) {
        this.price = value;
    }

    /** The unit price with tax. */
    public double getPriceTax() {
        // A net price of 10 at a rate of 0.21 gives 12.1; with no tax it equals the net price.
        return price * (1.0 + getTaxRate());
    }

    /** Sets the unit price from a price with tax. */
    public void setPriceTax(double value) {
        // Divides by the current rate: 12.1 at 0.21 gives 10. The tax must be set first, since
        // changing it afterwards keeps the net price and changes the price with tax.
        this.price = value / (1.0 + getTaxRate());
    }

    public TaxInfo getTaxInfo() {
        return tax;
    }

    public void setTaxInfo(TaxInfo value) {
        this.tax = value;
    }

    public double getTaxRate() {
        // A null tax counts as 0, so untaxed lines still give values.
        return tax == null ? 0.0 : tax.getRate();
    }

    /** Quantity times the price without tax. */
    public double getSubValue() {
        // A quantity of 2 at 10 gives 20; a negative quantity gives a negative value.
        return price * multiply;
    }

    /** The tax on the line. */
    public double getTax() {
        // 2 at 10 with a rate of 0.21 gives 4.2 of tax.
        return price * multiply * getTaxRate();
    }

    /** Quantity times the price with tax. */
    public double getValue() {
        // The same line gives 12.1 times 2, so 24.2, which is the net value plus the tax.
        return getPriceTax() * multiply;
    }

    /** The live properties of the line. */
    public Properties getProperties() {
        return attributes;
    }

    public String getProperty(String key) {
        return attributes.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return attributes.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        attributes.setProperty(key, value);
    }
}
