/*
 * Builds the dashboard's visuals in one look. bars and pie create JFreeChart charts and pass them
 * through style, which clears backgrounds, borders and legend frames and sets small muted fonts;
 * panel is the zoom-free, menu-free holder they go into. Spark and BarList paint themselves with
 * Graphics2D from data the caller sets. PALETTE gives the shared colour order, taken from its
 * start by bar series or categories, pie sections and list rows. Buckets cuts a time span into
 * hourly, daily or monthly slots for chart axes.
 */
package com.brivaro.pos.dashboard;

import com.brivaro.pos.ui.DuoTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.RangeType;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.general.DefaultPieDataset;

/**
 * The dashboard's charts in one look: flat bars and pies (JFreeChart), a small
 * sparkline, a ranked list with bars, and the time buckets the charts use.
 */
final class DashCharts {

    static final Color AMBER = new Color(0xF59E0B);
    static final Color CORAL = new Color(0xF87171);
    static final Color LILAC = new Color(0xC084FC);
    static final Color MINT = new Color(0x34D399);
    static final Color SKY = new Color(0x38BDF8);
    static final Color TEAL = new Color(0x14B8A6);
    static final Color VIOLET = new Color(0x8B5CF6);
    static final Color PINK = new Color(0xF472B6);

    /**
     * Order in which items are coloured; indexes wrap with modulo, so a ninth item takes VIOLET
     * again.
     */
    private static final Color[] PALETTE = { VIOLET, MINT, AMBER, SKY, CORAL, LILAC, TEAL, PINK };

    private DashCharts() { }

    /** An empty chart holder sized for a dashboard card, without menu or wheel zoom. */
    static ChartPanel panel() {
        // Starts with no chart; popup menu, wheel zoom and drag zoom are all switched off, so a
        // click or scroll on a card changes nothing.
        ChartPanel p = new ChartPanel(null);
        p.setPreferredSize(new Dimension(300, 230));
        p.setPopupMenu(null);
        p.setMouseWheelEnabled(false);
        p.setDomainZoomable(false);
        p.setRangeZoomable(false);
        p.setOpaque(false);
        return p;
    }

    /**
     * A vertical bar chart. With {@code colourPerBar} each category takes the next
     * colour, otherwise each series does; {@code wholeNumbers} keeps the axis on integers.
     */
    static JFreeChart bars(CategoryDataset data, boolean colourPerBar, boolean wholeNumbers,
            Color... colours) {
        // An empty varargs list falls back to PALETTE; given colours are used as they are, also
        // wrapping by modulo.
        Color[] paints = colours.length == 0 ? PALETTE : colours;
        boolean legend = data.getRowCount() > 1;
        JFreeChart chart = ChartFactory.createBarChart(null, null, null, data,
                PlotOrientation.VERTICAL, legend, true, false);
        style(chart);
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(null);
        plot.setOutlineVisible(false);
        plot.setRangeGridlinePaint(DuoTheme.LINE);
        plot.setRangeGridlineStroke(new BasicStroke(1f));
        plot.setDomainGridlinesVisible(false);

        // In per-bar mode getItemPaint is overridden to colour by column, so the bar in column 3
        // takes paints[3]; series paints below are still set, but the override decides each bar's
        // fill.
        BarRenderer renderer = colourPerBar
                ? new BarRenderer() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Paint getItemPaint(int row, int column) {
                        return paints[column % paints.length];
                    }
                }
                : new BarRenderer();
        renderer.setBarPainter(new StandardBarPainter());
        renderer.setShadowVisible(false);
        renderer.setDrawBarOutline(false);
        renderer.setItemMargin(0.05);
        renderer.setMaximumBarWidth(0.08);
        // Series i takes paints[i % length]; with colours AMBER and SKY passed, a third series
        // wraps back to AMBER.
        for (int i = 0; i < data.getRowCount(); i++) {
            renderer.setSeriesPaint(i, paints[i % paints.length]);
        }
        plot.setRenderer(renderer);

