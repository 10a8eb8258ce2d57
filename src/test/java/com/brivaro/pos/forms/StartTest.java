/*
 * Walks through the program's start as a user meets it, on a fresh database and with the licence
 * server refusing. One test checks the empty database, the notice and the login. One logs in with
 * and without a PIN and checks an employee's narrower menu. One clicks every sidebar entry and
 * checks each opens a page with its header and no error box. Private helpers drive Swing through
 * TestUi, dispatching synthetic mouse events on the event thread and reading private fields of the
 * sidebar and main view by reflection. Every page class found on disk must be reached from the
 * menu.
 */
package com.brivaro.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivaro.pos.TestApp;
import com.brivaro.pos.TestUi;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoSidebar;
import com.brivaro.pos.ui.DuoStaffList;
import com.brivaro.pos.util.Hashcypher;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as a person meets it: the program on an empty database, the licence notice, the login
 * with and without a PIN, every page of the menu opened from the sidebar, and the way back to the
 * login. The food edition is switched on, so its pages are in the menu too.
 */
class StartTest {

    @TempDir
    Path home;

    private ProgramRun run;

    @BeforeEach
    void setUp() throws Exception {
        // A system property, so it is set before the run starts and cleared in tearDown to keep it
        // out of later test classes.
        System.setProperty("duopos.food", "true");
        // ProgramRun points duopos.license.server at a port on this machine where nothing
        // answers: that is the stand-in for a licence server that refuses the check.
        run = new ProgramRun(home).start("notice.check", "false", "update.check", "false");
    }

    @AfterEach
    void tearDown() {
        run.close();
        System.clearProperty("duopos.food");
    }

    @Test
    void emptyDatabaseGetsItsTablesTheLicenceNoticeAndTheLogin() throws Exception {
        // The refused check with nothing saved shows the notice with this machine's reference.
        String notice = run.closeLicenceNotice();
        assertTrue(notice.contains(AppLocal.getIntString("license.unknown.help")), notice);
        assertTrue(notice.contains(LicenseStatus.displayMac()), notice);

        // After the program makes its tables the people table holds exactly one row.
        assertEquals(1L, ((Number) TestApp.sql("SELECT COUNT(*) FROM people").get(0)[0]).longValue());
        // The login is the content pane and the window is showing once the notice is closed.
        assertTrue(TestUi.onEdt(() -> run.app.getContentPane() instanceof LoginView && run.app.isShowing()));
        assertEquals(List.of("Administrator"), people());
    }

    @Test
    void loginWithAndWithoutPinAndLogout() throws Exception {
        run.closeLicenceNotice();
        // Without a PIN the pick alone lets the user in.
        pick("Administrator");
        assertEquals("Administrator", TestUi.onEdt(() -> run.app.getAppUserView().getUser().getName()));
        // The administrator's sidebar holds the dashboard page.
        assertTrue(tasks().contains("com.brivaro.pos.dashboard.DashboardPanel"));

        // The cashier is added straight to the table while the administrator is logged in, with
        // the PIN stored as Hashcypher.hashString gives it; the user list is read again after the
        // exit.
        TestApp.sql("INSERT INTO people (ID, NAME, APPPASSWORD, ROLE, VISIBLE) VALUES ('c1', 'Cashier', ?, '2', 1)",
                Hashcypher.hashString("1234"));
        // Exit goes back to the login, which assertLogin checks by the content pane and a null
        // user view.
        clickEntry(AppLocal.getIntString("Menu.Exit"));
        assertLogin();
        assertEquals(List.of("Administrator", "Cashier"), people());

        // A wrong PIN is refused and cleared; the right one lets the cashier in.
        pick("Cashier");
        LoginView login = TestUi.onEdt(() -> (LoginView) run.app.getContentPane());
        keys(login, "9", "9", "9");
        // Reading the field back shows all three keypad presses reached the PIN field.
        assertEquals("999", pinText(login));
        TestUi.click(login, AppLocal.getIntString("login.submit"));
        assertLogin();
        // After the refusal the login stays and the PIN field is emptied, so the next four keys
        // make up "1234" and not "9991234".
        assertEquals("", pinText(login));
        keys(login, "1", "2", "3", "4");
        TestUi.click(login, AppLocal.getIntString("login.submit"));
        assertEquals("Cashier", TestUi.onEdt(() -> run.app.getAppUserView().getUser().getName()));

        // The employee role holds the till and the staff pages: no dashboard, history or settings.
        Set<String> tasks = tasks();
        // The staff page appears in the task set as its class name plus "#" and a mode.
        assertTrue(tasks.contains(DuoStaffList.class.getName() + "#CHECKIN"), tasks.toString());
        for (String page : List.of("com.brivaro.pos.dashboard.DashboardPanel", "com.brivaro.pos.sales.JPanelTicketEdits",
                "com.brivaro.pos.config.JPanelConfiguration", "com.brivaro.pos.ui.DuoClosePanel")) {
            assertFalse(tasks.contains(page), page);
        }
        clickEntry(AppLocal.getIntString("Menu.Exit"));
        assertLogin();
    }

