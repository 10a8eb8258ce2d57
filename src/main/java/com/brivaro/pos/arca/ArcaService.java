package com.brivaro.pos.arca;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;

/**
 * The whole ARCA transaction, start to finish: the login, reading the next
 * number, and sending the invoice.
 *
 * <p>The login ticket is reused until it expires. It is kept in memory
 * <i>and</i> on disk, so restarting the app does not trigger a new login.</p>
 */
public final class ArcaService {

    private static final ZoneId ARGENTINA = ZoneId.of("America/Argentina/Buenos_Aires");

    /** The login ticket currently in use, or {@code null}. */
    private static Wsaa.Ticket cached;
    /** Which CUIT and login URL {@link #cached} was issued for. */
    private static String cachedFor = "";

    private ArcaService() {
    }

    /** What the system needs to remember about an issued invoice. */
    public static final class Issued {
        /** Invoice letter: "A", "B" or "C". */
        public final String letter;
        /** ARCA's invoice type code. */
        public final int typeCode;
        /** "0001-00000042" as printed on the ticket */
        public final String number;
        /** The authorization number printed on the ticket. */
        public final String cae;
        /** yyyyMMdd, as ARCA returns it. */
        public final String caeDue;
        /** The link encoded in the QR. */
        public final String qrLink;
        /** PNG of the QR, base64. */
        public final String qrImage;
        /** The total, as stored. */
        public final String total;

        Issued(String letter, int typeCode, String number, String cae, String caeDue,
               String qrLink, String qrImage, String total) {
            this.letter = letter;
            this.typeCode = typeCode;
            this.number = number;
            this.cae = cae;
            this.caeDue = caeDue;
            this.qrLink = qrLink;
            this.qrImage = qrImage;
            this.total = total;
        }
    }

    /** Invoices one sale. Throws {@link ArcaException} with a message a person can act on. */
    public static synchronized Issued issue(ArcaSettings settings, List<InvoiceRequest.TaxPart> parts,
            double total, String buyerTaxId, LocalDate date) throws ArcaException {

        String missing = settings.problem();
        if (!missing.isEmpty()) {
            throw new ArcaException("Missing setting: " + missing);
        }

        Wsaa.Ticket ticket = ticket(settings);

        InvoiceRequest invoice = InvoiceRequest.forSale(settings.taxType, settings.pointOfSale,
                date, buyerTaxId, parts, total);

        // The next number is the one after the last one ARCA has authorized.
        invoice.number = Wsfe.lastAuthorized(settings.wsfeUrl, ticket, settings.cuit,
                settings.pointOfSale, invoice.type) + 1;

        Wsfe.Result result = Wsfe.authorize(settings.wsfeUrl, ticket, settings.cuit, invoice);
        if (!result.approved) {
            throw new ArcaException(result.messages.isEmpty()
                    ? "Invoice not approved by ARCA"
                    : String.join("\n", result.messages));
        }

        // Past this point the invoice already exists at ARCA. Any failure building the QR is
        // reported with its number and CAE, and carries the invoice without its QR.
        // For example, point of sale 1 and number 42 give "0001-00000042".
        String number = String.format("%04d-%08d", invoice.pointOfSale, invoice.number);
        try {
            String link = ArcaQr.url(settings.cuit, invoice, result.cae);
            return new Issued(invoice.letter(), invoice.type, number,
                    result.cae, result.caeDue, link, ArcaQr.pngBase64(link, 240),
                    invoice.total.toPlainString());
        } catch (Exception e) {
            // Reaching this point means ARCA has already authorized the invoice:
            // it has a number and a CAE. Report that, and hand the invoice on so it is kept.
            throw new ArcaException("Invoice " + invoice.number + " authorized (CAE "
                    + result.cae + ") but its QR code could not be made: " + e.getMessage(), e,
                    new Issued(invoice.letter(), invoice.type, number, result.cae, result.caeDue,
                            "", "", invoice.total.toPlainString()));
        }
    }

    /**
     * Logs in and asks for the last authorized number, and <b>nothing else</b>.
     *
     * <p>This never creates an invoice, so it is safe to run at any time.</p>
     *
     * @return the last authorized number for invoice type C (monotributo) or B
     *         (otherwise).
     */
    public static synchronized long test(ArcaSettings settings) throws ArcaException {
        String missing = settings.problem();
        if (!missing.isEmpty()) {
            throw new ArcaException("Missing setting: " + missing);
        }
        Wsaa.Ticket ticket = ticket(settings);
        // The type is picked as forSale picks it for a buyer without a CUIT: C for monotributo, B
        // otherwise. Type A is never queried here.
        int type = settings.taxType == ArcaSettings.TaxType.MONOTRIBUTO
                ? InvoiceRequest.TYPE_C : InvoiceRequest.TYPE_B;
        return Wsfe.lastAuthorized(settings.wsfeUrl, ticket, settings.cuit,
                settings.pointOfSale, type);
    }

    // -- Login ticket ---------------------------------------------------------

    private static Wsaa.Ticket ticket(ArcaSettings settings) throws ArcaException {
        // The cache key joins the CUIT and the login URL, so changing either needs a different
        // ticket and a different file.
        String key = settings.cuit + "|" + settings.wsaaUrl;
        ZonedDateTime now = ZonedDateTime.now(ARGENTINA);

        // The lookup order is memory first, then the file on disk, then a new login.
        if (cached != null && key.equals(cachedFor) && cached.validAt(now)) {
            return cached;
        }
        Wsaa.Ticket saved = readSaved(key);
        if (saved != null && saved.validAt(now)) {
            cached = saved;
            cachedFor = key;
            return saved;
        }
        try {
            Credentials credentials = Credentials.load(settings.certFile, settings.keyFile,
                    settings.certPassword);
            Wsaa.Ticket fresh = Wsaa.login(settings.wsaaUrl, credentials, now);
            cached = fresh;
            cachedFor = key;
            // The ticket is cached in memory before writing the file, so a failed write only costs
            // a login after a restart.
            save(key, fresh);
            return fresh;
        } catch (ArcaException e) {
            // Rethrown unchanged so its message is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new ArcaException("Login to ARCA failed: " + e.getMessage(), e);
        }
    }

    private static Path ticketFile(String key) {
        // One file per key in the user's home folder. The name is a hash, so readSaved also
        // compares the full key stored inside.
        String name = "arca-ticket-" + Integer.toHexString(key.hashCode()) + ".properties";
        return Paths.get(System.getProperty("user.home"), name);
    }

    private static Wsaa.Ticket readSaved(String key) {
        Path file = ticketFile(key);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            Properties p = new Properties();
            p.load(in);
            // A file whose stored key differs, such as another key with the same hash, counts as
            // no saved ticket.
            if (!key.equals(p.getProperty("key"))) {
                return null;
            }
            return new Wsaa.Ticket(p.getProperty("token"), p.getProperty("sign"),
                    ZonedDateTime.parse(p.getProperty("expires")));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void save(String key, Wsaa.Ticket ticket) {
        Properties p = new Properties();
        p.setProperty("key", key);
        p.setProperty("token", ticket.token);
        p.setProperty("sign", ticket.sign);
        p.setProperty("expires", ticket.expires.toString());
        try (OutputStream out = Files.newOutputStream(ticketFile(key))) {
            p.store(out, "ARCA login ticket");
        } catch (IOException ignore) {
            // Not fatal. The ticket still works for this session; we just will
            // have to log in again after a restart.
        }
    }
}
