/*
 * Builds the login screen as a two-column panel: a gradient sidebar with the logo, a user
 * dropdown, a masked PIN field, a 4×3 keypad and a submit pill, beside a lighter panel that hosts
 * the caller's notices and power components. Picking a user in the dropdown calls choose, which
 * records the selection and either submits at once with an empty PIN or moves focus to the PIN
 * field. Keypad buttons, typed keys routed through acceptKey and the field's own editing all
 * change the same PinField document, whose filter caps it at MAX_PIN characters. Submission always
 * goes through the Listener with the selected user, and nothing is sent while no user is selected.
 */
package com.brivaro.pos.forms;

import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoTheme;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.geom.Ellipse2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Full-bleed login body: a blue gradient sidebar holding the brand lockup, a
 * dropdown user selector, a PIN field, a numberpad and a submit pill, beside a
 * light panel for status notices and the power menu.
 * <p>
 * Picking a user who authenticates without a PIN submits immediately; otherwise
 * the PIN is collected (capped at 32 characters).
 */
public class LoginView extends JPanel {

    /**
     * Callback for a login attempt; it receives the chosen user and the PIN text, which is empty
     * when that user's authenticate() returned true on pick.
     */
    public interface Listener {
        void submit(AppUser user, String pin);
    }

    // Theme colours (sidebar + brand lockup).
    static final Color BLUE_TOP = new Color(0x1FA2FF);
    /**
     * Lower stop of the sidebar gradient; BLUE_TOP is the upper stop, painted at y = 0.
     */
    static final Color BLUE_BOTTOM = new Color(0x0B5BE0);
    /**
     * Normal fill of the submit pill; GREEN_DOWN is its pressed fill, and GREEN also tints the
     * dimmed state.
     */
    static final Color GREEN = new Color(0x13C58C);
    static final Color GREEN_DOWN = new Color(0x0FA574);
    /**
     * Dark text colour used for user names, the PIN dots and the caret; HINT is the grey used for
     * placeholder text.
     */
    private static final Color INK = new Color(0x1F2937);
    private static final Color HINT = new Color(0x8A94A6);

    /**
     * Upper bound on PIN length, enforced both by press and by the PinField document filter, so
     * pasted or typed text cannot exceed it either.
     */
    private static final int MAX_PIN = 32;
    /**
     * Bounding box for a custom logo; setLogo scales the cropped image to fit inside LOGO_WIDTH ×
     * LOGO_HEIGHT.
     */
    private static final int LOGO_HEIGHT = 110;
    private static final int LOGO_WIDTH = 280;

    /**
     * Receives every submission; it is called from choose and send, and only when a user is
     * selected.
     */
    private final Listener listener;
    /**
     * The user selector, the PIN entry field and the submit button are created once and reused;
     * setPeople and clearPin reset their contents rather than replacing them.
     */
    private final Dropdown who = new Dropdown();
    private final PinField pin = new PinField();
    private final Pill submit = new Pill(GREEN, GREEN_DOWN);
    /**
     * Holder for the logo contents, emptied and refilled on every setLogo call.
     */
    private final JPanel logoBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
    /**
     * Currently chosen user, or null when none is chosen. While it is null, press, send and
     * acceptKey do nothing and the submit pill is drawn dimmed.
     */
    private AppUser selected;

    /**
     * Lays out the sidebar and the right panel in one GridBag row, splitting extra width 40/60 and
     * stretching both vertically. It then installs the default logo and syncs the field state for
     * the empty selection.
     */
    public LoginView(Listener listener, JComponent notices, JComponent power) {
        super(new GridBagLayout());
        this.listener = listener;
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.gridy = 0;
        gc.weighty = 1;
        gc.gridx = 0;
        gc.weightx = 0.40;
        add(buildLeft(), gc);
        gc.gridx = 1;
        gc.weightx = 0.60;
        add(buildRight(notices, power), gc);
        // A null path makes setLogo show the built-in cart tile and name.
        setLogo(null);
        // Selected is still null at this point, so the dropdown shows its prompt and the submit
        // pill starts dimmed.
        refreshFields();
    }

