/*
 * Builds the SOAP requests for two billing calls, one asking for the last authorised invoice
 * number of a point of sale and invoice type and one asking for an invoice's CAE, and reads their
 * answers. Each envelope is plain concatenated text that always carries the same Auth block, made
 * from a Wsaa.Ticket and the CUIT. The network methods at the end post that text with a SOAP
 * action built from NS plus the call name, then pass the raw answer to the matching parser. The
 * parsers turn a SOAP fault into an ArcaException. They differ on Err entries: the number query
 * throws, while the authorisation returns them inside a Result.
 */
package com.brivaro.pos.arca;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ARCA billing module (WebService FE v1).
 *
 * <p>Builds the SOAP XML by hand and reads the answers with {@link Xml}.</p>
 */
public final class Wsfe {

    /**
     * Serves twice: as the namespace bound to the ar prefix in every envelope, and as the start of
     * the action string, as in NS + "FECAESolicitar".
     */
    private static final String NS = "http://ar.gov.ar/afip/dif/FEV1/";
    /**
     * CbteFch is written as eight digits, year then month then day, with no separators.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** The billing answer, read. */
    public static final class Result {
        /**
         * True only when Resultado is A and the CAE is present, non-blank and not "0".
         */
        public final boolean approved;
        public final String cae;
        public final String caeDue;
        public final long number;
        /**
         * Err entries come first, then Obs, each as "Code: Msg"; a missing Code or Msg shows up as
         * the text null.
         */
        public final List<String> messages;   // Err + Obs, legible

        Result(boolean approved, String cae, String caeDue, long number, List<String> messages) {
            this.approved = approved;
            this.cae = cae;
            this.caeDue = caeDue;
            this.number = number;
            this.messages = messages;
        }
    }

    private Wsfe() {}

    /**
     * The call name opens and closes the element, with auth placed before body; nothing is escaped
     * here, so auth and body must already be well-formed XML.
     */
    private static String envelope(String call, String auth, String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ar=\"" + NS + "\"><soapenv:Header/>"
                + "<soapenv:Body><ar:" + call + ">" + auth + body + "</ar:" + call + ">"
                + "</soapenv:Body></soapenv:Envelope>";
    }

    /** El bloque de autenticación. */
    private static String auth(Wsaa.Ticket ticket, String cuit) {
        // Token and sign come from the login answer and are escaped; the CUIT is inserted as
        // given.
        return "<ar:Auth><ar:Token>" + Xml.escape(ticket.token) + "</ar:Token>"
                + "<ar:Sign>" + Xml.escape(ticket.sign) + "</ar:Sign>"
                + "<ar:Cuit>" + cuit + "</ar:Cuit></ar:Auth>";
    }

    /** {@code FECompUltimoAutorizado}: el último número quemado para ese tipo. */
    public static String lastAuthorizedEnvelope(Wsaa.Ticket ticket, String cuit,
            int pointOfSale, int type) {
        return envelope("FECompUltimoAutorizado", auth(ticket, cuit),
                "<ar:PtoVta>" + pointOfSale + "</ar:PtoVta>"
                + "<ar:CbteTipo>" + type + "</ar:CbteTipo>");
    }

    public static long parseLastAuthorized(String soap) throws ArcaException {
        Document doc = Xml.parse(soap);
        // The order is fault first, then Err; any Err entry fails the call with the first error,
        // even when a CbteNro is also present.
        failOnFault(doc);
        failOnErrors(doc);

        // A missing CbteNro and a non-numeric one both end in an ArcaException, never in a default
        // number.
        String number = Xml.text(doc, "CbteNro");
        if (number == null) {
            throw new ArcaException("WSFE: no invoice number in the answer");
        }
        try {
            return Long.parseLong(number.trim());
        } catch (NumberFormatException e) {
            throw new ArcaException("WSFE: unreadable invoice number " + number);
        }
    }

