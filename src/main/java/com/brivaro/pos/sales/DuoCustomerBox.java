package com.brivaro.pos.sales;

import com.brivaro.format.Formats;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.ui.DuoBalloon;
import com.brivaro.pos.ui.DuoDb;
import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Typeahead customer picker that lives in the cart's head. */
final class DuoCustomerBox extends JPanel {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(DuoCustomerBox.class);

    private static final int MAX_ROWS = 8;
    private static final class Found {
        String id;
        String name;
        String phone;
        String searchkey;
        double debt;
    }
    private final AppView app;
    private final Consumer<String> onPick;
    private final Runnable onClear, onNew;

    private final JTextField search = new JTextField();
    private final JPanel results = new JPanel();
    private final JScrollPane resultsScroll;
    private final JPanel searchPanel = new JPanel(new BorderLayout(6, 0));
    private final JPanel chosenPanel;
    private final JLabel chosenName = new JLabel(), chosenDetail = new JLabel();

    private final Timer typing;
    private final List<Row> rows = new ArrayList<>();
    private int highlighted = -1;
    private java.awt.event.AWTEventListener outside;

    private Runnable afterClose;

    DuoCustomerBox(AppView app, Consumer<String> onPick, Runnable onClear, Runnable onNew) {
        super(new BorderLayout());
        this.app = app;
        this.onPick = onPick;
        this.onClear = onClear;
        this.onNew = onNew;
        setOpaque(false);
        setAlignmentX(LEFT_ALIGNMENT);

        search.putClientProperty("JTextField.placeholderText", AppLocal.getIntString("ui.cart.customer.search"));
        search.putClientProperty("JTextField.leadingIcon", DuoIcons.get("User", 16, DuoTheme.MUTED));
        search.putClientProperty("JTextField.showClearButton", true);
        search.setFont(DuoTheme.font(Font.PLAIN, 14));
        search.setBackground(new Color(0xF8FAFC));
        // fixed height, matching the add button beside it
        search.setPreferredSize(new Dimension(100, 40));
        typing = new Timer(180, e -> find());
        typing.setRepeats(false);
        search.getDocument().addDocumentListener(DuoUi.onChange(typing::restart));
        search.addFocusListener(new FocusAdapter() {
            // the list opens as soon as the field takes focus
            @Override
            public void focusGained(FocusEvent e) {
                find();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // a temporary loss of focus does not close the list
                if (!e.isTemporary()) {
                    close();
                }
            }
        });
        search.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // a click on the field while the list is closed opens it again
                if (!resultsScroll.isVisible()) {
                    SwingUtilities.invokeLater(DuoCustomerBox.this::find);
                }
            }
        });
        search.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_DOWN -> {
                        highlight(Math.min(rows.size() - 1, highlighted + 1));
                        e.consume();
                    }
                    case KeyEvent.VK_UP -> {
                        highlight(Math.max(0, highlighted - 1));
                        e.consume();
                    }
                    case KeyEvent.VK_ENTER -> {
                        if (!rows.isEmpty()) {
                            pick(rows.get(Math.max(0, highlighted)).customer);
                        }
                        e.consume();
                    }
                    case KeyEvent.VK_ESCAPE -> {
                        close();
                        e.consume();
                    }
                    default -> {
                    }
                }
            }
        });

        // Opens the new-customer editor; the results list closes first.
        JButton add = new JButton(DuoIcons.get("UserPlus", 17, DuoTheme.PRIMARY));
        add.setFocusable(false);
        add.setPreferredSize(new Dimension(44, 40));
        add.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add.addActionListener(e -> {
            showResults(false);
            onNew.run();
        });
        DuoBalloon.install(add, AppLocal.getIntString("ui.cart.customer.new"));

        searchPanel.setOpaque(false);
        searchPanel.add(search, BorderLayout.CENTER);
        searchPanel.add(add, BorderLayout.EAST);

        results.setLayout(new BoxLayout(results, BoxLayout.Y_AXIS));
        results.setBackground(Color.WHITE);
        resultsScroll = new JScrollPane(results,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        resultsScroll.setBorder(BorderFactory.createLineBorder(DuoTheme.LINE));
        resultsScroll.getVerticalScrollBar().setUnitIncrement(20);
        resultsScroll.setVisible(false);

        JPanel searchMode = new JPanel(new BorderLayout(0, 4));
        searchMode.setOpaque(false);
        searchMode.add(searchPanel, BorderLayout.NORTH);
        searchMode.add(resultsScroll, BorderLayout.CENTER);

        chosenName.setFont(DuoTheme.font(Font.BOLD, 14));
        chosenName.setForeground(DuoTheme.PRIMARY_DARK);
        chosenDetail.setFont(DuoTheme.font(Font.PLAIN, 12));
        chosenDetail.setForeground(DuoTheme.MUTED);
        JPanel names = new JPanel(new GridLayout(0, 1, 0, 0));
        names.setOpaque(false);
        names.add(chosenName);
        names.add(chosenDetail);
        JButton remove = new JButton(DuoIcons.get("X", 15, DuoTheme.MUTED));
        remove.setFocusable(false);
        remove.setBorderPainted(false);
        remove.setContentAreaFilled(false);
        remove.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        remove.addActionListener(e -> onClear.run());
        DuoBalloon.install(remove, AppLocal.getIntString("ui.cart.customer.remove"));
        JLabel person = new JLabel(DuoIcons.get("User", 16, DuoTheme.PRIMARY));
        chosenPanel = new JPanel(new BorderLayout(10, 0)) {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(0xEFF6FF));
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                g2.setColor(new Color(0x93C5FD));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                g2.dispose();
            }
        };
        chosenPanel.setOpaque(false);
        chosenPanel.setBorder(BorderFactory.createEmptyBorder(5, 12, 5, 6));
        chosenPanel.add(person, BorderLayout.WEST);
        chosenPanel.add(names, BorderLayout.CENTER);
        chosenPanel.add(remove, BorderLayout.EAST);

        JPanel modes = new JPanel(new CardLayout());
        modes.setOpaque(false);
        modes.add(searchMode, "search");
        modes.add(chosenPanel, "chosen");
        add(modes, BorderLayout.CENTER);
        setCustomer(null, null);
    }

    void setCustomer(String name, String detail) {
        JPanel modes = (JPanel) getComponent(0);
        if (name == null) {
            ((CardLayout) modes.getLayout()).show(modes, "search");
        } else {
            showResults(false);
            search.setText("");
            chosenName.setText(name);
            chosenDetail.setText(detail == null ? "" : detail);
            chosenDetail.setVisible(detail != null && !detail.isEmpty());
            ((CardLayout) modes.getLayout()).show(modes, "chosen");
        }
        revalidateCart();
    }

    /** Grows in width only, never beyond its preferred height. */
    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    // ---------- search ----------

    private void find() {
        typing.stop();
        // only search while the field actually owns the focus
        if (!search.isFocusOwner()) {
            return;
        }
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Found> found = new ArrayList<>();
        try {
            // the query may appear anywhere in the field, bound once per LIKE
            String like = "%" + q + "%";
            // VISIBLE = 1 leaves hidden customers out of the list
            String sql = "SELECT ID, NAME, PHONE, PHONE2, SEARCHKEY, CURDEBT FROM customers"
                    + " WHERE VISIBLE = 1" + (q.isEmpty() ? ""
                    : " AND (LOWER(NAME) LIKE ? OR LOWER(SEARCHKEY) LIKE ?"
                    + " OR PHONE LIKE ? OR PHONE2 LIKE ? OR CARD LIKE ?)")
                    + " ORDER BY NAME";
            // an empty query lists all customers; typing narrows it
            List<Object[]> rs = q.isEmpty() ? DuoDb.rows(app, 50, sql)
                    : DuoDb.rows(app, 50, sql, like, like, like, like, like);
            for (Object[] r : rs) {
                Found f = new Found();
                f.id = DuoDb.s(r[0]);
                f.name = DuoDb.s(r[1]);
                String phone = DuoDb.s(r[2]);
                f.phone = phone.isEmpty() ? DuoDb.s(r[3]) : phone;
                f.searchkey = DuoDb.s(r[4]);
                f.debt = DuoDb.d(r[5]);
                found.add(f);
            }
        } catch (SQLException e) {
            log.warn("Customer search failed: {}", e.getMessage());
        }
        // Names starting with the query come first; everything else keeps the query's own order.
        if (!q.isEmpty()) {
            found.sort((a, b) -> Boolean.compare(
                    !a.name.toLowerCase(Locale.ROOT).startsWith(q),
                    !b.name.toLowerCase(Locale.ROOT).startsWith(q)));
        }

        rows.clear();
        results.removeAll();
        for (Found f : found) {
            Row row = new Row(f);
            rows.add(row);
            results.add(row);
        }
        if (found.isEmpty()) {
            JLabel none = new JLabel(AppLocal.getIntString("ui.customers.none"), SwingConstants.CENTER);
            none.setFont(DuoTheme.font(Font.PLAIN, 13));
            none.setForeground(DuoTheme.MUTED);
            none.setBorder(BorderFactory.createEmptyBorder(12, 8, 12, 8));
            none.setAlignmentX(LEFT_ALIGNMENT);
            none.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
            results.add(none);
        }
        highlighted = -1;
        highlight(found.isEmpty() ? -1 : 0);

        int visible = Math.max(1, Math.min(MAX_ROWS, Math.max(found.size(), 1)));
        resultsScroll.setPreferredSize(new Dimension(100, found.isEmpty() ? 46 : visible * Row.HEIGHT + 2));
        showResults(true);
    }

    private void showResults(boolean show) {
        if (resultsScroll.isVisible() != show) {
            resultsScroll.setVisible(show);
            revalidateCart();
        }
        // A mouse press anywhere outside this picker closes it.
        if (show && outside == null) {
            outside = event -> {
                if (event.getID() == MouseEvent.MOUSE_PRESSED
                        && event.getSource() instanceof Component pressed
                        && !SwingUtilities.isDescendingFrom(pressed, DuoCustomerBox.this)) {
                    SwingUtilities.invokeLater(DuoCustomerBox.this::close);
                }
            };
            Toolkit.getDefaultToolkit().addAWTEventListener(outside, AWTEvent.MOUSE_EVENT_MASK);
        } else if (!show && outside != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(outside);
            outside = null;
        }
    }

    /** Dismiss the picker: the list closes, the field is emptied and gives up focus. */
    private void close() {
        typing.stop();   // a queued search must not reopen what the operator just put away
        showResults(false);
        if (!search.getText().isEmpty()) {
            search.setText("");
        }
        if (search.isFocusOwner()) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearFocusOwner();
            if (afterClose != null) {
                afterClose.run();
            }
        }
    }

    /** What to run after the picker closes and gives up focus. */
    void setAfterClose(Runnable action) {
        afterClose = action;
    }

    private void revalidateCart() {
        revalidate();
        repaint();
        java.awt.Container p = getParent();
        if (p != null) {
            p.revalidate();
            p.repaint();
        }
    }

    private void highlight(int index) {
        highlighted = index;
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setHighlighted(i == index);
        }
        if (index >= 0 && index < rows.size()) {
            rows.get(index).scrollRectToVisible(new Rectangle(0, 0, 1, Row.HEIGHT));
        }
    }

    private void pick(Found f) {
        showResults(false);
        search.setText("");
        onPick.accept(f.id);
    }

    private final class Row extends JComponent {
        static final int HEIGHT = 46;
        final Found customer;
        private boolean on;

        Row(Found customer) {
            this.customer = customer;
            setAlignmentX(LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    highlight(rows.indexOf(Row.this));
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        pick(customer);
                    }
                }
            });
        }

        void setHighlighted(boolean value) {
            if (on != value) {
                on = value;
                repaint();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(100, HEIGHT);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, HEIGHT);
        }

        @Override
        protected void paintComponent(java.awt.Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int w = getWidth();
            g2.setColor(on ? new Color(0xEFF6FF) : Color.WHITE);
            g2.fillRect(0, 0, w, HEIGHT);
            g2.setColor(new Color(0xF1F5F9));
            g2.drawLine(10, HEIGHT - 1, w - 10, HEIGHT - 1);

            String debt = customer.debt > 0.005
                    ? AppLocal.getIntString("ui.cart.customer.debt") + " "
                    + Formats.CURRENCY.formatValue(customer.debt) : "";
            g2.setFont(DuoTheme.font(Font.PLAIN, 12));
            FontMetrics small = g2.getFontMetrics();
            int debtW = debt.isEmpty() ? 0 : small.stringWidth(debt) + 12;

            g2.setFont(DuoTheme.font(Font.BOLD, 14));
            FontMetrics big = g2.getFontMetrics();
            g2.setColor(on ? DuoTheme.PRIMARY_DARK : DuoTheme.TEXT);
            g2.drawString(DuoUi.fit(customer.name, big, w - 24 - debtW), 12, 6 + big.getAscent());

            String detail = !customer.phone.isEmpty() ? customer.phone : customer.searchkey;
            g2.setFont(DuoTheme.font(Font.PLAIN, 12));
            g2.setColor(DuoTheme.MUTED);
            g2.drawString(DuoUi.fit(detail, small, w - 24), 12, HEIGHT - 8);

            if (!debt.isEmpty()) {
                g2.setColor(DuoTheme.DANGER);
                g2.drawString(debt, w - 12 - small.stringWidth(debt), 6 + big.getAscent());
            }
            g2.dispose();
        }
    }
}
