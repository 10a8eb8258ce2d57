/*
 * Builds printable label images from a Ship or Food record. ship and food turn their record into a
 * list of Block descriptors (text runs, black header bands, rules, gaps and barcodes), and draw
 * renders that list onto a white RGB image. draw first runs layout in measure-only mode again and
 * again, shrinking the base font until the measured height fits inside the margins, then runs it
 * once more to paint. layout wraps text with wrap, cuts blocks that exceed their line limit with
 * an ellipsis, and passes barcode blocks to drawBars, which encodes them with ZXing. Label wording
 * comes from the WORDS table through word, using a language code from LANGUAGES.
 */
package com.brivaro.pos.inventory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.brivaro.pos.printer.ticket.IndicText;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Label renderers: shipping labels (with linear barcode) and prepackaged-food labels.
 * Each renders its data to a white {@link BufferedImage} of the given size, so the
 * caller decides what to do with it. Layout is line-based and shrink-to-fit: the base
 * font size shrinks until all blocks fit the label.
 */
public final class LabelKinds {

    private LabelKinds() {}

    // ---------- language support (printed-label text) -------------------------------
    // Printed label wording comes from a simple es/ko/en dictionary, and dates
    // use yyyy.MM.dd for korean.

    /** Languages offered by every label screen. */
    public static final String[] LANGUAGES = {"es", "ko", "en"};

    /**
     * Maps each wording key to a three-entry array in es, ko, en order; word picks the column by
     * that position, so every put call must keep this order.
     */
    private static final Map<String, String[]> WORDS = new HashMap<>();
    static {
        //            es             ko          en
        put("recipient", "DESTINATARIO",   "받는 사람", "RECIPIENT");
        put("sender", "REMITENTE",         "보내는 사람", "SENDER");
        put("phone", "Tel.",               "연락처", "Phone");
        put("postal", "CP",                "우편번호", "ZIP");
        put("order", "Pedido N\u00b0",     "주문 번호", "Order No.");
        put("package", "Bulto",            "박스", "Package");
        put("weight", "Peso",              "무게", "Weight");
        put("notes", "Obs.",               "비고", "Notes");
        put("ingredients", "Ingredientes", "원재료명", "Ingredients");
        put("allergens", "Contiene",       "알레르기 유발 물질", "Contains");
        put("net", "Contenido neto",       "내용량", "Net content");
        put("lot", "Lote",                 "로트", "Lot");
        put("made", "Elab.",               "제조일", "Made");
        put("expires", "Venc.",            "유통기한", "Best before");
        put("storage", "Conservaci\u00f3n", "보관 방법", "Storage");
        put("maker", "Elaborado por",      "제조원", "Made by");
        put("price", "Precio",             "가격", "Price");
        put("tracking", "N\u00b0 de seguimiento", "송장 번호", "Tracking No.");
    }

    private static void put(String key, String es, String ko, String en) {
        WORDS.put(key, new String[]{es, ko, en});
    }

    /**
     * Returns the wording for key in lang. An unknown key comes back unchanged as its own text.
     * Any language other than "ko" or "en", including null, falls to the Spanish column, so
     * word("lot", "fr") gives "Lote".
     */
    static String word(String key, String lang) {
        String[] w = WORDS.get(key);
        if (w == null) {
            return key;
        }
        int i = "ko".equals(lang) ? 1 : "en".equals(lang) ? 2 : 0;
        return w[i];
    }

    /** Dates in the label language: dd/MM/yyyy, or yyyy.MM.dd for 한국어. */
    static String day(LocalDate date, String lang) {
        // A missing date yields an empty string, which pair then treats as an absent value, so the
        // whole made or expiry fragment is dropped from the label.
        if (date == null) {
            return "";
        }
        return date.format(DateTimeFormatter.ofPattern(
                "ko".equals(lang) ? "yyyy.MM.dd" : "dd/MM/yyyy"));
    }

    // ---------- shipping label -------------------------------------------------------

    /** Everything a shipping label can show. */
    public static final class Ship {
        /**
         * Every field defaults to an empty string because ship calls trim() directly on several of
         * them.
         */
        public String toName     = "";
        public String toAddress  = "";
        public String toCity     = "";
        public String toProvince = "";
        public String toPostal   = "";
        public String toPhone    = "";
        public String notes      = "";
        public String fromName    = "";
        public String fromAddress = "";
        public String fromPhone   = "";
        public String order      = "";   // also the barcode value when tracking is empty
        public String weight     = "";
        public String carrier    = "";
        public String tracking   = "";
    }

