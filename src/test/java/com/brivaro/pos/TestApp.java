/*
 * Drives the whole program for page tests, from a freshly made database through login to clicks
 * and read-backs. start empties the test database with TestDb.fresh, points an AppConfig at it and
 * builds StartPOS on the event thread; open then logs in whoever listPeopleVisible returns first.
 * show opens a page through its menu task, while press and rowAction post their clicks with
 * invokeLater so the test thread stays free to answer the modal dialogs they open with TestUi.
 * rows, sql and waitFor read results back from the screen or the database, and close ends the
 * window and its session.
 */
package com.brivaro.pos;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.StartPOS;
import com.brivaro.pos.ui.DuoUi;

/**
 * Runs the program for a page test: a fresh database, the administrator logged in, pages opened
 * from the menu, and clicks sent as a person makes them. Clicks are posted to the event thread
 * without waiting, since most open a dialog that blocks until it is answered (see {@link TestUi}).
 */
public final class TestApp {

    private TestApp() {
    }

    /** Opens the program on a fresh database with the given settings (key, value, ...) and logs in. */
    public static StartPOS open(String... settings) throws Exception {
        // A null file means start skips config.save, so these settings are never written to disk.
        return open((java.io.File) null, settings);
    }

    /** The same, with the settings saved in this config file first, as pages that save settings need. */
    public static StartPOS open(java.io.File configFile, String... settings) throws Exception {
        StartPOS app = start(configFile, settings);
        // Whoever listPeopleVisible returns first is logged in; an empty list throws here, before
        // the window is shown.
        AppUser admin = ((DataLogicSystem) app.getBean(DataLogicSystem.class.getName()))
                .listPeopleVisible().get(0);
        // logIn with an empty password must return true; otherwise fail throws an AssertionError
        // inside the task, which onEdt rethrows unchanged, so the test fails with this message.
        TestUi.onEdt(() -> {
            app.setVisible(true);
            return app.logIn(admin, "") ? null : fail("The administrator was not let in");
        });
        return app;
    }

    /** Makes the program on a fresh database with these settings, before anyone logs in. */
    public static StartPOS start(java.io.File configFile, String... settings) throws Exception {
        // Only the drop and create are needed here, so the connection fresh returns is closed at
        // once.
        TestDb.fresh().close();
        AppConfig config = config(configFile);
        // Set before the caller's settings, so a settings pair with this key replaces it.
        config.setProperty("machine.hostname", "page-test");
        // Settings are read as key, value pairs, so ("a", "1", "b", "2") sets a=1 and then b=2; an
        // odd count makes settings[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        // Written only when a file was given, so a page that rereads settings from that file sees
        // these values.
        if (configFile != null) {
            config.save();
        }
        return TestUi.onEdt(() -> new StartPOS(config));
    }

    /** Settings (kept in this file, or in none when null) that point at the test database. */
    public static AppConfig config(java.io.File file) {
        AppConfig config = new AppConfig(file);
        // db.URL gets the server URL without a database name; the database name goes separately
        // into db.schema.
        config.setProperty("db.URL", TestDb.serverUrl());
        config.setProperty("db.schema", TestDb.name());
        config.setProperty("db.user", TestDb.user());
        config.setProperty("db.password", TestDb.password());
        return config;
    }

    /** Logs out and closes the window and the database, without ending the test run. */
    public static void close(StartPOS app) {
        // Accepts null so a teardown can call it even when open failed.
        if (app != null) {
            // Logout and dispose run together on the event thread; the session is closed
            // afterwards from the calling thread.
            TestUi.onEdt(() -> {
                app.logout();
                app.dispose();
                return null;
            });
            app.getSession().close();
        }
    }

    /** Opens a page as its menu entry does and returns it. */
    public static <T extends Component> T show(StartPOS app, String task, Class<T> page) {
        return TestUi.onEdt(() -> {
            app.getAppUserView().showTask(task);
            // Only a showing instance counts, so another instance of the same class that sits
            // hidden in the view is passed over.
            for (T p : TestUi.all((Container) app.getAppUserView(), page)) {
                if (p.isShowing()) {
                    return p;
                }
            }
            return fail("No page " + page.getSimpleName() + " showing");
        });
    }

