/*
 * Reshapes a Swing settings surface in three independent passes. fit wraps a section in a panel
 * that measures its real content height by laying out the whole tree at the width it will get and
 * reading the lowest visible edge. switches collects every checkbox, puts a Tile in its place
 * while keeping the parent's layout placement, and then gives the tiles in each parent one shared
 * width. icons gives each short, plain caption label a small icon chosen from keywords in its text
 * or, failing that, from the kind of control it captions. The shared collect walk never descends
 * into tables, trees, lists, combo boxes or cell renderer panes, and icons leaves the titles
 * inside tiles alone.
 */
package com.brivaro.pos.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Fit a settings section to what it holds, turn its checkboxes into switches
 * and give its labels icons.
 */
public final class DuoSections {

    private DuoSections() {
    }

    /**
     * Place a section so it takes only the height its content fills, and no
     * more than {@code maxWidth} in width.
     */
    public static JComponent fit(JComponent view, int maxWidth) {

        // Clearing a fixed size lets the section's preferred size come from its layout again,
        // which Fit reads for both its width and its fallback height.
        view.setPreferredSize(null);

        // Fixed preferred sizes on direct child panels would stop the height
        // from being measured.
        for (Component c : view.getComponents()) {
            if (c instanceof JPanel) {
                ((JPanel) c).setPreferredSize(null);
            }
        }

        // Adding the view to the wrapper takes it out of any earlier parent, so the caller must
        // place the returned panel, not the view.
        return new Fit(view, maxWidth);
    }

    private static final class Fit extends JPanel {

        private final JComponent section;
        private final int max;

        Fit(JComponent section, int max) {
            // No layout manager: doLayout below sets the section's bounds by hand.
            super(null);
            this.section = section;
            this.max = max;
            setOpaque(false);
            add(section);
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension p = section.getPreferredSize();
            // The width is capped; for example, a section that prefers 900 with a max of 640 asks
            // for 640.
            int width = Math.min(p.width, max);
            // The height depends on the width, so measure at the width the
            // section will actually get.
            int measuredWidth = getWidth() > 0 ? Math.min(width, getWidth()) : width;
            // Before the first layout getWidth() is 0, so the capped width is used; once placed
            // 500 wide, the height is measured at 500 while 640 is still requested.
            int height = measure(measuredWidth, p.height);
            return new Dimension(width, height);
        }

        @Override
        public Dimension getMinimumSize() {
            // The minimum width is a flat 300 whatever max is, and the height never drops below
            // the fitted one.
            return new Dimension(300, getPreferredSize().height);
        }

        @Override
        public Dimension getMaximumSize() {
            // Layouts that honour maximum sizes may stretch the width freely but never the height.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        private int measure(int width, int fallback) {
            // The section is resized and laid out only to measure it; its old bounds are restored
            // afterwards so the measurement does not move it on screen.
            Rectangle was = section.getBounds();
            section.setSize(width, fallback);
            layoutAll(section);
            // The result is the content bottom plus 6, never more than the preferred height: with
            // preferred 480 and content ending at 300 the height is 306, and with nothing laid out
            // (0) it stays 480.
            int height = bottom(section);
            section.setBounds(was);
            // Nothing laid out yet: keep the preferred height.
            return height <= 0 ? fallback : Math.min(fallback, height + 6);
        }

        @Override
        public void doLayout() {
            // The full preferred height, not the fitted one.
            Dimension full = section.getPreferredSize();
            // The section gets the full width and at least its full preferred height, so a fitted
            // wrapper 306 tall holds a section 480 tall whose empty lower part is clipped.
            section.setBounds(0, 0, getWidth(), Math.max(full.height, getHeight()));
        }
    }

    /**
     * Lay the whole tree out, so that it can be measured.
     *
     * <p>Scroll panes end the walk; their contents are not laid out.</p>
     */
    private static void layoutAll(Container c) {
        // The container is laid out before its children, so each child is laid out against the
        // size its parent just gave it.
        c.doLayout();
        for (Component k : c.getComponents()) {
            // A scroll pane is measured by its own bounds, so its contents are never laid out
            // here.
            if (k instanceof Container && !(k instanceof JScrollPane)) {
                layoutAll((Container) k);
            }
        }
    }

