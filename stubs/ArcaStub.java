/*
 * STAND-IN FOR: ARCA (formerly AFIP), Argentina's tax service, as the till's electronic invoices
 * use it (com.brivaro.pos.arca): its login service WSAA (SOAP operation loginCms, at
 * <base>/ws/services/LoginCms) and its invoice service WSFE v1 (SOAP operations
 * FECompUltimoAutorizado and FECAESolicitar, at <base>/wsfev1/service.asmx). The real test
 * hosts (wsaahomo.afip.gov.ar, wswhomo.afip.gov.ar) cannot be reached here; the program is
 * pointed at this server with the settings arca.wsaa.url and arca.wsfe.url.
 *
 * Login: the signed login request (CMS SignedData, base64 in <in0>) is checked with BouncyCastle:
 * the signer's certificate must be inside the CMS, issued by the test CA given at start and
 * valid now; the signature must verify; the signed request must ask for service "wsfe" with a
 * time window around now. The CUIT is read from the certificate's subject serialNumber
 * ("CUIT 20123456786"). A refused login is a SOAP fault (HTTP 500) with ARCA's codes
 * (cms.cert.untrusted, cms.sign.invalid, ...). An accepted one gets a random token and sign,
 * valid 12 hours, remembered for WSFE.
 *
 * Invoices: every call needs a known token and sign, not expired, for the CUIT of its
 * certificate. The last number is kept per (CUIT, point of sale, invoice type); an invoice must
 * carry the next one. Its amounts are checked (total = parts, VAT lines add up to the VAT and
 * match their rates, no VAT for type C) as are the buyer's document and VAT condition; then it
 * gets a 14-digit authorisation code (CAE) due 10 days after the invoice date, or is rejected
 * (Resultado R) with the reasons as Obs. Numbers are kept in <dir>/arca-numbers.properties when
 * a folder is given.
 *
 * Run (the project's bcpkix, bcprov and bcutil jars on the class path; the certificates come from
 * stubs/arca-certs.sh, the TLS key as in stubs/start.sh):
 *   java -cp <jars> -Dstub.keystore=<key.p12> -Dstub.storepass=<password> stubs/ArcaStub.java \
 *        <port> <ca.pem> [dir]
 * Port 0 takes a free port; the first line written says which.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ArcaStub {

    static final String FE = "http://ar.gov.ar/afip/dif/FEV1/";
    static final ZoneId ARGENTINA = ZoneId.of("America/Argentina/Buenos_Aires");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final SecureRandom RANDOM = new SecureRandom();
    /** ARCA's VAT rate ids and their rates. */
    static final Map<Integer, BigDecimal> RATES = Map.of(3, new BigDecimal("0"),
            4, new BigDecimal("0.105"), 5, new BigDecimal("0.21"), 6, new BigDecimal("0.27"),
            8, new BigDecimal("0.05"), 9, new BigDecimal("0.025"));
    /** Invoice types A, B and C. */
    static final List<Integer> TYPES = List.of(1, 6, 11);

    static X509Certificate ca;
    static Path numbersFile;
    /** Last authorised number per "cuit/pos/type". */
    static final Properties numbers = new Properties();
    /** Issued login tickets: token to {sign, cuit, expiry}. */
    static final Map<String, Object[]> tickets = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -cp <bc jars> -Dstub.keystore=K -Dstub.storepass=P"
                    + " ArcaStub.java <port> <ca.pem> [dir]");
            System.exit(2);
        }
        try (InputStream in = new FileInputStream(args[1])) {
            ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        if (args.length > 2) {
            Files.createDirectories(Paths.get(args[2]));
            numbersFile = Paths.get(args[2], "arca-numbers.properties");
            if (Files.isRegularFile(numbersFile)) {
                try (InputStream in = Files.newInputStream(numbersFile)) {
                    numbers.load(in);
                }
            }
        }
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", ArcaStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        int port = server.getAddress().getPort();
        System.out.println("ArcaStub on https://localhost:" + port + " (WSAA /ws/services/LoginCms,"
                + " WSFE /wsfev1/service.asmx, CA " + ca.getSubjectX500Principal().getName() + ")");
        System.out.flush();
    }

    static SSLContext tls() throws Exception {
        char[] pass = System.getProperty("stub.storepass", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A refused call, answered as a SOAP fault. */
    static final class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean wsaa = path.endsWith("/LoginCms");
        boolean wsfe = path.endsWith("/service.asmx");
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, wsaa || wsfe ? 200 : 404, "text/plain",
                        wsaa || wsfe ? "ARCA stand-in: POST a SOAP envelope here." : "Not found");
                return;
            }
            String answer;
            try {
                Document envelope = parse(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                if (wsaa) {
                    answer = login(envelope);
                } else if (wsfe) {
                    answer = billing(envelope, action(ex));
                } else {
                    send(ex, 404, "text/plain", "Not found");
                    return;
                }
            } catch (Fault f) {
                send(ex, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>"
                        + esc(f.code) + "</faultcode><faultstring>" + esc(f.getMessage())
                        + "</faultstring></soapenv:Fault>"));
                return;
            }
            send(ex, 200, "text/xml; charset=utf-8", envelope(answer));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    static String action(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("SOAPAction");
        return a == null ? "" : a.replace("\"", "").trim();
    }

    // ---- WSAA ---------------------------------------------------------------

    static synchronized String login(Document envelope) throws Fault {
        String in0 = text(envelope, "in0");
        if (in0 == null || in0.isBlank()) {
            throw new Fault("ns1:cms.bad", "No se ha informado el CMS");
        }
        CMSSignedData cms;
        SignerInformation signer;
        X509Certificate cert;
        try {
            cms = new CMSSignedData(Base64.getMimeDecoder().decode(in0.trim()));
            List<SignerInformation> signers = new ArrayList<>(cms.getSignerInfos().getSigners());
            if (signers.size() != 1) {
                throw new Fault("ns1:cms.bad", "El CMS debe tener una sola firma");
            }
            signer = signers.get(0);
            @SuppressWarnings("unchecked")
            List<X509CertificateHolder> found = new ArrayList<>(
                    cms.getCertificates().getMatches(signer.getSID()));
            if (found.isEmpty()) {
                throw new Fault("ns1:cms.cert.notFound", "No se encontró certificado de firma en el CMS");
            }
            cert = new JcaX509CertificateConverter().getCertificate(found.get(0));
        } catch (Fault f) {
            throw f;
        } catch (Exception e) {
            throw new Fault("ns1:cms.bad", "CMS no válido: " + e.getMessage());
        }
        try {
            cert.verify(ca.getPublicKey());
            cert.checkValidity();
        } catch (Exception e) {
            throw new Fault("ns1:cms.cert.untrusted", "Certificado no emitido por AC de confianza");
        }
        try {
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                throw new Fault("ns1:cms.sign.invalid", "Firma inválida o algoritmo no soportado");
            }
        } catch (Fault f) {
            throw f;
        } catch (Exception e) {
            throw new Fault("ns1:cms.sign.invalid", "Firma inválida o algoritmo no soportado");
        }
        Object content = cms.getSignedContent() == null ? null : cms.getSignedContent().getContent();
        if (!(content instanceof byte[])) {
            throw new Fault("ns1:cms.bad", "El CMS no contiene el pedido de acceso");
        }
        Document request = parse(new String((byte[]) content, StandardCharsets.UTF_8));
        String service = text(request, "service");
        if (!"wsfe".equals(service)) {
            throw new Fault("ns1:wsn.unavailable",
                    "El servicio solicitado no existe o no está disponible: " + service);
        }
        OffsetDateTime now = OffsetDateTime.now(ARGENTINA);
        try {
            OffsetDateTime from = OffsetDateTime.parse(text(request, "generationTime"));
            OffsetDateTime to = OffsetDateTime.parse(text(request, "expirationTime"));
            if (from.isAfter(now.plusMinutes(5)) || !to.isAfter(now)
                    || from.plusHours(24).isBefore(to)) {
                throw new Fault("ns1:xml.generationTime.invalid",
                        "generationTime o expirationTime fuera de rango");
            }
        } catch (Fault f) {
            throw f;
        } catch (RuntimeException e) {
            throw new Fault("ns1:xml.bad", "El pedido de acceso no es válido");
        }
        String cuit = cuitOf(cert);
        if (cuit.length() != 11) {
            throw new Fault("ns1:cms.cert.invalid", "El certificado no indica un CUIT");
        }

        // Every accepted login gets a fresh ticket, and tickets issued earlier stay valid in the
        // map. The real WSAA instead refuses a new login for the same service while a ticket it
        // issued is still valid (coe.alreadyAuthenticated).
        String token = random(96);
        String sign = random(48);
        ZonedDateTime expires = now.plusHours(12).atZoneSameInstant(ARGENTINA);
        tickets.put(token, new Object[] {sign, cuit, expires});
        String ticket = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<loginTicketResponse version=\"1.0\"><header>"
                + "<source>CN=wsaahomo, O=AFIP, C=AR</source>"
                + "<destination>" + esc(cert.getSubjectX500Principal().getName()) + "</destination>"
                + "<uniqueId>" + (RANDOM.nextInt() & 0x7fffffff) + "</uniqueId>"
                + "<generationTime>" + STAMP.format(now) + "</generationTime>"
                + "<expirationTime>" + STAMP.format(expires) + "</expirationTime>"
                + "</header><credentials><token>" + token + "</token><sign>" + sign + "</sign>"
                + "</credentials></loginTicketResponse>";
        return "<loginCmsResponse xmlns=\"http://wsaa.view.sua.dvadac.desein.afip.gov\">"
                + "<loginCmsReturn>" + esc(ticket) + "</loginCmsReturn></loginCmsResponse>";
    }

    /** The digits of the subject's serialNumber ("CUIT 20123456786"), or "". */
    static String cuitOf(X509Certificate cert) {
        try {
            for (RDN rdn : new X509CertificateHolder(cert.getEncoded()).getSubject()
                    .getRDNs(BCStyle.SERIALNUMBER)) {
                return IETFUtils.valueToString(rdn.getFirst().getValue()).replaceAll("\\D", "");
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    // ---- WSFE ---------------------------------------------------------------

    static synchronized String billing(Document envelope, String soapAction) throws Fault {
        Element call = firstElement(envelope, "Body");
        String op = call == null ? "" : call.getLocalName();
        if (!soapAction.isEmpty() && !soapAction.equals(FE + op)) {
            throw new Fault("soap:Client",
                    "Server did not recognize the value of HTTP Header SOAPAction: " + soapAction + ".");
        }
        if (!op.equals("FECompUltimoAutorizado") && !op.equals("FECAESolicitar")) {
            throw new Fault("soap:Client", "Operación desconocida: " + op);
        }
        List<String[]> errors = new ArrayList<>();
        String cuit = auth(call, errors);
        return op.equals("FECompUltimoAutorizado") ? lastNumber(call, cuit, errors)
                : authorize(call, cuit, errors);
    }

    /** Checks Auth; returns the CUIT, or null with the error added. */
    static String auth(Element call, List<String[]> errors) {
        String token = text(call, "Token");
        String sign = text(call, "Sign");
        String cuit = text(call, "Cuit");
        Object[] t = token == null ? null : tickets.get(token.trim());
        if (t == null || sign == null || !t[0].equals(sign.trim())
                || !ZonedDateTime.now(ARGENTINA).isBefore((ZonedDateTime) t[2])) {
            errors.add(new String[] {"600", "ValidacionDeToken: No validaron las fechas del token"
                    + " o el token y la firma no son válidos"});
            return null;
        }
        if (cuit == null || !t[1].equals(cuit.trim())) {
            errors.add(new String[] {"601", "CUIT representada no incluida en Token"});
            return null;
        }
        return cuit.trim();
    }

    static String lastNumber(Element call, String cuit, List<String[]> errors) {
        int pos = number(text(call, "PtoVta"));
        int type = number(text(call, "CbteTipo"));
        long last = 0;
        if (cuit != null) {
            if (pos < 1 || pos > 99999) {
                errors.add(new String[] {"11000", "El campo PtoVta es inválido"});
            } else if (!TYPES.contains(type)) {
                errors.add(new String[] {"10007", "El campo CbteTipo es inválido"});
            } else {
                last = Long.parseLong(numbers.getProperty(cuit + "/" + pos + "/" + type, "0"));
            }
        }
        return "<FECompUltimoAutorizadoResponse xmlns=\"" + FE + "\"><FECompUltimoAutorizadoResult>"
                + "<PtoVta>" + pos + "</PtoVta><CbteTipo>" + type + "</CbteTipo>"
                + "<CbteNro>" + last + "</CbteNro>" + errors(errors)
                + "</FECompUltimoAutorizadoResult></FECompUltimoAutorizadoResponse>";
    }

    static String authorize(Element call, String cuit, List<String[]> errors) {
        int pos = number(text(call, "PtoVta"));
        int type = number(text(call, "CbteTipo"));
        List<Element> details = all(call, "FECAEDetRequest");
        if (cuit != null) {
            // This stub authorises exactly one invoice per request and answers anything else with
            // error 10001. The real FECAESolicitar accepts several invoices in one request when
            // CantReg matches the number of FECAEDetRequest entries.
            if (number(text(call, "CantReg")) != 1 || details.size() != 1) {
                errors.add(new String[] {"10001", "CantReg debe ser igual a la cantidad de"
                        + " comprobantes informados (uno por pedido)"});
            } else if (pos < 1 || pos > 99999) {
                errors.add(new String[] {"11000", "El campo PtoVta es inválido"});
            } else if (!TYPES.contains(type)) {
                errors.add(new String[] {"10007", "El campo CbteTipo es inválido"});
            }
        }
        StringBuilder out = new StringBuilder("<FECAESolicitarResponse xmlns=\"" + FE + "\">"
                + "<FECAESolicitarResult>");
        if (!errors.isEmpty()) {
            out.append("<FeCabResp><Cuit>").append(cuit == null ? 0 : cuit).append("</Cuit><PtoVta>")
                    .append(pos).append("</PtoVta><CbteTipo>").append(type)
                    .append("</CbteTipo><Resultado>R</Resultado></FeCabResp>")
                    .append(errors(errors));
            return out.append("</FECAESolicitarResult></FECAESolicitarResponse>").toString();
        }

        Element d = details.get(0);
        String key = cuit + "/" + pos + "/" + type;
        long next = Long.parseLong(numbers.getProperty(key, "0")) + 1;
        List<String[]> obs = check(d, type, next);
        String cae = "";
        String due = "";
        if (obs.isEmpty()) {
            numbers.setProperty(key, String.valueOf(next));
            saveNumbers();
            cae = (1 + RANDOM.nextInt(9)) + String.format("%013d",
                    Math.floorMod(RANDOM.nextLong(), 10_000_000_000_000L));
            due = DAY.format(LocalDate.parse(text(d, "CbteFch"), DAY).plusDays(10));
        }
        String result = obs.isEmpty() ? "A" : "R";
        out.append("<FeCabResp><Cuit>").append(cuit).append("</Cuit><PtoVta>").append(pos)
                .append("</PtoVta><CbteTipo>").append(type).append("</CbteTipo><FchProceso>")
                .append(DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(ZonedDateTime.now(ARGENTINA)))
                .append("</FchProceso><CantReg>1</CantReg><Resultado>").append(result)
                .append("</Resultado><Reproceso>N</Reproceso></FeCabResp>")
                .append("<FeDetResp><FECAEDetResponse>");
        for (String f : new String[] {"Concepto", "DocTipo", "DocNro", "CbteDesde", "CbteHasta", "CbteFch"}) {
            out.append('<').append(f).append('>').append(esc(nz(text(d, f)))).append("</").append(f).append('>');
        }
        out.append("<Resultado>").append(result).append("</Resultado>");
        if (!obs.isEmpty()) {
            out.append("<Observaciones>");
            for (String[] o : obs) {
                out.append("<Obs><Code>").append(o[0]).append("</Code><Msg>").append(esc(o[1]))
                        .append("</Msg></Obs>");
            }
            out.append("</Observaciones>");
        }
        out.append("<CAE>").append(cae).append("</CAE><CAEFchVto>").append(due)
                .append("</CAEFchVto></FECAEDetResponse></FeDetResp>");
        return out.append("</FECAESolicitarResult></FECAESolicitarResponse>").toString();
    }

    /** The reasons to reject one invoice; empty when it can be authorised. */
    static List<String[]> check(Element d, int type, long next) {
        List<String[]> obs = new ArrayList<>();
        long from = number(text(d, "CbteDesde"));
        long to = number(text(d, "CbteHasta"));
        if (from != next || to != next) {
            obs.add(new String[] {"10016", "El numero o fecha del comprobante no se corresponde con"
                    + " el proximo a autorizar (" + next + "). Consultar metodo FECompUltimoAutorizado."});
        }
        int concept = number(text(d, "Concepto"));
        if (concept < 1 || concept > 3) {
            obs.add(new String[] {"10013", "El campo Concepto es inválido"});
        }
        try {
            LocalDate date = LocalDate.parse(nz(text(d, "CbteFch")), DAY);
            LocalDate today = LocalDate.now(ARGENTINA);
            if (Math.abs(ChronoUnit.DAYS.between(today, date)) > 5) {
                obs.add(new String[] {"10016", "La fecha del comprobante debe estar dentro de los 5"
                        + " días anteriores o posteriores a la fecha de envío"});
            }
        } catch (RuntimeException e) {
            obs.add(new String[] {"10036", "El campo CbteFch es inválido"});
        }

        int docType = number(text(d, "DocTipo"));
        String docNumber = nz(text(d, "DocNro")).trim();
        int condition = number(text(d, "CondicionIVAReceptorId"));
        if (docType == 99 && !"0".equals(docNumber)
                || docType == 80 && docNumber.length() != 11
                || docType == 96 && (docNumber.length() < 7 || docNumber.length() > 8)
                || docType != 80 && docType != 96 && docType != 99) {
            obs.add(new String[] {"10015", "DocTipo y DocNro no son válidos para el receptor"});
        }
        if (type == 1 && (docType != 80 || condition != 1 && condition != 6)) {
            obs.add(new String[] {"10013", "Para comprobantes clase A el receptor debe informar"
                    + " CUIT (DocTipo 80) y ser IVA Responsable Inscripto o Monotributo"});
        }
        if (condition < 1 || type != 1 && type != 11 && (condition == 1 || condition == 6)) {
            obs.add(new String[] {"10242", "El campo CondicionIVAReceptorId no es válido para"
                    + " la clase de comprobante"});
        }
        // Only pesos at rate 1 are accepted. The real WSFE also takes foreign currencies such as
        // DOL, with their exchange rate in MonCotiz.
        if (!"PES".equals(nz(text(d, "MonId")).trim())
                || money(text(d, "MonCotiz")).compareTo(BigDecimal.ONE) != 0) {
            obs.add(new String[] {"10119", "Moneda o cotización no válidas (PES, 1)"});
        }

        BigDecimal total = money(text(d, "ImpTotal"));
        BigDecimal net = money(text(d, "ImpNeto"));
        BigDecimal vat = money(text(d, "ImpIVA"));
        BigDecimal parts = money(text(d, "ImpTotConc")).add(net).add(money(text(d, "ImpOpEx")))
                .add(money(text(d, "ImpTrib"))).add(vat);
        if (total.compareTo(parts) != 0) {
            obs.add(new String[] {"10048", "El campo ImpTotal (" + total.toPlainString() + ") debe"
                    + " ser igual a la suma de ImpTotConc + ImpNeto + ImpOpEx + ImpTrib + ImpIVA ("
                    + parts.toPlainString() + ")"});
        }
        List<Element> lines = all(d, "AlicIva");
        if (type == 11) {
            if (!lines.isEmpty() || vat.signum() != 0) {
                obs.add(new String[] {"10071", "Para comprobantes tipo C el objeto IVA no debe"
                        + " informarse y el ImpIVA debe ser 0"});
            }
            return obs;
        }
        if (net.signum() > 0 && lines.isEmpty()) {
            obs.add(new String[] {"10070", "Si ImpNeto es mayor a 0 el objeto IVA es obligatorio"});
        }
        BigDecimal bases = BigDecimal.ZERO;
        BigDecimal amounts = BigDecimal.ZERO;
        for (Element line : lines) {
            BigDecimal rate = RATES.get(number(text(line, "Id")));
            BigDecimal base = money(text(line, "BaseImp"));
            BigDecimal amount = money(text(line, "Importe"));
            if (rate == null) {
                obs.add(new String[] {"10017", "El Id de alícuota de IVA " + text(line, "Id")
                        + " no es válido"});
                continue;
            }
            if (base.multiply(rate).subtract(amount).abs().compareTo(new BigDecimal("0.01")) > 0) {
                obs.add(new String[] {"10051", "El Importe de IVA (" + amount.toPlainString()
                        + ") no corresponde a la alícuota sobre la base " + base.toPlainString()});
            }
            bases = bases.add(base);
            amounts = amounts.add(amount);
        }
        if (!lines.isEmpty() && (bases.compareTo(net) != 0 || amounts.compareTo(vat) != 0)) {
            obs.add(new String[] {"10018", "La suma de BaseImp debe ser igual a ImpNeto y la suma"
                    + " de Importe igual a ImpIVA"});
        }
        return obs;
    }

    static void saveNumbers() {
        if (numbersFile == null) {
            return;
        }
        try (OutputStream out = Files.newOutputStream(numbersFile)) {
            numbers.store(out, "ArcaStub: last authorised number per cuit/pos/type");
        } catch (IOException e) {
            System.err.println("Numbers not saved: " + e.getMessage());
        }
    }

    static String errors(List<String[]> errors) {
        if (errors.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("<Errors>");
        for (String[] e : errors) {
            sb.append("<Err><Code>").append(e[0]).append("</Code><Msg>").append(esc(e[1]))
                    .append("</Msg></Err>");
        }
        return sb.append("</Errors>").toString();
    }

    // ---- small helpers ------------------------------------------------------

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static Document parse(String xml) throws Fault {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new Fault("soap:Client", "Server was unable to read request: " + e.getMessage());
        }
    }

    static List<Element> all(Node scope, String name) {
        NodeList nodes = scope instanceof Document
                ? ((Document) scope).getElementsByTagNameNS("*", name)
                : ((Element) scope).getElementsByTagNameNS("*", name);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    static String text(Node scope, String name) {
        List<Element> found = all(scope, name);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    /** The first element inside the first element called {@code name}. */
    static Element firstElement(Document doc, String name) {
        List<Element> found = all(doc, name);
        if (found.isEmpty()) {
            return null;
        }
        for (Node n = found.get(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static BigDecimal money(String s) {
        try {
            return new BigDecimal(s.trim()).setScale(2, java.math.RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            return new BigDecimal("-0.01");
        }
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
