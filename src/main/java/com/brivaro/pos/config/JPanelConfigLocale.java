/*
 * Offers a choice of language for the printed receipt and for the kitchen ticket, stored under the
 * ReceiptText keys of the config file, plus a public table of currency patterns with their label
 * keys. Both boxes hold bare language codes from one fixed list; a renderer only changes what is
 * shown. loadProperties selects the stored code, falling back to the blank entry, and
 * saveProperties writes the selected code back, the blank one included.
 */
package com.brivaro.pos.config;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.ReceiptText;

import java.util.Locale;

import javax.swing.JComboBox;

/**
 * Languages of the printed receipt and of the kitchen ticket, which may differ from the program's
 * own language; and the currency formats the store card offers.
 */
public class JPanelConfigLocale extends ConfigForm {

    /** Currency formats: a {@link java.text.DecimalFormat} pattern and its label key. */
    public static final String[][] CURRENCY_FORMATS = {
        {"¤#,##0", "label.cfg.cur.symbolwhole"},
        {"¤#,##0.00", "label.cfg.cur.symbolcents"},
        {"#,##0.00 ¤", "label.cfg.cur.symbolafter"},
        {"#,##0", "label.cfg.cur.whole"},
        {"#,##0.00", "label.cfg.cur.cents"},
    };

    /** The receipt languages; "" prints in the program's language. */
    private static final String[] LANGUAGES = {"", "ko", "en", "es", "pt", "zh", "hi", "gu"};

    /**
     * Each box is its own instance with its own renderer, built by languages().
     */
    private final JComboBox<String> receipt = languages();
    private final JComboBox<String> kitchen = languages();

    public JPanelConfigLocale() {
        row("label.cfg.receiptlang", receipt);
        row("label.cfg.kitchenlang", kitchen);
    }

    private static JComboBox<String> languages() {
        // The items stay as codes, so getSelectedItem returns the code to be stored, not the shown
        // name.
        JComboBox<String> box = new JComboBox<>(LANGUAGES);
        box.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list,
                    Object value, int index, boolean selected, boolean focus) {
                String code = value == null ? "" : value.toString();
                // Each language is named in itself, as its speakers look for it.
                String text = code.isEmpty() ? AppLocal.getIntString("label.cfg.samelang")
                        : new Locale(code).getDisplayLanguage(new Locale(code));
                return super.getListCellRendererComponent(list, text, index, selected, focus);
            }
        });
        return box;
    }

    @Override
    public void loadProperties(AppConfig config) {
        select(receipt, config.getProperty(ReceiptText.RECEIPT_LANGUAGE));
        select(kitchen, config.getProperty(ReceiptText.KITCHEN_LANGUAGE));
        // Changing the selection fires the boxes' action events into dirty, so the flag is cleared
        // only after both are set.
        dirty.setDirty(false);
    }

    /** Selects the stored language; an unknown one shows as the program's language. */
    private static void select(JComboBox<String> box, String code) {
        // The blank entry is selected first and only replaced on an exact match, so a missing
        // (null) or unknown code leaves "" selected.
        box.setSelectedItem("");
        for (String l : LANGUAGES) {
            if (l.equals(code)) {
                box.setSelectedItem(l);
            }
        }
    }

    @Override
    public void saveProperties(AppConfig config) {
        // The blank choice is stored as an empty string, not removed.
        config.setProperty(ReceiptText.RECEIPT_LANGUAGE, (String) receipt.getSelectedItem());
        config.setProperty(ReceiptText.KITCHEN_LANGUAGE, (String) kitchen.getSelectedItem());
        dirty.setDirty(false);
    }
}
