package com.brivaro.pos.share;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.util.AltEncrypter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Status badge for shared mode: "Main" (amber) or "Secondary" (blue). Click shows the
 * status; on the Main it exposes the code to give the secondary machines. Turns red
 * when the server stops answering. Only exists when the machine has been configured.
 */
public final class ShareBadge extends JLabel {

    /** jdbc:mariadb://<host>:<port>/<schema> */
    private static final Pattern URL = Pattern.compile("^jdbc:mariadb://([^:/]+):(\\d+)/");

    private static final Color MAIN = new Color(0xE07B00);
    private static final Color SUB = new Color(0x1B6EF3);
    private static final Color LOST = new Color(0xD64545);

    private final boolean main;
    private final String host;
    private final int port;
    private final String code;
    private final String schema;
    private final String user;
    private final String password;

    /**
     * volatile because the watch thread writes this field and the Swing thread reads it in paint()
     * and showInfo().
     */
    private volatile boolean lost;

    // Role of the user looking at the badge; handed in from outside.
    private Supplier<String> viewerRole = () -> null;

    private ShareBadge(boolean main, String host, int port, String code,
            String schema, String user, String password) {
        this.main = main;
        this.host = host;
        this.port = port;
        this.code = code;
        this.schema = schema;
        this.user = user;
        this.password = password;

        setOpaque(true);
        setForeground(Color.WHITE);
        setFont(getFont().deriveFont(Font.BOLD, 12f));
        setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showInfo();
            }
        });
        // The badge is painted once here, so it shows the role before the first check runs.
        paint();
    }

    /**
     * Returns null when the machine is not a share machine: legacy installations
     * render exactly as before.
     */
    public static ShareBadge create(AppProperties props) {
        String role = props.getProperty("share.role");
        // A badge exists only in shared mode, with a role set and share.ready exactly "true".
        if (ShareSetup.mode() == null || role == null
                || !"true".equals(props.getProperty("share.ready"))) {
            return null;
        }
        // String.valueOf turns a missing db.URL into "null", which fails the pattern instead of
        // throwing.
        Matcher m = URL.matcher(String.valueOf(props.getProperty("db.URL")));
        if (!m.find()) {
            return null;
        }

        String user = props.getProperty("db.user");
        String stored = props.getProperty("db.password");
        String password = null;
        // Only values prefixed with "crypt:" are decrypted, using a key built from the user name.
        // Otherwise the password stays null and watch() falls back to a port probe.
        if (user != null && stored != null && stored.startsWith("crypt:")) {
            password = new AltEncrypter("cypherkey" + user).decrypt(stored.substring(6));
        }

        // Any role other than "main" is treated as secondary.
        ShareBadge badge = new ShareBadge("main".equals(role), m.group(1),
                Integer.parseInt(m.group(2)),
                props.getProperty("share.code"), props.getProperty("db.schema"),
                user, password);
        badge.watch();
        return badge;
    }

    /** Lets the Main give the code ONLY to a Superuser. */
    public void setViewerRole(Supplier<String> viewerRole) {
        this.viewerRole = viewerRole;
    }

    /** Suffix for the window title, or empty. */
    public static String titleSuffix() {
        String mode = ShareSetup.mode();
        return mode == null ? ""
                : " - " + AppLocal.getIntString(
                "main".equals(mode) ? "share.role.main" : "share.role.sub");
    }

    private void paint() {
        String role = AppLocal.getIntString(main ? "share.role.main" : "share.role.sub");
        setText(lost ? AppLocal.getIntString("share.role.lost", role) : role);
        setBackground(lost ? LOST : (main ? MAIN : SUB));
        setToolTipText(AppLocal.getIntString(main ? "share.tip.main" : "share.tip.sub", host));
    }

    /** Checks that the server still answers, every 15 s. */
    private void watch() {
        // A daemon thread, so the checks never keep the JVM alive after the UI exits.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "duopos-share-watch");
            t.setDaemon(true);
            return t;
        });
        // The first check runs after 5 s. Fixed delay means each later check starts 15 s after the
        // previous one finishes, so slow checks never overlap.
        timer.scheduleWithFixedDelay(() -> {
            // With credentials, a real login is tried; without a password only the
            // port is probed, which is still enough to know whether the server answers.
            boolean down = password == null
                    ? !ShareDatabase.portOpen(host, port, 2000)
                    : !ShareDatabase.canConnect(host, port, schema, user, password);
            // The badge repaints only when the state flips. Swing components must be updated on
            // the event thread, hence invokeLater.
            if (down != lost) {
                lost = down;
                SwingUtilities.invokeLater(ShareBadge.this::paint);
            }
        }, 5, 15, TimeUnit.SECONDS);
    }

    private void showInfo() {
        if (main && code != null) {
            // Only role "0" sees the code. The default supplier returns null, so without
            // setViewerRole nobody does.
            if ("0".equals(viewerRole.get())) {
                ShareSetup.showCode(code, null);
            } else {
                JOptionPane.showMessageDialog(this,
                        AppLocal.getIntString("share.info.superonly"),
                        AppLocal.getIntString("share.title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // This path is taken for a Secondary, or for a Main with no stored code.
            JOptionPane.showMessageDialog(this,
                    AppLocal.getIntString(lost ? "share.info.lost" : "share.info.sub", host),
                    AppLocal.getIntString("share.title"),
                    lost ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
