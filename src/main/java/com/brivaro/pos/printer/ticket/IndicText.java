package com.brivaro.pos.printer.ticket;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.text.StyleContext;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRElementGroup;
import net.sf.jasperreports.engine.JRTextElement;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Draws Indic text (and the rupee sign) on receipts.
 *
 * <p>The receipt is laid out on a grid of one column per character. Indic words are split into runs,
 * each run is given as many whole columns as its natural width in the Indic font needs, and the run is
 * drawn in the Indic font, squeezed horizontally if it would overflow those columns.
 */
public final class IndicText {

    /** The font used for Indic text, on receipts and in reports. */
    public static final String FAMILY = "Nirmala UI";

    /** Switches every text element of the report to the Indic font when the default locale is Hindi or Gujarati. */
    public static void reportFonts(JasperReport report) {
        String lang = Locale.getDefault().getLanguage();
        if (report != null && ("hi".equals(lang) || "gu".equals(lang))) {
            for (JRBand band : report.getAllBands()) {
                fonts(band);
            }
        }
    }

    private static void fonts(JRElementGroup group) {
        for (JRElement e : group.getElements()) {
            if (e instanceof JRTextElement) {
                ((JRTextElement) e).setFontName(FAMILY);
            } else if (e instanceof JRElementGroup) {
                fonts((JRElementGroup) e);
            }
        }
    }

    private IndicText() {}

    public static Font font(int style, float size) {
        // The size is rounded for the lookup, then derived back to the exact size, so 9.5 stays
        // 9.5 rather than becoming 10.
        return StyleContext.getDefaultStyleContext()
                .getFont(FAMILY, style, Math.round(size))
                .deriveFont(size);
    }

    public static Font forText(String text, Font font) {
        // Only style and size carry over, not the font's transform; draw applies that scale
        // itself.
        return has(text) ? font(font.getStyle(), font.getSize2D()) : font;
    }

    // ---------- grid columns ----------

    private static final char RUPEE = '\u20B9';

    /** Used to measure the receipt font and the Indic font independently of any screen. */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /** Width of one grid column per point of font size, measured once from the receipt font. */
    private static double columnPerSize = -1;

    private static boolean isLetter(char c) {
        // the joiners ride along as letters so a word they bind stays one run
        return (c >= 0x0900 && c <= 0x0DFF) || c == 0x200C || c == 0x200D;
    }

    /** A combining mark or joiner that must stay with the character before it. */
    private static boolean joins(char c) {
        // Only characters in the Indic range or the joiners can join, so a mark outside that range
        // starts a new run.
        int t = Character.getType(c);
        return isLetter(c) && (t == Character.NON_SPACING_MARK
                || t == Character.COMBINING_SPACING_MARK
                || t == Character.ENCLOSING_MARK
                || c == 0x200C || c == 0x200D);
    }

    /**
     * Where a word may break when it must. A VIRAMA (U+094D / U+0ACD) leaves the consonant half-formed
     * — splitting after one prints a glyph that was never a word.
     */
    public static boolean canCut(String s, int at) {
        // The ends of the string are always cut points.
        if (at <= 0 || at >= s.length()) {
            return true;
        }
        char before = s.charAt(at - 1);
        return !joins(s.charAt(at)) && before != 0x094D && before != 0x0ACD;
    }

    // ---------- script runs ----------

