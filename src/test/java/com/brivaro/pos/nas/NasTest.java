/*
 * Tests the till's NAS database setup against the local test database server. setUp turns the NAS
 * mode on, makes a fresh test database and parses that server's host and port out of its URL, so
 * the tests can type them in as the user's answers. The three tests cover a first start whose
 * answers are saved and reused, a full program start whose wait screen leads back to the question,
 * and the wait screen holding until a port relay makes the server reachable. Every system property
 * the tests set is undone by restoring a copy taken before each test.
 */
package com.brivaro.pos.nas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestDb;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppViewConnection;
import com.brivaro.pos.forms.LicenseStatus;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.share.PortRelay;

/** A till whose database is on the shop's NAS, played by the MariaDB of this machine. */
class NasTest {

    /**
     * A copy of all system properties from before the test, put back by restore.
     */
    private Properties saved;
    private String host;
    private int port;

    @BeforeEach
    void nasTill() throws Exception {
        // Cloned, because System.getProperties is the live set and later setProperty calls would
        // also change an uncloned reference.
        saved = (Properties) System.getProperties().clone();
        System.setProperty("duopos.nas", "true");
        TestDb.fresh().close();
        // Takes the host and port from the part of the URL shaped //host:port/; e.g. //db1:5000/
        // gives db1 and 5000. find must succeed before group is called, or group throws.
        Matcher m = Pattern.compile("//([^:/]+):(\\d+)/").matcher(TestDb.serverUrl());
        m.find();
        host = m.group(1);
        port = Integer.parseInt(m.group(2));
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void askedOnceThenUsedOnTheNextStart(@TempDir Path dir) throws Exception {
        File file = dir.resolve(AppConfig.FILE_NAME).toFile();
        AppConfig config = new AppConfig(file);
        // The setup runs through TestUi.start, and its result is waited on below, so the test can
        // answer the setup's modal dialogs while it runs.
        var first = TestUi.start(() -> NasSetup.runIfNeeded(config));
        JDialog ask = TestUi.dialog(TestUi.piece(AppLocal.getIntString("nas.ask")));
        // The answers are typed into the dialog's text fields by index in this order: host, port,
        // database name, user, password.
        String[] answers = {host, String.valueOf(port), TestDb.name(), TestDb.user(), TestDb.password()};
        for (int i = 0; i < answers.length; i++) {
            TestUi.type(ask, JTextField.class, i, answers[i]);
        }
        TestUi.click(ask, TestUi.ok());
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("nas.ok"))), TestUi.ok());
        // Waits up to 30 s for the first setup to finish once both dialogs are answered; a timeout
        // fails the test.
        first.get(30, TimeUnit.SECONDS);

        // The next start reads the saved answer: no question, no wait, and the program's session
        // opens the NAS database.
        AppConfig next = new AppConfig(file);
        TestUi.start(() -> {
            NasSetup.runIfNeeded(next);
            NasWait.waitForDatabase(next);
        }).get(20, TimeUnit.SECONDS);
        // The catalog of the session's connection shows that the session reached the database
        // named in the saved answers.
        Session session = AppViewConnection.createSession(next);
        assertEquals(TestDb.name(), session.getConnection().getCatalog());
        session.close();
    }

    @Test
    void changeSettingsOnTheWaitScreenAsksAloneThenStarts(@TempDir Path dir) throws Exception {
        File file = dir.resolve(AppConfig.FILE_NAME).toFile();
        AppConfig config = new AppConfig(file);
        // Notice and update checks are set off for this start.
        config.setProperty("notice.check", "false");
        config.setProperty("update.check", "false");
        // The NAS that was set up is gone: nothing answers on its port.
        NasSetup.apply(config, "127.0.0.1", String.valueOf(PortRelay.freePort()), TestDb.name(),
                TestDb.user(), TestDb.password());
        // The program's start finds its config file through this property.
        System.setProperty(AppConfig.CONFIG_PROPERTY, file.getPath());
        // The licence server is pointed at a free port where nothing is listening.
        System.setProperty(LicenseStatus.SERVER_PROPERTY, "localhost:" + PortRelay.freePort());

        TestUi.start(() -> StartPOS.main(new String[0]));
        String waiting = TestUi.piece(AppLocal.getIntString("nas.wait.title"));
        // Pressing the wait screen's reset button must bring up the NAS question.
        TestApp.press(TestUi.dialog(waiting), AppLocal.getIntString("nas.wait.reset"));
        JDialog ask = TestUi.dialog(TestUi.piece(AppLocal.getIntString("nas.ask")));
        // The question is the only screen: no wait screen over it.
        TestUi.pause(1500);
        assertFalse(TestUi.onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
                && w instanceof JDialog && TestUi.text((JDialog) w).contains(waiting))));

        String[] answers = {host, String.valueOf(port), TestDb.name(), TestDb.user(), TestDb.password()};
        for (int i = 0; i < answers.length; i++) {
            TestUi.type(ask, JTextField.class, i, answers[i]);
        }
        TestUi.click(ask, TestUi.ok());
        TestUi.click(TestUi.dialog(TestUi.piece(AppLocal.getIntString("nas.ok"))), TestUi.ok());
        // The program starts on the NAS it was told, with the question answered for good.
        TestUi.dialog(AppLocal.getIntString("license.unknown.title"));
        StartPOS app = TestUi.onEdt(() -> (StartPOS) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof StartPOS && w.isShowing()).findFirst().orElseThrow());
        // A new AppConfig reads the file again, so this checks what was saved to disk, not what is
        // held in memory.
        assertEquals("true", new AppConfig(file).getProperty(NasSetup.READY));
        TestUi.onEdt(() -> {
            app.dispose();
            return null;
        });
        // The session is closed off the EDT, after the window has been disposed on it.
        app.getSession().close();
    }

    @Test
    void waitsForTheNasAndGoesOnWhenItAnswers(@TempDir Path dir) throws Exception {
        // A free port with nothing on it yet. The config sends the NAS there, and the PortRelay
        // opened later forwards that port to the real server.
        int relay = PortRelay.freePort();
        AppConfig config = new AppConfig(dir.resolve(AppConfig.FILE_NAME).toFile());
        NasSetup.apply(config, "127.0.0.1", String.valueOf(relay), TestDb.name(), TestDb.user(), TestDb.password());

        var start = TestUi.start(() -> NasWait.waitForDatabase(config));
        JDialog screen = TestUi.dialog(TestUi.piece(AppLocal.getIntString("nas.wait.title")));
        // Four seconds with nothing answering on the port must not end the wait.
        TestUi.pause(4000);
        assertFalse(start.isDone(), "went on with no NAS");
        // The relay makes the port answer; try-with-resources closes it only after the wait has
        // ended and the screen has been checked.
        try (PortRelay up = new PortRelay(relay, host, port)) {
            start.get(30, TimeUnit.SECONDS);
            assertFalse(TestUi.onEdt(screen::isShowing));
        }
    }
}
