package com.brivaro.pos.nas;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.util.AltEncrypter;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * First-run question for a point of sale on the shop network. The app asks once
 * where the NAS is.
 *
 * <p>Without the {@code duopos.nas} system property this does nothing and the
 * existing properties are untouched.
 */
public final class NasSetup {

    /** Config key that records that the question has been answered. */
    public static final String READY = "nas.ready";

    public static final String OPTIONS = "?zeroDateTimeBehavior=convertToNull";

    /**
     * Host names are 1 to 253 characters (1 + 251 + 1) and must start and end with a letter or
     * digit; a single character is accepted through the optional group.
     */
    private static final Pattern HOST = Pattern.compile(
            "[A-Za-z0-9]([A-Za-z0-9._-]{0,251}[A-Za-z0-9])?");
    /**
     * Schema names are 1 to 64 letters, digits or underscores.
     */
    private static final Pattern SCHEMA = Pattern.compile("[A-Za-z0-9_]{1,64}");

    private NasSetup() {
    }

    /** True only when the {@code duopos.nas} system property is set. */
    public static boolean enabled() {
        return Boolean.getBoolean("duopos.nas");
    }

    /**
     * Returns a resource key when the answer cannot be used, or null when it can.
     * Keys rather than text so the message can be localised.
     */
    static String problem(String host, String port, String schema, String user, String password) {
        if (!HOST.matcher(host).matches()) {
            return "nas.err.host";
        }
        try {
            // Any text that is not a whole number, including an empty field, gives the port error.
            int p = Integer.parseInt(port);
            if (p < 1 || p > 65535) {
                return "nas.err.port";
            }
        } catch (NumberFormatException ex) {
            return "nas.err.port";
        }
        if (!SCHEMA.matcher(schema).matches()) {
            return "nas.err.schema";
        }
        // User and password are only checked for being non-empty; the server decides whether they
        // are right.
        if (user.isEmpty() || password.isEmpty()) {
            return "nas.err.user";
        }
        return null;
    }

    static String url(String host, String port) {
        // The URL ends at the slash, without the schema; callers append the schema or store it
        // separately as db.schema.
        return "jdbc:mariadb://" + host + ":" + port + "/";
    }

    /**
     * The repair path. Clears the ready flag and asks again, saving into the
     * config that was passed in.
     */
    static boolean reset(AppConfig config) throws IOException {
        // The flag is saved as false before the dialog opens, so a crash or kill during the
        // question leaves a till that asks again at the next launch.
        config.setProperty(READY, "false");
        config.save();
        // A successful ask saves through apply, which sets the flag back to true itself.
        if (ask(config)) {
            return true;
        }
        // They backed out. Keep the previous connection settings.
        config.setProperty(READY, "true");
        config.save();
        return false;
    }

    /**
     * Ask once. If it has been asked, or this is not a NAS till, do nothing.
     */
    public static void runIfNeeded(com.brivaro.pos.forms.AppConfig config) {
        if (!enabled() || "true".equals(config.getProperty(READY))) {
            return;
        }
        // This also covers a failed save in apply.
        if (!ask(config)) {
            // A till with no database is the one broken state we will not leave
            // behind. The next launch asks again.
            JOptionPane.showMessageDialog(null, AppLocal.getIntString("nas.cancel.exit"),
                    title(), JOptionPane.WARNING_MESSAGE);
            // READY was never set, so the next launch asks again.
            System.exit(0);
        }
    }

    private static String title() {
        return AppLocal.getIntString("nas.title");
    }

    /** Opens a real session. The port knocking is not what tells them it works. */
    static String connectError(String host, String port, String schema, String user, String password) {
        // Knock the door first so a dead host is a short wait.
        try (Socket probe = new Socket()) {
            // The port must already be numeric; a NumberFormatException here is not caught.
            // Callers pass a port that has passed problem() or came from an int.
            probe.connect(new InetSocketAddress(host, Integer.parseInt(port)), 4000);
        } catch (IOException unreachable) {
            return AppLocal.getIntString("nas.err.noreach", host + ":" + port);
        }
        // Worst case for a reachable host that does not answer: about 4 s for the probe, 6 s to
        // connect and 5 s for isValid.
        try (Connection c = DriverManager.getConnection(
                url(host, port) + schema + "?connectTimeout=6000", user, password)) {
            return c.isValid(5) ? null : "not valid";
        } catch (SQLException ex) {
            // Anything after the probe comes back as the driver's own text, not as a resource key.
            return ex.getMessage();
        }
    }

