/*
 * Edits the till's name and two switches, whether to look for program updates and for notices, in
 * the config file. Both switches count as on unless the stored value is "false", and the name
 * field hints the computer's own name when left blank.
 */
package com.brivaro.pos.config;

import com.brivaro.pos.forms.AppConfig;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import com.brivaro.pos.forms.AppLocal;

/**
 * The till itself: its name (cash sessions and backups carry it), and whether it looks for
 * program updates and notices.
 */
public class JPanelConfigSystem extends ConfigForm {

    private static final String HOST = "machine.hostname";
    private static final String UPDATES = "update.check";
    private static final String NOTICES = "notice.check";

    private final JTextField host = new JTextField();
    private final JCheckBox updates = new JCheckBox(AppLocal.getIntString("label.cfg.updatecheck"));
    private final JCheckBox notices = new JCheckBox(AppLocal.getIntString("label.cfg.noticecheck"));

    public JPanelConfigSystem() {
        row("label.cfg.hostname", host);
        row(null, updates);
        row(null, notices);
    }

    @Override
    public void loadProperties(AppConfig config) {
        String name = config.getProperty(HOST);
        host.setText(name == null ? "" : name);
        // Blank means the computer's own name, shown as the hint.
        host.putClientProperty("JTextField.placeholderText", config.getHost());
        // Both checks are on unless switched off.
        updates.setSelected(!"false".equalsIgnoreCase(config.getProperty(UPDATES)));
        notices.setSelected(!"false".equalsIgnoreCase(config.getProperty(NOTICES)));
        dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        // The name is trimmed, so a name of only spaces is stored blank.
        config.setProperty(HOST, host.getText().trim());
        config.setProperty(UPDATES, String.valueOf(updates.isSelected()));
        config.setProperty(NOTICES, String.valueOf(notices.isSelected()));
        dirty.setDirty(false);
    }
}
