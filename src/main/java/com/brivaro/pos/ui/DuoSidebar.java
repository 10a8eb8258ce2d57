/*
 * Builds a dark navigation sidebar for Swing with three parts: a brand header, a scrollable column
 * of named groups holding menu items and their nested child items, and a user card with a button
 * that collapses the bar. Callers create groups with addGroup, add top-level items through the
 * group, and use the returned Entry to attach headings, child items and an opened screen. Every
 * Item is also registered in one shared items list, and each Item reads the single selected Item
 * and the compact flag when painting or handling a click. setCompact switches between the wide and
 * narrow layouts, and select(task) finds an item by task name, expands its parent and highlights
 * it.
 */
package com.brivaro.pos.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class DuoSidebar extends JPanel {

    /**
     * Preferred sidebar widths in pixels, applied by setCompact for the wide and compact modes.
     */
    public static final int WIDE = 248;
    public static final int NARROW = 76;

    private final JPanel nav = new JPanel();
    private final JLabel title = new JLabel();
    private final JLabel subtitle = new JLabel();
    private final JLabel logo = new JLabel();
    private final JPanel brandText = new JPanel(new GridLayout(2, 1));
    private final JPanel userCard = new JPanel(new BorderLayout(10, 0));
    private final JLabel userName = new JLabel();
    private final JLabel userRole = new JLabel();
    private final JButton collapse = new JButton();

    /**
     * Groups in creation order, so lastGroup returns the most recently added one.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * Every Item, top-level and child, in creation order; select scans it and the first match
     * wins, while setCompact and setExpanded walk it to update all rows.
     */
    private final List<Item> items = new ArrayList<>();

    /**
     * The one highlighted row; null until select or a click picks one.
     */
    private Item selected;
    private boolean compact;

    /**
     * Lays out the brand at NORTH, the scrolling nav at CENTER and the user card at SOUTH, then
     * calls setCompact(false) so the button glyph, group labels and preferred width start in the
     * wide state.
     */
    public DuoSidebar(String name, String tagline) {
        super(new BorderLayout());
        setBackground(DuoTheme.NAVY);
        setOpaque(true);

        JPanel brand = new JPanel(new BorderLayout(12, 0));
        brand.setOpaque(false);
        brand.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DuoTheme.NAVY_LINE),
                BorderFactory.createEmptyBorder(18, 18, 18, 14)));
        logo.setIcon(new BrandTile());
        title.setText(name);
        title.setForeground(Color.WHITE);
        title.setFont(DuoTheme.font(Font.BOLD, 17f));
        subtitle.setText(tagline);
        subtitle.setForeground(DuoTheme.MENU_MUTED);
        subtitle.setFont(DuoTheme.font(Font.PLAIN, 12f));
        brandText.setOpaque(false);
        brandText.add(title);
        brandText.add(subtitle);
        brand.add(logo, BorderLayout.BEFORE_LINE_BEGINS);
        brand.add(brandText, BorderLayout.CENTER);
        add(brand, BorderLayout.NORTH);

        nav.setOpaque(false);
        nav.setLayout(new BoxLayout(nav, BoxLayout.Y_AXIS));
        nav.setBorder(BorderFactory.createEmptyBorder(8, 10, 12, 10));
        JPanel navHolder = new JPanel(new BorderLayout());
        navHolder.setOpaque(false);
        // Placing nav at NORTH of a BorderLayout holder keeps the BoxLayout column at its natural
        // height instead of stretching rows to fill a tall viewport.
        navHolder.add(nav, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(navHolder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        // These client properties are read by the FlatLaf look and feel to hide arrow buttons and
        // colour the thin scroll bar.
        scroll.getVerticalScrollBar().putClientProperty("JScrollBar.showButtons", false);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
        scroll.getVerticalScrollBar().putClientProperty("FlatLaf.style",
                "track: #0F1A3A; thumb: #2A3A66; hoverThumbColor: #3B4C7E; hoverTrackColor: #0F1A3A");
        add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(0, 8));
        bottom.setOpaque(false);
        bottom.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, DuoTheme.NAVY_LINE),
                BorderFactory.createEmptyBorder(12, 12, 14, 12)));

        userCard.setOpaque(false);
        userName.setForeground(Color.WHITE);
        userName.setFont(DuoTheme.font(Font.BOLD, 14f));
        userRole.setForeground(DuoTheme.MENU_MUTED);
        userRole.setFont(DuoTheme.font(Font.PLAIN, 12f));
        JPanel names = new JPanel(new GridLayout(2, 1));
        names.setOpaque(false);
        names.add(userName);
        names.add(userRole);
        userCard.add(names, BorderLayout.CENTER);
        collapse.setFocusable(false);
        collapse.setBorderPainted(false);
        collapse.setContentAreaFilled(false);
        collapse.setForeground(DuoTheme.MENU_TEXT);
        collapse.setFont(DuoTheme.font(Font.BOLD, 16f));
        collapse.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Toggling through setCompact recalculates every visibility rule that depends on the mode.
        collapse.addActionListener(e -> setCompact(!compact));
        userCard.add(collapse, BorderLayout.LINE_END);
        bottom.add(userCard, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        setCompact(false);
    }

    /**
     * A null role is shown as empty text.
     */
    public void setUser(String name, String role) {
        userName.setText(name);
        userRole.setText(role == null ? "" : role);
    }

    /**
     * The new group's panel stays hidden until its first item is added.
     */
    public Group addGroup(String name) {
        Group g = new Group(name);
        groups.add(g);
        nav.add(g.panel);
        return g;
    }

    public Group lastGroup() {
        return groups.isEmpty() ? null : groups.get(groups.size() - 1);
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * The names panel is the first child of userCard, so hiding component 0 leaves only the
     * collapse button. Group headers show only in wide mode and separator lines only in compact
     * mode, and either one only for a group with items. In compact mode tooltips carry each item's
     * text because labels are not painted.
     */
    public void setCompact(boolean value) {
        this.compact = value;
        brandText.setVisible(!value);
        userCard.getComponent(0).setVisible(!value);
        collapse.setText(value ? "»" : "«");
        collapse.setToolTipText(value ? "»" : "«");
        for (Group g : groups) {
            g.label.setVisible(!value && g.hasItems());
            g.line.setVisible(value && g.hasItems());
        }
        for (Item i : items) {
            i.setToolTipText(value ? i.text : null);
            if (i.parent == null) {
                // Only top-level child panels are toggled, since a child item's own childPanel is
                // never placed in a container. The expanded flag is kept, so leaving compact mode
                // restores the previously open panel.
                i.childPanel.setVisible(!value && i.expanded);
            }
        }
        setPreferredSize(new Dimension(value ? NARROW : WIDE, 10));
        revalidate();
        repaint();
    }

    /**
     * Matches either the item's own task or the task of the screen attached with opens. A
     * collapsed parent is expanded first so the chosen child is visible; an unknown task leaves
     * the selection unchanged.
     */
    public void select(String task) {
        if (task == null) {
            return;
        }
        for (Item i : items) {
            if (task.equals(i.task) || task.equals(i.opensTask)) {
                if (i.parent != null && !i.parent.expanded) {
                    i.parent.setExpanded(true);
                }
                setSelected(i);
                return;
            }
        }
    }

    /**
     * Returns the display text, which is either the cleaned action name or the name passed to
     * opens.
     */
    public String selectedText() {
        return selected == null ? null : selected.text;
    }

    /**
     * Repaints both the old and the new row so the highlight moves. The rectangle is in the item's
     * own coordinates, and scrollRectToVisible scrolls the nav viewport to show it. Passing null
     * clears the selection.
     */
    private void setSelected(Item item) {
        if (selected != null) {
            selected.repaint();
        }
        selected = item;
        if (item != null) {
            item.repaint();
            item.scrollRectToVisible(new Rectangle(0, 0, item.getWidth(), item.getHeight()));
        }
    }

    /**
     * Group panel order: index 0 is the header label, index 1 a strut and index 2 the separator
     * line. After that, each item takes three slots: the row, its child panel and a 2-pixel strut.
     */
    public final class Group {

        private final JPanel panel = new JPanel();
        private final JLabel label = new JLabel();
        private final JSeparator line = new JSeparator();
        /**
         * Number of top-level items; it drives insertion indices and whether the header or
         * separator appears.
         */
        private int count;

        private Group(String name) {
            panel.setOpaque(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            // A null name gives an empty header.
            label.setText(name == null ? "" : name.toUpperCase());
            label.setForeground(DuoTheme.MENU_MUTED);
            label.setFont(DuoTheme.font(Font.BOLD, 11f));
            label.setBorder(BorderFactory.createEmptyBorder(14, 12, 6, 0));
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            label.setVisible(false);
            line.setForeground(DuoTheme.NAVY_LINE);
            line.setBackground(DuoTheme.NAVY);
            line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
            line.setAlignmentX(Component.LEFT_ALIGNMENT);
            line.setVisible(false);
            panel.add(label);
            // This zero-height strut keeps the header at exactly three components, so item slots
            // start at index 3.
            panel.add(Box.createVerticalStrut(0));
            panel.add(line);
            panel.setVisible(false);
        }

        boolean hasItems() {
            return count > 0;
        }

        public int size() {
            return count;
        }

        public Entry add(Action action) {
            return addAt(action, count);
        }

        /**
         * The position is clamped to between 0 and count. With count 2 and position 5, position
         * becomes 2 and at = 3 + 2*3 = 9, which appends after the last used index 8; a negative
         * position inserts at index 3, first in the group. The group then becomes visible, and its
         * header or line follows the current mode.
         */
        public Entry addAt(Action action, int position) {
            Item item = new Item(action, null);
            items.add(item);
            int at = 3 + Math.max(0, Math.min(position, count)) * 3;
            panel.add(item, at);
            panel.add(item.childPanel, at + 1);
            panel.add(Box.createVerticalStrut(2), at + 2);
            count++;
            panel.setVisible(true);
            label.setVisible(!compact);
            line.setVisible(compact);
            return item;
        }
    }

    /**
     * Handle returned for a top-level item, used to add content beneath it.
     */
    public interface Entry {

        void addHeading(String heading);

        void addChild(Action child);

        void opens(Action screen, String name);
    }

    /**
     * Draws a 40×40 rounded tile in the primary colour with a white cart inset 9 pixels, which is
     * (40 - 22) / 2 and so centres the 22-pixel icon.
     */
    private static final class BrandTile implements Icon {

        private final Icon cart = DuoIcons.get("ShoppingCart", 22, Color.WHITE);

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(DuoTheme.PRIMARY);
            g2.fillRoundRect(x, y, 40, 40, 12, 12);
            g2.dispose();
            cart.paintIcon(c, g, x + 9, y + 9);
        }

        @Override
        public int getIconWidth() {
            return 40;
        }

        @Override
        public int getIconHeight() {
            return 40;
        }
    }

    /**
     * A custom-painted menu row. Top-level rows have icons and are 42 pixels tall; child rows have
     * no icon, are 34 pixels tall and have their highlight indented.
     */
    private final class Item extends JComponent implements Entry {

        private final Action action;
        private String text;
        private final String task;
        private Action opensAction;
        /**
         * Task name of the screen set by opens, matched by select and sent as the action command
         * when that screen is fired.
         */
        private String opensTask;
        private final Icon icon;
        private final Icon iconOn;
        private final Item parent;
        private final JPanel childPanel = new JPanel();
        private final List<Item> children = new ArrayList<>();
        private boolean expanded;
        private boolean hover;

        Item(Action action, Item parent) {
            this.action = action;
            this.parent = parent;
            Object name = action.getValue(Action.NAME);
            // Menu names may hold HTML. Line breaks become spaces, tags are removed, &nbsp; and
            // &amp; are decoded and whitespace is collapsed, so "<html>Sales<br>Report</html>"
            // becomes "Sales Report".
            text = name == null ? "" : name.toString()
                    .replaceAll("(?i)<br\\s*/?>", " ")
                    .replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                    .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
            // The "taskname" action value, used by select and sent as the action command.
            Object t = action.getValue("taskname");
            task = t == null ? null : t.toString();
            if (parent == null) {
                // The icon name is taken from an ImageIcon's description and mapped through
                // DuoIcons.forImage, with null passed when there is no ImageIcon. Two tints are
                // made: muted for idle and white for highlighted.
                Icon raw = (Icon) action.getValue(Action.SMALL_ICON);
                String picture = raw instanceof ImageIcon ? ((ImageIcon) raw).getDescription() : null;
                String iconName = DuoIcons.forImage(picture);
                icon = DuoIcons.get(iconName, 20, DuoTheme.MENU_TEXT);
                iconOn = DuoIcons.get(iconName, 20, Color.WHITE);
            } else {
                icon = null;
                iconOn = null;
            }
            setFont(DuoTheme.font(Font.PLAIN, parent == null ? 14f : 13.5f));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFocusable(false);
            childPanel.setOpaque(false);
            childPanel.setLayout(new BoxLayout(childPanel, BoxLayout.Y_AXIS));
            childPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            childPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 6, 0));
            childPanel.setVisible(false);
            // A click counts only when the left button is released inside the row on an enabled
            // item, so dragging off the row cancels it.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e) && isEnabled() && contains(e.getPoint())) {
                        click(e.getX());
                    }
                }
            });
        }

        /**
         * A non-null name replaces the display text as given, without the HTML cleanup applied in
         * the constructor.
         */
        @Override
        public void opens(Action screen, String name) {
            this.opensAction = screen;
            Object t = screen.getValue("taskname");
            this.opensTask = t == null ? null : t.toString();
            if (name != null) {
                this.text = name;
            }
            repaint();
        }

        /**
         * Cases are checked in order. First, a row with a screen and children, in wide mode, just
         * toggles when the click falls in the rightmost 40 pixels (at width 228 that means x ≥
         * 188) or when the row is already selected and open. Second, a row with a screen selects
         * itself, leaves compact mode and expands if it has children, then fires the screen.
         * Third, a group row without a screen expands or toggles. Last, a leaf fires its action.
         */
        private void click(int x) {
            if (opensAction != null && !children.isEmpty() && !compact
                    && (x >= getWidth() - 40 || selected == this && expanded)) {
                setExpanded(!expanded);
                return;
            }
            if (opensAction != null) {
                if (compact && !children.isEmpty()) {
                    setCompact(false);
                }
                setSelected(this);
                if (!expanded && !children.isEmpty()) {
                    setExpanded(true);
                }
                opensAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, opensTask == null ? "" : opensTask));
                return;
            }
            if (!children.isEmpty()) {
                if (compact) {
                    setCompact(false);
                    setExpanded(true);
                } else {
                    setExpanded(!expanded);
                }
                return;
            }
            // A leaf is highlighted only when it has a task and its action's class simple name
            // starts with "MenuPanel"; other leaves fire without changing the selection.
            boolean opensScreen = task != null
                    && action.getClass().getSimpleName().startsWith("MenuPanel");
            if (opensScreen) {
                setSelected(this);
            }
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    task == null ? "" : task));
        }

        /**
         * Works as an accordion: opening one top-level row closes any other open one, and the
         * nested close call passes false, so it does not recurse further. The scroll is deferred
         * with invokeLater so it runs after revalidate lays out childPanel; otherwise its size
         * could still be zero.
         */
        void setExpanded(boolean value) {
            if (value) {
                for (Item other : items) {
                    if (other != this && other.parent == null && other.expanded) {
                        other.setExpanded(false);
                    }
                }
            }
            expanded = value;
            childPanel.setVisible(value && !compact);
            revalidate();
            repaint();
            if (value) {
                SwingUtilities.invokeLater(() -> childPanel.scrollRectToVisible(
                        new Rectangle(0, 0, childPanel.getWidth(), childPanel.getHeight())));
            }
        }

        /**
         * Keeps a parent tinted while one of its children is selected, even when it is collapsed.
         */
        boolean hasSelectedChild() {
            return selected != null && selected.parent == this;
        }

        /**
         * The left inset of 46 lines the heading up with row text, and the 26-pixel maximum height
         * stops BoxLayout from stretching it.
         */
        @Override
        public void addHeading(String heading) {
            JLabel l = new JLabel(heading);
            l.setForeground(DuoTheme.MENU_MUTED);
            l.setFont(DuoTheme.font(Font.BOLD, 11f));
            l.setBorder(BorderFactory.createEmptyBorder(8, 46, 4, 0));
            l.setAlignmentX(Component.LEFT_ALIGNMENT);
            l.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
            childPanel.add(l);
        }

        /**
         * Registering the child in the shared items list lets select, setCompact and the accordion
         * reach it.
         */
        @Override
        public void addChild(Action child) {
            Item item = new Item(child, this);
            children.add(item);
            items.add(item);
            childPanel.add(item);
            childPanel.add(Box.createVerticalStrut(1));
            repaint();
        }

        /**
         * Widths of 56 and 228 equal the sidebar widths 76 and 248 minus nav's 10-pixel left and
         * right insets. The maximum size keeps the same height so BoxLayout stretches only the
         * width.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(compact ? 56 : 228, parent == null ? 42 : 34);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, parent == null ? 42 : 34);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            boolean on = selected == this;
            boolean open = parent == null && (expanded || hasSelectedChild());
            // Child highlights start 34 pixels in, under the text, instead of at the row edge.
            int bx = parent == null ? 0 : 34;
            if (on) {
                g2.setColor(DuoTheme.PRIMARY);
                g2.fillRoundRect(bx, 0, getWidth() - bx, getHeight(), 10, 10);
            } else if (hover || open) {
                g2.setColor(DuoTheme.NAVY_HOVER);
                g2.fillRoundRect(bx, 0, getWidth() - bx, getHeight(), 10, 10);
            }
            boolean bright = on || hover || open;
            Icon ic = bright ? iconOn : icon;
            // In compact mode the 20-pixel icon slot is centred, so a width of 56 gives x = 18; in
            // wide mode the slot sits at 14.
            int x = compact ? (getWidth() - 20) / 2 : 14;
            if (ic != null) {
                ic.paintIcon(this, g2, x + (20 - ic.getIconWidth()) / 2, (getHeight() - ic.getIconHeight()) / 2);
            }
            if (!compact) {
                g2.setFont(on && parent != null ? getFont().deriveFont(Font.BOLD) : getFont());
                g2.setColor(bright ? Color.WHITE : (parent == null ? DuoTheme.MENU_TEXT : new Color(0xE2E8F0)));
                FontMetrics fm = g2.getFontMetrics();
                // Text starts at x = 46 and keeps 30 pixels free on the right when a chevron is
                // drawn, otherwise 8. For a 228-pixel row with children, room is 228 - 46 - 30 =
                // 152.
                int left = 46;
                int right = children.isEmpty() ? 8 : 30;
                String s = text;
                int room = getWidth() - left - right;
                // Characters are dropped from the end until the text fits or one character
                // remains. If anything was cut, the last remaining character is replaced by an
                // ellipsis.
                while (fm.stringWidth(s) > room && s.length() > 1) {
                    s = s.substring(0, s.length() - 1);
                }
                if (!s.equals(text)) {
                    s = s.substring(0, Math.max(0, s.length() - 1)) + "…";
                }
                // Centres the text box vertically and draws at its baseline.
                g2.drawString(s, left, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                if (!children.isEmpty()) {
                    g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // The chevron is centred 18 pixels from the right edge; it points down when
                    // expanded and right when collapsed.
                    int cx = getWidth() - 18;
                    int cy = getHeight() / 2;
                    if (expanded) {
                        g2.drawPolyline(new int[]{cx - 4, cx, cx + 4}, new int[]{cy - 2, cy + 2, cy - 2}, 3);
                    } else {
                        g2.drawPolyline(new int[]{cx - 2, cx + 2, cx - 2}, new int[]{cy - 4, cy, cy + 4}, 3);
                    }
                }
            }
            g2.dispose();
        }
    }
}
