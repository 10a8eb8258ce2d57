package com.brivaro.pos.config;

import com.brivaro.data.loader.Session;
import com.brivaro.pos.backup.DatabaseBackup;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.AppViewConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backup e restore completos da base.
 * <p>
 * Esta tela só ORDENA. Todo o trabalho mora em {@link DatabaseBackup}.
 */
public class JPanelConfigBackup extends JPanel implements PanelConfig {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(JPanelConfigBackup.class);

    /** Extensão dos arquivos de backup. */
    static final String EXTENSION = "duopos-backup";

    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

    private final AppView app;
    private AppConfig config;

    private final ConfigHelp status = ConfigHelp.status(600);
    private final JButton backup = new JButton(AppLocal.getIntString("button.backupmake"));
    private final JButton restore = new JButton(AppLocal.getIntString("button.backuprestore"));
    private final JPanelAutoBackup auto = new JPanelAutoBackup();

    public JPanelConfigBackup(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setOpaque(false);

        for (JButton b : java.util.List.of(backup, restore)) {
            b.setFont(FONT);
            b.setFocusable(false);
            b.setPreferredSize(new java.awt.Dimension(170, 36));
        }
        backup.addActionListener(e -> makeBackup());
        restore.addActionListener(e -> restoreBackup());

        JComponent help = ConfigHelp.text(AppLocal.getIntString("label.backuphelp"));
        help.setForeground(Color.DARK_GRAY);

        JPanel buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0));
        buttons.setOpaque(false);
        buttons.add(backup);
        buttons.add(restore);

        JPanel column = new JPanel(new BorderLayout(0, 14));
        column.setOpaque(false);
        column.add(help, BorderLayout.NORTH);

        JPanel middle = new JPanel(new BorderLayout(0, 12));
        middle.setOpaque(false);
        middle.add(buttons, BorderLayout.NORTH);
        middle.add(status, BorderLayout.CENTER);
        middle.add(auto, BorderLayout.SOUTH);
        column.add(middle, BorderLayout.CENTER);

        JPanel padded = new JPanel(new BorderLayout());
        padded.setOpaque(false);
        padded.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        padded.add(column, BorderLayout.NORTH);
        add(padded, BorderLayout.CENTER);
    }

    private void show(String text, boolean error) {
        status.setForeground(error ? new Color(0xC62828) : new Color(0x2E7D32));
        status.setText("<html><body style='width: 470px'>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</body></html>");
    }

    private void busy(boolean on) {
        backup.setEnabled(!on);
        restore.setEnabled(!on);
        if (on) {
            status.setForeground(Color.DARK_GRAY);
            status.setText(AppLocal.getIntString("label.backupworking"));
        }
    }

    /**
     * As configurações COMO ESTÃO NO DISCO agora, não o objeto em memória.
     */
    private Properties currentSettings() {
        Properties settings = new Properties();
        File file = app.getProperties().getConfigFile();
        if (file != null && file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                settings.load(in);
            } catch (IOException e) {
                log.warn("Settings not read for the backup: {}", e.getMessage());
            }
        }
        return settings;
    }

    /** Pasta onde a salvaguarda do restore é gravada. */
    private static java.nio.file.Path safetyFolder() {
        return java.nio.file.Paths.get(System.getProperty("user.home"), "backups");
    }

    private static String stamp() {
        return java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"));
    }

    /** "Fazer backup" num arquivo escolhido pelo usuário. */
    private void makeBackup() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(AppLocal.getIntString("button.backupmake"));
        chooser.setFileFilter(new FileNameExtensionFilter("DuoPOS backup (*." + EXTENSION + ")", EXTENSION));
        chooser.setSelectedFile(new File("DuoPOS-backup-" + stamp() + "." + EXTENSION));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final java.nio.file.Path target = chooser.getSelectedFile().getName().contains(".")
                ? chooser.getSelectedFile().toPath()
                : java.nio.file.Paths.get(chooser.getSelectedFile().getPath() + "." + EXTENSION);

        final Properties settings = currentSettings();
        busy(true);
        new SwingWorker<DatabaseBackup.Manifest, Void>() {
            @Override
            protected DatabaseBackup.Manifest doInBackground() throws Exception {
                Session session = AppViewConnection.createSession(app.getProperties());
                try {
                    return DatabaseBackup.create(session.getConnection(), target, settings,
                            "6.0.06", app.getProperties().getHost());
                } finally {
                    session.close();
                }
            }

            @Override
            protected void done() {
                busy(false);
                try {
                    DatabaseBackup.Manifest m = get();
                    show(AppLocal.getIntString("message.backupdone", target.toString(),
                            String.valueOf(m.rowsOf("TICKETS")),
                            String.valueOf(m.rowsOf("CUSTOMERS")),
                            String.valueOf(m.rowsOf("PRODUCTS")),
                            String.valueOf(m.tables.size())), false);
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    show(AppLocal.getIntString("message.backupfail", String.valueOf(cause.getMessage())), true);
                }
            }
        }.execute();
    }

    /** "Restaurar backup" — a base INTEIRA é substituída pelo conteúdo de um arquivo. */
    private void restoreBackup() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(AppLocal.getIntString("button.backuprestore"));
        chooser.setFileFilter(new FileNameExtensionFilter("DuoPOS backup (*." + EXTENSION + ")", EXTENSION));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final java.nio.file.Path source = chooser.getSelectedFile().toPath();

        // O manifest primeiro: sem ele não se mostra o que vai sumir.
        DatabaseBackup.Manifest manifest;
        try {
            manifest = DatabaseBackup.read(source);
        } catch (DatabaseBackup.BackupException e) {
            show(AppLocal.getIntString("message.backupfail", e.getMessage()), true);
            return;
        }

        if (DatabaseBackup.isNewer(manifest.appVersion, "6.0.06")
                && JOptionPane.showConfirmDialog(this,
                        AppLocal.getIntString("message.backupnewer",
                                String.valueOf(manifest.appVersion), "6.0.06"),
                        AppLocal.getIntString("button.backuprestore"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        int answer = JOptionPane.showConfirmDialog(this,
                AppLocal.getIntString("message.backupconfirm",
                        String.valueOf(manifest.created),
                        String.valueOf(manifest.appVersion),
                        String.valueOf(manifest.rowsOf("TICKETS")),
                        String.valueOf(manifest.rowsOf("CUSTOMERS")),
                        String.valueOf(manifest.rowsOf("PRODUCTS")),
                        safetyFolder().toString()),
                AppLocal.getIntString("button.backuprestore"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }

        final java.nio.file.Path safety = safetyFolder().resolve("before-restore-" + stamp() + "." + EXTENSION);
        final Properties settings = currentSettings();
        busy(true);
        new SwingWorker<DatabaseBackup.RestoreResult, Void>() {
            @Override
            protected DatabaseBackup.RestoreResult doInBackground() throws Exception {
                java.nio.file.Files.createDirectories(safety.getParent());
                Session session = AppViewConnection.createSession(app.getProperties());
                try {
                    return DatabaseBackup.restore(session.getConnection(), source,
                            "6.0.06", safety, settings, app.getProperties().getHost());
                } finally {
                    session.close();
                }
            }

            @Override
            protected void done() {
                busy(false);
                try {
                    DatabaseBackup.RestoreResult result = get();
                    applySettings(result.settings);
                    JOptionPane.showMessageDialog(JPanelConfigBackup.this,
                            AppLocal.getIntString("message.backuprestored",
                                    String.valueOf(result.tablesRestored),
                                    String.valueOf(result.rowsRestored),
                                    safety.toString()),
                            AppLocal.getIntString("button.backuprestore"),
                            JOptionPane.INFORMATION_MESSAGE);
                    System.exit(0);
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    show(AppLocal.getIntString("message.backupfail", String.valueOf(cause.getMessage())), true);
                }
            }
        }.execute();
    }

    /**
     * Grava no config as configurações que vieram junto no backup.
     */
    private void applySettings(Properties restored) throws IOException {
        if (config == null || restored.isEmpty()) {
            return;
        }
        for (String key : restored.stringPropertyNames()) {
            config.setProperty(key, restored.getProperty(key));
        }
        config.save();
    }

    //<editor-fold defaultstate="collapsed" desc="Configuration contract">
    @Override
    public boolean hasChanged() {
        return auto.hasChanged();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    @Override
    public void loadProperties(AppConfig config) {
        this.config = config;
        auto.load(config);
    }

    @Override
    public void saveProperties(AppConfig config) {
        auto.save(config);
    }
    //</editor-fold>
}