    /** Clicks the showing button with this text (page, header or dialog), without waiting. */
    public static void press(Container in, String text) {
        // The search runs on the event thread and is waited for; only the click itself is posted.
        AbstractButton b = TestUi.onEdt(() -> {
            for (AbstractButton c : TestUi.all(in, AbstractButton.class)) {
                if (text.equals(c.getText()) && c.isShowing()) {
                    return c;
                }
            }
            return fail("No button \"" + text + "\"");
        });
        // invokeLater returns at once, so a modal dialog opened by the click cannot block the test
        // thread, which can then find that dialog with TestUi.dialog.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Answers the message box showing {@code text} with the button {@code answer}. */
    public static void answer(String text, String answer) {
        // piece keeps the first line up to its first '{', so a message whose arguments the dialog
        // shows filled in still matches.
        TestUi.click(TestUi.dialog(TestUi.piece(text)), answer);
    }

    /** The Yes button of a question box. */
    public static String yes() {
        // Read from the look and feel's strings, so it matches the text the JOptionPane puts on
        // its button.
        return UIManager.getString("OptionPane.yesButtonText");
    }

    /**
     * Clicks the action icon {@code index} (from the left) of the first row of the page's showing
     * table that shows {@code rowText}, without waiting.
     */
    public static void rowAction(Container page, String rowText, int index) {
        // The whole search and click run later on the event thread, so a fail below is thrown
        // there and not on the caller's thread.
        SwingUtilities.invokeLater(() -> {
            JTable t = table(page).getTable();
            // The last column holds the action icons; the text is looked for only in the columns
            // before it.
            int col = t.getColumnCount() - 1;
            for (int row = 0; row < t.getRowCount(); row++) {
                for (int c = 0; c < col; c++) {
                    // Matched by substring of String.valueOf, so rowText "12" also matches a cell
                    // showing "123", and a null cell reads as "null".
                    if (String.valueOf(t.getValueAt(row, c)).contains(rowText)) {
                        // Icons sit 30 px apart after a 12 px padding, as the table draws them. The
                        // icon is scrolled into sight, then pressed, released and clicked with the
                        // pointer kept still, though pressing may scroll the table under it.
                        Rectangle cell = t.getCellRect(row, col, false);
                        // For index 2 the icon spans cell.x + 72 to cell.x + 102, and the pointer
                        // aims at its centre, cell.x + 87, halfway down the row.
                        Rectangle icon = new Rectangle(cell.x + 12 + 30 * index, cell.y, 30, cell.height);
                        t.scrollRectToVisible(icon);
                        // The pointer is kept in root-pane coordinates, which stay fixed on screen
                        // while the table scrolls.
                        Point pointer = SwingUtilities.convertPoint(t, icon.x + 15, cell.y + cell.height / 2,
                                t.getRootPane());
                        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED,
                                MouseEvent.MOUSE_CLICKED}) {
                            // Converted again before every event, because after a scroll the same
                            // root-pane spot lies at a different point of the table.
                            Point p = SwingUtilities.convertPoint(t.getRootPane(), pointer, t);
                            // Only the press carries BUTTON1_DOWN_MASK; each event has a click
                            // count of 1 and is not a popup trigger.
                            t.dispatchEvent(new MouseEvent(t, id, System.currentTimeMillis(),
                                    id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                                    p.x, p.y, 1, false, MouseEvent.BUTTON1));
                        }
                        // Only the first matching row is clicked.
                        return;
                    }
                }
            }
            fail("No row showing " + rowText);
        });
    }

    /** The rows of the page's showing table as shown, every page of it. */
    public static List<String[]> rows(Container page) {
        // Only the text rows of the export are returned; the three string arguments are passed as
        // the export call takes them.
        return TestUi.onEdt(() -> table(page).exportData("t", "t", "").text);
    }

    /** The first table showing on the page. */
    private static DuoUi.Table table(Container page) {
        // all walks the page depth first in layout order, so the first table showing in that order
        // is the one used.
        for (DuoUi.Table t : TestUi.all(page, DuoUi.Table.class)) {
            if (t.isShowing()) {
                return t;
            }
        }
        // fail always throws; its generic return type only lets this line compile.
        return fail("No table showing");
    }

    /** The rows of a query on the test database. */
    public static List<Object[]> sql(String query, Object... args) throws Exception {
        // Each call opens its own connection to the test database (url, not serverUrl) and closes
        // it afterwards.
        try (Connection c = DriverManager.getConnection(TestDb.url(), TestDb.user(), TestDb.password())) {
            return sql(c, query, args);
        }
    }

    /** The same on this connection. */
    public static List<Object[]> sql(Connection c, String query, Object... args) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters count from 1, so args[0] fills the first '?'.
                st.setObject(i + 1, args[i]);
            }
            // execute returns false when the statement gives an update count rather than rows, so
            // INSERT, UPDATE and DELETE return an empty list.
            if (!st.execute()) {
                return List.of();
            }
            List<Object[]> out = new ArrayList<>();
            try (ResultSet rs = st.getResultSet()) {
                while (rs.next()) {
                    // Values are kept as getObject returns them, so callers convert numbers
                    // themselves, as ArcaInvoicingTest does with a cast to Number.
                    Object[] r = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < r.length; i++) {
                        r[i] = rs.getObject(i + 1);
                    }
                    out.add(r);
                }
            }
            return out;
        }
    }

    /** Waits until the condition holds, failing after {@link TestUi#WAIT_MILLIS}. */
    public static void waitFor(String what, Check condition) throws Exception {
        // The condition is checked before the first pause, so one that already holds returns
        // without sleeping.
        long end = System.currentTimeMillis() + TestUi.WAIT_MILLIS;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // On timeout the text of every showing JDialog, read on the event thread, goes
                // into the failure message.
                StringBuilder shown = new StringBuilder();
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w instanceof javax.swing.JDialog && w.isShowing()) {
                        shown.append(" | ").append(TestUi.onEdt(() -> TestUi.text(w)).replace('\n', ' '));
                    }
                }
                fail("Not seen within " + TestUi.WAIT_MILLIS + " ms: " + what + "; on screen" + shown);
            }
            // Polls every 100 ms; holds() runs on the calling thread, not the event thread.
            TestUi.pause(100);
        }
    }

    /** A condition that may read the database. */
    public interface Check {
        /**
         * An exception thrown here, for example by sql, ends waitFor with that exception.
         */
        boolean holds() throws Exception;
    }
}