    /**
     * The lowest edge of the visible content, plus the container's bottom
     * inset; plain panels are measured by their contents rather than their
     * own bounds.
     */
    private static int bottom(Container c) {
        int b = 0;
        for (Component k : c.getComponents()) {
            // Hidden or zero-height children add nothing, so collapsed rows do not push the bottom
            // down.
            if (!k.isVisible() || k.getHeight() <= 0) {
                continue;
            }

            // A plain panel counts by its contents: at y 120 with its last child ending at 80 it
            // reaches 200, even if the layout stretched it to 400.
            int kb = plain(k) ? k.getY() + bottom((Container) k)
                    : k.getY() + k.getHeight();
            b = Math.max(b, kb);
        }

        // The inset is only added when something was found, so an empty container stays 0 and
        // measure falls back to the preferred height.
        if (b > 0) {
            b += c.getInsets().bottom;
        }

        return b;
    }

    private static boolean plain(Component k) {
        // Tiles, empty panels and panels with a border other than an empty one are measured by
        // their own bounds.
        if (!(k instanceof JPanel) || k instanceof Tile) {
            return false;
        }

        if (((JPanel) k).getComponentCount() == 0) {
            return false;
        }

        Border border = ((JPanel) k).getBorder();
        return border == null || border instanceof javax.swing.border.EmptyBorder;
    }

    /**
     * Turn every checkbox on a surface into a tile holding its words and a
     * little switch.
     */
    public static void switches(Container surface) {
        // All checkboxes are gathered before any is moved, so the tree is not changed while it is
        // being walked.
        List<JCheckBox> found = new ArrayList<>();
        collect(surface, JCheckBox.class, found);

        for (JCheckBox box : found) {
            // A checkbox already in a tile is skipped, so running this twice does not wrap it
            // again.
            if (box.getParent() instanceof Tile) {
                continue;
            }

            JPanel standIn = new JPanel();
            replace(box, standIn);
            replace(standIn, new Tile(box));
        }

        // Tiles in the same panel share one width.
        Map<Container, List<Tile>> byPanel = new HashMap<>();
        List<Tile> tiles = new ArrayList<>();
        collect(surface, Tile.class, tiles);
        for (Tile tile : tiles) {
            // Grouping is by the tile's current parent, so tiles in different panels get separate
            // widths.
            byPanel.computeIfAbsent(tile.getParent(), k -> new ArrayList<>()).add(tile);
        }

        for (List<Tile> same : byPanel.values()) {
            int width = 0;
            for (Tile tile : same) {
                width = Math.max(width, tile.natural());
            }

            for (Tile tile : same) {
                // The shared width is the widest natural width clamped to 230..320: naturals 190
                // and 260 give 260, 410 gives 320, 150 gives 230; a tile wider than that still
                // keeps its own width through getPreferredSize.
                tile.width = Math.max(230, Math.min(width, 320));
            }
        }
    }

    private static <T extends Component> void collect(Container c, Class<T> type, List<T> out) {
        for (Component k : c.getComponents()) {
            // A match is not searched further, and the skipped component types keep their internal
            // renderers and editors out of the results.
            if (type.isInstance(k)) {
                out.add(type.cast(k));
            } else if (k instanceof Container
                    && !(k instanceof javax.swing.JTable)
                    && !(k instanceof javax.swing.JTree)
                    && !(k instanceof javax.swing.JList)
                    && !(k instanceof javax.swing.JComboBox)
                    && !(k instanceof javax.swing.CellRendererPane)) {
                collect((Container) k, type, out);
            }
        }
    }