    private static boolean ask(com.brivaro.pos.forms.AppConfig config) {
        JTextField txtHost = new JTextField(
                config.getProperty("nas.host") == null ? "" : config.getProperty("nas.host"), 22);
        // Port, schema and user get fixed defaults only; the host is prefilled from nas.host when
        // one was saved.
        JTextField txtPort = new JTextField("3306", 6);
        JTextField txtSchema = new JTextField("unicentaopos", 22);
        JTextField txtUser = new JTextField("duopos", 22);
        JPasswordField txtPassword = new JPasswordField(22);

        String[] earlier = earlierConnection();
        // An earlier install is only offered when this config has no host, so a repair keeps what
        // this till already used.
        if (earlier != null && txtHost.getText().trim().isEmpty()) {
            txtHost.setText(earlier[0]);
            txtPort.setText(earlier[1]);
            txtSchema.setText(earlier[2]);
            txtUser.setText(earlier[3]);
            txtPassword.setText(earlier[4]);
        }

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(3, 3, 3, 3);
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        g.gridy = 0;
        g.gridwidth = 2;
        // The form is built once and reused on every pass of the loop, so what was typed survives
        // an error message.
        form.add(new JLabel("<html>" + AppLocal.getIntString("nas.ask").replace("\n", "<br>")
                + (earlier != null ? "<br><br><b>" + AppLocal.getIntString("ui.nas.earlier") + "</b>" : "") + "</html>"), g);
        g.gridwidth = 1;
        String[] keys = {"nas.label.host", "nas.label.port", "nas.label.schema",
                "nas.label.user", "nas.label.password"};
        Component[] fields = {txtHost, txtPort, txtSchema, txtUser, txtPassword};
        for (int i = 0; i < keys.length; i++) {
            g.gridy = i + 1;
            g.gridx = 0;
            form.add(new JLabel(AppLocal.getIntString(keys[i])), g);
            g.gridx = 1;
            form.add(fields[i], g);
        }

        while (true) {
            int r = JOptionPane.showConfirmDialog(null, form, title(),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Anything other than OK, including closing the window (CLOSED_OPTION, -1), counts as
            // backing out.
            if (r != 0) {
                return false;
            }
            String h = txtHost.getText().trim();
            String p = txtPort.getText().trim();
            String s = txtSchema.getText().trim();
            String u = txtUser.getText().trim();
            String pw = new String(txtPassword.getPassword()).trim();

            String problem = problem(h, p, s, u, pw);
            if (problem != null) {
                JOptionPane.showMessageDialog(null, AppLocal.getIntString(problem), title(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            String err = connectError(h, p, s, u, pw);
            if (err != null) {
                JOptionPane.showMessageDialog(null, AppLocal.getIntString("nas.err.connect", h, err), title(), JOptionPane.ERROR_MESSAGE);
                continue;
            }
            try {
                apply(config, h, p, s, u, pw);
            } catch (IOException e) {
                // A failed save ends the question rather than asking again; the connection itself
                // was fine.
                JOptionPane.showMessageDialog(null, e.getMessage(), title(), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            JOptionPane.showMessageDialog(null, AppLocal.getIntString("nas.ok"), title(), JOptionPane.INFORMATION_MESSAGE);
            return true;
        }
    }

    /**
     * The connection an earlier NAS install saved under LOCALAPPDATA, offered
     * as defaults for the form. Returns host, port, schema, user and password,
     * or null when there is nothing usable.
     */
    static String[] earlierConnection() {
        String base = System.getenv("LOCALAPPDATA");
        if (base == null) {
            return null;
        }
        File file = new File(new File(base, "DuoPOS-NAS"), "unicentaopos.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException ignore) {
            return null;
        }
        // Missing keys read as empty strings, so the checks below see empty values and never null.
        String url = p.getProperty("db.URL", "");
        String user = p.getProperty("db.user", "");
        String password = p.getProperty("db.password", "");
        // Only a finished setup is offered.
        if (!"true".equals(p.getProperty(READY))) {
            return null;
        }
        // A port is optional here, with 3306 as the default. Host text containing ':' or '/' does
        // not match, so such a URL offers nothing.
        Matcher m = Pattern.compile("jdbc:(?:mariadb|mysql)://([^:/]+)(?::(\\d+))?/").matcher(url);
        if (!m.find() || user.isEmpty()) {
            return null;
        }
        if (password.startsWith("crypt:")) {
            // The key string is built from the user, the same way apply builds it, so the password
            // only decodes with the user it was saved with.
            password = new AltEncrypter("cypherkey" + user).decrypt(password.substring(6));
        }
        return new String[] {
            m.group(1), m.group(2) == null ? "3306" : m.group(2),
            p.getProperty("db.schema", "unicentaopos"), user, password == null ? "" : password
        };
    }

    static void apply(com.brivaro.pos.forms.AppConfig config, String host, String port, String schema,
            String user, String password) throws IOException {
        String launchDir = System.getProperty("dirname.path");
        // The driver jar is looked up in the launch directory when dirname.path is set, otherwise
        // relative to the working directory.
        String driverLib = new File(launchDir == null ? "./" : launchDir,
                "mariadb-java-client-3.5.11.jar").getAbsolutePath();

        config.setProperty("db.engine", "MariaDB");
        config.setProperty("db.driverlib", driverLib);
        config.setProperty("db.driver", "org.mariadb.jdbc.Driver");
        config.setProperty("db.name", "NAS DB");
        // The saved URL has no schema; it is kept in db.schema and the options in db.options.
        config.setProperty("db.URL", url(host, port));
        config.setProperty("db.schema", schema);
        config.setProperty("db.options", OPTIONS);
        config.setProperty("db.user", user);
        // Saving a different user requires saving the password again, because the stored value is
        // keyed on that user.
        config.setProperty("db.password", "crypt:" + new AltEncrypter("cypherkey" + user).encrypt(password));
        config.setProperty("db.multi", "false");
        config.setProperty("nas.host", host);
        // READY is set last and everything is written in a single save.
        config.setProperty(READY, "true");
        config.save();
    }
}
