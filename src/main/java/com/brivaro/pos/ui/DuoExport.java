/*
 * Adds an Export button to a page and writes the page's list to a file the user picks. The
 * button's menu pulls a fresh Data snapshot from the page's supplier. save then asks for the file
 * name, picks the writer by extension, and logs and shows any failure instead of throwing it. The
 * CSV writer prefers the raw values so amounts stay numeric, then adds the remaining text-only
 * lines. The PDF writer sizes the columns from the shown texts and draws every page through Java2D
 * onto the PDF content.
 */
package com.brivaro.pos.ui;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import lombok.extern.slf4j.Slf4j;

/**
 * Saves a list shown on a page to a file: CSV for spreadsheets (numbers kept as numbers) or a
 * PDF of the text as shown.
 */
@Slf4j
public final class DuoExport {

    private DuoExport() {
    }

    /** What a page exports: a title, the column heads, the shown texts and the raw values. */
    public static final class Data {

        /**
         * The suggested file name without extension; save appends ".csv" or ".pdf".
         */
        public final String fileBase;
        public final String title;
        public final String subtitle;
        public final String[] head;
        /**
         * The lines as shown, one array per row in head order; the PDF is drawn only from these.
         */
        public final List<String[]> text;
        /**
         * Raw values for the first lines of text, in the same order; may be null and may be
         * shorter than text.
         */
        public final List<Object[]> raw;

        public Data(String fileBase, String title, String subtitle, String[] head,
                    List<String[]> text, List<Object[]> raw) {
            this.fileBase = fileBase;
            this.title = title;
            this.subtitle = subtitle;
            this.head = head;
            this.text = text;
            this.raw = raw;
        }
    }

    /** An Export button offering CSV or PDF; the data is taken when a format is chosen. */
    public static JButton button(Component parent, Supplier<Data> data) {
        JButton b = DuoUi.secondary(DuoUi.t("ui.export"), "Download");
        JPopupMenu menu = new JPopupMenu();
        JMenuItem csv = new JMenuItem("CSV (Excel)", DuoIcons.get("FileText", 16, DuoTheme.ICON));
        // data.get() runs only when a format is picked, so the file holds the rows the page shows
        // at that moment, not when the button was made.
        csv.addActionListener(e -> save(parent, data.get(), ".csv"));
        JMenuItem pdf = new JMenuItem("PDF", DuoIcons.get("FileText", 16, DuoTheme.ICON));
        pdf.addActionListener(e -> save(parent, data.get(), ".pdf"));
        menu.add(csv);
        menu.add(pdf);
        b.addActionListener(e -> menu.show(b, 0, b.getHeight()));
        return b;
    }

    private static void save(Component parent, Data d, String ext) {
        // A supplier with nothing to export returns null, and no dialog opens.
        if (d == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(d.fileBase + ext));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // A name typed without the extension gets it added, so "sales" becomes "sales.csv". The
        // check ignores case, so "Sales.CSV" is kept as typed.
        if (!file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(ext)) {
            file = new File(file.getParentFile(), file.getName() + ext);
        }
        try {
            if (ext.equals(".csv")) {
                writeCsv(file, d);
            } else {
                writePdf(file, d.title, d.subtitle, d.head, d.text);
            }
            DuoUi.notice(parent, MessageFormat.format(DuoUi.t("ui.export.saved"), file.getAbsolutePath()));
        } catch (IOException | RuntimeException e) {
            // Errors from either writer end here: they are logged and shown to the user, never
            // passed to the caller.
            log.warn("Export not written: {}", e.getMessage());
            DuoUi.error(parent, e.getMessage());
        }
    }

