/*
 * Holds the till at startup until the configured MariaDB server accepts a session. waitForDatabase
 * reads host, port, schema and credentials from the config into a Target, then checks them with a
 * short port probe followed by a real login through NasSetup.connectError. It returns on success,
 * or when no matching URL is configured. Otherwise it opens a modal blue screen that polls in the
 * background, shows which of the two failures happened, and offers retry, reconfiguration through
 * NasSetup.reset, or quit. When that screen closes, the loop reads the config again, so new
 * settings are picked up.
 */
package com.brivaro.pos.nas;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.util.AltEncrypter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class NasWait {

    private static final Pattern URL = Pattern.compile("^jdbc:mariadb://([^:/]+):(\\d+)/");

    /** Timeout for the port probe before a real connection is tried. */
    private static final int PORT_TIMEOUT_MILLIS = 2000;
    /**
     * Period of the poll timer on the waiting screen; the first poll runs at once because the
     * initial delay is zero.
     */
    private static final int RETRY_MILLIS = 3000;

    private NasWait() {
    }

    /** Host, port and the same two credentials the real connection uses. */
    static final class Target {
        final String host;
        final int port;
        final String schema;
        final String user;
        final String password;

        Target(String host, int port, String schema, String user, String password) {
            this.host = host;
            this.port = port;
            this.schema = schema;
            this.user = user;
            this.password = password;
        }

        /**
         * Returns null when the URL does not match, which waitForDatabase takes as nothing to wait
         * for.
         */
        static Target of(com.brivaro.pos.forms.AppConfig config) {
            // String.valueOf turns a missing URL into the text null, which fails the pattern, so
            // an unset URL also gives null.
            Matcher m = URL.matcher(String.valueOf(config.getProperty("db.URL")));
            if (!m.find()) {
                return null;
            }
            String user = config.getProperty("db.user");
            String stored = config.getProperty("db.password");
            String password = "";
            // A crypt: value is decrypted with a key built from the user name, the same key
            // NasSetup.apply encrypts with, so changing the user without re-saving the password
            // breaks decryption.
            if (user != null && stored != null && stored.startsWith("crypt:")) {
                password = new AltEncrypter("cypherkey" + user).decrypt(stored.substring(6));
            } else if (stored != null) {
                password = stored;
            }
            return new Target(m.group(1), Integer.parseInt(m.group(2)),
                    String.valueOf(config.getProperty("db.schema")),
                    user == null ? "" : user, password);
        }
    }

    /** What to say. The two failures are not the same problem and one line serves neither. */
    static final class Outcome {
        /**
         * Values for state; only OK lets waitForDatabase return, and REFUSED is the only one that
         * carries an error text.
         */
        static final int OK = 0;
        /** The door wont open: server down, wrong address or no network. */
        static final int NO_SERVER = 1;
        /** The door is there but will not let us in: wrong password, account, or schema. */
        static final int REFUSED = 2;
        final int state;
        final String error;

        Outcome(int state, String error) {
            this.state = state;
            this.error = error;
        }
    }

    private static boolean portOpen(String host, int port, int timeoutMillis) {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(host, port), timeoutMillis);
            return true;
        } catch (IOException unreachable) {
            return false;
        }
    }

    /**
     * The whole question in one call: a closed port is NO_SERVER, a failed
     * session is REFUSED.
     */
    static Outcome check(Target t) {
        // The quick probe separates an unreachable server from a refused login; connectError then
        // probes again with its own longer timeout before connecting.
        if (!portOpen(t.host, t.port, PORT_TIMEOUT_MILLIS)) {
            return new Outcome(Outcome.NO_SERVER, null);
        }
        String error = NasSetup.connectError(t.host, String.valueOf(t.port),
                t.schema, t.user, t.password);
        // Any text from connectError counts as REFUSED, including its own probe failing after this
        // one passed.
        return error == null ? new Outcome(Outcome.OK, null)
                : new Outcome(Outcome.REFUSED, error);
    }

    /**
     * Returns once the database answers, or when no MariaDB connection is
     * configured. Until then the waiting screen is shown.
     */
    public static void waitForDatabase(com.brivaro.pos.forms.AppConfig config) {
        // Each pass re-reads the config because the reset button can rewrite it while the screen
        // is shown.
        while (true) {
            Target t = Target.of(config);
            // Nothing configured is somebody else's problem to report, not ours.
            if (t == null) {
                return;
            }
            if (check(t).state == Outcome.OK) {
                return;
            }
            // Blocks until the modal screen is disposed, either by a successful poll or by reset;
            // the loop then checks again instead of trusting the screen.
            show(config, t);
        }
    }

    // ---- screen --------------------------------------------------------------

    static final Color BLUE_TOP = new Color(0x1FA2FF);
    static final Color BLUE_BOTTOM = new Color(0x0B5BE0);

    /** Title, body and status line for the waiting screen. */
    static String[] texts(Target t, Outcome why, int seconds) {
        String body;
        // A null outcome or NO_SERVER both get the plain waiting text; only REFUSED shows the
        // driver's error, with an empty string when it has none.
        if (why != null && why.state == Outcome.REFUSED) {
            body = AppLocal.getIntString("nas.wait.refused", t.host, (why.error == null ? "" : why.error));
        } else {
            body = AppLocal.getIntString("nas.wait.body", t.host);
        }
        return new String[]{
            AppLocal.getIntString("nas.wait.title"),
            body,
            AppLocal.getIntString("nas.wait.status", String.valueOf(seconds))
        };
    }

    /**
     * labelsOut, when given, must hold at least three slots; it receives the title, body and
     * status labels so the poll can update them in place.
     */
    static JPanel content(String[] texts, JLabel[] labelsOut, JButton... buttons) {
        JPanel root = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(new GradientPaint(0, 0, BLUE_TOP, 0, getHeight(), BLUE_BOTTOM));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        // The overridden paintComponent fills the whole area with the gradient, so the panel does
        // not need Swing's own background fill.
        root.setOpaque(false);
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(BorderFactory.createEmptyBorder(30, 40, 26, 40));

        JLabel title = label(texts[0], 26, Font.BOLD, Color.WHITE);
        final int width = 460;
        // The fixed div width makes the HTML label wrap; the poll rebuilds the body with the same
        // 460 px width, so both must change together.
        JLabel body = new JLabel("<html><div style='width:" + width + "px'>"
                + texts[1].replace("\n", "<br>") + "</div></html>");
        body.setFont(body.getFont().deriveFont(Font.PLAIN, 16f));
        body.setForeground(Color.WHITE);
        body.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel status = label(texts[2], 14, Font.PLAIN, new Color(0xD7EBFF));

        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
        bar.setBorder(BorderFactory.createEmptyBorder());
        bar.setForeground(Color.WHITE);
        bar.setBackground(new Color(0x66FFFFFF, true));

        root.add(title);
        root.add(Box.createVerticalStrut(16));
        root.add(body);
        root.add(Box.createVerticalStrut(18));
        root.add(bar);
        root.add(Box.createVerticalStrut(8));
        root.add(status);
        root.add(Box.createVerticalStrut(22));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Each button is followed by a 10 px gap, the last one included.
        for (JButton b : buttons) {
            row.add(b);
            row.add(Box.createHorizontalStrut(10));
        }
        root.add(row);

        if (labelsOut != null) {
            labelsOut[0] = title;
            labelsOut[1] = body;
            labelsOut[2] = status;
        }
        return root;
    }

    private static JLabel label(String text, int size, int style, Color colour) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(style, (float) size));
        l.setForeground(colour);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JButton button(String text, boolean primary) {
        JButton b = new JButton(text);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 14f));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setPreferredSize(new Dimension(b.getPreferredSize().width + 20, 40));
        if (primary) {
            b.setBackground(new Color(0x13C58C));
            b.setForeground(Color.WHITE);
        } else {
            b.setBackground(Color.WHITE);
            b.setForeground(new Color(0x0B5BE0));
        }
        return b;
    }

    private static void show(com.brivaro.pos.forms.AppConfig config, Target target) {
        JButton retry = button(AppLocal.getIntString("nas.wait.retry"), true);
        JButton reset = button(AppLocal.getIntString("nas.wait.reset"), false);
        JButton quit = button(AppLocal.getIntString("nas.wait.quit"), false);

        JLabel[] labels = new JLabel[3];
        JPanel panel = content(texts(target, null, 0), labels, retry, reset, quit);

        final JDialog dialog = new JDialog((Frame) null,
                AppLocal.getIntString("nas.title"), true);
        dialog.setContentPane(panel);
        // The window's close control does nothing, so the only ways out are a successful poll,
        // reset or quit.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        // Start time for the elapsed-seconds status, for example a failure reported 9.5 s after
        // opening shows 9.
        final long began = System.currentTimeMillis();
        // One-element array so the lambdas can share a mutable flag; it is only read and written
        // on the event thread, by the timer, the retry button and invokeLater.
        final boolean[] busy = {false};

        final Runnable poll = () -> {
            // Skips a tick or click while a check is still running, so slow timeouts never stack
            // up parallel checks.
            if (busy[0]) {
                return;
            }
            busy[0] = true;
            // The check can block for several seconds, so it runs off the event thread to keep the
            // screen responsive.
            Thread worker = new Thread(() -> {
                Outcome o = check(target);
                SwingUtilities.invokeLater(() -> {
                    busy[0] = false;
                    if (o.state == Outcome.OK) {
                        // Disposing ends the modal setVisible call in show, and waitForDatabase
                        // then re-checks.
                        dialog.dispose();
                        return;
                    }
                    int seconds = (int) ((System.currentTimeMillis() - began) / 1000L);
                    String[] t = texts(target, o, seconds);
                    labels[1].setText("<html><div style='width:460px'>"
                            + t[1].replace("\n", "<br>") + "</div></html>");
                    labels[2].setText(t[2]);
                    // Re-packs because a longer message, such as the refused text, can add lines
                    // to the body.
                    dialog.pack();
                });
            }, "duopos-nas-wait");
            // A daemon worker does not keep the JVM alive if quit is pressed mid-check.
            worker.setDaemon(true);
            worker.start();
        };

        final Timer timer = new Timer(RETRY_MILLIS, e -> poll.run());
        retry.addActionListener(e -> poll.run());
        quit.addActionListener(e -> System.exit(0));
        reset.addActionListener(e -> {
            // Stops polling first so a tick cannot race with the setup questions that reset shows.
            timer.stop();
            dialog.dispose();
            // A failed save is ignored; the caller checks the connection again.
            try {
                NasSetup.reset(config);
            } catch (IOException ignore) {
            }
        });

        timer.setInitialDelay(0);
        timer.start();
        // Blocks here until the dialog is disposed; the timer keeps firing on the event thread
        // meanwhile.
        dialog.setVisible(true);
        // Stops the timer once the dialog has closed, whichever way it closed.
        timer.stop();
    }
}
