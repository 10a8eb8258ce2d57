/*
 * Builds the Swing pieces that pages are made from: translated texts, number and money formats,
 * modal message boxes, form and strip layouts, FlatLaf-styled buttons, a popup month calendar,
 * cards, KPI tiles, switches, a blocking dialog and a paged, sortable table. Layout helpers rely
 * on two private layout managers, Strip and WrapRight, which skip hidden children. In Table,
 * setRows fills the parallel rows and keys lists and fires a model change. The Pager row sorter
 * then re-sorts every row, slices one page into viewToModel, and refreshes the footer through
 * shown(). Ticks live in a set of row keys, and every change goes through checksChanged, which
 * repaints and calls the check listeners.
 */
package com.brivaro.pos.ui;

import com.brivaro.format.Formats;
import com.brivaro.pos.forms.AppLocal;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.math.RoundingMode;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.Scrollable;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The toolkit every page is built with: texts, number formats, message boxes,
 * layout helpers, buttons, date pickers, and the table, dialog, card and switch
 * components. Colours and fonts come from {@link DuoTheme}, icons from {@link DuoIcons}.
 */
public final class DuoUi {

    /**
     * No instances are made; every member is static or a nested type.
     */
    private DuoUi() {
    }

    // ------------------------------------------------------------------
    // Colours (strong and soft pairs)
    // ------------------------------------------------------------------

    public static final Color GREEN = new Color(0x16A34A);
    public static final Color GREEN_SOFT = new Color(0xDCFCE7);
    public static final Color ORANGE = new Color(0xEA580C);
    public static final Color ORANGE_SOFT = new Color(0xFFEDD5);
    public static final Color PURPLE = new Color(0x7C3AED);
    public static final Color PURPLE_SOFT = new Color(0xEDE9FE);
    public static final Color BLUE_SOFT = new Color(0xDBEAFE);
    public static final Color RED_SOFT = new Color(0xFEE2E2);
    public static final Color GREY_SOFT = new Color(0xF1F5F9);

    // ------------------------------------------------------------------
    // Texts and numbers
    // ------------------------------------------------------------------

    /** The translated text for a key, from the same bundle as AppLocal. */
    public static String t(String key) {
        // The lookup itself, and what comes back for a key the bundle lacks, are left entirely to
        // AppLocal.
        return AppLocal.getIntString(key);
    }

    /** An amount in the shop's currency format. */
    public static String money(double v) {
        // The formatting rules (symbol, decimals, grouping) are whatever Formats.CURRENCY applies.
        return Formats.CURRENCY.formatValue(v);
    }

    /**
     * A plain quantity: "," groups thousands and "." marks decimals whatever the locale, so
     * callers can strip the commas and parse the text back. 3 gives "3", 1234.5 gives "1,234.5".
     */
    public static String number(double v) {
        // A new DecimalFormat is built on each call, since DecimalFormat instances are not
        // thread-safe. The pattern keeps at most two decimals and drops trailing zeros, so 2.50
        // prints as "2.5".
        DecimalFormat f = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.125, which is exact in binary,
        // prints as "0.13" rather than "0.12".
        f.setRoundingMode(RoundingMode.HALF_UP);
        // A value that rounds to zero prints as "0", never "-0".
        return f.format(Math.abs(v) < 0.005 ? 0 : v);
    }

    /** Cuts a text with an ellipsis so that it is at most maxWidth pixels wide. */
    public static String fit(String text, FontMetrics fm, int maxWidth) {
        // Null prints as empty text, so renderers can pass missing values straight through.
        if (text == null) {
            return "";
        }
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        String dots = "…";
        // Shrinks the prefix one character at a time, remeasuring prefix plus ellipsis each pass.
        // For example, "Coffee" in a width that only holds "Cof…" is tried at six, five, four and
        // then three characters.
        int end = text.length();
        while (end > 0 && fm.stringWidth(text.substring(0, end) + dots) > maxWidth) {
            end--;
        }
        // When not even one character fits beside the ellipsis, the result is empty rather than a
        // lone "…".
        return end == 0 ? "" : text.substring(0, end) + dots;
    }

    // ------------------------------------------------------------------
    // Message boxes
    // ------------------------------------------------------------------

    /** A modal error box. */
    public static void error(Component parent, String message) {
        // The box is modal and blocks until dismissed. The title comes from the look-and-feel
        // defaults, not from the bundle.
        JOptionPane.showMessageDialog(parent, message == null ? "" : message,
                UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE);
    }

