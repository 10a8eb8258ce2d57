/*
 * A Swing screen that lists food batches read through FoodDb and lets staff receive, recount or
 * discard them. The table model and the `shown` list are refilled together by reload, so a view
 * row number indexes both the batch list and its table row; the renderer and selected() depend on
 * that. Receiving writes a new batch plus an incoming stock-diary movement. Discarding writes an
 * outgoing movement and then zeroes the batch. Recounting only rewrites the units. Every action,
 * every filter change and activate end in reload.
 */
package com.brivaro.pos.food;

import com.brivaro.basic.BasicException;
import com.brivaro.format.Formats;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.inventory.MovementReason;
import com.brivaro.pos.ticket.ProductInfoExt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import static com.brivaro.pos.food.FoodConfig.AMBIENT;
import static com.brivaro.pos.food.FoodConfig.CHILLED;
import static com.brivaro.pos.food.FoodConfig.FROZEN;

/**
 * Food batches: receive a made batch, see what is on the shelf and until
 * when, and keep the count honest. This screen shows the expiry loudly, it
 * does not quietly throw stock away. Discarding is a deliberate button press
 * that is booked as a stock movement.
 */
public class FoodBatchPanel extends JPanel implements JPanelView {

    /**
     * Shared by the table, the filter controls and the action buttons; BOLD is the same face with
     * bold weight.
     */
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 15);
    private static final Font BOLD = FONT.deriveFont(Font.BOLD);

    private final AppView app;
    private final DataLogicSales dlSales;

    /**
     * Holds one row per entry in `shown`, in the same order, with eight display columns whose
     * positions the renderer and the width array rely on.
     */
    private final DefaultTableModel model;
    private final JTable table;
    /**
     * Index 0 means all storage types, and 1, 2 and 3 map to ambient, chilled and frozen; reload
     * reads only the index, so the item order here must not change.
     */
    private final JComboBox<String> storageFilter;
    private final JCheckBox soon;
    /**
     * The near-expiry window in days; reload uses it for the filter and the warning counters, and
     * the renderer uses it for the orange highlight.
     */
    private final JSpinner soonDays;
    /**
     * Passed straight to FoodDb.batches, so which rows count as "with stock" is decided there.
     */
    private final JCheckBox withStock;
    /**
     * Shows either the expired/near summary after a reload or the message of a failed query.
     */
    private final JLabel message;

    /** The rows shown, so a click can find the right batch. */
    private final List<FoodDb.Batch> shown = new ArrayList<>();

    public FoodBatchPanel(AppView app) {
        super(new BorderLayout(0, 8));
        this.app = app;
        // The sales data logic is looked up by its class name on the app and cast, and it is used
        // for product lookups and stock-diary inserts.
        this.dlSales = (DataLogicSales) app.getBean(
                "com.brivaro.pos.forms.DataLogicSales");
        setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        model = new DefaultTableModel(new Object[]{
            AppLocal.getIntString("food.col.product"),
            AppLocal.getIntString("food.col.batch"),
            AppLocal.getIntString("food.col.made"),
            AppLocal.getIntString("food.col.expiry"),
            AppLocal.getIntString("food.col.daysleft"),
            AppLocal.getIntString("food.col.left"),
            AppLocal.getIntString("food.col.received"),
            AppLocal.getIntString("food.col.storage")}, 0) {
            // Cells are read-only; all changes go through the receive, adjust and discard buttons.
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        table = new JTable(model);
        table.setFont(FONT);
        table.setRowHeight(32);
        table.getTableHeader().setFont(BOLD);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One preferred width per column, in model order, covering all eight columns.
        int[] widths = {260, 120, 100, 100, 70, 80, 80, 80};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        // DefaultTableModel reports Object for every column, so this renderer draws every cell.
        table.setDefaultRenderer(Object.class, new RowRenderer());

        storageFilter = new JComboBox<>(new String[]{
            AppLocal.getIntString("food.storage.all"),
            AppLocal.getIntString("food.storage.ambient"),
            AppLocal.getIntString("food.storage.chilled"),
            AppLocal.getIntString("food.storage.frozen")});
        soon = new JCheckBox(AppLocal.getIntString("food.batch.soon"));
        // Starts at 3 days and allows 0 to 365 in steps of 1.
        soonDays = new JSpinner(new SpinnerNumberModel(3, 0, 365, 1));
        // Starts checked, so empty batches are hidden unless the user opts to see them.
        withStock = new JCheckBox(AppLocal.getIntString("food.batch.withstock"), true);
        // A single space keeps the label's height before the first summary arrives.
        message = new JLabel(" ");

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 4));
        for (Component c : new Component[]{storageFilter, soon, soonDays, withStock}) {
            c.setFont(FONT);
        }
        top.add(new JLabel(AppLocal.getIntString("food.col.storage")));
        top.add(storageFilter);
        top.add(soon);
        top.add(soonDays);
        top.add(new JLabel(AppLocal.getIntString("food.batch.days")));
        top.add(withStock);
        top.add(message);
        add(top, BorderLayout.NORTH);

        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        JButton receive = button("food.batch.receive");
        JButton adjust = button("food.batch.adjust");
        JButton discard = button("food.batch.discard");
        receive.addActionListener(e -> receive());
        adjust.addActionListener(e -> adjust());
        discard.addActionListener(e -> discard());
        bottom.add(receive);
        bottom.add(adjust);
        bottom.add(discard);
        add(bottom, BorderLayout.SOUTH);

        // Any filter change re-reads the batches at once; there is no separate search button.
        storageFilter.addActionListener(e -> reload());
        soon.addActionListener(e -> reload());
        soonDays.addChangeListener(e -> reload());
        withStock.addActionListener(e -> reload());
    }

    /**
     * Gives every action button the same bold text and a fixed 150 by 44 size.
     */
    private static JButton button(String key) {
        JButton b = new JButton(AppLocal.getIntString(key));
        b.setFont(BOLD);
        b.setPreferredSize(new Dimension(150, 44));
        return b;
    }

    /** Highlights batches that are out of date or close to it. */
    private final class RowRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable t, Object value,
                boolean selected, boolean focus, int row, int col) {
            super.getTableCellRendererComponent(t, value, selected, focus, row, col);
            // Converting to the model index keeps the right-alignment on days left, units left and
            // received even if the user drags columns around.
            int m = t.convertColumnIndexToModel(col);
            setHorizontalAlignment(m >= 4 && m <= 6 ? SwingConstants.RIGHT : SwingConstants.LEFT);
            // Selected rows keep the selection colours, and the size check guards against painting
            // a row before `shown` has caught up with the model.
            if (!selected && row < shown.size()) {
                FoodDb.Batch b = shown.get(row);
                // Negative days left paints light red, and anything up to the spinner value paints
                // light orange. For example, with the window at 3, a value of -1 is red, 2 is
                // orange, 4 is white, and a batch with no expiry is white.
                Integer left = b.daysLeft(LocalDate.now());
                if (left != null && left < 0) {
                    setBackground(new Color(0xfadbd8));
                } else if (left != null && left <= ((Integer) soonDays.getValue()).intValue()) {
                    setBackground(new Color(0xfdebd0));
                } else {
                    setBackground(Color.WHITE);
                }
                setForeground(Color.BLACK);
            }
            return this;
        }
    }

    /**
     * Uses the session's connection for every FoodDb call on this screen.
     */
    private Connection connection() throws SQLException {
        return app.getSession().getConnection();
    }

    /**
     * Returns null when nothing is selected, and adjust and discard then do nothing.
     */
    private FoodDb.Batch selected() {
        int row = table.getSelectedRow();
        return row >= 0 && row < shown.size() ? shown.get(row) : null;
    }

    /**
     * Any stored value other than chilled or frozen, including null, gets the ambient label,
     * matching FoodConfig.storage.
     */
    static String storageName(String storage) {
        return AppLocal.getIntString("food.storage." +
                (CHILLED.equals(storage) || FROZEN.equals(storage) ? storage : AMBIENT));
    }

    private void reload() {
        try {
            int filter = storageFilter.getSelectedIndex();
            // A null wanted value means no storage filter.
            String wanted = filter == 1 ? AMBIENT : filter == 2 ? CHILLED :
                    filter == 3 ? FROZEN : null;
            LocalDate today = LocalDate.now();
            int days = ((Integer) soonDays.getValue()).intValue();
            // Both lists are cleared together so row indexes stay aligned for the renderer and
            // selected().
            shown.clear();
            model.setRowCount(0);
            int expired = 0;
            int near = 0;
            for (FoodDb.Batch b : FoodDb.batches(connection(), withStock.isSelected())) {
                // Normalised the same way as storageName, so unknown storage values are filtered
                // as ambient.
                String storage = CHILLED.equals(b.storage) || FROZEN.equals(b.storage) ?
                        b.storage : AMBIENT;
                Integer left = b.daysLeft(today);
                if (wanted != null && !wanted.equals(storage)) {
                    continue;
                }
                // With the near-expiry box ticked, batches that have no expiry, or that are
                // further out than the window, are skipped. Expired ones stay. With a window of 3,
                // a batch at 5 days is hidden and one at -2 is kept.
                if (soon.isSelected() && (left == null || left.intValue() > days)) {
                    continue;
                }
                // The warning counts only stock you still actually have.
                if (b.units > 0) {
                    // Expired takes precedence, so a batch is counted in only one of the two
                    // totals.
                    if (left != null && left.intValue() < 0) {
                        expired++;
                    } else if (left != null && left.intValue() <= days) {
                        near++;
                    }
                }
                // Added to `shown` in the same pass as the table row, keeping both in step.
                shown.add(b);
                model.addRow(new Object[]{b.productName, b.batchNo,
                    b.made == null ? "" : b.made.toString(),
                    b.expiry == null ? "" : b.expiry.toString(),
                    left == null ? "" : left,
                    Formats.DOUBLE.formatValue(b.units),
                    Formats.DOUBLE.formatValue(b.received),
                    storageName(storage)});
            }
            message.setText(AppLocal.getIntString("food.batch.summary",
                    String.valueOf(expired), String.valueOf(near)));
        } catch (SQLException e) {
            // On a failed query the summary is replaced by the error text, and the table keeps
            // whatever rows were added before the failure.
            message.setText(e.getMessage());
        }
    }

    /** Take a freshly made batch onto the shelf. */
    private void receive() {
        JTextField code = new JTextField(16);
        JTextField batchNo = new JTextField(16);
        JTextField made = new JTextField(LocalDate.now().toString(), 12);
        JTextField expiry = new JTextField(12);
        JTextField quantity = new JTextField("1", 8);
        JComboBox<String> storage = new JComboBox<>(new String[]{
            AppLocal.getIntString("food.storage.ambient"),
            AppLocal.getIntString("food.storage.chilled"),
            AppLocal.getIntString("food.storage.frozen")});
        JLabel found = new JLabel(" ");
        found.setFont(BOLD);
        // A one-element array lets the lookup lambda store the found product for the code after
        // the dialog.
        final ProductInfoExt[] product = new ProductInfoExt[1];

        JButton find = new JButton(AppLocal.getIntString("food.batch.find"));
        // Runs on the Find button, on Enter in the code field, and once more after OK if no
        // product was found yet.
        Runnable look = () -> {
            try {
                // A blank code gives no product without querying the database.
                ProductInfoExt p = code.getText().trim().isEmpty() ? null :
                        dlSales.getProductInfoByCode(code.getText().trim());
                product[0] = p;
                found.setText(p == null ? AppLocal.getIntString("food.batch.notfound") :
                        p.getName());
                if (p != null) {
                    // Pre-fill storage and a suggested expiry from the product.
                    String s = FoodConfig.storage(p.getProperties());
                    // The combo index follows the order of the storage list just above: 0 ambient,
                    // 1 chilled, 2 frozen.
                    storage.setSelectedIndex(CHILLED.equals(s) ? 1 :
                            FROZEN.equals(s) ? 2 : 0);
                    int shelf = FoodConfig.shelfDays(p.getProperties());
                    // The expiry is suggested only when the field is still empty, so a typed date
                    // is never overwritten. A shelf life of 5 turns the made date into the date
                    // five days later.
                    if (shelf > 0 && expiry.getText().trim().isEmpty()) {
                        expiry.setText(expiryFrom(made.getText(), shelf));
                    }
                }
            } catch (BasicException ex) {
                found.setText(ex.getMessage());
            }
        };
        find.addActionListener(e -> look.run());
        code.addActionListener(e -> look.run());

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.add(new JLabel(AppLocal.getIntString("food.batch.code")));
        JPanel codeRow = new JPanel(new BorderLayout(6, 0));
        codeRow.add(code, BorderLayout.CENTER);
        codeRow.add(find, BorderLayout.EAST);
        form.add(codeRow);
        form.add(new JLabel(AppLocal.getIntString("food.col.product")));
        form.add(found);
        form.add(new JLabel(AppLocal.getIntString("food.col.batch")));
        form.add(batchNo);
        form.add(new JLabel(AppLocal.getIntString("food.col.made")));
        form.add(made);
        form.add(new JLabel(AppLocal.getIntString("food.col.expiry")));
        form.add(expiry);
        form.add(new JLabel(AppLocal.getIntString("food.batch.quantity")));
        form.add(quantity);
        form.add(new JLabel(AppLocal.getIntString("food.col.storage")));
        form.add(storage);

        // Cancelling or closing the dialog returns before anything is validated or written.
        if (JOptionPane.showConfirmDialog(this, form,
                AppLocal.getIntString("food.batch.receive"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        if (product[0] == null) {
            // The dialog may be closed right after scanning, without pressing Find.
            look.run();
        }
        try {
            if (product[0] == null) {
                throw new IllegalArgumentException(AppLocal.getIntString("food.batch.notfound"));
            }
            if (batchNo.getText().trim().isEmpty()) {
                throw new IllegalArgumentException(AppLocal.getIntString("food.batch.needno"));
            }
            // Checks run in order: product, batch number, quantity, then dates. The first failure
            // is shown as a warning and nothing is written.
            double units = parseQuantity(quantity.getText());
            Date madeDate = date(made.getText());
            Date expiryDate = date(expiry.getText());
            // Both dates are optional, and they are compared only when both are present. An expiry
            // on the same day as making is allowed.
            if (madeDate != null && expiryDate != null && expiryDate.before(madeDate)) {
                throw new IllegalArgumentException(AppLocal.getIntString("food.batch.baddates"));
            }
            FoodDb.Batch b = new FoodDb.Batch();
            b.product = product[0].getID();
            b.productName = product[0].getName();
            b.batchNo = batchNo.getText().trim();
            b.made = madeDate;
            b.expiry = expiryDate;
            b.units = units;
            // A new batch starts with everything it received still on the shelf; later recounts
            // change only units.
            b.received = units;
            // Maps the combo position back to the stored constant, in the same order as the list
            // above.
            b.storage = new String[]{AMBIENT, CHILLED, FROZEN}[storage.getSelectedIndex()];
            // The batch row is written before the stock movement below.
            FoodDb.addBatch(connection(), b);
            // Putting a batch on the shelf is stock moving into this location.
            dlSales.getStockDiaryInsert().exec(UUID.randomUUID().toString(),
                    new java.util.Date(), MovementReason.IN_PURCHASE.getKey(),
                    app.getInventoryLocation(), b.product, null, units,
                    product[0].getPriceBuy(), app.getAppUserView().getUser().getName(),
                    null, b.batchNo);
            // Reloads so the new batch appears and the warning counts are recomputed.
            reload();
        } catch (IllegalArgumentException | SQLException | BasicException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Expects an ISO year-month-day date. An unreadable made date yields an empty string, so the
     * expiry field just stays blank.
     */
    static String expiryFrom(String made, int days) {
        try {
            return LocalDate.parse(made.trim()).plusDays(days).toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * A blank field means no date, while an unreadable one aborts receiving with a message that
     * quotes the typed text.
     */
    static Date date(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Date.valueOf(LocalDate.parse(text.trim()));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(AppLocal.getIntString("food.batch.baddate", text.trim()));
        }
    }

    /**
     * A comma is read as the decimal point, so "2,5" gives 2.5. Zero, negative and unreadable
     * values all end in the same error.
     */
    static double parseQuantity(String text) {
        try {
            double v = Double.parseDouble(text.trim().replace(',', '.'));
            if (v > 0) {
                return v;
            }
        } catch (RuntimeException e) {
            // Unreadable numbers fall through to the error below.
        }
        throw new IllegalArgumentException(AppLocal.getIntString("food.batch.badquantity"));
    }

    /** Count the shelf again: fix what is left after giving some away, or a miscount. */
    private void adjust() {
        // Without a selected row the button does nothing.
        FoodDb.Batch b = selected();
        if (b == null) {
            return;
        }
        String answer = JOptionPane.showInputDialog(this,
                AppLocal.getIntString("food.batch.adjustask", b.batchNo),
                Formats.DOUBLE.formatValue(b.units));
        if (answer == null) {
            return;
        }
        try {
            // A comma is read as the decimal point, as when receiving, so "2,5" gives 2.5.
            double v = Double.parseDouble(answer.trim().replace(',', '.'));
            // Unlike parseQuantity, the value is not checked to be positive, so 0 or a negative
            // count is stored as typed. No stock movement is booked for a recount.
            FoodDb.setUnits(connection(), b.id, v);
            reload();
        } catch (NumberFormatException | SQLException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Remove what is on the shelf for good, and book it as a stock loss. */
    private void discard() {
        FoodDb.Batch b = selected();
        if (b == null) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                AppLocal.getIntString("food.batch.discardask", b.productName, b.batchNo),
                getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // A loss is booked only when units remain. It moves out the full remaining amount as a
            // negative quantity with a cost of 0.0, under the breakage reason and tagged with the
            // batch number.
            if (b.units > 0) {
                dlSales.getStockDiaryInsert().exec(UUID.randomUUID().toString(),
                        new java.util.Date(), MovementReason.OUT_BREAK.getKey(),
                        app.getInventoryLocation(), b.product, null, -b.units, 0.0,
                        app.getAppUserView().getUser().getName(), null, b.batchNo);
            }
            // Units are set to zero even when already zero, so the batch stays on record but
            // leaves the with-stock view.
            FoodDb.setUnits(connection(), b.id, 0.0);
            reload();
        } catch (SQLException | BasicException ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.FoodBatch");
    }

    @Override
    public void activate() throws BasicException {
        reload();
    }

    @Override
    public boolean deactivate() {
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
