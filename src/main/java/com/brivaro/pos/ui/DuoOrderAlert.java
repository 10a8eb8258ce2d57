package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppProperties;
import com.brivaro.pos.online.OrderBell;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * An always-on-top alert card that slides up in the bottom-right corner of the screen.
 *
 * <p>The card is drawn in the given {@code color} (header band, border, accent button) with
 * dark bold body text. It holds two buttons: a dismiss ("Later", or a bell-stop while
 * ringing) and "Open". Clicking the body also opens.
 *
 * <p>When a sound key and properties are given, the header also carries a <b>sound
 * toggle</b>: its label reflects the state ("Sound on" / "Sound off"), clicking it flips
 * the bell and reports the choice through {@link Spec#onSound}.
 */
public final class DuoOrderAlert {

    private static final int WIDTH = 460;
    private static final int ARC = 18;

    /** What to show. {@link #color} drives the header band, border and accent button. */
    public static final class Spec {
        public String icon = "Bell";
        public Color color = DuoTheme.PRIMARY;
        public String title = "";
        /** First line is the headline; the rest are supporting details. */
        public List<String> lines = Collections.emptyList();
        /** Shows the sound toggle when this and {@link #props} are non-null. */
        public String soundKey;
        public AppProperties props;
        /** Whether the order is currently ringing; sets the button label. */
        public boolean ringing;
        public Runnable onOpen = () -> {};
        public Runnable onLater = () -> {};
        /** Fired when the sound is toggled, with the new state. */
        public Consumer<Boolean> onSound = on -> {};
        /** Auto-dismiss after this many seconds; zero or less keeps the alert open. */
        public int closeAfter = 120;
    }

    private DuoOrderAlert() {}

    /** @return the shown window */
    public static JWindow show(Spec s) {
        // The cast selects the Window-owner constructor, since a bare null would match several
        // JWindow constructors.
        JWindow w = new JWindow((Window) null);
        boolean round = translucent();
        if (round) {
            // A transparent window background is set only when per-pixel translucency is
            // supported, because Window.setBackground rejects a non-opaque colour otherwise. The
            // transparent background lets the rounded card corners show the desktop.
            w.setBackground(new Color(0, 0, 0, 0));
        }

        // Shades for the header pills and the blink highlight. For example, with a colour of
        // (100,200,50), dark is (82,164,41).
        Color dark = mix(s.color, Color.BLACK, 0.18f);
        Color light = mix(s.color, Color.WHITE, 0.30f);

        // ── header band: gradient strip, icon, title and time, optional sound toggle
        JPanel band = new JPanel(new BorderLayout(10, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // A null "blink" property means the band shows its base colour, and a colour means
                // it is mid-flash.
                Color top = (Color) getClientProperty("blink") == null ? s.color : (Color) getClientProperty("blink");
                // Diagonal gradient from the current colour to 12% darker, so the band stays
                // shaded while blinking.
                g2.setPaint(new GradientPaint(0, 0, top, getWidth(), getHeight(), mix(top, Color.BLACK, 0.12f)));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        band.setOpaque(false);
        band.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 10));

        JLabel badge = new JLabel(DuoIcons.get(s.icon, 22, Color.WHITE)) {
            // a soft white disc behind the icon instead of a hard square
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(255, 255, 255, 56));
                // Drawing to width-1 and height-1 keeps the oval's edge inside the label bounds.
                g2.fillOval(0, 0, getWidth() - 1, getHeight() - 1);
                g2.dispose();
                // The label paints after the disc so the icon sits on top of it.
                super.paintComponent(g);
            }
        };
        badge.setHorizontalAlignment(SwingConstants.CENTER);
        badge.setPreferredSize(new Dimension(40, 40));

        JLabel title = new JLabel(s.title);
        title.setFont(DuoTheme.font(Font.BOLD, 17f));
        title.setForeground(Color.WHITE);
        JLabel time = new JLabel(java.time.LocalTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")));
        time.setFont(DuoTheme.font(Font.PLAIN, 12f));
        time.setForeground(new Color(255, 255, 255, 210));
        JPanel titles = new JPanel(new GridLayout(2, 1));
        titles.setOpaque(false);
        titles.add(title);
        titles.add(time);

        JPanel left = new JPanel(new BorderLayout(12, 0));
        left.setOpaque(false);
        left.add(badge, BorderLayout.WEST);
        left.add(titles, BorderLayout.CENTER);
        band.add(left, BorderLayout.CENTER);

        // header tools: the sound-state toggle ("Sound on" / "Sound off" — click to flip)
        // and a close button. Pills so they read as controls on the coloured band.
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
        tools.setOpaque(false);

        // created early so the sound toggle can relabel it
        JButton second = new JButton();

        // The toggle appears only when both the key and the properties are present.
        if (s.soundKey != null && s.props != null) {
            JButton sound = pill(dark);
            Runnable showSound = () -> {
                boolean on = OrderBell.soundOn(s.props, s.soundKey);
                sound.setIcon(DuoIcons.get(on ? "Volume2" : "VolumeX", 16, Color.WHITE));
                // a state label, not an action verb: "Sound on" means it IS on, click to mute
                sound.setText(AppLocal.getIntString(on ? "ui.alert.soundon" : "ui.alert.soundoff"));
                sound.setToolTipText(AppLocal.getIntString("ui.alert.soundtip"));
            };
            showSound.run();
            sound.addActionListener(e -> {
                // The new state is the opposite of the stored choice, read fresh on each click
                // rather than cached.
                boolean on = !OrderBell.soundOn(s.props, s.soundKey);
                // The choice must be stored before showSound runs, because showSound relabels from
                // the stored value.
                OrderBell.choose(s.props, s.soundKey, on);
                showSound.run();
                if (on) {
                    // just turned on: play it once as a preview
                    OrderBell.tryOnce();
                }
                s.onSound.accept(on);
                // once the sound choice is made, the second button is a plain dismiss
                second.setText(AppLocal.getIntString("ui.webord.later"));
            });
            tools.add(sound);
        }

        JButton close = pill(dark);
        close.setIcon(DuoIcons.get("X", 16, Color.WHITE));
        close.setToolTipText(AppLocal.getIntString("ui.webord.later"));
        tools.add(close);
        band.add(tools, BorderLayout.EAST);

        // ── body
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(16, 20, 6, 20));
        for (int i = 0; i < s.lines.size(); i++) {
            // The text is escaped before it goes into HTML. The 400px div wraps long lines inside
            // the 460px card minus its padding. Entries must be non-null.
            JLabel l = new JLabel("<html><div style='width:400px'>" + escape(s.lines.get(i)) + "</div></html>");
            l.setFont(DuoTheme.font(i == 0 ? Font.BOLD : Font.PLAIN, i == 0 ? 17f : 14f));
            l.setForeground(i == 0 ? DuoTheme.TEXT : DuoTheme.MUTED);
            l.setBorder(BorderFactory.createEmptyBorder(i == 0 ? 0 : 6, 0, 0, 0));
            l.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(l);
        }

        // ── buttons
        JButton open = new JButton(AppLocal.getIntString("ui.webord.open"), DuoIcons.get("ArrowRight", 16, Color.WHITE));
        open.setHorizontalTextPosition(SwingConstants.LEFT); // icon on the right
        style(open, s.color, Color.WHITE, mix(s.color, Color.BLACK, 0.1f), Font.BOLD);
        // a plain dismiss, or the off-switch while the order is ringing
        second.setText(AppLocal.getIntString(s.ringing ? "ui.webord.bellstop" : "ui.webord.later"));
        style(second, Color.WHITE, DuoTheme.TEXT, new Color(0xF1F5F9), Font.PLAIN);
        JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(12, 20, 18, 20));
        buttons.add(second); // "later" left, primary right
        buttons.add(open);

        // ── card: tinted background with a coloured border, rounded when translucency is supported
        JPanel card = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The card is tinted 93% of the way toward white.
                g2.setColor(mix(s.color, Color.WHITE, 0.93f));
                if (round) {
                    g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), ARC, ARC));
                } else {
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
                g2.dispose();
            }

            @Override
            protected void paintChildren(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                if (round) {
                    // Children are clipped to the rounded shape so the square corners of the
                    // header band do not poke past the curve.
                    g2.clip(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), ARC, ARC));
                }
                super.paintChildren(g2);
                g2.dispose();
            }

            @Override
            protected void paintBorder(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setStroke(new BasicStroke(2f));
                g2.setColor(s.color);
                if (round) {
                    // The shape is inset by 1 with a 2px stroke so the whole stroke stays inside
                    // the component. The 2px empty border below reserves that space.
                    g2.draw(new RoundRectangle2D.Float(1, 1, getWidth() - 2, getHeight() - 2, ARC, ARC));
                } else {
                    g2.drawRect(1, 1, getWidth() - 2, getHeight() - 2);
                }
                g2.dispose();
            }
        };
        card.setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        card.add(band, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        card.add(buttons, BorderLayout.SOUTH);
        w.setContentPane(card);
        // Packing gives the natural height, and then the width is forced to WIDTH whatever the
        // text asks for.
        w.pack();
        w.setSize(WIDTH, w.getHeight());

        // ── behaviour
        Timer[] timers = new Timer[3];
        Runnable dispose = () -> {
            for (Timer t : timers) {
                if (t != null) {
                    t.stop();
                }
            }
            w.dispose();
        };
        // The window is disposed before the callback runs. Auto-dismiss fires neither onOpen nor
        // onLater.
        open.addActionListener(e -> { dispose.run(); s.onOpen.run(); });
        second.addActionListener(e -> { dispose.run(); s.onLater.run(); });
        close.addActionListener(e -> { dispose.run(); s.onLater.run(); });
        body.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        body.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                dispose.run();
                s.onOpen.run();
            }
        });

        // The maximum window bounds exclude taskbars, so the card lands 24px inside the usable
        // corner.
        Rectangle area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int x = area.x + area.width - WIDTH - 24;
        int y = area.y + area.height - w.getHeight() - 24;
        // The window starts 40px below its resting place and the timer below slides it up.
        w.setLocation(x, y + 40);
        w.setAlwaysOnTop(true);
        w.setVisible(true);

        // slide up
        int[] step = {0};
        timers[0] = new Timer(15, e -> {
            step[0]++;
            // It moves 5px per 15ms tick, so 8 ticks cover the 40px in about 120ms.
            w.setLocation(x, (y + 40) - Math.min(40, step[0] * 5));
            if (step[0] >= 8) {
                ((Timer) e.getSource()).stop();
            }
        });
        timers[0].start();

        // demand attention: flash the header band (a few blinks, never forever)
        int[] blink = {0};
        timers[1] = new Timer(450, e -> {
            blink[0]++;
            // Odd ticks show the light colour and even ticks clear it. After 12 ticks, about 5.4s,
            // the last tick clears the property, so the band ends on its base colour.
            band.putClientProperty("blink", (blink[0] % 2 == 1 && blink[0] < 12) ? light : null);
            band.repaint();
            if (blink[0] >= 12) {
                ((Timer) e.getSource()).stop();
            }
        });
        timers[1].start();

        if (s.closeAfter > 0) {
            // The delay is in milliseconds, so the default of 120 seconds becomes 120000.
            timers[2] = new Timer(s.closeAfter * 1000, e -> dispose.run());
            timers[2].setRepeats(false);
            timers[2].start();
        }
        return w;
    }

    /** A rounded, full-height button for the header strip. */
    private static JButton pill(Color bg) {
        Color hover = mix(bg, Color.BLACK, 0.15f);
        JButton b = new JButton() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getModel().isRollover() || getModel().isPressed() ? hover : bg);
                // Using the height as the arc gives fully round ends whatever the text width.
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
                g2.dispose();
                super.paintComponent(g);
            }
        };
        b.setFont(DuoTheme.font(Font.BOLD, 12f));
        b.setForeground(Color.WHITE);
        b.setFocusable(false);
        b.setIconTextGap(5);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        b.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // FlatLaf is told not to add its own border or focus ring over the custom fill.
        b.putClientProperty("FlatLaf.style", "borderWidth: 0; focusWidth: 0; innerFocusWidth: 0");
        return b;
    }

    private static void style(JButton b, Color bg, Color ink, Color hover, int weight) {
        b.setFont(DuoTheme.font(weight, 15f));
        b.setForeground(ink);
        b.setBackground(bg);
        b.setFocusable(false);
        b.setIconTextGap(8); // icon ⇄ label
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setPreferredSize(new Dimension(150, 44));
        // The mask drops alpha so FlatLaf gets a 6-digit colour, for example #FFFFFF for white.
        String hex = String.format("#%06X", bg.getRGB() & 0xFFFFFF);
        String hov = String.format("#%06X", hover.getRGB() & 0xFFFFFF);
        String inkHex = String.format("#%06X", ink.getRGB() & 0xFFFFFF);
        b.putClientProperty("FlatLaf.style",
                "arc: 12; background: " + hex + "; foreground: " + inkHex
                        + "; borderWidth: 0; focusWidth: 0; hoverBackground: " + hov + "; pressedBackground: " + hov);
    }

    /** Linear colour blend; 0 = {@code a}, 1 = {@code b}. */
    static Color mix(Color a, Color b, float part) {
        // Alpha is not carried over, so the result is always opaque. part must stay within 0..1 or
        // a channel can leave 0..255, which Color rejects. For example, mixing black and white at
        // 0.5 gives 128 per channel.
        return new Color(Math.round(a.getRed() + part * (b.getRed() - a.getRed())),
                Math.round(a.getGreen() + part * (b.getGreen() - a.getGreen())),
                Math.round(a.getBlue() + part * (b.getBlue() - a.getBlue())));
    }

    private static boolean translucent() {
        try {
            // A headless or otherwise failing graphics environment falls back to the square,
            // opaque card.
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities made for angle brackets are not escaped
        // a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
