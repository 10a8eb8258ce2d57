/*
 * Builds a lookup from tax category to one tax out of a list of tax rows, then uses it to total a
 * ticket's lines per tax. The constructor must see the full tax list first. calculateTaxes then
 * fills each untaxed line's tax from that lookup, writing it back into the line. It groups the
 * lines' net values by tax id into TicketTaxInfo entries and stores them on the ticket.
 */
package com.brivaro.pos.sales;

import com.brivaro.pos.ticket.TaxInfo;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ticket.TicketTaxInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the tax of a tax category and sums a ticket's lines per tax.
 */
public class TaxesLogic {

    /** Tax category id to its tax. */
    private final Map<String, TaxInfo> byCategory = new HashMap<>();

    /**
     * Each category takes its general tax: one that is not the child of
     * another tax and is not limited to a customer tax category. A category
     * with only limited taxes takes the first of them.
     */
    public TaxesLogic(List<TaxInfo> taxes) {
        for (TaxInfo t : taxes) {
            // Child taxes and taxes with no category never enter the lookup, so a category whose
            // only rows are such taxes yields null.
            if (t.getParentID() != null || t.getTaxCategoryID() == null) {
                continue;
            }
            TaxInfo had = byCategory.get(t.getTaxCategoryID());
            // A later general tax replaces an earlier limited one; otherwise the row already kept
            // stays. Limited A then general B gives B, general B then limited A keeps B, and two
            // general rows keep the first.
            if (had == null || (had.getTaxCustCategoryID() != null && t.getTaxCustCategoryID() == null)) {
                byCategory.put(t.getTaxCategoryID(), t);
            }
        }
    }

    /** The tax of a tax category, or null when the category has none. */
    public TaxInfo getTaxInfo(String taxCategoryId) {
        return taxCategoryId == null ? null : byCategory.get(taxCategoryId);
    }

    /**
     * Fills the ticket's tax summary, one entry per tax. A line without a tax
     * takes the tax of its product's tax category; a line for which none is
     * found is left out of the summary and reported with the exception, after
     * the other lines are summed.
     */
    public void calculateTaxes(TicketInfo ticket) throws TaxesException {
        // Insertion order keeps the summary in the order each tax first appears among the lines.
        Map<String, TicketTaxInfo> sums = new LinkedHashMap<>();
        String missing = null;
        for (TicketLineInfo line : ticket.getLines()) {
            TaxInfo tax = line.getTaxInfo();
            if (tax == null) {
                tax = getTaxInfo(line.getProductTaxCategoryID());
                line.setTaxInfo(tax);
            }
            if (tax == null) {
                // Only the last line without a tax is remembered, and its name is the one the
                // message gives.
                missing = line.getProductName();
                continue;
            }
            // Lines sharing a tax id add to one entry: nets of 10 under A, 5 under B and 2 under A
            // give A with 12, then B with 5.
            sums.computeIfAbsent(tax.getId(), k -> new TicketTaxInfo(line.getTaxInfo()))
                    .add(line.getSubValue());
        }
        // The summary is stored before the exception is thrown, so the ticket holds the sums of
        // the taxed lines even when a line is reported.
        ticket.setTaxes(sums.values().toArray(new TicketTaxInfo[0]));
        if (missing != null) {
            throw new TaxesException("No tax for the line " + missing);
        }
    }
}
