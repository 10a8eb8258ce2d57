/*
 * Builds the modal Swing dialogs of the update flow: an offer of a new version, a restart
 * confirmation, a one-button outcome message and a download progress window. Each is assembled
 * from the same helpers: a gradient band on top, a vertical body panel and a right-aligned row of
 * hand-painted buttons, joined by dialog() and shown by show(). The dialogs are application-modal,
 * so the static entry points block in show() until a button disposes the dialog, then return what
 * that button wrote into a one-element array. Progress is built first; its open() blocks in the
 * same way until the caller's close() disposes it. With the duopos.ui.test property set, show()
 * only records the dialog and returns, so callers get the default answer.
 */
package com.brivaro.pos.update;

import com.brivaro.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The update dialogs.
 *
 * <p>They don't call on the look-and-feel: each dialog carries its own blue
 * gradient band and its own light palette, the same one everywhere.
 */
final class UpdateUi {

    /** What the cashier chose in the offer. */
    static final int NOW = 0;

    /**
     * The value offer() returns when the dialog is closed without choosing Now or Download,
     * whether by the Later button or the window's close box.
     */
    static final int LATER = 1;
    static final int DOWNLOAD = 2;

    /**
     * The one palette shared by every dialog, used instead of any look-and-feel colours.
     */
    private static final Color BLUE_TOP = new Color(0x1FA2FF);
    private static final Color BLUE_BOTTOM = new Color(0x0B5BE0);
    private static final Color TEXT = new Color(0x1F2937);
    private static final Color MUTED = new Color(0x6B7280);
    private static final Color CARD = new Color(0xF3F6FB);
    private static final Color GREEN = new Color(0x15803D);
    private static final Color GREEN_BG = new Color(0xDCFCE7);
    private static final Color BLUE_BG = new Color(0xDBEAFE);
    private static final Color WARN = new Color(0xB45309);
    private static final Color WARN_BG = new Color(0xFEF3C7);

    /**
     * All text sizes are derived from this base font, so the dialogs stay in one face.
     */
    private static final Font BASE = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
    private static final Font BOLD = BASE.deriveFont(Font.BOLD);

    /**
     * The last dialog shown, so tests can reach it. With the
     * {@code duopos.ui.test} property set, dialogs are not made visible.
     */
    static JDialog lastDialog;

    /**
     * Only static members and the nested Progress class are used; the class is never instantiated.
     */
    private UpdateUi() {}

    /** Blue gradient band with a title: the top of every dialog. */
    private static JComponent band(String small, String large) {
        JPanel band = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Painting on a copy of the Graphics keeps the gradient paint from leaking into
                // the caller's Graphics; the copy is disposed after the fill.
                Graphics2D g2 = (Graphics2D) g.create();
                // The gradient runs top to bottom over the band's current height, so it stretches
                // with whatever height the layout gives the band.
                g2.setPaint(new GradientPaint(0, 0, BLUE_TOP, 0, getHeight(), BLUE_BOTTOM));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        band.setOpaque(false);
        // Vertical stacking puts the small caption above the large title, with a 4-pixel strut
        // between them.
        band.setLayout(new BoxLayout(band, BoxLayout.Y_AXIS));
        band.setBorder(BorderFactory.createEmptyBorder(18, 24, 18, 24));

        JLabel smallLabel = new JLabel(small);
        smallLabel.setFont(BASE.deriveFont(Font.PLAIN, 13f));
        smallLabel.setForeground(new Color(0xDCEBFF));
        smallLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel largeLabel = new JLabel(large);
        largeLabel.setFont(BASE.deriveFont(Font.BOLD, 26f));
        largeLabel.setForeground(Color.WHITE);
        largeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        band.add(smallLabel);
        band.add(Box.createVerticalStrut(4));
        band.add(largeLabel);
        return band;
    }

