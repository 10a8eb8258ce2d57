/*
 * Builds a digit grid with a wide clear key below it; each button sends its character to the typed
 * method of the current target editor. Editors set the target through setTarget when they gain
 * focus or are activated, so the last one wins.
 */
package com.brivaro.editor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An on-screen keypad for number editors. Several editors can share one
 * keypad; it types into the editor that was last activated or focused.
 */
public class JEditorKeys extends JPanel {

    private static final Font FONT = new Font("SansSerif", Font.BOLD, 20);
    /** Backspace key. */
    static final char BACK = '\b';
    /** Clear key. */
    static final char CLEAR = 0x1b;

    /**
     * Null until an editor binds; keys pressed before that are ignored.
     */
    private JEditorDoublePositive target;

    public JEditorKeys() {
        super(new BorderLayout(4, 4));
        // Four rows of three: the nine digits from the top row down, then 0, the point and
        // backspace.
        JPanel digits = new JPanel(new GridLayout(4, 3, 4, 4));
        for (char c : "789456123".toCharArray()) {
            digits.add(key(String.valueOf(c), c));
        }
        digits.add(key("0", '0'));
        digits.add(key(".", '.'));
        digits.add(key("\u2190", BACK));
        add(digits, BorderLayout.CENTER);
        add(key("C", CLEAR), BorderLayout.SOUTH);
    }

    private JButton key(String text, char c) {
        JButton b = new JButton(text);
        b.setFont(FONT);
        // The editor keeps the focus while the keypad is used.
        b.setFocusable(false);
        b.addActionListener(e -> {
            // A disabled editor ignores the keypad, just as its disabled text field ignores the
            // keyboard.
            if (target != null && target.isEnabled()) {
                target.typed(c);
            }
        });
        return b;
    }

    /** Sends the keypad's keys to this editor from now on. */
    void setTarget(JEditorDoublePositive editor) {
        target = editor;
    }
}
