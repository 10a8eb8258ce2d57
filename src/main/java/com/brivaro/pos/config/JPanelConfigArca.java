/*
 * Edits the ARCA electronic-invoicing settings kept as arca.* properties in AppConfig.
 * loadProperties fills the widgets from the config and then clears the shared DirtyManager, which
 * every input notifies on edit so that hasChanged reports unsaved changes. saveProperties writes
 * the widgets back, normalised, and clears the flag again. The test button builds an ArcaSettings
 * from the unsaved fields and runs ArcaService.test on a SwingWorker, showing the outcome in the
 * status label.
 */
package com.brivaro.pos.config;

import com.brivaro.data.user.DirtyManager;
import com.brivaro.pos.arca.ArcaSettings;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Configuração da fiscalização eletrônica ARCA: dados do emissor,
 * certificado, endereços dos serviços e teste de conexão.
 */
public class JPanelConfigArca extends JPanel implements PanelConfig {

    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

    /**
     * Shared listener for every input; loadProperties and saveProperties reset it, so it only
     * reflects edits made since the last load or save.
     */
    private final DirtyManager dirty = new DirtyManager();
    private AppConfig config;

    private final JCheckBox enabled = new JCheckBox(AppLocal.getIntString("label.arcaenable"));
    /**
     * Item order matters: index 0 is test and index 1 is production, and typed, loadProperties and
     * saveProperties all rely on that mapping.
     */
    private final JComboBox<String> environment
            = new JComboBox<>(new String[]{AppLocal.getIntString("label.arcaenvtest"),
                AppLocal.getIntString("label.arcaenvprod")});
    /**
     * Index 1 means MONOTRIBUTO and index 0 means RESPONSABLE_INSCRIPTO in every place that reads
     * or sets this box.
     */
    private final JComboBox<String> taxType
            = new JComboBox<>(new String[]{AppLocal.getIntString("label.arcatyperi"),
                AppLocal.getIntString("label.arcatypemono")});
    private final JTextField cuit = field(200);
    private final JTextField name = field(360);
    private final JTextField address = field(360);
    private final JTextField grossIncome = field(200);
    private final JTextField startDate = field(200);
    private final JTextField pointOfSale = field(100);
    private final JTextField certFile = field(360);
    private final JTextField keyFile = field(360);
    /**
     * Not built with field(), so its font and sizes are set separately in the constructor.
     */
    private final JPasswordField certPassword = new JPasswordField();
    private final JTextField wsaaUrl = field(360);
    private final JTextField wsfeUrl = field(360);

    private final ConfigHelp status = ConfigHelp.status(420);
    private final JButton test = new JButton(AppLocal.getIntString("button.arcatest"));

    public JPanelConfigArca() {
        super(new BorderLayout());
        setOpaque(false);

        enabled.setFont(FONT);
        enabled.setOpaque(false);
        enabled.addActionListener(dirty);

        for (JComboBox<String> box : java.util.List.of(environment, taxType)) {
            box.setFont(FONT);
            box.setPreferredSize(new java.awt.Dimension(360, 30));
            box.setMinimumSize(new java.awt.Dimension(200, 30));
            box.addActionListener(dirty);
        }

        certPassword.setFont(FONT);
        certPassword.setPreferredSize(new java.awt.Dimension(200, 30));
        certPassword.setMinimumSize(new java.awt.Dimension(160, 30));

        // Any text change, including the setText calls in loadProperties and the path written by a
        // browse button, marks the panel dirty.
        for (JTextField f : java.util.List.of(cuit, name, address, grossIncome, startDate, pointOfSale,
                certFile, keyFile, wsaaUrl, wsfeUrl)) {
            f.getDocument().addDocumentListener(dirty);
        }
        certPassword.getDocument().addDocumentListener(dirty);

        test.setFont(FONT);
        test.setFocusable(false);
        test.setPreferredSize(new java.awt.Dimension(150, 32));
        test.setMinimumSize(new java.awt.Dimension(150, 32));
        // The test reads the fields as typed, so it works on values that have not been saved.
        test.addActionListener(e -> runTest());

        JComponent help = ConfigHelp.text(AppLocal.getIntString("label.arcahelp"));
        help.setForeground(Color.DARK_GRAY);

        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new java.awt.Insets(4, 0, 4, 12);

        int row = 0;

        // The checkbox switches the invoices on (arca.enabled); typed() also sends its state to
        // the test.
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        form.add(enabled, c);
        c.gridwidth = 1;

        // addRow places a label in column 0 and the input in column 1, then returns the next free
        // row index.
        row = addRow(form, c, row, "label.arcaenv", environment);
        row = addRow(form, c, row, "label.arcatype", taxType);
        row = addRow(form, c, row, "label.arcacuit", cuit);
        row = addRow(form, c, row, "label.arcaname", name);
        row = addRow(form, c, row, "label.arcaaddress", address);
        row = addRow(form, c, row, "label.arcaiibb", grossIncome);
        row = addRow(form, c, row, "label.arcastart", startDate);
        row = addRow(form, c, row, "label.arcapos", pointOfSale);
        // The path field is wrapped with a browse button, so column 1 holds that panel rather than
        // the field itself.
        row = addRow(form, c, row, "label.arcacert", withBrowse(certFile));
        row = addRow(form, c, row, "label.arcakey", withBrowse(keyFile));
        row = addRow(form, c, row, "label.arcapass", certPassword);
        row = addRow(form, c, row, "label.arcawsaa", wsaaUrl);
        row = addRow(form, c, row, "label.arcawsfe", wsfeUrl);

        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        // The test row spans both columns and gets a larger top inset to set it apart from the
        // form rows.
        c.insets = new java.awt.Insets(14, 0, 4, 12);
        JPanel testRow = new JPanel(new BorderLayout(12, 0));
        testRow.setOpaque(false);
        testRow.add(test, BorderLayout.WEST);
        testRow.add(status, BorderLayout.CENTER);
        form.add(testRow, c);

        // gridx 0 and gridwidth 2 carry over from the test row, so the help text also spans both
        // columns.
        c.gridy = row++;
        c.insets = new java.awt.Insets(12, 0, 4, 12);
        form.add(help, c);

        JPanel padded = new JPanel(new BorderLayout());
        padded.setOpaque(false);
        padded.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        // Placed at NORTH so the form keeps its preferred height at the top instead of stretching
        // to fill the panel.
        padded.add(form, BorderLayout.NORTH);
        add(padded, BorderLayout.CENTER);
    }

