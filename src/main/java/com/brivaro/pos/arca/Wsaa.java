package com.brivaro.pos.arca;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.w3c.dom.Document;

/**
 * The ARCA login service. It trades the signed authorisation
 * (TRA) for a ticket ({@code token} + {@code sign}) that allows to
 * call the billing service.
 */
public final class Wsaa {

    /** La fecha de ARCA se cuenta en hora de la Argentina. */
    private static final ZoneId ARGENTINA = ZoneId.of("America/Argentina/Buenos_Aires");

    /** Formato de marca de tiempo que exige WSAA (offset explícito). */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    public static final String SERVICE = "wsfe"; // Billing WebService

    /** El ticket ya leído. */
    public static final class Ticket {
        public final String token;
        public final String sign;
        public final ZonedDateTime expires;

        public Ticket(String token, String sign, ZonedDateTime expires) {
            this.token = token;
            this.sign = sign;
            this.expires = expires;
        }

        /** Válido si le quedan más de 5 minutos. */
        public boolean validAt(ZonedDateTime now) {
            // A ticket counts as valid only while more than five minutes remain, and a null expiry
            // is never valid. For example, with expiry at 12:00 it is valid at 11:54 and not at
            // 11:55, because 12:00 is not before 12:00.
            return expires != null
                    && now.plusMinutes(5).isBefore(expires);
        }
    }

    private Wsaa() {}

    /**
     * El XML de la autorización (TRA). La ventana va de 10 minutos antes
     * a 10 minutos después de {@code now}, para tolerar relojes desfasados.
     */
    public static String buildRequest(ZonedDateTime now, long uniqueId) {
        // This keeps the same instant in Argentine time, so both stamps carry that zone's offset.
        // A call at 12:00 local sends 11:50:00.000 and 12:10:00.000 with the offset appended.
        ZonedDateTime local = now.withZoneSameInstant(ARGENTINA);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<loginTicketRequest version=\"1.0\">"
                + "<header>"
                + "<uniqueId>" + uniqueId + "</uniqueId>"
                + "<generationTime>" + STAMP.format(local.minusMinutes(10)) + "</generationTime>"
                + "<expirationTime>" + STAMP.format(local.plusMinutes(10)) + "</expirationTime>"
                + "</header>"
                + "<service>" + SERVICE + "</service>"
                + "</loginTicketRequest>";
    }

    /**
     * Firma la autorización como CMS en formato DER. La autorización viaja
     * adentro del CMS, junto con la firma.
     */
    public static byte[] sign(String request, Credentials credentials) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .build("SHA256withRSA", credentials.key, credentials.certificate));
        // The certificates from credentials.chain() travel inside the CMS next to the signature.
        generator.addCertificates(new JcaCertStore(credentials.chain()));

        // The true flag embeds the request bytes in the CMS, so WSAA reads the authorisation from
        // the signed message itself rather than from a separate field.
        CMSSignedData signed = generator.generate(
                new CMSProcessableByteArray(request.getBytes(StandardCharsets.UTF_8)), true);
        return signed.getEncoded();
    }

    /** El sobre SOAP escrito a mano, tal como lo espera WSAA. */
    public static String loginEnvelope(byte[] cms) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:wsaa=\"http://wsaa.view.sua.dvadac.desein.afip.gov\">"
                + "<soapenv:Header/>"
                + "<soapenv:Body><wsaa:loginCms><wsaa:in0>"
                + Base64.getEncoder().encodeToString(cms)
                + "</wsaa:in0></wsaa:loginCms></soapenv:Body></soapenv:Envelope>";
    }

    public static Ticket parseLoginResponse(String soap) throws ArcaException {
        Document envelope = Xml.parse(soap);

        // A fault is checked before the return element, so the service's own message surfaces
        // instead of "empty answer".
        String fault = Xml.text(envelope, "faultstring");
        if (fault != null) {
            throw new ArcaException("WSAA: " + fault.trim());
        }

        String inner = Xml.text(envelope, "loginCmsReturn");
        if (inner == null || inner.trim().isEmpty()) {
            throw new ArcaException("WSAA: empty answer");
        }
        // loginCmsReturn carries a second XML document as text, which has to be parsed on its own
        // to reach token, sign and expirationTime.
        Document ticket = Xml.parse(inner);
        String token = Xml.text(ticket, "token");
        String sign = Xml.text(ticket, "sign");
        String expires = Xml.text(ticket, "expirationTime");
        if (token == null || sign == null || expires == null) {
            throw new ArcaException("WSAA: incomplete ticket");
        }
        // expirationTime must be an ISO date-time with offset. Anything else throws
        // DateTimeParseException, which is unchecked and not an ArcaException.
        return new Ticket(token.trim(), sign.trim(), ZonedDateTime.parse(expires.trim()));
    }

    /** El canje completo: firma la autorización, se la manda a AFIP y se queda con el ticket. */
    public static Ticket login(String url, Credentials credentials, ZonedDateTime now)
            throws Exception {
        // The uniqueId is now in epoch seconds, so two logins within the same second send the same
        // id.
        String request = buildRequest(now, now.toEpochSecond());
        // Login posts with an empty SOAPAction, unlike the billing calls, which send the namespace
        // plus the operation name.
        String soap = Http.post(url, "",
                loginEnvelope(sign(request, credentials)));
        return parseLoginResponse(soap);
    }
}
