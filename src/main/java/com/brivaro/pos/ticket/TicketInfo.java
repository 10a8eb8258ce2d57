/*
 * Holds the mutable state of one ticket: header values, lines, payments, a tax summary and
 * free-form properties. Lines are numbered by position through addLine, removeLine and
 * refreshLines. Totals are worked out from the lines on each call rather than stored. The tax
 * summary is only what TaxesLogic last set and is not refreshed when lines change. Payments take
 * no part in the total, only in the discount sum.
 */
package com.brivaro.pos.ticket;

import com.brivaro.pos.customers.CustomerInfoExt;
import com.brivaro.pos.payment.PaymentInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * A ticket: a sale, a refund or a debt repayment, with its lines, payments
 * and tax summary. The id is the receipt id and exists from the start; the
 * ticket number is given when the ticket is saved.
 */
public class TicketInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The three values ticketType takes.
     */
    public static final int RECEIPT_NORMAL = 0;
    public static final int RECEIPT_REFUND = 1;
    public static final int RECEIPT_PAYMENT = 2;

    private String id;
    private int ticketType = RECEIPT_NORMAL;
    private int ticketId;
    private int ticketStatus;
    private int pickupId;
    private Date date = new Date();
    private String activeCash;
    private UserInfo user;
    private CustomerInfoExt customer;
    /**
     * Final and never replaced, so an object returned by getProperties stays the ticket's own.
     */
    private final Properties properties = new Properties();
    private final List<TicketLineInfo> lines = new ArrayList<>();
    private List<PaymentInfo> payments = new ArrayList<>();
    /**
     * Never null: setTaxes turns null into an empty array.
     */
    private TicketTaxInfo[] taxes = new TicketTaxInfo[0];

    /** An empty sale with a new receipt id, dated now. */
    public TicketInfo() {
        // A random UUID, so a new ticket has its receipt id before it is saved or numbered.
        id = UUID.randomUUID().toString();
    }

    /** The receipt id (receipts.ID, tickets.ID). */
    public String getId() {
        return id;
    }

    /** Used when a stored ticket is read back. */
    public void setId(String id) {
        this.id = id;
    }

    /** 0 = sale, 1 = refund, 2 = debt repayment. */
    public int getTicketType() {
        return ticketType;
    }

    public void setTicketType(int value) {
        this.ticketType = value;
    }

    /** The ticket number; 0 until the ticket is saved. */
    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int value) {
        this.ticketId = value;
    }

    /** On a refund the number of the refunded sale; on a sale non-zero once refunded. */
    public int getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(int value) {
        this.ticketStatus = value;
    }

    public int getPickupId() {
        return pickupId;
    }

    public void setPickupId(int value) {
        this.pickupId = value;
    }

    public Date getDate() {
        return date;
    }

    /** Kept as a plain Date, also when a Timestamp is given. */
    public void setDate(Date value) {
        // The copy also keeps later changes to the caller's object out of the ticket; null stays
        // null, so getDate can then return null.
        this.date = value == null ? null : new Date(value.getTime());
    }

    /** The cash session the ticket belongs to (receipts.MONEY). */
    public String getActiveCash() {
        return activeCash;
    }

    public void setActiveCash(String value) {
        this.activeCash = value;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo value) {
        this.user = value;
    }

    /** Null for a walk-in customer. */
    public CustomerInfoExt getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerInfoExt value) {
        this.customer = value;
    }

    public String getCustomerId() {
        // Null whenever no customer is set.
        return customer == null ? null : customer.getId();
    }

    /** The live properties, stored with the receipt. */
    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /** The live list of lines. */
    public List<TicketLineInfo> getLines() {
        return lines;
    }

    public int getLinesCount() {
        return lines.size();
    }

    public TicketLineInfo getLine(int index) {
        return lines.get(index);
    }

    /** Appends the line itself (not a copy). */
    public void addLine(TicketLineInfo line) {
        line.setTicketLine(lines.size());
        lines.add(line);
    }

    public void removeLine(int index) {
        lines.remove(index);
        refreshLines();
    }

    /** Numbers the lines again in their order in this ticket. */
    public void refreshLines() {
        // Needed after the list from getLines is changed directly, since only addLine and
        // removeLine keep the numbers in step.
        for (int i = 0; i < lines.size(); i++) {
            lines.get(i).setTicketLine(i);
        }
    }

    public List<PaymentInfo> getPayments() {
        return payments;
    }

    public void setPayments(List<PaymentInfo> value) {
        // The list given is kept, not copied, and null becomes an empty list, so getPayments never
        // returns null.
        this.payments = value == null ? new ArrayList<>() : value;
    }

    /** The tax summary as last calculated by TaxesLogic; empty before that. */
    public TicketTaxInfo[] getTaxLines() {
        return taxes;
    }

    public void setTaxes(TicketTaxInfo[] value) {
        this.taxes = value == null ? new TicketTaxInfo[0] : value;
    }

    /** The lines' value without tax. */
    public double getSubTotal() {
        // Summed unrounded from the lines on each call, so it follows every change to a line's
        // price or quantity.
        double sum = 0.0;
        for (TicketLineInfo l : lines) {
            sum += l.getSubValue();
        }
        return sum;
    }

    /** The tax of the lines. */
    public double getTax() {
        // Taken line by line at each line's own rate, not from the tax summary, so it holds even
        // before TaxesLogic runs; a line with no tax adds 0.
        double sum = 0.0;
        for (TicketLineInfo l : lines) {
            sum += l.getTax();
        }
        return sum;
    }

    /** The lines with tax, rounded to cents; negative for a refund. */
    public double getTotal() {
        // Only the sum is rounded: a net of 8.26 and a tax of 1.7346 make 9.9946, times 100 is
        // 999.46, rounded 999, giving 9.99.
        return Math.round((getSubTotal() + getTax()) * 100.0) / 100.0;
    }

    /** What the "discount" payments took off; not part of the total. */
    public double getDiscountAmount() {
        double sum = 0.0;
        for (PaymentInfo p : payments) {
            // Payments are matched by the exact name "discount", and their totals are added as
            // they are.
            if ("discount".equals(p.getName())) {
                sum += p.getTotal();
            }
        }
        return sum;
    }
}
