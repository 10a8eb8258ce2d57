/*
 * Shows the current product category on a button and, when pressed, opens a popup with an "all
 * categories" row and one row per loaded category, each of which can be chosen with a left click.
 * The category rows also carry a star that toggles the category as a favourite. setCategories
 * replaces the categories and favourites and then refreshes the button through setChosen. openList
 * builds a new popup from that state on every press. Choosing a row hides the popup, updates the
 * button and reports the id through onChoose, while a star reports a copy of the favourites
 * through onFavourites.
 */
package com.brivaro.pos.catalog;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoTheme;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The category control: a button that shows the current selection and opens
 * a popup list of the categories below it.
 *
 * Rows can be starred as favourites. Changes to the favourites are reported
 * through {@link #onFavourites}.
 */
final class DuoCategoryPicker extends JButton {

    private final Consumer<String> onChoose;    // "" = All
    private final Consumer<Set<String>> onFavourites;
    /**
     * Each entry is {id, name}; setChosen and Row read index 0 as the id and index 1 as the label.
     */
    private final List<String[]> categories = new ArrayList<>(); // {id, name}
    private final Set<String> favourites = new LinkedHashSet<>();
    /**
     * Never null, because setChosen maps null to the empty string that Row compares ids against.
     */
    private String chosen = "";
    /**
     * Replaced on each openList; a Row listener hides whichever popup it was built into.
     */
    private JPopupMenu popup;

    DuoCategoryPicker(Consumer<String> onChoose, Consumer<Set<String>> onFavourites) {
        this.onChoose = onChoose;
        this.onFavourites = onFavourites;
        setFont(DuoTheme.font(Font.PLAIN, 15));
        setHorizontalAlignment(SwingConstants.LEFT);
        setIconTextGap(10);
        setFocusable(false);
        setPreferredSize(new Dimension(230, 46));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBackground(Color.WHITE);
        addActionListener(e -> openList());
        // Runs before any categories exist, so the button starts with the localised "all
        // categories" text and the muted icon.
        setChosen("");
    }

    /**
     * Both collections are copied into this picker's own fields, so later edits to the caller's
     * list or set are not seen; setChosen runs last so the name lookup uses the new list.
     */
    void setCategories(List<String[]> list, Set<String> favs, String chosenId) {
        categories.clear();
        categories.addAll(list);
        favourites.clear();
        favourites.addAll(favs);
        setChosen(chosenId);
    }

    /** Shows the chosen category; a null or empty id means all categories. */
    void setChosen(String id) {
        chosen = id == null ? "" : id;
        String name = AppLocal.getIntString("ui.products.allcategories");
        // The loop does not stop at the first match, so with duplicate ids the last name wins; an
        // unknown non-empty id keeps the "all" text but still gets the highlighted colours.
        for (String[] c : categories) {
            if (c[0].equals(chosen)) name = c[1];
        }
        boolean on = !chosen.isEmpty();
        setText(name);
        setIcon(DuoIcons.get("LayoutGrid", 16, on ? DuoTheme.PRIMARY : DuoTheme.MUTED));
        setForeground(on ? DuoTheme.PRIMARY : DuoTheme.TEXT);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The chevron is drawn 28 px in from the right edge and centred vertically: at the
        // preferred height of 46 it sits at y = (46 - 16) / 2 = 15.
        DuoIcons.get("ChevronDown", 16, DuoTheme.MUTED)
                .paintIcon(this, g, getWidth() - 28, (getHeight() - 16) / 2);
    }

    private void openList() {
        popup = new JPopupMenu();
        popup.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DuoTheme.LINE),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        // The popup is at least 260 px wide and grows with a wider button; the hint text wraps at
        // w - 60, so 200 px at the minimum.
        int w = Math.max(getWidth(), 260);

        JPanel list = new ScrollableList();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBackground(Color.WHITE);

        // Hint line with a star, wrapped to the popup width
        JLabel hint = new JLabel("<html><div style='width:" + (w - 60) + "px'>"
                + AppLocal.getIntString("ui.fav.hint") + "</div></html>",
                new StarIcon(true, 13), SwingConstants.LEFT);
        hint.setFont(DuoTheme.font(Font.PLAIN, 12));
        hint.setForeground(DuoTheme.MUTED);
        hint.setIconTextGap(6);
        hint.setBorder(BorderFactory.createEmptyBorder(6, 10, 8, 10));
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        list.add(hint);

        // The "all" row uses the empty id and gets no star, so it can never become a favourite.
        list.add(new Row("", AppLocal.getIntString("ui.products.allcategories"), false));
        for (String[] c : categories) list.add(new Row(c[0], c[1], true));

        JScrollPane scroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        // Scroll step for the mouse wheel and arrows
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        // The height is capped at 460 px; past that the vertical scroll bar takes over, since
        // twelve 40 px rows alone need 480.
        int h = Math.min(list.getPreferredSize().height + 4, 460);
        scroll.setPreferredSize(new Dimension(w, h));

        popup.add(scroll);
        // With x = getWidth() - w the popup's right edge lines up with the button's; a 230 px
        // button and a 260 px popup give x = -30, so the popup extends left. It opens 4 px below
        // the button.
        popup.show(this, getWidth() - w, getHeight() + 4);
    }

    /**
     * Forces the list to match the viewport width.
     */
    private static final class ScrollableList extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
            // Matches the 20 px unit set on the scroll bar in openList.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
            // A page step of 120 px is three 40 px rows.
            return 120;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width stretches rows to the popup width, which pairs with the
            // HORIZONTAL_SCROLLBAR_NEVER policy; height is not tracked so the list can scroll
            // vertically.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private final class Row extends JPanel {
        Row(String id, String name, boolean starred) {
            super(new BorderLayout(8, 0));
            setOpaque(true);
            setBackground(Color.WHITE);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 6));
            // Fixed row height, stretched to the full width
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            // The 200 px preferred width is only nominal, because the list tracks the viewport
            // width and the maximum size allows any width.
            setPreferredSize(new Dimension(200, 40));

            JLabel label = new JLabel(name);
            // chosen is read when the row is built, so the bold highlight shows the selection as
            // it was when the popup opened.
            label.setFont(DuoTheme.font(id.equals(chosen) ? Font.BOLD : Font.PLAIN, 14));
            label.setForeground(id.equals(chosen) ? DuoTheme.PRIMARY : DuoTheme.TEXT);
            add(label, BorderLayout.CENTER);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            MouseAdapter choose = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setBackground(new Color(0xF1F5F9));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setBackground(Color.WHITE);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Only a left-button release chooses. The popup is hidden and the button
                    // updated before the callback runs.
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        popup.setVisible(false);
                        setChosen(id);
                        onChoose.accept(id);
                    }
                }
            };
            // Presses on the label reach this listener because the label registers no mouse
            // listeners of its own; the star button handles its own clicks.
            addMouseListener(choose);

            if (starred) {
                JButton star = new JButton(new StarIcon(favourites.contains(id), 18));
                star.setBorderPainted(false);
                star.setContentAreaFilled(false);
                star.setFocusable(false);
                star.setPreferredSize(new Dimension(36, 36));
                star.setToolTipText(AppLocal.getIntString("ui.fav.toggle"));
                star.addActionListener(e -> {
                    // remove returns false when the id was absent, so one step toggles the id. The
                    // icon is replaced because StarIcon is immutable, and the callback receives a
                    // copy of the favourites rather than the live set.
                    if (!favourites.remove(id)) favourites.add(id);
                    star.setIcon(new StarIcon(favourites.contains(id), 18));
                    onFavourites.accept(new LinkedHashSet<>(favourites));
                });
                add(star, BorderLayout.EAST);
            }
        }
    }

    /** Filled when pinned, outlined otherwise. */
    static final class StarIcon implements Icon {
        private final boolean on;
        private final int size;

        StarIcon(boolean on, int size) {
            this.on = on;
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Drawing uses a copy of the Graphics that is disposed at the end, so the antialiasing
            // hint, colour and stroke do not leak to the caller.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The centre is pushed down by 4% of the size. At size 18 this is 0.72 px, with an
            // outer radius of 8.64 and an inner radius of 45% of that, 3.888.
            double cx = x + size / 2.0, cy = y + size / 2.0 + size * 0.04;
            double outer = size * 0.48, inner = outer * 0.45;
            Path2D star = new Path2D.Double();
            // The ten vertices alternate between the outer and inner radius in 36° steps, starting
            // straight up at -π/2.
            for (int i = 0; i < 10; i++) {
                double r = i % 2 == 0 ? outer : inner;
                double a = -Math.PI / 2 + i * Math.PI / 5;
                if (i == 0) star.moveTo(cx + r * Math.cos(a), cy + r * Math.sin(a));
                else star.lineTo(cx + r * Math.cos(a), cy + r * Math.sin(a));
            }
            star.closePath();
            if (on) {
                g2.setColor(new Color(0xF59E0B));  // pinned
                g2.fill(star);
            } else {
                g2.setColor(new Color(0x94A3B8));  // available
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(star);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