    /**
     * Writes the rows as CSV in UTF-8 with a byte-order mark so Excel reads it. Raw values are
     * used where given, so amounts stay numbers; text lines past the raw ones (such as a total
     * line) follow as text.
     */
    private static void writeCsv(File file, Data d) throws IOException {
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
            // The byte-order mark goes first so spreadsheet programs read the file as UTF-8.
            out.print('\ufeff');
            out.print(csvLine(d.head));
            // Without raw values the text loop below starts at 0, so every shown line is written
            // as text.
            List<Object[]> raw = d.raw == null ? new ArrayList<>() : d.raw;
            for (Object[] r : raw) {
                out.print(csvLine(r));
            }
            for (int i = raw.size(); i < d.text.size(); i++) {
                out.print(csvLine(d.text.get(i)));
            }
        }
    }

    private static String csvLine(Object[] cells) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            Object v = cells[i];
            // Numbers are written unquoted. stripTrailingZeros can turn 1000.0 into 1E+3, and
            // toPlainString writes it back as 1000.
            if (v instanceof Number) {
                // Plain digits with a dot, no grouping, so spreadsheets read a number. Fifteen
                // digits drop what a sum of doubles leaves past them (1.7000000000000002 is 1.7).
                b.append(BigDecimal.valueOf(((Number) v).doubleValue()).round(new MathContext(15))
                        .stripTrailingZeros().toPlainString());
            } else {
                // Text, with null as empty text, is always quoted and its inner quotes doubled: He
                // said "hi" becomes "He said ""hi""", and commas inside stay in one cell.
                String s = v == null ? "" : String.valueOf(v);
                b.append('"').append(s.replace("\"", "\"\"")).append('"');
            }
        }
        // Each line, including the last, ends with CR LF.
        return b.append("\r\n").toString();
    }

    /**
     * Writes a title, a subtitle and a table of texts to a PDF. Text is drawn with the theme
     * font as shapes, so every script prints. More than five columns use landscape pages.
     */
    public static void writePdf(File file, String title, String subtitle, String[] head,
                                List<String[]> text) throws IOException {
        // More than five columns turn A4 sideways, which widens the drawing room from 523 to 770
        // points once the 36-point margins are taken off both sides.
        Rectangle size = head.length > 5 ? PageSize.A4.rotate() : PageSize.A4;
        float pw = size.getWidth();
        float ph = size.getHeight();
        int margin = 36;
        int rowH = 18;
        Font bold = DuoTheme.font(Font.BOLD, 9);
        Font plain = DuoTheme.font(Font.PLAIN, 9);

        // Column widths follow the widest text, scaled down together when they do not fit.
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        // The fonts are measured on a throwaway one-pixel image, because no PDF page exists yet to
        // measure on.
        FontMetrics fb = probe.getFontMetrics(bold);
        FontMetrics fp = probe.getFontMetrics(plain);
        probe.dispose();
        int[] widths = new int[head.length];
        for (int c = 0; c < head.length; c++) {
            // Each column starts from its bold heading plus 10 points of padding, and never below
            // 30.
            widths[c] = Math.max(30, fb.stringWidth(head[c] == null ? "" : head[c]) + 10);
        }
        // Only the first 1000 lines are measured. Later lines are still drawn, cut to the widths
        // found here.
        for (int r = 0; r < text.size() && r < 1000; r++) {
            String[] line = text.get(r);
            for (int c = 0; c < head.length && c < line.length; c++) {
                widths[c] = Math.max(widths[c], fp.stringWidth(line[c] == null ? "" : line[c]) + 10);
            }
        }
        int sum = 0;
        for (int w : widths) {
            sum += w;
        }
        int room = (int) pw - margin * 2;
        // Columns that are too wide shrink in proportion with integer division: widths 400, 300
        // and 200 (sum 900) in 523 points become 232, 174 and 116.
        if (sum > room) {
            for (int c = 0; c < widths.length; c++) {
                widths[c] = widths[c] * room / sum;
            }
        }

        Document doc = new Document(size);
        try (OutputStream out = new FileOutputStream(file)) {
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            doc.open();
            int next = 0;
            boolean first = true;
            // The first pass always runs, so an empty list still gives one page with the title and
            // the heading row.
            while (first || next < text.size()) {
                if (!first) {
                    doc.newPage();
                }
                // Each page gets its own Graphics2D over the page's direct content, with y growing
                // down from the top margin. It is disposed before the next page starts.
                Graphics2D g = writer.getDirectContent().createGraphicsShapes(pw, ph);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int y = margin;
                // The title and subtitle appear only on the first page; the heading row is drawn
                // on every page.
                if (first) {
                    g.setFont(DuoTheme.font(Font.BOLD, 16));
                    g.setColor(DuoTheme.TEXT);
                    y += g.getFontMetrics().getAscent();
                    g.drawString(title == null ? "" : title, margin, y);
                    y += 8;
                    if (subtitle != null && !subtitle.isEmpty()) {
                        g.setFont(DuoTheme.font(Font.PLAIN, 10));
                        g.setColor(DuoTheme.MUTED);
                        y += g.getFontMetrics().getAscent();
                        g.drawString(DuoUi.fit(subtitle, g.getFontMetrics(), room), margin, y);
                        y += 8;
                    }
                    y += 6;
                }
                g.setColor(DuoUi.GREY_SOFT);
                g.fillRect(margin, y, room, rowH);
                g.setColor(DuoTheme.TEXT);
                g.setFont(bold);
                cells(g, head, widths, margin, y, rowH);
                y += rowH;
                g.setFont(plain);
                // Rows are added while one more fits above the bottom margin. Rows left over make
                // the outer loop open another page.
                while (next < text.size() && y + rowH <= ph - margin) {
                    g.setColor(DuoTheme.TEXT);
                    cells(g, text.get(next), widths, margin, y, rowH);
                    g.setColor(new Color(0xE5E7EB));
                    g.drawLine(margin, y + rowH, margin + room, y + rowH);
                    y += rowH;
                    next++;
                }
                g.dispose();
                first = false;
            }
            doc.close();
        } catch (DocumentException e) {
            // The PDF library's exception is wrapped so callers handle only IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void cells(Graphics2D g, String[] line, int[] widths, int x, int y, int rowH) {
        FontMetrics fm = g.getFontMetrics();
        // The baseline centres the text in the row: with ascent 9 and descent 2, a row of height
        // 18 starting at y gets its baseline at y + 12.
        int base = y + (rowH + fm.getAscent() - fm.getDescent()) / 2;
        for (int c = 0; c < widths.length && c < line.length; c++) {
            // Each cell is cut to its column width minus 8, leaving 4 points on each side; a line
            // shorter than head leaves the later cells empty.
            g.drawString(DuoUi.fit(line[c], fm, widths[c] - 8), x + 4, base);
            x += widths[c];
        }
    }
}
