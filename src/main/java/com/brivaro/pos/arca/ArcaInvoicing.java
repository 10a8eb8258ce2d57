package com.brivaro.pos.arca;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketTaxInfo;

import java.awt.Component;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import lombok.extern.slf4j.Slf4j;

/**
 * The one entry point the sale screen uses. {@link #beforeSave} is called while
 * the sale is being closed, <b>before</b> the ticket is written to the database.
 *
 * <p>The ticket is only saved once ARCA has authorized the invoice.</p>
 */
@Slf4j
public final class ArcaInvoicing {

    /** The ticket property that, once present, means this sale has already been invoiced. */
    public static final String CAE = "arca.cae";

    private static final ZoneId ARGENTINA = ZoneId.of("America/Argentina/Buenos_Aires");

    /** The CAE due date as ARCA returns it. */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** What a person reads on a ticket. */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private ArcaInvoicing() {
    }

    /**
     * Asks ARCA to invoice {@code ticket} before it is saved.
     *
     * @return {@code true} if saving should continue; {@code false} if the sale
     *         must be stopped (the user cancelled after ARCA failed).
     */
    public static boolean beforeSave(Component parent, AppProperties props, TicketInfo ticket) {
        if (!ArcaSettings.isActive(props)) {
            return true;
        }
        // Already invoiced (e.g. saving the same sale again): nothing to do.
        if (ticket.getProperty(CAE) != null) {
            return true;
        }
        if (ticket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
            // Refunds are not sent to ARCA; the user is told so.
            JOptionPane.showMessageDialog(parent,
                    AppLocal.getIntString("message.arcarefund"),
                    AppLocal.getIntString("label.arcatab"), JOptionPane.INFORMATION_MESSAGE);
            return true;
        }
        // Other ticket types, and sales with a zero or negative total, are saved without an
        // invoice.
        if (ticket.getTicketType() != TicketInfo.RECEIPT_NORMAL || ticket.getTotal() <= 0.0) {
            return true;
        }

        ArcaSettings settings = ArcaSettings.from(props);
        // The loop repeats until ARCA authorizes the invoice or the user stops. Each retry calls
        // issue again, which reads the next number afresh.
        while (true) {
            try {
                ArcaService.Issued issued = ArcaService.issue(settings, taxParts(ticket),
                        ticket.getTotal(),
                        ticket.getCustomer() == null ? "" : ticket.getCustomer().getTaxid(),
                        LocalDate.now(ARGENTINA));
                // The CAE is set once ARCA has authorized the invoice. A failure before that leaves
                // the ticket without it, so a later save tries again.
                store(ticket, settings, issued);
                return true;
            } catch (ArcaException e) {
                if (e.issued != null) {
                    // ARCA authorized it, so it is kept and the sale goes on; a retry would
                    // authorize a second invoice.
                    log.warn("Invoice issued without its QR: {}", e.getMessage());
                    store(ticket, settings, e.issued);
                    JOptionPane.showMessageDialog(parent, e.getMessage(),
                            AppLocal.getIntString("label.arcatab"), JOptionPane.WARNING_MESSAGE);
                    return true;
                }
                log.warn("Invoice not issued: {}", e.getMessage());
                Object[] options = {
                    AppLocal.getIntString("button.arcaretry"),
                    AppLocal.getIntString("button.cancel")};
                int choice = JOptionPane.showOptionDialog(parent,
                        AppLocal.getIntString("message.arcafail", e.getMessage()),
                        AppLocal.getIntString("label.arcatab"),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                        null, options, options[0]);
                // Only the Retry button returns 0. Cancel, or closing the dialog (-1), stops the
                // sale.
                if (choice != 0) {
                    return false;
                }
            }
        }
    }

    /** The ticket's tax summary lines, in the form the authorizer wants. */
    static List<InvoiceRequest.TaxPart> taxParts(TicketInfo ticket) {
        List<InvoiceRequest.TaxPart> parts = new ArrayList<>();
        for (TicketTaxInfo line : ticket.getTaxLines()) {
            // The rate is passed as a fraction such as 0.21, which vatCode expects. The amounts
            // stay doubles here and are rounded in InvoiceRequest.
            parts.add(new InvoiceRequest.TaxPart(line.getTaxInfo().getRate(),
                    line.getSubTotal(), line.getTax()));
        }
        return parts;
    }

    /** Records the CAE on the ticket so it can be queried and printed later. */
    private static void store(TicketInfo ticket, ArcaSettings settings, ArcaService.Issued issued) {
        ticket.setProperty("arca.letter", issued.letter);
        ticket.setProperty("arca.typecode", String.valueOf(issued.typeCode));
        ticket.setProperty("arca.number", issued.number);
        ticket.setProperty(CAE, issued.cae);
        ticket.setProperty("arca.caedue", showDue(issued.caeDue));
        ticket.setProperty("arca.qr", issued.qrImage);
        ticket.setProperty("arca.qrlink", issued.qrLink);
        ticket.setProperty("arca.total", issued.total);

        // The issuer details as they were when the invoice was issued.
        ticket.setProperty(ArcaSettings.CUIT, settings.cuit);
        ticket.setProperty(ArcaSettings.BUSINESS_NAME, settings.businessName);
        ticket.setProperty(ArcaSettings.ADDRESS, settings.address);
        ticket.setProperty(ArcaSettings.GROSS_INCOME, settings.grossIncome);
        ticket.setProperty(ArcaSettings.START_DATE, settings.startDate);
        ticket.setProperty("arca.condition", settings.taxConditionText());
    }

    /** {@code "20260531"} -> {@code "31/05/2026"}. Falls back to the raw value. */
    private static String showDue(String yyyymmdd) {
        try {
            // A null or malformed value makes parse throw. The raw text is then kept, or "" for
            // null.
            return SHOWN.format(DAY.parse(yyyymmdd));
        } catch (RuntimeException e) {
            return yyyymmdd == null ? "" : yyyymmdd;
        }
    }
}