        Font small = DuoTheme.font(Font.PLAIN, 11f);
        CategoryAxis domain = plot.getDomainAxis();
        domain.setTickLabelFont(small);
        domain.setTickLabelPaint(DuoTheme.MUTED);
        domain.setAxisLineVisible(false);
        domain.setTickMarksVisible(false);
        domain.setCategoryMargin(0.2);
        // Past 12 categories the tick labels tilt 45 degrees so they fit side by side.
        if (data.getColumnCount() > 12) {
            domain.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        }
        NumberAxis range = (NumberAxis) plot.getRangeAxis();
        range.setTickLabelFont(small);
        range.setTickLabelPaint(DuoTheme.MUTED);
        range.setAxisLineVisible(false);
        range.setTickMarksVisible(false);
        // All bars at zero would otherwise stretch the axis over a few billionths around zero;
        // with no bar below zero the axis starts at zero.
        Number lowest = DatasetUtils.findMinimumRangeValue(data);
        if (lowest == null || lowest.doubleValue() >= 0) {
            range.setRangeType(RangeType.POSITIVE);
        }
        range.setAutoRangeMinimumSize(1.0);
        // Integer tick units keep the axis from labelling steps such as 0.5 when the values are
        // counts.
        if (wholeNumbers) {
            range.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        }
        return chart;
    }

    /** A pie of the positive parts; with none it shows {@code emptyText}. */
    static JFreeChart pie(Map<String, Double> parts, String emptyText) {
        DefaultPieDataset<String> data = new DefaultPieDataset<>();
        for (Map.Entry<String, Double> e : parts.entrySet()) {
            // Null, zero and negative values are skipped, so a map with nothing positive leaves
            // the dataset empty and the plot shows emptyText instead of a pie.
            if (e.getValue() != null && e.getValue() > 0) {
                data.setValue(e.getKey(), e.getValue());
            }
        }
        JFreeChart chart = ChartFactory.createPieChart(null, data, true, true, false);
        style(chart);
        @SuppressWarnings("unchecked")
        PiePlot<String> plot = (PiePlot<String>) chart.getPlot();
        plot.setBackgroundPaint(null);
        plot.setOutlineVisible(false);
        plot.setShadowPaint(null);
        // Slice labels are switched off; the legend created by createPieChart names the slices
        // instead.
        plot.setLabelGenerator(null);
        plot.setNoDataMessage(emptyText);
        plot.setNoDataMessageFont(DuoTheme.font(Font.PLAIN, 13f));
        plot.setNoDataMessagePaint(DuoTheme.MUTED);
        plot.setSectionOutlinesVisible(false);
        // Colours follow the dataset's key order, that is the iteration order of parts less the
        // skipped entries, so a category keeps its colour only while the entries before it stay
        // positive.
        int i = 0;
        for (Object key : data.getKeys()) {
            plot.setSectionPaint((String) key, PALETTE[i++ % PALETTE.length]);
        }
        return chart;
    }

    private static void style(JFreeChart chart) {
        chart.setBackgroundPaint(null);
        chart.setBorderVisible(false);
        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);
        LegendTitle legend = chart.getLegend();
        if (legend != null) {
            legend.setItemFont(DuoTheme.font(Font.PLAIN, 11.5f));
            legend.setItemPaint(DuoTheme.MUTED);
            legend.setBackgroundPaint(null);
            legend.setFrame(org.jfree.chart.block.BlockBorder.NONE);
        }
    }

    /** A small line of recent values, drawn in one colour and filled below. */
    static final class Spark extends JComponent {
        private static final long serialVersionUID = 1L;

        private final Color colour;
        private double[] values = new double[0];

        Spark(Color colour) {
            this.colour = colour;
            setOpaque(false);
            setPreferredSize(new Dimension(96, 34));
        }

        void set(double[] values) {
            // The array is cloned, so later changes by the caller do not alter what is drawn.
            this.values = values == null ? new double[0] : values.clone();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (values.length == 0) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Min and max start at zero, so zero is always inside the scale: all-positive values
            // are measured up from a zero baseline at the bottom edge, not from their smallest
            // value.
            double min = 0;
            double max = 0;
            for (double v : values) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            // With all values zero the spread would be 0, so 1 is used to avoid dividing by zero;
            // the line then lies along the bottom.
            double spread = max - min <= 0 ? 1 : max - min;
            int w = getWidth() - 4;
            int h = getHeight() - 4;
            Path2D.Double line = new Path2D.Double();
            for (int i = 0; i < values.length; i++) {
                // Points are spaced evenly across the width and scaled into the height, inside a
                // 2-pixel inset. With size 96 by 34 and values {0, 5, 10}: w is 92 and h is 30,
                // and the middle point sits at x 2 + 92/2 = 48, y 2 + 30 - 30*5/10 = 17. A single
                // value is placed in the middle.
                double x = 2 + (values.length == 1 ? w / 2.0 : w * i / (double) (values.length - 1));
                double y = 2 + h - h * (values[i] - min) / spread;
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            // The fill copies the line and closes it along the bottom edge back to the start; for
            // one value both corner points sit in the middle, so the fill has no area.
            Path2D.Double area = new Path2D.Double(line);
            area.lineTo(2 + (values.length == 1 ? w / 2.0 : w), 2 + h);
            area.lineTo(2 + (values.length == 1 ? w / 2.0 : 0), 2 + h);
            area.closePath();
            g2.setColor(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 40));
            g2.fill(area);
            g2.setColor(colour);
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(line);
            g2.dispose();
        }
    }

    /** A ranked list: each row a label, its value, and a bar scaled 0..1. */
    static final class BarList extends JComponent {
        private static final long serialVersionUID = 1L;
        private static final int ROW = 34;

        private final String emptyText;
        private final int rows;
        /** The rows as shown, label then value (package-visible for the tests). */
        final List<String[]> items = new ArrayList<>();
        private final List<Double> fractions = new ArrayList<>();

        /** {@code rows} is the height kept even when the list is shorter. */
        BarList(String emptyText, int rows) {
            this.emptyText = emptyText;
            this.rows = Math.max(1, rows);
            setOpaque(false);
            setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        }

        /**
         * clear and add change the lists only; nothing is laid out or redrawn until done is
         * called.
         */
        void clear() {
            items.clear();
            fractions.clear();
        }

        void add(String label, String value, double fraction) {
            items.add(new String[] { label, value });
            // Fractions are clamped to 0..1, so 1.3 draws a full bar and -0.2 an empty one.
            fractions.add(Math.max(0, Math.min(1, fraction)));
        }

        /** Call after the last add: lays the list out again and repaints it. */
        void done() {
            revalidate();
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            // Height grows with the items but never falls below rows rows: with rows 5 and two
            // items it is 5 * 34 + 4 = 174 pixels, with eight items 276.
            return new Dimension(240, Math.max(rows, items.size()) * ROW + 4);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            int w = getWidth();
            if (items.isEmpty()) {
                g2.setColor(DuoTheme.MUTED);
                g2.drawString(emptyText, 0, fm.getAscent() + 6);
                g2.dispose();
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                int top = i * ROW;
                String value = items.get(i)[1];
                int valueWidth = fm.stringWidth(value);
                g2.setColor(DuoTheme.TEXT);
                // The label gets the width left after the value and a 12-pixel gap, and is cut
                // with an ellipsis if longer; the value is right-aligned at the edge.
                g2.drawString(clip(items.get(i)[0], fm, w - valueWidth - 12), 0, top + fm.getAscent());
                g2.drawString(value, w - valueWidth, top + fm.getAscent());
                // The bar lies 4 pixels below the text line: a track in DuoTheme.LINE over the
                // full width, then the row's palette colour over width times fraction, rounded.
                int barTop = top + fm.getHeight() + 4;
                g2.setColor(DuoTheme.LINE);
                g2.fillRoundRect(0, barTop, w, 6, 6, 6);
                g2.setColor(PALETTE[i % PALETTE.length]);
                g2.fillRoundRect(0, barTop, (int) Math.round(w * fractions.get(i)), 6, 6, 6);
            }
            g2.dispose();
        }

        private static String clip(String text, FontMetrics fm, int room) {
            if (fm.stringWidth(text) <= room) {
                return text;
            }
            String s = text;
            // Characters are dropped from the end until the text plus the ellipsis fits; if even
            // the ellipsis alone is too wide, the result is just the ellipsis.
            while (!s.isEmpty() && fm.stringWidth(s + "…") > room) {
                s = s.substring(0, s.length() - 1);
            }
            return s + "…";
        }
    }

    /**
     * Splits a period into chart buckets: hours for a day or less, days up to
     * 62 days, calendar months beyond. {@code till} is excluded.
     */
    static final class Buckets {
        final int n;
        private final LocalDateTime from;
        private final int unit;

        Buckets(LocalDateTime from, LocalDateTime till) {
            this.from = from;
            long days = ChronoUnit.DAYS.between(from, till);
            // Whole days between the ends choose the unit, 0 for hours, 1 for days, 2 for months;
            // a 25-hour span counts as one day and stays hourly, a 63-day span becomes monthly.
            unit = days <= 1 ? 0 : days <= 62 ? 1 : 2;
            long count;
            if (unit == 0) {
                // Counts round up, so a part hour or part day still gets a bucket: 24 hours gives
                // 24 hourly buckets, 25 hours 30 minutes gives (1530 + 59) / 60 = 26.
                count = (ChronoUnit.MINUTES.between(from, till) + 59) / 60;
            } else if (unit == 1) {
                count = (ChronoUnit.HOURS.between(from, till) + 23) / 24;
            } else {
                // Counts calendar months between the month start of from and that of the instant
                // just before till, plus one; stepping back a nanosecond keeps a till at the first
                // of a month from adding an empty month, so the 1st of one month to the 1st three
                // months later gives 3.
                count = ChronoUnit.MONTHS.between(from.toLocalDate().withDayOfMonth(1),
                        till.minusNanos(1).toLocalDate().withDayOfMonth(1)) + 1;
            }
            n = (int) Math.max(1, count);
        }

        /** The bucket of {@code time}, or -1 when it falls outside the period. */
        int index(LocalDateTime time) {
            if (time == null || time.isBefore(from)) {
                return -1;
            }
            // The index counts whole units from from: with hourly buckets starting at 00:00, a
            // time of 05:30 is bucket 5; monthly buckets compare month starts, so any day in
            // from's month is 0.
            long i = unit == 0 ? ChronoUnit.HOURS.between(from, time)
                    : unit == 1 ? ChronoUnit.DAYS.between(from, time)
                    : ChronoUnit.MONTHS.between(from.toLocalDate().withDayOfMonth(1),
                            time.toLocalDate().withDayOfMonth(1));
            // Indexes of n or more, past the last bucket, give -1 just like times before from.
            return i < n ? (int) i : -1;
        }

        /** The axis label of bucket {@code i}: hour, weekday or month/day, or month name. */
        String label(int i) {
            if (unit == 0) {
                return String.format("%02d", from.plusHours(i).getHour());
            }
            if (unit == 1) {
                LocalDate d = from.toLocalDate().plusDays(i);
                // Seven days or fewer show short weekday names in the default locale; longer spans
                // show month/day without padding.
                return n <= 7 ? d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault())
                        : d.getMonthValue() + "/" + d.getDayOfMonth();
            }
            return from.toLocalDate().withDayOfMonth(1).plusMonths(i).getMonth()
                    .getDisplayName(TextStyle.SHORT, Locale.getDefault());
        }
    }
}
