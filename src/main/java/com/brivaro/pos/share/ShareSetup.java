package com.brivaro.pos.share;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.util.AltEncrypter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Cross-machine setup.
 *
 * <p>Two tablets share one MariaDB database. One tablet (the <em>main</em>)
 * owns the database: on first start it installs MariaDB from the bundled
 * msi (or uses a server already running locally), provisions a dedicated
 * database + user, and produces a <em>share code</em>. The other tablet
 * (the <em>sub</em>) pastes that code to connect to the same database.</p>
 *
 * <p>Everything here keys off the {@code duopos.multi} system property
 * ("main" or "sub"). With no such property this class does nothing.</p>
 */
public final class ShareSetup {

    /** Property recording which role's setup has already completed. */
    public static final String ROLE = "share.role";

    /**
     * Property recording that setup for this role has completed
     * successfully. Until it is on, setup runs again on the next start.
     */
    public static final String READY = "share.ready";

    /** Property caching the share code (main only), for re-entry. */
    public static final String CODE = "share.code";

    private ShareSetup() {
    }

    /** @return "main" or "sub" when cross-machine mode is active, else null */
    public static String mode() {
        // Any value other than exactly "main" or "sub" counts as no cross-machine mode, so callers
        // only ever see those two strings or null.
        String m = System.getProperty("duopos.multi");
        return "main".equals(m) || "sub".equals(m) ? m : null;
    }

    /**
     * Runs the setup wizard for this role if it has not completed before.
     * Blocks until setup completes or the user cancels; exits the JVM if
     * setup is abandoned.
     */
    public static void runIfNeeded(AppConfig config) {
        String mode = mode();
        if (mode == null) {
            return;                 // single-machine install: nothing to do
        }
        // The order matters: healMain may rewrite and save the config, so it runs only once role
        // and readiness already match. A false from it falls through to the full wizard.
        if (mode.equals(config.getProperty(ROLE))
                && "true".equals(config.getProperty(READY))
                // main: repair the stored password if the local server
                // no longer accepts it
                && ("main".equals(mode) ? healMain(config) : true)) {
            return;                 // already set up for this role
        }
        boolean ok = "main".equals(mode) ? setupMain(config) : setupSub(config);
        if (!ok) {
            JOptionPane.showMessageDialog(null,
                    AppLocal.getIntString("share.cancel.exit"),
                    title(), JOptionPane.WARNING_MESSAGE);
            // Exiting here stops the POS from starting against a config that was never pointed at
            // the shared database.
            System.exit(0);
        }
    }

    /**
     * Repairs this main's stored share code when the local server is up but
     * rejects its password. The passwords from the share codes of sibling
     * DuoPOS installs (same user and schema) are tried against the local
     * server; the first one accepted is saved into this config and written
     * to the share-code file in the user's home directory.
     *
     * @return true if this role is now good to start
     */
    static boolean healMain(AppConfig config) {
        // A missing or undecodable code, or a closed port, counts as fine. A server that is merely
        // not started yet must not send the user back through the wizard.
        ShareCode mine = ShareCode.decode(config.getProperty(CODE));
        if (mine == null || !ShareDatabase.portOpen("127.0.0.1", mine.port, 1000)
                || ShareDatabase.canConnect("127.0.0.1", mine.port,
                        mine.schema, mine.user, mine.password)) {
            return true;            // server not up yet, or still accepting ours
        }
        for (ShareCode candidate : siblingCodes()) {
            // Only codes for the same user and schema are tried. One that repeats the password
            // already rejected is skipped, which also covers an entry read from this install's own
            // config.
            if (!candidate.user.equals(mine.user)
                    || !candidate.schema.equals(mine.schema)
                    || candidate.password.equals(mine.password)) {
                continue;           // not this database / same rejected password
            }
            // The candidate password is tried against our own port. Host and port are kept from
            // our code, and only the password is taken over.
            if (ShareDatabase.canConnect("127.0.0.1", mine.port,
                    mine.schema, mine.user, candidate.password)) {
                try {
                    ShareCode fixed = new ShareCode(mine.host, mine.port,
                            mine.schema, mine.user, candidate.password);
                    apply(config, fixed, "main");
                    try {
                        // This is the same file setupMain writes, so the saved copy stays in step
                        // with the repaired config.
                        Files.write(new File(System.getProperty("user.home"),
                                        "DuoPOS-share-code.txt").toPath(),
                                (fixed.encode() + "\r\n")
                                        .getBytes(StandardCharsets.UTF_8));
                    } catch (IOException ignore) {
                        // record is best-effort; the config is already repaired
                    }
                    return true;
                } catch (IOException e) {
                    // If the repaired config cannot be saved, the wizard runs instead.
                    return false;
                }
            }
        }
        // Returning false sends runIfNeeded into setupMain.
        return false;               // no sibling proves out -> wizard
    }

