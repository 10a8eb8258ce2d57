/*
 * Settings page for sharing one database between tills, with a role fixed at construction from
 * ShareSetup.mode(). In "main" mode it shows the stored share code read-only with a copy button.
 * In any other mode the user pastes a code and presses apply; test decodes it, tries a connection
 * in the background and keeps a working code in pending. hasChanged reports whether a code is
 * pending, and saveProperties stores it with ShareSetup.set as "sub" and then clears it.
 */
package com.brivaro.pos.config;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.share.ShareCode;
import com.brivaro.pos.share.ShareDatabase;
import com.brivaro.pos.share.ShareSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Sharing one database between tills. The main till shows its share code; a sub pastes one in
 * here, tests the connection and keeps the code when the screen is saved.
 */
public class JPanelConfigShare extends JPanel implements PanelConfig {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);
    private static final Color GOOD = new Color(0x0F8A5F), BAD = new Color(0xD64545);

    /**
     * Read once when the page is built; a later mode change is not reflected until a new page is
     * built.
     */
    private final boolean main = "main".equals(ShareSetup.mode());
    private final JLabel info = new JLabel(" ");
    /**
     * Editable only on a sub, where the code is pasted or typed in.
     */
    private final JTextArea key = new JTextArea(4, 48);
    private final ConfigHelp status = ConfigHelp.status(600);
    private final JButton paste = new JButton(AppLocal.getIntString("share.code.paste"));
    private final JButton apply = new JButton(AppLocal.getIntString("share.cfg.apply"));
    private final JButton copy = new JButton(AppLocal.getIntString("share.code.copy"));

    /** A sub's tested code, held until the screen is saved. */
    private ShareCode pending;

    public JPanelConfigShare() {
        super(new BorderLayout());
        setOpaque(false);

        info.setFont(FONT.deriveFont(Font.BOLD));
        key.setLineWrap(true);
        key.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        key.setEditable(!main);
        for (JButton b : new JButton[] { paste, apply, copy }) {
            b.setFont(FONT);
            b.setFocusable(false);
            // Each button gets 16 pixels of extra width over its natural size and a height of 34.
            b.setPreferredSize(new Dimension(b.getPreferredSize().width + 16, 34));
        }

        JComponent help = ConfigHelp.text(
            AppLocal.getIntString(main ? "share.cfg.help.main" : "share.cfg.help.sub").replace("\n", "<br>"));
        help.setForeground(Color.DARK_GRAY);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
        if (main) {
            // the main till only copies its code out
            buttons.add(copy);
        } else {
            buttons.add(paste);
            buttons.add(Box.createHorizontalStrut(8));
            buttons.add(apply);
        }

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.PAGE_AXIS));
        form.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        for (Component c : new Component[] {
            info, Box.createVerticalStrut(10), new JScrollPane(key),
            Box.createVerticalStrut(8), buttons,
            Box.createVerticalStrut(8), status,
            Box.createVerticalStrut(14), help }) {
            ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
            form.add(c);
        }
        // Index 2 is the scroll pane around the code field, by the order of the array above; the
        // cap stops BoxLayout from stretching it.
        form.getComponent(2).setMaximumSize(new Dimension(620, 110));
        add(form, BorderLayout.NORTH);

        // Clipboard failures, such as no text on the clipboard, are ignored and leave the field as
        // it was.
        paste.addActionListener(e -> {
            try {
                Object s = Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(java.awt.datatransfer.DataFlavor.stringFlavor);
                key.setText(String.valueOf(s));
            } catch (Exception ignored) {
            }
        });
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new java.awt.datatransfer.StringSelection(key.getText()), null));
        apply.addActionListener(e -> test());
    }

    private void say(String html, Color c) {
        // The fixed body width makes long messages wrap inside the status label; newlines become
        // line breaks.
        status.setText("<html><body style='width: 430px'>" + html.replace("\n", "<br>") + "</body></html>");
        status.setForeground(c);
    }

    /** Read, connect, stash the code - nothing is saved until the screen is saved. */
    private void test() {
        // Cleared first, so a bad code or failed connection leaves nothing to save and hasChanged
        // turns false.
        pending = null;
        ShareCode code = ShareCode.decode(key.getText());
        if (code == null) {
            say(AppLocal.getIntString("share.sub.badcode"), BAD);
            return;
        }
        // Disabled while the connection attempt runs and enabled again in done.
        apply.setEnabled(false);
        say(AppLocal.getIntString("share.cfg.testing", code.host), Color.DARK_GRAY);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                // Per its use in done, null means connected, and any other value is the error text
                // shown to the user.
                return ShareDatabase.connectError(code.host, code.port, code.schema, code.user, code.password);
            }

            @Override
            protected void done() {
                apply.setEnabled(true);
                try {
                    String err = get();
                    if (err == null) {
                        // Only a successful connection stashes the code, which makes hasChanged
                        // true.
                        pending = code;
                        say(AppLocal.getIntString("share.cfg.ok", code.host), GOOD);
                    } else {
                        say(AppLocal.getIntString("share.sub.err.connect", code.host, err), BAD);
                    }
                } catch (Exception ex) {
                    say(String.valueOf(ex.getMessage()), BAD);
                }
            }
        }.execute();
    }

    @Override
    public void loadProperties(AppConfig config) {
        // A reload drops any tested but unsaved code.
        pending = null;
        // host:port of this till's database
        String host = null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^jdbc:mariadb://([^:/]+):(\\d+)/")
            .matcher(String.valueOf(config.getProperty("db.URL")));
        if (m.find()) host = m.group(1) + ":" + m.group(2);
        info.setText(AppLocal.getIntString(main ? "share.cfg.info.main" : "share.cfg.info.sub",
            host == null ? "-" : host));
        // Only the main till loads its stored code; a sub keeps whatever is in the field.
        if (main) {
            String code = config.getProperty("share.code");
            key.setText(code == null ? "" : code);
            say(" ", Color.DARK_GRAY);
        }
    }

    @Override
    public void saveProperties(AppConfig config) {
        // Nothing is written unless a test succeeded since the last load or save.
        if (pending != null) {
            ShareSetup.set(config, pending, "sub");
            pending = null;
            say(AppLocal.getIntString("share.cfg.saved"), GOOD);
        }
    }

    @Override
    public boolean hasChanged() {
        return pending != null;
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }
}