    /**
     * Put one component where another is in its parent, keeping the
     * GroupLayout, GridBagLayout or BorderLayout placement.
     */
    private static void replace(Component old, JComponent now) {
        // The old component must have a parent; its layout decides how the new one is placed.
        Container p = old.getParent();
        LayoutManager lm = p.getLayout();

        // GroupLayout keeps the new component in the old one's groups itself.
        if (lm instanceof GroupLayout) {
            ((GroupLayout) lm).replace(old, now);
            return;
        }

        int index = 0;
        // The child index keeps the position that index-based layouts, such as a flow or box
        // layout, depend on.
        while (p.getComponent(index) != old) {
            index++;
        }

        Object constraints = null;
        // Other layouts get null constraints and are placed by index alone.
        if (lm instanceof GridBagLayout) {
            constraints = ((GridBagLayout) lm).getConstraints(old);
        } else if (lm instanceof BorderLayout) {
            constraints = ((BorderLayout) lm).getConstraints(old);
        }

        p.remove(index);
        p.add(now, constraints, index);
    }

    /** A checkbox in a plate, with its words, drawn as a little switch. */
    public static final class Tile extends JPanel {

        private final JCheckBox box;
        private final JLabel title = new JLabel();
        /**
         * Set by switches to the shared width of the tile's panel; 230 until then.
         */
        int width = 230;

        Tile(JCheckBox box) {
            super(new java.awt.BorderLayout(12, 0));
            this.box = box;
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 10));
            setAlignmentX(box.getAlignmentX());
            setToolTipText(box.getToolTipText());

