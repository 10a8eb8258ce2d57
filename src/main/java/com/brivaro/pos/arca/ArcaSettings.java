package com.brivaro.pos.arca;

import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.util.AltEncrypter;

/**
 * Reads and holds the ARCA settings.
 *
 * <p>The settings are ordinary properties. The certificate password alone is
 * stored encrypted.</p>
 */
public final class ArcaSettings {

    // -- Keys -----------------------------------------------------------------

    /** Whether the edition is being used at all. */
    public static final String ENABLED = "arca.enabled";
    /** "test" or "prod". */
    public static final String ENVIRONMENT = "arca.env";
    /** "ri" (responsable inscripto) or "mono" (monotributo). */
    public static final String TAX_TYPE = "arca.taxtype";
    public static final String CUIT = "arca.cuit";
    public static final String POINT_OF_SALE = "arca.pos";
    public static final String CERT_FILE = "arca.cert";
    public static final String KEY_FILE = "arca.key";
    public static final String CERT_PASSWORD = "arca.certpass"; // encrypted

    /** Advanced: override the WSAA endpoint (blank -> the default for the environment). */
    public static final String WSAA_URL = "arca.wsaa.url";
    /** Advanced: override the WSFE endpoint (blank -> the default for the environment). */
    public static final String WSFE_URL = "arca.wsfe.url";

    public static final String BUSINESS_NAME = "arca.name";
    public static final String ADDRESS = "arca.address";
    /** The company's "Ingresos Brutos" number, printed on the ticket. */
    public static final String GROSS_INCOME = "arca.iibb";
    public static final String START_DATE = "arca.start";

    public static final String EDITION_PROPERTY = "duopos.edition.arca";

    public static final String ENV_TEST = "test";
    public static final String ENV_PRODUCTION = "prod";

    // -- ARCA's default endpoints ---------------------------------------------

    static final String DEFAULT_WSAA_TEST = "https://wsaahomo.afip.gov.ar/ws/services/LoginCms";
    static final String DEFAULT_WSFE_TEST = "https://wswhomo.afip.gov.ar/wsfev1/service.asmx";
    static final String DEFAULT_WSAA_PROD = "https://wsaa.afip.gov.ar/ws/services/LoginCms";
    static final String DEFAULT_WSFE_PROD = "https://servicios1.afip.gov.ar/wsfev1/service.asmx";

    public enum TaxType {
        RESPONSABLE_INSCRIPTO("ri"), MONOTRIBUTO("mono");

        public final String code;

        TaxType(String code) {
            this.code = code;
        }

        public static TaxType of(String code) {
            // Any code other than "mono", including null, gives responsable inscripto.
            return MONOTRIBUTO.code.equals(code) ? MONOTRIBUTO : RESPONSABLE_INSCRIPTO;
        }
    }

    public final boolean enabled;
    public final boolean production;
    public final TaxType taxType;
    public final String cuit;
    public final int pointOfSale;
    public final String certFile;
    public final String keyFile;
    /** Plain text. Empty if the certificate has no password. */
    public final String certPassword;
    public final String wsaaUrl;
    public final String wsfeUrl;
    public final String businessName;
    public final String address;
    public final String grossIncome;
    public final String startDate;

    public ArcaSettings(boolean enabled, boolean production, TaxType taxType, String cuit,
            int pointOfSale, String certFile, String keyFile, String certPassword,
            String wsaaUrl, String wsfeUrl, String businessName, String address,
            String grossIncome, String startDate) {
        this.enabled = enabled;
        this.production = production;
        this.taxType = taxType;
        // Only digits are kept, so "20-12345678-9" becomes "20123456789". problem() then requires
        // exactly 11 digits.
        this.cuit = digits(cuit);
        this.pointOfSale = pointOfSale;
        this.certFile = trim(certFile);
        this.keyFile = trim(keyFile);
        // A null password becomes "" so later code never sees null.
        this.certPassword = certPassword == null ? "" : certPassword;
        // A blank override uses the environment's default endpoint. Production applies only when
        // the environment is exactly "prod"; any other value means test.
        this.wsaaUrl = trim(wsaaUrl).isEmpty()
                ? (production ? DEFAULT_WSAA_PROD : DEFAULT_WSAA_TEST) : trim(wsaaUrl);
        this.wsfeUrl = trim(wsfeUrl).isEmpty()
                ? (production ? DEFAULT_WSFE_PROD : DEFAULT_WSFE_TEST) : trim(wsfeUrl);
        this.businessName = trim(businessName);
        this.address = trim(address);
        this.grossIncome = trim(grossIncome);
        this.startDate = trim(startDate);
    }

    /** Whether the ARCA feature is available in this build. */
    public static boolean editionAvailable() {
        return DuoFeatures.on("arca");
    }

    /** Reads the settings from the same properties the rest of the app uses. */
    public static ArcaSettings from(AppProperties props) {
        int pos;
        try {
            // A blank or non-numeric value gives 0, which problem() reports as "Punto de venta".
            pos = Integer.parseInt(trim(props.getProperty(POINT_OF_SALE)));
        } catch (NumberFormatException e) {
            pos = 0;
        }
        return new ArcaSettings(
                "true".equals(props.getProperty(ENABLED)),
                ENV_PRODUCTION.equals(props.getProperty(ENVIRONMENT)),
                TaxType.of(props.getProperty(TAX_TYPE)),
                props.getProperty(CUIT),
                pos,
                props.getProperty(CERT_FILE),
                props.getProperty(KEY_FILE),
                decryptPassword(props.getProperty(CERT_PASSWORD)),
                props.getProperty(WSAA_URL),
                props.getProperty(WSFE_URL),
                props.getProperty(BUSINESS_NAME),
                props.getProperty(ADDRESS),
                props.getProperty(GROSS_INCOME),
                props.getProperty(START_DATE));
    }

    /** Should the ticketing screen invoice in this till? */
    public static boolean isActive(AppProperties props) {
        // Both the build feature and the setting are required. This check does not build the full
        // settings.
        return editionAvailable() && "true".equals(props.getProperty(ENABLED));
    }

    /** The first missing setting needed to talk to ARCA, or "" if none. */
    public String problem() {
        // Checks run in this order and only the first problem is returned. The key file and
        // password are not checked here.
        if (cuit.length() != 11) {
            return "CUIT";
        }
        if (pointOfSale < 1 || pointOfSale > 99999) {
            return "Punto de venta";
        }
        if (certFile.isEmpty()) {
            return "Certificado";
        }
        return "";
    }

    /** The issuer's VAT condition as printed on the ticket. */
    public String taxConditionText() {
        return taxType == TaxType.MONOTRIBUTO
                ? "Responsable Monotributo" : "IVA Responsable Inscripto";
    }

    // -- Password -------------------------------------------------------------

    /** Stores {@code plain} in a form that is not readable in the database. */
    public static String encryptPassword(String plain) {
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        // The "crypt:" prefix marks an encrypted value so decryptPassword can tell it from a plain
        // one. Null or empty input stays "".
        return "crypt:" + new AltEncrypter("cypherkeyarca").encrypt(plain);
    }

    /** The inverse of {@link #encryptPassword}. Values without the prefix are returned as they are. */
    public static String decryptPassword(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        // A value without the prefix is treated as plain text and returned unchanged.
        if (!stored.startsWith("crypt:")) {
            return stored;
        }
        return new AltEncrypter("cypherkeyarca").decrypt(stored.substring("crypt:".length()));
    }

    static String digits(String s) {
        // Every non-digit character is removed. Null gives "".
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