    /** share.code values from sibling DuoPOS installs' config dirs. */
    private static List<ShareCode> siblingCodes() {
        List<ShareCode> codes = new ArrayList<>();
        // Without LOCALAPPDATA, or when the directory cannot be listed, the result is an empty
        // list rather than an error.
        String base = System.getenv("LOCALAPPDATA");
        File[] dirs = base == null ? null
                : new File(base).listFiles(f -> f.isDirectory()
                        && f.getName().startsWith("DuoPOS"));
        if (dirs != null) {
            for (File d : dirs) {
                File p = new File(d, "unicentaopos.properties");
                if (!p.isFile()) {
                    continue;
                }
                Properties props = new Properties();
                try (InputStream in = Files.newInputStream(p.toPath())) {
                    props.load(in);
                } catch (IOException ignore) {
                    // An unreadable sibling config is skipped, so it does not stop the remaining
                    // candidates from being tried.
                    continue;
                }
                ShareCode code = ShareCode.decode(props.getProperty(CODE));
                if (code != null) {
                    codes.add(code);
                }
            }
        }
        return codes;
    }

    private static String title() {
        return AppLocal.getIntString("share.title");
    }

    // ------------------------------------------------------------------
    // Config writing
    // ------------------------------------------------------------------

    /** Points a config at a share code, records the role as done and saves. */
    public static void apply(AppConfig config, ShareCode code, String role)
            throws IOException {
        set(config, code, role);
        // The save comes after set, so if saving throws, the in-memory config is already changed.
        config.save();
    }

    /** Applies a share code to a config in memory (no write). */
    public static void set(AppConfig config, ShareCode code, String role) {
        // With no dirname.path, the driver jar is resolved against the working directory.
        String dirname = System.getProperty("dirname.path");
        config.setProperty("db.engine", "MariaDB");
        config.setProperty("db.driverlib", new File(
                new File(dirname == null ? "./" : dirname),
                "mariadb-java-client-3.5.11.jar").getAbsolutePath());
        config.setProperty("db.driver", "org.mariadb.jdbc.Driver");
        config.setProperty("db.name", "Main DB");
        // The URL deliberately ends at "/" with the schema kept in db.schema. ShareWait's URL
        // pattern expects exactly this shape.
        config.setProperty("db.URL", "jdbc:mariadb://" + code.host + ":"
                + code.port + "/");
        config.setProperty("db.schema", code.schema);
        config.setProperty("db.options", "?zeroDateTimeBehavior=convertToNull");
        config.setProperty("db.user", code.user);
        // The key is derived from the user name, and ShareWait.Target.of decrypts with the same
        // "cypherkey" + user. Changing db.user means re-encrypting this value.
        config.setProperty("db.password", "crypt:"
                + new AltEncrypter("cypherkey" + code.user).encrypt(code.password));
        config.setProperty("db.multi", "false");
        config.setProperty(ROLE, role);
        // READY is set here, so every successful apply also marks setup as done for the role.
        config.setProperty(READY, "true");
        // Only the main keeps the code in CODE; healMain reads it back on later starts.
        if ("sub".equals(role)) {
            // the sub does not run the mobile server
            config.setProperty("mobile.enabled", "false");
        } else {
            config.setProperty(CODE, code.encode());
        }
    }

    // ------------------------------------------------------------------
    // Networking helpers
    // ------------------------------------------------------------------