    /** Fields of a prepackaged-food label. */
    public static final class Food {
        public String    name        = "";
        public String    ingredients = "";
        public String    allergens   = "";
        public String    net         = "";
        /**
         * Dates stay null when unset; day renders null as an empty string.
         */
        public LocalDate made;
        public LocalDate expires;
        public String    lot         = "";
        public String    storage     = "";
        public String    maker       = "";
        public String    rne         = "";
        public String    rnpa        = "";
        public String    origin      = "";
        public String    price       = "";
        public String    code        = "";   // EAN-13 / Code-128
    }

    /**
     * Builds the shipping label from top to bottom: an optional carrier band and tracking line,
     * the sender block, the recipient band with large recipient details, a footer with order,
     * package count and weight, then a barcode. box and boxes print as "Package 2/5" only when
     * boxes is positive. Text blocks that end up empty take no height in layout, so missing fields
     * simply collapse.
     */
    public static BufferedImage ship(int width, int height, Ship data, String lang, int box, int boxes) {
        List<Block> blocks = new ArrayList<>();
        // The carrier band and tracking line appear only when a carrier is given; without a
        // carrier the tracking number still becomes the barcode below, but it is not printed as
        // its own labelled line.
        if (!data.carrier.trim().isEmpty()) {
            blocks.add(head(data.carrier.trim().toUpperCase(Locale.ROOT), 1.6));
            if (!data.tracking.trim().isEmpty()) {
                blocks.add(centered(word("tracking", lang) + " " + data.tracking.trim(), 1.15, true));
            }
            blocks.add(gap(0.2));
        }
        blocks.add(text(word("sender", lang), 0.8, true, 1));
        blocks.add(text(data.fromName, 1.0, true, 1));
        blocks.add(text(data.fromAddress, 0.85, false, 2));
        blocks.add(text(pair(word("phone", lang), data.fromPhone), 0.85, false, 1));
        blocks.add(line());
        blocks.add(head(word("recipient", lang), 1.1));
        blocks.add(gap(0.25));
        blocks.add(text(data.toName, 2.0, true, 2));
        blocks.add(text(data.toAddress, 1.5, false, 3));
        // Separators are placed only between parts that are present. For example, postal "1000",
        // city "Lima" and an empty province give "CP 1000 - Lima" in Spanish, while an empty
        // postal code, city "Lima" and province "Centro" give "Lima, Centro".
        String place = (data.toPostal.trim().isEmpty() ? "" : word("postal", lang) + " " + data.toPostal.trim())
                + (data.toPostal.trim().isEmpty() || (data.toCity.trim().isEmpty() && data.toProvince.trim().isEmpty())
                        ? "" : " - ") + data.toCity.trim()
                + (data.toCity.trim().isEmpty() || data.toProvince.trim().isEmpty() ? "" : ", ") + data.toProvince.trim();
        blocks.add(text(place, 1.5, true, 2));
        blocks.add(text(pair(word("phone", lang), data.toPhone), 1.5, true, 1));
        blocks.add(text(pair(word("notes", lang), data.notes), 1.0, false, 2));
        blocks.add(line());
        String foot = pair(word("order", lang), data.order);
        String pack = boxes > 0 ? word("package", lang) + " " + box + "/" + boxes : "";
        // A weight made only of digits, dots and commas gets " kg" appended, so "2,5" becomes
        // "Peso: 2,5 kg"; anything else, such as "3 lb", is printed as typed.
        String weight = pair(word("weight", lang), data.weight.trim().isEmpty() ? "" :
                data.weight.trim() + (data.weight.trim().matches("[0-9.,]+") ? " kg" : ""));
        blocks.add(text(join(" · ", foot, pack, weight), 1.2, true, 2));
        // The tracking number takes precedence over the order number as the barcode value; when
        // both are blank, no barcode block is added.
        if (!data.tracking.trim().isEmpty()) {
            blocks.add(bars(data.tracking.trim(), 2.2));
        } else if (!data.order.trim().isEmpty()) {
            blocks.add(bars(data.order.trim(), 2.2));
        }
        return draw(width, height, blocks);
    }

