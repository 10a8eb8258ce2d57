/*
 * Sets up the application's look on top of FlatLaf and keeps components added later in line with
 * it. install() first picks a font family for the default locale and stores it in the shared
 * family field, which font() and fixFonts() both read. It then passes the palette to FlatLaf as
 * global extra defaults before FlatLightLaf.setup(), sets the default fonts, and registers two AWT
 * listeners. The first listener gives buttons a hand cursor when the mouse enters them. The second
 * runs fixFonts() on every component added to a container, which swaps picture icons for line
 * icons and old-family fonts for the theme font. tint(), cardBorder() and RoundBorder are drawing
 * helpers used alongside the palette.
 */
package com.brivaro.pos.ui;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.brivaro.pos.printer.ticket.IndicText;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.FontUIResource;

import lombok.extern.slf4j.Slf4j;

/**
 * The single place the visual language lives.
 *
 * <p>FlatLaf supplies the behaviour - rounding, focus rings, menu chrome,
 * dialogs, file choosers. We supply only the {@linkplain #PRIMARY accent}, the
 * neutrals, and the {@linkplain #font(int, float) one font stack}.
 *
 * <p>Every colour in the application should come from a constant here.
 */
@Slf4j
public final class DuoTheme {

    /**
     * Holds only static members and cannot be instantiated.
     */
    private DuoTheme() { }

    // ------------------------------------------------------------------
    // Palette
    // ------------------------------------------------------------------

    public static final Color NAVY = new Color(0x0F1A3A);
    public static final Color NAVY_HOVER = new Color(0x1C2A52);
    public static final Color NAVY_LINE = new Color(0x22305A);

    public static final Color PRIMARY = new Color(0x2563EB);
    /**
     * Has the same value as the "#1D4ED8" literal used for default-button and selected-toggle
     * text, but that literal does not follow this constant if the constant is changed.
     */
    public static final Color PRIMARY_DARK = new Color(0x1D4ED8);
    /**
     * Used for list, table and menu selection. The "#DBEAFE" literals for default buttons and
     * selected toggles are separate copies of this value.
     */
    public static final Color PRIMARY_SOFT = new Color(0xDBEAFE);

    /** The window behind the panels. */
    public static final Color PAGE = new Color(0xF8FAFC);

    /** A panel. */
    public static final Color CARD = Color.WHITE;

    /**
     * Used for borders, separators, table header lines and the RoundBorder that cardBorder()
     * draws.
     */
    public static final Color LINE = new Color(0xE5E7EB);
    public static final Color TEXT = new Color(0x0F172A);
    public static final Color MUTED = new Color(0x64748B);

    /** Text on navy. */
    public static final Color MENU_TEXT = new Color(0xCBD5E1);
    public static final Color MENU_MUTED = new Color(0x7C8BAA);

    public static final Color SUCCESS = new Color(0x16A34A);
    public static final Color DANGER = new Color(0xDC2626);

    /** Families that are replaced by the theme font. */
    private static final Set<String> OLD_FAMILIES = Set.of(
            "SansSerif", "Dialog", "Tahoma", "Arial", "Verdana",
            "Lucida Sans", "Lucida Grande", "DejaVu Sans", "Segoe UI");

    /**
     * Stays "Dialog" until install() replaces it. font() builds fonts from it, and fixFonts()
     * skips fonts that already use it.
     */
    private static String family = "Dialog";