    /** A modal information box. */
    public static void notice(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message == null ? "" : message,
                UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** A yes/no box; true when the answer is yes. */
    public static boolean confirm(Component parent, String message) {
        // Closing the box without answering returns CLOSED_OPTION, which is not YES_OPTION, so it
        // counts as no.
        return JOptionPane.showConfirmDialog(parent, message == null ? "" : message,
                UIManager.getString("OptionPane.titleText"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /** The one report after a bulk delete: how many went, and one line per failure. */
    public static void deleted(Component parent, int done, List<String> failed) {
        // The bundle text is a MessageFormat pattern with the count as argument {0}. MessageFormat
        // groups large numbers by locale, so 1234 may show as "1,234".
        String head = MessageFormat.format(t("ui.deleted"), done);
        if (failed == null || failed.isEmpty()) {
            notice(parent, head);
            return;
        }
        StringBuilder b = new StringBuilder(head).append("\n\n").append(t("ui.deleted.failed"));
        // A long list is cut so the box still fits on the screen.
        for (int i = 0; i < failed.size() && i < 15; i++) {
            b.append('\n').append(failed.get(i));
        }
        if (failed.size() > 15) {
            b.append("\n…");
        }
        // Once any row failed, the whole report uses the error box, even if some rows were
        // deleted.
        error(parent, b.toString());
    }

    // ------------------------------------------------------------------
    // Layout
    // ------------------------------------------------------------------

    /**
     * A form of (label, field) pairs, one column, each label above its field. A label is a
     * String, a JLabel, or null for a field that takes the row alone. The panel uses a
     * GridBagLayout with rows growing down from row 0.
     */
    public static JPanel form(Object... labelAndField) {
        // Arguments are read two at a time. An odd trailing element is ignored, and a field that
        // is not a Component throws ClassCastException.
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        int y = 0;
        for (int i = 0; i + 1 < labelAndField.length; i += 2) {
            Object label = labelAndField[i];
            Component field = (Component) labelAndField[i + 1];
            if (label != null) {
                // Anything other than a JLabel is turned into text with String.valueOf and styled
                // as a caption.
                JLabel l = label instanceof JLabel ? (JLabel) label : caption(String.valueOf(label));
                // The gridy argument y++ is evaluated before the Insets, so y is already 1 for the
                // very first label. That label gets no top gap, and every later label gets 14
                // pixels above it.
                p.add(l, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(y == 1 ? 0 : 14, 0, 6, 0), 0, 0));
            }
            // Buttons and check boxes keep their own width; other fields fill the row.
            boolean own = field instanceof javax.swing.AbstractButton;
            // Every row has weightx 1 and weighty 0, so the fields share width and never take
            // extra height.
            p.add(field, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.WEST,
                    own ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        // A filler far below keeps the fields at the top when the form is given more height.
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        // Row 1000 puts the filler below every real row. It is the only cell with weighty 1, so
        // all spare height goes to it.
        p.add(filler, new GridBagConstraints(0, 1000, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return p;
    }

    /**
     * The common plain 13.5 style for form captions; form and label both build on it.
     */
    private static JLabel caption(String text) {
        JLabel l = new JLabel(text);
        l.setFont(DuoTheme.font(Font.PLAIN, 13.5f));
        l.setForeground(DuoTheme.TEXT);
        return l;
    }

    /** A form caption with a small line icon before it. */
    public static JLabel label(String text, String icon) {
        JLabel l = caption(text);
        if (icon != null) {
            // The icon is requested at 15 pixels in the muted colour, so it sits small beside the
            // caption text.
            l.setIcon(DuoIcons.get(icon, 15, DuoTheme.MUTED));
            l.setIconTextGap(6);
        }
        return l;
    }

    /** Two components side by side in equal columns. */
    public static JComponent pair(JComponent left, JComponent right) {
        // GridLayout gives both cells the same width whatever their preferred sizes, with 14
        // pixels between them.
        JPanel p = new JPanel(new GridLayout(1, 2, 14, 0));
        p.setOpaque(false);
        p.add(left);
        p.add(right);
        return p;
    }

    /** Parts one under another, each as wide as the stack. */
    public static JPanel stack(int gap, JComponent... parts) {
        // Children keep their preferred heights and are stretched to the stack's width.
        JPanel p = new JPanel(new Strip(true, gap));
        p.setOpaque(false);
        for (JComponent c : parts) {
            p.add(c);
        }
        return p;
    }

    /** Parts side by side in cells of equal width. */
    public static JPanel row(int gap, JComponent... parts) {
        // Every cell gets the same width, taken from the widest child, and the full row height.
        JPanel p = new JPanel(new Strip(false, gap));
        p.setOpaque(false);
        for (JComponent c : parts) {
            p.add(c);
        }
        return p;
    }

    /**
     * Lays visible children out one under another at full width (vertical), or side by side
     * in equal cells at full height (horizontal). Hidden children take no room.
     */
    private static final class Strip implements LayoutManager {

        /**
         * True lays children top to bottom; false lays them left to right.
         */
        private final boolean vertical;
        /**
         * Pixels between neighbouring visible children. None is added before the first or after
         * the last.
         */
        private final int gap;

        Strip(boolean vertical, int gap) {
            this.vertical = vertical;
            this.gap = gap;
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Only visible children are laid out or measured, so hiding one also removes its gap.
         */
        private List<Component> shown(Container parent) {
            List<Component> list = new ArrayList<>();
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    list.add(c);
                }
            }
            return list;
        }

        /**
         * Minimum and preferred sizes differ only in width; heights always come from preferred
         * sizes.
         */
        private Dimension size(Container parent, boolean minimum) {
            List<Component> shown = shown(parent);
            int w = 0;
            int h = 0;
            for (Component c : shown) {
                Dimension d = c.getPreferredSize();
                int cw = minimum ? c.getMinimumSize().width : d.width;
                if (vertical) {
                    w = Math.max(w, cw);
                    // Vertical: the width is the widest child and the height is the sum of all
                    // heights.
                    h += d.height;
                } else {
                    w = Math.max(w, cw);
                    // Horizontal: the height is the tallest child, and the width is worked out
                    // below from the widest child.
                    h = Math.max(h, d.height);
                }
            }
            // n children have n-1 gaps. With no children this is zero rather than minus one gap.
            int gaps = Math.max(0, shown.size() - 1) * gap;
            if (vertical) {
                h += gaps;
            } else {
                // Every cell is as wide as the widest child. Widths 50, 80 and 60 with gap 10 give
                // 80 × 3 + 20 = 260.
                w = w * shown.size() + gaps;
            }
            Insets in = parent.getInsets();
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return size(parent, false);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return size(parent, true);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            // Any height beyond the children's preferred heights stays empty below the last child
            // in vertical mode.
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            List<Component> shown = shown(parent);
            if (vertical) {
                int y = in.top;
                for (Component c : shown) {
                    int ch = c.getPreferredSize().height;
                    c.setBounds(in.left, y, w, ch);
                    y += ch + gap;
                }
            } else if (!shown.isEmpty()) {
                // Integer division can leave a few pixels unused on the right. Width 300, gap 10
                // and three children give cells of 93, which with the gaps is 299.
                int cell = (w - gap * (shown.size() - 1)) / shown.size();
                int x = in.left;
                for (Component c : shown) {
                    c.setBounds(x, in.top, cell, h);
                    x += cell + gap;
                }
            }
        }
    }

    /** The outer page: padding on the page colour, scrolling down when the content is long. */
    public static JComponent page(JComponent content) {
        // A local Scrollable class lets the scroll pane ask the page how to size and step through
        // it.
        final class Holder extends JPanel implements Scrollable {
            Holder() {
                super(new BorderLayout());
                setBackground(DuoTheme.PAGE);
                setBorder(BorderFactory.createEmptyBorder(24, 28, 28, 28));
                add(content, BorderLayout.CENTER);
            }

            @Override
            public Dimension getPreferredScrollableViewportSize() {
                return getPreferredSize();
            }

            @Override
            public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
                // Matches the scroll bar's unit increment set below, so wheel and arrow steps move
                // 16 pixels.
                return 16;
            }

            @Override
            public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
                // One page step keeps 32 pixels of the previous view on screen. A 600-pixel-high
                // view moves 568.
                return orientation == SwingConstants.VERTICAL ? r.height - 32 : r.width - 32;
            }

            @Override
            public boolean getScrollableTracksViewportWidth() {
                // The page always takes the viewport's width and never overflows sideways. This
                // matches the horizontal bar being disabled below, so wide content has to shrink
                // or wrap.
                return true;
            }

            @Override
            public boolean getScrollableTracksViewportHeight() {
                // Fills the view while the content is shorter than it.
                return getParent() != null && getParent().getHeight() > getPreferredSize().height;
            }
        }
        JScrollPane scroll = new JScrollPane(new Holder(),
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(DuoTheme.PAGE);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    /** A column no wider than maxWidth, centred in the space it is given. */
    public static JComponent centered(JComponent content, int maxWidth) {
        // With a null layout, the two overrides below do all the sizing and placing of the single
        // child.
        JPanel p = new JPanel(null) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = content.getPreferredSize();
                // The preferred width is capped at maxWidth, while the height follows the
                // content's own preferred height.
                return new Dimension(Math.min(d.width, maxWidth), d.height);
            }

            @Override
            public void doLayout() {
                // A panel 1200 wide with maxWidth 800 gives the content x = 200 and width 800. A
                // panel narrower than maxWidth gives it the full width.
                int w = Math.min(maxWidth, getWidth());
                content.setBounds((getWidth() - w) / 2, 0, w, getHeight());
            }
        };
        p.setOpaque(false);
        p.add(content);
        return p;
    }

    /** A card with a bold title (and an optional icon) above its body. */
    public static Card section(String title, String icon, Color color, JComponent body) {
        // The vertical gap of 12 separates the title from the body. Padding comes from Card's
        // default empty border.
        Card card = new Card(new BorderLayout(0, 12));
        JLabel head = new JLabel(title);
        head.setFont(DuoTheme.font(Font.BOLD, 15));
        head.setForeground(DuoTheme.TEXT);
        if (icon != null) {
            // Without a colour, the icon uses the theme's primary colour.
            head.setIcon(DuoIcons.get(icon, 18, color == null ? DuoTheme.PRIMARY : color));
            head.setIconTextGap(8);
        }
        card.add(head, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        return card;
    }

    // ------------------------------------------------------------------
    // Search and filter bars
    // ------------------------------------------------------------------

    /** A search field with a magnifier and a clear button. */
    public static JTextField search(String placeholder) {
        JTextField f = new JTextField();
        // These client properties are read by FlatLaf: a placeholder text, a leading magnifier
        // icon, and a clear button inside the field.
        f.putClientProperty("JTextField.placeholderText", placeholder);
        f.putClientProperty("JTextField.leadingIcon", DuoIcons.get("Search", 16, DuoTheme.MUTED));
        f.putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        f.setFont(DuoTheme.font(Font.PLAIN, 14));
        // The 280 pixels of preferred width also serve filterBar as the least room the search
        // field must keep beside the controls.
        f.setPreferredSize(new Dimension(280, 40));
        return f;
    }

    /**
     * A card holding the search field, with the other controls on its right; they go under it
     * when they would leave the search field less than its own width.
     */
    public static JComponent filterBar(JTextField search, JComponent... controls) {
        // The controls sit in a WrapRight panel, which reports its one-row width even when it has
        // wrapped.
        JPanel right = new JPanel(new WrapRight());
        Card bar = new Card(new BorderLayout(12, 10)) {
            @Override
            public void doLayout() {
                // The height is taken before any move, so a change caused by moving or wrapping
                // the controls can be detected afterwards.
                int height = getPreferredSize().height;
                Insets in = getInsets();
                // Example: an inner width of 700 with controls 300 wide leaves 700 - 12 - 300 =
                // 388, which is at least 280, so they go EAST. An inner width of 500 leaves 188,
                // so they go SOUTH. The 12 is the layout's horizontal gap.
                String side = getWidth() - in.left - in.right - 12 - right.getPreferredSize().width
                        < search.getPreferredSize().width ? BorderLayout.SOUTH : BorderLayout.EAST;
                // Adding a component that is already in the container moves it, so the panel is
                // re-added only when its slot really changes.
                boolean moved = !side.equals(((BorderLayout) getLayout()).getConstraints(right));
                if (moved) {
                    add(right, side);
                }
                super.doLayout();
                // Under the search field the controls take as many rows as this width needs; when
                // that changes the card's height, the page lays it out again once this layout ends.
                if (getPreferredSize().height != height) {
                    SwingUtilities.invokeLater(this::revalidate);
                }
            }
        };
        bar.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        bar.add(search, BorderLayout.CENTER);
        right.setOpaque(false);
        for (JComponent c : controls) {
            right.add(c);
        }
        // The controls start on the right; the first layout moves them under the search field if
        // the bar is too narrow.
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    /**
     * Lays out the components right-aligned in one row, 8 pixels apart, or in as many rows as
     * the container's width needs when it is narrower than the one row.
     */
    private static final class WrapRight implements LayoutManager {

        private static final int GAP = 8;

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        /** As wide as the one row; as high as the rows at the container's width. */
        @Override
        public Dimension preferredLayoutSize(Container parent) {
            // The one-row size comes from measuring at an unbounded width.
            Dimension row = rows(parent, Integer.MAX_VALUE, false);
            int width = parent.getWidth();
            // Before the first layout the width is 0, so the one-row size is reported. Once
            // wrapped, the width stays the one-row width and only the height grows, which is what
            // filterBar compares against.
            return width > 0 && width < row.width ? new Dimension(row.width, rows(parent, width, false).height) : row;
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            // Minimum equals preferred, so the parent cannot squeeze the controls below their own
            // wrapping needs.
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            // Uses the same row-filling pass as measuring, this time placing the children at the
            // container's width.
            rows(parent, parent.getWidth(), true);
        }

        /** Fills rows up to the width, placing the components when asked; gives the size taken. */
        private static Dimension rows(Container parent, int width, boolean place) {
            List<Component> all = new ArrayList<>();
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    all.add(c);
                }
            }
            int widest = 0;
            int y = 0;
            // Each pass fills one row starting at index start; the inner loop leaves end at the
            // first child that did not fit.
            for (int start = 0, end; start < all.size(); start = end) {
                int w = 0;
                int h = 0;
                for (end = start; end < all.size(); end++) {
                    Dimension d = all.get(end).getPreferredSize();
                    int next = w + (end > start ? GAP : 0) + d.width;
                    // The first child of a row is always taken, even if it alone is wider than the
                    // limit, so every row holds at least one child and the loop always advances.
                    // With width 200, children 80 wide and gap 8: 80, then 168, then 256 breaks,
                    // so the rows hold two children and then one.
                    if (end > start && next > width) {
                        break;
                    }
                    w = next;
                    h = Math.max(h, d.height);
                }
                // x starts at width minus the row's width, so each row is right-aligned. Each
                // child is centred vertically within the height of its row.
                for (int i = start, x = width - w; place && i < end; i++) {
                    Dimension d = all.get(i).getPreferredSize();
                    all.get(i).setBounds(x, y + (h - d.height) / 2, d.width, d.height);
                    x += d.width + GAP;
                }
                widest = Math.max(widest, w);
                y += h + GAP;
            }
            // Every row added a trailing gap, so one gap is taken back; no children give a height
            // of 0 rather than -8.
            return new Dimension(widest, Math.max(0, y - GAP));
        }
    }

    /** A rows-per-page selector; it calls onChange only when the user picks another size. */
    public static JComponent pageSizes(int initial, IntConsumer onChange) {
        // The TreeSet sorts the sizes and drops duplicates. An initial 25 is listed once, and an
        // initial 30 lands between 25 and 50.
        Set<Integer> sizes = new java.util.TreeSet<>(List.of(10, 25, 50, 100));
        sizes.add(initial);
        JComboBox<Integer> box = new JComboBox<>(sizes.toArray(new Integer[0]));
        // The initial item is selected before the listener is added, so building the box never
        // calls onChange.
        box.setSelectedItem(initial);
        box.setPreferredSize(new Dimension(84, 40));
        box.addActionListener(e -> {
            Object n = box.getSelectedItem();
            if (n != null) {
                onChange.accept((Integer) n);
            }
        });
        return box;
    }

    /**
     * A bar shown while rows of the table are ticked: the count, a clear button and a delete
     * button that hands the ticked keys to onDelete.
     */
    public static JComponent selectBar(Table table, Consumer<List<Object>> onDelete) {
        Card bar = new Card(new BorderLayout(12, 0));
        // Card's fill and line fields are package-visible, which lets this bar replace the white
        // card look with a soft blue one.
        bar.fill = BLUE_SOFT;
        bar.line = new Color(0xBFDBFE);
        bar.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 10));
        JLabel count = new JLabel();
        count.setFont(DuoTheme.font(Font.BOLD, 13.5f));
        count.setForeground(DuoTheme.PRIMARY_DARK);
        count.setIcon(DuoIcons.get("SquareCheck", 16, DuoTheme.PRIMARY_DARK));
        count.setIconTextGap(8);
        JButton clear = iconButton("X", t("ui.cancel"));
        // checkNone notifies the check listeners, including update below, so the bar hides itself
        // once nothing is ticked.
        clear.addActionListener(e -> table.checkNone());
        JButton delete = red(t("ui.delete"), "Trash2");
        // onDelete gets a copy of the keys in ticking order. The ticks stay set until the caller
        // clears or retains them.
        delete.addActionListener(e -> onDelete.accept(table.getChecked()));
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        right.add(clear);
        right.add(delete);
        bar.add(count, BorderLayout.CENTER);
        bar.add(right, BorderLayout.EAST);
        // Runs on every change of the ticked set: it rewrites the count, shows the bar only while
        // at least one row is ticked, and re-lays out the parent so the hidden bar gives back its
        // space.
        Runnable update = () -> {
            int n = table.getChecked().size();
            count.setText(MessageFormat.format(t("ui.sel.count"), n));
            bar.setVisible(n > 0);
            if (bar.getParent() != null) {
                bar.getParent().revalidate();
                bar.getParent().repaint();
            }
        };
        table.addCheckListener(update);
        // The first run sets the initial text and visibility, hiding the bar while nothing is
        // ticked.
        update.run();
        return bar;
    }

    /** A document listener that runs r on every change. */
    public static DocumentListener onChange(Runnable r) {
        // All three callbacks run r, so any insert, removal or attribute change counts as a
        // change.
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                r.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                r.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                r.run();
            }
        };
    }

