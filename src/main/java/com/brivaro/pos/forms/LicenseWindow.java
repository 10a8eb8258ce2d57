/*
 * Builds and shows a modal licensing notice. show runs build on the event dispatch thread and
 * waits for it to return. build stacks three parts: a gradient header coloured by the kind,
 * wrapped text with an optional reference-number card, and a row holding the close button. label
 * turns each text block into fixed-width HTML so Swing wraps it, and button makes rounded buttons
 * that repaint on hover. The dialog is stored in lastDialog before the test-property check, so a
 * caller can reach it even when it is never displayed.
 */
package com.brivaro.pos.forms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Notice dialog for licensing (not registered / expired).
 *
 * <p>Texts are wrapped to a fixed width, and the reference number is shown
 * on a card with an optional Copy button.
 */
public final class LicenseWindow {

    /**
     * Only EXPIRED changes the look, to an amber gradient; every other kind gets the blue one.
     */
    public enum Kind { NOT_REGISTERED, EXPIRED }

    /**
     * label and button derive their fonts from this one; buttons keep its 14pt size because
     * deriveFont(int) changes only the style.
     */
    private static final Font BASE = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 14);
    private static final Color TEXT = new Color(0x1F2937);
    private static final Color MUTED = new Color(0x6B7280);
    private static final Color CARD = new Color(0xF3F6FB);

    /** Last dialog built; also kept when showing is skipped via -Dduopos.ui.test. */
    static JDialog lastDialog;

    private LicenseWindow() {
    }

    /**
     * Shows the notice. Free-text blocks are already-translated strings; the
     * dialog composes and wraps them itself.
     *
     * @param kind        notice kind (sets the colours)
     * @param small       small heading
     * @param title       bold title
     * @param help        main help text (may contain newlines)
     * @param valueLabel  label above the reference card
     * @param value       reference number shown in monospace (null or "" to hide card)
     * @param copy        copy-button text (null to hide)
     * @param copied      text shown after a copy
     * @param note        small note under the card
     * @param close       close-button text
     */
    public static void show(Kind kind, String small, String title, String help,
                            String valueLabel, String value, String copy,
                            String copied, String note, String close) {
        // The dialog is always built on the event dispatch thread.
        Runnable r = () -> build(kind, small, title, help, valueLabel, value,
                copy, copied, note, close);
        // invokeAndWait cannot be called from the dispatch thread, so that case runs the builder
        // directly. Since the dialog is modal, show returns only once the notice is closed, unless
        // duopos.ui.test is set.
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeAndWait(r);
            }
        } catch (Exception ignored) {
            // errors while showing the notice are ignored
        }
    }

    private static void build(Kind kind, String small, String title, String help,
                              String valueLabel, String value, String copy,
                              String copied, String note, String close) {
        // The top and bottom colours are the two ends of the vertical gradient painted by the
        // header.
        final Color top = (kind == Kind.EXPIRED) ? new Color(0xF59E0B) : new Color(0x1FA2FF);
        final Color bottom = (kind == Kind.EXPIRED) ? new Color(0xD97706) : new Color(0x0B5BE0);

        // --- gradient header ---
        JPanel header = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Painting uses a copy of the Graphics, so the gradient paint set here never leaks
                // into the caller's context; dispose frees only the copy.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), bottom));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        // Non-opaque, so Swing does not clear this panel itself; the override paints the full
        // gradient rectangle instead.
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBorder(BorderFactory.createEmptyBorder(18, 26, 18, 26));
        // label calls replace on its text, so a null small, title, help or note throws
        // NullPointerException. show swallows it, and no dialog appears.
        header.add(label(small, new Color(0xE8F2FF), 13f, false));
        header.add(Box.createVerticalStrut(4));
        header.add(label(title, Color.WHITE, 24f, true));

        // --- help text + reference card + note ---
        JPanel content = new JPanel();
        content.setBackground(Color.WHITE);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(20, 26, 6, 26));

        content.add(label(help, TEXT, 14f, false));
        content.add(Box.createVerticalStrut(16));

        // A null or empty value hides the value label, the card and the note together; the note is
        // never shown without the card.
        if (value != null && !value.isEmpty()) {
            content.add(label(valueLabel, MUTED, 12f, true));
            content.add(Box.createVerticalStrut(6));

            // The 12px horizontal gap separates the reference number from the copy button in the
            // EAST slot.
            JPanel card = new JPanel(new BorderLayout(12, 0)) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(CARD);
                    // The rounded fill leaves the corners unpainted; because the card is
                    // non-opaque, the white content panel shows through them.
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
                    g2.dispose();
                }
            };
            card.setOpaque(false);
            card.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 12));
            card.setAlignmentX(Component.LEFT_ALIGNMENT);

            JLabel num = new JLabel(value);
            num.setFont(new Font("Monospaced", Font.BOLD, 22));
            num.setForeground(TEXT);
            card.add(num, BorderLayout.CENTER);

            // The listener copies the captured value to the system clipboard and then relabels the
            // button with the copied text. The label stays changed for the life of the dialog.
            if (copy != null) {
                JButton copyBtn = button(copy, false);
                copyBtn.addActionListener(e -> {
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(value), null);
                    copyBtn.setText(copied);
                });
                // The button sits inside its own transparent panel rather than directly in the
                // card's EAST slot.
                JPanel east = new JPanel(new BorderLayout());
                east.setOpaque(false);
                east.add(copyBtn, BorderLayout.CENTER);
                card.add(east, BorderLayout.EAST);
            }
            content.add(card);

            if (note != null && !note.isEmpty()) {
                content.add(Box.createVerticalStrut(8));
                content.add(label(note, MUTED, 12.5f, false));
            }
            content.add(Box.createVerticalStrut(10));
        }

        // --- buttons ---
        final JDialog dialog = new JDialog((Frame) null, title, true);
        JButton closeBtn = button(close, true);
        closeBtn.addActionListener(e -> dialog.dispose());

        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonRow.setBackground(Color.WHITE);
        buttonRow.setBorder(BorderFactory.createEmptyBorder(8, 14, 18, 14));
        buttonRow.add(closeBtn);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        root.add(header, BorderLayout.NORTH);
        root.add(content, BorderLayout.CENTER);
        root.add(buttonRow, BorderLayout.SOUTH);

        dialog.setContentPane(root);
        // Making close the default button lets Enter dismiss the notice.
        dialog.getRootPane().setDefaultButton(closeBtn);
        dialog.setResizable(false);
        // pack must come before setLocationRelativeTo so centring uses the final size; a null
        // component centres the dialog on the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Assigned before the test-property check, so the dialog is reachable whether or not it is
        // shown.
        lastDialog = dialog;
        // With duopos.ui.test set, the dialog is built and kept in lastDialog
        // but not shown.
        if (Boolean.getBoolean("duopos.ui.test")) {
            return;
        }
        // Always-on-top keeps the notice in front of other application windows while it blocks.
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }

    /** Simple wrapping body/label as HTML with an explicit width (word-wrap). */
    private static JLabel label(String text, Color color, float size, boolean bold) {
        // & is escaped first so the entities from later replacements are not escaped again. For
        // example, "a<b & c" becomes "a&lt;b &amp; c". The 430px div width makes the label wrap,
        // and each newline becomes a line break.
        String html = "<html><div style='width:430px'>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                      .replace("\n", "<br>")
                + "</div></html>";
        JLabel l = new JLabel(html);
        // deriveFont sets style and size together, for example bold 24pt for the title.
        l.setFont(BASE.deriveFont(bold ? Font.BOLD : Font.PLAIN, size));
        l.setForeground(color);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /** Rounded button: filled primary (blue) or outlined secondary. */
    private static JButton button(String text, final boolean primary) {
        // A one-element array gives the paint override and the mouse listener one shared, mutable
        // hover flag per button.
        final boolean[] hover = {false};
        final JButton b = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (primary) {
                    g2.setColor(hover[0] ? new Color(0x0A4FC4) : new Color(0x0B5BE0));
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                } else {
                    g2.setColor(hover[0] ? new Color(0xE5EAF2) : Color.WHITE);
                    // The outline is drawn one pixel short of the width and height so its stroke
                    // stays inside the component bounds.
                    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                    g2.setColor(new Color(0xCBD5E1));
                    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                }
                g2.dispose();
                // super paints the text on top of the custom background. The look-and-feel fill is
                // already turned off, so it does not cover the shape.
                super.paintComponent(g);
            }
        };
        // With the look-and-feel area fill, border and focus ring all disabled, only the rounded
        // shape and the text are drawn.
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setFont(BASE.deriveFont(Font.BOLD));
        b.setForeground(primary ? Color.WHITE : TEXT);
        b.setBorder(BorderFactory.createEmptyBorder(9, 22, 9, 22));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Entering and leaving toggle the shared flag and request a repaint, so the hover colour
        // swaps take effect immediately.
        b.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                hover[0] = true;
                b.repaint();
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                hover[0] = false;
                b.repaint();
            }
        });
        return b;
    }
}