    @Test
    void everyPageOfTheMenuOpensFromTheSidebar() throws Exception {
        run.closeLicenceNotice();
        // Delivery is switched on before the login, so the menu is built with it.
        DuoSettings.save(run.app, Map.of("delivery.on", "true"));
        pick("Administrator");
        JPrincipalApp principal = TestUi.onEdt(() -> (JPrincipalApp) run.app.getContentPane());
        String password = AppLocal.getIntString("Menu.ChangePassword");
        String exit = AppLocal.getIntString("Menu.Exit");

        List<String> faults = new ArrayList<>();
        Set<String> opened = new TreeSet<>();
        for (Component item : items()) {
            String text = (String) field(item, "text");
            // Exit would end the session and stop the walk, so it is left for the end; change
            // password is left out as well.
            if (text.equals(password) || text.equals(exit)) {
                continue;
            }
            Component parent = (Component) field(item, "parent");
            // An entry that is not showing sits in a folded submenu, so its parent is clicked
            // first to unfold it; a box from that click counts as a fault of the entry.
            if (parent != null && !TestUi.onEdt(item::isShowing)) {
                click(parent);
                faults.addAll(dialogs(text));
            }
            click(item);
            // Each box that came up is closed by dialogs and recorded, so the walk goes on to the
            // next entry.
            faults.addAll(dialogs(text));
            // An entry with opensAction, or with no children, must open a page; a parent without
            // opensAction only unfolds its submenu and is not checked for a page.
            boolean pageEntry = field(item, "opensAction") != null || ((List<?>) field(item, "children")).isEmpty();
            if (pageEntry) {
                String shown = TestUi.onEdt(() -> {
                    JLabel title = (JLabel) field(principal, "title");
                    JPanelView page = (JPanelView) field(principal, "current");
                    // Counts as shown only if the header label is visible with text and the
                    // current view's component is visible; then currentKey is recorded as an
                    // opened page.
                    return title.isShowing() && !title.getText().isEmpty() && page.getComponent().isShowing()
                            ? (String) field(principal, "currentKey") : null;
                });
                if (shown == null) {
                    faults.add(text + ": no page with its header");
                } else {
                    opened.add(shown);
                }
            }
        }
        // Faults are collected over the whole walk, so one failure lists every broken entry at
        // once.
        assertEquals(List.of(), faults);

        // Every page class of the program is in the menu, the staff page in each of its modes.
        Set<String> pages = new TreeSet<>(pageClasses());
        // The staff page is expected once per mode, as class name + "#" + mode, instead of as the
        // bare class.
        pages.remove(DuoStaffList.class.getName());
        // The full supplier record opens from the suppliers page's "More" (DuoSuppliersPanelTest).
        pages.remove("com.brivaro.pos.suppliers.SuppliersPanel");
        for (DuoStaffList.Mode mode : DuoStaffList.Mode.values()) {
            pages.add(DuoStaffList.class.getName() + "#" + mode);
        }
        // What remains is a page class that no entry opened.
        pages.removeAll(opened);
        assertEquals(Set.of(), pages);

        clickEntry(exit);
        assertLogin();
    }

    // ---- the login ---------------------------------------------------------------------------

    private void assertLogin() {
        // A LoginView alone is not enough: the user view must also be gone, so a session that
        // survived the exit fails here.
        assertTrue(TestUi.onEdt(() -> run.app.getContentPane() instanceof LoginView
                && run.app.getAppUserView() == null));
    }

