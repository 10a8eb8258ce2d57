/*
 * Runs the program in a temporary home folder against an update server started by UpdateStandIn,
 * then checks through the UI what the update check does after login. setUp starts that server and
 * puts its address in the system property UpdateChecker.SERVER_PROPERTY before ProgramRun is
 * built. tearDown closes the program, stops the server and clears the property. One test lists a
 * newer version and follows the download-only path to the saved installer. The other lists the
 * running version and checks that neither an offer dialog nor a download folder appears.
 */
package com.brivaro.pos.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.ProgramRun;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update check as the program runs it after login (first check 45 s later), against the
 * update server's stand-in. Installing is Windows-only, so on this machine the offer is
 * "download only".
 */
class UpdateServiceTest {

    @TempDir
    Path home;

    private UpdateStandIn standIn;
    private ProgramRun run;

    @BeforeEach
    void setUp() throws Exception {
        standIn = UpdateStandIn.start();
        // The value is host:port only. It is cleared in tearDown so that later tests in the same
        // JVM do not inherit this server.
        System.setProperty(UpdateChecker.SERVER_PROPERTY, standIn.address);
        run = new ProgramRun(home);
    }

    @AfterEach
    void tearDown() {
        run.close();
        standIn.stop();
        System.clearProperty(UpdateChecker.SERVER_PROPERTY);
    }

    @Test
    void newerVersionIsOfferedAndDownloaded() throws Exception {
        // The fixed seed gives the same 700,000 bytes on every run, and assertArrayEquals later
        // compares them byte for byte with the saved file.
        byte[] installer = new byte[700_000];
        new Random(11).nextBytes(installer);
        // The listing is version 2.11 for edition "korea". The dialog text expected below shows
        // the running program as 2.10, so this version counts as newer.
        standIn.offer("korea", "2.11", "DuoPOS-2.11.0.msi", installer, "Faster receipts");
        run.start("notice.check", "false");
        run.closeLicenceNotice();
        run.logIn();

        // The pause covers most of the 45 s that pass between login and the first check.
        TestUi.pause(40_000);
        // The offer is found by its text, the current version and the offered version joined by an
        // arrow.
        JDialog offer = TestUi.dialog("2.10   →   2.11");
        assertTrue(TestUi.onEdt(() -> TestUi.text(offer)).contains("Faster receipts"));
        // Installing is Windows-only, so download-only is the offered action here.
        TestUi.click(offer, AppLocal.getIntString("update.btn.downloadonly"));

        JDialog saved = TestUi.dialog(AppLocal.getIntString("update.saved.title"));
        // The installer is saved under home/DuoPOS-updates with the file name from the listing.
        Path file = home.resolve("DuoPOS-updates").resolve("DuoPOS-2.11.0.msi");
        assertTrue(TestUi.onEdt(() -> TestUi.text(saved)).contains(file.toString()));
        assertArrayEquals(installer, Files.readAllBytes(file));
        // No .part file may be left beside the saved installer once the save is reported.
        assertFalse(Files.exists(home.resolve("DuoPOS-updates").resolve("DuoPOS-2.11.0.msi.part")));
        TestUi.click(saved, AppLocal.getIntString("update.btn.ok"));
    }

    @Test
    void nothingNewerShowsNothing() throws Exception {
        standIn.offer("korea", "2.10", "DuoPOS-2.10.0.msi", new byte[1000], "Same version");
        run.start("notice.check", "false");
        run.closeLicenceNotice();
        // The time is taken before logIn. Only requests from login + 44 s on are counted, which is
        // 1 s of slack before the 45 s check and excludes earlier requests from the dashboard.
        long login = System.currentTimeMillis();
        run.logIn();

        // The check 45 s after login (the dashboard may ask sooner; that one is not counted).
        assertTrue(standIn.awaitRequest("/update/korea.json", login + 44_000, 70_000));
        // The 3 s give the program time to show an offer after the answer, if it were going to.
        TestUi.pause(3_000);
        String title = AppLocal.getIntString("title.updateavailable");
        // Looks on the EDT through every window for a showing JDialog whose title is the
        // update-available title.
        assertFalse(TestUi.onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return true;
                }
            }
            return false;
        }));
        // With nothing newer, no download folder is created.
        assertFalse(Files.exists(home.resolve("DuoPOS-updates")));
    }
}
