/*
 * Holds the launch until the MariaDB server this tablet is configured for accepts its login, and
 * shows a modal blue waiting dialog while it does not. waitForDatabase builds a Target from the
 * db.* properties and probes it with check. If the probe fails, it opens show, and once that
 * dialog closes it parses the config again, so a re-pair written by ShareSetup.resetSub is used on
 * the next pass. Inside show, a Swing Timer and the retry button share one poll. The poll runs
 * check on a daemon thread and hands the Outcome back to the event thread, which updates the
 * labels or closes the dialog.
 */
package com.brivaro.pos.share;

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

/**
 * Waiting screen for cross-machine mode.
 *
 * <p>At launch the database this tablet points at is probed: is the server
 * port open, and does it accept this tablet's login. While it does not, a
 * blue waiting panel is shown and the probe is repeated on a background
 * thread so the UI never freezes. Only once the check passes does the
 * caller continue.</p>
 */
public final class ShareWait {

    /** "jdbc:mariadb://host:port/" - the shape ShareSetup writes. */
    private static final Pattern URL =
            Pattern.compile("^jdbc:mariadb://([^:/]+):(\\d+)/");

    /** Port probe timeout and retry cadence. */
    private static final int PORT_TIMEOUT_MILLIS = 2000;
    /**
     * Timer period for repeated probes. A tick that arrives while a probe is still running is
     * dropped by the busy flag in show.
     */
    private static final int RETRY_MILLIS = 3000;

    /**
     * Top and bottom colours of the vertical gradient painted behind the card in content.
     */
    static final Color BLUE_TOP = new Color(0x1FA2FF);
    static final Color BLUE_BOTTOM = new Color(0x0B5BE0);

    /** Where to connect, parsed once from the current db.* properties. */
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

