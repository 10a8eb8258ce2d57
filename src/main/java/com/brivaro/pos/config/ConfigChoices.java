package com.brivaro.pos.config;

import com.brivaro.pos.forms.AppLocal;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Display names for configuration choices.
 *
 * Some combo boxes carry internal codes as their items. The items stay as
 * they are; only what the user sees is replaced by a localised name.
 *
 * Values not in the table are shown as they are.
 */
public final class ConfigChoices {

    /**
     * Keys must match the item strings exactly, including case, spaces and brackets. Values are
     * resource keys.
     */
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("window", "ui.cfg.window"),
            Map.entry("fullscreen", "ui.cfg.fullscreen"),
            Map.entry("simple", "ui.cfg.simple"),
            Map.entry("standard", "ui.cfg.standard"),
            Map.entry("restaurant", "ui.cfg.restaurant"),
            Map.entry("Not defined", "ui.cfg.notdefined"),
            Map.entry("screen", "ui.cfg.screen"),
            Map.entry("printer", "ui.cfg.printer"),
            Map.entry("file", "ui.cfg.file"),
            Map.entry("serial", "ui.cfg.serial"),
            Map.entry("(Default)", "ui.cfg.default"),
            Map.entry("(Show dialog)", "ui.cfg.showdialog"));

    private ConfigChoices() {
    }

    /**
     * Null gives "". A value not in the table gives its own toString.
     */
    public static String name(Object value) {
        if (value == null) {
            return "";
        }
        String key = NAMES.get(value.toString());
        if (key == null) {
            return value.toString();
        }
        try {
            return AppLocal.getIntString(key);
        } catch (RuntimeException e) {
            // A missing string must not blank the dropdown out.
            return value.toString();
        }
    }

    /**
     * Walks the tree and wraps the renderer of every combo box.
     */
    public static void translateAll(Container root) {
        // getComponents returns only direct children, hence the recursion. Combo boxes are
        // Containers too, so their children are walked as well.
        for (Component c : root.getComponents()) {
            if (c instanceof JComboBox) {
                translate((JComboBox) c);
            }
            if (c instanceof Container) {
                translateAll((Container) c);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void translate(JComboBox box) {
        ListCellRenderer old = box.getRenderer();
        // Already wrapped
        if (old instanceof Names) {
            return;
        }
        // Repeated calls leave a single wrapper around the original renderer.
        box.setRenderer(new Names(old));
    }

    private static final class Names implements ListCellRenderer {

        private final ListCellRenderer inner;

        Names(ListCellRenderer inner) {
            this.inner = inner;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean selected, boolean focus) {
            // Only the rendered text changes. The model and getSelectedItem still hold the
            // internal code, and non-String items pass through unchanged.
            Object shown = value instanceof String ? name(value) : value;
            return inner.getListCellRendererComponent(list, shown, index, selected, focus);
        }
    }
}
