/*
 * Keeps a right-aligned text field whose document filter admits only digits with at most one
 * point, within twelve characters and the decimals limit, so any accepted text is empty or a
 * non-negative number. Keyboard input and keypad keys both pass through that filter. A document
 * listener turns each accepted change into an Edition event, except while the silent flag is
 * raised during code-driven text changes. Keypads are registered first, then bound to this editor
 * whenever it gains focus or is activated.
 */
package com.brivaro.editor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * An editor for a number that cannot be negative, typed on the keyboard or
 * on a {@link JEditorKeys} keypad. Empty means no value (null).
 *
 * <p>Each change the user makes fires a property change named
 * {@code "Edition"}; {@link #reset()} and setting a value from code do not.</p>
 */
public class JEditorDoublePositive extends JPanel {

    /**
     * Cap on the whole text, point included. The filter enforces it, and setDoubleValue enforces
     * it when it trims decimals.
     */
    private static final int MAX_LENGTH = 12;

    private final JTextField field = new JTextField();
    private final List<JEditorKeys> keypads = new ArrayList<>();
    /** Most digits after the point; -1 for no limit. */
    private final int decimals;
    /**
     * Raised only inside setText, so the document events that setText causes do not fire Edition.
     */
    private boolean silent;

    public JEditorDoublePositive() {
        this(-1);
    }

    /**
     * Package-private, so only classes in this package choose a limit; the public constructor
     * passes -1. The filter is installed before any text exists, so even the first value must pass
     * it.
     */
    JEditorDoublePositive(int decimals) {
        super(new BorderLayout());
        this.decimals = decimals;
        PlainDocument doc = new PlainDocument();
        doc.setDocumentFilter(new NumberFilter());
        field.setDocument(doc);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        field.setFont(new Font("SansSerif", Font.BOLD, 18));
        add(field, BorderLayout.CENTER);

        // All three document events end in edited(), which decides whether an Edition event fires.
        doc.addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                edited();
            }
        });
        // Clicking into the field points the keypads at this editor.
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                bindKeys();
            }
        });
    }

    /** Lets a keypad type into this editor once it is active. */
    public void addEditorKeys(JEditorKeys keys) {
        // Duplicates are not checked, so a keypad added twice is simply bound twice on each focus.
        keypads.add(keys);
    }

    /** Makes this the editor the keypads type into, and focuses it. */
    public void activate() {
        // Binding comes first, so a keypad press right after activation reaches this editor even
        // if the focus request is not granted.
        bindKeys();
        field.requestFocusInWindow();
    }

    /** Empties the editor. */
    public void reset() {
        // Goes through setText, so emptying from code raises no Edition event.
        setText("");
    }

    /** The value, or null while the editor is empty. */
    public Double getDoubleValue() {
        String t = field.getText().trim();
        // The filter allows a bare point, which has no value. Texts such as 12. or .5 are allowed
        // too, and Double.valueOf reads them as 12.0 and 0.5.
        if (t.isEmpty() || ".".equals(t)) {
            return null;
        }
        try {
            return Double.valueOf(t);
        } catch (NumberFormatException e) {
            // Any text that still fails to parse is reported as empty rather than thrown.
            return null;
        }
    }

    /** Shows a value; a negative value empties the editor. */
    public void setDoubleValue(double value) {
        // NaN and the infinities are treated like negatives, because none of them can be written
        // with the allowed characters.
        if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            reset();
            return;
        }
        BigDecimal v = BigDecimal.valueOf(value);
        // With a limit, the value is rounded to exactly that many decimals: with two, 3.456 gives
        // 3.46 and 5 gives 5.00. Without a limit, trailing zeros are dropped, so 2.50 shows as
        // 2.5.
        v = decimals >= 0 ? v.setScale(decimals, RoundingMode.HALF_UP) : v.stripTrailingZeros();
        // Without a limit, a text over twelve characters keeps its integer digits and spends the
        // rest of the room, less one for the point, on decimals. For example, 123456789.123456 has
        // nine integer digits, so it is rounded to 12 - 9 - 1 = 2 places, giving 123456789.12.
        if (decimals < 0 && v.toPlainString().length() > MAX_LENGTH) {
            // Precision minus scale counts the integer digits. For values below one this is zero
            // or negative (0.0001234 gives 4 - 7 = -3), so the count is raised to at least one.
            int intDigits = Math.max(1, v.precision() - v.scale());
            v = v.setScale(Math.max(0, MAX_LENGTH - intDigits - 1), RoundingMode.HALF_UP).stripTrailingZeros();
        }
        setText(v.toPlainString());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner field must be disabled as well, or it would still accept typing; keypads check
        // isEnabled, which this override keeps in step.
        field.setEnabled(enabled);
    }

    /**
     * A key from the keypad: a digit or the point is added at the end (or
     * replaces the selected text), backspace removes the last character,
     * clear empties the editor.
     */
    void typed(char c) {
        // Clear goes through the document like any user edit, so, unlike reset, it fires Edition.
        if (c == JEditorKeys.CLEAR) {
            field.setText("");
        } else if (field.getSelectionStart() != field.getSelectionEnd()) {
            // Replacing a selection passes through the filter, so a key that would make the text
            // invalid leaves the selection as it was.
            field.replaceSelection(c == JEditorKeys.BACK ? "" : String.valueOf(c));
        } else {
            // Without a selection, keys always act at the end of the text, whatever the caret
            // position. An insert the filter refuses is dropped without notice.
            int end = field.getDocument().getLength();
            try {
                if (c != JEditorKeys.BACK) {
                    field.getDocument().insertString(end, String.valueOf(c), null);
                } else if (end > 0) {
                    field.getDocument().remove(end - 1, 1);
                }
            } catch (BadLocationException e) {
                // The end of the text is always a valid place.
                throw new IllegalStateException(e);
            }
        }
    }

    private void bindKeys() {
        for (JEditorKeys k : keypads) {
            k.setTarget(this);
        }
    }

    private void setText(String text) {
        silent = true;
        try {
            field.setText(text);
        } finally {
            // Reset in finally, so a failing setText cannot leave Edition events switched off.
            silent = false;
        }
    }

    private void edited() {
        if (!silent) {
            // The old value is always null, so the event fires on every accepted change, even when
            // the parsed number stays the same, such as typing a trailing zero after the point.
            firePropertyChange("Edition", null, getDoubleValue());
        }
    }

    /** Lets through only what keeps the text a positive number. */
    private final class NumberFilter extends DocumentFilter {

        /**
         * Inserts go through the same check as replacements. Removals are not filtered, since
         * deleting characters can only shorten the text, and deleting the point just joins the
         * digits.
         */
        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
                throws BadLocationException {
            replace(fb, offset, 0, text, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            // Commas become points before the check, so a decimal comma that is typed or pasted is
            // stored as a point.
            String add = text == null ? "" : text.replace(',', '.');
            String old = fb.getDocument().getText(0, fb.getDocument().getLength());
            // The check runs on the whole text the edit would produce, not on the inserted piece.
            // With decimals at 2, inserting 6 at the end of 3.45 gives 3.456, which is refused.
            String next = old.substring(0, offset) + add + old.substring(offset + length);
            if (valid(next)) {
                fb.replace(offset, length, add, attrs);
            }
        }

        private boolean valid(String t) {
            // The pattern accepts the empty text, a lone point, and digits on either side of at
            // most one point. Signs, exponents and grouping separators are refused.
            if (t.length() > MAX_LENGTH || !t.matches("\\d*\\.?\\d*")) {
                return false;
            }
            int point = t.indexOf('.');
            // Counts the digits after the point: in 12.345 the point is at 2, so 6 - 2 - 1 = 3
            // decimals.
            return decimals < 0 || point < 0 || t.length() - point - 1 <= decimals;
        }
    }
}