        /** Parses db.URL / db.user / db.password, or null if unparseable. */
        static Target of(AppConfig config) {
            Matcher m = URL.matcher(String.valueOf(config.getProperty("db.URL")));
            if (!m.find()) {
                return null;
            }
            String user = config.getProperty("db.user");
            String stored = config.getProperty("db.password");
            String password = "";
            // A "crypt:" value is decrypted with the same user-based key that ShareSetup.set
            // encrypts with, and substring(6) drops the six-character prefix. With no user, the
            // stored value is passed on exactly as written.
            if (user != null && stored != null && stored.startsWith("crypt:")) {
                password = new AltEncrypter("cypherkey" + user)
                        .decrypt(stored.substring(6));
            } else if (stored != null) {
                password = stored;
            }
            // A missing db.schema becomes the text "null" here, and a missing user becomes an
            // empty string.
            return new Target(m.group(1), Integer.parseInt(m.group(2)),
                    String.valueOf(config.getProperty("db.schema")),
                    user == null ? "" : user, password);
        }
    }

    /** One probe's outcome. */
    static final class Outcome {
        /**
         * OK means the login was accepted. NO_SERVER means the port was closed and error is null.
         * REFUSED means the port was open but the connection failed, and error holds the reason.
         */
        static final int OK = 0;
        static final int NO_SERVER = 1;
        static final int REFUSED = 2;
        final int state;
        final String error;
        Outcome(int state, String error) {
            this.state = state;
            this.error = error;
        }
    }

    private ShareWait() {
    }

    /** Probes the target: is the server up, and does it still accept us. */
    static Outcome check(Target t) {
        // Probing the port first means a server that is down is reported within the port timeout,
        // without attempting a full login.
        if (!ShareDatabase.portOpen(t.host, t.port, PORT_TIMEOUT_MILLIS)) {
            return new Outcome(Outcome.NO_SERVER, null);
        }
        String error = ShareDatabase.connectError(t.host, t.port,
                t.schema, t.user, t.password);
        return error == null ? new Outcome(Outcome.OK, null)
                : new Outcome(Outcome.REFUSED, error);
    }

    /**
     * Blocks until the database this tablet points at accepts a connection.
     * Returns immediately when db.URL cannot be parsed. Call once at launch,
     * before the POS boots.
     */
    public static void waitForDatabase(AppConfig config, String role) {
        while (true) {
            // Parsed again on every pass because a reset from the dialog may have rewritten the
            // db.* properties.
            Target t = Target.of(config);
            // if the database is usable let the POS launch; otherwise show
            // the waiting panel and probe again once it closes
            if (t == null || check(t).state == Outcome.OK) {
                return;
            }
            // Returns only when the dialog closes, either after an OK probe or after reset; quit
            // exits the JVM instead.
            show(config, role, t);
        }
    }

    // ------------------------------------------------------------------
    // UI
    // ------------------------------------------------------------------

    /** Title, body and status text for one phase of the wait. */
    static String[] texts(String role, Target t, Outcome o, int seconds) {
        // Any role other than "main" gets the sub wording.
        boolean main = "main".equals(role);
        String title = AppLocal.getIntString(
                main ? "share.wait.title.main" : "share.wait.title.sub");
        String body;
        // A null outcome, as on the first build, or NO_SERVER shows the plain waiting text; only
        // REFUSED shows the rejection along with its error.
        if (o != null && o.state == Outcome.REFUSED) {
            // server reachable, but the login was rejected
            body = AppLocal.getIntString("share.wait.refused",
                    t.host, o.error == null ? "" : o.error);
        } else {
            body = AppLocal.getIntString(main ? "share.wait.body.main"
                    : "share.wait.body.sub", t.host);
        }
        // seconds counts from when the dialog opened, not from application launch.
        String status = AppLocal.getIntString("share.wait.status",
                String.valueOf(seconds));
        return new String[]{title, body, status};
    }

    /**
     * Builds the panel: a blue gradient card with a header, body text, an
     * animated progress bar, a status line, and the given buttons. Labels
     * are returned through {@code labelsOut} so the poller can update them.
     */
    static JPanel content(String[] texts, JLabel[] labelsOut, JButton... buttons) {
        JPanel root = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Painting on a copy keeps the antialiasing hint out of later painting. The fill
                // runs from BLUE_TOP at y 0 to BLUE_BOTTOM at the panel's bottom edge.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(new GradientPaint(0, 0, BLUE_TOP, 0, getHeight(), BLUE_BOTTOM));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        root.setOpaque(false);
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(BorderFactory.createEmptyBorder(30, 40, 26, 40));

        JLabel title = label(texts[0], 26, Font.BOLD, Color.WHITE);
        // The fixed-width div makes long text wrap at 430 pixels, and newlines become line breaks.
        // poll rebuilds the same markup when it updates the body.
        JLabel body = new JLabel("<html><div style='width:430px'>"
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
        // An alpha of 0x66 (102 of 255) gives the bar a translucent white track over the gradient.
        bar.setBackground(new Color(255, 255, 255, 0x66));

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
        // Each button is followed by a 10-pixel gap, the last one included.
        for (JButton b : buttons) {
            row.add(b);
            row.add(Box.createHorizontalStrut(10));
        }
        root.add(row);

        // labelsOut needs at least three slots: 0 is the title, 1 the body and 2 the status. poll
        // updates slots 1 and 2.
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
        // Keeps the natural width plus 20 pixels of padding and fixes the height at 40.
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

    private static void show(AppConfig config, String role, Target target) {
        boolean sub = !"main".equals(role);
        JButton retry = button(AppLocal.getIntString("share.wait.retry"), true);
        JButton reset = button(AppLocal.getIntString("share.wait.reset"), false);
        JButton quit = button(AppLocal.getIntString("share.wait.quit"), false);
        // Hidden until a probe comes back REFUSED, and shown then only on a sub.
        reset.setVisible(false);

        JLabel[] labels = new JLabel[3];
        JPanel panel = content(texts(role, target, null, 0), labels,
                sub ? new JButton[]{retry, reset, quit}
                    : new JButton[]{retry, quit});

        JDialog dialog = new JDialog((Frame) null, AppLocal.getIntString("share.title"), true);
        dialog.setContentPane(panel);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        final long began = System.currentTimeMillis();
        // These are one-element arrays so the lambdas can change them. busy is set on the event
        // thread before the worker starts and is cleared there by invokeLater, so at most one
        // probe runs at a time.
        final boolean[] busy = {false}; // an in-flight probe (single-flight)
        final Outcome[] last = {null};

        final Runnable poll = () -> {
            // A timer tick or a retry click during a running probe does nothing. For example, a
            // 5-second probe swallows the tick that comes 3 seconds later.
            if (busy[0]) {
                return;
            }
            busy[0] = true;
            Thread worker = new Thread(() -> {
                Outcome o = check(target);
                SwingUtilities.invokeLater(() -> {
                    busy[0] = false;
                    last[0] = o;
                    // Disposing the dialog ends the modal setVisible below, so show returns and
                    // waitForDatabase probes once more before launch goes on.
                    if (o.state == Outcome.OK) {
                        dialog.dispose();
                        return;
                    }
                    // Whole seconds elapsed, truncated; for example, 7400 ms shows as 7.
                    int seconds = (int) ((System.currentTimeMillis() - began) / 1000L);
                    String[] t = texts(role, target, o, seconds);
                    labels[1].setText("<html><div style='width:430px'>"
                            + t[1].replace("\n", "<br>") + "</div></html>");
                    labels[2].setText(t[2]);
                    reset.setVisible(sub && o.state == Outcome.REFUSED);
                    // Repacked because the new body text can change the dialog's height.
                    dialog.pack();
                });
            }, "duopos-share-wait");
            // A daemon thread, so a probe that hangs does not keep the JVM alive by itself.
            worker.setDaemon(true);
            worker.start();
        };

        Timer timer = new Timer(RETRY_MILLIS, e -> poll.run());
        retry.addActionListener(e -> poll.run());
        quit.addActionListener(e -> System.exit(0));
        reset.addActionListener(e -> {
            // The timer is stopped and the dialog closed before the setup wizard opens its own
            // dialogs. Whatever the wizard leaves in the config is parsed again by the
            // waitForDatabase loop, and a failed save is ignored here.
            timer.stop();
            dialog.dispose();
            try {
                ShareSetup.resetSub(config);
            } catch (IOException ignore) {
            }
        });

        // An initial delay of zero makes the first probe start as soon as the dialog opens, not
        // after RETRY_MILLIS.
        timer.setInitialDelay(0);
        timer.start();
        // This modal call blocks here while the event thread keeps running, which is what lets the
        // timer, buttons and worker callbacks act on the dialog.
        dialog.setVisible(true);
        // Stopped once the dialog has closed so no further probes are started for it.
        timer.stop();
    }
}
