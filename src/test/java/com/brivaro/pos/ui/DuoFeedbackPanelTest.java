/*
 * Sets the licence server property before the app opens and clears it after the app closes. The
 * setting is thus in place at start and does not reach other tests. The test writes an entry
 * through the form, where a title without text is refused, and checks that the entry is stored
 * unsent. It then handles the entry from the list by choosing a step, a result and a note. It
 * checks the stored values and that the entry is still unsent.
 */
package com.brivaro.pos.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;

/**
 * The feedback page from the menu, with the licence server refusing (nothing answers on the port
 * of duopos.license.server): entries are kept here unsent and handled locally.
 */
class DuoFeedbackPanelTest {

    private StartPOS app;

    @BeforeEach
    void open() throws Exception {
        // Set before TestApp.open, so the app sees it when it starts.
        System.setProperty("duopos.license.server", "127.0.0.1:9");
        app = TestApp.open();
    }

    @AfterEach
    void close() {
        TestApp.close(app);
        // Cleared only after the app is closed, so nothing still running reads a missing property.
        System.clearProperty("duopos.license.server");
    }

    @Test
    void feedbackWrittenStaysUnsentAndIsHandledHere() throws Exception {
        DuoFeedbackPanel page = TestApp.show(app, DuoFeedbackPanel.class.getName(), DuoFeedbackPanel.class);
        TestApp.press((Container) app.getAppUserView(), DuoUi.t("ui.fb.send"));
        JDialog form = TestUi.dialog(DuoUi.t("ui.fb.sendbtn"));
        // Without a text it is refused.
        TestUi.type(form, JTextField.class, 0, "Drawer");
        TestApp.press(form, DuoUi.t("ui.fb.sendbtn"));
        TestApp.answer(DuoUi.t("ui.fb.required"), TestUi.ok());
        TestUi.type(form, JTextArea.class, 0, "The drawer opens twice.");
        TestApp.press(form, DuoUi.t("ui.fb.sendbtn"));
        TestApp.waitFor("the entry", () -> TestApp.sql(
                "SELECT 1 FROM duo_feedback WHERE TITLE = 'Drawer' AND (SENT = 0 OR SENT IS NULL)").size() == 1);

        TestApp.waitFor("listed", () -> TestApp.rows(page).size() == 1);
        TestApp.rowAction(page, "Drawer", 1);
        JDialog handle = TestUi.dialog(DuoUi.t("ui.fb.note"));
        TestUi.onEdt(() -> {
            // Index 3 of the first combo and index 1 of the second give the step 'done' and result
            // 'solved' checked below.
            TestUi.all(handle, JComboBox.class).get(0).setSelectedIndex(3);
            TestUi.all(handle, JComboBox.class).get(1).setSelectedIndex(1);
            // The note is the last text; the entry itself is shown above it.
            java.util.List<JTextArea> texts = TestUi.all(handle, JTextArea.class);
            texts.get(texts.size() - 1).setText("New cable fitted.");
            return null;
        });
        TestApp.press(handle, DuoUi.t("ui.save"));
        TestApp.waitFor("handled", () -> TestApp.sql("SELECT 1 FROM duo_feedback WHERE STEP = 'done' "
                + "AND RESULT = 'solved' AND NOTE = 'New cable fitted.'").size() == 1);
        // Handling an entry locally does not mark it sent.
        assertEquals(1, TestApp.sql("SELECT 1 FROM duo_feedback WHERE SENT = 0 OR SENT IS NULL").size());
    }
}