    private static int addRow(JPanel form, GridBagConstraints c, int row, String labelKey, Component input) {
        c.gridx = 0;
        c.gridy = row;
        // Insets are reset on every row because the constraints object is shared and other rows
        // change it.
        c.insets = new java.awt.Insets(4, 0, 4, 12);
        JLabel label = new JLabel(AppLocal.getIntString(labelKey)) {
            @Override
            public java.awt.Dimension getMinimumSize() {
                // Reporting the preferred size as the minimum keeps GridBagLayout from shrinking a
                // label below its text when space is short.
                return getPreferredSize();
            }
        };
        label.setFont(FONT);
        form.add(label, c);
        c.gridx = 1;
        form.add(input, c);
        return row + 1;
    }

    private static JTextField field(int width) {
        JTextField f = new JTextField();
        f.setFont(FONT);
        f.setPreferredSize(new java.awt.Dimension(width, 30));
        // The minimum width is capped at 160, so a 360-wide field may shrink to 160 while a
        // 100-wide field stays at 100.
        f.setMinimumSize(new java.awt.Dimension(Math.min(width, 160), 30));
        return f;
    }

    /**
     * Campo de caminho (certificado, chave) com um botão que abre o seletor
     * de arquivo e grava o caminho escolhido no campo.
     */
    private JPanel withBrowse(JTextField target) {
        JButton browse = new JButton(AppLocal.getIntString("button.arcabrowse"));
        browse.setFont(FONT);
        browse.setFocusable(false);
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            // The chooser opens on the current path only when the field holds non-blank text.
            if (!target.getText().trim().isEmpty()) {
                chooser.setSelectedFile(new File(target.getText().trim()));
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The absolute path replaces the field text, and the document listener then marks
                // the panel dirty.
                target.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setOpaque(false);
        panel.add(target, BorderLayout.CENTER);
        panel.add(browse, BorderLayout.EAST);
        return panel;
    }

    private ArcaSettings typed() {
        int pos;
        try {
            // A blank or non-numeric point of sale becomes 0, so "0003" gives 3 while "3a" gives
            // 0.
            pos = Integer.parseInt(pointOfSale.getText().trim());
        } catch (NumberFormatException e) {
            pos = 0;
        }
        return new ArcaSettings(
                enabled.isSelected(),
                environment.getSelectedIndex() == 1,
                taxType.getSelectedIndex() == 1 ? ArcaSettings.TaxType.MONOTRIBUTO : ArcaSettings.TaxType.RESPONSABLE_INSCRIPTO,
                cuit.getText(),
                pos,
                certFile.getText(),
                keyFile.getText(),
                new String(certPassword.getPassword()),
                wsaaUrl.getText(),
                wsfeUrl.getText(),
                name.getText(),
                address.getText(),
                grossIncome.getText(),
                startDate.getText());
    }

    /**
     * Testa a conexão com a ARCA em segundo plano, com os valores digitados
     * na tela (ainda não salvos), e mostra o resultado no status.
     */
    private void runTest() {
        // The snapshot is taken on the event thread before the worker starts, so the background
        // work never reads Swing components.
        final ArcaSettings settings = typed();
        // The button stays disabled until done runs, which keeps a second test from starting while
        // one is in flight.
        test.setEnabled(false);
        status.setForeground(Color.DARK_GRAY);
        status.setText(AppLocal.getIntString("label.mobilesending"));
        new javax.swing.SwingWorker<Long, Void>() {
            @Override
            protected Long doInBackground() throws com.brivaro.pos.arca.ArcaException {
                return com.brivaro.pos.arca.ArcaService.test(settings);
            }

            @Override
            protected void done() {
                test.setEnabled(true);
                try {
                    status.setForeground(new Color(0x2E7D32));
                    // get returns the Long produced by ArcaService.test, or throws with the
                    // failure wrapped inside.
                    status.setText(AppLocal.getIntString("message.arcatestok", String.valueOf(get())));
                } catch (Exception e) {
                    // Unwrapping the cause shows the message of the actual failure rather than
                    // that of the wrapper exception.
                    Throwable c = e.getCause() == null ? e : e.getCause();
                    status.setForeground(new Color(0xC62828));
                    // The fixed body width makes long messages wrap; escaping "<" keeps the
                    // message from being read as markup, newlines become line breaks, and a null
                    // message prints as "null".
                    status.setText("<html><body style='width: 300px'>"
                            + String.valueOf(c.getMessage()).replace("<", "&lt;").replace("\n", "<br>")
                            + "</body></html>");
                }
            }
        }.execute();
    }

    @Override
    public boolean hasChanged() {
        return dirty.isDirty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    @Override
    public void loadProperties(AppConfig config) {
        this.config = config;
        // Only the exact string "true" turns the checkbox on, so a missing property leaves it off.
        enabled.setSelected("true".equals(config.getProperty("arca.enabled")));
        // Any value other than "prod", including a missing one, selects the test environment.
        environment.setSelectedIndex("prod".equals(config.getProperty("arca.env")) ? 1 : 0);
        taxType.setSelectedIndex(ArcaSettings.TaxType.of(config.getProperty("arca.taxtype")) == ArcaSettings.TaxType.MONOTRIBUTO ? 1 : 0);
        cuit.setText(valueOf(config.getProperty("arca.cuit")));
        name.setText(valueOf(config.getProperty("arca.name")));
        address.setText(valueOf(config.getProperty("arca.address")));
        grossIncome.setText(valueOf(config.getProperty("arca.iibb")));
        startDate.setText(valueOf(config.getProperty("arca.start")));
        pointOfSale.setText(valueOf(config.getProperty("arca.pos")));
        certFile.setText(valueOf(config.getProperty("arca.cert")));
        keyFile.setText(valueOf(config.getProperty("arca.key")));
        // The stored password is decrypted here and encrypted again by saveProperties.
        certPassword.setText(ArcaSettings.decryptPassword(config.getProperty("arca.certpass")));
        wsaaUrl.setText(valueOf(config.getProperty("arca.wsaa.url")));
        wsfeUrl.setText(valueOf(config.getProperty("arca.wsfe.url")));
        // Cleared last because the setText calls above have already fired the dirty listener.
        dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        config.setProperty("arca.enabled", String.valueOf(enabled.isSelected()));
        // Writes the same "prod" and "test" strings that loadProperties checks for.
        config.setProperty("arca.env", environment.getSelectedIndex() == 1 ? "prod" : "test");
        config.setProperty("arca.taxtype", (taxType.getSelectedIndex() == 1 ? ArcaSettings.TaxType.MONOTRIBUTO : ArcaSettings.TaxType.RESPONSABLE_INSCRIPTO).code);
        // Keeps digits only, so "30-1234-5" is stored as "3012345".
        config.setProperty("arca.cuit", cuit.getText().replaceAll("\\D", ""));
        config.setProperty("arca.name", name.getText().trim());
        config.setProperty("arca.address", address.getText().trim());
        config.setProperty("arca.iibb", grossIncome.getText().trim());
        config.setProperty("arca.start", startDate.getText().trim());
        // Stored as trimmed text rather than the parsed number that typed uses.
        config.setProperty("arca.pos", pointOfSale.getText().trim());
        config.setProperty("arca.cert", certFile.getText().trim());
        config.setProperty("arca.key", keyFile.getText().trim());
        config.setProperty("arca.certpass", ArcaSettings.encryptPassword(new String(certPassword.getPassword())));
        config.setProperty("arca.wsaa.url", wsaaUrl.getText().trim());
        config.setProperty("arca.wsfe.url", wsfeUrl.getText().trim());
        dirty.setDirty(false);
    }

    /**
     * Turns a missing property into an empty field instead of passing null to setText.
     */
    private static String valueOf(String text) {
        return text == null ? "" : text;
    }

}
