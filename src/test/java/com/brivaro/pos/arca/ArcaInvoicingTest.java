/*
 * Runs ARCA electronic invoicing end to end. One-time setup builds a fresh database with every tax
 * at 21 %, makes certificates with a shell script, starts the ArcaStub HTTPS service through
 * StandIn, and turns the ARCA edition on before loading features for a small AppView. Each test
 * writes its own settings file with settings(), builds a ticket with sale(), and runs
 * ArcaInvoicing.beforeSave through start(). start() returns a future, so the test thread stays
 * free to answer the cashier's dialogs. Tests check the arca.* ticket properties, the saved
 * ticket, the receipt and its QR, or the value ArcaService.test reports.
 */
package com.brivaro.pos.arca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.StandIn;
import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestDb;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.config.JPanelConfigArca;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.forms.AppSchema;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.AppUserView;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.printer.DeviceTicket;
import com.brivaro.pos.sales.TaxesLogic;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ticket.UserInfo;
import com.brivaro.pos.ui.DuoRefundDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Electronic invoices against the ARCA stand-in (stubs/ArcaStub.java, started by {@link StandIn}
 * with test certificates from stubs/arca-certs.sh): the sale's save step
 * {@link ArcaInvoicing#beforeSave} as the sales screen runs it, then the ticket saved and its
 * receipt made.
 */
class ArcaInvoicingTest {

    /**
     * Both go to the certificate script. PASSWORD is also stored, encrypted, in every settings
     * file, and CUIT must come back as the cuit inside the QR data.
     */
    private static final String CUIT = "20123456786";
    private static final String PASSWORD = "test-pass";

    /**
     * Static, so it is shared by all tests: it holds the certificates, the per-test settings
     * files, the redirected user.home and the till's own properties file.
     */
    @TempDir
    static Path dir;

    private static StandIn standIn;
    private static String base;
    private static Connection cnn;
    private static Session session;
    /**
     * One AppView for all tests; the refund test swaps its props field and puts it back.
     */
    private static View app;
    /**
     * Values before setup, put back by stop(); a null edition means the property was unset, so
     * stop() clears it instead of setting it.
     */
    private static String realHome;
    private static String realEdition;

    @BeforeAll
    static void start() throws Exception {
        cnn = TestDb.fresh();
        AppSchema.create(cnn);
        try (Statement st = cnn.createStatement()) {
            // Every tax becomes 21 %, the rate behind the expected totals, such as 242.00 for 2 x
            // 100 and -121.0 for the refund of 100.
            st.execute("UPDATE taxes SET RATE = 0.21");
        }
        session = new Session(TestDb.url(), TestDb.user(), TestDb.password());
        realHome = System.getProperty("user.home");
        // Pointed at the temporary folder, so code that builds paths from user.home writes there
        // during these tests.
        System.setProperty("user.home", dir.toString());

        // The shop's certificates (openssl), made now; the stand-in over https, trusted by this JVM.
        run("bash", "stubs/arca-certs.sh", dir.resolve("certs").toString(), CUIT, PASSWORD);
        // The Bouncy Castle CMS and provider classes are given to StandIn, and the ArcaStub
        // service is started with them.
        standIn = new StandIn(dir).libraries(CMSSignedData.class, BouncyCastleProvider.class, ContentInfo.class);
        // The CA file lets the service's HTTPS certificate be checked. The returned base address
        // is later joined with the WSAA and WSFE paths in settings().
        base = standIn.start("ArcaStub", dir.resolve("certs/ca.pem").toString(), dir.toString());

        // The ARCA edition.
        realEdition = System.getProperty("duopos.edition.arca");
        // Set before DuoFeatures.load(app), and stop() calls load again once the property is
        // restored, so both loads see the value meant for them.
        System.setProperty("duopos.edition.arca", "true");
        app = new View();
        DuoFeatures.load(app);
    }

    @AfterAll
    static void stop() throws Exception {
        // Every resource is checked for null because JUnit still runs this method when setup fails
        // part way.
        if (standIn != null) {
            standIn.stop();
        }
        if (realEdition == null) {
            System.clearProperty("duopos.edition.arca");
        } else {
            System.setProperty("duopos.edition.arca", realEdition);
        }
        if (app != null) {
            DuoFeatures.load(app);
        }
        System.setProperty("user.home", realHome);
        if (session != null) {
            session.close();
        }
        if (cnn != null) {
            cnn.close();
        }
    }

    /**
     * Switches ARCA on through the settings page itself, then invoices two sales in a row. It
     * checks the letter, the consecutive numbers, the total, the CAE and due-date formats, that
     * the CAE survives a save and reload, and that the receipt prints the invoice with a QR that
     * decodes to the stored link.
     */
    @Test
    void saleWithArcaOnGetsCaeNumberAndQrOnReceipt() throws Exception {
        // ARCA switched on the settings page, with the stand-in's addresses.
        AppConfig config = settings("sale", CUIT, dir.resolve("certs/shop.p12").toString(), base);
        JPanelConfigArca page = TestUi.onEdt(JPanelConfigArca::new);
        // Loading, clicking and saving happen on the event thread. The first JCheckBox on the page
        // is the enable switch, and it starts unticked because settings() writes no ENABLED value.
        TestUi.onEdt(() -> {
            page.loadProperties(config);
            JCheckBox enabled = TestUi.all(page, JCheckBox.class).get(0);
            assertFalse(enabled.isSelected());
            enabled.doClick();
            page.saveProperties(config);
            return null;
        });
        assertEquals("true", config.getProperty(ArcaSettings.ENABLED));

        TicketInfo first = sale(2, 100.0);
        assertTrue(beforeSave(config, first));
        TicketInfo second = sale(1, 50.0);
        assertTrue(beforeSave(config, second));

        // 2 x 100 + 21 % VAT: invoice B to a final consumer, numbers 1 and 2 of point of sale 1.
        assertEquals("B", first.getProperty("arca.letter"));
        assertEquals("0001-00000001", first.getProperty("arca.number"));
        assertEquals("0001-00000002", second.getProperty("arca.number"));
        // 2 x 100.0 = 200.00, plus 21 % of VAT (42.00), gives the 242.00 total.
        assertEquals("242.00", first.getProperty("arca.total"));
        String cae = first.getProperty(ArcaInvoicing.CAE);
        // The CAE must be exactly 14 digits, and the due date dd/MM/yyyy text.
        assertTrue(cae.matches("\\d{14}"), cae);
        assertTrue(first.getProperty("arca.caedue").matches("\\d\\d/\\d\\d/\\d{4}"));

        // Saving and reloading shows the CAE is stored with the ticket in the database, not only
        // held on the object in memory.
        dlSales().saveTicket(first, app.getInventoryLocation());
        TicketInfo saved = dlSales().loadTicket(TicketInfo.RECEIPT_NORMAL, first.getTicketId());
        assertEquals(cae, saved.getProperty(ArcaInvoicing.CAE));

        // The receipt prints the CAE and the QR, which reads back as ARCA's link for this invoice.
        Method receipt = Class.forName("com.brivaro.pos.sales.DuoReceiptPreview")
                .getDeclaredMethod("receiptXml", AppView.class, TicketInfo.class);
        // receiptXml is reached by reflection with setAccessible, and called statically with the
        // app and the reloaded ticket.
        receipt.setAccessible(true);
        String xml = (String) receipt.invoke(null, app, saved);
        for (String printed : new String[] {cae, AppLocal.getIntString("receipt.invoice") + " B", "0001-00000001",
                saved.getProperty("arca.caedue")}) {
            assertTrue(xml.contains(printed), xml);
        }
        // The QR is the first base64 image element in the XML. readQr decodes its image and reads
        // its text.
        Matcher png = Pattern.compile("<image base64=\"true\">([^<]+)</image>").matcher(xml);
        assertTrue(png.find(), xml);
        String link = readQr(png.group(1).trim());
        assertEquals(saved.getProperty("arca.qrlink"), link);
        // The link carries base64 JSON after ?p=, and the +3 skips those three characters. Its
        // codAut, nroCmp and cuit must equal the CAE, invoice 1 and the shop's CUIT.
        JsonObject qr = JsonParser.parseString(new String(Base64.getDecoder().decode(
                link.substring(link.indexOf("?p=") + 3)), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(Long.parseLong(cae), qr.get("codAut").getAsLong());
        assertEquals(1, qr.get("nroCmp").getAsInt());
        assertEquals(Long.parseLong(CUIT), qr.get("cuit").getAsLong());
    }

    /**
     * Refunds a saved sale from the refund dialog with ARCA on. The cashier gets the arcarefund
     * notice, the refund of -121.0 (100 plus 21 %, negated) is saved without a CAE, and
     * ArcaService.test reports the same value before and after, so no invoice was authorized.
     */
    @Test
    void refundIsNotSentToArcaAndTheCashierIsTold() throws Exception {
        AppConfig config = settings("refund", CUIT, dir.resolve("certs/shop.p12").toString(), base);
        config.setProperty(ArcaSettings.ENABLED, "true");
        long before = ArcaService.test(ArcaSettings.from(config));
        TicketInfo sale = sale(1, 100.0);
        dlSales().saveTicket(sale, app.getInventoryLocation());

        // The sale brought back from the refund dialog, on a till with ARCA on.
        AppConfig till = app.props;
        // The dialog gets the ARCA-on settings through app, and finally restores the till's own
        // props even if a dialog step fails.
        app.props = config;
        try {
            CompletableFuture<Boolean> going = new CompletableFuture<>();
            // Opened with invokeLater so the test thread can press the dialog's buttons; the
            // dialog's boolean result arrives through the future.
            SwingUtilities.invokeLater(() -> going.complete(DuoRefundDialog.open(null, app, sale.getTicketId())));
            String save = AppLocal.getIntString("ui.refund.save");
            TestApp.press(TestUi.dialog(save), save);
            JDialog told = TestUi.dialog(TestUi.piece(AppLocal.getIntString("message.arcarefund")));
            TestUi.click(told, TestUi.ok());
            String done = AppLocal.getIntString("ui.refund.done");
            // Only the text after the last '}' of the done message is matched, past any {n}
            // placeholder; the cashier answers No.
            TestUi.click(TestUi.dialog(done.substring(done.lastIndexOf('}') + 1)),
                    UIManager.getString("OptionPane.noButtonText"));
            assertTrue(going.get(30, TimeUnit.SECONDS));
        } finally {
            app.props = till;
        }

        // The refund is the ticket with TICKETTYPE 1. Its number is read by SQL because the dialog
        // gives back only a boolean.
        TicketInfo refund = dlSales().loadTicket(TicketInfo.RECEIPT_REFUND,
                ((Number) TestApp.sql("SELECT TICKETID FROM tickets WHERE TICKETTYPE = 1").get(0)[0]).intValue());
        assertEquals(-121.0, refund.getTotal(), 0.005);
        assertNull(refund.getProperty(ArcaInvoicing.CAE));
        assertEquals(before, ArcaService.test(ArcaSettings.from(config)));
    }

    /**
     * A certificate from another CUIT makes the login fail. WSAA's error text must appear in the
     * failure dialog, Cancel makes beforeSave return false, and the ticket gets no CAE.
     */
    @Test
    void certificateNotFromArcaIsRefused() throws Exception {
        // Another shop's self-made certificate: the login is refused and the sale stopped.
        AppConfig config = settings("wrong", "20999999995", dir.resolve("certs/other.p12").toString(), base);
        config.setProperty(ArcaSettings.ENABLED, "true");
        TicketInfo sale = sale(1, 10.0);
        CompletableFuture<Boolean> going = start(config, sale);
        String fault = "WSAA: Certificado no emitido por AC de confianza";
        JDialog failed = TestUi.dialog(TestUi.piece(AppLocal.getIntString("message.arcafail")));
        assertTrue(TestUi.text(failed).contains(fault), TestUi.text(failed));
        TestUi.click(failed, AppLocal.getIntString("button.cancel"));
        assertFalse(going.get(30, TimeUnit.SECONDS));
        assertNull(sale.getProperty(ArcaInvoicing.CAE));
    }

    /**
     * A ServerSocket on port 0 is opened and closed to obtain a local port with nothing listening,
     * so each attempt to reach ARCA fails. Retry must ask again, and Cancel then stops the sale.
     */
    @Test
    void serviceDownOffersRetryAndCancelStopsTheSale() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        AppConfig config = settings("down", CUIT, dir.resolve("certs/shop.p12").toString(),
                "https://localhost:" + closed);
        config.setProperty(ArcaSettings.ENABLED, "true");
        TicketInfo sale = sale(1, 10.0);
        CompletableFuture<Boolean> going = start(config, sale);
        String piece = TestUi.piece(AppLocal.getIntString("message.arcafail"));
        JDialog failed = TestUi.dialog(piece);
        assertTrue(TestUi.text(failed).contains("Cannot reach ARCA"), TestUi.text(failed));
        TestUi.click(failed, AppLocal.getIntString("button.arcaretry"));
        // Retrying asks ARCA again; still down, the same choice comes back.
        failed = TestUi.dialog(piece);
        TestUi.click(failed, AppLocal.getIntString("button.cancel"));
        assertFalse(going.get(30, TimeUnit.SECONDS));
        assertNull(sale.getProperty(ArcaInvoicing.CAE));
    }

    /**
     * After ARCA authorizes, a failure to make the QR picture must not undo the sale. The cashier
     * is warned, beforeSave returns true, the counter moves by exactly one, and the ticket keeps
     * its number and CAE with an empty arca.qr.
     */
    @Test
    void invoiceAuthorizedWithoutItsQrIsKeptAndNotIssuedAgain() throws Exception {
        AppConfig config = settings("noqr", CUIT, dir.resolve("certs/shop.p12").toString(), base);
        config.setProperty(ArcaSettings.ENABLED, "true");
        // Point of sale 2 keeps this test's count apart from the point-of-sale-1 tests, so before
        // + 1 holds whatever order the tests run in.
        config.setProperty(ArcaSettings.POINT_OF_SALE, "2");
        long before = ArcaService.test(ArcaSettings.from(config));
        TicketInfo sale = sale(1, 10.0);
        // The QR's picture can't be written once ARCA has authorized: ImageIO's cache folder is gone.
        Path cache = Files.createDirectories(dir.resolve("imageio"));
        // ImageIO's cache is pointed at a folder that is then deleted, so writing the picture
        // fails; finally resets it to null.
        ImageIO.setCacheDirectory(cache.toFile());
        Files.delete(cache);
        try {
            CompletableFuture<Boolean> going = start(config, sale);
            TestUi.click(TestUi.dialog("but its QR code could not be made"), TestUi.ok());
            assertTrue(going.get(30, TimeUnit.SECONDS));
        } finally {
            ImageIO.setCacheDirectory(null);
        }
        assertEquals(before + 1, ArcaService.test(ArcaSettings.from(config)));
        // With before = 5, for example, the expected number is 0002-00000006: point of sale 2,
        // then the invoice number padded to eight digits.
        assertEquals(String.format("0002-%08d", before + 1), sale.getProperty("arca.number"));
        assertTrue(sale.getProperty(ArcaInvoicing.CAE).matches("\\d{14}"));
        assertEquals("", sale.getProperty("arca.qr"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The ARCA settings of a till (not yet switched on), as the settings page keeps them. */
    private static AppConfig settings(String name, String cuit, String cert, String url) {
        // One properties file per test name, so tests never share settings. The key file is left
        // empty and the certificate password is stored through encryptPassword, as the page keeps
        // it.
        AppConfig c = new AppConfig(dir.resolve(name + ".properties").toFile());
        c.setProperty(ArcaSettings.ENVIRONMENT, ArcaSettings.ENV_TEST);
        c.setProperty(ArcaSettings.TAX_TYPE, ArcaSettings.TaxType.RESPONSABLE_INSCRIPTO.code);
        c.setProperty(ArcaSettings.CUIT, cuit);
        c.setProperty(ArcaSettings.POINT_OF_SALE, "1");
        c.setProperty(ArcaSettings.CERT_FILE, cert);
        c.setProperty(ArcaSettings.KEY_FILE, "");
        c.setProperty(ArcaSettings.CERT_PASSWORD, ArcaSettings.encryptPassword(PASSWORD));
        // Both addresses hang off one base, so the service-down test can point both at the closed
        // port.
        c.setProperty(ArcaSettings.WSAA_URL, url + "/ws/services/LoginCms");
        c.setProperty(ArcaSettings.WSFE_URL, url + "/wsfev1/service.asmx");
        c.setProperty(ArcaSettings.BUSINESS_NAME, "Almacén Test");
        return c;
    }

    /** A sale of {@code units} of one item at {@code price} before tax, its taxes worked out. */
    private static TicketInfo sale(double units, double price) throws Exception {
        // Taxes come from the database, all 21 % after setup. The line uses tax category 000, and
        // calculateTaxes fills the ticket's tax totals.
        TaxesLogic taxes = new TaxesLogic(dlSales().getTaxList().list());
        TicketInfo t = new TicketInfo();
        t.setUser(new UserInfo("0", "Administrator"));
        t.setActiveCash("test-cash");
        t.setDate(new Date());
        t.addLine(new TicketLineInfo("Yerba", "000", null, units, price, taxes.getTaxInfo("000")));
        taxes.calculateTaxes(t);
        return t;
    }

    /** Runs the save step as the sales screen does; it may wait on the cashier's dialogs. */
    private static CompletableFuture<Boolean> start(AppProperties props, TicketInfo t) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The future completes with beforeSave's result, or exceptionally when the call fails, so
        // an error shows at get() instead of leaving the test waiting.
        TestUi.start(() -> result.complete(ArcaInvoicing.beforeSave(null, props, t)))
                .exceptionally(e -> {
                    result.completeExceptionally(e);
                    return null;
                });
        return result;
    }

    private static boolean beforeSave(AppProperties props, TicketInfo t) throws Exception {
        // Used where no dialog is expected; if one blocks the call, get gives up after 60 seconds
        // with a TimeoutException.
        return start(props, t).get(60, TimeUnit.SECONDS);
    }

    private static String readQr(String base64) throws Exception {
        // The MIME decoder also accepts line breaks inside the base64 text, which the basic
        // decoder rejects.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        // Pixels are copied out as ARGB ints for RGBLuminanceSource. HybridBinarizer turns them
        // into the black-and-white grid that QRCodeReader decodes.
        int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels)))).getText();
    }

    private static DataLogicSales dlSales() {
        // getBean keeps one instance per name, so every call returns the same DataLogicSales.
        return (DataLogicSales) app.getBean(DataLogicSales.class.getName());
    }

    private static void run(String... command) throws Exception {
        // Error output is merged and read to the end before waitFor, so the script can't stall on
        // a full pipe, and its output is shown if it exits with a code other than 0.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), () -> String.join(" ", command) + "\n" + out);
    }

    /** The program as the ARCA code and the receipt see it: the test database and its beans. */
    private static final class View implements AppView {
        private final Map<String, Object> beans = new HashMap<>();
        /**
         * Not final: the refund test swaps it.
         */
        private AppConfig props = new AppConfig(dir.resolve("till.properties").toFile());

        @Override
        public AppProperties getProperties() {
            return props;
        }

        @Override
        public AppUserView getAppUserView() {
            return new AppUserView() {
                @Override
                public AppUser getUser() {
                    try {
                        // The user is the first visible person in the database, looked up on each
                        // call; a failure is rethrown unchecked.
                        return ((DataLogicSystem) getBean(DataLogicSystem.class.getName())).listPeopleVisible().get(0);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public void showTask(String className) {
                    throw new UnsupportedOperationException(className);
                }
            };
        }

        @Override
        public synchronized Object getBean(String className) {
            // Synchronized, so callers on other threads, such as the dialogs' code, get the same
            // beans. Any name other than DataLogicSales gets a DataLogicSystem, each made once
            // with the shared session.
            return beans.computeIfAbsent(className, n -> {
                if (n.equals(DataLogicSales.class.getName())) {
                    DataLogicSales d = new DataLogicSales();
                    d.init(session);
                    return d;
                }
                DataLogicSystem d = new DataLogicSystem();
                d.init(session);
                return d;
            });
        }

        @Override
        public String getInventoryLocation() {
            // Location 0 is passed to saveTicket, and the cash index matches the test-cash set on
            // tickets from sale().
            return "0";
        }

        @Override
        public String getActiveCashIndex() {
            return "test-cash";
        }

        @Override
        public Session getSession() {
            return session;
        }

        @Override
        public int getActiveCashSequence() {
            return 1;
        }

        @Override
        public Date getActiveCashDateStart() {
            return new Date();
        }

        @Override
        public Date getActiveCashDateEnd() {
            return null;
        }

        /**
         * Ignored, so the active-cash values above never change.
         */
        @Override
        public void setActiveCash(String money, int sequence, Date start, Date end) {
        }

        @Override
        public DeviceTicket getDeviceTicket() {
            return null;
        }
    }
}
