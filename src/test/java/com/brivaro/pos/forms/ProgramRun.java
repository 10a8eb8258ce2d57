/*
 * Builds one full run of the program for a UI test. The constructor points user.home at the test
 * folder and the licence server at a port where nothing listens, and resets the services' static
 * state. start then empties the database, writes the settings and shows the root window on the
 * event thread. The usual order is constructor, start, closeLicenceNotice, logIn, and finally
 * close. close disposes the window, closes the session and restores user.home, so it must run even
 * when a test fails.
 */
package com.brivaro.pos.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestDb;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.notice.NoticeService;
import com.brivaro.pos.update.UpdateService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import javax.swing.JDialog;

/**
 * The program as its start runs it, for a test: a temporary home folder, a fresh test database,
 * the licence server pointed at the refusing stand-in, the root window shown by
 * {@link StartPOS#start()} and the user "Administrator" (no PIN) logged in.
 */
public final class ProgramRun implements AutoCloseable {

    public final Path home;
    public StartPOS app;
    /**
     * The user.home value from before the test, put back by close.
     */
    private final String realHome;

    /**
     * Sets the home folder and the licence server; the services keep "started" in static fields,
     * so they are cleared here as a new process would have them.
     */
    public ProgramRun(Path home) throws Exception {
        this.home = home;
        realHome = System.getProperty("user.home");
        // From here on the program's home folder is the test's temporary folder.
        System.setProperty("user.home", home.toString());
        // The licence stand-in: a port on this machine where nothing answers, so every call to
        // the licence server (check, hello, feedback) is refused.
        System.setProperty(LicenseStatus.SERVER_PROPERTY, "localhost:" + freePort());
        // Each of these classes keeps its scheduler in a static field. A running one is stopped
        // with shutdownNow and the field set to null, so the field is as a new process would have
        // it rather than left over from an earlier test.
        for (Class<?> service : new Class<?>[] {NoticeService.class, UpdateService.class, ServerLink.class}) {
            Field f = service.getDeclaredField("scheduler");
            f.setAccessible(true);
            if (f.get(null) != null) {
                ((ExecutorService) f.get(null)).shutdownNow();
            }
            f.set(null, null);
        }
        // askedAbout is static too and is reset to null for the same reason.
        Field asked = UpdateService.class.getDeclaredField("askedAbout");
        asked.setAccessible(true);
        asked.set(null, null);
    }

    /** A port nothing listens on. */
    public static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port; the socket closes at the end of the try, so
        // nothing is listening on the returned port and a connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Makes the root window on the test database and starts it; settings are key, value pairs. */
    public ProgramRun start(String... settings) throws Exception {
        // Dropped and made again empty: the program creates its tables.
        TestDb.fresh().close();
        AppConfig config = TestApp.config(home.resolve("pos.properties").toFile());
        config.setProperty("db.options", "");
        config.setProperty("machine.hostname", "till-1");
        // Settings are read in pairs; the i + 1 < length test drops a trailing key with no value,
        // so ("a", "1", "b") sets only a=1.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        // Both the constructor and start run on the event thread, since they create and show Swing
        // components.
        app = TestUi.onEdt(() -> new StartPOS(config));
        TestUi.onEdt(() -> {
            app.start();
            return null;
        });
        return this;
    }

    /**
     * Waits for the licence notice the refused check brings up, closes it, and returns its texts.
     */
    public String closeLicenceNotice() {
        JDialog notice = TestUi.dialog(AppLocal.getIntString("license.unknown.title"));
        // The text is read before Close is pressed, while the dialog still exists.
        String text = TestUi.onEdt(() -> TestUi.text(notice));
        TestUi.click(notice, AppLocal.getIntString("button.close"));
        return text;
    }

    /** Logs in the first user, "Administrator", who has no PIN. */
    public void logIn() {
        assertTrue(TestUi.onEdt(() -> {
            DataLogicSystem dls = (DataLogicSystem) app.getBean(DataLogicSystem.class.getName());
            // True only if the login is accepted with an empty PIN; index 0 takes the first
            // visible person, the administrator on a fresh database.
            return app.logIn(dls.listPeopleVisible().get(0), "");
        }));
    }

    @Override
    public void close() {
        if (app != null) {
            TestUi.onEdt(() -> {
                app.dispose();
                return null;
            });
            app.getSession().close();
        }
        // Outside the null check, so user.home is restored even when start never made a window.
        System.setProperty("user.home", realHome);
    }
}
