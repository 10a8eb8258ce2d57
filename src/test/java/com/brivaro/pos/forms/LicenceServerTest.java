/*
 * Runs the program against a licence server address where nothing listens, so every call to it is
 * refused. It checks two outcomes of that refusal. With nothing saved, the licence notice shows
 * this machine's reference, no licence file is written, and the login still follows. Feedback a
 * user writes is stored but stays marked unsent. Each test gets a fresh home folder and database
 * from ProgramRun, with the notice and update checks set to false, and tearDown disposes the
 * window and restores user.home.
 */
package com.brivaro.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivaro.pos.TestUi;
import com.brivaro.pos.ui.DuoFeedbackPanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence server's stand-in is a port on this machine where nothing answers (set by
 * {@link ProgramRun}): the server refuses every call. The licence check stays in force.
 */
class LicenceServerTest {

    @TempDir
    Path home;

    private ProgramRun run;

    @BeforeEach
    void setUp() throws Exception {
        run = new ProgramRun(home);
        // The arguments are key, value pairs written into the program's config before the root
        // window is made.
        run.start("notice.check", "false", "update.check", "false");
    }

    @AfterEach
    void tearDown() {
        // close also puts user.home back, so later tests in the same JVM do not read or write this
        // temporary folder.
        run.close();
    }

    @Test
    void refusedServerWithNothingSavedShowsTheLicenceNotice() {
        // Waits for the notice the refused check brings up, reads its text, then closes it.
        String text = run.closeLicenceNotice();
        assertTrue(text.contains(AppLocal.getIntString("license.unknown.help")), text);
        assertTrue(text.contains(LicenseStatus.displayMac()), text);
        // Nothing is saved from a refused check; the program carries on to the login.
        assertFalse(Files.exists(home.resolve("unicentaopos-license.properties")));
        // The root window is still showing after the notice closes: the refusal does not end the
        // program.
        assertTrue(TestUi.onEdt(() -> run.app.isShowing()));
        run.logIn();
    }

    @Test
    void feedbackStaysUnsent() throws Exception {
        run.closeLicenceNotice();
        run.logIn();
        TestUi.onEdt(() -> {
            // Opens the feedback page directly by its task name, without going through the
            // sidebar.
            run.app.getAppUserView().showTask(DuoFeedbackPanel.class.getName());
            return null;
        });
        // The click runs through TestUi.start so this thread stays free to fill in the dialog it
        // opens; the future completes once that click returns.
        CompletableFuture<Void> sending = TestUi.start(() -> TestUi.click(run.app, AppLocal.getIntString("ui.fb.send")));
        JDialog form = TestUi.dialog(AppLocal.getIntString("ui.fb.sendbtn"));
        TestUi.type(form, JTextField.class, 0, "Receipt printer");
        TestUi.type(form, JTextArea.class, 0, "The logo prints twice.");
        TestUi.click(form, AppLocal.getIntString("ui.fb.sendbtn"));

        // Once the dialog has closed the send runs on its own thread; it is refused, so the
        // entry stays marked unsent.
        sending.get(30, TimeUnit.SECONDS);
        // The send runs on a thread named feedback-sync; joining every such thread, up to 30 s
        // each, makes sure the refused attempt is over before the table is read.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("feedback-sync".equals(t.getName())) {
                t.join(30_000);
            }
        }
        Connection c = run.app.getSession().getConnection();
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT TITLE, SENT FROM duo_feedback")) {
            assertTrue(rs.next());
            assertEquals("Receipt printer", rs.getString(1));
            // SENT is 0 for the one stored entry, and the missing second row shows it was stored
            // only once.
            assertEquals(0, rs.getInt(2));
            assertFalse(rs.next());
        }
    }
}