            // The words move to the title; the checkbox keeps only the switch.
            title.setFont(DuoTheme.font(Font.BOLD, 13.5f));
            title.setText(box.getText());
            box.setText("");
            // The same icon serves every state because it paints itself from the button's enabled
            // and selected state.
            box.setIcon(SWITCH);
            box.setSelectedIcon(SWITCH);
            box.setDisabledIcon(SWITCH);
            box.setDisabledSelectedIcon(SWITCH);
            box.setRolloverIcon(SWITCH);
            box.setRolloverSelectedIcon(SWITCH);
            box.setOpaque(false);
            box.setBorder(BorderFactory.createEmptyBorder());
            // Cleared sizes let the checkbox size itself to the 40 by 22 switch icon.
            box.setPreferredSize(null);
            box.setMinimumSize(null);
            box.setMaximumSize(null);
            box.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            add(title, BorderLayout.CENTER);
            add(box, BorderLayout.EAST);
            colour();
            setVisible(box.isVisible());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // A click anywhere on the tile toggles the switch.
                    if (box.isEnabled() && Tile.this.contains(e.getPoint())) {
                        box.doClick(0);
                    }
                }
            });

            // The title greys out whenever the checkbox is enabled or disabled later.
            box.addPropertyChangeListener("enabled", e -> colour());

            // Text set on the checkbox later moves to the title as well.
            box.addPropertyChangeListener("text", e -> {
                String text = box.getText();
                if (text != null && !text.isEmpty()) {
                    title.setText(text);
                    // The later clear fires another text change with empty text, which the check
                    // above ignores.
                    SwingUtilities.invokeLater(() -> box.setText(""));
                }
            });
            // Repainting the tile redraws the switch in its new position.
            box.addItemListener(e -> repaint());

            // The tile follows the checkbox's visibility.
            box.addComponentListener(new java.awt.event.ComponentAdapter() {
                @Override
                public void componentShown(java.awt.event.ComponentEvent e) {
                    setVisible(true);
                }

                @Override
                public void componentHidden(java.awt.event.ComponentEvent e) {
                    setVisible(false);
                }
            });
        }

        private void colour() {
            title.setForeground(box.isEnabled() ? DuoTheme.TEXT : DuoTheme.MUTED);
        }

        int natural() {
            // The layout's own width before the width floor; reading getPreferredSize instead
            // would feed the shared width back into itself.
            return super.getPreferredSize().width;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Tiles are never shorter than 44, whatever their contents.
            return new Dimension(Math.max(d.width, width), Math.max(d.height, 44));
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(160, 44);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(new Color(0xF8FAFC));
            // The plate is drawn one pixel short on each side so its outline stays inside the
            // tile.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.setColor(new Color(0xE8EDF3));
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.dispose();
        }
    }

    /** A switch, drawn to its button's state. */
    private static final Icon SWITCH = new Icon() {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Anything that is not a selected button is drawn off.
            boolean on = c instanceof AbstractButton
                    && ((AbstractButton) c).isSelected();

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            // A disabled switch is drawn at 45% opacity.
            if (!c.isEnabled()) {
                g2.setComposite(java.awt.AlphaComposite.getInstance(
                        java.awt.AlphaComposite.SRC_OVER, 0.45f));
            }

            g2.setColor(on ? DuoTheme.PRIMARY : new Color(0xCBD5E1));
            g2.fillRoundRect(x, y, 40, 22, 22, 22);
            g2.setColor(Color.WHITE);
            // The knob is 18 wide with a 2-pixel margin: at x + 2 when off and x + 20 when on,
            // leaving 2 on the right of the 40-wide track.
            g2.fillOval(on ? x + 20 : x + 2, y + 2, 18, 18);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 40;
        }

        @Override
        public int getIconHeight() {
            return 22;
        }
    };

    /**
     * Icon names, each followed by the words in a label's text that pick it.
     * The first match wins.
     */
    private static final String[][] ICON_WORDS = {
        {"Globe", "언어", "locale", "language", "idioma", "语言", "語言", "língua",
                "região", "región", "지역"},
        {"Coins", "통화", "currency", "moneda", "货币", "moeda"},
        {"CalendarClock", "날짜 시간", "date time", "datetime", "fecha y hora",
                "日期时间", "data e hora"},
        {"Calendar", "날짜", "date", "fecha", "日期", "data", "요일", "weekday",
                "día"},
        {"Clock", "시간", "시각", "time", "hora", "时间"},
        {"Percent", "퍼센트", "percent", "porcent", "百分"},
        {"Lock", "비밀번호", "password", "contraseña", "密码", "senha", "pin"},
        {"Hash", "정수", "두 배", "integer", "double", "entero", "doble", "整数",
                "inteiro", "번호", "number", "número", "길이", "length",
                "수량", "copies", "개수", "count"},
        {"Printer", "프린터", "printer", "impresora", "打印", "impressora", "인쇄",
                "print"},
        {"Receipt", "영수증", "receipt", "ticket", "recibo", "小票", "收据"},
        {"CreditCard", "결제", "카드", "payment", "gateway", "card", "pago",
                "tarjeta", "支付", "卡", "pagamento", "cartão"},
        {"Mail", "이메일", "email", "e-mail", "correo", "邮箱", "邮件"},
        {"Phone", "전화", "phone", "teléfono", "电话", "telefone"},
        {"Link", "주소", "url", "address", "dirección", "地址", "endereço",
                "접속"},
        {"FolderOpen", "폴더", "folder", "directory", "carpeta", "文件夹",
                "pasta", "library", "라이브러리"},
        {"User", "사용자", "user", "usuario", "用户", "usuário"},
        {"Key", "키", "key", "clave", "密钥", "chave", "라이선스", "licen"},
        {"Database", "데이터베이스", "database", "base de datos", "数据库",
                "banco", "스키마", "schema", "db"},
        {"Cpu", "드라이버", "driver", "class", "클래스", "종류", "type", "tipo",
                "类型", "engine"},
        {"Store", "매장", "shop", "store", "tienda", "门店", "loja", "terminal",
                "단말기"},
        {"Repeat", "반복", "repeat", "repetir", "重复", "주기", "interval",
                "intervalo"},
        {"Archive", "보관", "keep", "conservar", "保留", "manter", "백업",
                "backup"},
        {"Palette", "색", "color", "颜色", "cor"},
        {"Monitor", "화면", "display", "screen", "pantalla", "屏幕", "tela",
                "디스플레이"},
        {"Scale", "저울", "scale", "báscula", "秤", "balança"},
        {"ScanBarcode", "스캐너", "바코드", "scanner", "barcode", "escáner"},
        {"Wallet", "서랍", "drawer", "cajón", "钱箱", "gaveta"},
        {"Settings2", "옵션", "option", "opción", "选项", "opção"},
        {"Tag", "이름", "name", "nombre", "名称", "nome", "제목", "title", "título"}
    };

    /**
     * Put a small icon before each plain caption label on a surface, chosen
     * from its text or, failing that, from the control beside it.
     */
    public static void icons(Container root) {
        List<JLabel> labels = new ArrayList<>();
        collect(root, JLabel.class, labels);

        for (JLabel l : labels) {
            String text = l.getText();
            // Labels with an icon, blank text, HTML, more than 34 characters, or a tile as parent
            // are left unchanged.
            if (l.getIcon() != null || text == null || text.isBlank()
                    || text.startsWith("<html") || text.length() > 34
                    || l.getParent() instanceof Tile) {
                continue;
            }

            // Bold labels are headings, not captions.
            if (l.getFont() != null && l.getFont().isBold()) {
                continue;
            }

            // Hidden labels and unit labels get no icon.
            if (l.isVisible() && !isUnit(l)) {
                String icon = iconFor(text);

                if (icon == null) {
                    // With no neighbour the control test falls through to "ChevronRight".
                    icon = iconForField(neighbour(l));
                }

                l.setIcon(DuoIcons.get(icon, 14, DuoTheme.MUTED));
                l.setHorizontalTextPosition(SwingConstants.TRAILING);
                l.setIconTextGap(6);
                // Only a fixed preferred size needs widening: 20 is the 14-pixel icon plus the
                // 6-pixel gap, so the text is not cut.
                if (l.isPreferredSizeSet()) {
                    Dimension d = l.getPreferredSize();
                    l.setPreferredSize(new Dimension(d.width + 20, d.height));
                }
            }
        }
    }

    /** An icon for a label, chosen by the kind of control it captions. */
    private static String iconForField(Component field) {
        if (field instanceof JComboBox) {
            return "ChevronsUpDown";
        }
        if (field instanceof JSpinner) {
            return "Hash";
        }
        // JPasswordField extends JTextField, so it must be tested before the plain text field
        // test.
        if (field instanceof JPasswordField) {
            return "Lock";
        }
        if (field instanceof JTextField || field instanceof JTextArea) {
            return "Pencil";
        }

        if (field instanceof AbstractButton) {
            return "Settings2";
        }

        return "ChevronRight";
    }

    private static String iconFor(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        // Rows are tried in order and words match as substrings, so "Date time format" hits "date
        // time" in CalendarClock before Calendar or Clock are tried.
        for (String[] words : ICON_WORDS) {
            for (int i = 1; i < words.length; i++) {
                if (t.contains(words[i])) {
                    return words[0];
                }
            }
        }

        return null;
    }

    /**
     * The control a label captions: its labelFor, or else the first
     * non-label component after it in the same parent.
     */
    private static Component neighbour(JLabel l) {
        // An explicit labelFor wins over position.
        if (l.getLabelFor() != null) {
            return l.getLabelFor();
        }

        Container p = l.getParent();
        boolean after = false;
        for (Component k : p.getComponents()) {
            if (after && !(k instanceof JLabel)) {
                return k;
            }
            // Once the label is passed, further labels are skipped: for [label A, label B, field]
            // the field is returned for A.
            after |= (k == l);
        }

        return null;
    }

    /** A label that is only here to say what a number is measured in. */
    private static boolean isUnit(JLabel l) {
        String t = l.getText().trim();
        // A unit is up to three characters with no Hangul syllable or CJK ideograph, such as "ms"
        // or "%"; "Across" and "Down" count whatever their length.
        return t.length() <= 3 && !t.matches(".*[가-힣一-龥].*")
                || t.equals("Across") || t.equals("Down");
    }
}