    // ---------- prepackaged-food label -----------------------------------------------

    public static BufferedImage food(int width, int height, Food data, String lang) {
        List<Block> blocks = new ArrayList<>();
        blocks.add(centered(data.name, 1.6, true));
        blocks.add(line());
        blocks.add(text(pair(word("ingredients", lang), data.ingredients), 0.85, false, 8));
        blocks.add(text(pair(word("allergens", lang), data.allergens), 0.85, true, 3));
        blocks.add(text(pair(word("net", lang), data.net), 1.05, true, 1));
        blocks.add(text(join(" · ", pair(word("made", lang), day(data.made, lang)),
                pair(word("expires", lang), day(data.expires, lang))), 1.05, true, 2));
        blocks.add(text(pair(word("lot", lang), data.lot), 0.9, false, 1));
        blocks.add(text(pair(word("storage", lang), data.storage), 0.8, false, 2));
        blocks.add(text(pair(word("maker", lang), data.maker), 0.75, false, 2));
        // RNE and RNPA keep these literal prefixes in every language; join drops whichever one is
        // blank, and the line vanishes when both are.
        blocks.add(text(join(" · ", pair("RNE", data.rne), pair("RNPA", data.rnpa)), 0.75, false, 1));
        blocks.add(text(data.origin, 0.85, true, 1));
        if (!data.price.trim().isEmpty()) {
            blocks.add(centered(data.price.trim(), 1.5, true));
        }
        if (!data.code.trim().isEmpty()) {
            blocks.add(bars(data.code.trim(), 1.8));
        }
        return draw(width, height, blocks);
    }