    /**
     * Stacks the sidebar parts vertically with fixed struts between them. Glue at the top and
     * bottom splits any spare height evenly, which keeps the group vertically centred.
     */
    private JComponent buildLeft() {
        JPanel left = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the Graphics so the paint change does not leak into the
                // child painting that follows.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setPaint(new GradientPaint(0, 0, BLUE_TOP, 0, getHeight(), BLUE_BOTTOM));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        // Empty border of 44 px on each side narrows the usable column; components sized by
        // sized() stretch to that width.
        left.setBorder(BorderFactory.createEmptyBorder(18, 44, 18, 44));
        left.setMinimumSize(new Dimension(360, 400));
        left.setPreferredSize(new Dimension(420, 600));

        JLabel welcome = new JLabel(AppLocal.getIntString("login.welcome"), SwingConstants.CENTER);
        welcome.setFont(welcome.getFont().deriveFont(Font.BOLD, 22f));
        welcome.setForeground(Color.WHITE);
        welcome.setAlignmentX(CENTER_ALIGNMENT);

        left.add(Box.createVerticalGlue());
        left.add(logoCard());
        left.add(Box.createVerticalStrut(22));
        left.add(welcome);
        left.add(Box.createVerticalStrut(18));

        // Sets a fixed 48 px height and lets the width fill the column; the same helper gives the
        // PIN field 48 and the submit pill 50.
        sized(who, 48);
        // Wires the dropdown's pick callback to choose, the only path that sets selected from the
        // UI.
        who.onPick = this::choose;
        left.add(who);
        left.add(Box.createVerticalStrut(10));

        sized(pin, 48);
        // Pressing Enter inside the focused PIN field fires an action event and submits, the same
        // as clicking the submit pill.
        pin.addActionListener(e -> send());
        left.add(pin);
        left.add(Box.createVerticalStrut(12));

        // Three columns by four rows, matching the twelve glyphs below in reading order: 1–9, then
        // backspace, 0 and clear.
        JPanel keys = new JPanel(new GridLayout(4, 3, 10, 8));
        keys.setOpaque(false);
        String[] glyphs = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "C"};
        for (String glyph : glyphs) {
            Pill key = new Pill(new Color(255, 255, 255, 46), new Color(255, 255, 255, 110));
            // Only the visible label is swapped to an arrow. The lambda still passes the original
            // glyph, which is the token press compares against for backspace.
            key.setText("⌫".equals(glyph) ? "←" : glyph);
            key.setForeground(Color.WHITE);
            key.setFont(key.getFont().deriveFont(Font.BOLD, 20f));
            // Each button captures its own glyph, so the "7" key calls press("7").
            key.addActionListener(e -> press(glyph));
            keys.add(key);
        }
        // Preferred 300 px wide and capped at 320, so the keypad stays compact and centred rather
        // than stretching across the whole sidebar.
        keys.setPreferredSize(new Dimension(300, 208));
        keys.setMaximumSize(new Dimension(320, 208));
        keys.setAlignmentX(CENTER_ALIGNMENT);
        left.add(keys);
        left.add(Box.createVerticalStrut(14));

