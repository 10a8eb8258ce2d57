/*
 * Sets up two tills on the local MariaDB and runs the steps in a fixed order, with static state
 * carried from one test to the next. The first test provisions the shared database as the main
 * till and captures the code it shows. The second uses that code to set up a sub till and checks
 * that the sub sees the main till's open cash session. The third feeds the settings page a
 * mistyped copy of the code and then the real one. Before all tests, root gets a password
 * alongside its socket login; after all tests, the shared database is dropped and root's original
 * login record is written back.
 */
package com.brivaro.pos.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.config.JPanelConfigShare;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppSchema;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.DataLogicSystem;

/**
 * Two tills on the MariaDB of this machine: the main till sets up the shared database and shows
 * its code, a sub till started with that code works on the same database, and the settings page
 * refuses a mistyped code. The main till asks for the server's root password; root here logs in
 * through the socket only, so it gets a password beside the socket for this test, and its login is
 * put back afterwards.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShareTillsTest {

    /**
     * Shared across the ordered tests: main and code are set by the first test and read by the
     * second and third.
     */
    private static Properties saved;
    private static Path home;
    private static String rootLogin;
    private static String rootPassword;
    private static AppConfig main;
    private static String code;

    @BeforeAll
    static void rootPassword() throws Exception {
        saved = (Properties) System.getProperties().clone();
        home = Files.createTempDirectory("share-tills");
        System.setProperty("user.home", home.toString());
        // The row holds root's login settings. A value starting with '{' means root was reached
        // through the socket and a row came back, and it is saved for putBack.
        rootLogin = asRoot("SELECT priv FROM mysql.global_priv WHERE user = 'root' AND host = 'localhost'");
        assumeTrue(rootLogin != null && rootLogin.startsWith("{"),
                "needs the local MariaDB's root through its socket (run as the system's root)");
        rootPassword = ShareDatabase.newPassword(20);
        // OR unix_socket keeps the socket login working while the password also allows TCP logins
        // from JDBC.
        asRoot("ALTER USER 'root'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('"
                + rootPassword + "') OR unix_socket");
        // Removes a shared database left over from an earlier run, so provisioning starts from
        // nothing.
        dropShared();
    }

    @AfterAll
    static void putBack() throws Exception {
        // Only runs when the setup got as far as giving root a password. Otherwise the assumption
        // skipped everything and there is nothing to undo.
        if (rootPassword != null) {
            dropShared();
            // Root logs in with the test password over TCP, writes the saved login record back,
            // and flushes privileges so the server applies it at once.
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", rootPassword);
                    PreparedStatement st = c.prepareStatement(
                            "UPDATE mysql.global_priv SET priv = ? WHERE user = 'root' AND host = 'localhost'");
                    Statement flush = c.createStatement()) {
                st.setString(1, rootLogin);
                st.executeUpdate();
                flush.execute("FLUSH PRIVILEGES");
            }
        }
        System.setProperties(saved);
    }

    @Test
    @Order(1)
    void mainTillProvisionsTheSharedDatabaseAndShowsItsCode() throws Exception {
        System.setProperty("duopos.multi", "main");
        main = new AppConfig(home.resolve("main").resolve(AppConfig.FILE_NAME).toFile());
        // Run on another thread, because setup blocks on its dialogs, which the test answers
        // below.
        var setup = TestUi.start(() -> ShareSetup.runIfNeeded(main));
        if (ShareSetup.lanAddresses().size() != 1) {
            // No LAN address: a note, then 127.0.0.1. Several: a list, OK takes the first.
            TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString(ShareSetup.lanAddresses().isEmpty()
                    ? "share.main.noip" : "share.main.pickip"))), TestUi.ok());
        }
        JDialog root = TestUi.dialog(TestUi.piece(AppLocal.getIntString("share.main.ask.root")));
        TestUi.type(root, JPasswordField.class, 0, rootPassword);
        TestUi.click(root, TestUi.ok());
        // The dialog showing the code is found by that piece of its text.
        JDialog shown = TestUi.dialog("DUO1.");
        code = TestUi.onEdt(() -> TestUi.all(shown, JTextArea.class).get(0).getText());
        TestUi.click(shown, TestUi.ok());
        setup.get(60, TimeUnit.SECONDS);

        // The code is kept both in the till's settings and in a text file under the home folder.
        assertEquals(code, main.getProperty(ShareSetup.CODE));
        assertEquals(code, Files.readString(home.resolve("DuoPOS-share-code.txt"), StandardCharsets.UTF_8).trim());
        ShareCode c = ShareCode.decode(code);
        assertEquals(ShareDatabase.SCHEMA, c.schema);
        // A null error means the user and password inside the code can connect to the schema.
        assertNull(ShareDatabase.connectError("127.0.0.1", ShareDatabase.PORT, c.schema, c.user, c.password));
        // The next start finds the role set up and asks nothing.
        TestUi.start(() -> ShareSetup.runIfNeeded(new AppConfig(main.getConfigFile()))).get(20, TimeUnit.SECONDS);
    }

    @Test
    @Order(2)
    void subTillStartedWithTheCodeSeesTheMainTillsRows() throws Exception {
        ShareCode c = ShareCode.decode(code);
        // Skips the rest when the LAN address inside the code cannot be reached.
        assumeTrue(ShareDatabase.portOpen(c.host, c.port, 2000),
                "the MariaDB here does not listen on " + c.host + ", the LAN address in the code");
        // The main till at its start: the tables, then its open cash session.
        Session mainDb = AppViewConnection.createSession(main);
        // The schema is created and a cash session opened as the main till, so the sub till has a
        // row to find.
        AppSchema.create(mainDb.getConnection());
        DataLogicSystem mainData = new DataLogicSystem();
        mainData.init(mainDb);
        Object[] cash = mainData.openCash("main-till");
        mainDb.close();

        System.setProperty("duopos.multi", "sub");
        AppConfig sub = new AppConfig(home.resolve("sub").resolve(AppConfig.FILE_NAME).toFile());
        var setup = TestUi.start(() -> ShareSetup.runIfNeeded(sub));
        JDialog ask = TestUi.dialog(TestUi.piece(AppLocal.getIntString("share.sub.ask")));
        TestUi.type(ask, JTextArea.class, 0, code);
        TestUi.click(ask, TestUi.ok());
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("share.sub.ok"))), TestUi.ok());
        // Setup must finish within 60 seconds once the code is accepted.
        setup.get(60, TimeUnit.SECONDS);
        // The database answers, so the wait at the start lets it through at once.
        TestUi.start(() -> ShareWait.waitForDatabase(sub, "sub")).get(30, TimeUnit.SECONDS);

        Session subDb = AppViewConnection.createSession(new AppConfig(sub.getConfigFile()));
        DataLogicSystem subData = new DataLogicSystem();
        subData.init(subDb);
        // The sub till finds the same active cash session that the main till opened.
        assertEquals(cash[0], subData.findActiveCash("main-till")[0]);
        subDb.close();
        // Setup as a sub till leaves mobile access turned off.
        assertEquals("false", sub.getProperty("mobile.enabled"));
        assertEquals(AppLocal.getIntString("share.role.sub"), ShareBadge.create(sub).getText());
    }

    @Test
    @Order(3)
    void settingsPageRefusesAMistypedCodeAndKeepsATestedOne() throws Exception {
        System.setProperty("duopos.multi", "sub");
        AppConfig other = new AppConfig(home.resolve("other").resolve(AppConfig.FILE_NAME).toFile());
        // The settings page is built and shown on the event thread, as Swing requires.
        JFrame window = TestUi.onEdt(() -> {
            JFrame f = new JFrame();
            JPanelConfigShare page = new JPanelConfigShare();
            page.loadProperties(other);
            f.add(page);
            f.pack();
            f.setVisible(true);
            return f;
        });
        JPanelConfigShare page = TestUi.all(window, JPanelConfigShare.class).get(0);
        String apply = AppLocal.getIntString("share.cfg.apply");

        // Index 10 is changed to 'x', or to 'y' if it already is 'x', so the typed code always
        // differs from the real one.
        char wrong = code.charAt(10) == 'x' ? 'y' : 'x';
        TestUi.type(page, JTextArea.class, 0, code.substring(0, 10) + wrong + code.substring(11));
        TestUi.click(page, apply);
        assertTrue(TestUi.text(page).contains(TestUi.piece(AppLocal.getIntString("share.sub.badcode"))));
        // A refused code leaves the page unchanged, so saving would write nothing.
        assertFalse(page.hasChanged());

        ShareCode c = ShareCode.decode(code);
        assumeTrue(ShareDatabase.portOpen(c.host, c.port, 2000),
                "the MariaDB here does not listen on " + c.host + ", the LAN address in the code");
        TestUi.type(page, JTextArea.class, 0, code);
        TestUi.click(page, apply);
        // Polls up to 100 × 100 ms, about 10 seconds, while the page tests the code against the
        // database.
        for (int i = 0; i < 100 && !page.hasChanged(); i++) {
            TestUi.pause(100);
        }
        assertTrue(page.hasChanged(), TestUi.text(page));
        TestUi.onEdt(() -> {
            page.saveProperties(other);
            window.dispose();
            return null;
        });
        assertEquals("sub", other.getProperty(ShareSetup.ROLE));
        // The sub's database URL is the same as the main till's.
        assertEquals(main.getProperty("db.URL"), other.getProperty("db.URL"));
    }

    /** Runs one statement as the server's root through its socket; the first value, or null when refused. */
    private static String asRoot(String sql) throws IOException, InterruptedException {
        // -N drops column names, -B prints tab-separated batch output and -r leaves values
        // unescaped, so the output is just the value. Errors are merged into the same stream.
        Process p = new ProcessBuilder("mariadb", "-u", "root", "-N", "-B", "-r", "-e", sql)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The output is read in full before waiting on the exit code. A non-zero exit means
        // refusal and gives null.
        return p.waitFor() == 0 ? out : null;
    }

    /** Drops the shared database and its user, so each run provisions them anew. */
    private static void dropShared() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", rootPassword);
                Statement st = c.createStatement()) {
            // The schema name is quoted in backticks.
            st.execute("DROP DATABASE IF EXISTS `" + ShareDatabase.SCHEMA + "`");
            // The shared user exists once for each allowed host, so each one is dropped.
            for (String host : ShareDatabase.allowedHosts()) {
                st.execute("DROP USER IF EXISTS '" + ShareDatabase.USER + "'@'" + host + "'");
            }
        }
    }
}
