package com.brivaro.pos.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Period filter: a choice of preset spans plus a custom from/to date range.
 */
public final class DuoPeriod {

    public static final int ALL = 0;
    public static final int TODAY = 1;
    public static final int LAST7 = 2;
    public static final int THIS_MONTH = 3;
    public static final int LAST_MONTH = 4;
    public static final int CUSTOM = 5;

    public final JComboBox<String> box = new JComboBox<>(new String[]{
            DuoUi.t("ui.sales.period.all"), DuoUi.t("ui.dash.range.today"),
            DuoUi.t("ui.dash.range.last7"), DuoUi.t("ui.dash.range.thismonth"),
            DuoUi.t("ui.dash.range.lastmonth"), DuoUi.t("ui.dash.range.custom")});

    public final JTextField from = new JTextField();
    public final JTextField to = new JTextField();

    /** The from/to date fields. */
    private final JPanel fields = new JPanel(new FlowLayout(0, 6, 0));

    /** Skips the listeners while the box or the fields are set programmatically. */
    private boolean filling;

    /**
     * @param onChange runs after the preset changed or a date was committed;
     *                 the host reloads from there
     */
    public DuoPeriod(Runnable onChange) {
        // Selected before the listener is added, so construction never triggers onChange.
        box.setSelectedIndex(THIS_MONTH);
        box.setPreferredSize(new Dimension(160, 42));
        box.setMaximumRowCount(6);
        box.addActionListener(e -> {
            if (filling) return;
            // Picking a preset fills in its dates; a committed date switches
            // the box to custom.
            if (box.getSelectedIndex() != CUSTOM) fill();
            onChange.run();
        });

        for (JTextField f : new JTextField[]{from, to}) {
            f.setFont(DuoTheme.font(Font.PLAIN, 14));
            f.setPreferredSize(new Dimension(138, 42));
            DuoUi.datePickerOnClick(f);
            // Fires when the field's text is committed. Typing alone neither reloads nor switches
            // the box.
            f.addActionListener(e -> {
                if (filling) return;
                if (box.getSelectedIndex() != CUSTOM) {
                    // The flag stops the box listener from running onChange a second time for the
                    // same commit.
                    filling = true;
                    box.setSelectedIndex(CUSTOM);
                    filling = false;
                }
                onChange.run();
            });
        }
        from.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.dash.from"));
        to.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.dash.to"));

        fields.setOpaque(false);
        fields.add(from);
        JLabel dash = new JLabel("~");
        dash.setForeground(DuoTheme.MUTED);
        fields.add(dash);
        fields.add(to);

        // Shows the preset's dates at start; for This month, from the 1st to today.
        fill();
    }

    /** The date pair, for the host to lay out as it pleases. */
    public JComponent fields() {
        return fields;
    }

    /** The preset's index, or {@link #CUSTOM} for a typed range. */
    public int index() {
        return box.getSelectedIndex();
    }

    /** Inclusive start of the selected period. */
    public LocalDateTime start() {
        return range()[0];
    }

    /** Exclusive end of the selected period. */
    public LocalDateTime end() {
        return range()[1];
    }

    /** The preset's name, or the custom range as "from ~ to". */
    public String label() {
        // The preset name is returned even though the fields hold its dates.
        if (index() != CUSTOM) return String.valueOf(box.getSelectedItem());

        LocalDate a = date(from);
        LocalDate b = date(to);
        return (a == null ? "" : a.toString()) + " ~ " + (b == null ? "" : b.toString());
    }

    /** start, then end (exclusive). */
    private LocalDateTime[] range() {
        LocalDate today = LocalDate.now();
        LocalDate[] d = days(index(), today);
        // An empty or unparseable field counts as an open end.
        if (index() == CUSTOM) {
            LocalDate a = date(from);
            LocalDate b = date(to);
            // Reversed ends are swapped.
            if (a != null && b != null && b.isBefore(a)) {
                LocalDate x = a; a = b; b = x;
            }
            d = new LocalDate[]{a, b};
        }
        // An open end reaches back to 1970 or ten years ahead.
        return new LocalDateTime[]{
            d[0] == null ? LocalDateTime.of(1970, 1, 1, 0, 0) : d[0].atStartOfDay(),
            d[1] == null ? today.plusYears(10).atStartOfDay()
                         : d[1].plusDays(1).atStartOfDay()
        };
    }

    /** Inclusive calendar days of a preset; an open end reads as null. */
    static LocalDate[] days(int index, LocalDate today) {
        switch (index) {
            case TODAY:      return new LocalDate[]{today, today};
            case LAST7:      return new LocalDate[]{today.minusDays(6), today};
            case THIS_MONTH: return new LocalDate[]{today.withDayOfMonth(1), today};
            case LAST_MONTH: {
                // On 15 March this gives 1 February to the last day of February, leap years
                // included.
                LocalDate first = today.withDayOfMonth(1).minusMonths(1);
                return new LocalDate[]{first, today.withDayOfMonth(1).minusDays(1)};
            }
            case ALL:
            case CUSTOM:
            // Unknown indexes read as open on both ends. Custom dates come from the fields in
            // range().
            default:         return new LocalDate[]{null, null};
        }
    }

    /** Write a preset's range into the two fields — or blank them for ALL. */
    private void fill() {
        // CUSTOM is never filled: the listener skips it and the constructor runs with THIS_MONTH
        // selected.
        LocalDate[] d = days(index(), LocalDate.now());
        filling = true;
        from.setText(d[0] == null ? "" : d[0].toString());
        to.setText(d[1] == null ? "" : d[1].toString());
        filling = false;
    }

    /**
     * Returns null for blank or non-ISO text instead of throwing.
     */
    private static LocalDate date(JTextField f) {
        try {
            String s = f.getText().trim();
            return s.isEmpty() ? null : LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
