/*
 * Drives the labels page opened from the menu and checks the ZPL file it saves. Product labels
 * must be saved with their copy count, and a shipping label must have a phone and print once per
 * box. The food label preview must show the whole label. Each test opens the program through
 * TestApp and closes it afterwards. save and count are shared by the tests: save writes the file
 * through the chooser into the test folder, and count measures label commands in the result.
 */
package com.brivaro.pos.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.ui.DuoUi;

/** The labels page from the menu: product and shipping labels saved as a ZPL file. */
class LabelPrintPanelTest {

    /**
     * The task name TestApp.show opens the page by, the same name the menu uses.
     */
    private static final String MENU = "com.brivaro.pos.inventory.LabelPrintPanel";

    @TempDir
    Path dir;

    private StartPOS app;
    private Container root;

    @BeforeEach
    void open() throws Exception {
        app = TestApp.open();
        // Save ZPL and Preview are looked for in this whole view, not in the page alone.
        root = (Container) app.getAppUserView();
    }

    @AfterEach
    void close() {
        TestApp.close(app);
    }

    @Test
    void productLabelsAreSavedWithTheirCopies() throws Exception {
        TestApp.sql("INSERT INTO products (ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, TAXCAT) "
                + "VALUES ('tea', 'TEA1', '7790001000012', 'Green tea', 0, 10, '000', '000')");
        LabelPrintPanel page = TestApp.show(app, MENU, LabelPrintPanel.class);
        assertEquals(DuoUi.t("label.lp.title"), ProductsPageTest.menuEntry(app));
        TestApp.press(page, DuoUi.t("ui.sel.all"));
        // The row action is expected to raise the product's copies to 2, read from column 4 of the
        // first row.
        TestApp.rowAction(page, "Green tea", 1);
        TestApp.waitFor("two copies", () -> "2".equals(TestApp.rows(page).get(0)[4]));

        String zpl = save("labels.zpl");
        // One ^GFA graphic field means one label; its copies go into the ^PQ print quantity, so
        // two copies print one label twice instead of making two.
        assertEquals(1, count(zpl, "\\^GFA"));
        // On failure only the last 20 characters are shown, where the ending sits.
        assertTrue(zpl.contains("^PQ2^XZ"), zpl.substring(zpl.length() - 20));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aShippingLabelNeedsAPhoneAndPrintsOnePerBox() throws Exception {
        LabelPrintPanel page = TestApp.show(app, MENU, LabelPrintPanel.class);
        TestApp.press(page, DuoUi.t("ui.lbl.kindship"));
        LabelForms.ShipForm form = TestUi.onEdt(() -> TestUi.all(page, LabelForms.ShipForm.class).get(0));
        TestUi.onEdt(() -> {
            form.toName.setText("Ana Paz");
            form.toAddress.setText("Corrientes 1234");
            form.toCity.setText("Rosario");
            form.boxes.setValue(3);
            return null;
        });
        TestApp.press(root, DuoUi.t("label.lp.savezpl"));
        // With no phone the save is refused with the shipneeds message, answered with OK.
        TestApp.answer(DuoUi.t("ui.lbl.shipneeds"), TestUi.ok());

        // The city list offers Rosario with its province; picking it fills both.
        TestUi.onEdt(() -> {
            // A release on the city field brings up its list of matching places.
            form.toCity.dispatchEvent(new MouseEvent(form.toCity, MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        JList<?> places = TestUi.onEdt(() -> {
            // Every window is searched, since the list shows outside the page; the one whose first
            // entry starts with Rosario is taken.
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                for (JList<?> l : TestUi.all(w, JList.class)) {
                    if (l.isShowing() && l.getModel().getSize() > 0
                            && String.valueOf(l.getModel().getElementAt(0)).startsWith("Rosario")) {
                        return l;
                    }
                }
            }
            return null;
        });
        TestUi.onEdt(() -> {
            ((JList<Object>) places).setSelectedValue("Rosario \u00b7 Santa Fe", true);
            places.dispatchEvent(new MouseEvent(places, MouseEvent.MOUSE_RELEASED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            form.toPhone.setText("341 555 0101");
            return null;
        });
        // Picking the entry filled the province as well as the city.
        assertEquals("Santa Fe", TestUi.onEdt(form.toProvince::getText));

        String zpl = save("shipping.zpl");
        // Three boxes give three labels, each ending in ^PQ1^XZ, so the box count makes separate
        // labels instead of copies.
        assertEquals(3, count(zpl, "\\^GFA"));
        assertEquals(3, count(zpl, "\\^PQ1\\^XZ"));
    }

    @Test
    void aFoodLabelIsPreviewedWhole() throws Exception {
        LabelPrintPanel page = TestApp.show(app, MENU, LabelPrintPanel.class);
        TestApp.press(page, DuoUi.t("ui.lbl.kindfood"));
        LabelForms.FoodForm form = TestUi.onEdt(() -> TestUi.all(page, LabelForms.FoodForm.class).get(0));
        TestUi.onEdt(() -> {
            form.name.setText("Apple pie");
            return null;
        });
        TestApp.press(root, DuoUi.t("label.lp.preview"));
        // The preview dialog is found by the text of its Close button.
        JDialog preview = TestUi.dialog(DuoUi.t("ui.close"));
        // The 80 x 50 mm label is shown at 640 x 400 px, not cut at the sides.
        javax.swing.JLabel label = TestUi.onEdt(() -> TestUi.all(preview, javax.swing.JLabel.class).stream()
                .filter(l -> l.getIcon() != null).findFirst().orElseThrow());
        // 80 x 50 mm at 640 x 400 px is 8 px per mm; the visible width must equal the label's full
        // width, so nothing is cut at the sides.
        TestApp.waitFor("the whole label", () -> TestUi.onEdt(() -> label.getWidth() >= 640
                && label.getVisibleRect().width == label.getWidth()));
        TestApp.press(preview, DuoUi.t("ui.close"));
    }

    /** Presses Save ZPL, saves the file offered under this name in the test folder, returns it. */
    private String save(String name) throws Exception {
        TestApp.press(root, DuoUi.t("label.lp.savezpl"));
        // The chooser is found by the file name it offers.
        JDialog chooser = TestUi.dialog(name);
        File file = dir.resolve(name).toFile();
        TestUi.onEdt(() -> {
            JFileChooser fc = TestUi.all(chooser, JFileChooser.class).get(0);
            // Selecting and approving the file does what the chooser's Save button would, with the
            // file placed in the test folder.
            fc.setSelectedFile(file);
            fc.approveSelection();
            return null;
        });
        // Waits until the file has content, since the writing may end after the chooser closes.
        TestApp.waitFor("the file", () -> file.length() > 0);
        return Files.readString(file.toPath());
    }

    private static int count(String text, String regex) {
        // Counts matches that do not overlap; callers escape the ZPL "^" because the text is a
        // regular expression.
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }
}
