/*
 * A JLabel that wraps its text at a fixed width, made through two factories: status for a line
 * whose text changes later, text for a grey help paragraph at the standard width. setText turns
 * plain text into an HTML body of that width, so Swing wraps it, and passes blank or already-HTML
 * text through unchanged.
 */
package com.brivaro.pos.config;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A text of a settings section that wraps at a fixed width: a help paragraph, or a status line
 * whose text and colour change as work goes on.
 */
public class ConfigHelp extends JLabel {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 13);
    private static final int HELP_WIDTH = 560;

    private final int width;

    private ConfigHelp(int width) {
        this.width = width;
        setFont(FONT);
    }

    /** A status line wrapping at the given width; empty until a text is set. */
    public static ConfigHelp status(int width) {
        ConfigHelp status = new ConfigHelp(width);
        // A single space is blank, so it bypasses the HTML wrapping but still gives the label a
        // line of height before any status arrives.
        status.setText(" ");
        return status;
    }

    /** A help paragraph; the text may hold simple HTML such as {@code <br>}. */
    public static JComponent text(String text) {
        ConfigHelp help = new ConfigHelp(HELP_WIDTH);
        help.setForeground(new Color(0x64748B));
        help.setText(text);
        return help;
    }

    /**
     * Plain text is wrapped at this line's width, with line breaks kept; a text that is already
     * HTML is shown as it is.
     */
    @Override
    public void setText(String text) {
        // The HTML check ignores case and looks only at the first six characters, so
        // "<HTML><b>x</b>" is kept as it is while "Ready\nNow" becomes a wrapped body with a <br>.
        if (text == null || text.isBlank() || text.regionMatches(true, 0, "<html>", 0, 6)) {
            super.setText(text);
        } else {
            // Swing's HTML takes a pt as one screen pixel (and a px as 1.3 of them).
            super.setText("<html><body style='width: " + width + "pt'>"
                    + text.replace("\n", "<br>") + "</body></html>");
        }
    }
}
