/*
 * Provides a Swing editor for a product's variants. Each Row holds color, size, price and stock
 * fields plus a remove button; rows are stacked in the rows panel and mirrored in rowList.
 * setVariants loads a list without notifying, and getVariants reads the fields back as
 * ProductOptions.Variant objects. Edits, adds and removes call the onChange callback unless the
 * loading flag is set. The grid is never left empty, and setEnabled locks or unlocks the add
 * button and every row, with rows created later taking the current state.
 */
package com.brivaro.pos.inventory;

import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.ticket.ProductOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The product's "Options" tab: a list of variants, one row per combination —
 * color, size, price and stock.
 */
public class OptionsPanel extends JPanel {

    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
    /** Column widths shared by the header row and every variant row so that
     *  labels line up with their fields. */
    private static final int COLOR_WIDTH = 170;
    private static final int SIZE_WIDTH  = 130;
    private static final int PRICE_WIDTH = 130;
    private static final int STOCK_WIDTH = 90;

    /**
     * Run after each reported change; when it is null, changes are simply not reported.
     */
    private final Runnable onChange;
    private final JPanel rows = new JPanel();
    private final JButton addButton = new JButton(AppLocal.getIntString("label.optionadd"));
    /**
     * Holds the same Row objects, in the same order, as the children of rows. getVariants and the
     * last-row check in Row read this list, so both must be updated together.
     */
    private final List<Row> rowList = new ArrayList<>();
    /**
     * True while the panel fills itself. It suppresses fireChange so that programmatic text
     * changes and placeholder rows are not reported as user edits.
     */
    private boolean loading;
    /**
     * The current enabled state. It is applied to rows created later and checked before Enter adds
     * a new row.
     */
    private boolean editable = true;

    private final class Row extends JPanel {
        final JTextField color = field(COLOR_WIDTH);
        final JTextField size  = field(SIZE_WIDTH);
        final JTextField price = field(PRICE_WIDTH);
        final JTextField stock = field(STOCK_WIDTH);
        final JButton remove = new JButton("\u2212");

        Row() {
            super(new FlowLayout(FlowLayout.LEFT, 6, 3));
            setOpaque(false);
            price.setHorizontalAlignment(JTextField.RIGHT);
            stock.setHorizontalAlignment(JTextField.RIGHT);
            remove.setFont(FONT);
            remove.setFocusable(false);
            remove.setToolTipText(AppLocal.getIntString("label.optionremove"));
            remove.setPreferredSize(new Dimension(40, 30));
            remove.addActionListener((ActionEvent e) -> removeRow(this));
            add(color);
            add(size);
            add(price);
            add(stock);
            add(remove);

            // Any text change in any of the four fields is reported, so typing fires onChange on
            // each keystroke.
            DocumentListener changed = new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { fireChange(); }
                @Override public void removeUpdate(DocumentEvent e) { fireChange(); }
                @Override public void changedUpdate(DocumentEvent e) { fireChange(); }
            };
            color.getDocument().addDocumentListener(changed);
            size.getDocument().addDocumentListener(changed);
            price.getDocument().addDocumentListener(changed);
            stock.getDocument().addDocumentListener(changed);

            // Enter on price moves to stock; Enter on the last row's stock
            // starts the next variant.
            price.addActionListener((ActionEvent e) -> stock.requestFocusInWindow());
            // Only the stock field of the last row adds a row, and only while the panel is
            // enabled; on other rows, Enter in stock does nothing.
            stock.addActionListener((ActionEvent e) -> {
                if ((rowList.get(rowList.size() - 1) == this) && editable) {
                    addRow().color.requestFocusInWindow();
                }
            });
        }