    /**
     * Concatenates the trimmed non-blank parts with sep only between them, skipping nulls. join("
     * · ", "A", "", "B") yields "A · B", and input that is all blank yields an empty string.
     */
    private static String join(String sep, String... parts) {
        StringBuilder s = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.trim().isEmpty()) {
                continue;
            }
            if (s.length() > 0) {
                s.append(sep);
            }
            s.append(p.trim());
        }
        return s.toString();
    }

    // ---------- layout engine --------------------------------------------------------

    private static final class Block {
        /**
         * kind selects the branch in layout; TEXT and any value other than LINE, BARS, HEAD or GAP
         * fall to the text branch.
         */
        static final int TEXT = 0, LINE = 1, BARS = 2, HEAD = 3, GAP = 4;
        final int kind;
        final String text;
        final double size;   // font multiplier over base; bars: height multiplier; gap: spacing multiplier
        final boolean bold;
        final int maxLines;  // further lines are cut and the last kept line ends with …
        final boolean center;
        Block(int kind, String text, double size, boolean bold, int maxLines, boolean center) {
            // Null text is normalised to an empty string so layout can call trim() on every block.
            this.kind = kind; this.text = text == null ? "" : text; this.size = size;
            this.bold = bold; this.maxLines = maxLines; this.center = center;
        }
    }

    private static Block text(String t, double size, boolean bold, int maxLines) {
        return new Block(Block.TEXT, t, size, bold, maxLines, false);
    }

    /**
     * Centred text is limited to two lines and then ellipsised like any other text block.
     */
    private static Block centered(String t, double size, boolean bold) {
        return new Block(Block.TEXT, t, size, bold, 2, true);
    }

    private static Block head(String t, double size) {
        return new Block(Block.HEAD, t, size, true, 1, false);
    }

    private static Block line() {
        return new Block(Block.LINE, "", 0, false, 0, false);
    }

    private static Block gap(double size) {
        return new Block(Block.GAP, "", size, false, 0, false);
    }

    private static Block bars(String value, double height) {
        return new Block(Block.BARS, value, height, false, 0, false);
    }

    /**
     * Returns "label: value" with the value trimmed, or an empty string when the value is null or
     * blank, so layout skips the resulting text block.
     */
    private static String pair(String label, String value) {
        return value == null || value.trim().isEmpty() ? "" : label + ": " + value.trim();
    }

    /** Renders blocks onto a white image of the given size, shrinking the base font until they fit. */
    static BufferedImage draw(int width, int height, List<Block> blocks) {
        // The margin is one thirtieth of the width, but at least 6px. The starting base font is
        // the smaller of width/12 and height/8, but at least 10. For a 600×400 label this gives
        // margin 20, inner width 560 and base 50.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        int margin = Math.max(6, width / 30);
        int inner = width - 2 * margin;
        double base = Math.max(10, Math.min(width / 12.0, height / 8.0));
        // Each pass measures at the current base and, while the result is taller than the space
        // inside the margins, shrinks base by 4% (at least 0.5): 50, 48, 46.08 and so on. The loop
        // also stops once base reaches 7 or below, and the final pass then paints at whatever size
        // was reached.
        while (base > 7 && layout(graphics, blocks, inner, base, false, 0, margin) > height - 2 * margin) {
            base -= Math.max(0.5, base * 0.04);
        }
        // The paint pass starts at the margin on both axes; the measure pass used top 0 because
        // only the returned height mattered there.
        layout(graphics, blocks, inner, base, true, margin, margin);
        graphics.dispose();
        return image;
    }

    private static Font font(double size, boolean bold) {
        // Rounds the scaled size to a whole point size, never below 7.
        return new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, Math.max(7, (int) Math.round(size)));
    }

    /**
     * Lays out the blocks at base font size {@code base}, wrapping to {@code width}; returns the
     * total height it needs. {@code paint=false} only measures.
     */
    private static int layout(Graphics2D graphics, List<Block> blocks, int width,
                              double base, boolean paint, int top, int left) {
        int y = top;
        // Spacing after each block is 22% of base, at least 1px; with base 50 that is 11px.
        int gapY = (int) Math.max(1, base * 0.22);
        for (Block block : blocks) {
            switch (block.kind) {
                case Block.LINE: {
                    // Rule thickness is base/9, at least 1px, with gapY both above and below it.
                    int thick = Math.max(1, (int) (base / 9));
                    y += gapY;
                    if (paint) {
                        graphics.setColor(Color.BLACK);
                        graphics.fillRect(left, y, width, thick);
                    }
                    y += thick + gapY;
                    break;
                }
                case Block.GAP:
                    y += (int) (base * block.size);
                    break;
                case Block.BARS: {
                    Font textFont = font(base * 0.9, false);
                    FontMetrics textFontMetrics = graphics.getFontMetrics(textFont);
                    // Bar height is base times the block's multiplier. The value is printed
                    // centred under the bars in a 0.9×base font, and that text line counts toward
                    // the height in both passes.
                    int h = (int) (base * block.size);
                    if (paint) {
                        drawBars(graphics, block.text, left, y, width, h);
                        graphics.setFont(textFont);
                        graphics.setColor(Color.BLACK);
                        graphics.drawString(block.text,
                                left + (width - textFontMetrics.stringWidth(block.text)) / 2,
                                y + h + textFontMetrics.getAscent());
                    }
                    y += h + textFontMetrics.getHeight() + gapY;
                    break;
                }
                case Block.HEAD: {
                    // black band, white text
                    Font textFont = IndicText.forText(block.text, font(base * block.size, true));
                    FontMetrics textFontMetrics = graphics.getFontMetrics(textFont);
                    // The band is the font's line height plus 0.3×base. The text is inset 0.4×base
                    // from the left and centred vertically, and the colour is reset to black
                    // afterwards for later blocks.
                    int h = textFontMetrics.getHeight() + (int) (base * 0.3);
                    if (paint) {
                        graphics.setColor(Color.BLACK);
                        graphics.fillRect(left, y, width, h);
                        graphics.setColor(Color.WHITE);
                        graphics.setFont(textFont);
                        graphics.drawString(block.text, left + (int) (base * 0.4),
                                y + (h - textFontMetrics.getHeight()) / 2 + textFontMetrics.getAscent());
                        graphics.setColor(Color.BLACK);
                    }
                    y += h + gapY;
                    break;
                }
                default: {
                    // A blank text block takes no space at all, not even the trailing gap, which
                    // is how absent fields vanish from the label.
                    if (block.text.trim().isEmpty()) {
                        break;
                    }
                    // The font passes through IndicText.forText for this text, and its metrics
                    // drive both the wrapping and the line advance, so the measure and paint
                    // passes match.
                    Font textFont = IndicText.forText(block.text, font(base * block.size, block.bold));
                    FontMetrics textFontMetrics = graphics.getFontMetrics(textFont);
                    List<String> wrapped = wrap(block.text.trim(), textFontMetrics, width);
                    boolean overflow = wrapped.size() > block.maxLines;
                    while (wrapped.size() > block.maxLines) {
                        wrapped.remove(wrapped.size() - 1);
                    }
                    if (overflow && !wrapped.isEmpty()) {
                        String last = wrapped.get(wrapped.size() - 1);
                        while (last.length() > 1 && textFontMetrics.stringWidth(last + "…") > width) {
                            last = last.substring(0, last.length() - 1);
                        }
                        wrapped.set(wrapped.size() - 1, last + "…");
                    }
                    if (paint) {
                        graphics.setFont(textFont);
                        graphics.setColor(Color.BLACK);
                    }
                    for (String line : wrapped) {
                        if (paint) {
                            int x = block.center ? left + (width - textFontMetrics.stringWidth(line)) / 2 : left;
                            graphics.drawString(line, x, y + textFontMetrics.getAscent());
                        }
                        y += textFontMetrics.getHeight();
                    }
                    if (overflow && !paint && base > 8.0) {
                        // a truncated block counts as not fitting, so the font keeps
                        // shrinking while the base size is above 8
                        y += 10000;
                    }
                    y += gapY;
                    break;
                }
            }
        }
        // Returns only the height consumed, independent of the top offset, so both passes report
        // the same value.
        return y - top;
    }

    /** Word-wraps; a single word wider than the block is hard-split. */
    static List<String> wrap(String text, FontMetrics fontMetrics, int width) {
        List<String> lines = new ArrayList<>();
        // Explicit newlines always start a new line. Within a paragraph, words are packed greedily
        // while the joined line still fits width.
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (fontMetrics.stringWidth(candidate) <= width) {
                    line = new StringBuilder(candidate);
                } else {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line = new StringBuilder();
                    }
                    // A word that does not fit beside the current line first flushes that line. It
                    // is then added one character at a time, starting a new line when the next
                    // character would exceed width and IndicText.canCut allows a break before it.
                    // Where no break is allowed, the line keeps growing past width.
                    for (char ch : word.toCharArray()) {
                        if (line.length() > 0 && IndicText.canCut(line.toString() + ch, line.length())
                                && fontMetrics.stringWidth(line.toString() + ch) > width) {
                            lines.add(line.toString());
                            line = new StringBuilder();
                        }
                        line.append(ch);
                    }
                }
            }
            if (line.length() > 0) {
                lines.add(line.toString());
            }
        }
        return lines;
    }

    /** EAN-13 for 13-digit values, otherwise Code-128; module width derives from label width. */
    private static void drawBars(Graphics2D graphics, String value, int left, int top, int width, int height) {
        BitMatrix matrix = null;
        // Exactly 13 digits try EAN-13 first; if the encoder throws, matrix stays null and the
        // value is encoded as Code-128 instead.
        if (value.matches("\\d{13}")) {
            try {
                matrix = new EAN13Writer().encode(value, BarcodeFormat.EAN_13, 0, 0);
            } catch (Exception ignored) { /* check digit wrong → Code-128 instead */ }
        }
        if (matrix == null) {
            try {
                // Characters outside printable ASCII (space to tilde) become "?" before Code-128
                // encoding. If encoding still fails, no bars are drawn, but layout still prints
                // the value text beneath.
                matrix = new Code128Writer()
                        .encode(value.replaceAll("[^\\x20-\\x7E]", "?"), BarcodeFormat.CODE_128, 0, 0);
            } catch (Exception ignored) {
                return;
            }
        }
        // The module is the whole-pixel width per bar unit, clamped to 1..4, and the symbol is
        // centred. A 200-module matrix in 560px gets module 2 and fill 400, and starts 80px in.
        // Only row 0 of the matrix is read, and each dark module becomes a full-height bar.
        int module = Math.max(1, Math.min(4, width / matrix.getWidth()));
        int fill = matrix.getWidth() * module;
        int x0 = left + Math.max(0, (width - fill) / 2);
        graphics.setColor(Color.BLACK);
        for (int i = 0; i < matrix.getWidth(); i++) {
            if (matrix.get(i, 0)) {
                graphics.fillRect(x0 + i * module, top, module, height);
            }
        }
    }
}
