/*
 * Turns receipt XML into a picture of the printed paper, which can then be saved as PNG or copied
 * to the clipboard. render parses the XML with tickets whose print() does nothing, draws each one
 * with image and stacks the pictures top to bottom. image runs two passes over the lines in the
 * same order: the first decides what each line draws and sums the heights to size the canvas, the
 * second draws. Text goes through textAt, pictures through picture and barcodes through barcode.
 */
package com.brivaro.pos.sales;

import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.printer.TicketParser;
import com.brivaro.pos.printer.ticket.BasicTicket;
import com.brivaro.pos.printer.ticket.IndicText;
import com.brivaro.pos.printer.ticket.LogoImage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Lays the receipt XML out as a white picture of the paper: {@value #WIDTH} pixels wide,
 * which is 72 mm at 203 dpi (8 pixels a millimetre), the same columns the printer has.
 */
public final class ReceiptImage {

    /** Width of the picture in pixels. */
    public static final int WIDTH = 576;
    /**
     * The blank border in pixels on every side; it leaves 576 - 32 = 544 pixels for the columns.
     */
    private static final int MARGIN = 16;
    /**
     * Converts the logo box from millimetres to pixels in picture.
     */
    private static final double PX_PER_MM = 8.0;

    private ReceiptImage() {
    }

    /** The picture of every ticket in the XML, one under the other. */
    public static BufferedImage render(String xml, DataLogicSystem dl) throws Exception {
        // The parser gets tickets that only collect lines, so nothing reaches a printer.
        List<BasicTicket> tickets = TicketParser.parse(xml, dl, printer -> new BasicTicket() {
            @Override
            public void print() {
                // only laid out, never sent anywhere
            }
        });
        List<BufferedImage> parts = new ArrayList<>();
        for (BasicTicket t : tickets) {
            parts.add(image(t));
        }
        // A single ticket is returned as drawn, with no extra canvas.
        if (parts.size() == 1) {
            return parts.get(0);
        }
        int h = 0;
        for (BufferedImage p : parts) {
            h += p.getHeight();
        }
        // With no tickets h is 0, and BufferedImage rejects a height of 0, so the result is a
        // blank 576 x 1 picture.
        BufferedImage all = new BufferedImage(WIDTH, Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = all.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, all.getHeight());
        int y = 0;
        for (BufferedImage p : parts) {
            g.drawImage(p, 0, y, null);
            y += p.getHeight();
        }
        g.dispose();
        return all;
    }

    /** The picture of one printout. */
    public static BufferedImage image(BasicTicket ticket) {
        Font font = font();
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // Each of BasicTicket.COLUMNS shares the 544 usable pixels equally, and text x positions
        // step by whole columns of this width.
        double col = (WIDTH - 2.0 * MARGIN) / BasicTicket.COLUMNS;
        // A text row is the font's line height rounded up, plus 4 pixels of spacing.
        int rowHeight = (int) Math.ceil(font.getLineMetrics("0", frc).getHeight()) + 4;

        // first pass: what each line draws and how tall it is
        List<Object> drawn = new ArrayList<>();
        int height = MARGIN * 2;
        for (BasicTicket.Line l : ticket.getLines()) {
            // An image takes precedence over a barcode, and a barcode over text. A failed barcode
            // yields its value string, which the second pass prints as text.
            Object d = l.image != null ? picture(l) : l.barcode != null ? barcode(l) : l;
            drawn.add(d);
            // Pictures get 8 extra pixels, 4 above and 4 below. This must match the steps taken
            // for y in the drawing pass, or the bottom is cut off.
            height += d instanceof BufferedImage ? ((BufferedImage) d).getHeight() + 8 : rowHeight;
            // Linear barcodes get a caption row under them. QR codes do not.
            if (d instanceof BufferedImage && l.barcode != null && !"QR".equals(l.barcodeType)) {
                height += rowHeight;
            }
        }

        BufferedImage img = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, height);
        g.setColor(Color.BLACK);
        // Text is drawn on a baseline, so the baseline sits one ascent below the row's top.
        int ascent = (int) Math.ceil(font.getLineMetrics("0", frc).getAscent());
        int y = MARGIN;
        for (int i = 0; i < drawn.size(); i++) {
            Object d = drawn.get(i);
            BasicTicket.Line l = ticket.getLines().get(i);
            if (d instanceof BufferedImage) {
                BufferedImage p = (BufferedImage) d;
                // Pictures are centred on the full paper width, not within the margins.
                g.drawImage(p, (WIDTH - p.getWidth()) / 2, y + 4, null);
                y += p.getHeight() + 8;
                if (l.barcode != null && !"QR".equals(l.barcodeType)) {
                    // The caption is centred across all columns, directly under the bars.
                    textAt(g, font, l.barcode, MARGIN, BasicTicket.COLUMNS * col, "center", y + ascent);
                    y += rowHeight;
                }
            } else if (d instanceof BasicTicket.Line) {
                double x = MARGIN;
                for (BasicTicket.Text t : l.texts) {
                    Font f = t.bold ? font.deriveFont(Font.BOLD) : font;
                    // A text with no fixed length takes as many columns as BasicTicket.columns
                    // counts for it.
                    int cols = t.length > 0 ? t.length : BasicTicket.columns(t.text);
                    // The text is padded or cut to its column count, then the trailing padding is
                    // stripped so that right and centre alignment measure only the visible
                    // characters.
                    String s = t.length > 0 ? BasicTicket.fit(t.text, t.length, "left").stripTrailing() : t.text;
                    // The extra 2 pixels split the row's 4 spare pixels between above and below
                    // the text.
                    textAt(g, f, s, x, cols * col, t.align, y + ascent + 2);
                    x += cols * col;
                }
                y += rowHeight;
            } else {
                // a barcode that could not be made prints its value
                textAt(g, font, String.valueOf(d), MARGIN, BasicTicket.COLUMNS * col, "center", y + ascent + 2);
                // The value string of an unencodable barcode takes one text row, as counted in the
                // first pass.
                y += rowHeight;
            }
        }
        g.dispose();
        return img;
    }

    /** Draws a text inside a box of the given width, aligned as asked. */
    private static void textAt(Graphics2D g, Font font, String s, double x, double box, String align, int base) {
        // An empty text draws nothing and leaves the position unchanged.
        if (s.isEmpty()) {
            return;
        }
        // a glyph the receipt font lacks (Hangul in a Latin font) is drawn with the logical
        // monospaced font, which falls back to the installed fonts that have it
        Font f = !IndicText.has(s) && font.canDisplayUpTo(s) >= 0
                ? new Font(Font.MONOSPACED, font.getStyle(), 1).deriveFont(font.getSize2D()) : font;
        // Width and drawing go through IndicText so that measurement and placement agree. For
        // example, a 50-pixel text in a 100-pixel box starting at x = 16 is drawn at 116 - 50 = 66
        // when right-aligned, and at 41 when centred.
        double w = IndicText.width(g, f, s);
        double at = "right".equals(align) ? x + box - w : "center".equals(align) ? x + (box - w) / 2 : x;
        IndicText.draw(g, f, s, (float) at, base);
    }

    /** The receipt font, sized so that one column is one digit wide. */
    private static Font font() {
        FontRenderContext frc = new FontRenderContext(null, true, true);
        double col = (WIDTH - 2.0 * MARGIN) / BasicTicket.COLUMNS;
        Font f = new Font(BasicTicket.receiptFamily(), Font.PLAIN, 100);
        // The width of one point of font size is measured on a size-100 font for precision. For
        // example, if "0" is 60 pixels wide there, the size is 11.33 / 0.6, or about 18.9 points.
        double perPoint = f.getStringBounds("0", frc).getWidth() / 100.0;
        return f.deriveFont((float) (col / perPoint));
    }

    /** The image of an image line: the logo in its 40 x 20 mm box, others at most the paper wide. */
    private static BufferedImage picture(BasicTicket.Line l) {
        BufferedImage src = l.image;
        // Other images are limited to the 544-pixel text width, with no height limit.
        int maxW = l.logo ? (int) (LogoImage.WIDTH_MM * PX_PER_MM) : WIDTH - 2 * MARGIN;
        int maxH = l.logo ? (int) (LogoImage.HEIGHT_MM * PX_PER_MM) : Integer.MAX_VALUE;
        // The picture is only shrunk, never enlarged. For example, a 1000 x 300 picture gets scale
        // 0.544 and becomes 544 x 163.
        double scale = Math.min(1.0, Math.min((double) maxW / src.getWidth(), (double) maxH / src.getHeight()));
        int w = Math.max(1, (int) (src.getWidth() * scale));
        int h = Math.max(1, (int) (src.getHeight() * scale));
        // A logo keeps the full box size and is centred inside it, so every logo takes the same
        // height. Other pictures are exactly w by h.
        BufferedImage out = l.logo ? new LogoImage(maxW, maxH) : new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(src, (out.getWidth() - w) / 2, (out.getHeight() - h) / 2, w, h, null);
        g.dispose();
        return out;
    }

    /** The picture of a barcode line, or its value when it cannot be encoded. */
    private static Object barcode(BasicTicket.Line l) {
        try {
            BitMatrix m;
            switch (l.barcodeType) {
                // The QR code uses a 1-module quiet zone and UTF-8, so non-ASCII values encode.
                // All three sizes stay within the 544-pixel width.
                case "QR" -> m = new QRCodeWriter().encode(l.barcode, BarcodeFormat.QR_CODE, 240, 240,
                        Map.of(EncodeHintType.MARGIN, 1, EncodeHintType.CHARACTER_SET, "UTF-8"));
                case "EAN13" -> m = new EAN13Writer().encode(l.barcode, BarcodeFormat.EAN_13, 380, 90);
                default -> m = new Code128Writer().encode(l.barcode, BarcodeFormat.CODE_128, 440, 90);
            }
            BufferedImage out = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++) {
                for (int y = 0; y < m.getHeight(); y++) {
                    // A set module is black and every other pixel white.
                    out.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return out;
        } catch (WriterException | IllegalArgumentException e) {
            // The caller prints the raw value instead of a picture.
            return l.barcode;
        }
    }

    /** Writes the picture as PNG; a name without ".png" gets it. Returns the file written. */
    public static File save(BufferedImage img, File target) throws IOException {
        // For example, "receipt" becomes "receipt.png" in the same folder, while "A.PNG" is kept
        // as it is. A bare name has no parent, and File then resolves it against the working
        // directory.
        File out = target.getName().toLowerCase(Locale.ROOT).endsWith(".png")
                ? target : new File(target.getParentFile(), target.getName() + ".png");
        // ImageIO.write returns false rather than throwing when no PNG writer is found.
        if (!ImageIO.write(img, "png", out)) {
            throw new IOException("PNG");
        }
        return out;
    }

    /** Puts the picture on the system clipboard. */
    public static void copyToClipboard(BufferedImage img) {
        // Only the image flavour is offered, so the clipboard gets a picture and not text.
        Transferable t = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                // The same BufferedImage object is handed over, not a copy.
                return (Image) img;
            }
        };
        // No owner is passed, so nothing is notified when another program replaces the clipboard
        // contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
    }
}