    /** Site-local IPv4 addresses of interfaces that are up, not loopback and not virtual. */
    public static List<String> lanAddresses() {
        // Site-local means the private IPv4 ranges 10/8, 172.16/12 and 192.168/16. A
        // SocketException ends the scan and returns whatever was found up to that point.
        List<String> out = new ArrayList<>();
        try {
            for (java.net.NetworkInterface nic
                    : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback() || nic.isVirtual()) {
                    continue;
                }
                for (java.net.InetAddress a
                        : Collections.list(nic.getInetAddresses())) {
                    if (a instanceof java.net.Inet4Address
                            && a.isSiteLocalAddress()) {
                        out.add(a.getHostAddress());
                    }
                }
            }
        } catch (java.net.SocketException ignore) {
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Main tablet
    // ------------------------------------------------------------------

    private static boolean setupMain(AppConfig config) {
        String host = chooseAddress();
        if (host == null) {
            return false;
        }

        String root;
        // A listening 3306 means a server already exists, so its root password is needed.
        // Otherwise the bundled msi is installed with a freshly generated root password.
        if (ShareDatabase.portOpen("127.0.0.1", ShareDatabase.PORT, 1000)) {
            root = askRootPassword();
            if (root == null) {
                return false;
            }
        } else {
            Path msi = MariaDbInstaller.bundledMsi();
            if (msi == null) {
                JOptionPane.showMessageDialog(null,
                        AppLocal.getIntString("share.main.err.nomsi", "mariadb-11.8.9-winx64.msi"),
                        title(), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (JOptionPane.showConfirmDialog(null,
                    AppLocal.getIntString("share.main.ask.install"), title(),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
                    != JOptionPane.OK_OPTION) {
                return false;
            }
            root = ShareDatabase.newPassword(20);
            if (!installServer(msi, root)) {
                return false;
            }
        }

        // A new application password is generated on every run of this wizard.
        String password = ShareDatabase.newPassword(16);
        try {
            // Provisioning always goes through loopback as root. The code handed to the sub
            // carries the chosen LAN host instead.
            ShareDatabase.provision("127.0.0.1", ShareDatabase.PORT, "root", root,
                    "unicentaopos", "duopos", password);
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null,
                    AppLocal.getIntString("share.err.root", e.getMessage()),
                    title(), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        ShareCode code = new ShareCode(host, ShareDatabase.PORT, "unicentaopos", "duopos", password);
        try {
            apply(config, code, "main");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), title(),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The code file is written only after the config is saved. Failing to write it just drops
        // the "saved to" note.
        Path written = new File(System.getProperty("user.home"),
                "DuoPOS-share-code.txt").toPath();
        try {
            Files.write(written, (code.encode() + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            written = null;
        }
        showCode(code.encode(), written);
        return true;
    }

    private static String chooseAddress() {
        List<String> addresses = lanAddresses();
        if (addresses.isEmpty()) {
            JOptionPane.showMessageDialog(null, AppLocal.getIntString("share.main.noip"),
                    title(), JOptionPane.WARNING_MESSAGE);
            return "127.0.0.1";
        }
        if (addresses.size() == 1) {
            return addresses.get(0);
        }
        Object choice = JOptionPane.showInputDialog(null,
                AppLocal.getIntString("share.main.pickip"), title(),
                JOptionPane.QUESTION_MESSAGE, null, addresses.toArray(),
                addresses.get(0));
        // Cancelling the picker returns null, which aborts setupMain.
        return choice == null ? null : choice.toString();
    }

    /**
     * Asks for the root password of a MariaDB server that is already
     * listening locally. A button tries to read a saved root password from
     * the temp directory. Loops until the password is accepted by the
     * local server.
     */
    private static String askRootPassword() {
        JPasswordField field = new JPasswordField(20);
        JButton autofill = new JButton(
                AppLocal.getIntString("share.main.autofill"));
        // The button is disabled while the saved root password is read, and this read happens on
        // the event thread.
        autofill.addActionListener(e -> {
            autofill.setEnabled(false);
            String password = MariaDbInstaller.readRootPassword(
                    Paths.get(System.getProperty("java.io.tmpdir")));
            autofill.setEnabled(true);
            if (password == null) {
                JOptionPane.showMessageDialog(autofill,
                        AppLocal.getIntString("share.main.autofill.fail"),
                        title(), JOptionPane.WARNING_MESSAGE);
            } else {
                field.setText(password);
            }
        });
        while (true) {
            int answer = JOptionPane.showConfirmDialog(null,
                    new Object[]{AppLocal.getIntString("share.main.ask.root"),
                            field, autofill},
                    title(), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return null;
            }
            String password = new String(field.getPassword()).trim();
            // The empty schema tests a plain server login as root. The loop repeats until a
            // password is accepted or the user cancels.
            String error = ShareDatabase.connectError("127.0.0.1", ShareDatabase.PORT, "", "root", password);
            if (error == null) {
                return password;
            }
            JOptionPane.showMessageDialog(null,
                    AppLocal.getIntString("share.err.root", error),
                    title(), JOptionPane.ERROR_MESSAGE);
            field.setText("");
        }
    }

    /** Installs the bundled msi behind a small modal progress dialog. */
    private static boolean installServer(Path msi, String rootPassword) {
        // This dialog is modal, so setVisible below blocks until the worker disposes it.
        JDialog progress = new JDialog((Frame) null, title(), true);
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
        panel.add(new JLabel(AppLocal.getIntString("share.installing")), BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        progress.setContentPane(panel);
        // The user cannot close this dialog; only the worker's dispose ends it.
        progress.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progress.setPreferredSize(new Dimension(420, 120));
        progress.pack();
        progress.setLocationRelativeTo(null);

        // Result codes: 0 means success and any other installer exit code is passed through. -2
        // means the port never opened, and -1 means an I/O error or interruption. A one-element
        // array lets the lambda write the result.
        final int[] result = {-1};
        Thread worker = new Thread(() -> {
            try {
                result[0] = MariaDbInstaller.install(msi, rootPassword,
                        Files.createTempDirectory("duopos-db"));
                // wait up to about two minutes for the server port to open
                for (int i = 0; i < 120 && result[0] == 0
                        && !ShareDatabase.portOpen("127.0.0.1", ShareDatabase.PORT, 500); i++) {
                    Thread.sleep(1000);
                }
                if (result[0] == 0 && !ShareDatabase.portOpen("127.0.0.1", ShareDatabase.PORT, 500)) {
                    result[0] = -2;
                }
            } catch (IOException | InterruptedException ex) {
                result[0] = -1;
            }
            // The dispose is queued after the result is written, so by the time setVisible
            // returns, result[0] is final.
            SwingUtilities.invokeLater(progress::dispose);
        }, "duopos-db-install");
        worker.start();
        progress.setVisible(true);

        // The raw code is shown to the user, for example -2 for a server that never started
        // listening.
        if (result[0] != 0) {
            JOptionPane.showMessageDialog(null,
                    AppLocal.getIntString("share.main.err.install", String.valueOf(result[0])),
                    title(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    static void showCode(String code, Path file) {
        JTextArea area = new JTextArea(code, 4, 46);
        area.setLineWrap(true);
        area.setEditable(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 13));
        JButton copy = new JButton(AppLocal.getIntString("share.code.copy"));
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(code), null));

        JPanel panel = new JPanel(new BorderLayout(0, 8));
        JLabel msg = new JLabel("<html>"
                + AppLocal.getIntString("share.main.done").replace("\n", "<br>")
                + "</html>");
        panel.add(msg, BorderLayout.NORTH);
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(0, 6));
        south.add(copy, BorderLayout.NORTH);
        // A null file means the code could not be saved, so only the copy button is offered.
        if (file != null) {
            south.add(new JLabel("<html>"
                    + AppLocal.getIntString("share.code.saved", file.toString())
                    + "</html>"), BorderLayout.CENTER);
        }
        panel.add(south, BorderLayout.SOUTH);
        JOptionPane.showMessageDialog(null, panel, title(), JOptionPane.INFORMATION_MESSAGE);
    }

    // ------------------------------------------------------------------
    // Sub tablet
    // ------------------------------------------------------------------

    /** Re-pair flow for a sub stuck in ShareWait: drop readiness, re-enter. */
    static boolean resetSub(AppConfig config) throws IOException {
        // Readiness is dropped and saved first, so a crash mid-wizard makes setup run again on the
        // next start.
        config.setProperty(READY, "false");
        config.save();
        if (setupSub(config)) {
            return true;
        }
        // still pointed at the old pairing
        config.setProperty(READY, "true");
        config.save();
        return false;
    }

    private static boolean setupSub(AppConfig config) {
        // The pasted text survives each loop round, so a bad code stays in the box for correction.
        String pasted = "";
        while (true) {
            JTextArea area = new JTextArea(pasted, 4, 46);
            area.setLineWrap(true);
            area.setFont(new Font("Monospaced", Font.PLAIN, 13));
            JButton paste = new JButton(AppLocal.getIntString("share.code.paste"));
            paste.addActionListener(e -> {
                try {
                    Object data = Toolkit.getDefaultToolkit().getSystemClipboard()
                            .getData(DataFlavor.stringFlavor);
                    // Clipboard errors are ignored, and a non-text clipboard simply leaves the box
                    // unchanged.
                    area.setText(String.valueOf(data));
                } catch (Exception ignore) {
                }
            });
            int answer = JOptionPane.showConfirmDialog(null,
                    new Object[]{AppLocal.getIntString("share.sub.ask"),
                            new JScrollPane(area), paste},
                    title(), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return false;
            }
            pasted = area.getText();
            ShareCode code = ShareCode.decode(pasted);
            if (code == null) {
                JOptionPane.showMessageDialog(null,
                        AppLocal.getIntString("share.sub.badcode"), title(),
                        JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // The code is saved only after it connects now; any failure reopens the prompt.
            String error = ShareDatabase.connectError(code.host, code.port,
                    code.schema, code.user, code.password);
            if (error != null) {
                JOptionPane.showMessageDialog(null,
                        AppLocal.getIntString("share.sub.err.connect", code.host, error),
                        title(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            try {
                apply(config, code, "sub");
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), title(),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
            JOptionPane.showMessageDialog(null, AppLocal.getIntString("share.sub.ok"),
                    title(), JOptionPane.INFORMATION_MESSAGE);
            return true;
        }
    }
}
