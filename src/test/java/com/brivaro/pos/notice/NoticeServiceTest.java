/*
 * Checks that the login screen's notice panel shows notices from two catalogues: a common one
 * named "all" and one for the program's edition. The first test gets them live from the server
 * process that UpdateStandIn starts; the second fills the cache while the server is up and then
 * starts the program with the notice address pointing at a dead port. Each test gets a new
 * UpdateStandIn and a ProgramRun in a temporary home folder, and tearDown closes both and clears
 * the notice address property.
 */
package com.brivaro.pos.notice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.ProgramRun;
import com.brivaro.pos.update.UpdateChecker;
import com.brivaro.pos.update.UpdateStandIn;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The vendor's notices on the login screen, from the notice server's stand-in or its cache. */
class NoticeServiceTest {

    /**
     * The common catalogue has a title per language, while KOREA's title is a plain string, so
     * both title forms have to reach the panel.
     */
    private static final String ALL = "{\"items\":[{\"tag\":\"important\",\"date\":\"2025-05-02\","
            + "\"title\":{\"en\":\"Server maintenance\",\"es\":\"Mantenimiento\"},\"text\":\"Sunday night\"}]}";
    private static final String KOREA = "{\"items\":[{\"tag\":\"update\",\"date\":\"2025-05-01\","
            + "\"title\":\"Version 2.11 is out\",\"text\":\"Faster receipts\"}]}";

    @TempDir
    Path home;

    private UpdateStandIn standIn;
    private ProgramRun run;

    @BeforeEach
    void setUp() throws Exception {
        standIn = UpdateStandIn.start();
        standIn.notice("all", ALL);
        // KOREA is served under the running edition's name, so it is the edition catalogue the
        // program asks for.
        standIn.notice(UpdateChecker.edition(), KOREA);
        run = new ProgramRun(home);
    }

    @AfterEach
    void tearDown() {
        run.close();
        standIn.stop();
        System.clearProperty(UpdateChecker.NOTICE_PROPERTY);
    }

    /** The notice strip of the login screen, once it shows both titles (empty text if never). */
    private String shownNotices(long waitMillis) {
        // Polls on the EDT every 100 ms until both titles appear or the time runs out, then
        // returns the last text read. That text is empty while the panel is not showing.
        long end = System.currentTimeMillis() + waitMillis;
        String text = "";
        while (System.currentTimeMillis() < end) {
            text = TestUi.onEdt(() -> {
                // The first NoticePanel in the content pane; get(0) throws if the panel has not
                // been added yet.
                NoticePanel panel = TestUi.all(run.app.getContentPane(), NoticePanel.class).get(0);
                return panel.isShowing() ? TestUi.text(panel) : "";
            });
            if (text.contains("Server maintenance") && text.contains("Version 2.11 is out")) {
                break;
            }
            TestUi.pause(100);
        }
        return text;
    }

    @Test
    void noticesFromTheServerShowOnTheLogin() throws Exception {
        System.setProperty(UpdateChecker.NOTICE_PROPERTY, standIn.address);
        run.start("update.check", "false");
        String text = shownNotices(20_000);
        assertTrue(text.contains("Server maintenance") && text.contains("Version 2.11 is out"), text);
        run.closeLicenceNotice();
    }

    @Test
    void cachedNoticesShowWhenTheServerIsDown() throws Exception {
        // An earlier run fetched the catalogues into this home folder.
        System.setProperty(UpdateChecker.NOTICE_PROPERTY, standIn.address);
        // Called directly before the program starts, so with the server gone afterwards the run
        // can only show what this call stored.
        NoticeService.refresh(UpdateChecker.noticeServer(), List.of("all", UpdateChecker.edition()));
        // Now nothing answers on the notice server's port.
        System.setProperty(UpdateChecker.NOTICE_PROPERTY, "localhost:" + ProgramRun.freePort());
        run.start("update.check", "false");
        // Only two seconds: with nothing answering on the notice port, the edition notice can only
        // come from the cache.
        assertTrue(shownNotices(2_000).contains("Version 2.11 is out"));
        // Still shown after the failed refresh 3 s after start.
        TestUi.pause(6_000);
        String text = shownNotices(1_000);
        assertTrue(text.contains("Server maintenance") && text.contains("Version 2.11 is out"), text);
        run.closeLicenceNotice();
    }
}
