/*
 * two checkboxes mirror the menu.link.arca and menu.link.dollar keys. loadProperties ticks each
 * only when its value is exactly true, and saveProperties writes true or false back. any click
 * marks the panel changed until the next load or save.
 */
package com.brivaro.pos.config;

import com.brivaro.data.user.DirtyManager;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * switches for the two menu links; both are off unless set to "true" in the
 * configuration.
 */
public class JPanelConfigLinks extends JPanel implements PanelConfig {

    // the configuration keys of the two menu links
    static final String ARCA = "menu.link.arca";
    static final String DOLLAR = "menu.link.dollar";

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);

    private final DirtyManager dirty = new DirtyManager();
    private final JCheckBox arca = new JCheckBox(AppLocal.getIntString("label.linkarca"));
    private final JCheckBox dollar = new JCheckBox(AppLocal.getIntString("label.linkdollar"));

    public JPanelConfigLinks() {
        super(new BorderLayout());

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        for (JCheckBox box : new JCheckBox[]{arca, dollar}) {
            box.setFont(FONT);
            box.setOpaque(false);
            box.setAlignmentX(LEFT_ALIGNMENT);
            // every click marks dirty, even one that returns the box to its loaded state.
            box.addActionListener(e -> dirty.setDirty(true));
            content.add(box);
            content.add(Box.createVerticalStrut(12));
        }

        JComponent hint = ConfigHelp.text(AppLocal.getIntString("label.linkhint"));
        hint.setAlignmentX(LEFT_ALIGNMENT);
        content.add(Box.createVerticalStrut(6));
        content.add(hint);

        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));
        add(content, BorderLayout.NORTH);
    }

    @Override
    public void loadProperties(AppConfig config) {
        // a missing key or any other text, such as TRUE, leaves the box unticked.
        arca.setSelected("true".equals(config.getProperty(ARCA)));
        dollar.setSelected("true".equals(config.getProperty(DOLLAR)));
        // setSelected fires no action event, so dirty is reset here only to drop clicks made
        // before this reload.
        dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        // both keys are always written, so a key that was missing becomes an explicit false after
        // the first save.
        config.setProperty(ARCA, String.valueOf(arca.isSelected()));
        config.setProperty(DOLLAR, String.valueOf(dollar.isSelected()));
        dirty.setDirty(false);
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
