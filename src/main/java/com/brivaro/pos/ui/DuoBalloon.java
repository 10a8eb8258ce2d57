/*
 * Replaces a component's Swing tooltip with a custom popup. install stores the text as a client
 * property and, once per component, adds a half-second timer and a mouse listener. Entering starts
 * the timer, and leaving or pressing stops it and hides the balloon. When the timer fires, the
 * balloon is built and shown under the component. Only one balloon exists at a time across the
 * application, held in a static field.
 */
package com.brivaro.pos.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * A dark rounded help balloon shown under a component while the pointer rests on it, in place
 * of the plain tooltip.
 */
public final class DuoBalloon {

    /** Client property holding the balloon text of a component. */
    private static final String TEXT = "duo.balloon";
    /** Client property marking components that already have the mouse listener. */
    private static final String HOOKED = "duo.balloonHooked";
    /** The arrow above the balloon, in pixels. */
    private static final int ARROW = 6;

    /**
     * The one balloon on screen, or null; every show closes it first.
     */
    private static Popup shown;

    private DuoBalloon() {
    }

    /** Shows the component's own tooltip text as a balloon instead. */
    public static void install(JComponent c) {
        install(c, c.getToolTipText());
    }

    /** Shows this text as a balloon; calling it again on the same component replaces the text. */
    public static void install(JComponent c, String text) {
        // Clearing the tooltip keeps the plain tooltip from appearing beside the balloon.
        c.setToolTipText(null);
        c.putClientProperty(TEXT, text);
        // A second install only changes the text; the listener and timer from the first are
        // reused.
        if (c.getClientProperty(HOOKED) != null) {
            return;
        }
        c.putClientProperty(HOOKED, Boolean.TRUE);
        // Fires once, half a second after the pointer enters; restart on each entry begins the
        // wait again.
        Timer delay = new Timer(500, e -> show(c));
        delay.setRepeats(false);
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                delay.restart();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                delay.stop();
                hide();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                delay.stop();
                hide();
            }
        });
    }

    private static void show(JComponent c) {
        hide();
        Object text = c.getClientProperty(TEXT);
        // Nothing shows for blank text or for a component no longer on screen; getLocationOnScreen
        // would throw for a component that is not showing.
        if (text == null || text.toString().isBlank() || !c.isShowing()) {
            return;
        }
        // The label renders HTML, so markup characters are escaped and line breaks become br tags;
        // the ampersand goes first so the later escapes are not escaped again.
        String s = text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
        // Long help wraps at a fixed width; short text stays on one line.
        JLabel label = new JLabel(s.length() > 48
                ? "<html><div style='width:240px'>" + s + "</div></html>" : "<html>" + s + "</html>");
        label.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        label.setForeground(java.awt.Color.WHITE);
        JPanel body = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(DuoTheme.TEXT);
                g2.fillRoundRect(0, ARROW, getWidth(), getHeight() - ARROW, 10, 10);
                // Keeps the arrow 20 pixels in, or nearer the left edge on a narrow balloon: a
                // width of 30 puts it at 16.
                int mid = Math.min(getWidth() - 14, 20);
                g2.fillPolygon(new int[]{mid - ARROW, mid, mid + ARROW}, new int[]{ARROW, 0, ARROW}, 3);
                g2.dispose();
            }
        };
        body.setOpaque(false);
        // The top inset includes the arrow height, so the text sits below the arrow strip.
        body.setBorder(BorderFactory.createEmptyBorder(ARROW + 7, 11, 8, 11));
        body.add(label, BorderLayout.CENTER);
        Point at = c.getLocationOnScreen();
        // The arrow points at the component, a little in from its left edge.
        int x = at.x + Math.min(c.getWidth() / 2, 20) - 20;
        // x is clamped at 0, and the balloon sits 2 pixels below the component.
        shown = PopupFactory.getSharedInstance().getPopup(c, body, Math.max(0, x), at.y + c.getHeight() + 2);
        shown.show();
    }

    private static void hide() {
        // Does nothing when no balloon is shown.
        if (shown != null) {
            shown.hide();
            shown = null;
        }
    }
}