    /**
     * Applies the whole look. Call once, before anything creates a component.
     */
    public static void install() {
        // Done first so that every font() call later in install() uses the chosen family.
        family = pickFamily();

        // Sets the hand cursor only on MOUSE_ENTERED, and only for enabled buttons whose cursor
        // has not been set explicitly, so a custom cursor is left alone.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() != MouseEvent.MOUSE_ENTERED) {
                return;
            }
            Object source = event.getSource();
            if (source instanceof AbstractButton button && button.isEnabled()
                    && !button.isCursorSet()) {
                button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }, AWTEvent.MOUSE_EVENT_MASK);

        DuoWheel.install();

        // FlatLaf keys and their string values. Keys that start with "@" are FlatLaf variables,
        // and colours go in as "#RRGGBB" through hex().
        Map<String, String> d = new HashMap<>();
        d.put("@accentColor", hex(PRIMARY));
        d.put("@background", hex(PAGE));
        d.put("@foreground", hex(TEXT));
        d.put("ScrollPane.smoothScrolling", "false");

        // The general corner radius. The Button.arc and ToggleButton.arc entries further down
        // override it with 12.
        d.put("Component.arc", "10");
        d.put("TextComponent.arc", "8");
        d.put("CheckBox.arc", "4");
        d.put("ProgressBar.arc", "8");
        d.put("Component.focusWidth", "1");
        d.put("Component.innerFocusWidth", "0");

        d.put("Component.borderColor", hex(LINE));
        d.put("Component.disabledBorderColor", hex(LINE));
        d.put("Component.focusedBorderColor", hex(PRIMARY));
        d.put("Component.focusColor", "#93C5FD");

        // Plain buttons are white; default buttons are a soft accent.
        d.put("Button.background", "#FFFFFF");
        d.put("Button.borderColor", hex(LINE));
        // A FlatLaf derived colour, computed from Button.background (white here) made 4% darker.
        // The pressed state below is 10% darker.
        d.put("Button.hoverBackground", "darken($Button.background,4%,derived)");
        d.put("Button.pressedBackground", "darken($Button.background,10%,derived)");
        // The string "null" clears the focused background, so a focused plain button keeps its
        // normal background.
        d.put("Button.focusedBackground", "null");
        d.put("Button.default.background", "#DBEAFE");
        d.put("Button.default.foreground", "#1D4ED8");
        d.put("Button.default.focusedBackground", "#DBEAFE");
        d.put("Button.default.hoverBackground", "#BFDBFE");
        d.put("Button.default.pressedBackground", "#93C5FD");
        d.put("Button.default.borderColor", "#BFDBFE");
        d.put("Button.default.focusedBorderColor", "#93C5FD");
        // Toggles: a quiet panel until selected, then the accent.
        d.put("ToggleButton.background", "#FFFFFF");
        d.put("ToggleButton.hoverBackground",
                "darken($ToggleButton.background,4%,derived)");
        d.put("ToggleButton.pressedBackground",
                "darken($ToggleButton.background,10%,derived)");
        d.put("ToggleButton.selectedBackground", "#DBEAFE");
        d.put("ToggleButton.selectedForeground", "#1D4ED8");
        d.put("ToggleButton.arc", "12");
        d.put("Button.arc", "12");

        // Editable surfaces sit on WHITE; the page shows only around them.
        d.put("TextField.background", "#FFFFFF");
        d.put("FormattedTextField.background", "#FFFFFF");
        d.put("PasswordField.background", "#FFFFFF");
        d.put("TextArea.background", "#FFFFFF");
        d.put("TextPane.background", "#FFFFFF");
        d.put("EditorPane.background", "#FFFFFF");
        d.put("ComboBox.background", "#FFFFFF");
        d.put("ComboBox.buttonBackground", "#FFFFFF");
        d.put("Spinner.background", "#FFFFFF");
        d.put("List.background", "#FFFFFF");
        d.put("List.selectionBackground", hex(PRIMARY_SOFT));
        d.put("List.selectionForeground", hex(TEXT));
        d.put("List.selectionInactiveBackground", "#EEF2FF");

        // Tables: white rows, faint horizontal lines only, a page-coloured header.
        d.put("Table.background", "#FFFFFF");
        d.put("Table.rowHeight", "34");
        d.put("Table.showHorizontalLines", "true");
        d.put("Table.showVerticalLines", "false");
        d.put("Table.gridColor", "#EEF2F7");
        d.put("Table.selectionBackground", hex(PRIMARY_SOFT));
        d.put("Table.selectionForeground", hex(TEXT));
        d.put("Table.selectionInactiveBackground", "#EEF2FF");
        d.put("Table.selectionInactiveForeground", hex(TEXT));
        // No horizontal gap and a one-pixel vertical gap between cells. Together with horizontal
        // lines only, this draws faint separators between rows.
        d.put("Table.intercellSpacing", "0,1");
        d.put("TableHeader.background", hex(PAGE));
        d.put("TableHeader.foreground", hex(MUTED));
        d.put("TableHeader.height", "36");
        d.put("TableHeader.separatorColor", hex(LINE));
        d.put("TableHeader.bottomSeparatorColor", hex(LINE));

        d.put("ScrollPane.background", "#FFFFFF");
        d.put("Viewport.background", "#FFFFFF");
        // An arc this large rounds the scrollbar thumb into a pill at any thumb width.
        d.put("ScrollBar.thumbArc", "999");
        d.put("ScrollBar.thumbInsets", "3,3,3,3");
        d.put("ScrollBar.track", hex(PAGE));
        d.put("ScrollBar.thumb", "#CBD5E1");
        d.put("ScrollBar.hoverThumbColor", "#94A3B8");
        d.put("ScrollBar.showButtons", "false");

        // Tabs: a white selected tab with an accent underline.
        d.put("TabbedPane.tabHeight", "40");
        d.put("TabbedPane.selectedBackground", "#FFFFFF");
        d.put("TabbedPane.underlineColor", hex(PRIMARY));
        d.put("TabbedPane.inactiveUnderlineColor", "#93C5FD");
        d.put("TabbedPane.hoverColor", "#F1F5F9");
        d.put("TabbedPane.contentAreaColor", hex(LINE));

        d.put("TitledBorder.titleColor", hex(MUTED));
        d.put("Separator.foreground", hex(LINE));
        d.put("ToolTip.background", hex(TEXT));
        d.put("ToolTip.foreground", "#FFFFFF");
        d.put("OptionPane.background", "#FFFFFF");
        d.put("Panel.background", hex(PAGE));

        // The gap between split panels is the page colour.
        d.put("SplitPane.background", hex(PAGE));
        d.put("SplitPaneDivider.draggingColor", hex(LINE));

        d.put("ProgressBar.foreground", hex(PRIMARY));
        d.put("MenuItem.selectionBackground", hex(PRIMARY_SOFT));
        d.put("MenuItem.selectionForeground", hex(TEXT));
        d.put("PopupMenu.borderColor", hex(LINE));

        // Has to come before FlatLightLaf.setup(); otherwise the look would install without these
        // overrides.
        FlatLaf.setGlobalExtraDefaults(d);
        FlatLightLaf.setup();

        // Wrapped in FontUIResource so these count as look-and-feel fonts. fixFonts() skips
        // FontUIResource fonts and so never rewrites them.
        Font base = font(Font.PLAIN, 14);
        UIManager.put("defaultFont", new FontUIResource(base));
        UIManager.put("TableHeader.font", new FontUIResource(base.deriveFont(Font.BOLD, 13f)));
        UIManager.put("TitledBorder.font", new FontUIResource(base.deriveFont(Font.BOLD, 13f)));

        // Registered last, after the look is installed, so every component added from here on
        // passes through fixFonts().
        Toolkit.getDefaultToolkit().addAWTEventListener(FONT_FIXER,
                AWTEvent.CONTAINER_EVENT_MASK);
    }

    /** Fixes fonts and icons of every component added to a container, and old tab icons. */
    private static final java.awt.event.AWTEventListener FONT_FIXER = event -> {
        // Reacts only to COMPONENT_ADDED and ignores removals and all other event kinds.
        if (!(event instanceof java.awt.event.ContainerEvent) || event.getID()
                != java.awt.event.ContainerEvent.COMPONENT_ADDED) {
            return;
        }
        // Covers the added child and, through recursion, everything inside it.
        fixFonts(((java.awt.event.ContainerEvent) event).getChild());
        // Tab icons are not components, so fixFonts() never reaches them. Each time any child is
        // added to a tabbed pane, all its tabs are checked and every old picture is replaced by a
        // 20-pixel icon in the ICON colour.
        if (((java.awt.event.ContainerEvent) event).getContainer() instanceof javax.swing.JTabbedPane) {
            javax.swing.JTabbedPane tp = (javax.swing.JTabbedPane) ((java.awt.event.ContainerEvent) event).getContainer();
            for (int i = 0; i < tp.getTabCount(); i++) {
                Icon ic = tp.getIconAt(i);
                if (ic instanceof javax.swing.ImageIcon
                        && DuoIcons.isOldPicture(((javax.swing.ImageIcon) ic).getDescription())) {
                    tp.setIconAt(i, DuoIcons.get(DuoIcons.forImage(
                            ((javax.swing.ImageIcon) ic).getDescription()), 20, DuoTheme.ICON));
                }
            }
        }
    };

    /** Colour of the line icons. */
    public static final Color ICON = new Color(0x334155);

    /** Client property marking components whose icon changes are already watched. */
    private static final String ICON_WATCH = "duo.iconWatch";

    /**
     * Keeps every icon on the line family: the pictures the forms still carry,
     * and - by watching the icon properties - any icon set later.
     */
    private static void fixIcon(Component c) {
        // Only buttons and labels carry icons handled here. Other components return without
        // change.
        if (!(c instanceof AbstractButton || c instanceof javax.swing.JLabel)) {
            return;
        }
        // Safe because both AbstractButton and JLabel extend JComponent.
        javax.swing.JComponent jc = (javax.swing.JComponent) c;
        swapIcon(jc);
        // The marker makes sure the listeners are added once, even when fixFonts() reaches the
        // same component again as part of a later addition.
        if (jc.getClientProperty(ICON_WATCH) == null) {
            jc.putClientProperty(ICON_WATCH, Boolean.TRUE);
            // swapIcon()'s own setIcon fires this listener again. That second pass returns at once
            // unless the new icon is again an old picture.
            jc.addPropertyChangeListener("icon", e -> swapIcon(jc));
            if (jc instanceof AbstractButton) {
                // A change to the disabled icon re-runs the check on the button's main icon.
                jc.addPropertyChangeListener("disabledIcon", e -> swapIcon(jc));
            }
        }
    }

    /** The text shown instead of a cashier key picture, or null when it is not one. */
    private static String keyText(String description) {
        // Matches a description that ends in "/images/btn", then one or two digits or a key name,
        // an optional "a", and ".png". For example, ".../images/btn7a.png" gives "7", and
        // ".../images/btnmult.png" gives "×".
        java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("/images/btn([0-9]{1,2}|ce|dot|mult|equals|minus|plus)a?\\.png$")
                        .matcher(description);
        if (!m.find()) {
            return null;
        }
        switch (m.group(1)) {
            case "ce": return "CE";
            case "dot": return ".";
            case "mult": return "×";
            case "equals": return "=";
            case "minus": return "-";
            case "plus": return "+";
            // Digit keys return their digits unchanged, so "btn12.png" shows "12".
            default: return m.group(1);
        }
    }

    /**
     * Replaces a button's or label's old picture icon, either with a key character or with a line
     * icon. It returns without change when the icon is not an ImageIcon that DuoIcons reports as
     * an old picture, and that check also ends the repeat call caused by its own setIcon.
     */
    private static void swapIcon(javax.swing.JComponent c) {
        // The JLabel cast holds because fixIcon() passes only buttons and labels here.
        Icon icon = c instanceof AbstractButton
                ? ((AbstractButton) c).getIcon() : ((javax.swing.JLabel) c).getIcon();
        if (!(icon instanceof javax.swing.ImageIcon)
                || !DuoIcons.isOldPicture(((javax.swing.ImageIcon) icon).getDescription())) {
            return;
        }
        // A button showing a cashier key picture prints the character instead.
        String keyText = keyText(((javax.swing.ImageIcon) icon).getDescription());
        // Only buttons get text for a key picture. A label with a key picture falls through and
        // gets a line icon.
        if (keyText != null && c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;
            // Every state icon is cleared so that no key picture comes back on press, hover or
            // disable. The listener fired by this call finds a null icon and returns.
            b.setIcon(null);
            b.setPressedIcon(null);
            b.setRolloverIcon(null);
            b.setDisabledIcon(null);
            b.setText(keyText);
            b.setFont(font(Font.BOLD, 22f));
            return;
        }
        // The larger side decides the size. At 30 or more it maps to 24, at 20 to 29 it maps to
        // 20, and below 20 it maps to 16, so a 32×32 picture becomes 24 and an 18×18 picture
        // becomes 16.
        int old = Math.max(icon.getIconWidth(), icon.getIconHeight());
        // Map the old picture size onto 16, 20 or 24.
        int size = old >= 30 ? 24 : old >= 20 ? 20 : 16;
        // On white text the line icon is white too.
        Color color = c.getForeground() != null
                && Color.WHITE.equals(c.getForeground()) ? Color.WHITE : ICON;
        // The replacement icon is looked up from the old picture's description at the size and
        // colour chosen above.
        Icon line = DuoIcons.get(DuoIcons.forImage(
                ((javax.swing.ImageIcon) icon).getDescription()), size, color);
        if (c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;
            b.setIcon(line);
            // Drop a picture-based disabled icon so it is derived from the new one.
            if (b.getDisabledIcon() instanceof javax.swing.ImageIcon) {
                // Only a picture-based disabled icon is dropped. A disabled icon of any other type
                // stays in place.
                b.setDisabledIcon(null);
            }
            // Clear the other state icons so hover or press cannot bring back the old picture.
            b.setPressedIcon(null);
            b.setRolloverIcon(null);
            b.setSelectedIcon(null);
        } else {
            ((javax.swing.JLabel) c).setIcon(line);
        }
    }

    /**
     * Swaps old icons and old-looking fonts on a component and all its children,
     * and gives buttons a hand cursor.
     */
    public static void fixFonts(Component c) {
        // Runs before the font check, so a key button's new bold 22 font, which is already in the
        // theme family, is left alone below.
        fixIcon(c);

        // Applies the same rule as the mouse listener but right away, including to buttons that
        // are never hovered.
        if (c instanceof AbstractButton && !c.isCursorSet()) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        Font f = c.getFont();
        // Only explicit fonts from the old families are replaced. Null fonts, look-and-feel fonts
        // and fonts already in the theme family are skipped. A label in Tahoma bold 12, for
        // example, becomes the theme family in bold 12.
        if (f != null && !(f instanceof FontUIResource)
                && OLD_FAMILIES.contains(f.getFamily())
                && !family.equals(f.getFamily())) {
            Font nf = font(f.getStyle(), f.getSize());
            // Only where the replacement can draw the label, so other scripts survive.
            String text = c instanceof AbstractButton ? ((AbstractButton) c).getText()
                    : (c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : null);
            // canDisplayUpTo returns -1 only when every character can be drawn. A label in a
            // script the new family lacks keeps its old font, while HTML text is switched
            // regardless.
            if (text == null || text.startsWith("<html") || nf.canDisplayUpTo(text) == -1) {
                c.setFont(nf);
            }
        }
        // The container event names only the direct child, so this recursion covers a whole
        // subtree that was added at once.
        if (c instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container) c).getComponents()) {
                fixFonts(child);
            }
        }
    }

    /**
     * The first installed family suited to the default locale's script.
     */
    private static String pickFamily() {
        // Each locale branch lists candidates in order of preference and ends with "Dialog", the
        // logical font.
        Set<String> available = Set.of(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames());
        String lang = Locale.getDefault().getLanguage();
        String[] wanted;
        if ("zh".equals(lang)) {
            String country = Locale.getDefault().getCountry();
            // Taiwan, Hong Kong and Macau get traditional-Chinese families. Any other Chinese
            // locale gets simplified ones.
            wanted = "TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                ? new String[]{"Microsoft JhengHei", "Microsoft JhengHei UI",
                    "Noto Sans CJK TC", "Microsoft YaHei", "Dialog"}
                : new String[]{"Microsoft YaHei", "Microsoft YaHei UI",
                    "Noto Sans CJK SC", "SimHei", "Dialog"};
        } else if (indian()) {
            // font() does not use this family for Hindi and Gujarati, but fixFonts() still
            // compares against it.
            wanted = new String[]{"Nirmala UI", "Nirmala Text", "Dialog"};
        } else if ("ko".equals(lang)) {
            wanted = new String[]{"Pretendard", "Malgun Gothic", "맑은 고딕",
                "Noto Sans CJK KR", "Dialog"};
        } else {
            wanted = new String[]{"Malgun Gothic", "맑은 고딕",
                "Segoe UI", "Noto Sans", "Dialog"};
        }

        for (String name : wanted) {
            if (available.contains(name)) {
                return name;
            }
        }
        // Reached only when no candidate is installed.
        return "Dialog";
    }

    /** Hindi and Gujarati, whose text goes through IndicText. */
    private static boolean indian() {
        // Reads the default locale on every call, so changing the locale after install() switches
        // font() to or from IndicText without changing family.
        String lang = Locale.getDefault().getLanguage();
        return "hi".equals(lang) || "gu".equals(lang);
    }

    // ------------------------------------------------------------------
    // Fonts
    // ------------------------------------------------------------------

    /**
     * The single entry point for fonts. Indian locales get IndicText's font.
     */
    public static Font font(int style, float size) {
        // Indian locales bypass the chosen family entirely.
        if (indian()) {
            return IndicText.font(style, size);
        }
        // The Font constructor takes a whole size, so the size is rounded first and deriveFont()
        // then restores the exact value. For example, 13.5 is built at 14 and derived back to
        // 13.5.
        return new Font(family, style, Math.round(size)).deriveFont(size);
    }

    // ------------------------------------------------------------------
    // Shapes
    // ------------------------------------------------------------------

    /** A card: one rounded pale line around the given padding. */
    public static Border cardBorder(int padding) {
        // The one-pixel rounded line sits outside the padding, so each side's total inset is
        // padding + 1.
        return BorderFactory.createCompoundBorder(
                new RoundBorder(LINE, 12),
                BorderFactory.createEmptyBorder(padding, padding, padding, padding));
    }

    /**
     * Re-renders an icon in one colour, keeping its alpha, then scales it to fit
     * {@code targetSize} when that is positive and differs from the icon's size.
     */
    public static Icon tint(Icon icon, Color color, int targetSize) {
        // A null icon gives null, and an icon with no area is returned untinted.
        if (icon == null) {
            return null;
        }
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        if (w <= 0 || h <= 0) {
            return icon;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        // SrcAtop keeps the SHAPE and replaces its colour.
        g.setComposite(AlphaComposite.SrcAtop);
        g.setColor(color);
        // Under SrcAtop the fill keeps the alpha already painted, so only the icon's shape takes
        // the new colour.
        g.fillRect(0, 0, w, h);
        g.dispose();
        // Scaling keeps the aspect ratio by using the smaller factor. For example, 32×16 with
        // target 24 gives a scale of 0.75 and a 24×12 result, and Math.max keeps each side at
        // least 1.
        if (targetSize > 0 && (w != targetSize || h != targetSize)) {
            double scale = Math.min((double) targetSize / w, (double) targetSize / h);
            int sw = Math.max(1, (int) Math.round(w * scale));
            int sh = Math.max(1, (int) Math.round(h * scale));
            BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = out.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2.drawImage(img, 0, 0, sw, sh, null);
            g2.dispose();
            img = out;
        }
        return new javax.swing.ImageIcon(img);
    }

    /**
     * Writes the colour as "#RRGGBB" and drops alpha. For example, PRIMARY becomes "#2563EB".
     */
    private static String hex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Draws a one-pixel, antialiased rounded rectangle in one colour. The arc is passed to
     * drawRoundRect as its arc width and height.
     */
    public static final class RoundBorder implements Border {

        private final Color color;
        private final int arc;

        public RoundBorder(Color color, int arc) {
            this.color = color;
            this.arc = arc;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            // Subtracting 1 keeps the right and bottom edges of the stroke inside the component's
            // bounds.
            g2.drawRoundRect(x, y, width - 1, height - 1, arc, arc);
            g2.dispose();
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // One pixel on each side, matching the stroke width.
            return new Insets(1, 1, 1, 1);
        }

        @Override
        public boolean isBorderOpaque() {
            // The rounded corners leave the background showing, so the border does not claim to
            // fill its area.
            return false;
        }
    }
}