    // ------------------------------------------------------------------
    // Buttons
    // ------------------------------------------------------------------

    private static JButton button(String text, String icon, Color bg, Color fg, Color iconColor) {
        // The shared builder behind every labelled button. A null background leaves the
        // look-and-feel's default button look.
        JButton b = new JButton(text);
        if (icon != null) {
            b.setIcon(DuoIcons.get(icon, 16, iconColor));
            b.setIconTextGap(7);
        }
        b.setFont(DuoTheme.font(Font.BOLD, 13.5f));
        b.setMargin(new Insets(8, 14, 8, 14));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (bg != null) {
            b.setBackground(bg);
            b.setForeground(fg);
            // The alpha byte is masked off and the colour written as #RRGGBB. The FlatLaf style
            // then gives the border and focused border the fill colour, so coloured buttons show
            // no contrasting outline.
            String hex = String.format("#%06X", bg.getRGB() & 0xFFFFFF);
            b.putClientProperty("FlatLaf.style", "borderColor: " + hex + "; focusedBorderColor: " + hex);
        } else {
            b.setForeground(fg);
        }
        return b;
    }

    /** The accent button. */
    public static JButton primary(String text, String icon) {
        return button(text, icon, DuoTheme.PRIMARY, Color.WHITE, Color.WHITE);
    }

    /** A plain white button. */
    public static JButton secondary(String text, String icon) {
        return button(text, icon, null, DuoTheme.TEXT, DuoTheme.ICON);
    }

    public static JButton green(String text, String icon) {
        return button(text, icon, GREEN, Color.WHITE, Color.WHITE);
    }

    public static JButton orange(String text, String icon) {
        return button(text, icon, ORANGE, Color.WHITE, Color.WHITE);
    }

    public static JButton red(String text, String icon) {
        return button(text, icon, DuoTheme.DANGER, Color.WHITE, Color.WHITE);
    }