        submit.setText(AppLocal.getIntString("login.submit"));
        submit.setForeground(Color.WHITE);
        submit.setFont(submit.getFont().deriveFont(Font.BOLD, 16f));
        // Shares send with the PIN field's Enter action; send ignores the click while no user is
        // selected, even though the pill looks dimmed.
        submit.addActionListener(e -> send());
        sized(submit, 50);
        left.add(submit);
        left.add(Box.createVerticalGlue());
        return left;
    }

    /**
     * Under BoxLayout the maximum size decides stretching: an unlimited width fills the column,
     * while equal min, preferred and max heights pin the component to the given height.
     */
    private static void sized(JComponent c, int height) {
        c.setPreferredSize(new Dimension(300, height));
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        c.setMinimumSize(new Dimension(100, height));
        c.setAlignmentX(CENTER_ALIGNMENT);
    }

    /**
     * Builds the light panel in two GridBag rows, giving extra height 92/8 to the notices and the
     * power row. It paints a low-contrast decorative background behind them.
     */
    private JComponent buildRight(JComponent notices, JComponent power) {
        // Quiet watermark (plane + small gear), low contrast.
        JPanel right = new JPanel(new GridBagLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(new Color(242, 246, 252));
                g2.fillRect(0, 0, w, h);
                g2.setColor(new Color(230, 238, 250));
                // Both the width and height of the ellipse use w, so it is a circle whose size
                // follows the panel width. Its top is placed at 30% of the height.
                g2.fill(new Ellipse2D.Double(w * 0.42, h * 0.30, w * 0.62, w * 0.62));
                g2.setColor(new Color(234, 241, 251));
                g2.fill(new Ellipse2D.Double(-w * 0.18, h * 0.62, w * 0.45, w * 0.45));
                // A tiny airplane at the end of a dotted flight path.
                g2.setStroke(new java.awt.BasicStroke(1.6f, java.awt.BasicStroke.CAP_ROUND,
                    java.awt.BasicStroke.JOIN_ROUND, 1f, new float[]{2f, 7f}, 0f));
                g2.setColor(new Color(0x8FB4E8));
                // The flight path is a quadratic curve from (8%, 22%) to (22%, 5%) of the panel,
                // bent toward the control point at (10%, 4%). The plane's nose sits on the end
                // point.
                double sx = w * 0.08;
                double sy = h * 0.22;
                double ex = w * 0.22;
                double ey = h * 0.05;
                g2.draw(new QuadCurve2D.Double(sx, sy, w * 0.10, h * 0.04, ex, ey));
                // Triangle with its nose at the path's end point and two corners back and to the
                // left, about 26 px long.
                java.awt.geom.Path2D.Double plane = new java.awt.geom.Path2D.Double();
                plane.moveTo(ex, ey);
                plane.lineTo(ex - 26, ey + 4);
                plane.lineTo(ex - 14, ey - 14);
                plane.closePath();
                g2.setColor(new Color(0x1FA2FF));
                g2.fill(plane);
                // A very small gear near the top-right corner.
                g2.setStroke(new java.awt.BasicStroke(2f));
                g2.setColor(new Color(0xC9DCF5));
                double gx = w * 0.90;
                double gy = h * 0.14;
                double gr = 14;
                g2.draw(new Ellipse2D.Double(gx - gr, gy - gr, 2 * gr, 2 * gr));
                // Eight spokes, one every π/4 radians, each drawn 6 px outward from the 14 px
                // circle.
                for (int t = 0; t < 8; t++) {
                    double a = Math.PI / 4 * t;
                    g2.drawLine((int) (gx + Math.cos(a) * gr), (int) (gy + Math.sin(a) * gr),
                        (int) (gx + Math.cos(a) * (gr + 6)), (int) (gy + Math.sin(a) * (gr + 6)));
                }
                g2.dispose();
            }
        };
        // Also sets an opaque matching background, so the area is filled with the same base colour
        // before paintComponent draws the shapes.
        right.setOpaque(true);
        right.setBackground(new Color(242, 246, 252));

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.BOTH;

        // Upper ~92%: the notice cards.
        JPanel top = new JPanel(new GridBagLayout());
        top.setOpaque(false);
        // A preferred width of 370 keeps the notices column narrow. The VERTICAL fill below
        // stretches only its height, so it stays centred horizontally.
        notices.setPreferredSize(new Dimension(370, 120));
        GridBagConstraints nc = new GridBagConstraints();
        nc.gridx = 0;
        nc.gridy = 0;
        nc.weighty = 1;
        nc.fill = GridBagConstraints.VERTICAL;
        top.add(notices, nc);

        gc.gridy = 0;
        // Insets apply only to this cell. The foot row resets them to zero, because the same
        // constraints object is reused.
        gc.weighty = 0.92;
        // Margin around the notice area.
        gc.insets = new Insets(40, 10, 10, 10);
        right.add(top, gc);

        // Bottom ~8%: power menu row.
        JPanel foot = new JPanel(new FlowLayout(FlowLayout.RIGHT, 14, 8));
        foot.setOpaque(false);
        foot.add(power);
        // Row 1 holds the power component, right-aligned by the FlowLayout with 14 px gaps.
        gc.gridy = 1;
        gc.weighty = 0.08;
        gc.insets = new Insets(0, 0, 0, 0);
        right.add(foot, gc);
        return right;
    }

    /** Centers the logo card horizontally and lets the outer layout position it in the central column. */
    private JComponent logoCard() {
        // A transparent holder that hugs the logo centred horizontally. The outer
        // panel aligns it in the sidebar's central column.
        logoBox.setOpaque(false);
        // The shared logoBox is wrapped rather than added directly, so that setLogo can refill it
        // later while this holder keeps its place in the sidebar.
        JPanel card = logoBox;
        JPanel holder = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        holder.setOpaque(false);
        holder.add(card);
        holder.setAlignmentX(CENTER_ALIGNMENT);
        // Caps the holder's height so BoxLayout does not hand it spare height meant for the glue.
        holder.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
        return holder;
    }

    /**
     * Replace the brand lockup with the configured image, falling back to the
     * default cart icon + app name whenever the path is empty, missing, or
     * unreadable.
     */
    public void setLogo(String logoPath) {
        // Clears the previous lockup so repeated calls replace the logo instead of adding more
        // labels.
        logoBox.removeAll();
        Icon custom = null;
        // Blank and whitespace-only paths skip loading; the path is trimmed before the File is
        // built.
        if (logoPath != null && !logoPath.trim().isEmpty()) {
            File logo = new File(logoPath.trim());
            if (logo.isFile()) {
                try {
                    // ImageIO.read returns null for a format it has no reader for. That case, like
                    // an IOException or runtime error, leaves custom null and falls back to the
                    // default lockup.
                    BufferedImage srcImage = ImageIO.read(logo);
                    if (srcImage != null) {
                        // Crop transparent / near-white padding first so the
                        // visible mark fills the slot, then scale to fit.
                        Image trimmed = trimmed(srcImage);
                        // The scale fits the cropped image inside 280×110 and never enlarges it
                        // more than 2.5×. For example, 560×220 scales by min(0.5, 0.5) = 0.5 to
                        // 280×110. A 40×20 mark would get min(7, 5.5) = 5.5, which is capped to
                        // 2.5, giving 100×50.
                        double scale = Math.min(2.5,
                            Math.min((double) LOGO_WIDTH / trimmed.getWidth(null),
                                (double) LOGO_HEIGHT / trimmed.getHeight(null)));
                        // Clamping to at least 1 px keeps getScaledInstance from being handed a
                        // zero size when a very thin image rounds down.
                        int w = Math.max(1, (int) Math.round(trimmed.getWidth(null) * scale));
                        int h = Math.max(1, (int) Math.round(trimmed.getHeight(null) * scale));
                        custom = new ImageIcon(trimmed.getScaledInstance(w, h, Image.SCALE_SMOOTH));
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Bad / unsupported file: keep the branded fallback below.
                }
            }
        }

        if (custom != null) {
            logoBox.add(new JLabel(custom));
        } else {
            // Default lockup: a 56 px rounded tile with a white cart icon, followed by the app
            // name in bold white.
            JLabel tile = new JLabel(DuoIcons.get("ShoppingCart", 30, Color.WHITE)) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(DuoTheme.PRIMARY);
                    // The rounded background is filled first, and super then draws the centred
                    // icon on top of it.
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
                    g2.dispose();
                    super.paintComponent(g);
                }
            };
            tile.setPreferredSize(new Dimension(56, 56));
            tile.setHorizontalAlignment(SwingConstants.CENTER);
            JLabel name = new JLabel("DuoPOS UI");
            name.setForeground(Color.WHITE);
            name.setFont(DuoTheme.font(Font.BOLD, 26f));
            logoBox.add(tile);
            logoBox.add(name);
        }
        // Revalidate is needed because the holder's contents changed after layout, so the new
        // label sizes must be recomputed.
        logoBox.revalidate();
        logoBox.repaint();
    }

    /** Crops transparent or near-white padding from an image so it fills its slot. */
    private static BufferedImage trimmed(BufferedImage img) {
        // The bounds start inverted (min at the size, max at −1), so the first kept pixel sets all
        // four. If no pixel is kept, maxX stays below minX.
        int minX = img.getWidth();
        int minY = img.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int py = 0; py < img.getHeight(); py++) {
            for (int px = 0; px < img.getWidth(); px++) {
                int argb = img.getRGB(px, py);
                // A pixel counts as empty when its alpha is below 16, or when all three colour
                // channels are above 245, whatever its alpha.
                boolean transparent = (argb >>> 24) < 16;
                boolean blank = ((argb >> 16) & 0xFF) > 245 && ((argb >> 8) & 0xFF) > 245 && (argb & 0xFF) > 245;
                if (!transparent && !blank) {
                    if (px < minX) { minX = px; }
                    if (px > maxX) { maxX = px; }
                    if (py < minY) { minY = py; }
                    if (py > maxY) { maxY = py; }
                }
            }
        }
        // A fully blank or fully transparent image would give no bounds, so the original is
        // returned unchanged.
        if (maxX < minX) {
            return img; // nothing found: keep original
        }
        // Width and height are inclusive spans. For example, pixels kept from x = 10..89 and y =
        // 20..79 give a subimage at (10, 20) of size 80×60.
        return img.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /**
     * Load the dropdown with the visible user list and reset any entered PIN.
     */
    public void setPeople(List<AppUser> users) {
        // Replaces the dropdown entries and clears both the selection and the PIN. Any earlier
        // user must be picked again before submitting.
        who.setPeople(users);
        selected = null;
        pin.setText("");
        refreshFields();
    }

    /**
     * Called when a user is picked in the dropdown. Any partial PIN is cleared before the new user
     * is recorded, and refreshFields shows the name and undims submit.
     */
    private void choose(AppUser user) {
        pin.setText("");
        selected = user;
        refreshFields();
        // When authenticate() returns true, the login is sent straight away with an empty PIN and
        // the PIN field is not focused.
        if (user.authenticate()) {
            listener.submit(user, "");
        } else {
            // The focus request is deferred until the current event finishes, so it lands after
            // the popup has been removed.
            SwingUtilities.invokeLater(pin::requestFocusInWindow);
        }
    }

    /**
     * Shared by keypad buttons and acceptKey. Backspace and C edit the current text; any other
     * glyph is appended while there is room.
     */
    private void press(String glyph) {
        // Without a selected user the keypad does nothing, so no PIN can be entered before a user
        // is picked.
        if (selected == null) {
            return;
        }
        String value = pin.pinText();
        if ("⌫".equals(glyph)) {
            // Backspace on an empty PIN leaves it empty; otherwise it drops the last character.
            pin.setText(value.isEmpty() ? value : value.substring(0, value.length() - 1));
        } else if ("C".equals(glyph)) {
            pin.setText("");
        } else if (value.length() < MAX_PIN) {
            pin.setText(value + glyph);
        }
        // Repaint so the placeholder hint reappears or vanishes as the text becomes empty or not.
        pin.repaint();
    }

    /**
     * Single exit point for PIN submission from both the submit pill and Enter in the field.
     */
    private void send() {
        if (selected != null) {
            listener.submit(selected, pin.pinText());
        }
    }

    /**
     * Clears the current PIN without resetting the user selection.
     */
    public void clearPin() {
        // Meant to be called from outside, for example after a rejected PIN, so the same user can
        // retry.
        pin.setText("");
        pin.repaint();
        // Focus goes back to the field only when a user is still selected to type for.
        if (selected != null) {
            SwingUtilities.invokeLater(pin::requestFocusInWindow);
        }
    }

    /**
     * Routes a typed key the same way the on screen keypad would: printable
     * characters extend the PIN, Backspace shortens it, Enter submits, and other
     * control characters are left unconsumed. Returns whether the key was
     * consumed.
     */
    public boolean acceptKey(char c) {
        // Returning false with no selection leaves the key for other handlers.
        if (selected == null) {
            return false;
        }
        // Both LF and CR count as Enter and submit the current PIN.
        if (c == '\n' || c == '\r') {
            send();
            return true;
        }
        // The backspace character is routed through the keypad's backspace branch, so a typed key
        // and an on-screen key behave the same.
        if (c == '\b') {
            press("⌫");
            return true;
        }
        // Any other control character below space, and DEL, is not consumed.
        if (c < 0x20 || c == 0x7F) {
            return false; // leave control keys untouched
        }
        // Every remaining character goes through press, where the length cap applies.
        press(String.valueOf(c));
        return true;
    }

    /**
     * Pushes the selected user into the dropdown display and the dim flag into the submit pill,
     * then repaints.
     */
    private void refreshFields() {
        who.setSelected(selected);
        // Submit is dimmed until a user is chosen.
        submit.dim = selected == null;
        repaint();
    }

    /**
     * Dropdown selector for the active cashier.
     */
    private static final class Dropdown extends JComponent {

        /**
         * Holds the users shown in the popup; the list below renders it directly.
         */
        private final DefaultListModel<AppUser> model = new DefaultListModel<>();
        /**
         * The same JList instance is reused each time the popup opens and is placed into a freshly
         * built scroll pane.
         */
        private final JList<AppUser> list = new JList<>(model);
        /**
         * Rounded white card hosting the open list, shown on the root pane's
         * popup layer.
         */
        private final JPanel popup = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(0, 0, 0, 30));
                g2.fillRoundRect(1, 3, getWidth() - 2, getHeight() - 3, 24, 24);
                g2.setColor(Color.WHITE);
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 4, 24, 24);
                g2.setColor(new Color(0xD6E2F5));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 4, 24, 24);
                g2.dispose();
            }
        };
        /**
         * App-wide listener that closes the popup on any mouse press outside both the popup and
         * the dropdown itself. Presses on the dropdown are left to toggle, so a click there closes
         * the popup once instead of closing and reopening it.
         */
        private final java.awt.event.AWTEventListener outside = e -> {
            if (e.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED && e.getSource() instanceof java.awt.Component) {
                java.awt.Component src = (java.awt.Component) e.getSource();
                if (!SwingUtilities.isDescendingFrom(src, popup) && !SwingUtilities.isDescendingFrom(src, Dropdown.this)) {
                    hidePopup();
                }
            }
        };
        /**
         * Name shown in the closed dropdown. LoginView sets it through setSelected, and setPeople
         * resets it to null.
         */
        private AppUser current;
        /**
         * True while the pointer is over the dropdown; it switches the fill to a light blue.
         */
        private boolean hover;
        /**
         * Callback run after a user is clicked in the popup; pick skips it when it is null.
         */
        Consumer<AppUser> onPick;

        /**
         * Sets up the popup list and its renderer, and the mouse handling on both the list and the
         * dropdown face.
         */
        Dropdown() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setOpaque(false);

            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Every row is fixed at 46 px, the same figure toggle uses to size the popup height.
            list.setFixedCellHeight(46);
            // Builds a new label for each cell, with the user's name and icon and a rounded
            // highlight behind the selected row.
            list.setCellRenderer((lst, user, i, sel, focus) -> {
                JLabel cell = new JLabel(user.getDisplayName(), user.getIcon(), SwingConstants.LEFT) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        // The selection here tracks hover (see mouseMoved), so this background
                        // marks the row under the pointer.
                        if (sel) {
                            Graphics2D g2 = (Graphics2D) g.create();
                            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2.setColor(new Color(0xE3EFFF));
                            g2.fillRoundRect(0, 2, getWidth(), getHeight() - 4, 16, 16);
                            g2.dispose();
                        }
                        super.paintComponent(g);
                    }
                };
                cell.setFont(cell.getFont().deriveFont(Font.PLAIN, 15f));
                cell.setIconTextGap(12);
                cell.setOpaque(false);
                cell.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
                cell.setForeground(INK);
                return cell;
            });
            list.setOpaque(false);
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    int idx = list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for points below the last cell,
                    // so the bounds check stops a click in empty space from picking a user.
                    if (idx >= 0 && list.getCellBounds(idx, idx).contains(e.getPoint())) {
                        pick(model.get(idx));
                    }
                }
            });
            // Moving the pointer selects the row under it, which the renderer draws as the hover
            // highlight.
            list.addMouseMotionListener(new MouseAdapter() {
                @Override
                public void mouseMoved(java.awt.event.MouseEvent e) {
                    int idx = list.locationToIndex(e.getPoint());
                    if (idx >= 0) {
                        list.setSelectedIndex(idx);
                    }
                }
            });

            popup.setOpaque(false);
            // The extra bottom padding (12 versus 8) leaves room for the shadow offset painted by
            // the popup card.
            popup.setBorder(BorderFactory.createEmptyBorder(8, 8, 12, 8));

            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    // A press anywhere on the dropdown face opens the popup when it is closed and
                    // closes it when it is open.
                    toggle();
                }

                @Override
                public void mouseEntered(java.awt.event.MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(java.awt.event.MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
        }

        /**
         * Closes any open popup before swapping the entries, so the list is not changed while it
         * is showing.
         */
        void setPeople(List<AppUser> users) {
            hidePopup();
            model.clear();
            for (AppUser user : users) {
                model.addElement(user);
            }
            current = null;
            repaint();
        }

        /**
         * Only updates what the closed dropdown displays; it does not fire onPick.
         */
        void setSelected(AppUser user) {
            current = user;
            repaint();
        }

        /**
         * Closes the popup before notifying, so choose runs with the list already gone.
         */
        private void pick(AppUser user) {
            hidePopup();
            if (onPick != null) {
                onPick.accept(user);
            }
        }

        /**
         * Whether the popup is open is decided by whether it currently has a parent in the layered
         * pane.
         */
        private void toggle() {
            if (popup.getParent() != null) {
                hidePopup();
                return;
            }
            // With no users there is nothing to show, so the popup never opens.
            if (model.isEmpty()) {
                return;
            }

            popup.removeAll();
            // Height is sized for at most six rows; longer lists scroll inside the popup.
            int rows = Math.min(model.size(), 6);
            javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(list,
                javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(null);
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            // Slim vertical scrollbar.
            scroll.getVerticalScrollBar().setPreferredSize(new Dimension(12, 12));
            scroll.getVerticalScrollBar().setUnitIncrement(16);
            // Clears the hover highlight left from the last time the popup was open.
            list.clearSelection();
            popup.add(scroll);

            // Without a root pane, for example before the view is in a window, the popup is not
            // shown. Because it has no parent, the next press tries to open it again.
            JLayeredPane root = getRootPane() == null ? null : getRootPane().getLayeredPane();
            if (root == null) {
                return;
            }

            // The top-left corner is placed 6 px below the dropdown, converted into layered-pane
            // coordinates.
            Point at = SwingUtilities.convertPoint(this, 0, getHeight() + 6, root);
            // Height is rows × 46 plus 20 for the top and bottom border. For example, 3 users give
            // 158 px, and 10 users give 6 × 46 + 20 = 296 px with a scrollbar.
            popup.setBounds(at.x, at.y, getWidth(), rows * 46 + 20);
            // The popup layer sits above the normal content, so the list overlaps the PIN field
            // and keypad below it.
            root.add(popup, JLayeredPane.POPUP_LAYER);
            popup.revalidate();
            popup.repaint();

            // Close on any mouse press outside the popup or the dropdown itself.
            Toolkit.getDefaultToolkit().addAWTEventListener(outside,
                AWTEvent.MOUSE_EVENT_MASK);
        }

        /**
         * Always unregisters the outside-click listener and removes the popup only if it is
         * attached, so it can be called whether or not the popup is open.
         */
        private void hidePopup() {
            Toolkit.getDefaultToolkit().removeAWTEventListener(outside);
            java.awt.Container par = popup.getParent();
            if (par != null) {
                par.remove(popup);
                // Repaints just the area the popup covered, so the components under it are
                // redrawn.
                par.repaint(popup.getX(), popup.getY(), popup.getWidth(), popup.getHeight());
            }
        }

        /**
         * Draws the closed dropdown: a white pill with the user's icon and name, or a grey prompt
         * when none is chosen, plus a down chevron near the right edge.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(hover ? new Color(0xF4F8FF) : Color.WHITE);
            // An arc equal to the height gives fully round ends at any width.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());

            g2.setFont(getFont().deriveFont(Font.BOLD, 16f));
            // Falls back to the prompt text when no user is selected.
            String display = current == null ? AppLocal.getIntString("login.choose") : current.getDisplayName();
            g2.setColor(current == null ? HINT : INK);
            int tx = 24;
            if (current != null && current.getIcon() != null) {
                Icon ic = current.getIcon();
                ic.paintIcon(this, g2, 18, (getHeight() - ic.getIconHeight()) / 2);
                // The text starts 10 px after the icon. Without an icon it stays at 24 px from the
                // left.
                tx = 18 + ic.getIconWidth() + 10;
            }
            java.awt.FontMetrics fm = g2.getFontMetrics();
            // Baseline centring: (height + ascent − descent) / 2 puts the glyphs' visual middle on
            // the component's middle.
            g2.drawString(display, tx, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);

            // chevron
            int cx = getWidth() - 36;
            int cy = getHeight() / 2 - 3;
            g2.setColor(new Color(0x5B6B86));
            // Downward triangle 12 px wide and 7 px tall, placed 36 px in from the right edge.
            g2.fillPolygon(new int[]{cx, cx + 12, cx + 6}, new int[]{cy, cy, cy + 7}, 3);
            g2.dispose();
        }
    }

    /**
     * Masked PIN entry pill, capped at 32 characters.
     */
    private static final class PinField extends JPasswordField {

        /**
         * Masks input with a dot echo character and paints its own white pill background, since
         * the field itself is non-opaque with only an empty border.
         */
        PinField() {
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 24));
            setHorizontalAlignment(CENTER);
            setFont(getFont().deriveFont(Font.BOLD, 18f));
            setEchoChar('●');
            setForeground(INK);
            setCaretColor(INK);
            ((javax.swing.text.PlainDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
                @Override
                public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                    // Insertions go through replace with zero length, so the cap is applied in one
                    // place.
                    replace(fb, offset, 0, text, attr);
                }

                @Override
                public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    // Room is the cap minus the length left after removing the selected range. For
                    // example, 30 characters with nothing selected give room 2, so pasting "12345"
                    // inserts only "12".
                    int room = MAX_PIN - (fb.getDocument().getLength() - length);
                    // Deletions, with empty or null text, always pass, so a full field can still
                    // be shortened.
                    if (text == null || text.isEmpty()) {
                        super.replace(fb, offset, length, text, attrs);
                    } else if (room > 0) {
                        // When room is zero, the insertion is dropped entirely and the document
                        // stays unchanged.
                        super.replace(fb, offset, length, text.length() > room ? text.substring(0, room) : text, attrs);
                    }
                }
            });
        }

        /**
         * Copies the password chars into a String for comparisons and for the listener.
         */
        String pinText() {
            return new String(getPassword());
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paint the white pill behind the text.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            // Fully rounded background drawn before super, which then paints the dots and caret on
            // top of it.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
            g2.dispose();
            super.paintComponent(g);
            // A placeholder is drawn only while the field is empty, centred on both axes.
            if (getPassword().length == 0) {
                Graphics2D p = (Graphics2D) g.create();
                p.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                p.setColor(HINT);
                p.setFont(getFont());
                String hint = AppLocal.getIntString("login.pin");
                java.awt.FontMetrics fm = p.getFontMetrics();
                p.drawString(hint, (getWidth() - fm.stringWidth(hint)) / 2,
                    (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
                p.dispose();
            }
        }
    }

    /**
     * Flat anti-aliased pill button.
     */
    static class Pill extends JButton {

        /**
         * Fill is the resting colour and down the pressed colour. On hover, their average is used.
         */
        private final Color fill;
        private final Color down;
        /**
         * Set by refreshFields; when true, it overrides every state colour with a translucent
         * green.
         */
        boolean dim;

        /**
         * Turns off the stock button painting so that only the rounded fill from paintComponent
         * shows.
         */
        Pill(Color fill, Color down) {
            this.fill = fill;
            this.down = down;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            // A non-focusable button does not take focus when clicked, so keypad taps leave
            // keyboard focus where it was.
            setFocusable(false);
            setRequestFocusEnabled(false);
            setOpaque(false);
            setForeground(Color.WHITE);
            setMargin(new Insets(0, 8, 0, 8));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Pressed takes priority over rollover, which takes priority over the resting fill.
            Color c = getModel().isPressed() ? down : (getModel().isRollover() ? blend(fill, down) : fill);
            if (dim) {
                // Keeps the GREEN colour channels and sets alpha to 0x66, whatever this button's
                // own fill is.
                c = new Color((0x66 << 24) | (GREEN.getRGB() & 0xFFFFFF), true);
            }
            g2.setColor(c);
            // A radius equal to the shorter side makes both ends fully round; a 300×50 button gets
            // 50 px arcs.
            int r = Math.min(getWidth(), getHeight());
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), r, r);
            g2.dispose();
            super.paintComponent(g);
        }

        /**
         * Averages each channel, including alpha, with integer division. For example, alphas 46
         * and 110 give 78.
         */
        private static Color blend(Color a, Color b) {
            return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2,
                (a.getBlue() + b.getBlue()) / 2, (a.getAlpha() + b.getAlpha()) / 2);
        }
    }
}
