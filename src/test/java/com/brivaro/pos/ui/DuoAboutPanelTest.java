/*
 * Opens the whole app for each test, stores the About settings through DuoSettings, then shows the
 * About panel and reads its text and buttons on the EDT. The first test checks the site, version
 * and labels, and that clicking the phone button puts the exact phone string on the system
 * clipboard. The second checks that an empty phone leaves the phone label out. It also checks that
 * clicking a site containing a space brings up a dialog naming its https form, which is then
 * acknowledged.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;

/** The About page from the menu: the vendor's site and phone as the settings give them. */
class DuoAboutPanelTest {

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void theSiteAndPhoneAreShownAndThePhoneCopied() throws Exception {
        // Saved before the page is shown; the assertions below expect the page to be built from
        // these values.
        DuoSettings.save(app, Map.of("about.site", "help.shop.example", "about.phone", "+54 11 5555-0101"));
        DuoAboutPanel page = TestApp.show(app, DuoAboutPanel.class.getName(), DuoAboutPanel.class);
        String text = TestUi.onEdt(() -> TestUi.text(page));
        assertTrue(text.contains("help.shop.example") && text.contains(DuoUi.t("ui.about.site")), text);
        assertTrue(text.contains(DuoUi.t("ui.about.version")), text);

        TestUi.onEdt(() -> {
            button(page, "+54 11 5555-0101").doClick();
            return null;
        });
        // Read after onEdt has returned, so the click has already run. getSystemClipboard needs a
        // real display and throws HeadlessException on a headless JVM.
        assertEquals("+54 11 5555-0101", Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor));
    }

    @Test
    void aSiteThatIsNoAddressIsReportedAndNoPhoneShown() throws Exception {
        DuoSettings.save(app, Map.of("about.site", "my shop.example", "about.phone", ""));
        DuoAboutPanel page = TestApp.show(app, DuoAboutPanel.class.getName(), DuoAboutPanel.class);
        assertFalse(TestUi.onEdt(() -> TestUi.text(page)).contains(DuoUi.t("ui.about.phone")));
        AbstractButton site = TestUi.onEdt(() -> button(page, "my shop.example"));
        // Clicked with invokeLater rather than onEdt, because the click opens a dialog that stays
        // up until answered. TestApp.answer then finds that dialog and dismisses it.
        SwingUtilities.invokeLater(site::doClick);
        TestApp.answer("https://my shop.example", TestUi.ok());
    }

    /** The page's button whose text shows {@code shown}. */
    private static AbstractButton button(DuoAboutPanel page, String shown) {
        // Matches by contains, so the first button whose text includes the string wins;
        // orElseThrow fails the test when no button does.
        return TestUi.all(page, AbstractButton.class).stream().filter(b -> b.getText().contains(shown))
                .findFirst().orElseThrow();
    }
}