    /** Small rounded label. */
    private static JLabel chip(String text, Color fg, Color bg) {
        JLabel label = new JLabel(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                // The background is drawn first and then super.paintComponent draws the label text
                // over it; the label is non-opaque so Swing does not fill a plain rectangle behind
                // it.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bg);
                // Using the height as both arc sizes makes fully round ends, giving a pill shape
                // at any text length.
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
                g2.dispose();
                super.paintComponent(g);
            }
        };
        label.setOpaque(false);
        label.setFont(BASE.deriveFont(Font.BOLD, 13f));
        label.setForeground(fg);
        label.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /** Rounded button, painted by hand, with a hover colour. */
    private static JButton button(String text, boolean primary) {
        // A one-element array because the anonymous painter and the mouse listener both read and
        // change the hover flag, and captured locals must be effectively final.
        final boolean[] hover = {false};
        JButton b = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int arc = 12;
                // A primary button is a solid blue fill that darkens on hover; a secondary one is
                // white with a grey outline and turns light grey on hover.
                if (primary) {
                    g2.setColor(hover[0] ? new Color(0x0A4FC4) : BLUE_BOTTOM);
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
                } else {
                    g2.setColor(hover[0] ? new Color(0xEEF2F7) : Color.WHITE);
                    // The secondary shape is one pixel smaller than the button so the outline
                    // drawn next stays inside the component's bounds.
                    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
                    g2.setColor(new Color(0xCBD5E1));
                    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
                }
                g2.dispose();
                super.paintComponent(g);
            }
        };
        // The default fill, border and focus ring are switched off so only the hand-painted shape
        // shows under the text.
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setFont(BOLD);
        b.setForeground(primary ? Color.WHITE : TEXT);
        // The empty border is the padding around the text that sets the button's size under the
        // FlowLayout.
        b.setBorder(BorderFactory.createEmptyBorder(9, 20, 9, 20));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                // Each entry or exit repaints at once so the colour change shows without waiting
                // for another event.
                hover[0] = true;
                b.repaint();
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                hover[0] = false;
                b.repaint();
            }
        });
        return b;
    }

    /** Wrapping text. HTML so that line breaks show in the label. */
    private static JLabel text(String text, Color color, float size, boolean bold) {
        // Escaping happens before the newlines become <br>, so the break tags added here are not
        // escaped themselves: "a<b\nc" becomes "a&lt;b<br>c".
        JLabel label = new JLabel("<html>"
                + escape(text).replace("\n", "<br>")
                + "</html>");
        label.setFont(BASE.deriveFont(bold ? Font.BOLD : Font.PLAIN, size));
        label.setForeground(color);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    static String escape(String s) {
        // "&" goes first. Otherwise the "&" in "&lt;" would be escaped again, e.g. "a<b" would
        // come out as "a&amp;lt;b" instead of "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Dialog with its band and, if given, a body. */
    private static JDialog dialog(Component parent, String title, JComponent band, JComponent body) {
        // With a null parent the dialog has no owner; otherwise it is owned by the parent's
        // window, and application modality blocks input to every other window until it is
        // disposed.
        JDialog d = new JDialog(parent == null ? null : SwingUtilities.getWindowAncestor(parent),
                title, Dialog.ModalityType.APPLICATION_MODAL);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        root.add(band, BorderLayout.NORTH);
        if (body != null) {
            root.add(body, BorderLayout.CENTER);
        }
        d.setContentPane(root);
        d.setResizable(false);
        return d;
    }

    /**
     * The shared body panel: white, stacking its children vertically, with the same side margins
     * as the band.
     */
    private static JPanel body() {
        JPanel p = new JPanel();
        p.setBackground(Color.WHITE);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(20, 24, 8, 24));
        return p;
    }

    private static JPanel buttons(JButton... buttons) {
        // Right-aligned with 10 pixels between buttons, so the last one passed sits at the far
        // right.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createEmptyBorder(8, 14, 18, 14));
        for (JButton b : buttons) {
            p.add(b);
        }
        return p;
    }

    private static void show(JDialog d, Component parent) {
        // Packing before centring makes setLocationRelativeTo use the dialog's final size.
        d.pack();
        d.setLocationRelativeTo(parent);
        // Recorded before the test check so tests get the dialog even though it is never shown.
        lastDialog = d;
        if (Boolean.getBoolean("duopos.ui.test")) {
            return;
        }
        d.setAlwaysOnTop(true);
        // On a modal dialog this call blocks until a button or the close box disposes it, which is
        // why callers read their result array right after show().
        d.setVisible(true);
    }

    private static String megabytes(long bytes) {
        // Bytes to whole mebibytes, rounded, never below 1: 512000 bytes gives 0.49, rounded to 0
        // and raised to "1"; 3774873 bytes gives 3.6, shown as "4".
        return String.valueOf(Math.max(1, Math.round(bytes / 1048576.0)));
    }

    /** The offer of a new version. Returns what the cashier chose. */
    static int offer(Component parent, UpdateInfo info, String current, boolean patch, boolean selfUpdate) {
        // Starts as LATER, since the Later button and the close box only dispose the dialog and
        // never write a choice.
        final int[] choice = {LATER};

        JPanel body = body();

        // What will download – and who downloads it.
        String kind;
        Color fg, bg;
        // The green patch chip needs both flags; otherwise the blue full-package chip shows, and
        // each states a size only when the matching size is above zero.
        if (selfUpdate && patch) {
            kind = info.patchSize > 0
                    ? AppLocal.getIntString("update.kind.patch.size", megabytes(info.patchSize))
                    : AppLocal.getIntString("update.kind.patch");
            fg = GREEN;
            bg = GREEN_BG;
        } else {
            kind = info.size > 0
                    ? AppLocal.getIntString("update.kind.full.size", megabytes(info.size))
                    : AppLocal.getIntString("update.kind.full");
            fg = new Color(0x1D4ED8);
            bg = BLUE_BG;
        }
        body.add(chip(kind, fg, bg));
        body.add(Box.createVerticalStrut(14));

        // What's new, if there are notes.
        String noteText = info.notesFor(AppLocal.getIntString("notice.lang"));
        // The notes heading and box are added only when some note text comes back for the language
        // string.
        if (!noteText.isEmpty()) {
            body.add(text(AppLocal.getIntString("update.notes"), MUTED, 12f, true));
            body.add(Box.createVerticalStrut(6));
            JTextArea notes = new JTextArea(noteText);
            notes.setEditable(false);
            notes.setLineWrap(true);
            notes.setWrapStyleWord(true);
            notes.setFont(BASE);
            notes.setForeground(TEXT);
            notes.setBackground(CARD);
            notes.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            // One row per note line plus one, kept between 3 and 7: a single line gives 3 rows,
            // ten lines give 7 and the rest scrolls.
            notes.setRows(Math.min(7, Math.max(3, noteText.split("\n").length + 1)));
            JScrollPane scroll = new JScrollPane(notes);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
            // A fixed width of 440 pixels keeps word wrapping stable; the height is the one the
            // scroll pane reports for the chosen row count.
            scroll.setPreferredSize(new Dimension(440, scroll.getPreferredSize().height));
            body.add(scroll);
            body.add(Box.createVerticalStrut(12));
        }

        body.add(text(AppLocal.getIntString(selfUpdate
                ? "update.keepdata.auto" : "update.keepdata"), MUTED, 12.5f, false));
        body.add(Box.createVerticalStrut(6));

        // The band shows the running version and the offered one side by side, joined by an arrow.
        JDialog d = dialog(parent,
                AppLocal.getIntString("title.updateavailable"),
                band(AppLocal.getIntString("update.header"), current + "   →   " + info.version),
                null);

        JButton later = button(AppLocal.getIntString("update.btn.later"), false);
        later.addActionListener(e -> d.dispose());

        // When the computer cannot update itself, Download is the only way forward, so it takes
        // the primary style.
        JButton download = button(AppLocal.getIntString(selfUpdate
                ? "update.btn.download" : "update.btn.downloadonly"), !selfUpdate);
        download.addActionListener(e -> {
            choice[0] = DOWNLOAD;
            d.dispose();
        });

        // The Now button exists only when self-update is possible, and it is the third button
        // passed, at the far right.
        JPanel south = selfUpdate
                ? buttons(later, download, primary(d, choice))
                : buttons(later, download);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        root.add(body, BorderLayout.CENTER);
        root.add(south, BorderLayout.SOUTH);
        d.getContentPane().add(root, BorderLayout.CENTER);
        // Index 2 is the Now button built by primary(), so Enter means update now when
        // self-updating and download otherwise.
        d.getRootPane().setDefaultButton(selfUpdate ? (JButton) south.getComponent(2) : download);
        show(d, parent);
        return choice[0];
    }

    private static JButton primary(JDialog d, int[] choice) {
        JButton now = button(AppLocal.getIntString("update.btn.now"), true);
        now.addActionListener(e -> {
            choice[0] = NOW;
            d.dispose();
        });
        return now;
    }

    /** "The POS will restart" confirmation, with a warning for multi-main setups. */
    static boolean confirmRestart(Component parent, boolean multiMain, boolean patch) {
        // Stays false unless Restart is pressed; the Later button and the close box leave it
        // unchanged.
        final boolean[] yes = {false};

        JPanel body = body();
        body.add(text(AppLocal.getIntString(patch
                ? "update.confirm.patch" : "update.confirm.full"), TEXT, 14f, false));
        // The multi-main warning is an extra amber chip under the main sentence, added only when
        // the flag is set.
        if (multiMain) {
            body.add(Box.createVerticalStrut(12));
            body.add(chip(AppLocal.getIntString("update.confirm.multimain"), WARN, WARN_BG));
        }
        body.add(Box.createVerticalStrut(8));

        JDialog d = dialog(parent,
                AppLocal.getIntString("title.updateavailable"),
                band(AppLocal.getIntString("update.confirm.small"),
                        AppLocal.getIntString("update.confirm.title")),
                null);

        JButton cancel = button(AppLocal.getIntString("update.btn.later"), false);
        cancel.addActionListener(e -> d.dispose());

        JButton go = button(AppLocal.getIntString("update.btn.restart"), true);
        go.addActionListener(e -> {
            yes[0] = true;
            d.dispose();
        });

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        root.add(body, BorderLayout.CENTER);
        root.add(buttons(cancel, go), BorderLayout.SOUTH);
        d.getContentPane().add(root, BorderLayout.CENTER);
        // Enter confirms the restart.
        d.getRootPane().setDefaultButton(go);
        show(d, parent);
        return yes[0];
    }

    /** One message, one sentence, one button. For outcomes. */
    static void message(Component parent, String small, String large, String text, boolean warning) {
        // The text goes through text(), so it is HTML-escaped and its newlines become line breaks.
        JPanel body = body();
        body.add(text(text, TEXT, 14f, false));
        body.add(Box.createVerticalStrut(8));

        JDialog d = dialog(parent,
                AppLocal.getIntString("title.updateavailable"),
                band(small, large),
                null);

        // The only button is both primary and default, so Enter or a click just closes the
        // message.
        JButton ok = button(AppLocal.getIntString("update.btn.ok"), true);
        ok.addActionListener(e -> d.dispose());

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);
        root.add(body, BorderLayout.CENTER);
        root.add(buttons(ok), BorderLayout.SOUTH);
        d.getContentPane().add(root, BorderLayout.CENTER);
        d.getRootPane().setDefaultButton(ok);
        show(d, parent);
    }

    /** The download dialog: a real bar as soon as we know the size. */
    static final class Progress {

        private final JDialog dialog;
        /**
         * The bar counts in thousandths rather than bytes, so sizes far beyond the int range still
         * fit its scale.
         */
        private final JProgressBar bar = new JProgressBar(0, 1000);
        private final JLabel line;
        private long total;

        Progress(Component parent, String small, String large, String firstLine, long total) {
            this.total = total;

            JPanel body = UpdateUi.body();
            line = UpdateUi.text(firstLine, TEXT, 14f, false);
            body.add(line);
            body.add(Box.createVerticalStrut(12));

            // With no known size the bar starts indeterminate; progress() makes it determinate
            // only when a size is known.
            bar.setIndeterminate(total <= 0);
            bar.setBorderPainted(false);
            bar.setForeground(BLUE_BOTTOM);
            bar.setBackground(new Color(0xE5E7EB));
            bar.setPreferredSize(new Dimension(440, 12));
            bar.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(bar);
            body.add(Box.createVerticalStrut(22));

            // No buttons: they'll have to wait until it's finished.
            dialog = UpdateUi.dialog(parent,
                    AppLocal.getIntString("title.updateavailable"),
                    UpdateUi.band(small, large),
                    null);
            dialog.getContentPane().add(body, BorderLayout.CENTER);
            // The close box does nothing, so only close() can end the dialog, once the background
            // work is done.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            // The dialog is built but not shown here; open() shows it, which blocks until close()
            // disposes it.
            dialog.setAlwaysOnTop(true);
        }

        void open() {
            dialog.setVisible(true);
        }

        /** Bytes downloaded so far. */
        void progress(long done) {
            // Thousandths of the total, capped at 1000: 5 MiB of 20 MiB gives 250, a quarter of
            // the bar.
            if (total > 0) {
                bar.setIndeterminate(false);
                bar.setValue((int) Math.min(1000, done * 1000 / total));
            }
            // The line repeats the download text with both figures in mebibytes, showing "?" for
            // the total when it is unknown.
            line.setText("<html>" + AppLocal.getIntString("update.downloading",
                    megabytes(done), total > 0 ? megabytes(total) : "?") + "</html>");
        }

        /**
         * Replaces the progress line with escaped free text and switches the bar back to
         * indeterminate, as no byte count goes with it.
         */
        void say(String text) {
            line.setText("<html>" + escape(text) + "</html>");
            bar.setIndeterminate(true);
        }

        void close() {
            dialog.dispose();
        }
    }
}