        void setEditable(boolean on) {
            color.setEnabled(on);
            size.setEnabled(on);
            price.setEnabled(on);
            stock.setEnabled(on);
            remove.setEnabled(on);
        }
    }

    public OptionsPanel(Runnable onChange) {
        super(new BorderLayout(0, 8));
        this.onChange = onChange;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JLabel help = new JLabel("<html><body style='width: 480px'>"
                + AppLocal.getIntString("label.optionhelp") + "</body></html>");
        help.setFont(FONT);
        add(help, BorderLayout.NORTH);

        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 3));
        header.setOpaque(false);
        header.add(headerLabel(AppLocal.getIntString("label.productcolor"), COLOR_WIDTH));
        header.add(headerLabel(AppLocal.getIntString("label.productsize"), SIZE_WIDTH));
        header.add(headerLabel(AppLocal.getIntString("label.optionprice"), PRICE_WIDTH));
        header.add(headerLabel(AppLocal.getIntString("label.optionstock"), STOCK_WIDTH));

        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.setOpaque(false);
        addButton.setFont(FONT);
        addButton.setFocusable(false);
        addButton.addActionListener((ActionEvent e) -> addRow().color.requestFocusInWindow());
        JPanel addLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        addLine.setOpaque(false);
        addLine.add(addButton);

        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        JPanel list = new JPanel(new BorderLayout());
        list.setOpaque(false);
        list.add(rows, BorderLayout.NORTH);
        list.add(addLine, BorderLayout.CENTER);
        body.add(header, BorderLayout.NORTH);
        body.add(list, BorderLayout.CENTER);

        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);

        // An empty list shows one blank row.
        setVariants(new ArrayList<>());
    }

    private static JLabel headerLabel(String text, int width) {
        JLabel l = new JLabel(text);
        l.setFont(FONT.deriveFont(Font.BOLD));
        l.setPreferredSize(new Dimension(width, 24));
        return l;
    }

    private static JTextField field(int width) {
        JTextField f = new JTextField();
        f.setFont(FONT);
        f.setPreferredSize(new Dimension(width, 30));
        return f;
    }

    private void fireChange() {
        if (!loading && onChange != null) {
            onChange.run();
        }
    }

    /**
     * Creates a row in the current enabled state, appends it to both rowList and rows, lays them
     * out again and reports a change. Callers that set loading first get no report.
     */
    private Row addRow() {
        Row row = new Row();
        row.setEditable(editable);
        rowList.add(row);
        rows.add(row);
        rows.revalidate();
        rows.repaint();
        fireChange();
        return row;
    }

    private void removeRow(Row row) {
        rowList.remove(row);
        rows.remove(row);
        // Never leave the grid empty: removing the last row leaves a blank one.
        if (rowList.isEmpty()) {
            // The replacement blank row is added with loading set so it does not fire by itself;
            // the single fireChange below reports the removal.
            loading = true;
            try {
                addRow();
            } finally {
                loading = false;
            }
        }
        rows.revalidate();
        rows.repaint();
        fireChange();
    }

    /** Fills the grid from the given variants (no change signal). */
    public void setVariants(List<ProductOptions.Variant> variants) {
        // loading stays set for the whole fill, so neither the addRow calls nor the setText
        // document events reach onChange. The finally block clears it even if reading a variant
        // throws.
        loading = true;
        try {
            rowList.clear();
            rows.removeAll();
            for (ProductOptions.Variant v : variants) {
                Row row = addRow();
                row.color.setText(v.color);
                row.size.setText(v.size);
                // A null price or stock shows as an empty field, and whole numbers lose their
                // decimal point through plain.
                row.price.setText(v.price == null ? "" : plain(v.price.doubleValue()));
                row.stock.setText(v.stock == null ? "" : plain(v.stock.doubleValue()));
            }
            if (rowList.isEmpty()) {
                addRow();
            }
        } finally {
            loading = false;
        }
        rows.revalidate();
        rows.repaint();
    }

    /** Current grid contents — may contain a blank or duplicate row. */
    public List<ProductOptions.Variant> getVariants() {
        List<ProductOptions.Variant> out = new ArrayList<>();
        for (Row row : rowList) {
            // Color and size are returned exactly as typed, untrimmed. Price and stock go through
            // number and become null when blank or unparsable.
            out.add(new ProductOptions.Variant(
                    row.color.getText(),
                    row.size.getText(),
                    number(row.price),
                    number(row.stock)));
        }
        return out;
    }

    private static Double number(JTextField field) {
        // Commas are removed before parsing, so "1,250.5" reads as 1250.5. Blank text, or anything
        // Double.valueOf rejects, returns null instead of throwing.
        String s = field.getText().replace(",", "").trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Besides the component's own state, this records editable so that later rows and the
        // Enter shortcut respect it, then toggles the add button and every existing row.
        super.setEnabled(enabled);
        this.editable = enabled;
        addButton.setEnabled(enabled);
        for (Row row : rowList) {
            row.setEditable(enabled);
        }
    }

    private static String plain(double value) {
        // Whole values print without a fraction, so 12.0 becomes "12"; other values use
        // String.valueOf, so 12.5 stays "12.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
