/*
 * Lists every product's variant stock lines in a read-only, sortable Swing table with live
 * filtering, a summary line, printing and CSV export. Both activate and the refresh button call
 * load, which empties the model, runs one products query, expands each row's ATTRIBUTES XML
 * through linesOf into Line rows, and then calls applyFilter. applyFilter installs a new row
 * filter built from the search text, the two check boxes and the low-stock limit, then calls
 * showSummary, which counts only the rows left visible. The limit spinner is read by the filter,
 * the summary and the stock renderer's colouring, so changing it both refilters and repaints.
 * Printing and CSV export read from the table's view, so they follow the current filter and sort.
 */
package com.brivaro.pos.inventory;

import com.brivaro.basic.BasicException;
import com.brivaro.format.Formats;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.ticket.ProductOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The size-run (variant) stock register: one row per variant-level stock line
 * across every product — reference, colour, size, price and the line's own
 * stock. Variant stock is read from the products ATTRIBUTES XML; the table is
 * read-only and can be printed or exported as CSV.
 */
public class VariantStockPanel extends JPanel implements JPanelView {

    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
    /**
     * Stock cell colours: SOLD_OUT for zero or negative stock, LOW for stock above zero up to the
     * spinner limit, UNCOUNTED for lines with no stock value.
     */
    private static final Color SOLD_OUT = new Color(0xC62828);
    private static final Color LOW = new Color(0xE65100);
    private static final Color UNCOUNTED = new Color(0x9E9E9E);

    /**
     * Model column indices. They must match the order of the header names built in the constructor
     * and of the cells load adds per row, because the renderers, filter and summary read cells by
     * these numbers. The search filter scans COL_REF through COL_SIZE as a range, so those four
     * text columns must stay contiguous.
     */
    private static final int COL_REF = 0;
    private static final int COL_NAME = 1;
    private static final int COL_COLOR = 2;
    private static final int COL_SIZE = 3;
    private static final int COL_PRICE = 4;
    private static final int COL_STOCK = 5;

    /** One variant-level row — the unit the view and the exports share. */
    public static final class Line {

        public final String reference;
        public final String name;
        public final String color;
        public final String size;
        /**
         * Price and stock are boxed, so either can be null. A null stock marks an uncounted line:
         * it is shown as a grey dash and dropped by the counted-only and low-only filters.
         */
        public final Double price;
        public final Double stock;

        /**
         * Takes colour, size, price and stock from the variant; reference and name come from the
         * product row.
         */
        Line(String reference, String name, ProductOptions.Variant v) {
            this.reference = reference;
            this.name = name;
            this.color = v.color;
            this.size = v.size;
            this.price = v.price;
            this.stock = v.stock;
        }
    }

    private final AppView app;
    private final DefaultTableModel model;
    private final JTable table;
    /**
     * Sorting and filtering change only the view order. Any code that reads the model from a view
     * row index must convert it first, as showSummary does.
     */
    private final TableRowSorter<TableModel> sorter;

    private final JTextField search = new JTextField(16);
    private final JCheckBox lowOnly = new JCheckBox(AppLocal.getIntString("label.vslowonly"));
    /**
     * Counted-only starts selected, so uncounted lines stay hidden until the user clears it.
     */
    private final JCheckBox countedOnly = new JCheckBox(AppLocal.getIntString("label.vscountedonly"), true);
    /**
     * Low-stock limit: default 3, range 0 to 9999, step 1. The filter, the summary and the stock
     * renderer read it through limit().
     */
    private final JSpinner lowLimit = new JSpinner(new SpinnerNumberModel(3, 0, 9999, 1));
    private final JLabel summary = new JLabel(" ");

