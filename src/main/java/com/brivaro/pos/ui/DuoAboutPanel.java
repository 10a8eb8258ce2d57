/*
 * Builds the About page as a Swing panel. The page stacks, in a fixed-width column, a gradient
 * hero with the product name and version, a two-column grid of feature tiles, a company card with
 * contact buttons, and a credits text. The site address and phone number are read from DuoSettings
 * on every build. build runs both in the constructor and in activate, so changed settings appear
 * each time the page is shown. All visible text except the product, company and version strings
 * comes from DuoUi.t keys. wrap supplies text panes that wrap at a width and report their wrapped
 * height, so the layouts size them correctly. The site button opens the browser, and the phone
 * button copies the number to the clipboard.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/** About DuoPOS UI. */
public class DuoAboutPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Used whenever the about.site setting is blank.
     */
    private static final String DEFAULT_SITE = "https://www.vendor.example";

    private final AppView app;
    /**
     * site and phone are set by build before company() runs, and company() reads them to create
     * the contact buttons.
     */
    private String site = DEFAULT_SITE;
    private String phone = "";

    public DuoAboutPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);
        build();
    }

    private void build() {
        // Clears the previous content so a rebuild on activate replaces the page instead of adding
        // a second copy.
        removeAll();
        String rawSite = DuoSettings.get(app, "about.site", "").trim();
        site = rawSite.isEmpty() ? DEFAULT_SITE
                : (rawSite.matches("(?i)^[a-z]+://.*") ? rawSite : "https://" + rawSite);
        phone = DuoSettings.get(app, "about.phone", "").trim();

        // site and phone must already be set here, because company() is called while this stack is
        // built.
        JPanel stack = DuoUi.stack(18, hero(), features(), company(), credits());
        // centre the fixed-width column at the top of the page
        JPanel wrap = new JPanel(new GridBagLayout());
        wrap.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.NORTH;
        g.weightx = 1;
        g.weighty = 1;
        g.fill = GridBagConstraints.NONE;
        // Fixes the column width at 780 while keeping its natural height. With fill NONE, anchor
        // NORTH and both weights at 1, the GridBag cell takes the extra space, so the column stays
        // that size, centred horizontally and at the top.
        stack.setPreferredSize(new Dimension(780, stack.getPreferredSize().height));
        wrap.add(stack, g);
        add(DuoUi.page(wrap), BorderLayout.CENTER);
        // Needed because children were replaced on a panel that may already be showing.
        revalidate();
        repaint();
    }

    private static JComponent hero() {
        JPanel hero = new JPanel(new BorderLayout(0, 16)) {
            @Override protected void paintComponent(Graphics g) {
                // Paints on a copy of the Graphics so the rendering hint does not affect the
                // caller. Because the panel is non-opaque, the area outside the rounded corners
                // shows the parent background.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(new GradientPaint(0, 0, new Color(0x2563EB),
                        getWidth(), getHeight(), new Color(0x4338CA)));
                // The minus one keeps the rounded edge inside the component bounds.
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 22, 22);
                g2.dispose();
            }
        };
        hero.setOpaque(false);
        hero.setBorder(BorderFactory.createEmptyBorder(26, 30, 24, 30));

        JLabel logo = new JLabel(DuoIcons.get("ShoppingCart", 26, Color.WHITE), SwingConstants.CENTER) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(255, 255, 255, 50));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
                g2.dispose();
                // The translucent veil is painted first and the label then draws its icon on top,
                // so reversing the order would cover the icon.
                super.paintComponent(g);
            }
        };
        logo.setPreferredSize(new Dimension(58, 58));

        JLabel product = new JLabel("DuoPOS UI");
        product.setFont(DuoTheme.font(Font.BOLD, 24));
        product.setForeground(Color.WHITE);
        JLabel tagline = new JLabel(DuoUi.t("ui.about.tagline"));
        tagline.setFont(DuoTheme.font(Font.PLAIN, 14));
        tagline.setForeground(new Color(0xDBEAFE));

        JPanel brand = new JPanel(new GridLayout(2, 1, 0, 2));
        brand.setOpaque(false);
        brand.add(product);
        brand.add(tagline);

        JPanel topRow = new JPanel(new BorderLayout(16, 0));
        topRow.setOpaque(false);
        topRow.add(logo, BorderLayout.WEST);
        topRow.add(brand, BorderLayout.CENTER);
        hero.add(topRow, BorderLayout.NORTH);

        // 700 is only the width used before the pane is laid out. After layout, wrap uses the
        // actual width.
        JComponent body = wrap(DuoUi.t("ui.about.text"), 700, Color.WHITE, 15f);
        hero.add(body, BorderLayout.CENTER);

        JLabel version = new JLabel(DuoUi.t("ui.about.version") + " 2.10");
        version.setFont(DuoTheme.font(Font.PLAIN, 13));
        version.setForeground(new Color(0xDBEAFE));
        version.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0,
                        new Color(255, 255, 255, 70)),
                BorderFactory.createEmptyBorder(14, 0, 0, 0)));
        hero.add(version, BorderLayout.SOUTH);
        return hero;
    }

    private static JComponent features() {
        String[][] items = {
            {"Zap", "ui.about.f1", "ui.about.f1d"},
            {"Database", "ui.about.f2", "ui.about.f2d"},
            {"ShieldCheck", "ui.about.f3", "ui.about.f3d"},
            {"Users", "ui.about.f4", "ui.about.f4d"},
            {"Package", "ui.about.f5", "ui.about.f5d"},
            {"Globe", "ui.about.f6", "ui.about.f6d"}};
        // Zero rows lets the grid add rows as needed, so the six items fill three rows of two.
        JPanel grid = new JPanel(new GridLayout(0, 2, 14, 14));
        grid.setOpaque(false);
        for (String[] f : items) {
            JPanel tile = new JPanel(new BorderLayout(14, 0)) {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(new Color(0xF8FAFC));
                    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
                    g2.dispose();
                }
            };
            tile.setOpaque(false);
            tile.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));

            DuoUi.IconTile ft = new DuoUi.IconTile(f[0], DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
            ft.setPreferredSize(new Dimension(42, 42));
            // The GridBag holder keeps the icon tile at 42×42 and centres it vertically, instead
            // of letting BorderLayout.WEST stretch it to the tile height.
            JPanel ftc = new JPanel(new GridBagLayout());
            ftc.setOpaque(false);
            ftc.add(ft);
            tile.add(ftc, BorderLayout.WEST);

            JLabel title = new JLabel(DuoUi.t(f[1]));
            title.setFont(DuoTheme.font(Font.BOLD, 14));
            title.setForeground(DuoTheme.TEXT);

            JPanel txt = new JPanel(new BorderLayout(0, 4));
            txt.setOpaque(false);
            txt.add(title, BorderLayout.NORTH);
            // The narrower 185 width suits a description inside one half of the grid.
            txt.add(wrap(DuoUi.t(f[2]), 185, DuoTheme.MUTED, 12.5f), BorderLayout.CENTER);
            tile.add(txt, BorderLayout.CENTER);
            grid.add(tile);
        }
        return section(DuoUi.t("ui.about.features"), grid);
    }

    private JComponent company() {
        JPanel body = new JPanel(new BorderLayout(0, 16));
        body.setOpaque(false);
        body.add(wrap(DuoUi.t("ui.about.companytext"), 700, DuoTheme.TEXT, 14f),
                BorderLayout.NORTH);

        JPanel contact = new JPanel(new BorderLayout(0, 14)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(new GradientPaint(0, 0, new Color(0x2563EB),
                        getWidth(), getHeight(), new Color(0x4338CA)));
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
                g2.dispose();
            }
        };
        contact.setOpaque(false);
        contact.setBorder(BorderFactory.createEmptyBorder(20, 24, 22, 24));
        JLabel ch = new JLabel(DuoUi.t("ui.about.contact"));
        ch.setFont(DuoTheme.font(Font.BOLD, 18));
        ch.setForeground(Color.WHITE);
        contact.add(ch, BorderLayout.NORTH);

        // two-line buttons: the site opens in the browser, the phone is copied
        String address = site;
        JButton siteButton = new JButton("<html><b style='font-size:13px'>"
                + escape(address.replaceFirst("(?i)^[a-z]+://", ""))
                + "</b><br><span style='color:#DBEAFE'>"
                + DuoUi.t("ui.about.site") + "</span></html>", tile("Globe"));
        siteButton.setForeground(Color.WHITE);
        siteButton.setFont(DuoTheme.font(Font.PLAIN, 14));
        siteButton.setHorizontalAlignment(SwingConstants.LEFT);
        siteButton.setIconTextGap(14);
        siteButton.setBorderPainted(false);
        siteButton.setContentAreaFilled(false);
        siteButton.setFocusable(false);
        siteButton.addActionListener(e -> {
            try {
                // URI.create throws on a malformed address, and Desktop throws where browsing is
                // unsupported. Both cases land in the catch and show the address in an error
                // instead.
                Desktop.getDesktop().browse(URI.create(address));
            } catch (Exception ex) {
                DuoUi.error(siteButton, address);
            }
        });

        JPanel channels = new JPanel(new FlowLayout(FlowLayout.LEFT, 24, 0));
        channels.setOpaque(false);
        channels.add(siteButton);
        // The phone button exists only when a phone number is configured.
        if (!phone.isEmpty()) {
            String number = phone;
            JButton phoneButton = new JButton("<html><b style='font-size:13px'>"
                    + escape(number) + "</b><br><span style='color:#DBEAFE'>"
                    + DuoUi.t("ui.about.phone") + "</span></html>", tile("Phone"));
            phoneButton.setForeground(Color.WHITE);
            phoneButton.setFont(DuoTheme.font(Font.PLAIN, 14));
            phoneButton.setHorizontalAlignment(SwingConstants.LEFT);
            phoneButton.setIconTextGap(14);
            phoneButton.setBorderPainted(false);
            phoneButton.setContentAreaFilled(false);
            phoneButton.setFocusable(false);
            phoneButton.setToolTipText(DuoUi.t("ui.about.copyphone"));
            // A null owner means the button is not told when other content replaces the clipboard.
            phoneButton.addActionListener(e -> Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .setContents(new StringSelection(number), null));
            channels.add(phoneButton);
        }
        contact.add(channels, BorderLayout.CENTER);
        body.add(contact, BorderLayout.CENTER);

        JPanel bodyFill = new JPanel(new BorderLayout());
        bodyFill.setOpaque(false);
        bodyFill.add(body);

        DuoUi.Card company = new DuoUi.Card(new BorderLayout(0, 0));
        JPanel cHead = new JPanel(new GridLayout(2, 1, 0, 2)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(0xEFF6FF));
                // The fill extends 20 pixels below the header, so only the top corners appear
                // rounded and the bottom edge meets the body square.
                g2.fillRoundRect(0, 0, getWidth(), getHeight() + 20, 18, 18);
                g2.dispose();
            }
        };
        cHead.setOpaque(false);
        cHead.setBorder(BorderFactory.createEmptyBorder(18, 24, 16, 24));
        JLabel cName = new JLabel("Example Software");
        cName.setFont(DuoTheme.font(Font.BOLD, 17));
        cName.setForeground(DuoTheme.TEXT);
        JLabel cSlogan = new JLabel(DuoUi.t("ui.about.slogan"));
        cSlogan.setFont(DuoTheme.font(Font.PLAIN, 14));
        cSlogan.setForeground(DuoTheme.PRIMARY);
        cHead.add(cName);
        cHead.add(cSlogan);
        company.add(cHead, BorderLayout.NORTH);
        // The padding sits on the wrapper, so the card body itself stays unpadded.
        bodyFill.setBorder(BorderFactory.createEmptyBorder(18, 24, 24, 24));
        company.add(bodyFill, BorderLayout.CENTER);
        return company;
    }

    private static JComponent credits() {
        // Credits are the one centred text block, slightly narrower than the 780 column.
        JComponent text = wrap(DuoUi.t("ui.about.credits"), 760, DuoTheme.MUTED, 12.5f, true);
        text.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return text;
    }

    // Frosted icon tile for the link buttons (white glyph on white veil).
    private static Icon tile(String name) {
        // The glyph is 20 pixels and the veil is 40, so the glyph is drawn at an offset of (40 -
        // 20) / 2 = 10 on each axis to centre it.
        final Icon inner = DuoIcons.get(name, 20, Color.WHITE);
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(255, 255, 255, 50));
                g2.fillRoundRect(x, y, 40, 40, 12, 12);
                g2.dispose();
                // The glyph is drawn on the original Graphics after the copy is disposed, so the
                // hint set above does not apply to it.
                inner.paintIcon(c, g, x + 10, y + 10);
            }
            @Override public int getIconWidth() { return 40; }
            @Override public int getIconHeight() { return 40; }
        };
    }

    private static JComponent section(String title, JComponent body) {
        DuoUi.Card card = new DuoUi.Card(new BorderLayout());
        JLabel t = new JLabel(title);
        t.setFont(DuoTheme.font(Font.BOLD, 16));
        t.setForeground(DuoTheme.TEXT);
        t.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xF1F5F9)),
                BorderFactory.createEmptyBorder(18, 24, 16, 24)));
        card.add(t, BorderLayout.NORTH);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.setBorder(BorderFactory.createEmptyBorder(18, 24, 22, 24));
        holder.add(body);
        card.add(holder, BorderLayout.CENTER);
        return card;
    }

    // Escapes text placed inside the HTML button labels.
    private static String escape(String s) {
        // The ampersand is replaced first so the "&" in the later "&lt;" is not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    // A text pane wraps to a bounded width and reports its real height,
    // unlike a label whose preferred width always equals its one-line text.
    private static JComponent wrap(String text, int width, Color color, float sizePt) {
        return wrap(text, width, color, sizePt, false);
    }

    private static JComponent wrap(String text, int width, Color color,
                                   float sizePt, boolean centered) {
        JTextPane pane = new JTextPane() {
            @Override public Dimension getPreferredSize() {
                // Before the first layout the width is 0, so the requested width is used. After
                // layout, the real width is used. The root view is sized to that width with
                // unbounded height, and its vertical span gives the wrapped text height, to which
                // the insets are added.
                int w = getWidth() > 0 ? getWidth() : width;
                View view = getUI().getRootView(this);
                view.setSize(w, Integer.MAX_VALUE);
                Insets in = getInsets();
                return new Dimension(w, (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS))
                        + in.top + in.bottom);
            }
            // Inside a scroll pane, the text wraps to the viewport width instead of scrolling
            // sideways.
            @Override public boolean getScrollableTracksViewportWidth() { return true; }
        };
        pane.setEditable(false);
        pane.setFocusable(false);
        pane.setOpaque(false);
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setHighlighter(null);
        pane.setFont(DuoTheme.font(Font.PLAIN, sizePt));
        pane.setForeground(color);
        // Makes the pane render with the font and foreground set just above.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setText(text);
        if (centered) {
            SimpleAttributeSet center = new SimpleAttributeSet();
            StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
            // Alignment is applied after setText across the whole text, because paragraphs only
            // exist once the document holds the text.
            pane.getStyledDocument().setParagraphAttributes(0, text.length(), center, false);
        }
        return pane;
    }

    @Override public String getTitle() {
        return DuoUi.t("ui.about.title");
    }

    @Override public String getSubtitle() {
        return "DuoPOS UI - " + DuoUi.t("ui.about.tagline");
    }

    @Override public String[] getHelp() {
        return new String[]{DuoUi.t("ui.about.help")};
    }

    @Override public void activate() throws BasicException {
        // Rebuilding here re-reads the site and phone settings each time the page is shown.
        build();
    }

    @Override public boolean deactivate() {
        // Leaving this page is always allowed.
        return true;
    }

    @Override public JComponent getComponent() {
        return this;
    }
}
