package com.brivaro.pos.arca;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Decides <b>which letter</b> and <b>how much tax</b>, then fills the
 * {@code FECAEDetRequest} that WSFE signs off on.
 */
public final class InvoiceRequest {

    /** Invoice "A" — to another responsable inscripto. Carries VAT separately. */
    public static final int TYPE_A = 1;
    /** Invoice "B" — from a responsable inscripto to anyone else. */
    public static final int TYPE_B = 6;
    /** Invoice "C" — issued by a monotributista. */
    public static final int TYPE_C = 11;

    /** Document codes we use. 80 = CUIT, 96 = DNI, 99 = final consumer (no document). */
    public static final int DOC_CUIT = 80;
    public static final int DOC_DNI = 96;
    public static final int DOC_NONE = 99;

    /** Condition frente al IVA del receptor. 1 = IVA Responsable Inscripto, 5 = Consumidor Final. */
    public static final int COND_REGISTERED = 1;
    public static final int COND_FINAL_CONSUMER = 5;

    /**
     * One VAT line of the invoice.
     *
     * <p>{@code id} is ARCA's alicuota code, not the rate itself.</p>
     */
    public static final class VatLine {
        public final int id;
        public final BigDecimal base;
        public final BigDecimal amount;

        VatLine(int id, BigDecimal base, BigDecimal amount) {
            this.id = id;
            this.base = base;
            this.amount = amount;
        }
    }

    // -- Request fields -------------------------------------------------------

    public final int pointOfSale;
    public final int type;
    public final LocalDate date;
    public final int docType;
    /** 0 when {@link #docType} is {@link #DOC_NONE}. */
    public final long docNumber;
    public final int receiverCondition;

    public final BigDecimal net;
    public final BigDecimal vat;
    public final BigDecimal total;
    public final List<VatLine> vatLines;

    /** The voucher number ARCA assigns. Set by the service before sending. */
    public long number;

    private InvoiceRequest(int pointOfSale, int type, LocalDate date, int docType, long docNumber,
            int receiverCondition, BigDecimal net, BigDecimal vat, BigDecimal total,
            List<VatLine> vatLines) {
        this.pointOfSale = pointOfSale;
        this.type = type;
        this.date = date;
        this.docType = docType;
        this.docNumber = docNumber;
        this.receiverCondition = receiverCondition;
        this.net = net;
        this.vat = vat;
        this.total = total;
        this.vatLines = vatLines;
    }

    /**
     * The amounts one tax rate produced on a sale.
     */
    public static final class TaxPart {
        public final double rate;
        public final double base;
        public final double tax;

        public TaxPart(double rate, double base, double tax) {
            this.rate = rate;
            this.base = base;
            this.tax = tax;
        }
    }

    /**
     * Builds the request for a sale.
     *
     * @param taxType the company's own regime — decides which letter is used.
     * @param pointOfSale the till's point of sale.
     * @param date the invoice date.
     * @param buyerTaxId the buyer's CUIT/CUIL/DNI, or blank for a final consumer.
     * @param parts one entry per tax rate applied at the till.
     * @param total the sale total, as displayed to the customer.
     */
    public static InvoiceRequest forSale(ArcaSettings.TaxType taxType, int pointOfSale,
            LocalDate date, String buyerTaxId, List<TaxPart> parts, double total)
            throws ArcaException {

        String digits = ArcaSettings.digits(buyerTaxId);

        if (taxType == ArcaSettings.TaxType.MONOTRIBUTO) {
            // The document type depends on digit count: 11 is a CUIT and 7 or 8 is a DNI. Anything
            // else, including blank, 9, 10 or 12+ digits, is a final consumer with number 0.
            int docType = digits.length() == 11 ? DOC_CUIT
                    : (digits.length() >= 7 && digits.length() <= 8) ? DOC_DNI : DOC_NONE;
            // For monotributo, parts are ignored. Net equals the rounded total and VAT is 0.00.
            BigDecimal t = money(total);
            // A monotributista issues invoice "C" with no VAT lines.
            return new InvoiceRequest(pointOfSale, TYPE_C, date, docType,
                    docType == DOC_NONE ? 0 : Long.parseLong(digits),
                    COND_FINAL_CONSUMER, t, BigDecimal.ZERO.setScale(2), t, new ArrayList<>());
        }

        // Only an 11-digit id makes the buyer a business, giving invoice A with registered
        // condition. Everything else is B to a final consumer.
        boolean buyerIsBusiness = digits.length() == 11;
        int type = buyerIsBusiness ? TYPE_A : TYPE_B;
        int docType = buyerIsBusiness ? DOC_CUIT
                : (digits.length() >= 7 && digits.length() <= 8) ? DOC_DNI : DOC_NONE;
        int condition = buyerIsBusiness ? COND_REGISTERED : COND_FINAL_CONSUMER;

        // Parts with the same ARCA VAT code are merged into one line.
        List<VatLine> lines = new ArrayList<>();
        BigDecimal net = BigDecimal.ZERO;
        BigDecimal vat = BigDecimal.ZERO;

        // Each part is rounded before summing. For example, two 21% parts with bases 100.00 and
        // 50.00 and taxes 21.00 and 10.50 become one line with id 5, base 150.00 and amount 31.50.
        for (TaxPart part : parts) {
            int id = vatCode(part.rate);
            BigDecimal base = money(part.base);
            BigDecimal amount = money(part.tax);

            VatLine existing = null;
            for (VatLine line : lines) {
                if (line.id == id) {
                    existing = line;
                }
            }
            // The merged line is removed and re-added, so it moves to the end of the list.
            if (existing != null) {
                lines.remove(existing);
                base = base.add(existing.base);
                amount = amount.add(existing.amount);
            }
            lines.add(new VatLine(id, base, amount));
        }

        for (VatLine line : lines) {
            net = net.add(line.base);
            vat = vat.add(line.amount);
        }

        // For A and B the total sent is net plus VAT of the rounded lines, not the total argument.
        return new InvoiceRequest(pointOfSale, type, date, docType,
                docType == DOC_NONE ? 0 : Long.parseLong(digits), condition,
                net, vat, net.add(vat), lines);
    }

    /**
     * Maps a rate (0.21) to ARCA's alicuota identifier. A rate ARCA does not
     * know is refused here with a clear message.
     */
    static int vatCode(double rate) throws ArcaException {
        // Round to the nearest permille so 0.21 and 0.2100000001 are the same rate.
        long permille = Math.round(rate * 1000);
        if (permille == 0) {
            return 3;
        }
        if (permille == 105) {
            return 4;
        }
        if (permille == 210) {
            return 5;
        }
        if (permille == 270) {
            return 6;
        }
        if (permille == 50) {
            return 8;
        }
        if (permille == 25) {
            return 9;
        }
        // The message shows a percentage, e.g. 0.19 is shown as "19.0%".
        throw new ArcaException("VAT rate not accepted by ARCA: " + (rate * 100) + "%");
    }

    /** "A", "B" or "C" — what the ticket has to show. */
    public String letter() {
        // Any type other than 1 or 6 reads as "C".
        return type == TYPE_A ? "A" : type == TYPE_B ? "B" : "C";
    }

    /** Rounds to the two decimals ARCA wants. */
    static BigDecimal money(double value) {
        // valueOf goes through the double's shortest decimal text, so 2.345 stays 2.345 and
        // HALF_UP gives 2.35.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }
}