    /** {@code FECAESolicitar}: pide el CAE para un comprobante. */
    public static String authorizeEnvelope(Wsaa.Ticket ticket, String cuit,
            InvoiceRequest invoice) {
        // Concepto is fixed at 1 and the currency is PES at rate 1; toPlainString keeps amounts
        // out of exponent notation.
        StringBuilder detail = new StringBuilder();
        detail.append("<ar:Concepto>").append(1).append("</ar:Concepto>")
                .append("<ar:DocTipo>").append(invoice.docType).append("</ar:DocTipo>")
                .append("<ar:DocNro>").append(invoice.docNumber).append("</ar:DocNro>")
                .append("<ar:CbteDesde>").append(invoice.number).append("</ar:CbteDesde>")
                .append("<ar:CbteHasta>").append(invoice.number).append("</ar:CbteHasta>")
                .append("<ar:CbteFch>").append(DAY.format(invoice.date)).append("</ar:CbteFch>")
                .append("<ar:ImpTotal>").append(invoice.total.toPlainString()).append("</ar:ImpTotal>")
                .append("<ar:ImpTotConc>0.00</ar:ImpTotConc>")
                .append("<ar:ImpNeto>").append(invoice.net.toPlainString()).append("</ar:ImpNeto>")
                .append("<ar:ImpOpEx>0.00</ar:ImpOpEx>")
                .append("<ar:ImpTrib>0.00</ar:ImpTrib>")
                .append("<ar:ImpIVA>").append(invoice.vat.toPlainString()).append("</ar:ImpIVA>")
                .append("<ar:MonId>PES</ar:MonId>")
                .append("<ar:MonCotiz>1</ar:MonCotiz>")
                .append("<ar:CondicionIVAReceptorId>").append(invoice.receiverCondition)
                .append("</ar:CondicionIVAReceptorId>");

        // With no VAT lines the Iva element is left out entirely rather than sent empty.
        if (!invoice.vatLines.isEmpty()) {
            detail.append("<ar:Iva>");
            for (InvoiceRequest.VatLine line : invoice.vatLines) {
                detail.append("<ar:AlicIva>")
                        .append("<ar:Id>").append(line.id).append("</ar:Id>")
                        .append("<ar:BaseImp>").append(line.base.toPlainString()).append("</ar:BaseImp>")
                        .append("<ar:Importe>").append(line.amount.toPlainString()).append("</ar:Importe>")
                        .append("</ar:AlicIva>");
            }
            detail.append("</ar:Iva>");
        }

        // CantReg 1 matches the single detail, whose CbteDesde and CbteHasta both hold
        // invoice.number.
        String body = "<ar:FeCAEReq>"
                + "<ar:FeCabReq>"
                + "<ar:CantReg>1</ar:CantReg>"
                + "<ar:PtoVta>" + invoice.pointOfSale + "</ar:PtoVta>"
                + "<ar:CbteTipo>" + invoice.type + "</ar:CbteTipo>"
                + "</ar:FeCabReq>"
                + "<ar:FeDetReq><ar:FECAEDetRequest>" + detail
                + "</ar:FECAEDetRequest></ar:FeDetReq>"
                + "</ar:FeCAEReq>";

        return envelope("FECAESolicitar", auth(ticket, cuit), body);
    }

    public static Result parseAuthorization(String soap) throws ArcaException {
        Document doc = Xml.parse(soap);
        failOnFault(doc);

        List<String> messages = new ArrayList<>();
        // Unlike parseLastAuthorized, Err does not throw here: errors and observations are
        // gathered so that a rejection still returns a Result.
        for (Element e : Xml.all(doc, "Err")) {
            messages.add(Xml.text(e, "Code") + ": " + Xml.text(e, "Msg"));
        }
        for (Element e : Xml.all(doc, "Obs")) {
            messages.add(Xml.text(e, "Code") + ": " + Xml.text(e, "Msg"));
        }

        List<Element> details = Xml.all(doc, "FECAEDetResponse");
        // With no detail, collected messages give a rejected Result with number 0; with no
        // messages either, the answer is treated as unreadable.
        if (details.isEmpty()) {
            if (messages.isEmpty()) {
                throw new ArcaException("WSFE: no invoice in the answer");
            }
            return new Result(false, null, null, 0, messages);
        }

        Element detail = details.get(0);
        String outcome = Xml.text(detail, "Resultado");
        String cae = Xml.text(detail, "CAE");
        // Example: Resultado " A " with CAE "0" gives false, and Resultado "R" gives false
        // whatever the CAE.
        boolean approved = "A".equals(outcome == null ? null : outcome.trim())
                && cae != null && !cae.trim().isEmpty()
                && !cae.trim().equals("0");

        long number;
        try {
            // A missing CbteDesde fails on trim and a non-numeric one fails on parsing; both are
            // RuntimeExceptions, so either gives 0.
            number = Long.parseLong(Xml.text(detail, "CbteDesde").trim());
        } catch (RuntimeException e) {
            number = 0;
        }

        String due = Xml.text(detail, "CAEFchVto");
        return new Result(approved,
                cae == null ? null : cae.trim(),
                due == null ? null : due.trim(),
                number, messages);
    }

    /** A SOAP fault in the answer becomes an exception. */
    private static void failOnFault(Document doc) throws ArcaException {
        String fault = Xml.text(doc, "faultstring");
        if (fault != null) {
            throw new ArcaException("WSFE: " + fault.trim());
        }
    }

    /**
     * Only parseLastAuthorized calls this; only the first Err is reported.
     */
    private static void failOnErrors(Document doc) throws ArcaException {
        List<Element> errors = Xml.all(doc, "Err");
        if (!errors.isEmpty()) {
            Element e = errors.get(0);
            throw new ArcaException("WSFE " + Xml.text(e, "Code") + ": "
                    + Xml.text(e, "Msg"));
        }
    }

    // --- las llamadas pegándole a la red ---

    public static long lastAuthorized(String url, Wsaa.Ticket ticket, String cuit,
            int pointOfSale, int type) throws ArcaException {
        // Any ArcaException from parsing reaches the caller unchanged.
        return parseLastAuthorized(Http.post(url, NS + "FECompUltimoAutorizado",
                lastAuthorizedEnvelope(ticket, cuit, pointOfSale, type)));
    }

    public static Result authorize(String url, Wsaa.Ticket ticket, String cuit,
            InvoiceRequest invoice) throws ArcaException {
        return parseAuthorization(Http.post(url, NS + "FECAESolicitar",
                authorizeEnvelope(ticket, cuit, invoice)));
    }
}