    public VariantStockPanel(AppView app) {
        super(new BorderLayout(0, 8));
        this.app = app;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        String[] names = {AppLocal.getIntString("label.prodref"),
            AppLocal.getIntString("label.prodname"),
            AppLocal.getIntString("label.productcolor"),
            AppLocal.getIntString("label.productsize"),
            AppLocal.getIntString("label.optionprice"),
            AppLocal.getIntString("label.optionstock")};
        // No cell is ever editable, which keeps the register read-only.
        model = new DefaultTableModel(names, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public Class<?> getColumnClass(int column) {
                // numeric columns sort numerically; the values stay raw (prices are
                // rendered by a Formats-aware cell renderer, leaving export exact)
                return column == COL_PRICE || column == COL_STOCK ? Double.class : String.class;
            }
        };

        table = new JTable(model);
        table.setFont(FONT);
        table.setRowHeight(30);
        table.getTableHeader().setFont(FONT.deriveFont(Font.BOLD));
        table.setFillsViewportHeight(true);
        sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);

        table.getColumnModel().getColumn(COL_REF).setPreferredWidth(110);
        table.getColumnModel().getColumn(COL_NAME).setPreferredWidth(260);
        table.getColumnModel().getColumn(COL_COLOR).setPreferredWidth(110);
        table.getColumnModel().getColumn(COL_SIZE).setPreferredWidth(90);
        table.getColumnModel().getColumn(COL_PRICE).setPreferredWidth(110);
        table.getColumnModel().getColumn(COL_STOCK).setPreferredWidth(90);

        // prices are shown in the currency format; quantities format plainly
        table.getColumnModel().getColumn(COL_PRICE).setCellRenderer(new NumberRenderer(false));
        // The true flag selects stock rendering: bold text, a dash for null, and colouring by the
        // limit.
        table.getColumnModel().getColumn(COL_STOCK).setCellRenderer(new NumberRenderer(true));

        search.setFont(FONT);
        lowOnly.setFont(FONT);
        countedOnly.setFont(FONT);
        lowLimit.setFont(FONT);
        lowLimit.setPreferredSize(new Dimension(70, 30));
        summary.setFont(FONT);

        JButton refresh = button(AppLocal.getIntString("button.vsrefresh"));
        JButton print = button(AppLocal.getIntString("button.vsprint"));
        JButton save = button(AppLocal.getIntString("button.vscsv"));
        // Refresh re-runs the full query; apart from activate, nothing else reloads the rows.
        refresh.addActionListener(e -> load());
        print.addActionListener(e -> printTable());
        save.addActionListener(e -> saveCsv());

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        top.add(label(AppLocal.getIntString("label.search")));
        top.add(search);
        top.add(countedOnly);
        top.add(lowOnly);
        top.add(label(AppLocal.getIntString("label.vslowlimit")));
        top.add(lowLimit);
        top.add(refresh);
        top.add(print);
        top.add(save);

