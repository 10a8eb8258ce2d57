/*
 * Runs the first-start edition choice of a unified build and checks the system properties and
 * saved file it leaves behind. Each test points user.home at a temporary folder and marks the
 * build unified. It runs apply on a background thread through TestUi.start, so the test can answer
 * its dialog or wait on it with a timeout. All system properties are copied before each test and
 * restored afterwards, because apply sets properties for the whole JVM.
 */
package com.brivaro.pos.share;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.EditionChoice;
import com.brivaro.pos.nas.NasSetup;

/** The edition and mode of a unified build, chosen at the first start, as EditionChoice.apply runs it. */
class EditionModeTest {

    private Properties saved;

    @BeforeEach
    void unifiedBuild(@TempDir Path home) {
        // A copy of the properties is needed, because the tests and apply change several of them.
        // restore puts the copy back.
        saved = (Properties) System.getProperties().clone();
        // The choice is kept under the home folder when there is no LOCALAPPDATA.
        System.setProperty("user.home", home.toString());
        System.setProperty(EditionChoice.UNIFIED, "true");
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void firstStartAsksTheModeAndTheChoiceSetsTheDataFolder() throws Exception {
        // Run off the test thread, because apply blocks until its dialog is answered.
        var start = TestUi.start(EditionChoice::apply);
        // The dialog is found by a piece of its localized question.
        JDialog ask = TestUi.dialog(TestUi.piece(AppLocal.getIntString("edition.how")));
        TestUi.click(ask, AppLocal.getIntString("edition.main"));
        TestUi.click(ask, AppLocal.getIntString("edition.ok"));
        start.get(20, TimeUnit.SECONDS);

        assertEquals("true", System.getProperty("brivaro.isolated"));
        assertEquals("DuoPOS-UI-Multi-Main", System.getProperty("brivaro.datafolder"));
        assertEquals("main", ShareSetup.mode());
        assertNull(System.getProperty("duopos.edition.arca"));
        // The saved file holds three entries; the choice made above is stored as korea, main and
        // an empty third value.
        assertArrayEquals(new String[] {"korea", "main", ""}, EditionChoice.load(EditionChoice.file()));
    }

    @Test
    void aSavedChoiceIsUsedWithoutAskingAndSwitchesTheEditionsFeatures() throws Exception {
        // As the settings page saves a changed choice for the next start.
        EditionChoice.save(EditionChoice.file(), "argentina", "nas");
        // Were it to ask, apply would block on its dialog and this would time out.
        TestUi.start(EditionChoice::apply).get(10, TimeUnit.SECONDS);

        assertEquals("DuoPOS-UI-NAS", System.getProperty("brivaro.datafolder"));
        // The NAS choice turns on the NAS feature and the edition's property, and sets no
        // shared-till mode.
        assertTrue(Boolean.getBoolean("duopos.edition.arca"));
        assertTrue(NasSetup.enabled());
        assertNull(ShareSetup.mode());
    }
}
