/*
 * edits the connection settings of up to four additional databases, drawn as blocks under a fixed,
 * mostly read-only summary of the first one. loadProperties fills every block from the
 * configuration and shows only those with content. addBlock reveals a hidden block filled with
 * defaults taken from the first database, and removeBlock clears and hides one. saveProperties
 * writes visible blocks in full and hidden ones as empty values. one DirtyManager listens to every
 * editable field, checkbox and combo, and load and save reset it; load must run before add for new
 * blocks to inherit the configured driver settings.
 */
package com.brivaro.pos.config;

import com.brivaro.data.loader.Session;
import com.brivaro.data.user.DirtyManager;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.DbChoices;
import com.brivaro.pos.forms.DriverWrapper;
import com.brivaro.pos.util.AltEncrypter;
import com.brivaro.pos.util.DirectoryEvent;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * additional databases beyond the first. each one is switched on explicitly
 * with its own checkbox.
 *
 * <p>while none of the others is switched on, the first database is saved as
 * in use.
 *
 * @see DbChoices
 */
public class JPanelConfigDbMore extends JPanel implements PanelConfig {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);
    /**
     * defaults for a new block, also used by fillDriver for any engine but Derby and MySQL; test
     * joins url, schema and options with nothing between them, so the url field has to end where
     * the schema name begins.
     */
    private static final String DEFAULT_URL = "jdbc:mariadb://";
    private static final String DEFAULT_SCHEMA = "unicentaopos";
    private static final String DEFAULT_OPTIONS = "?zeroDateTimeBehavior=convertToNull";

    private final DirtyManager dirty = new DirtyManager();
    /**
     * slot 0 is never created, because the first database lives in the separate first panel; every
     * loop runs i from 1 to 4, block i is read and written under DbChoices.prefix(i) and titled i
     * + 1.
     */
    private final Block[] blocks = new Block[5]; // indexed 1..4
    /**
     * this checkbox and firstName are the only parts of the first database that feed dirty and get
     * saved.
     */
    private final JCheckBox firstUse = new JCheckBox(AppLocal.getIntString("ui.db.use"));
    /**
     * refresh hides this button once all four blocks are visible.
     */
    private final JButton add = new JButton(AppLocal.getIntString("dbmore.add"));

    // the first database's driver settings, used as defaults for the others
    private String firstDriverLib = "";
    private String firstDriverClass = "";
    /**
     * MariaDB is the fallback and also the combo's first item, so setSelectedItem finds an entry;
     * a name the combo lacks leaves its current selection unchanged.
     */
    private String firstEngine = "MariaDB";

    // the fixed first block
    private final JPanel first = new JPanel(new GridBagLayout());
    /**
     * firstKind and firstAddress only display db.engine (or a guess from db.driver) and db.URL,
     * and saveProperties never reads them back.
     */
    private final JTextField firstKind = new JTextField(12);
    private final JTextField firstAddress = new JTextField(12);
    private final JTextField firstName = new JTextField(12);

    /**
     * the layout is built once: hint, first block, four hidden blocks, then the add button; blocks
     * are later only shown or hidden, never created or removed, so their listeners stay attached.
     */
    public JPanelConfigDbMore() {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JComponent hint = ConfigHelp.text(AppLocal.getIntString("dbmore.hint"));
        hint.setAlignmentX(LEFT_ALIGNMENT);

        firstUse.setFont(FONT);
        firstUse.setOpaque(false);
        firstUse.setAlignmentX(LEFT_ALIGNMENT);
        firstUse.addActionListener(dirty);
        firstName.getDocument().addDocumentListener(dirty);

        add(hint);
        add(Box.createVerticalStrut(6));
        add(firstBlock());
        add(Box.createVerticalStrut(6));

        for (int i = 1; i < 5; i++) {
            blocks[i] = new Block(i);
            blocks[i].setVisible(false);
            add(blocks[i]);
        }

        add.setFont(FONT);
        add.setAlignmentX(LEFT_ALIGNMENT);
        add.addActionListener(e -> addBlock());
        add(Box.createVerticalStrut(6));
        add(add);

        // all blocks start hidden, so the add button starts visible.
        refresh();
    }

    // the first database; only its name can be edited here
    private JPanel firstBlock() {
        first.setOpaque(false);
        first.setAlignmentX(LEFT_ALIGNMENT);
        // the first block is titled 1 and additional block i is titled i + 1, so the titles run 1
        // to 5.
        first.setBorder(BorderFactory.createTitledBorder(AppLocal.getIntString("dbmore.title", "1")));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 6, 3, 6);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        // the use checkbox spans both columns above the name, engine and address rows, which start
        // at row 1.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        first.add(firstUse, c);

        c.gridwidth = 1;
        int y = 1;
        Object[][] rows = {
            {"dbmore.name", firstName},
            {"dbmore.engine", firstKind},
            {"dbmore.url", firstAddress}};
        for (Object[] row : rows) {
            JLabel label = new JLabel(AppLocal.getIntString((String) row[0]));
            label.setFont(FONT);
            JTextField field = (JTextField) row[1];
            field.setFont(FONT);
            field.setEditable(field == firstName); // the engine and address are only shown

            c.gridy = y++;
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            first.add(label, c);

            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            first.add(field, c);
        }
        return first;
    }

    /**
     * one additional database; as an inner class its buttons and listeners reach the panel's dirty
     * manager, fillDriver, test and removeBlock directly.
     */
    private final class Block extends JPanel {

        final int index;
        final JCheckBox use = new JCheckBox(AppLocal.getIntString("dbmore.use"));
        final JComboBox<String> engine = new JComboBox<>(new String[]{"MariaDB", "MySQL", "Apache Derby"});
        final JTextField driverLib = new JTextField(12);
        final JTextField driverClass = new JTextField(12);
        final JTextField name = new JTextField(12);
        final JTextField url = new JTextField(12);
        final JTextField schema = new JTextField(12);
        final JTextField options = new JTextField(12);
        final JTextField user = new JTextField(12);
        final JPasswordField password = new JPasswordField(12);
        /**
         * set while loadProperties or defaults() picks the engine in code, so the engine listener
         * skips fillDriver, which would otherwise overwrite the driver, url, schema and options
         * just being filled in.
         */
        boolean loading;

        Block(int index) {
            super(new GridBagLayout());
            this.index = index;
            setOpaque(false);
            setAlignmentX(LEFT_ALIGNMENT);
            setBorder(BorderFactory.createTitledBorder(AppLocal.getIntString("dbmore.title", String.valueOf(index + 1))));

            use.setFont(FONT);
            use.setOpaque(false);
            use.setToolTipText(AppLocal.getIntString("dbmore.usehint"));

            JButton remove = new JButton(AppLocal.getIntString("dbmore.remove"));
            remove.setFont(FONT);
            remove.addActionListener(e -> removeBlock(this));

            JButton test = new JButton(AppLocal.getIntString("dbmore.test"));
            test.setFont(FONT);
            test.addActionListener(e -> test(this));

            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            top.setOpaque(false);
            top.add(use);
            top.add(test);
            top.add(remove);

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 6, 3, 6);
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 4;
            add(top, c);

            engine.setFont(FONT);

            JButton pick = new JButton(new ImageIcon(getClass().getResource("/com/brivaro/images/fileopen.png")));
            pick.addActionListener(new DirectoryEvent(driverLib));
            JPanel lib = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            lib.setOpaque(false);
            lib.add(driverLib);
            lib.add(pick);

            int y = 1;
            // the fourth cell holds a blank label, so the hint text still sits in the same
            // four-column grid as the other rows.
            row(c, y++, "dbmore.engine", engine, "dbmore.engineHint", new JLabel(" "));
            row(c, y++, "dbmore.driverlib", lib, "dbmore.driverclass", driverClass);
            row(c, y++, "dbmore.name", name, "dbmore.schema", schema);
            row(c, y++, "dbmore.url", url, "dbmore.user", user);
            row(c, y, "dbmore.options", options, "dbmore.password", password);

            // picking an engine by hand replaces driver library, class, url, schema and options
            // with that engine's values.
            engine.addActionListener(e -> {
                if (!loading) {
                    fillDriver(this);
                }
            });
            engine.addActionListener(dirty);
            // the JPasswordField is a JTextField, so this one loop gives the password field the
            // font and the dirty listener as well.
            for (JTextField f : new JTextField[]{driverLib, driverClass, name, url, schema, options, user, password}) {
                f.setFont(FONT);
                f.getDocument().addDocumentListener(dirty);
            }
            use.addActionListener(dirty);
        }

        /**
         * lays out one grid row as label, field, label, field; the two fields split the spare
         * width evenly at weight .5 and the labels keep their natural size; weightx and fill are
         * reset at the end so the shared constraints start neutral for the next call.
         */
        private void row(GridBagConstraints c, int y, String key1, Component f1, String key2, Component f2) {
            c.gridwidth = 1;
            c.gridy = y;
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            add(label(key1), c);
            c.gridx = 1;
            c.weightx = .5;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(f1, c);
            c.gridx = 2;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            add(label(key2), c);
            c.gridx = 3;
            c.weightx = .5;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(f2, c);
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
        }

        private JLabel label(String key) {
            JLabel l = new JLabel(AppLocal.getIntString(key));
            l.setFont(FONT);
            return l;
        }

        boolean filled() {
            return !url.getText().trim().isEmpty() || !name.getText().trim().isEmpty()
                    || !schema.getText().trim().isEmpty();
        }

        /**
         * the engine selection is left as it is; the text changes fire the document listeners and
         * so mark the panel dirty.
         */
        void clear() {
            name.setText("");
            driverLib.setText("");
            driverClass.setText("");
            url.setText("");
            schema.setText("");
            options.setText("");
            user.setText("");
            password.setText("");
            use.setSelected(false);
        }

        /**
         * the block starts switched on with the first database's engine and driver settings, but
         * url, schema and options always take the MariaDB-style defaults, whatever engine that is.
         */
        void defaults() {
            clear();
            loading = true;
            engine.setSelectedItem(firstEngine);
            loading = false;
            driverLib.setText(firstDriverLib);
            driverClass.setText(firstDriverClass);
            url.setText(DEFAULT_URL);
            schema.setText(DEFAULT_SCHEMA);
            options.setText(DEFAULT_OPTIONS);
            use.setSelected(true);
        }
    }

    /**
     * a jar is placed next to the first database's driver library: with db.driverlib
     * /opt/lib/a.jar, dir is /opt/lib and the jar path is absolute there; an empty library, or a
     * bare a.jar whose getParent is null, gives ./ resolved against the working directory.
     */
    private void fillDriver(Block b) {
        String dir = firstDriverLib.isEmpty() ? "./" : new File(firstDriverLib).getParent();
        dir = dir == null ? "./" : dir;
        String kind = String.valueOf(b.engine.getSelectedItem());
        // for Derby the url is a folder under the user's home and the schema part carries the
        // database name with create=true, so url + schema form one embedded database path; options
        // are emptied because they would be appended right after that attribute.
        if ("Apache Derby".equals(kind)) {
            b.driverLib.setText(new File(dir, "derbytools-10.17.1.0.jar").getAbsolutePath());
            b.driverClass.setText("org.apache.derby.jdbc.EmbeddedDriver");
            b.url.setText("jdbc:derby:" + System.getProperty("user.home") + "/.brivaro/");
            b.schema.setText("unicentaopos-database;create=true");
            b.options.setText("");
        } else if ("MySQL".equals(kind)) {
            b.driverLib.setText(new File(dir, "mysql-connector-j-26.10.0.jar").getAbsolutePath());
            b.driverClass.setText("com.mysql.cj.jdbc.Driver");
            b.url.setText("jdbc:mysql://localhost:3306/");
            b.schema.setText("unicentaopos");
            b.options.setText(DEFAULT_OPTIONS);
        } else {
            b.driverLib.setText(new File(dir, "mariadb-java-client-3.5.11.jar").getAbsolutePath());
            b.driverClass.setText("org.mariadb.jdbc.Driver");
            b.url.setText(DEFAULT_URL);
            b.schema.setText(DEFAULT_SCHEMA);
            b.options.setText(DEFAULT_OPTIONS);
        }
    }

    /**
     * the lowest-numbered hidden block is used, so gaps left by removal fill first: with blocks 1
     * and 3 shown, add opens block 2.
     */
    private void addBlock() {
        for (int i = 1; i < 5; i++) {
            if (!blocks[i].isVisible()) {
                blocks[i].defaults();
                blocks[i].setVisible(true);
                dirty.setDirty(true);
                break;
            }
        }
        refresh();
    }

    /**
     * a hidden block is saved with empty values, so the removal lasts once the panel is saved.
     */
    private void removeBlock(Block block) {
        block.clear();
        block.setVisible(false);
        dirty.setDirty(true);
        refresh();
    }

    /**
     * add is hidden only while all four blocks are visible; revalidate is needed because showing
     * or hiding a block changes the layout's preferred size.
     */
    private void refresh() {
        boolean all = true;
        for (int i = 1; i < 5; i++) {
            all &= blocks[i].isVisible();
        }
        add.setVisible(!all);
        revalidate();
        repaint();
    }

    // a throw-away connection is enough to judge the settings
    private void test(Block b) {
        try {
            // a missing jar, an unknown class or a failed instantiation all land in the outer
            // catch and are shown with their message.
            URLClassLoader loader = new URLClassLoader(new URL[]{new File(b.driverLib.getText()).toURI().toURL()});
            DriverManager.registerDriver(new DriverWrapper(
                    (Driver) Class.forName(b.driverClass.getText(), true, loader).newInstance()));
            String full = b.url.getText().trim() + b.schema.getText().trim() + b.options.getText().trim();
            Session session = new Session(full, b.user.getText(), new String(b.password.getPassword()));
            Connection connection = session.getConnection();
            // isValid waits at most 3 seconds; a null or invalid connection gets the failure
            // message with an empty detail.
            if (connection == null || !connection.isValid(3)) {
                JOptionPane.showMessageDialog(this, AppLocal.getIntString("dbmore.fail", ""),
                        AppLocal.getIntString("dbmore.test"), JOptionPane.WARNING_MESSAGE);
            } else {
                // connecting proves the settings; the product count shows whether the schema holds data
                String data;
                try (Statement st = connection.createStatement();
                        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM products")) {
                    rs.next();
                    data = AppLocal.getIntString("dbmore.okdata", b.schema.getText().trim(),
                            String.valueOf(rs.getLong(1)));
                } catch (SQLException noTables) {
                    // any SQLException from the count, such as a schema without a products table,
                    // is reported as a reachable but empty schema, not as a failure.
                    data = AppLocal.getIntString("dbmore.okempty", b.schema.getText().trim());
                }
                JOptionPane.showMessageDialog(this, AppLocal.getIntString("dbmore.ok") + "\n" + data,
                        AppLocal.getIntString("dbmore.test"), JOptionPane.INFORMATION_MESSAGE);
            }
            session.close();
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null instead of failing.
            JOptionPane.showMessageDialog(this, AppLocal.getIntString("dbmore.fail", String.valueOf(e.getMessage())),
                    AppLocal.getIntString("dbmore.test"), JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public void loadProperties(AppConfig config) {
        // the first database's driver settings are recorded before the blocks are filled, because
        // defaults() and fillDriver reuse them.
        firstDriverLib = nz(config.getProperty("db.driverlib"));
        firstDriverClass = nz(config.getProperty("db.driver"));
        firstEngine = nz(config.getProperty("db.engine")).isEmpty()
                ? "MariaDB" : config.getProperty("db.engine");

        // only the exact text false switches the first database off, so a missing key keeps it in
        // use.
        firstUse.setSelected(!"false".equals(config.getProperty("db.use")));
        // Locale.ROOT keeps the lowercase driver name independent of the user's locale before the
        // contains checks.
        String driver = nz(config.getProperty("db.driver")).toLowerCase(Locale.ROOT);
        // db.engine wins when set; otherwise the driver class decides, e.g.
        // org.apache.derby.jdbc.EmbeddedDriver shows Apache Derby and an empty driver shows
        // MariaDB.
        firstKind.setText(!nz(config.getProperty("db.engine")).isEmpty() ? config.getProperty("db.engine")
                : driver.contains("derby") ? "Apache Derby"
                : driver.contains("sqlite") ? "SQLite" : driver.contains("mysql") ? "MySQL" : "MariaDB");
        firstAddress.setText(nz(config.getProperty("db.URL")));
        firstName.setText(nz(config.getProperty("db.name")));
        // caret at 0 keeps the start of a long URL in view.
        firstAddress.setCaretPosition(0);

        // the older db.multi flag switches on the first additional block
        boolean legacy = Boolean.parseBoolean(config.getProperty("db.multi"));

        for (int i = 1; i < 5; i++) {
            String p = DbChoices.prefix(i);
            Block b = blocks[i];
            b.loading = true;
            String eng = nz(config.getProperty(p + ".engine"));
            // a block with no engine of its own shows the first database's engine, chosen under
            // loading so fillDriver stays out of it.
            b.engine.setSelectedItem(eng.isEmpty() ? firstEngine : eng);
            b.loading = false;

            String lib = nz(config.getProperty(p + ".driverlib"));
            String cls = nz(config.getProperty(p + ".driver"));
            // an empty driver library or class falls back to the first database's value.
            b.driverLib.setText(lib.isEmpty() ? firstDriverLib : lib);
            b.driverClass.setText(cls.isEmpty() ? firstDriverClass : cls);
            b.name.setText(nz(config.getProperty(p + ".name")));
            b.url.setText(nz(config.getProperty(p + ".URL")));
            b.schema.setText(nz(config.getProperty(p + ".schema")));
            b.options.setText(nz(config.getProperty(p + ".options")));

            String user = nz(config.getProperty(p + ".user"));
            String password = nz(config.getProperty(p + ".password"));
            // a value is decrypted again while it still starts with crypt:, for at most five
            // passes, using the same text plus user name that saveProperties encrypts with; a
            // value without the prefix is used as plain text.
            for (int d = 0; d < 5 && password != null && password.startsWith("crypt:"); d++) {
                password = new AltEncrypter("cypherkey" + user).decrypt(password.substring(6));
            }
            b.user.setText(user);
            b.password.setText(nz(password));

            // without its own use flag, only the first additional block follows db.multi
            String use = config.getProperty(p + ".use");
            // an explicit use value always wins, and only the exact text true ticks the box, so
            // TRUE leaves it off.
            b.use.setSelected(use == null ? (legacy && i == 1) : "true".equals(use));

            // a block shows when it has a stored engine, a name, a user or a ticked use box; url
            // or schema alone leave it hidden, and the next save writes them empty.
            boolean filled = !nz(config.getProperty(p + ".engine")).isEmpty()
                    || !b.name.getText().trim().isEmpty() || !b.user.getText().trim().isEmpty() || b.use.isSelected();
            b.setVisible(filled);
        }
        refresh();
        // filling the fields fired the document listeners, so dirty is reset last to report only
        // the user's own edits.
        dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        // the first database stays in use while no other one is switched on
        config.setProperty("db.use", Boolean.toString(firstUse.isSelected() || !anyUsed()));
        // only the name is written for the first database; its engine and address are not written
        // here.
        config.setProperty("db.name", firstName.getText().trim());

        for (int i = 1; i < 5; i++) {
            String p = DbChoices.prefix(i);
            Block b = blocks[i];
            // a section on screen always saves its content, even while switched off, so a
            // half-typed connection is not dropped; a hidden one is saved empty
            boolean shown = b.isVisible();
            config.setProperty(p + ".engine", shown ? String.valueOf(b.engine.getSelectedItem()) : "");
            config.setProperty(p + ".driverlib", shown ? b.driverLib.getText() : "");
            config.setProperty(p + ".driver", shown ? b.driverClass.getText() : "");
            config.setProperty(p + ".name", shown ? b.name.getText() : "");
            config.setProperty(p + ".URL", shown ? b.url.getText() : "");
            config.setProperty(p + ".schema", shown ? b.schema.getText() : "");
            config.setProperty(p + ".options", shown ? b.options.getText() : "");
            config.setProperty(p + ".user", shown ? b.user.getText() : "");
            String password = shown ? new String(b.password.getPassword()) : "";
            // the crypt: prefix is always written, even for an empty password, and is encrypted
            // with the user name saved beside it, so loadProperties decrypts it with the same
            // pair; a hidden block gets an empty password under an empty user.
            config.setProperty(p + ".password", "crypt:"
                    + new AltEncrypter("cypherkey" + (shown ? b.user.getText() : "")).encrypt(password));
            // only a visible block with its box ticked is stored as in use.
            config.setProperty(p + ".use", Boolean.toString(shown && b.use.isSelected()));
        }
        // superseded by the per-database use flags
        config.setProperty("db.multi", "false");
        dirty.setDirty(false);
    }

    // true while an additional database has been switched on
    private boolean anyUsed() {
        for (int i = 1; i < 5; i++) {
            // a ticked box on a hidden block counts as off, which matches what saveProperties
            // writes.
            if (blocks[i].isVisible() && blocks[i].use.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * turns a missing property into an empty string, so the calls above can compare and trim
     * without null checks.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    @Override
    public boolean hasChanged() {
        return dirty.isDirty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }
}
