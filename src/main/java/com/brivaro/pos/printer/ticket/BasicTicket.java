/*
 * Models one printout for any output medium: an ordered list of lines, each carrying text pieces,
 * an image or a barcode, plus the target printer and copy count. The parser fills it through
 * addLine, setPrinter and setCopies, and subclasses implement print. rows lays the lines out as
 * plain fixed-width text using fit and columns. Column counting treats wide East Asian glyphs as
 * two columns and adds IndicText's extra count. The receipt font family and the Hangul width test
 * are measured once, cached in static fields, and guarded by synchronized accessors.
 */
package com.brivaro.pos.printer.ticket;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One printout as the ticket parser reads it: a list of lines, each holding text pieces, or
 * an image, or a barcode. Subclasses deliver the printout to their medium (paper, a file, the
 * screen, a picture).
 *
 * <p>The paper is {@value #COLUMNS} columns wide. A wide glyph (Hangul, Han, kana) takes two
 * columns, or a little more when the receipt font does not draw it at exactly two.
 */
public abstract class BasicTicket {

    /** Columns on the receipt paper. */
    public static final int COLUMNS = 42;

    /** Monospaced families tried in order for the receipt font. */
    private static final String[] FAMILIES = {"D2Coding", "Consolas", "DejaVu Sans Mono",
        "Liberation Mono", "Courier New"};

    /**
     * Null until receiptFamily first runs; afterwards it holds the chosen family for the life of
     * the class.
     */
    private static String family;
    /**
     * Null means not yet measured; the boxed type lets false be cached as well as true.
     */
    private static Boolean evenKorean;

    /** One piece of text in a line, with its alignment inside its own width. */
    public static final class Text {
        public final String text;
        /** "left", "center" or "right". */
        public final String align;
        /** Columns the piece fills; 0 means its own width. */
        public final int length;
        public final boolean bold;

        public Text(String text, String align, int length, boolean bold) {
            // Null text and align fall back to an empty string and "left", and a negative length
            // becomes 0, so readers never need null checks.
            this.text = text == null ? "" : text;
            this.align = align == null ? "left" : align;
            this.length = Math.max(0, length);
            this.bold = bold;
        }
    }

    /** A printed line: text pieces, or an image, or a barcode. */
    public static final class Line {
        public final List<Text> texts = new ArrayList<>();
        public BufferedImage image;
        /** True when the image is the shop logo, drawn in the logo box. */
        public boolean logo;
        /** Barcode kind ("QR", "CODE128", "EAN13") and value, or null. */
        public String barcodeType;
        public String barcode;
    }

    private final List<Line> lines = new ArrayList<>();
    /**
     * Starts at the receipt printer "1" and one copy, which is what a ticket without printer or
     * copies attributes gets.
     */
    private String printer = "1";
    private int copies = 1;

    protected BasicTicket() {
    }

    /** Sends the finished printout to its medium. */
    public abstract void print() throws java.io.IOException;

    public void addLine(Line line) {
        lines.add(line);
    }

    public List<Line> getLines() {
        return lines;
    }

    /** The device printer this printout goes to ("1" is the receipt printer). */
    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        // Null, blank or whitespace-only names fall back to "1"; any other name is stored trimmed,
        // so " 2 " becomes "2".
        this.printer = printer == null || printer.trim().isEmpty() ? "1" : printer.trim();
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        // Zero or negative counts become 1, so every printout prints at least once.
        this.copies = Math.max(1, copies);
    }

    /**
     * The printout as plain rows of {@value #COLUMNS} columns. An image gives no row; a
     * barcode gives its value, centred.
     */
    public List<String> rows() {
        List<String> out = new ArrayList<>();
        for (Line l : lines) {
            // Images have no text form, so they leave no row at all rather than a blank one.
            if (l.image != null) {
                continue;
            }
            if (l.barcode != null) {
                // The barcode value is centred in the 42 columns and its trailing padding removed,
                // so only the left spaces remain.
                out.add(stripRight(fit(l.barcode, COLUMNS, "center")));
                continue;
            }
            StringBuilder row = new StringBuilder();
            for (Text t : l.texts) {
                // A piece with a length is padded or cut to exactly that many columns; a piece
                // without one is appended as it is, so the row is as wide as its pieces add up to.
                row.append(t.length > 0 ? fit(t.text, t.length, t.align) : t.text);
            }
            out.add(stripRight(row.toString()));
        }
        return out;
    }

    /** Pads or cuts a text to exactly {@code width} columns, as the alignment says. */
    public static String fit(String text, int width, String align) {
        String s = text == null ? "" : text;
        // Characters are dropped from the end until the text fits. Example: "가나" is 4 columns and
        // width 3 cuts it to "가" (2 columns), which then gets one space of padding.
        while (columns(s) > width && !s.isEmpty()) {
            s = s.substring(0, s.length() - 1);
        }
        int room = width - columns(s);
        if ("right".equals(align)) {
            return " ".repeat(room) + s;
        }
        if ("center".equals(align)) {
            // An odd amount of room puts the extra space on the right: "ab" in width 5 has room 3
            // and becomes " ab  ".
            return " ".repeat(room / 2) + s + " ".repeat(room - room / 2);
        }
        return s + " ".repeat(room);
    }

    /** Columns the text takes on paper: wide glyphs count two, plus the Indic rules. */
    public static int columns(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += wide(s.charAt(i)) ? 2 : 1;
        }
        // Counts one column per char and two for wide ones, then adds IndicText.extra for the
        // whole string; "a가" gives 3 plus that extra.
        return n + IndicText.extra(s);
    }

    /** Hangul, Han, Hiragana and Katakana take two columns. */
    public static boolean wide(char c) {
        // Judged per UTF-16 char, so each half of a surrogate pair is looked up on its own.
        Character.UnicodeScript s = Character.UnicodeScript.of(c);
        return s == Character.UnicodeScript.HANGUL || s == Character.UnicodeScript.HAN
                || s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA;
    }

    private static String stripRight(String s) {
        int end = s.length();
        // Only trailing plain spaces are removed; leading spaces and other whitespace stay.
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    /** The monospaced font family receipts are set in: the first installed of a short list. */
    public static synchronized String receiptFamily() {
        // The first call searches the installed fonts and later calls return the cached family;
        // synchronized keeps two threads from filling it at once.
        if (family == null) {
            Set<String> installed = new HashSet<>();
            try {
                // Both exceptions and errors from the graphics environment are caught, leaving the
                // installed set empty so the search falls through to the logical monospaced font.
                installed.addAll(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getAvailableFontFamilyNames()));
            } catch (RuntimeException | Error e) {
                // no font list (headless without fonts): the logical font is used
            }
            // Starts from the logical font and keeps it unless one of FAMILIES is installed; the
            // array order sets the preference.
            family = Font.MONOSPACED;
            for (String f : FAMILIES) {
                if (installed.contains(f)) {
                    family = f;
                    break;
                }
            }
        }
        return family;
    }

    /**
     * Whether a Hangul syllable in the receipt font is exactly two digits wide; otherwise wide
     * glyphs are counted as 2.25 columns.
     */
    public static synchronized boolean evenKorean() {
        if (evenKorean == null) {
            // Measured with anti-aliasing and fractional metrics on, so widths are not rounded to
            // whole pixels.
            FontRenderContext frc = new FontRenderContext(null, true, true);
            Font f = new Font(receiptFamily(), Font.PLAIN, 100);
            // At 100 points a digit of width 60 accepts a Hangul width between 117 and 123,
            // because the ratio must be within 0.05 of 2. A font that cannot draw U+AC00 measures
            // 0 and gives false, as does a zero digit width.
            double digit = f.getStringBounds("0", frc).getWidth();
            double hangul = f.canDisplay('\uAC00') ? f.getStringBounds("\uAC00", frc).getWidth() : 0;
            evenKorean = digit > 0 && Math.abs(hangul / digit - 2.0) < 0.05;
        }
        return evenKorean;
    }
}