    /** The names in the login's user list, as the dropdown shows them. */
    private List<String> people() {
        JList<?> list = openPeople();
        return TestUi.onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                names.add(String.valueOf(list.getModel().getElementAt(i)));
            }
            // A second press closes the list again.
            press(dropdown(), MouseEvent.MOUSE_PRESSED, 10);
            return names;
        });
    }

    /** Opens the user list and clicks the user, as a person picks at the login. */
    private void pick(String name) {
        JList<?> list = openPeople();
        TestUi.onEdt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (name.equals(String.valueOf(list.getModel().getElementAt(i)))) {
                    // The release goes 5 px in from the cell's left edge at half its height, a
                    // point the list maps to row i.
                    Rectangle cell = list.getCellBounds(i, i);
                    list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED,
                            System.currentTimeMillis(), 0, cell.x + 5, cell.y + cell.height / 2, 1, false,
                            MouseEvent.BUTTON1));
                    return null;
                }
            }
            throw new AssertionError("No user " + name);
        });
    }

    private JList<?> openPeople() {
        return TestUi.onEdt(() -> {
            // A press at x 10 opens the user list in the window's layered pane; validate lays it
            // out before the first JList there is taken.
            press(dropdown(), MouseEvent.MOUSE_PRESSED, 10);
            run.app.validate();
            return TestUi.all(run.app.getLayeredPane(), JList.class).get(0);
        });
    }

    private Component dropdown() {
        for (Component c : TestUi.all(run.app.getContentPane(), Component.class)) {
            // Matched by the ending of the nested class's name, since that class is not used by
            // type here.
            if (c.getClass().getName().endsWith("LoginView$Dropdown")) {
                return c;
            }
        }
        throw new AssertionError("No user list on the login");
    }

    private static void keys(LoginView login, String... keys) {
        for (String k : keys) {
            // Each keypad key is a button whose text is the digit, so it is clicked by that text.
            TestUi.click(login, k);
        }
    }

    private static String pinText(LoginView login) {
        // getPassword returns a char array, turned into a String for comparison.
        return TestUi.onEdt(() -> new String(TestUi.all(login, JPasswordField.class).get(0).getPassword()));
    }

    // ---- the sidebar -------------------------------------------------------------------------

    /** The sidebar's entries, top to bottom, submenu entries after their parent. */
    private List<Component> items() {
        return TestUi.onEdt(this::itemsNow);
    }

    /**
     * Must run on the event thread; items wraps it in onEdt, while tasks calls it directly because
     * it already runs there.
     */
    private List<Component> itemsNow() {
        List<Component> out = new ArrayList<>();
        DuoSidebar sidebar = TestUi.all(run.app.getContentPane(), DuoSidebar.class).get(0);
        for (Component c : TestUi.all(sidebar, Component.class)) {
            if (c.getClass().getName().endsWith("DuoSidebar$Item")) {
                out.add(c);
            }
        }
        return out;
    }

    /** The pages the sidebar's entries open. */
    private Set<String> tasks() {
        return TestUi.onEdt(() -> {
            Set<String> out = new TreeSet<>();
            for (Component item : itemsNow()) {
                // The entry's own action may carry a taskname, and opensAction is a second action
                // some entries have; both tasknames count as pages the sidebar opens.
                Action a = (Action) field(item, "action");
                if (a.getValue("taskname") != null) {
                    out.add((String) a.getValue("taskname"));
                }
                Action screen = (Action) field(item, "opensAction");
                if (screen != null) {
                    out.add((String) screen.getValue("taskname"));
                }
            }
            return out;
        });
    }

    private void clickEntry(String text) throws Exception {
        for (Component item : items()) {
            if (text.equals(field(item, "text"))) {
                click(item);
                // An empty task on the event thread returns only after the posted release has been
                // handled.
                TestUi.onEdt(() -> null);
                return;
            }
        }
        throw new AssertionError("No sidebar entry " + text);
    }

    /** A left click on the entry, as the sidebar takes it; posted, since a page may open a box. */
    private void click(Component item) {
        TestUi.onEdt(() -> {
            // Validated first so the entry has its size; otherwise getHeight() / 2 in press could
            // be 0.
            run.app.validate();
            return null;
        });
        // Posted with invokeLater and not run through onEdt: if the page opens a modal box, the
        // dispatch would not return until the box closed, and this thread could not find or close
        // it.
        SwingUtilities.invokeLater(() -> press(item, MouseEvent.MOUSE_RELEASED, 10));
    }

    private static void press(Component c, int id, int x) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, c.getHeight() / 2,
                1, false, MouseEvent.BUTTON1));
    }

    /** The boxes that came up after a click (each closed), as faults of the entry. */
    private static List<String> dialogs(String entry) {
        // The empty task flushes the events queued so far, then the 250 ms pause gives boxes
        // opened later time to show before the windows are scanned.
        TestUi.onEdt(() -> null);
        TestUi.pause(250);
        return TestUi.onEdt(() -> {
            List<String> out = new ArrayList<>();
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    out.add(entry + ": " + TestUi.text((JDialog) w).replace('\n', ' '));
                    // Disposed so the box does not block the next click and is not counted again.
                    w.dispose();
                }
            }
            return out;
        });
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Looks only at fields declared on the object's own class, not inherited ones; an unknown
        // name throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Every page class of the program: the classes beside JPanelView that are views. */
    private static List<String> pageClasses() throws IOException, ClassNotFoundException {
        // The folder JPanelView's classes were loaded from; the walk finds class files only there,
        // and the assertion below fails if it finds none.
        Path root = Path.of(JPanelView.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        List<String> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = root.relativize(p).toString();
                // A "$" in the name marks a nested or anonymous class, so those are skipped.
                if (name.endsWith(".class") && !name.contains("$")) {
                    // Passing false loads the class without running its static initializers.
                    Class<?> c = Class.forName(name.replace('/', '.').replace(".class", ""), false,
                            StartTest.class.getClassLoader());
                    // Only concrete view classes count as pages; interfaces and abstract bases are
                    // left out.
                    if (JPanelView.class.isAssignableFrom(c) && !c.isInterface()
                            && !Modifier.isAbstract(c.getModifiers())) {
                        out.add(c.getName());
                    }
                }
            }
        }
        assertFalse(out.isEmpty());
        return out;
    }
}
