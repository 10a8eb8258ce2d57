/*
 * Drives a sub till's start against a database it can reach only through a local port relay, so
 * the test decides when the server seems up or down. The start runs off the test thread while the
 * waiting screen shows. After four seconds with nothing listening, the start must still be
 * pending. Opening a relay to the real test server must then let it finish and hide the screen.
 * Closing the relay afterwards must turn the badge's text into its lost form within the polling
 * loop.
 */
package com.brivaro.pos.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestDb;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;

/**
 * A sub till whose database is down at the start: the waiting screen stays until the server
 * answers, then the start goes on; the badge in the window turns to "lost" when it stops again.
 */
class ShareWaitTest {

    private Properties saved;

    @BeforeEach
    void keep() {
        // The clone matters: keeping the live object would record this test's own setProperty
        // calls, and restore would then put nothing back.
        saved = (Properties) System.getProperties().clone();
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void waitsWhileTheServerIsDownAndGoesOnWhenItAnswers(@TempDir Path dir) throws Exception {
        TestDb.fresh().close();
        Matcher server = Pattern.compile("//([^:/]+):(\\d+)/").matcher(TestDb.serverUrl());
        server.find();
        // A local port where nothing listens yet; the till's URL points here, so it sees its
        // server as down until the relay opens.
        int port = PortRelay.freePort();
        System.setProperty("duopos.multi", "sub");
        AppConfig config = new AppConfig(dir.resolve(AppConfig.FILE_NAME).toFile());
        config.setProperty("db.URL", "jdbc:mariadb://127.0.0.1:" + port + "/");
        config.setProperty("db.schema", TestDb.name());
        config.setProperty("db.user", TestDb.user());
        config.setProperty("db.password", TestDb.password());
        config.setProperty(ShareSetup.ROLE, "sub");
        config.setProperty(ShareSetup.READY, "true");

        // The start runs off the test thread, because waitForDatabase does not return while the
        // database is unreachable.
        var start = TestUi.start(() -> ShareWait.waitForDatabase(config, "sub"));
        JDialog screen = TestUi.dialog(TestUi.piece(AppLocal.getIntString("share.wait.title.sub")));
        TestUi.pause(4000);
        assertFalse(start.isDone(), "went on with no server");

        // The relay forwards the free port to the real server, which is what makes the server
        // answer. Leaving the try closes it again, though up.close() below already ends forwarding
        // earlier.
        try (PortRelay up = new PortRelay(port, server.group(1), Integer.parseInt(server.group(2)))) {
            // The screen checks again every 3 s.
            start.get(30, TimeUnit.SECONDS);
            assertFalse(TestUi.onEdt(screen::isShowing));

            ShareBadge badge = ShareBadge.create(config);
            String role = AppLocal.getIntString("share.role.sub");
            assertEquals(role, badge.getText());
            up.close();
            // The badge checks 5 s after it is made, then every 15 s.
            String lost = AppLocal.getIntString("share.role.lost", role);
            // Polls every 100 ms, up to 150 times, about 15 s in all, which covers the badge's
            // first check 5 s after it is made. The text is read on the EDT so it does not race
            // the badge's own updates.
            for (int i = 0; i < 150 && !lost.equals(TestUi.onEdt(badge::getText)); i++) {
                TestUi.pause(100);
            }
            assertEquals(lost, TestUi.onEdt(badge::getText));
        }
    }
}