    /** A square button showing only an icon, with a tooltip. */
    public static JButton iconButton(String icon, String tooltip) {
        // The 40 × 40 size matches the height of the search field and the page size box, so they
        // line up in a bar.
        JButton b = new JButton(DuoIcons.get(icon, 18, DuoTheme.ICON));
        b.setToolTipText(tooltip);
        b.setPreferredSize(new Dimension(40, 40));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    // ------------------------------------------------------------------
    // Dates
    // ------------------------------------------------------------------

    /**
     * Makes a date field click-to-choose: it cannot be typed in, a click opens the calendar,
     * and a pick writes the ISO date and fires the field's action.
     */
    public static void datePicker(JTextField field) {
        // The field keeps a white background while not editable, so it does not look disabled.
        field.setEditable(false);
        field.setBackground(Color.WHITE);
        field.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        dateClicks(field);
    }

    /** Opens the calendar on a click while the field stays typeable and clearable. */
    public static void datePickerOnClick(JTextField field) {
        // The field stays editable, so a typed date is still accepted; the click only offers the
        // calendar as well.
        dateClicks(field);
    }

    private static void dateClicks(JTextField field) {
        field.putClientProperty("JTextField.leadingIcon", DuoIcons.get("Calendar", 16, DuoTheme.MUTED));
        field.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only left clicks on an enabled field open the calendar.
                if (!field.isEnabled() || e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                LocalDate current;
                try {
                    // LocalDate.parse takes ISO yyyy-MM-dd text. Empty or any other text becomes
                    // null, and the calendar then opens on today.
                    current = LocalDate.parse(field.getText().trim());
                } catch (RuntimeException ex) {
                    current = null;
                }
                calendar(field, current, d -> {
                    // LocalDate.toString writes ISO yyyy-MM-dd, which is the same form the parse
                    // above reads back on the next click.
                    field.setText(d.toString());
                    // After what the page's own text listeners put off, so they see the pick first.
                    javax.swing.SwingUtilities.invokeLater(field::postActionEvent);
                });
            }
        });
    }

    /** A month calendar popping up under the anchor; a click on a day hands it to onPick. */
    public static void calendar(Component anchor, LocalDate current, Consumer<LocalDate> onPick) {
        // The highlighted day stays fixed while the popup is open; the arrows only change the
        // shown month.
        LocalDate chosen = current == null ? LocalDate.now() : current;
        JPopupMenu popup = new JPopupMenu();
        JPanel body = new JPanel(new BorderLayout(0, 8));
        body.setBackground(Color.WHITE);
        body.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // A one-element array lets the arrow listeners replace the shown month, since lambdas can
        // only capture effectively final locals.
        YearMonth[] month = {YearMonth.from(chosen)};
        JLabel title = new JLabel("", SwingConstants.CENTER);
        title.setFont(DuoTheme.font(Font.BOLD, 14));
        JPanel days = new JPanel(new GridLayout(0, 7, 2, 2));
        days.setOpaque(false);
        // The first weekday follows the default locale, for example Monday in many European
        // locales and Sunday in the United States.
        DayOfWeek first = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
        // "LLLL" is the stand-alone full month name, the form used when a month appears on its own
        // in a title.
        DateTimeFormatter monthName = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault());
        // Held in an array so the listeners created after it can call it to redraw.
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            // Each redraw starts from an empty grid: seven weekday headings, then blanks, then one
            // button per day.
            days.removeAll();
            title.setText(month[0].format(monthName));
            for (int i = 0; i < 7; i++) {
                JLabel l = new JLabel(first.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                        SwingConstants.CENTER);
                l.setFont(DuoTheme.font(Font.PLAIN, 12));
                l.setForeground(DuoTheme.MUTED);
                days.add(l);
            }
            LocalDate day = month[0].atDay(1);
            // The count of empty cells before day 1. If weeks start on Monday (1) and the month
            // starts on Thursday (4), (4 - 1 + 7) % 7 = 3. If weeks start on Sunday (7) and the
            // month starts on Monday (1), (1 - 7 + 7) % 7 = 1.
            int blank = (day.getDayOfWeek().getValue() - first.getValue() + 7) % 7;
            for (int i = 0; i < blank; i++) {
                days.add(new JLabel());
            }
            for (; day.getMonth() == month[0].getMonth(); day = day.plusDays(1)) {
                // A fresh final copy of the day is captured by each button's listener, because day
                // itself keeps changing.
                LocalDate d = day;
                JButton b = new JButton(String.valueOf(d.getDayOfMonth()));
                b.setMargin(new Insets(2, 2, 2, 2));
                b.setPreferredSize(new Dimension(36, 30));
                b.setFont(DuoTheme.font(d.equals(chosen) ? Font.BOLD : Font.PLAIN, 13));
                // The chosen day keeps FlatLaf's normal button so its fill shows; every other day
                // is borderless.
                b.putClientProperty("JButton.buttonType", d.equals(chosen) ? null : "borderless");
                if (d.equals(chosen)) {
                    b.setBackground(DuoTheme.PRIMARY);
                    b.setForeground(Color.WHITE);
                } else if (d.equals(LocalDate.now())) {
                    b.setForeground(DuoTheme.PRIMARY);
                }
                b.addActionListener(e -> {
                    // The popup closes before onPick runs, so whatever the callback opens is not
                    // covered by it.
                    popup.setVisible(false);
                    onPick.accept(d);
                });
                days.add(b);
            }
            days.revalidate();
            days.repaint();
            // A month can need five or six week rows, so the popup is re-packed after every
            // redraw.
            popup.pack();
        };
        JButton prev = iconButton("ChevronLeft", null);
        prev.putClientProperty("JButton.buttonType", "borderless");
        prev.addActionListener(e -> {
            month[0] = month[0].minusMonths(1);
            fill[0].run();
        });
        JButton next = iconButton("ChevronRight", null);
        next.putClientProperty("JButton.buttonType", "borderless");
        next.addActionListener(e -> {
            month[0] = month[0].plusMonths(1);
            fill[0].run();
        });
        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.add(prev, BorderLayout.WEST);
        head.add(title, BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        JButton today = secondary(t("ui.today"), null);
        today.addActionListener(e -> {
            popup.setVisible(false);
            onPick.accept(LocalDate.now());
        });
        JPanel foot = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        foot.setOpaque(false);
        foot.add(today);
        body.add(head, BorderLayout.NORTH);
        body.add(days, BorderLayout.CENTER);
        body.add(foot, BorderLayout.SOUTH);
        popup.add(body);
        fill[0].run();
        // The popup opens at the anchor's left edge, directly below it.
        popup.show(anchor, 0, anchor.getHeight());
    }

    // ------------------------------------------------------------------
    // Table cell values
    // ------------------------------------------------------------------

    /** What a table column holds and how it is drawn. */
    public enum Kind { TEXT, MUTED, NUMBER, MONEY, MONEY_BLUE, BADGE, PILL, TWO_LINES, CHIPS, BUTTON, CHECK, ACTIONS }

    /** A table column: its title, kind, preferred width, whether it sorts, and action icons. */
    public static final class Column {

        /**
         * Shown as the header. Null becomes empty, and the tick column's header never shows it.
         */
        final String title;
        final Kind kind;
        /**
         * The preferred pixel width. ACTIONS columns are widened to fit their icons.
         */
        final int width;
        final boolean sortable;
        /**
         * Icon names for an ACTIONS column, one 30-pixel slot each. An action click reports the
         * icon's index.
         */
        final String[] icons;

        public Column(String title, Kind kind, int width, boolean sortable, String... icons) {
            // Null title and null icons are replaced here, so later code never needs to check
            // them.
            this.title = title == null ? "" : title;
            this.kind = kind;
            this.width = width;
            this.sortable = sortable;
            this.icons = icons == null ? new String[0] : icons;
        }
    }

    /** A coloured rounded label in a cell; it sorts by its key when one is set. */
    public static final class Badge {

        public final String text;
        final Color fg;
        final Color bg;
        /**
         * NaN means no sort key. Badges compare by number only when both have a key; otherwise
         * they fall back to their text.
         */
        double sortKey = Double.NaN;

        public Badge(String text, Color foreground, Color background) {
            this.text = text == null ? "" : text;
            this.fg = foreground == null ? DuoTheme.TEXT : foreground;
            this.bg = background == null ? GREY_SOFT : background;
        }

        /** Sorts the badge by this number instead of its text; returns the same badge. */
        public Badge sortBy(double key) {
            // Returns the same badge so it can be built and keyed in one expression, such as new
            // Badge(...).sortBy(2).
            this.sortKey = key;
            return this;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** A bold line over a muted one, with an optional thumbnail on the left. */
    public static final class TwoLines {

        final String top;
        final String bottom;
        final Image thumb;

        public TwoLines(String top, String bottom) {
            this(top, bottom, null);
        }

        public TwoLines(String top, String bottom, Image thumb) {
            this.top = top == null ? "" : top;
            this.bottom = bottom == null ? "" : bottom;
            this.thumb = thumb;
        }

        @Override
        public String toString() {
            // Cell text and export use this joined form, while sorting compares only the top line.
            return bottom.isEmpty() ? top : top + " - " + bottom;
        }
    }

    // ------------------------------------------------------------------
    // Cards
    // ------------------------------------------------------------------

    /**
     * A white rounded panel with a pale outline. The outline is painted, not carried by the
     * border, so a caller may set its own padding.
     */
    public static class Card extends JPanel {

        /**
         * Package-visible so other builders here can recolour a card, as selectBar does.
         */
        Color fill = DuoTheme.CARD;
        Color line = DuoTheme.LINE;

        public Card(LayoutManager layout) {
            super(layout);
            setOpaque(false);
            // This is only padding, so a caller's setBorder changes the spacing without losing the
            // painted outline.
            setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Cards are not opaque, so super paints no background; the rounded shape below is the
            // only fill.
            super.paintComponent(g);
            // Painting goes to a copy of the Graphics, so the antialiasing hint does not carry
            // over to the children, and the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(fill);
            // Drawing at width - 1 and height - 1 keeps the outline's right and bottom edges
            // inside the component.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.setColor(line);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.dispose();
        }
    }

    /**
     * A KPI card: caption, big value and a note, with an optional icon tile on the left. Child 0
     * is the text panel whose child 0 is the caption; the EAST slot is left free.
     */
    public static final class Kpi extends Card {

        private final JLabel caption = new JLabel();
        /**
         * A single space keeps the value label at its full line height before any value is set, so
         * the card does not change height when the first value arrives.
         */
        private final JLabel value = new JLabel(" ");
        private final JLabel note = new JLabel();
        private String valueText = "";

        public Kpi(String caption, String icon, Color color, Color soft) {
            super(new BorderLayout(14, 0));
            // Strip skips invisible children, so a hidden note takes neither room nor gap.
            JPanel text = new JPanel(new Strip(true, 4));
            text.setOpaque(false);
            this.caption.setText(caption);
            this.caption.setFont(DuoTheme.font(Font.PLAIN, 13));
            this.caption.setForeground(DuoTheme.MUTED);
            value.setFont(DuoTheme.font(Font.BOLD, 24));
            value.setForeground(DuoTheme.TEXT);
            note.setFont(DuoTheme.font(Font.PLAIN, 12));
            note.setForeground(DuoTheme.MUTED);
            note.setVisible(false);
            text.add(this.caption);
            text.add(value);
            text.add(note);
            add(text, BorderLayout.CENTER);
            if (icon != null) {
                // Missing colours fall back to primary on soft blue.
                IconTile tile = new IconTile(icon, color == null ? DuoTheme.PRIMARY : color,
                        soft == null ? BLUE_SOFT : soft);
                tile.setPreferredSize(new Dimension(44, 44));
                JPanel holder = new JPanel(new BorderLayout());
                holder.setOpaque(false);
                // Placed NORTH in a holder, the tile keeps its 44 × 44 size at the top instead of
                // being stretched to the full height of the WEST slot.
                holder.add(tile, BorderLayout.NORTH);
                add(holder, BorderLayout.WEST);
            }
        }

        /** Shows a value and a note under it; an empty or null note is hidden. */
        public void set(String value, String note) {
            // valueText keeps the real text, which may be empty, apart from the label's
            // placeholder space.
            valueText = value == null ? "" : value;
            this.value.setText(valueText.isEmpty() ? " " : valueText);
            boolean hasNote = note != null && !note.isEmpty();
            this.note.setText(hasNote ? note : "");
            this.note.setVisible(hasNote);
            // Showing or hiding the note changes the card's height, so the layout is redone.
            revalidate();
            repaint();
        }

        /** The colour of the value text. */
        public void setColor(Color c) {
            value.setForeground(c == null ? DuoTheme.TEXT : c);
        }

        /** The value last shown by set. */
        public String getValueText() {
            return valueText;
        }
    }

    /** A rounded square in a soft colour with a line icon in the middle. */
    public static final class IconTile extends JComponent {

        private final String icon;
        private final Color fg;
        private final Color bg;

        public IconTile(String icon, Color fg, Color bg) {
            this.icon = icon;
            this.fg = fg == null ? DuoTheme.PRIMARY : fg;
            this.bg = bg == null ? BLUE_SOFT : bg;
            setPreferredSize(new Dimension(40, 40));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The tile is the largest centred square. Its icon is half that size, at least 12
            // pixels: a 44-pixel square gets a 22-pixel icon at an offset of 11.
            int s = Math.min(getWidth(), getHeight());
            int x = (getWidth() - s) / 2;
            int y = (getHeight() - s) / 2;
            g2.setColor(bg);
            g2.fillRoundRect(x, y, s, s, 12, 12);
            int is = Math.max(12, s / 2);
            DuoIcons.get(icon, is, fg).paintIcon(this, g2, x + (s - is) / 2, y + (s - is) / 2);
            g2.dispose();
        }
    }

    // ------------------------------------------------------------------
    // Switches
    // ------------------------------------------------------------------

    /** An on/off switch. setOn is silent; a click or toggle() flips it and tells the listeners. */
    public static final class Switch extends JComponent {

        private boolean on;
        private final List<Runnable> listeners = new ArrayList<>();

        public Switch(boolean on) {
            this.on = on;
            setPreferredSize(new Dimension(40, 22));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (isEnabled()) {
                        toggle();
                    }
                }
            });
        }

        public boolean isOn() {
            return on;
        }

        /**
         * Changes only the state and the drawing. Used to load a stored value without calling the
         * listeners.
         */
        public void setOn(boolean on) {
            this.on = on;
            repaint();
        }

        public void toggle() {
            setOn(!on);
            // The listeners run over a copy, so a listener may add another listener without a
            // ConcurrentModificationException.
            for (Runnable r : new ArrayList<>(listeners)) {
                r.run();
            }
        }

        public void onChange(Runnable r) {
            listeners.add(r);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Repainting shows the faded disabled look at once.
            super.setEnabled(enabled);
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (!isEnabled()) {
                // While disabled, the whole switch is painted at 45 percent opacity.
                g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.45f));
            }
            // The 40 × 22 track is centred in whatever size the component has.
            int x = (getWidth() - 40) / 2;
            int y = (getHeight() - 22) / 2;
            g2.setColor(on ? DuoTheme.PRIMARY : new Color(0xCBD5E1));
            g2.fillRoundRect(x, y, 40, 22, 22, 22);
            g2.setColor(Color.WHITE);
            // The 18-pixel knob sits 2 pixels in from either end: at x + 2 when off, and at x + 20
            // when on, ending at 38 of the 40 pixels.
            g2.fillOval(on ? x + 20 : x + 2, y + 2, 18, 18);
            g2.dispose();
        }
    }

    /** A tile with a title, a help line and a switch; a click anywhere on it flips the switch. */
    public static final class ToggleTile extends JPanel {

        /**
         * Public so callers can read the state, set it silently or add listeners.
         */
        public final Switch toggle;
        private final JPanel below = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        private final JLabel sub = new JLabel();
        private final String help;

        public ToggleTile(String title, String help, boolean on) {
            super(new BorderLayout(12, 8));
            toggle = new Switch(on);
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 12));
            JLabel head = new JLabel(title);
            head.setFont(DuoTheme.font(Font.BOLD, 13.5f));
            head.setForeground(DuoTheme.TEXT);
            JPanel text = new JPanel(new Strip(true, 3));
            text.setOpaque(false);
            text.add(head);
            // The help goes into an HTML label, so its markup characters are escaped. Empty help
            // is treated as none, and no help label is added.
            this.help = help == null || help.isEmpty() ? null : escape(help);
            if (this.help != null) {
                // Wraps at 250 before the first layout, so the tile has a sensible preferred
                // height from the start.
                wrapHelp(250);
                sub.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
                sub.setForeground(DuoTheme.MUTED);
                text.add(sub);
            }
            JPanel side = new JPanel(new BorderLayout());
            side.setOpaque(false);
            side.add(toggle, BorderLayout.NORTH);
            below.setOpaque(false);
            // The area below stays hidden, taking no room, until addBelow puts something in it.
            below.setVisible(false);
            add(text, BorderLayout.CENTER);
            add(side, BorderLayout.EAST);
            add(below, BorderLayout.SOUTH);
            // AWT gives a mouse event to the deepest component that listens for it, so clicks on
            // the switch are handled only by the switch and never flip it twice.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (toggle.isEnabled()) {
                        toggle.toggle();
                    }
                }
            });
        }

        /** The help wraps at the width the switch leaves it, 250 pixels at most. */
        @Override
        public void doLayout() {
            if (help != null) {
                Insets in = getInsets();
                // The width left for the help is the inner width minus the 12-pixel gap minus the
                // switch column. A tile 300 wide with insets of 14 and 12 and a 40-pixel switch
                // leaves 300 - 26 - 12 - 40 = 222.
                wrapHelp(Math.min(250, getWidth() - in.left - in.right - 12 - toggle.getParent().getPreferredSize().width));
            }
            // The help text is rewrapped before the children are placed, so the layout uses the
            // new text.
            super.doLayout();
        }

        private void wrapHelp(int width) {
            // Swing's HTML takes a pt as one screen pixel (and a px as 1.3 of them).
            sub.setText("<html><div style='width:" + Math.max(width, 60) + "pt'>" + help + "</div></html>");
        }

        /** Puts an input under the title, such as a rate that belongs to the switch. */
        public void addBelow(JComponent c) {
            // FlowLayout keeps each added input at its own preferred size, lined up from the left.
            below.add(c);
            below.setVisible(true);
            revalidate();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Filled with the page colour and a pale outline, so the tile stands out from the
            // white card around it.
            g2.setColor(DuoTheme.PAGE);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.setColor(new Color(0xE8EDF3));
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.dispose();
        }
    }

    private static String escape(String s) {
        // The ampersand must be replaced first; otherwise the ampersands inserted by the later
        // replacements would be escaped again. "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------
    // Dialog
    // ------------------------------------------------------------------

    /**
     * A modal dialog around a body, with buttons at the bottom. open() blocks until the dialog
     * closes and tells whether the main action finished it.
     */
    public static final class Dialog extends JDialog {

        private final int width;
        private final JPanel extras = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        /**
         * Set only by the buttons and read by open() after the modal wait ends.
         */
        private boolean done;

        public Dialog(Component parent, String title, JComponent body, int width) {
            // The owner is the parent itself when it is a window, the window holding it otherwise,
            // or none. Application modality blocks other windows and makes setVisible(true) wait
            // until the dialog is disposed.
            super(parent instanceof Window ? (Window) parent
                    : parent == null ? null : javax.swing.SwingUtilities.getWindowAncestor(parent),
                    title, ModalityType.APPLICATION_MODAL);
            this.width = width;
            // Closing from the title bar disposes the dialog without setting done, so open()
            // returns false.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            JPanel content = new JPanel(new BorderLayout());
            content.setBackground(Color.WHITE);
            JPanel middle = new JPanel(new BorderLayout());
            middle.setOpaque(false);
            middle.setBorder(BorderFactory.createEmptyBorder(20, 24, 12, 24));
            middle.add(body, BorderLayout.CENTER);
            JPanel foot = new JPanel(new BorderLayout());
            foot.setOpaque(false);
            foot.setBorder(BorderFactory.createEmptyBorder(10, 24, 18, 24));
            extras.setOpaque(false);
            buttons.setOpaque(false);
            foot.add(extras, BorderLayout.WEST);
            foot.add(buttons, BorderLayout.EAST);
            content.add(middle, BorderLayout.CENTER);
            content.add(foot, BorderLayout.SOUTH);
            setContentPane(content);
            // Escape closes the dialog like Cancel.
            getRootPane().registerKeyboardAction(e -> dispose(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        /** A button that closes the dialog; open() then returns false. */
        public void addCancel(String text) {
            JButton b = secondary(text, null);
            b.addActionListener(e -> {
                // Set explicitly so the result is false even if the main action had already ended
                // an earlier showing.
                done = false;
                dispose();
            });
            buttons.add(b);
        }

        /**
         * The main button. When the action returns true the dialog closes and open() returns
         * true; false keeps it open.
         */
        public JButton addMain(String text, BooleanSupplier action) {
            JButton b = primary(text, null);
            b.addActionListener(e -> {
                // An action returning false, for example after a failed check, leaves the dialog
                // open for another try.
                if (action.getAsBoolean()) {
                    done = true;
                    dispose();
                }
            });
            buttons.add(b);
            // Enter anywhere in the dialog presses this button. If addMain is called twice, the
            // later button is the default.
            getRootPane().setDefaultButton(b);
            return b;
        }

        /** An extra button on the left that runs its action and leaves the dialog open. */
        public void addExtra(String text, String icon, Runnable action) {
            JButton b = secondary(text, icon);
            // The action runs in place; the dialog stays open and done is unchanged.
            b.addActionListener(e -> action.run());
            extras.add(b);
        }

        /** Shows the dialog and waits; true when the main action closed it. */
        public boolean open() {
            // Resetting done lets the same dialog be opened again with a fresh result.
            done = false;
            // pack gives the natural size first, so validate has a realized window to lay out at
            // the fixed width.
            pack();
            Rectangle screen = getGraphicsConfiguration().getBounds();
            Insets si = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
            // The work area height less a 40-pixel margin. A 1080-pixel screen with a 40-pixel
            // taskbar caps the dialog at 1000.
            int maxHeight = screen.height - si.top - si.bottom - 40;
            // The width is fixed; the height follows the content at that width.
            setSize(width, getHeight());
            // Laying out at the fixed width lets wrapping content report the height it needs at
            // that width.
            validate();
            int h = getPreferredSize().height;
            setSize(width, Math.min(h, maxHeight));
            // With no owner, the dialog is centred on the screen.
            setLocationRelativeTo(getOwner());
            // Modal, so this call returns only after a button, Escape or the title bar has
            // disposed the dialog.
            setVisible(true);
            return done;
        }
    }

    // ------------------------------------------------------------------
    // Table
    // ------------------------------------------------------------------

    /**
     * A paged, sortable table of rows with one key per row. The model holds every row given to
     * setRows; sorting and paging happen in the view. Ticks are kept by key across setRows.
     */
    public static final class Table extends Card {

        /**
         * The tick box is 18 pixels square, in rows and in the header alike.
         */
        private static final int CHECK_SIZE = 18;
        /**
         * Each action icon gets a 30-pixel slot. Painting and hit testing both use it, so the two
         * stay in step.
         */
        private static final int ACTION_SLOT = 30;

        private final String countText;
        private final Column[] columns;
        private final List<Object[]> rows = new ArrayList<>();
        /**
         * Parallel to rows: the key at index i belongs to the row at index i. Ticks and callbacks
         * use keys, never row positions.
         */
        private final List<Object> keys = new ArrayList<>();
        /**
         * Insertion order keeps ticks in the order they were made, and ticking a key twice has no
         * effect.
         */
        private final Set<Object> checked = new LinkedHashSet<>();
        private final List<Runnable> checkListeners = new ArrayList<>();
        private BiConsumer<Object, Integer> onAction;
        private BiConsumer<Object, Integer> onButton;
        private int pageSize = 25;
        /**
         * A zero-based page number that rebuild always clamps into range.
         */
        private int page;

        private final Model model = new Model();
        private final Pager pager = new Pager();
        private final JTable table;
        private final JScrollPane scroll;
        private final JPanel center = new JPanel(new CardLayout());
        private final JLabel count = new JLabel();
        private final JLabel pageText = new JLabel();
        private final JButton prev = iconButton("ChevronLeft", null);
        private final JButton next = iconButton("ChevronRight", null);
        private final JPanel pageBox = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));

        public Table(String countText, String emptyIcon, String emptyText, Column... columns) {
            super(new BorderLayout());
            // A null count text becomes a blank string, which shown() treats as no count label.
            this.countText = countText == null ? " " : countText;
            // The array index of a column is its model column index, used by the renderer, the
            // sorter and hit testing.
            this.columns = columns;
            setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

            table = new JTable(model) {
                @Override
                public boolean getScrollableTracksViewportWidth() {
                    // Scrolls sideways only when the columns cannot fit.
                    return getParent() == null || getPreferredSize().width <= getParent().getWidth();
                }
            };
            // Widening or narrowing one column takes the width from the columns after it.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            // Pager replaces JTable's default sorter, so header clicks reach toggleSortOrder and
            // every view row index is a row on the current page.
            table.setRowSorter(pager);
            table.setFillsViewportHeight(true);
            table.getTableHeader().setReorderingAllowed(false);
            table.setShowVerticalLines(false);
            // Rows are 50 pixels high when any column shows two lines, otherwise 40.
            table.setRowHeight(hasKind(Kind.TWO_LINES) ? 50 : 40);
            Cell cell = new Cell();
            // AbstractTableModel reports Object as every column's class, so this one renderer
            // draws every cell.
            table.setDefaultRenderer(Object.class, cell);
            // The header renderer depends on the look and feel, so it is left-aligned only when it
            // is a JLabel.
            if (table.getTableHeader().getDefaultRenderer() instanceof JLabel) {
                ((JLabel) table.getTableHeader().getDefaultRenderer())
                        .setHorizontalAlignment(SwingConstants.LEADING);
            }
            int total = 0;
            for (int i = 0; i < columns.length; i++) {
                TableColumn tc = table.getColumnModel().getColumn(i);
                Column c = columns[i];
                // An ACTIONS column is at least wide enough for its icons: three icons need 3 × 30
                // + 16 = 106.
                int w = c.kind == Kind.ACTIONS ? Math.max(c.width, c.icons.length * ACTION_SLOT + 16) : c.width;
                tc.setPreferredWidth(w);
                if (c.kind == Kind.CHECK || c.kind == Kind.ACTIONS) {
                    tc.setMinWidth(w);
                    // The tick column has a fixed width. An ACTIONS column may grow to twice its
                    // width but never shrink.
                    tc.setMaxWidth(c.kind == Kind.CHECK ? w : w * 2);
                }
                if (c.kind == Kind.CHECK) {
                    Cell head = new Cell();
                    tc.setHeaderRenderer((t, v, s, f, r, col) -> {
                        // set() resets the background to white, so the page colour is applied
                        // after it.
                        head.set(Kind.CHECK, null, false, allShownChecked());
                        head.background = DuoTheme.PAGE;
                        return head;
                    });
                }
                total += w;
            }
            // Starts at three rows high; shown() later sets the height to the rows on the current
            // page.
            table.setPreferredScrollableViewportSize(new Dimension(total, 3 * table.getRowHeight()));

            MouseAdapter mouse = new MouseAdapter() {
                // Pressing scrolls the clicked cell into view, so the table may have moved
                // under the pointer by the time of the click: the click acts on the pressed cell.
                private int[] pressed;

                @Override
                public void mousePressed(MouseEvent e) {
                    // Only left presses record a target. Any other press clears it, so a later
                    // left click without a left press does nothing.
                    pressed = e.getButton() == MouseEvent.BUTTON1 ? target(e) : null;
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // A tick toggles on every click, while actions and buttons fire only on
                        // the first click, so a double click runs them once.
                        click(pressed, e.getClickCount());
                    }
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    // The hand cursor appears only over clickable spots, using the same hit test
                    // as clicks.
                    table.setCursor(Cursor.getPredefinedCursor(
                            target(e) != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                }
            };
            table.addMouseListener(mouse);
            table.addMouseMotionListener(mouse);
            table.getTableHeader().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int col = table.columnAtPoint(e.getPoint());
                    // Clicking the tick column's header unticks the current page when all of it is
                    // ticked, and ticks the whole page otherwise. Clicks on other headers are left
                    // to JTable's sorting.
                    if (col >= 0 && columns[table.convertColumnIndexToModel(col)].kind == Kind.CHECK) {
                        checkShown(!allShownChecked());
                    }
                }
            });

            scroll = new JScrollPane(table);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.getViewport().setBackground(Color.WHITE);
            scroll.setOpaque(false);

            JLabel empty = new JLabel(emptyText, DuoIcons.get(emptyIcon == null ? "Inbox" : emptyIcon, 40,
                    new Color(0x94A3B8)), SwingConstants.CENTER);
            empty.setVerticalTextPosition(SwingConstants.BOTTOM);
            empty.setHorizontalTextPosition(SwingConstants.CENTER);
            empty.setIconTextGap(12);
            empty.setFont(DuoTheme.font(Font.PLAIN, 14));
            empty.setForeground(DuoTheme.MUTED);
            empty.setBorder(BorderFactory.createEmptyBorder(40, 10, 40, 10));
            center.setOpaque(false);
            // shown() switches between the "rows" and "empty" cards by these names.
            center.add(scroll, "rows");
            center.add(empty, "empty");

            count.setFont(DuoTheme.font(Font.PLAIN, 13));
            count.setForeground(DuoTheme.MUTED);
            pageText.setFont(DuoTheme.font(Font.PLAIN, 13));
            pageText.setForeground(DuoTheme.MUTED);
            // Paging by one in either direction; rebuild clamps the page into range.
            prev.addActionListener(e -> turn(-1));
            next.addActionListener(e -> turn(1));
            pageBox.setOpaque(false);
            pageBox.add(pageText);
            pageBox.add(prev);
            pageBox.add(next);
            JPanel foot = new JPanel(new BorderLayout());
            foot.setOpaque(false);
            foot.setBorder(BorderFactory.createEmptyBorder(6, 8, 2, 4));
            foot.add(count, BorderLayout.WEST);
            foot.add(pageBox, BorderLayout.EAST);

            add(center, BorderLayout.CENTER);
            add(foot, BorderLayout.SOUTH);
            // Builds the footer and the empty state once, before any rows arrive.
            pager.rebuild();
        }

        private boolean hasKind(Kind kind) {
            for (Column c : columns) {
                if (c.kind == kind) {
                    return true;
                }
            }
            return false;
        }

        /** Shows these rows; keys is parallel to rows, one key per row. */
        public void setRows(List<Object[]> rows, List<?> keys) {
            this.rows.clear();
            this.keys.clear();
            this.rows.addAll(rows);
            for (int i = 0; i < rows.size(); i++) {
                // Missing keys fall back to the row index: three rows with null keys get 0, 1 and
                // 2. Ticks on keys missing from the new rows stay in the set until retainChecked
                // drops them.
                this.keys.add(keys != null && i < keys.size() ? keys.get(i) : i);
            }
            // JTable passes the change on to the sorter as allRowsChanged, which rebuilds the
            // order. The current page is kept and clamped, not reset.
            model.fireTableDataChanged();
        }

        /** Rows shown per page. */
        public void setPageSize(int n) {
            // Values below 1 become 1, and the table returns to the first page.
            pageSize = Math.max(1, n);
            page = 0;
            pager.rebuild();
        }

        /** Runs with (row key, icon index) when an action icon is clicked. */
        public void onAction(BiConsumer<Object, Integer> a) {
            onAction = a;
        }

        /** Runs with (row key, column index) when a button cell is clicked. */
        public void onButton(BiConsumer<Object, Integer> a) {
            onButton = a;
        }

        /** Runs whenever the ticked set changes. */
        public void onCheck(Runnable r) {
            checkListeners.add(r);
        }

        /** Runs whenever the ticked set changes. */
        public void addCheckListener(Runnable r) {
            checkListeners.add(r);
        }

        /** The keys of the ticked rows, in the order they were ticked. */
        public List<Object> getChecked() {
            // A copy, so callers can keep or change the list without touching the ticks.
            return new ArrayList<>(checked);
        }

        /** Ticks every row given to the last setRows. */
        public void checkAll() {
            // addAll is true only when at least one key was new, so listeners are told only about
            // a real change. All pages are ticked, not just the shown one.
            if (checked.addAll(keys)) {
                checksChanged();
            }
        }

        public void checkNone() {
            if (!checked.isEmpty()) {
                checked.clear();
                checksChanged();
            }
        }

        /** Drops the ticks on keys that are not in the given collection. */
        public void retainChecked(Collection<?> keep) {
            // A HashSet copy gives fast lookups while the ticked set is filtered.
            if (checked.retainAll(new HashSet<>(keep))) {
                checksChanged();
            }
        }

        public JTable getTable() {
            return table;
        }

        /**
         * Every row (not only the shown page) in the shown order, without the tick and action
         * columns: formatted texts, and raw values that keep numbers as Double.
         */
        public DuoExport.Data exportData(String fileBase, String title, String subtitle) {
            // Tick and action columns carry no data, so export skips them.
            List<Integer> cols = new ArrayList<>();
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].kind != Kind.CHECK && columns[i].kind != Kind.ACTIONS) {
                    cols.add(i);
                }
            }
            String[] head = new String[cols.size()];
            for (int i = 0; i < head.length; i++) {
                head[i] = columns[cols.get(i)].title;
            }
            List<String[]> text = new ArrayList<>();
            List<Object[]> raw = new ArrayList<>();
            // pager.order holds every row in sorted order, so the export matches the screen's sort
            // across all pages.
            for (int m : pager.order) {
                Object[] r = rows.get(m);
                String[] line = new String[head.length];
                Object[] values = new Object[head.length];
                for (int i = 0; i < head.length; i++) {
                    int c = cols.get(i);
                    // A row shorter than the columns exports empty text for the missing cells.
                    Object v = c < r.length ? r[c] : null;
                    line[i] = text(columns[c].kind, v);
                    // Numbers become Double, so 3 becomes 3.0. Every other value, a Badge for
                    // example, exports as its shown text.
                    values[i] = v instanceof Number ? (Object) ((Number) v).doubleValue() : line[i];
                }
                text.add(line);
                raw.add(values);
            }
            return new DuoExport.Data(fileBase, title, subtitle, head, text, raw);
        }

        private void checksChanged() {
            // Repaints the row boxes and the header box, then tells the listeners, working over a
            // copy so a listener may add another.
            table.repaint();
            table.getTableHeader().repaint();
            for (Runnable r : new ArrayList<>(checkListeners)) {
                r.run();
            }
        }

        private boolean allShownChecked() {
            // An empty page counts as not all ticked, so the header box is drawn empty.
            if (pager.viewToModel.length == 0) {
                return false;
            }
            for (int m : pager.viewToModel) {
                if (!checked.contains(keys.get(m))) {
                    return false;
                }
            }
            return true;
        }

        private void checkShown(boolean on) {
            // Only the rows on the current page change; ticks on other pages are left as they are.
            for (int m : pager.viewToModel) {
                if (on) {
                    checked.add(keys.get(m));
                } else {
                    checked.remove(keys.get(m));
                }
            }
            checksChanged();
        }

        private void turn(int by) {
            // The arrows are disabled at either end, and rebuild clamps the page anyway.
            page += by;
            pager.rebuild();
        }

        /** The model row and column under the pointer when it is on something clickable. */
        private int[] target(MouseEvent e) {
            // Returns the model row, the model column, and the icon index (or -1). Returns null
            // when the pointer is not on anything clickable.
            int vr = table.rowAtPoint(e.getPoint());
            int vc = table.columnAtPoint(e.getPoint());
            if (vr < 0 || vc < 0) {
                return null;
            }
            int m = table.convertRowIndexToModel(vr);
            int c = table.convertColumnIndexToModel(vc);
            Kind kind = columns[c].kind;
            Rectangle cellBox = table.getCellRect(vr, vc, false);
            int x = e.getX() - cellBox.x;
            if (kind == Kind.CHECK) {
                return new int[]{m, c, -1};
            }
            if (kind == Kind.ACTIONS) {
                // x is measured from the cell's left edge. At x = 50 the slot is (50 - 12) / 30 =
                // 1, the second icon. Integer division rounds toward zero, so x = 5 would also
                // give slot 0, which the x >= PAD check rules out.
                int i = (x - Cell.PAD) / ACTION_SLOT;
                return x >= Cell.PAD && i < columns[c].icons.length ? new int[]{m, c, i} : null;
            }
            // A button cell is clickable only when its row has a non-null value in that column.
            if (kind == Kind.BUTTON && rows.get(m).length > c && rows.get(m)[c] != null) {
                return new int[]{m, c, -1};
            }
            return null;
        }

        private void click(int[] hit, int clickCount) {
            if (hit == null) {
                return;
            }
            Object key = keys.get(hit[0]);
            Kind kind = columns[hit[1]].kind;
            if (kind == Kind.CHECK) {
                // remove returns false when the key was not ticked, and the key is then added, so
                // each click flips the tick.
                if (!checked.remove(key)) {
                    checked.add(key);
                }
                checksChanged();
            } else if (clickCount == 1 && kind == Kind.ACTIONS && onAction != null) {
                onAction.accept(key, hit[2]);
            } else if (clickCount == 1 && kind == Kind.BUTTON && onButton != null) {
                onButton.accept(key, hit[1]);
            }
        }

        /** The text of a cell as shown and exported. */
        static String text(Kind kind, Object v) {
            // Null shows as empty, and list items are joined with ", ". Numbers use the money
            // format in money columns and number() elsewhere, so 1234.5 in a NUMBER column shows
            // "1,234.5".
            if (v == null) {
                return "";
            }
            if (v instanceof Badge) {
                return ((Badge) v).text;
            }
            if (v instanceof List) {
                List<String> parts = new ArrayList<>();
                for (Object o : (List<?>) v) {
                    parts.add(String.valueOf(o));
                }
                return String.join(", ", parts);
            }
            if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                return kind == Kind.MONEY || kind == Kind.MONEY_BLUE ? money(d) : number(d);
            }
            return String.valueOf(v);
        }

        private int compare(Kind kind, Object a, Object b) {
            if (kind == Kind.NUMBER || kind == Kind.MONEY || kind == Kind.MONEY_BLUE) {
                // Non-numbers in numeric columns count as negative infinity, so they come first
                // when sorting up and last when sorting down.
                return Double.compare(a instanceof Number ? ((Number) a).doubleValue() : Double.NEGATIVE_INFINITY,
                        b instanceof Number ? ((Number) b).doubleValue() : Double.NEGATIVE_INFINITY);
            }
            if (a instanceof Badge && b instanceof Badge
                    && !Double.isNaN(((Badge) a).sortKey) && !Double.isNaN(((Badge) b).sortKey)) {
                return Double.compare(((Badge) a).sortKey, ((Badge) b).sortKey);
            }
            // TwoLines sort by the top line only. Text is compared with the default locale's
            // collator, so case and accents follow language rules rather than character codes.
            String sa = a instanceof TwoLines ? ((TwoLines) a).top : text(kind, a);
            String sb = b instanceof TwoLines ? ((TwoLines) b).top : text(kind, b);
            return COLLATOR.compare(sa, sb);
        }

        private static final Collator COLLATOR = Collator.getInstance();

        private final class Model extends AbstractTableModel {

            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return columns.length;
            }

            @Override
            public String getColumnName(int c) {
                // The tick column's header is drawn by its own renderer as a box, so it has no
                // name.
                return columns[c].kind == Kind.CHECK ? "" : columns[c].title;
            }

            @Override
            public Object getValueAt(int r, int c) {
                Object[] row = rows.get(r);
                // A row shorter than the columns reads as null in the missing cells.
                return c < row.length ? row[c] : null;
            }
        }

        /** Sorts every model row, then shows one page of them. */
        private final class Pager extends RowSorter<TableModel> {

            /**
             * Only the first sort key is used; the sort is on one column at a time.
             */
            private List<SortKey> sortKeys = Collections.emptyList();
            /**
             * order covers every model row in sorted order; viewToModel is the slice for the
             * current page.
             */
            int[] order = new int[0];
            int[] viewToModel = new int[0];
            /**
             * Rows off the current page map to -1.
             */
            private int[] modelToView = new int[0];

            @Override
            public TableModel getModel() {
                return model;
            }

            @Override
            public void toggleSortOrder(int column) {
                if (column < 0 || column >= columns.length || !columns[column].sortable) {
                    return;
                }
                // Clicking the column already sorted ascending sorts it descending; anything else
                // sorts ascending. There is no unsorted state to return to.
                SortOrder order = !sortKeys.isEmpty() && sortKeys.get(0).getColumn() == column
                        && sortKeys.get(0).getSortOrder() == SortOrder.ASCENDING
                        ? SortOrder.DESCENDING : SortOrder.ASCENDING;
                setSortKeys(List.of(new SortKey(column, order)));
            }

            @Override
            public void setSortKeys(List<? extends SortKey> keys) {
                sortKeys = keys == null ? Collections.emptyList() : new ArrayList<>(keys);
                // A new sort goes back to the first page.
                page = 0;
                fireSortOrderChanged();
                rebuild();
            }

            @Override
            public List<? extends SortKey> getSortKeys() {
                return sortKeys;
            }

            @Override
            public int convertRowIndexToModel(int index) {
                return viewToModel[index];
            }

            @Override
            public int convertRowIndexToView(int index) {
                // -1 tells JTable the model row is not shown, for example when it maps a
                // selection.
                return index < 0 || index >= modelToView.length ? -1 : modelToView[index];
            }

            @Override
            public int getViewRowCount() {
                return viewToModel.length;
            }

            @Override
            public int getModelRowCount() {
                return rows.size();
            }

            @Override
            public void modelStructureChanged() {
                // Every kind of model change re-sorts all rows from scratch rather than patching
                // the order.
                rebuild();
            }

            @Override
            public void allRowsChanged() {
                rebuild();
            }

            @Override
            public void rowsInserted(int firstRow, int endRow) {
                rebuild();
            }

            @Override
            public void rowsDeleted(int firstRow, int endRow) {
                rebuild();
            }

            @Override
            public void rowsUpdated(int firstRow, int endRow) {
                rebuild();
            }

            @Override
            public void rowsUpdated(int firstRow, int endRow, int column) {
                rebuild();
            }

            void rebuild() {
                // The old page mapping is passed with the change event, so JTable can carry its
                // selection across.
                int[] old = viewToModel;
                int n = rows.size();
                Integer[] all = new Integer[n];
                for (int i = 0; i < n; i++) {
                    all[i] = i;
                }
                if (!sortKeys.isEmpty()) {
                    int c = sortKeys.get(0).getColumn();
                    boolean down = sortKeys.get(0).getSortOrder() == SortOrder.DESCENDING;
                    Kind kind = columns[c].kind;
                    // Arrays.sort on objects is stable, and descending only negates the
                    // comparison, so rows with equal values keep their model order either way.
                    Arrays.sort(all, (a, b) -> {
                        int r = compare(kind, model.getValueAt(a, c), model.getValueAt(b, c));
                        return down ? -r : r;
                    });
                }
                order = new int[n];
                for (int i = 0; i < n; i++) {
                    order[i] = all[i];
                }
                // The page count rounds up and is at least 1. 53 rows at 25 per page give 3 pages,
                // and the last shows rows 50 up to 53.
                int pages = Math.max(1, (n + pageSize - 1) / pageSize);
                page = Math.max(0, Math.min(page, pages - 1));
                int from = page * pageSize;
                int to = Math.min(n, from + pageSize);
                // The slice for the current page; on an empty table both ends are 0 and the slice
                // is empty.
                viewToModel = Arrays.copyOfRange(order, from, Math.max(from, to));
                modelToView = new int[n];
                Arrays.fill(modelToView, -1);
                for (int i = 0; i < viewToModel.length; i++) {
                    modelToView[viewToModel[i]] = i;
                }
                fireRowSorterChanged(old);
                // The footer and height are updated after JTable has learnt the new mapping.
                shown(n, from, to, pages);
            }
        }

        /** Updates the count, the pager, the empty state and the wanted height. */
        private void shown(int n, int from, int to, int pages) {
            // The count text is a MessageFormat pattern whose {0} is the total of all rows, not
            // just those on the page.
            count.setText(countText.isBlank() ? "" : MessageFormat.format(countText, n));
            // The second page of 53 rows at 25 per page reads "26–50 / 53".
            pageText.setText(n == 0 ? "" : (from + 1) + "–" + to + " / " + n);
            // The arrows are hidden when everything fits on one page.
            pageBox.setVisible(pages > 1);
            prev.setEnabled(page > 0);
            next.setEnabled(page < pages - 1);
            ((CardLayout) center.getLayout()).show(center, n == 0 ? "empty" : "rows");
            Dimension d = table.getPreferredScrollableViewportSize();
            // The viewport asks for exactly the rows on the page, at least one: three rows 40 high
            // ask for 120, so short pages give a short card.
            table.setPreferredScrollableViewportSize(new Dimension(d.width,
                    Math.max(1, to - from) * table.getRowHeight()));
            table.getTableHeader().repaint();
            revalidate();
            repaint();
        }

        /** Draws every kind of cell. */
        private final class Cell extends JComponent implements TableCellRenderer {

            /**
             * Left and right cell padding. Hit testing for action icons measures from the same
             * offset.
             */
            static final int PAD = 12;
            private Kind kind = Kind.TEXT;
            private Object value;
            private boolean selected;
            private boolean ticked;
            /**
             * Package-visible so the header renderer can set its own colour after set().
             */
            Color background = Color.WHITE;
            private Column column;

            void set(Kind kind, Object value, boolean selected, boolean ticked) {
                this.kind = kind;
                this.value = value;
                this.selected = selected;
                this.ticked = ticked;
                // Selected rows get the soft primary colour, and all other cells white.
                this.background = selected ? DuoTheme.PRIMARY_SOFT : Color.WHITE;
            }

            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean isSelected,
                                                           boolean hasFocus, int row, int col) {
                int c = t.convertColumnIndexToModel(col);
                column = columns[c];
                int m = t.convertRowIndexToModel(row);
                set(column.kind, v, isSelected, checked.contains(keys.get(m)));
                return this;
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Applies the desktop's text antialiasing settings, when the toolkit provides
                // them, so cell text matches the rest of the screen.
                Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
                if (hints instanceof Map) {
                    g2.addRenderingHints((Map<?, ?>) hints);
                }
                g2.setColor(background);
                g2.fillRect(0, 0, getWidth(), getHeight());
                // The width left for content once the padding on both sides is taken away.
                int w = getWidth() - PAD * 2;
                int h = getHeight();
                switch (kind) {
                    case CHECK:
                        box(g2, PAD + 3, (h - CHECK_SIZE) / 2);
                        break;
                    case ACTIONS:
                        if (column != null) {
                            for (int i = 0; i < column.icons.length; i++) {
                                String icon = column.icons[i];
                                // Icons whose names start with "Trash" are drawn in the danger
                                // colour, others in the normal icon colour.
                                Color color = icon.startsWith("Trash") ? DuoTheme.DANGER : DuoTheme.ICON;
                                DuoIcons.get(icon, 18, color).paintIcon(this, g2,
                                        PAD + i * ACTION_SLOT + 6, (h - 18) / 2);
                            }
                        }
                        break;
                    case BADGE:
                    // Button cells draw exactly like badges. A value that is not a Badge is drawn
                    // as plain text.
                    case BUTTON:
                        if (value instanceof Badge) {
                            Badge b = (Badge) value;
                            pill(g2, b.text, b.fg, b.bg, PAD, h, w, DuoTheme.font(Font.BOLD, 12.5f), 24);
                        } else {
                            line(g2, text(kind, value), DuoTheme.TEXT, Font.PLAIN, w, h / 2);
                        }
                        break;
                    case PILL:
                        // Null or empty values leave the cell blank, with no empty pill.
                        if (value != null && !String.valueOf(value).isEmpty()) {
                            pill(g2, String.valueOf(value), DuoTheme.TEXT, GREY_SOFT, PAD, h, w,
                                    DuoTheme.font(Font.PLAIN, 12.5f), 24);
                        }
                        break;
                    case CHIPS:
                        int x = PAD;
                        if (value instanceof List) {
                            for (Object o : (List<?>) value) {
                                Badge b = o instanceof Badge ? (Badge) o
                                        : new Badge(String.valueOf(o), DuoTheme.TEXT, GREY_SOFT);
                                // Each chip gets the room left up to the right padding. Items that
                                // are not Badges become grey chips.
                                int used = pill(g2, b.text, b.fg, b.bg, x, h, PAD + w - x,
                                        DuoTheme.font(Font.BOLD, 11.5f), 20);
                                // When a chip no longer fits, the rest of the list is not drawn.
                                if (used <= 0) {
                                    break;
                                }
                                x += used + 4;
                            }
                        }
                        break;
                    case TWO_LINES:
                        twoLines(g2, w, h);
                        break;
                    default:
                        Color color = kind == Kind.MUTED ? DuoTheme.MUTED
                                : kind == Kind.MONEY_BLUE ? DuoTheme.PRIMARY : DuoTheme.TEXT;
                        line(g2, text(kind, value), color, kind == Kind.MONEY_BLUE ? Font.BOLD : Font.PLAIN,
                                w, h / 2);
                        break;
                }
                g2.dispose();
            }

            private void line(Graphics2D g2, String s, Color color, int style, int w, int middle) {
                g2.setFont(DuoTheme.font(style, 13.5f));
                FontMetrics fm = g2.getFontMetrics();
                g2.setColor(color);
                // Adding half of ascent minus descent to the middle puts the baseline where the
                // text looks vertically centred.
                g2.drawString(fit(s, fm, w), PAD, middle + (fm.getAscent() - fm.getDescent()) / 2);
            }

            private void twoLines(Graphics2D g2, int w, int h) {
                if (!(value instanceof TwoLines)) {
                    line(g2, text(kind, value), DuoTheme.TEXT, Font.BOLD, w, h / 2);
                    return;
                }
                TwoLines v = (TwoLines) value;
                int x = PAD;
                if (v.thumb != null) {
                    // Thumbnails are at most 34 pixels and always leave 5 pixels above and below:
                    // 40-pixel rows get 30, 50-pixel rows get 34.
                    int s = Math.min(34, h - 10);
                    Graphics2D gi = (Graphics2D) g2.create();
                    // A separate copy carries the rounded clip, so the clip does not cut the text
                    // drawn afterwards.
                    gi.setClip(new java.awt.geom.RoundRectangle2D.Float(x, (h - s) / 2f, s, s, 8, 8));
                    gi.drawImage(v.thumb, x, (h - s) / 2, s, s, null);
                    gi.dispose();
                    x += s + 10;
                }
                // The room left between the text start, moved right past any thumbnail, and the
                // right padding.
                int room = PAD + w - x;
                g2.setFont(DuoTheme.font(Font.BOLD, 13.5f));
                FontMetrics top = g2.getFontMetrics();
                g2.setColor(DuoTheme.TEXT);
                if (v.bottom.isEmpty()) {
                    g2.drawString(fit(v.top, top, room), x, h / 2 + (top.getAscent() - top.getDescent()) / 2);
                    return;
                }
                // The top line's baseline sits 2 pixels above the middle, and the lower line hangs
                // just below it.
                g2.drawString(fit(v.top, top, room), x, h / 2 - 2);
                g2.setFont(DuoTheme.font(Font.PLAIN, 12));
                FontMetrics low = g2.getFontMetrics();
                g2.setColor(DuoTheme.MUTED);
                g2.drawString(fit(v.bottom, low, room), x, h / 2 + low.getAscent());
            }

            /** A rounded label; returns the width it took, or 0 when it did not fit. */
            private int pill(Graphics2D g2, String s, Color fg, Color bg, int x, int h, int room,
                             Font font, int height) {
                g2.setFont(font);
                FontMetrics fm = g2.getFontMetrics();
                // The pill keeps 10 pixels of padding on each side, so its text gets 20 pixels
                // less than the room. With 30 pixels of room, 10 are left, which is under 12, so
                // nothing is drawn and 0 is returned.
                int inner = room - 20;
                if (inner < 12) {
                    return 0;
                }
                String shown = fit(s, fm, inner);
                int pw = fm.stringWidth(shown) + 20;
                // The pill is centred vertically in the cell.
                int y = (h - height) / 2;
                g2.setColor(bg);
                g2.fillRoundRect(x, y, pw, height, height, height);
                g2.setColor(fg);
                g2.drawString(shown, x + 10, y + (height + fm.getAscent() - fm.getDescent()) / 2);
                return pw;
            }

            private void box(Graphics2D g2, int x, int y) {
                if (ticked) {
                    g2.setColor(DuoTheme.PRIMARY);
                    g2.fillRoundRect(x, y, CHECK_SIZE, CHECK_SIZE, 6, 6);
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    Path2D tick = new Path2D.Float();
                    tick.moveTo(x + 4.5, y + 9.5);
                    tick.lineTo(x + 7.5, y + 12.5);
                    tick.lineTo(x + 13.5, y + 5.5);
                    g2.draw(tick);
                } else {
                    g2.setColor(Color.WHITE);
                    g2.fillRoundRect(x, y, CHECK_SIZE, CHECK_SIZE, 6, 6);
                    g2.setColor(new Color(0xCBD5E1));
                    // The outline is drawn one pixel smaller, so its right and bottom edges stay
                    // within the 18-pixel box.
                    g2.drawRoundRect(x, y, CHECK_SIZE - 1, CHECK_SIZE - 1, 6, 6);
                }
            }
        }
    }
}