    /** Whether the text holds any Indic letter or the rupee sign. */
    public static boolean has(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (isLetter(s.charAt(i)) || s.charAt(i) == RUPEE) {
                return true;
            }
        }
        return false;
    }

    private static final class Run {

        final String text;

        /** Set in the Indic font and fitted to its columns, or set as the report would set it. */
        final boolean indic;

        Run(String text, boolean indic) {
            this.text = text;
            this.indic = indic;
        }
    }

    private static List<Run> runs(String s) {
        List<Run> out = new ArrayList<>();
        for (int i = 0; i < s.length();) {
            char c = s.charAt(i);
            int j = i + 1;
            if (c == RUPEE) {
                // the rupee sign is always a run of its own
                out.add(new Run(String.valueOf(RUPEE), true));
            } else if (isLetter(c)) {
                while (j < s.length() && (isLetter(s.charAt(j))
                        // a space stays in the run only when another Indic letter follows it
                        || s.charAt(j) == ' '
                        && j + 1 < s.length()
                        && isLetter(s.charAt(j + 1)))) {
                    j++;
                }
                out.add(new Run(s.substring(i, j), true));
            } else {
                // everything else up to the next Indic letter or rupee sign
                while (j < s.length() && !isLetter(s.charAt(j)) && s.charAt(j) != RUPEE) {
                    j++;
                }
                out.add(new Run(s.substring(i, j), false));
            }
            i = j;
        }
        return out;
    }

    /**
     * The grid columns a run needs: its widest natural width (plain or bold) in the Indic font over the
     * width of a receipt-font column. The rupee is exactly one.
     */
    private static int runColumns(Run r) {
        // Runs are never empty, so the first character always exists.
        if (r.text.charAt(0) == RUPEE) {
            return 1;
        }
        // Measured once at size 100 and kept per point, so the column width scales with any font
        // size.
        if (columnPerSize < 0) {
            columnPerSize = new Font(BasicTicket.receiptFamily(), Font.PLAIN, 100)
                    .getStringBounds("0", FRC).getWidth() / 100.0;
        }
        // Bold and plain are both measured so a run never changes column count with weight. With
        // 0.6 per column, 1.29 gives ceil(2.15 - 0.15) = 2 columns.
        double w = Math.max(natural(r.text, Font.PLAIN), natural(r.text, Font.BOLD));
        // a run that overflows by only a little is squeezed rather than given another column
        return Math.max(1, (int) Math.ceil(w / columnPerSize - 0.15));
    }

    private static double natural(String text, int style) {
        // Measured at 100 and divided back, giving an advance per point like columnPerSize.
        return new TextLayout(text, font(style, 100f), FRC).getAdvance() / 100f;
    }

    /** How many columns this text claims beyond one per character. */
    public static int extra(String s) {
        int n = 0;
        if (has(s)) {
            for (Run r : runs(s)) {
                if (r.indic) {
                    // This is negative when a run needs fewer columns than it has characters, as
                    // with combining marks.
                    n += runColumns(r) - r.text.length();
                }
            }
        }
        return n;
    }

    // ---------- printing ----------

    /** The width the text takes when drawn with {@link #draw}. */
    public static double width(Graphics2D g, Font font, String text) {
        if (!has(text)) {
            return g.getFontMetrics(font).getStringBounds(text, g).getWidth();
        }
        double w = 0;
        // measured with the receipt's own columns, so centring and right-aligning stay exact
        double col = g.getFontMetrics(font).getStringBounds("0", g).getWidth();
        for (Run r : runs(text)) {
            w += r.indic ? runColumns(r) * col
                    : g.getFontMetrics(font).getStringBounds(r.text, g).getWidth();
        }
        return w;
    }

    /** Draws the text with the baseline at {@code y}; returns the width drawn. */
    public static double draw(Graphics2D g, Font font, String text, float x, float y) {
        if (!has(text)) {
            g.setFont(font);
            g.drawString(text, x, y);
            return g.getFontMetrics().getStringBounds(text, g).getWidth();
        }
        double at = x;

        // one grid column is the width of a digit in the receipt font
        double col = g.getFontMetrics(font).getStringBounds("0", g).getWidth();

        for (Run r : runs(text)) {
            if (!r.indic) {
                g.setFont(font);
                g.drawString(r.text, (float) at, y);
                at += g.getFontMetrics().getStringBounds(r.text, g).getWidth();
                continue;
            }
            TextLayout t = new TextLayout(r.text,
                    font(font.getStyle(), font.getSize2D()),
                    g.getFontRenderContext());
            double room = runColumns(r) * col;
            AffineTransform shape = font.getTransform();
            // The Indic layout is built without the receipt font's transform, so its horizontal
            // scale is applied here.
            double natural = t.getAdvance() * shape.getScaleX();
            AffineTransform old = g.getTransform();
            g.translate(at, y);
            // squeeze horizontally to fit the run's columns; vertically keep at least the natural height
            double fit = Math.min(1.0, room / Math.max(0.1, natural));
            // Vertical scale is 80% of the receipt font's, but never below 1.
            g.scale(shape.getScaleX() * fit, Math.max(1, shape.getScaleY() * 0.8));
            t.draw(g, 0, 0);
            // Restored so later runs and the caller draw unscaled.
            g.setTransform(old);
            // Advancing by the run's columns rather than its drawn width keeps the next run on the
            // grid.
            at += room;
        }
        return at - x;
    }
}