        // Every kind of text change rebuilds the filter, so the view tracks the search box while
        // the user types.
        DocumentListener refilter = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        };
        search.getDocument().addDocumentListener(refilter);
        lowOnly.addActionListener(e -> applyFilter());
        countedOnly.addActionListener(e -> applyFilter());
        // A new limit also changes which stock cells the renderer marks as low, so the visible
        // rows are repainted as well as refiltered.
        lowLimit.addChangeListener(e -> {
            applyFilter();
            table.repaint();
        });

        add(top, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(summary, BorderLayout.SOUTH);
    }

    private static JButton button(String text) {
        JButton b = new JButton(text);
        b.setFont(FONT);
        // Clicking a button does not take keyboard focus, so focus stays where it was, such as in
        // the search field.
        b.setFocusable(false);
        return b;
    }

    private static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(FONT);
        return l;
    }

    /**
     * Renders the price and stock columns from their raw Double values, which keeps the model
     * numeric for sorting and export.
     */
    private final class NumberRenderer extends DefaultTableCellRenderer {

        private final boolean stockColumn;

        NumberRenderer(boolean stockColumn) {
            this.stockColumn = stockColumn;
            setHorizontalAlignment(RIGHT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
            super.getTableCellRendererComponent(t, value, selected, focus, row, column);
            // The cast relies on the column holding only Double or null, as getColumnClass and
            // load provide.
            Double number = (Double) value;
            if (stockColumn) {
                setText(number == null ? "-" : plain(number));
                setFont(FONT.deriveFont(Font.BOLD));
                // DefaultTableCellRenderer.setForeground also stores the colour it uses for later
                // unselected cells. That is why each unselected cell sets its colour anew, while
                // selected cells keep the selection colours.
                if (!selected) {
                    // With the limit at 3: a stock of 0 or -1 gets SOLD_OUT, 2 or 3 gets LOW, 4
                    // keeps the table's colour, and null gets UNCOUNTED.
                    setForeground(number == null ? UNCOUNTED
                            : number <= 0 ? SOLD_OUT
                                    : number <= limit() ? LOW : t.getForeground());
                }
            } else {
                setText(number == null ? "" : Formats.CURRENCY.formatValue(number));
                setFont(FONT);
                if (!selected) {
                    setForeground(t.getForeground());
                }
            }
            return this;
        }
    }

    /**
     * The spinner value as a double, read at call time. applyFilter captures it once per call, so
     * the filter only sees a new limit after the next applyFilter.
     */
    private double limit() {
        return ((Number) lowLimit.getValue()).doubleValue();
    }

    /**
     * Reads every control's state once and freezes it into a new filter, so each control change
     * must call this method again to take effect. It ends by refreshing the summary for the new
     * visible set.
     */
    private void applyFilter() {
        // Trimmed and lower-cased, so matching ignores case and surrounding spaces. An empty
        // result turns text matching off.
        String text = search.getText().trim().toLowerCase();
        boolean low = lowOnly.isSelected();
        boolean counted = countedOnly.isSelected();
        double limit = limit();
        sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                Double stock = (Double) entry.getValue(COL_STOCK);
                if ((counted || low) && stock == null) { // low must mean <= X, so uncounted is excluded, not matched
                    return false;
                }
                // Stock equal to the limit still counts as low: with a limit of 3, a stock of 3
                // stays and 3.5 is dropped. Sold-out and negative lines also pass.
                if (low && stock > limit) {
                    return false;
                }
                if (!text.isEmpty()) {
                    boolean found = false;
                    // A row matches if any of reference, name, colour or size contains the text.
                    // Price and stock are not searched.
                    for (int c = COL_REF; c <= COL_SIZE; c++) {
                        found |= String.valueOf(entry.getValue(c)).toLowerCase().contains(text);
                    }
                    return found;
                }
                return true;
            }
        });
        showSummary();
    }

    /**
     * Uses the same split as the stock renderer: stock at or below zero is sold out, and stock
     * above zero up to the limit is low.
     */
    private void showSummary() {
        int soldOut = 0;
        int low = 0;
        double units = 0;
        double limit = limit();
        // Rows are walked in view order and read from the model, so the summary describes only the
        // rows the current filter leaves visible.
        for (int i = 0; i < table.getRowCount(); i++) {
            Double stock = (Double) model.getValueAt(table.convertRowIndexToModel(i), COL_STOCK);
            if (stock == null) {
                continue;
            }
            // Negative stock adds nothing to the unit total. Example, limit 3, visible stocks -2,
            // 0, 2, 5 plus one uncounted line: units 7, sold out 2, low 1, rows 5. Uncounted rows
            // count as rows but not in the totals.
            units += Math.max(0, stock);
            if (stock <= 0) {
                soldOut++;
            } else if (stock <= limit) {
                low++;
            }
        }
        // The four arguments fill the summary message in this order: visible rows, units, sold
        // out, low.
        summary.setText(AppLocal.getIntString("label.vssummary",
                String.valueOf(table.getRowCount()),
                plain(units),
                String.valueOf(soldOut),
                String.valueOf(low)));
    }

    private void load() {
        // Clearing first means a failed query leaves an empty table rather than stale rows.
        model.setRowCount(0);
        try {
            // The try block closes only the statement and the result set; the connection taken
            // from the session is not closed here.
            Connection c = app.getSession().getConnection();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT REFERENCE, NAME, ATTRIBUTES FROM products ORDER BY NAME");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each product row yields zero or more lines; products without parseable
                    // attributes add none.
                    for (Line line : linesOf(rs.getString(1), rs.getString(2), rs.getBytes(3))) {
                        model.addRow(new Object[]{line.reference, line.name, line.color,
                            line.size, line.price, line.stock});
                    }
                }
            }
        } catch (SQLException e) {
            // String.valueOf guards against getMessage returning null, which Throwable allows.
            JOptionPane.showMessageDialog(this, String.valueOf(e.getMessage()),
                    AppLocal.getIntString("Menu.VariantStock"), JOptionPane.WARNING_MESSAGE);
        }

        // Runs even after an error, so the filter and summary match whatever rows were loaded.
        applyFilter();
    }

    /** Variant-level lines of one product. */
    public static List<Line> linesOf(String reference, String name, byte[] attributes) {
        // Null, empty or malformed attribute XML gives an empty list rather than an exception, so
        // one bad product does not stop a load.
        List<Line> lines = new ArrayList<>();
        if (attributes == null || attributes.length == 0) {
            return lines;
        }
        Properties properties = new Properties();
        try {
            // Parses the bytes as a java.util.Properties XML document. A format error surfaces as
            // InvalidPropertiesFormatException, which is an IOException.
            properties.loadFromXML(new ByteArrayInputStream(attributes));
        } catch (IOException e) {
            return lines;
        }
        for (ProductOptions.Variant variant : ProductOptions.variants(properties)) {
            // A null reference or name becomes an empty string, so these two model columns never
            // hold null.
            lines.add(new Line(reference == null ? "" : reference,
                    name == null ? "" : name, variant));
        }
        return lines;
    }

    private void printTable() {
        try {
            // FIT_WIDTH shrinks the table to the page width when it is wider. The table prints its
            // view, so the current sort and filter apply, and the null arguments add no header or
            // footer text.
            table.print(JTable.PrintMode.FIT_WIDTH, null, null);
        } catch (PrinterException e) {
            JOptionPane.showMessageDialog(this, String.valueOf(e.getMessage()),
                    AppLocal.getIntString("Menu.VariantStock"), JOptionPane.WARNING_MESSAGE);
        }
    }

    private void saveCsv() {
        JFileChooser chooser = new JFileChooser();
        // Only proposes a file name. The user can pick any path, and an existing file is
        // overwritten without a prompt.
        chooser.setSelectedFile(new File("variant-stock.csv"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Opening the file is the step that can throw here; PrintWriter records later write errors
        // instead of throwing them.
        try (PrintWriter out = new PrintWriter(chooser.getSelectedFile(), StandardCharsets.UTF_8)) {
            out.print('\ufeff'); // byte-order mark so Excel opens the UTF-8 file correctly
            List<String> head = new ArrayList<>();
            // Headers and cells come from the table's view, so the CSV follows the on-screen
            // column order, sort and filter.
            for (int c = 0; c < table.getColumnCount(); c++) {
                head.add(csv(table.getColumnName(c)));
            }
            out.println(String.join(",", head));
            for (int r = 0; r < table.getRowCount(); r++) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < table.getColumnCount(); c++) {
                    Object v = table.getValueAt(r, c);
                    // Numbers go through plain() rather than the currency format, so exported
                    // prices stay exact; null cells become empty fields.
                    cells.add(csv(v instanceof Double ? plain((Double) v)
                            : v == null ? "" : v.toString()));
                }
                out.println(String.join(",", cells));
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, String.valueOf(e.getMessage()),
                    AppLocal.getIntString("Menu.VariantStock"), JOptionPane.WARNING_MESSAGE);
        }
    }

    private static String csv(String text) {
        // Every field is quoted and any inner quote is doubled, so say "2" wide becomes "say ""2""
        // wide".
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    private static String plain(double value) {
        // Whole values print without a decimal part, so 4.0 becomes 4. Other values use
        // Double.toString, so 2.5 stays 2.5.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.VariantStock");
    }

    @Override
    public void activate() throws BasicException {
        load();
    }

    @Override
    public boolean deactivate() {
        // Always lets the user leave; the panel holds no unsaved edits.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
