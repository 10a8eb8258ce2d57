/*
 * Shows the order board in a table and lets the cashier move the selected order through its
 * statuses. reload fetches orders from FoodDb, filters them by type and rebuilds both the table
 * model and the parallel shown list, which stay in the same order. The selection then drives which
 * status buttons are enabled. A status change writes through FoodDb.setStatus and reloads.
 * activate starts a Swing timer that reloads periodically, and deactivate stops it.
 */
package com.brivaro.pos.food;

import com.brivaro.basic.BasicException;
import com.brivaro.format.Formats;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Order board view: lists recent orders with a type filter and lets the cashier
 * set or advance their status. Reloads on activate, on refresh, on filter
 * changes and every 8 seconds while shown.
 */
public class FoodOrdersPanel extends JPanel implements JPanelView {

    /**
     * The plain font is used for the table cells and the filter controls. The bold variant is used
     * for the header, the status cells and the bottom buttons.
     */
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 15);
    private static final Font BOLD = FONT.deriveFont(Font.BOLD, 15f);

    /**
     * The order here sets the order of the step buttons: stepButtons[i] belongs to STATUSES[i].
     * The last two only apply to delivery orders.
     */
    private static final String[] STATUSES = {
        "received", "cooking", "done",
        "delivering", "delivered"};

    private final AppView app;

    /** The orders behind the table rows, in model order. */
    private final List<FoodDb.Order> shown = new ArrayList<FoodDb.Order>();

    /**
     * The column order must match the row arrays built in reload, the widths array and the
     * renderer column indexes 3 and 6. Cells are not editable, so a double-click does not open an
     * editor.
     */
    private final DefaultTableModel model = new DefaultTableModel(
            new Object[]{
                AppLocal.getIntString("food.col.time"),
                AppLocal.getIntString("food.col.no"),
                AppLocal.getIntString("food.col.type"),
                AppLocal.getIntString("food.col.status"),
                AppLocal.getIntString("food.col.who"),
                AppLocal.getIntString("food.col.where"),
                AppLocal.getIntString("food.col.total"),
                AppLocal.getIntString("food.col.items"),
                AppLocal.getIntString("food.col.paid")
            }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    private final JTable table = new JTable(model);
    /**
     * Checked by default. Its state is passed straight to FoodDb.orders on every reload.
     */
    private final JCheckBox unfinished = new JCheckBox(AppLocal.getIntString("food.orders.unfinished"), true);
    /**
     * reload maps the selected index to a type: 0 all, 1 takeaway, 2 delivery, 3 dinein.
     * Reordering these entries changes the filter.
     */
    private final JComboBox<String> typeFilter = new JComboBox<String>(new String[]{
        AppLocal.getIntString("food.orders.alltypes"), AppLocal.getIntString("food.type.takeaway"),
        AppLocal.getIntString("food.type.delivery"), AppLocal.getIntString("food.type.dinein")});
    /**
     * Starts with a space rather than an empty string, so the label has text height before the
     * first load.
     */
    private final JLabel message = new JLabel(" ");

    private final JButton[] stepButtons = new JButton[STATUSES.length];
    private final JButton next = new JButton(AppLocal.getIntString("food.orders.next"));
    /**
     * Exists only while the view is active: created in activate and cleared in deactivate.
     */
    private javax.swing.Timer timer;

    public FoodOrdersPanel(AppView app) {
        super(new BorderLayout(0, 8));
        this.app = app;
        setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
        unfinished.setFont(FONT);
        typeFilter.setFont(FONT);
        JButton refresh = new JButton(AppLocal.getIntString("food.orders.refresh"));
        refresh.setFont(FONT);
        top.add(unfinished);
        top.add(typeFilter);
        top.add(refresh);
        top.add(message);
        add(top, BorderLayout.NORTH);

        table.setFont(FONT);
        table.setRowHeight(34);
        table.getTableHeader().setFont(BOLD);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One preferred width per column, nine in all, in the same order as the model's columns.
        int[] widths = {70, 60, 70, 100, 130, 200, 90, 380, 60};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        // Column 3 holds the localized status and column 6 the formatted total.
        table.getColumnModel().getColumn(3).setCellRenderer(new StatusRenderer());
        table.getColumnModel().getColumn(6).setCellRenderer(rightAligned());
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        for (int i = 0; i < STATUSES.length; i++) {
            final String status = STATUSES[i];
            // Each button captures its own status string, so a click sets exactly that status on
            // the selected order.
            JButton b = new JButton(statusName(status));
            b.setFont(BOLD);
            b.setForeground(Color.WHITE);
            b.setBackground(statusColor(status));
            b.setOpaque(true);
            b.setBorderPainted(false);
            b.setPreferredSize(new Dimension(120, 46));
            b.addActionListener(e -> setStatus(status));
            stepButtons[i] = b;
            bottom.add(b);
        }
        next.setFont(BOLD);
        next.setPreferredSize(new Dimension(150, 46));
        next.addActionListener(e -> advance());
        bottom.add(next);
        add(bottom, BorderLayout.SOUTH);

        refresh.addActionListener(e -> reload());
        unfinished.addActionListener(e -> reload());
        typeFilter.addActionListener(e -> reload());
        // Every selection change re-evaluates the buttons, including the reselection that reload
        // performs.
        table.getSelectionModel().addListSelectionListener(e -> updateButtons());
        // Nothing is selected yet, so all status buttons and the next button start disabled.
        updateButtons();
    }

    /** Localized name of a status. */
    static String statusName(String status) {
        // Also used by StatusRenderer, which matches the displayed text back to a status through
        // this same name.
        return AppLocal.getIntString("food.status." + status);
    }

    /**
     * delivered and any unrecognized status fall through to the grey default.
     */
    static Color statusColor(String status) {
        switch (status) {
            case "received": return new Color(0xE67E22);
            case "cooking": return new Color(0xC0392B);
            case "done": return new Color(0x1E9E5A);
            case "delivering": return new Color(0x2E86DE);
            default: return new Color(0x5F6B7A);
        }
    }

    private static DefaultTableCellRenderer rightAligned() {
        DefaultTableCellRenderer r = new DefaultTableCellRenderer();
        r.setHorizontalAlignment(SwingConstants.RIGHT);
        return r;
    }

    private static final class StatusRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int col) {
            // The base call sets the text and the default colours first, and the status colouring
            // then overrides them.
            super.getTableCellRendererComponent(t, value, selected, focus, row, col);
            setFont(BOLD);
            setHorizontalAlignment(SwingConstants.CENTER);
            // Selected rows keep the selection colours. Otherwise the cell text is compared with
            // each localized status name, and the last matching status sets the background.
            if (!selected && value instanceof String) {
                for (String s : STATUSES) {
                    if (statusName(s).equals(value)) {
                        setForeground(Color.WHITE);
                        setBackground(statusColor(s));
                    }
                }
            }
            return this;
        }
    }

    private FoodDb.Order selected() {
        int row = table.getSelectedRow();
        // The view row is checked against the size of shown before being converted, and shown is
        // indexed in model order.
        return row >= 0 && row < shown.size() ? shown.get(table.convertRowIndexToModel(row)) : null;
    }

    private void updateButtons() {
        FoodDb.Order o = selected();
        for (int i = 0; i < STATUSES.length; i++) {
            // The delivery steps only apply to delivery orders.
            boolean delivering = STATUSES[i].equals("delivering")
                    || STATUSES[i].equals("delivered");
            // For a takeaway order, received, cooking and done are enabled while delivering and
            // delivered stay disabled. A delivery order enables all five.
            stepButtons[i].setEnabled(o != null && !(delivering && !"delivery".equals(o.type)));
        }
        // Enabled only when FoodDb.next reports a following status for this order's type and
        // current status.
        next.setEnabled(o != null && FoodDb.next(o.type, o.status) != null);
    }

    private void setStatus(String status) {
        FoodDb.Order o = selected();
        if (o == null) {
            return;
        }
        try {
            // Writes the new status, then reloads, which re-reads the list and reselects the same
            // order by id.
            FoodDb.setStatus(app.getSession().getConnection(), o.id, status);
            reload();
        } catch (SQLException e) {
            // On failure, a warning titled with the view's title shows the database message, and
            // the table is not reloaded.
            fail(e);
        }
    }

    private void advance() {
        FoodDb.Order o = selected();
        // When the order has no following status, nothing is written.
        String next = o == null ? null : FoodDb.next(o.type, o.status);
        if (next != null) {
            setStatus(next);
        }
    }

    private void fail(Exception e) {
        JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
    }

    private void reload() {
        // The id is captured before the rows are cleared, because clearing the model drops the
        // selection.
        String keepId = selected() == null ? null : selected().id;
        try {
            // Passes 7 and the unfinished flag to FoodDb.orders. If this call throws, the rows
            // from the last successful load stay, since clearing happens after it.
            List<FoodDb.Order> all = FoodDb.orders(app.getSession().getConnection(), 7, unfinished.isSelected());
            int filter = typeFilter.getSelectedIndex();
            // Index 0, all types, leaves wanted null, and every order passes the filter.
            String wanted = filter == 1 ? "takeaway"
                    : filter == 2 ? "delivery"
                    : filter == 3 ? "dinein" : null;
            shown.clear();
            model.setRowCount(0);
            // Times are shown as month-day hour:minute. A missing creation time gives an empty
            // cell.
            SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm");
            for (FoodDb.Order o : all) {
                if (wanted != null && !wanted.equals(o.type)) {
                    continue;
                }
                shown.add(o);
                // With a customer name and a phone the cell reads "name phone". With no customer
                // it shows the phone alone, which may be empty.
                String who = o.customer.isEmpty() ? o.phone : o.customer + (o.phone.isEmpty() ? "" : " " + o.phone);
                // Delivery orders show their address, and every other type shows the place.
                String where = "delivery".equals(o.type) ? o.address : o.place;
                model.addRow(new Object[]{
                    o.created == null ? "" : time.format(o.created),
                    o.ticketNo == null ? "" : o.ticketNo,
                    AppLocal.getIntString("food.type." + o.type),
                    statusName(o.status),
                    who,
                    where,
                    Formats.CURRENCY.formatValue(o.total),
                    o.items,
                    o.paid ? "✓" : ""
                });
            }
            message.setText(AppLocal.getIntString("food.orders.count", String.valueOf(shown.size())));
            // Rows are added in the same order as shown, so index i is both the list index and the
            // model row to reselect.
            if (keepId != null) {
                for (int i = 0; i < shown.size(); i++) {
                    if (shown.get(i).id.equals(keepId)) {
                        table.setRowSelectionInterval(i, i);
                    }
                }
            }
        } catch (SQLException e) {
            message.setText(e.getMessage());
        }
        // Runs on both the success and the failure path, so the buttons never point at a row that
        // no longer exists.
        updateButtons();
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.FoodOrders");
    }

    @Override
    public void activate() throws BasicException {
        // Loads once immediately, then the Swing timer runs reload on the event thread every 8000
        // ms until deactivate.
        reload();
        timer = new javax.swing.Timer(8000, e -> reload());
        timer.start();
    }

    @Override
    public boolean deactivate() {
        // Stops the polling, and always returns true, so leaving the view is never refused.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
