/*
 * Finds and works Swing components from a test thread. onEdt runs each lookup or change on the
 * event thread, waits for it and rethrows its failure on the caller's thread. all walks the
 * component tree recursively, and click, type, text and dialog all rely on it. dialog polls the
 * open windows until a matching JDialog shows, and start runs blocking code on its own daemon
 * thread, so the test thread can answer the dialogs that code opens.
 */
package com.brivaro.pos;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Answers the program's dialogs from a test, as a person at the screen would: find the dialog
 * that is showing, type into its fields, click its buttons. Needs a display (xvfb-run in CI).
 * The code under test runs on another thread, since its modal dialogs block it.
 */
public final class TestUi {

    /** How long a dialog may take to appear. */
    public static final long WAIT_MILLIS = 30_000;

    private TestUi() {
    }

    /** The text of the standard OK button of a JOptionPane. */
    public static String ok() {
        return UIManager.getString("OptionPane.okButtonText");
    }

    /** Waits for a showing dialog with a label, button or text field whose text contains {@code text}. */
    public static JDialog dialog(String text) {
        // Scans every 100 ms until the deadline; each scan runs on the event thread, so the window
        // list and the texts are read together.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            JDialog found = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    // Matches a substring of the dialog's whole text; if several dialogs match,
                    // the first in Window.getWindows order is returned.
                    if (w instanceof JDialog && w.isShowing() && text((JDialog) w).contains(text)) {
                        return (JDialog) w;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            pause(100);
        }
        // fail always throws, so the return below is never reached.
        fail("No dialog showing \"" + text + "\" within " + WAIT_MILLIS + " ms");
        return null;
    }

    /** Clicks the first button (plain, radio or check box) whose text is {@code text}. */
    public static void click(Container in, String text) {
        onEdt(() -> {
            for (AbstractButton b : all(in, AbstractButton.class)) {
                // The text must be equal, not just contained; doClick runs inside onEdt, which
                // waits until the click is handled, so this suits buttons that close a dialog
                // rather than ones that open a modal one, which TestApp.press posts instead.
                if (text.equals(b.getText()) && b.isShowing()) {
                    b.doClick();
                    return b;
                }
            }
            return fail("No button \"" + text + "\" in " + in.getName());
        });
    }

    /** Puts {@code value} into the index-th text field (in layout order) of the given type. */
    public static void type(Container in, Class<? extends JTextComponent> type, int index, String value) {
        onEdt(() -> {
            // index counts only components of that type, in layout order; an index out of range
            // throws IndexOutOfBoundsException, which onEdt wraps in IllegalStateException.
            all(in, type).get(index).setText(value);
            return null;
        });
    }

    /** Every component of the given type inside {@code in}, in layout order. */
    public static <T> List<T> all(Container in, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Pre-order: each component is listed before its children, so the result follows the order
        // in which components were added.
        for (Component c : in.getComponents()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
            if (c instanceof Container) {
                out.addAll(all((Container) c, type));
            }
        }
        return out;
    }

    /** All label, button and text-field texts inside {@code in}, one per line. */
    public static String text(Container in) {
        StringBuilder sb = new StringBuilder();
        for (Component c : all(in, Component.class)) {
            // Only labels, buttons and text components give text; others and null texts are
            // skipped.
            String t = c instanceof JLabel ? ((JLabel) c).getText()
                    : c instanceof AbstractButton ? ((AbstractButton) c).getText()
                    : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
            if (t != null) {
                sb.append(t).append('\n');
            }
        }
        return sb.toString();
    }

    /** Runs on the event thread and returns its result. */
    public static <T> T onEdt(Callable<T> task) {
        // One-element arrays carry the result and the error out of the lambda, which cannot assign
        // local variables.
        Object[] result = new Object[1];
        Throwable[] error = new Throwable[1];
        try {
            // invokeAndWait throws an Error when called on the event thread, so onEdt must only be
            // called from other threads.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = task.call();
                } catch (Throwable t) {
                    error[0] = t;
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Errors, including JUnit assertion failures from fail, are rethrown as they are, so they
        // report as test failures; exceptions are wrapped in IllegalStateException.
        if (error[0] instanceof Error) {
            throw (Error) error[0];
        }
        if (error[0] != null) {
            throw new IllegalStateException(error[0]);
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Runs {@code code} on its own daemon thread, for code that blocks on modal dialogs; the
     * future completes when it returns and carries what it throws.
     */
    public static CompletableFuture<Void> start(Runnable code) {
        // The executor starts a new thread for every call; as a daemon, a thread stuck on an
        // unanswered dialog does not keep the JVM running.
        return CompletableFuture.runAsync(code, r -> {
            Thread t = new Thread(r, "code-under-test");
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * A recognisable piece of a text: its first line, up to its first argument. Dialogs show
     * texts with their arguments filled in and their lines split.
     */
    public static String piece(String text) {
        // For "Delete {0}?\nSure" the first line is "Delete {0}?" and the piece is "Delete ".
        String s = text.split("\n")[0];
        int arg = s.indexOf('{');
        // With '{' at index 0 the whole line is kept, since an empty piece would be contained in
        // any dialog's text.
        return arg > 0 ? s.substring(0, arg) : s;
    }

    /** Sleeps, giving up quietly when interrupted. */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can see it; the polling loops that call
            // this go on until their deadline.
            Thread.currentThread().interrupt();
        }
    }
}
