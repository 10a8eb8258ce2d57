package com.brivaro.pos.ui;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.printer.ticket.IndicText;
import com.brivaro.pos.sales.ReceiptImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class DuoCardImage {

    public static final int WIDTH = 1000;
    public static final int HEIGHT = 520; // coupon height (vouchers are a bit taller, see Spec#height)
    public static final int VOUCHER_HEIGHT = 600;

    /** The shop's dialling code (e.g. "54"), kept so the cashier types only the local number. */
    static final String WA_COUNTRY = "wa.country";
    /** Whether the picture is pasted into WhatsApp on its own ("false" = the cashier pastes it). */
    static final String WA_PASTE = "wa.autopaste";
    /** Which app opens the e-mail: "app" (the default e-mail program), "gmail" or "outlook". */
    static final String MAIL_VIA = "mail.via";
    static final String[] MAIL_WAYS = {"app", "gmail", "outlook"};

    /**
     * Whether the card currently being drawn has any Indian-script text in it. Set at the start
     * of each render so the fonts used throughout that one card know whether to fall back to
     * IndicText.
     */
    private static boolean indian;

    /** What a card shows: its kind, the big value, the text lines and the code. */
    public static final class Spec {
        final boolean coupon;          // sub-title, accent + small print follow from this
        final String title;            // what it entitles
        final String big;              // the amount/percent/count
        final String bigSub;           // a second line under it
        final List<String> lines;      // anything else — on a voucher, extra terms
        final String code;             // shown as QR or bars, also printed; empty = no code
        String issued = "";            // vouchers only, shown on the card
        String expires = "";
        ReceiptText words = ReceiptText.forLanguage(null); // the words the caption/title are written in

        /** Write this card's captions in the chosen language (null keeps the current words). */
        public Spec in(ReceiptText r) { if (r != null) this.words = r; return this; }

        String w(String key) { return words.get(key); }

        /**
         * Null text becomes "" and a null list an empty one, so rendering never meets null. A
         * non-null lines list is kept as given, not copied.
         */
        public Spec(boolean coupon, String title, String big, String bigSub, List<String> lines, String code) {
            this.coupon = coupon;
            this.title = title == null ? "" : title;
            this.big = big == null ? "" : big;
            this.bigSub = bigSub == null ? "" : bigSub;
            this.lines = lines == null ? new ArrayList<String>() : lines;
            this.code = code == null ? "" : code;
        }

        /** A voucher card with its number, dates and extra lines. */
        public static Spec voucher(String title, String amount, String number,
                String issued, String expires, List<String> terms) {
            Spec s = new Spec(false, title, amount, "", terms, number);
            s.issued = issued == null ? "" : issued.trim();
            s.expires = expires == null ? "" : expires.trim();
            return s;
        }

        /**
         * On a voucher the number, issue line and validity line come first, then the caller's
         * lines. With only an expiry the validity reads just that date; with both dates it reads
         * "issued ~ expires".
         */
        List<String> shownLines() {
            if (coupon) return lines;
            List<String> l = new ArrayList<String>();
            if (!code.isEmpty()) l.add(w("ui.voucher.number") + ": " + code);
            l.add(w("ui.voucher.issuedon") + ": " + (issued.isEmpty() ? "-" : issued));
            l.add(w("ui.card.valid") + ": "
                    + (expires.isEmpty() ? w("ui.card.noexpiry") : (issued.isEmpty() ? "" : issued + " ~ ") + expires));
            l.addAll(lines); // anything the caller had of its own goes after the date line
            return l;
        }

        /** Fine print at the bottom of a voucher; coupons have none. */
        List<String> notice() {
            return coupon ? new ArrayList<String>()
                    : Arrays.asList(w("ui.card.vnotice1"), w("ui.card.vnotice2"), w("ui.card.vnotice3"));
        }

        /** Vouchers are taller: they carry a date line and fine print. */
        int height() { return coupon ? HEIGHT : VOUCHER_HEIGHT; }
    }

    private DuoCardImage() { }

    /** The logo the receipts use, or null. */
    static BufferedImage logo(final AppView app) {
        // Any failure here, such as a missing bean or an unreadable image, gives null, and the
        // card then shows the shop's name instead.
        try {
            final com.brivaro.pos.forms.DataLogicSystem dl =
                    (com.brivaro.pos.forms.DataLogicSystem) app.getBean(
                            "com.brivaro.pos.forms.DataLogicSystem");
            return dl.getResourceAsImage("Printer.Ticket.Logo");
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Draws one card at full size: WIDTH by the card's own height. The indian flag is set first,
     * before any cardFont call, because cardFont reads that static field; setting it later would
     * mix fonts within one card.
     */
    public static BufferedImage render(final Spec s, final boolean qr, final BufferedImage logo,
            final String shopName) {
        // Decided once per card, from all the text this card will print, so every font used
        // below follows along.
        indian = IndicText.has(s.title + s.big + s.bigSub + s.lines + s.notice() + s.shownLines()
                + shopName + s.w("ui.card.coupon"));
        // This local HEIGHT hides the class constant, so below here HEIGHT is the card's height:
        // 520 for a coupon, 600 for a voucher.
        final int HEIGHT = s.height();
        final BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(DuoTheme.PAGE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Blue for coupons, violet for vouchers.
        final Color main = s.coupon ? new Color(0x2563EB) : new Color(0x7C3AED);
        final Color dark = s.coupon ? new Color(0x1E3A8A) : new Color(0x4C1D95);

        // Card shape with a soft shadow under it.
        final int pad = 16;
        final java.awt.geom.RoundRectangle2D card =
                new java.awt.geom.RoundRectangle2D.Float(pad, pad, WIDTH - 2 * pad, HEIGHT - 2 * pad, 36, 36);
        g.setColor(new Color(0, 0, 0, 22));
        g.fill(new java.awt.geom.RoundRectangle2D.Float(pad + 2, pad + 6, WIDTH - 2 * pad, HEIGHT - 2 * pad, 36, 36));
        g.setColor(Color.WHITE);
        g.fill(card);

        // Coloured stub on the left, holding the big value.
        final int split = 350;
        final Shape clip = g.getClip();
        // Clips to the card so the stub takes the card's rounded corners. The previous clip is
        // restored right after.
        g.clip(card);
        g.setPaint(new GradientPaint(pad, pad, main, split, HEIGHT - pad, dark));
        g.fillRect(pad, pad, split - pad, HEIGHT - 2 * pad);
        g.setClip(clip);

        g.setColor(new Color(255, 255, 255, 210));
        g.setFont(cardFont(Font.BOLD, 22));
        final String kind = s.w(s.coupon ? "ui.card.coupon" : "ui.card.voucher").toUpperCase(java.util.Locale.ROOT);
        drawCentered(g, kind, pad, split, 92);

        g.setColor(Color.WHITE);
        // The big value may use 284 px (350 - 16 - 50). It shrinks in steps of 2 from 110.
        final Font bigFont = fitFont(g, s.big, Font.BOLD, 110, split - pad - 50);
        g.setFont(bigFont);
        // The big value is placed just below the middle. For a coupon the baseline is 260 plus a
        // third of the font's ascent.
        final int bigY = HEIGHT / 2 + g.getFontMetrics().getAscent() / 3;
        drawCentered(g, s.big, pad, split, bigY);
        g.setFont(cardFont(Font.BOLD, 30));
        drawCentered(g, s.bigSub, pad, split, bigY + 56);

        // Perforation: two notches in the page colour and a dashed line between stub and body.
        g.setColor(DuoTheme.PAGE);
        // The notches are centred on the stub edge at the card's top and bottom and filled in the
        // page colour, so they look cut out.
        g.fillOval(split - 18, pad - 18, 36, 36);
        g.fillOval(split - 18, HEIGHT - pad - 18, 36, 36);
        g.setColor(new Color(0xCBD5E1));
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[]{10, 10}, 0));
        g.drawLine(split, pad + 26, split, HEIGHT - pad - 26);
        g.setStroke(new BasicStroke(1));

        // Right side: logo (or shop name), title, body, then code + QR pinned to the bottom.
        final int left = split + 40;
        final int right = WIDTH - pad - 36;
        int y = pad + 34;
        if (logo != null) {
            // Scales the logo to fit 240 by 84 while keeping its shape. A 480×120 logo gives k =
            // 0.5 and is drawn at 240×60. Math.max keeps at least 1 px for very thin logos.
            final double k = Math.min(240.0 / logo.getWidth(), 84.0 / logo.getHeight());
            final int lw = Math.max(1, (int) (logo.getWidth() * k));
            final int lh = Math.max(1, (int) (logo.getHeight() * k));
            g.drawImage(logo, left, y, lw, lh, null);
            y += lh + 18;
        } else if (shopName != null && !shopName.isEmpty()) {
            g.setColor(DuoTheme.MUTED);
            g.setFont(cardFont(Font.BOLD, 22));
            g.drawString(fit(g, shopName, right - left), left, y + 22);
            y += 44;
        }

        // Bottom band first, so the free space between title and code is known in advance.
        final List<String> notice = s.notice();
        final int noticeLine = 24;
        int bottom = HEIGHT - pad - 40;
        if (!notice.isEmpty()) {
            g.setFont(cardFont(Font.PLAIN, 17));
            // Lays the notices out from the bottom up. The last baseline is always HEIGHT - pad -
            // 26. For a voucher with three notices the baselines are 510, 534 and 558, and the
            // divider sits 30 px above the first one.
            int ny = HEIGHT - pad - 26 - (notice.size() - 1) * noticeLine;
            g.setColor(new Color(0xE2E8F0));
            g.drawLine(left, ny - 30, right, ny - 30);
            g.setColor(DuoTheme.MUTED);
            for (final String n : notice) {
                g.drawString(fit(g, "\u00b7 " + n, right - left), left, ny);
                ny += noticeLine;
            }
            // The text and code area ends 14 px above the notice divider. For a voucher with three
            // notices: 600 - 16 - 26 - 48 - 30 - 14 = 466, with the divider at 480. Without
            // notices, bottom stays HEIGHT - 56, which is 464 for a coupon.
            bottom = HEIGHT - pad - 26 - (notice.size() - 1) * noticeLine - 30 - 14;
        }

        // The text leaves room beside it only when a QR code is drawn.
        final boolean qrCode = qr && !s.code.isEmpty();
        final int codeBox = qrCode ? 190 : 0;  // QR side
        // right is 948 and left is 390. With a QR code the text may use 390 to 734 (344 px);
        // without one it may use 558 px.
        final int textRight = qrCode ? right - codeBox - 24 : right;
        g.setColor(DuoTheme.TEXT);
        g.setFont(fitFont(g, s.title, Font.BOLD, 40, textRight - left));
        y += g.getFontMetrics().getAscent();
        g.drawString(s.title, left, y);
        y += 20;

        g.setFont(cardFont(Font.PLAIN, 22));
        g.setColor(new Color(0x334155));
        // Text stops above the barcode area so it never runs on top of the bars.
        final int linesBottom = (!qrCode && !s.code.isEmpty()) ? bottom - 86 - 30 : bottom;
        for (final String line : s.shownLines()) {
            if (line == null || line.isEmpty()) continue;
            for (final String part : wrap(g, line, textRight - left)) {
                // Parts that would pass linesBottom are dropped without a mark. The break ends
                // only the current line, but y no longer grows, so every later line is dropped
                // too.
                if (y + 36 > linesBottom) break;
                y += 36;
                g.drawString(fit(g, part, textRight - left), left, y);
            }
        }

        if (!s.code.isEmpty()) {
            if (qrCode) {
                // The QR code's top and its caption baseline come from bottom. For a coupon
                // (bottom 464) the top is 246 and the code text sits at 462.
                final int top = bottom - codeBox - 28;
                final BufferedImage q = qr(s.code, codeBox);
                if (q != null) g.drawImage(q, right - codeBox, top, null);
                g.setColor(DuoTheme.TEXT);
                g.setFont(new Font("Monospaced", Font.BOLD, 22));
                final FontMetrics fm = g.getFontMetrics();
                final String c = fit(g, s.code, codeBox + 20);
                g.drawString(c, right - codeBox / 2 - fm.stringWidth(c) / 2, top + codeBox + 26);
            } else {
                // Without the QR code: a Code 128 barcode across the width, the code under it.
                final int barsH = 86;
                final int top = bottom - barsH - 30;
                drawBars(g, s.code, left, top, right - left, barsH);
                g.setColor(DuoTheme.TEXT);
                g.setFont(new Font("Monospaced", Font.BOLD, 22));
                final FontMetrics fm = g.getFontMetrics();
                g.drawString(s.code, left + (right - left - fm.stringWidth(s.code)) / 2, top + barsH + 28);
            }
        }
        g.dispose();
        return img;
    }

    /** The card's font: the UI font, or a chain that also reaches the Indian scripts. */
    private static Font cardFont(final int style, final float size) {
        return indian ? IndicText.font(style, size) : DuoTheme.font(style, size);
    }

    private static void drawCentered(final Graphics2D g, final String text, final int from,
            final int to, final int y) {
        final FontMetrics fm = g.getFontMetrics();
        g.drawString(text, from + (to - from - fm.stringWidth(text)) / 2, y);
    }

    private static Font fitFont(final Graphics2D g, final String text, final int style,
            final int size, final int width) {
        int s = size;
        // Tries size, size - 2, and so on down to 12. If the text is still too wide at 12, the 12
        // px font is returned anyway and the text overflows.
        while (s > 12) {
            final Font f = cardFont(style, s);
            if (g.getFontMetrics(f).stringWidth(text) <= width) return f;
            s -= 2;
        }
        return cardFont(style, 12);
    }

    /** Greedy word wrap at a pixel width. */
    static List<String> wrap(final Graphics2D g, final String text, final int width) {
        final FontMetrics fm = g.getFontMetrics();
        final List<String> out = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        // Splits on single spaces only. A word wider than the width stays on a line of its own and
        // is cut by fit when drawn. Empty text gives an empty list.
        for (final String word : text.split(" ")) {
            final String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && fm.stringWidth(next) > width) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (line.length() > 0) {
            out.add(line.toString());
        }
        return out;
    }

    /** Truncate with an ellipsis to fit a pixel width. */
    private static String fit(final Graphics2D g, final String text, final int width) {
        final FontMetrics fm = g.getFontMetrics();
        if (fm.stringWidth(text) <= width) {
            return text;
        }
        String s = text;
        // At least one character is always kept before the ellipsis, even when that is still wider
        // than width.
        while (s.length() > 1 && fm.stringWidth(s + "\u2026") > width) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }

    /** Black-on-white QR — maximum scanner contrast beats styling here. */
    static BufferedImage qr(final String text, final int side) {
        try {
            final Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of one module is enough because the card is white around the QR code. The
            // matrix is drawn at its own pixel size.
            hints.put(EncodeHintType.MARGIN, 1); // the card paints its own surroundings
            final BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints);
            final BufferedImage out = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    out.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return out;
        } catch (Exception e) {
            log.warn("QR code not made: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Draw the code as a Code 128 barcode, centred in the given width. Characters outside
     * printable ASCII become "?"; modules are 1 to 4 pixels wide.
     */
    static void drawBars(final Graphics2D g, final String code, final int x, final int y,
            final int width, final int height) {
        final BitMatrix bits;
        try {
            // Width and height 0 ask for the smallest matrix, one pixel per module. The real
            // module width is chosen below. If encoding fails, nothing is drawn.
            bits = new Code128Writer().encode(code.replaceAll("[^\\x20-\\x7E]", "?"),
                    BarcodeFormat.CODE_128, 0, 0);
        } catch (final Exception e) {
            return;
        }
        // One bar module is between 1 and 4 px wide. Example: width 558 with a 200-module code
        // gives 2 px modules, 400 px in total, starting 79 px in. A code wider than the box gets 1
        // px modules, starts at x, and overruns on the right instead of shrinking.
        final int module = Math.max(1, Math.min(4, width / bits.getWidth()));
        final int total = bits.getWidth() * module;
        final int start = x + Math.max(0, (width - total) / 2);
        g.setColor(Color.BLACK);
        for (int i = 0; i < bits.getWidth(); i++) {
            if (bits.get(i, 0)) g.fillRect(start + i * module, y, module, height);
        }
    }

    // ---- WhatsApp ----

    /**
     * Reduce what the cashier typed to the digits WhatsApp needs, adding the shop's dialling
     * code when no international prefix was given. Input is deliberately forgiving: "0300 123-4567"
     * with code "54" becomes "543001234567" (the trunk zero is dropped), "+92 300 1234567"
     * becomes "923001234567", and "00123456789012" becomes the international number without 00.
     */
    static String whatsAppNumber(final String entered, final String country) {
        if (entered == null) return "";
        final String trimmed = entered.trim();
        final String digits = trimmed.replaceAll("\\D", "");
        if (digits.isEmpty()) return "";
        // An international number keeps its own country code and the shop's code is ignored. For
        // "00" the two access digits are cut from the digits-only string, which starts with them.
        if (trimmed.startsWith("+") || trimmed.startsWith("00")) {
            return trimmed.startsWith("00") ? digits.substring(2) : digits; // 00: international access prefix
        }
        final String cc = country == null ? "" : country.replaceAll("\\D", "");
        // Digits that already start with the shop's code are taken as international. With code
        // "54", "5411..." is left as it is.
        if (cc.isEmpty() || digits.startsWith(cc)) return digits; // already carries the country code
        // All leading zeros are dropped, not just one. "00300..." with code "54" becomes
        // "54300...".
        return cc + digits.replaceFirst("^0+", ""); // local form: drop the trunk prefix
    }

    /** The wa.me deep link: a number, a prefilled message, and sending stays one manual tap. */
    static String whatsAppLink(final String number, final String message) {
        // URLEncoder turns spaces into "+", which wa.me shows literally inside the message.
        final String text = URLEncoder.encode(message == null ? "" : message, StandardCharsets.UTF_8)
                .replace("+", "%20");
        // An empty message leaves the link without a text parameter.
        return "https://wa.me/" + number + (text.isEmpty() ? "" : "?text=" + text);
    }

    /** The receipt words in the language the shop's settings choose. */
    public static ReceiptText words(final AppView app) {
        return ReceiptText.forSettings(app == null ? null : app.getProperties(), false);
    }

    /**
     * Open WhatsApp with the customer's number chosen, the cashier's text prefilled, and the card
     * image on the clipboard.
     *
     * wa.me prefills text only, so the image is attached by pasting it (Ctrl+V) in the chat,
     * automatically when asked to.
     */
    static void openWhatsApp(final String number, final String message, final BufferedImage picture,
            final boolean tryPaste) throws Exception {
        // The picture goes on the clipboard before WhatsApp opens, so a paste, automatic or by
        // hand, finds it there.
        if (picture != null) {
            ReceiptImage.copyToClipboard(picture);
        }
        Desktop.getDesktop().browse(new URI(whatsAppLink(number, message)));
        if (picture != null && tryPaste) {
            pasteWhenAway(5000); // launching WhatsApp takes seconds before its window exists
        }
    }

    /** The picker both flows carry: WhatsApp or e-mail for the same customer row, remembered. */
    static final class Channel {

        final JRadioButton byWhatsApp = new JRadioButton("WhatsApp");
        final JRadioButton byMail = new JRadioButton(DuoUi.t("ui.mail.button"));
        final JTextField country;
        final JTextField phone = new JTextField();
        final JTextField email = new JTextField();
        final JComboBox<String> way;
        final JPanel phoneRow = new JPanel(new java.awt.BorderLayout(8, 0));
        final JPanel emailRow = new JPanel(new java.awt.BorderLayout(8, 0));
        private final Runnable changed;

        Channel(final AppView app, final String phoneValue, final String emailValue,
                final Runnable onChange) {
            changed = onChange;
            country = new JTextField(DuoSettings.get(app, WA_COUNTRY, ""));
            country.putClientProperty("JTextField.placeholderText", "54");
            country.setPreferredSize(new Dimension(70, 42));
            phone.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.card.phonehint"));
            email.putClientProperty("JTextField.placeholderText", "name@mail.com");
            way = mailWay(app);

            final ButtonGroup g = new ButtonGroup();
            for (final JRadioButton b : new JRadioButton[]{byWhatsApp, byMail}) {
                g.add(b);
                b.setOpaque(false);
                b.setFocusable(false);
                b.setFont(DuoTheme.font(Font.BOLD, 14));
                b.setPreferredSize(new Dimension(120, 42));
                b.addActionListener(ev -> update());
            }

            final JPanel c = new JPanel(new java.awt.BorderLayout(8, 0));
            c.setOpaque(false);
            c.add(country, java.awt.BorderLayout.WEST);
            c.add(phone, java.awt.BorderLayout.CENTER);
            phoneRow.setOpaque(false);
            phoneRow.add(byWhatsApp, java.awt.BorderLayout.WEST);
            phoneRow.add(c, java.awt.BorderLayout.CENTER);

            final JPanel e = new JPanel(new java.awt.BorderLayout(8, 0));
            e.setOpaque(false);
            e.add(email, java.awt.BorderLayout.CENTER);
            e.add(way, java.awt.BorderLayout.EAST);
            emailRow.setOpaque(false);
            emailRow.add(byMail, java.awt.BorderLayout.WEST);
            emailRow.add(e, java.awt.BorderLayout.CENTER);

            // Clicking a field selects its channel.
            for (final JComponent f : new JComponent[]{country, phone}) {
                f.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(final FocusEvent ev) {
                        pick(false);
                    }
                });
            }
            for (final JComponent f : new JComponent[]{email, way}) {
                f.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(final FocusEvent ev) {
                        pick(true);
                    }
                });
            }
            fill(phoneValue, emailValue);
        }

        /** Prefill from a customer row, choosing whichever channel holds an address. */
        void fill(final String phoneValue, final String emailValue) {
            phone.setText(phoneValue == null ? "" : phoneValue.trim());
            email.setText(emailValue == null ? "" : emailValue.trim());
            pick(phone.getText().isEmpty() && !email.getText().isEmpty());
        }

        void pick(final boolean email) {
            (email ? byMail : byWhatsApp).setSelected(true);
            update();
        }

        boolean mail() {
            return byMail.isSelected();
        }

        private void update() {
            if (changed != null) changed.run();
        }

        /** The international number, or "" after telling the cashier the number is not usable. */
        String number(final Component parent, final AppView app) {
            final String n = whatsAppNumber(phone.getText(), country.getText());
            // Fewer than 8 digits after normalising counts as unusable. "+1 234" becomes "1234"
            // and is rejected.
            if (n.length() < 8) {
                DuoUi.error(parent, DuoUi.t("ui.card.nophone"));
                phone.requestFocusInWindow();
                return "";
            }
            final String cc = country.getText().replaceAll("\\D", "");
            // Only the digits of the country field are stored, and only when they differ from the
            // setting. Clearing the field therefore stores "".
            if (!cc.equals(DuoSettings.get(app, WA_COUNTRY, ""))) {
                try {
                    DuoSettings.save(app, Map.of(WA_COUNTRY, cc));
                } catch (final SQLException e) {
                    log.warn("Country code not kept: {}", e.getMessage());
                }
            }
            return n;
        }

        /** The address, or "" after showing why it is not one. */
        String address(final Component parent) {
            if (!isEmail(email.getText())) {
                DuoUi.error(parent, DuoUi.t("ui.mail.noaddress"));
                email.requestFocusInWindow();
                return "";
            }
            return email.getText().trim();
        }

        String wayCode() {
            // -1 (nothing selected) falls back to "app". MAIL_WAYS must stay in the same order as
            // the items built in mailWay, because the index maps one onto the other.
            return MAIL_WAYS[Math.max(0, way.getSelectedIndex())];
        }
    }

    /** Whether a POS window is still the active one; asked on the event thread. */
    private static boolean posInFront() throws Exception {
        final boolean[] front = {true};
        // invokeAndWait blocks the calling thread until the event thread answers, so this must not
        // be called from the event thread itself. A null active window means no window of this
        // program has focus.
        SwingUtilities.invokeAndWait(() -> front[0] =
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != null);
        return front[0];
    }

    /** A single address: one @, something before it and a dotted domain after. Not RFC validation,
     *  just the difference between a mailto: that opens a draft and one that fails in silence. */
    static boolean isEmail(final String candidate) {
        return candidate != null && candidate.trim().matches("[^\\s@,;]+@[^\\s@,;]+\\.[^\\s@,;]+");
    }

    private static String enc(final String s) {
        // URLEncoder writes spaces as "+"; the links want %20.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The URL an e-mail is opened with, shaped for the chosen program: the mail app (mailto:),
     * Gmail or Outlook on the web. Line breaks in the body are sent as CRLF.
     */
    static String mailLink(final String way, final String to, final String subject, final String body) {
        // URLEncoder writes "@" as %40, so it is put back to keep the recipient readable in the
        // link.
        final String enc = enc((to == null ? "" : to.trim())).replace("%40", "@");
        final String sub = enc(subject);
        // Any CRLF is turned into LF first, so the later "\n" to "\r\n" step cannot produce
        // "\r\r\n". Example: "a\r\nb" becomes "a\nb", then "a\r\nb", which is sent as a%0D%0Ab.
        final String flat = body == null ? "" : body.replace("\r\n", "\n");
        if ("gmail".equals(way)) {
            return "https://mail.google.com/mail/?view=cm&fs=1&to=" + enc
                    + "&su=" + sub + "&body=" + enc(flat.replace("\n", "\r\n"));
        }
        if ("outlook".equals(way)) {
            return "https://outlook.live.com/mail/0/deeplink/compose?to=" + enc
                    + "&subject=" + sub + "&body=" + enc(flat.replace("\r\n", "\n").replace("\n", "\r\n"));
        }
        return "mailto:" + enc + "?subject=" + sub + "&body=" + enc(flat.replace("\n", "\r\n"));
    }

    /** Put the picture on the clipboard, remember the chosen way and open the e-mail with the
     *  address prefilled; the cashier pastes or attaches the picture. */
    static void openMail(final AppView app, final String way, final String to, final String subject,
            final String body, final BufferedImage picture) throws Exception {
        if (picture != null) {
            ReceiptImage.copyToClipboard(picture);
        }
        if (!way.equals(DuoSettings.get(app, MAIL_VIA, "app"))) {
            try {
                DuoSettings.save(app, Map.of(MAIL_VIA, way));
            } catch (final SQLException e) {
                log.warn("Mail way not kept: {}", e.getMessage());
            }
        }
        final URI uri = new URI(mailLink(way, to, subject, body));
        // The system mail action is used only for "app" when the platform supports it. Otherwise
        // the link, even a mailto: one, goes to the browser.
        if ("app".equals(way) && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            Desktop.getDesktop().mail(uri);
        } else {
            Desktop.getDesktop().browse(uri);
        }
    }

    static JComboBox<String> mailWay(final AppView app) {
        final JComboBox<String> box = new JComboBox<String>(new String[]{
            DuoUi.t("ui.mail.viaapp"), DuoUi.t("ui.mail.viagmail"), DuoUi.t("ui.mail.viaoutlook")});
        // A stored value that is not in MAIL_WAYS gives indexOf -1, which selects "app".
        box.setSelectedIndex(Math.max(0, java.util.Arrays.asList(MAIL_WAYS).indexOf(
                DuoSettings.get(app, MAIL_VIA, "app"))));
        box.setPreferredSize(new Dimension(230, 42));
        return box;
    }

    /** "Paste automatically" switch for WhatsApp, remembered in the settings. */
    static JCheckBox pasteSwitch(final AppView app, final String cardText) {
        // Any stored value other than "false", including none at all, starts the switch on.
        final JCheckBox auto = new JCheckBox(cardText, !"false".equals(DuoSettings.get(app, WA_PASTE, "true")));
        auto.setOpaque(false);
        auto.setFont(DuoTheme.font(Font.PLAIN, 14));
        auto.addActionListener(ev -> {
            try {
                DuoSettings.save(app, Map.of(WA_PASTE, String.valueOf(auto.isSelected())));
            } catch (final SQLException ex) {
                log.warn("Paste switch not kept: {}", ex.getMessage());
            }
        });
        return auto;
    }

    /**
     * Press Ctrl+V once the POS has lost focus to another window (WhatsApp), after a first wait.
     * Gives up without pasting when the POS stays in front for ten seconds.
     */
    private static void pasteWhenAway(final long firstLookMs) {
        // Total timing: a first wait of firstLookMs (5000 ms from openWhatsApp), then up to 10 s
        // of polling every 500 ms. Ctrl+V goes to whichever window has focus at that moment.
        final Thread t = new Thread(() -> {
            try {
                Thread.sleep(firstLookMs); // WhatsApp needs a few seconds before its window exists
                final long deadline = System.currentTimeMillis() + 10_000;
                while (System.currentTimeMillis() < deadline) {
                    if (!posInFront()) {
                        // The POS must stay out of focus for 1.2 s before pasting, so a brief
                        // focus change does not receive the keystroke.
                        Thread.sleep(1200); // focus that flickers away is not a chat window
                        if (!posInFront()) {
                            final Robot r = new Robot();
                            r.keyPress(KeyEvent.VK_CONTROL);
                            r.keyPress(KeyEvent.VK_V);
                            r.keyRelease(KeyEvent.VK_V);
                            r.keyRelease(KeyEvent.VK_CONTROL);
                            return;
                        }
                    }
                    Thread.sleep(500);
                }
            } catch (final Exception e) {
                log.warn("The picture was not pasted in WhatsApp: {}", e.getMessage());
            }
        }, "whatsapp-paste");
        // The thread is a daemon, so a pending paste never keeps the program from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** The dialog. Both cards open here, so sending, printing and sharing feel identical. */
    public static void show(final Component parent, final AppView app, final Spec card,
            final String initialCustomer, final String text) {
        final BufferedImage logo = logo(app);
        final String shop = DuoSettings.get(app, "shop.name", "");
        card.in(words(app));

        final boolean[] useQr = {true};
        final BufferedImage[] pic = {render(card, useQr[0], logo, shop)};
        final JLabel preview = new JLabel();
        preview.setHorizontalAlignment(SwingConstants.CENTER);
        // The preview is scaled to 620 px wide; the full-size image is kept for copy, print and save.
        final Runnable refresh = () -> {
            pic[0] = render(card, useQr[0], logo, shop);
            // The preview keeps the card's shape at 620 px wide: 322 px high for a coupon, 372 px
            // for a voucher.
            preview.setIcon(new ImageIcon(pic[0].getScaledInstance(
                    620, 620 * pic[0].getHeight() / WIDTH, Image.SCALE_SMOOTH)));
        };
        refresh.run();

        final JToggleButton qrBtn = new JToggleButton(DuoUi.t("ui.card.qr"), true);
        final JToggleButton barBtn = new JToggleButton(DuoUi.t("ui.card.barcode"));
        final ButtonGroup codeKind = new ButtonGroup();
        final JPanel codeRow = new JPanel(new GridLayout(1, 2, 8, 0));
        codeRow.setOpaque(false);
        for (final JToggleButton b : new JToggleButton[]{qrBtn, barBtn}) {
            codeKind.add(b);
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(120, 40));
            codeRow.add(b);
        }
        qrBtn.addActionListener(ev -> { useQr[0] = true; refresh.run(); });
        barBtn.addActionListener(ev -> { useQr[0] = false; refresh.run(); });

        // The customer list, so the cashier picks instead of typing: id, name, mobile, e-mail.
        final JComboBox<String[]> customers = new JComboBox<String[]>();
        // The first row has an empty id and means "no customer". The renderer and the selection
        // listener both expect four-element rows.
        customers.addItem(new String[]{"", DuoUi.t("ui.card.nocustomer"), "", ""});
        try {
            for (final Object[] r : DuoDb.rows(app, 0,
                    "SELECT ID, NAME, PHONE2, PHONE, EMAIL FROM customers WHERE VISIBLE = 1 ORDER BY NAME")) {
                // MOBILE beats landline: the number has to reach a phone's chat app
                final String mobile = DuoDb.s(r[2]).trim().isEmpty() ? DuoDb.s(r[3]).trim() : DuoDb.s(r[2]).trim();
                customers.addItem(new String[]{DuoDb.s(r[0]), DuoDb.s(r[1]), mobile, DuoDb.s(r[4]).trim()});
            }
        } catch (final SQLException e) {
            log.warn("Customers not read: {}", e.getMessage());
        }
        customers.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value,
                    final int i, final boolean sel, final boolean focus) {
                final String[] c = (String[]) value;
                // Show whichever contact the customer has: the phone, else the e-mail.
                final String contact = c == null ? "" : !c[2].isEmpty() ? c[2] : c[3];
                final String caption = c == null ? "" : (contact.isEmpty() ? c[1] : c[1] + "  (" + contact + ")");
                return super.getListCellRendererComponent(list, caption, i, sel, focus);
            }
        });
        final JButton waBtn = DuoUi.green(DuoUi.t("ui.card.sendwa"), "MessageSquare");
        final JCheckBox auto = pasteSwitch(app, DuoUi.t("ui.card.autopaste"));

        // A one-slot holder, because the callback has to reach the channel while the Channel
        // constructor is still running. That constructor calls fill, then pick, then this
        // callback, and at that point ch[0] is still null.
        final Channel[] ch = {null}; // set right below, so the callback can reach the channel
        ch[0] = new Channel(app, "", "", () -> {
            // This returns early during construction, when ch[0] is not yet assigned. Without it
            // the first callback would throw a NullPointerException.
            if (ch[0] == null) return;
            final boolean m = ch[0].mail();
            waBtn.setText(DuoUi.t(m ? "ui.card.sendmail" : "ui.card.sendwa"));
            DuoBalloon.install(waBtn, DuoUi.t(m ? "ui.mail.help" : "ui.card.whatsapphelp"));
            auto.setEnabled(!m); // the paste switch belongs to WhatsApp
        });
        final Channel channel = ch[0];
        // This re-runs the callback now that ch[0] is set, so the send button text, its balloon
        // and the paste switch state start out matching WhatsApp.
        channel.pick(false);
        customers.addActionListener(ev -> {
            final String[] c = (String[]) customers.getSelectedItem();
            // Choosing the "no customer" row leaves whatever was typed in the channel fields.
            if (c != null && !c[0].isEmpty()) {
                channel.fill(c[2], c[3]);
            }
        });
        // Selecting a row fires the listener above, which fills the channel. The loop does not
        // break, so with duplicate ids the last match wins.
        if (initialCustomer != null) {
            for (int i = 0; i < customers.getItemCount(); i++) {
                if (customers.getItemAt(i)[0].equals(initialCustomer)) customers.setSelectedIndex(i);
            }
        }

        final JTextArea note = new JTextArea(text, 3, 20);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);
        note.setFont(DuoTheme.font(Font.PLAIN, 14));
        final JScrollPane noteBox = new JScrollPane(note,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        noteBox.setPreferredSize(new Dimension(300, 70));

        final JButton copy = DuoUi.secondary(DuoUi.t("ui.card.copy"), "Copy");
        final JButton printBtn = DuoUi.secondary(DuoUi.t("ui.card.print"), "Printer");
        final JButton saveBtn = DuoUi.secondary(DuoUi.t("ui.card.save"), "Download");

        final JPanel buttons = new JPanel(new GridLayout(1, 4, 8, 0));
        buttons.setOpaque(false);
        for (final JButton b : new JButton[]{copy, printBtn, saveBtn, waBtn}) {
            b.setPreferredSize(new Dimension(130, 44));
            buttons.add(b);
        }
        final JLabel status = new JLabel(" ");
        status.setFont(DuoTheme.font(Font.PLAIN, 13.5f));
        status.setForeground(new Color(0x2E7D32));

        // The preview on the page colour, with a margin around it.
        final JPanel previewBox = new JPanel(new java.awt.BorderLayout());
        previewBox.setBackground(DuoTheme.PAGE);
        previewBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        previewBox.add(preview, java.awt.BorderLayout.CENTER);

        final List<Object> cells = new ArrayList<Object>(java.util.Arrays.<Serializable>asList(
                null, previewBox,
                DuoUi.t("ui.card.codekind"), codeRow));
        // A voucher carries its issue and expiry dates; both can be edited here.
        if (!card.coupon) {
            final JTextField issued = new JTextField(card.issued);
            final JTextField expires = new JTextField(card.expires);
            issued.putClientProperty("JTextField.placeholderText", "2026-11-06");
            expires.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.card.noexpiry"));
            DuoUi.datePickerOnClick(issued);
            DuoUi.datePickerOnClick(expires);
            final Runnable push = () -> {
                // The redraw reads the dates from the card, so they are stored there first.
                card.issued = issued.getText().trim();
                card.expires = expires.getText().trim();
                refresh.run();
            };
            issued.getDocument().addDocumentListener(DuoUi.onChange(push));
            expires.getDocument().addDocumentListener(DuoUi.onChange(push));
            cells.add(null);
            cells.add(DuoUi.pair(DuoUi.form(DuoUi.t("ui.voucher.issuedon"), issued),
                    DuoUi.form(DuoUi.t("ui.voucher.expireson"), expires)));
        }
        cells.addAll(java.util.Arrays.<Serializable>asList(
                DuoUi.t("ui.card.to"), DuoCustomerFind.wrap(customers),
                DuoUi.t("ui.card.sendby"), channel.phoneRow,
                null, channel.emailRow,
                DuoUi.t("ui.card.message"), noteBox,
                null, auto,
                null, gap(buttons),
                null, status));
        final JPanel form = DuoUi.form(cells.toArray());

        final DuoUi.Dialog d = new DuoUi.Dialog(parent, DuoUi.t(
                card.coupon ? "ui.card.coupontitle" : "ui.card.vouchertitle"), form, 700);

        copy.addActionListener(ev -> {
            try {
                ReceiptImage.copyToClipboard(pic[0]);
                DuoUi.notice(d, DuoUi.t("ui.card.copied"));
            } catch (final Exception e) {
                DuoUi.error(d, e.getMessage());
            }
        });
        printBtn.addActionListener(ev -> print(d, pic[0], card.coupon ? "coupon" : "voucher",
                card.title + (card.code.isEmpty() ? "" : " (" + card.code + ")")));
        saveBtn.addActionListener(ev -> save(d, pic[0], card.code));
        waBtn.addActionListener(ev -> {
            if (channel.mail()) {
                final String addr = channel.address(d);
                if (addr.isEmpty()) return;
                // Subject: the shop's name, then the card's title (or its kind).
                final String subject = (shop.trim().isEmpty() ? "" : shop.trim() + " - ")
                        + (card.title.isEmpty() ? card.w(card.coupon ? "ui.card.coupon" : "ui.card.voucher")
                        : card.title);
                try {
                    openMail(app, channel.wayCode(), addr, subject, note.getText().trim(), pic[0]);
                    status.setText(java.text.MessageFormat.format(
                            DuoUi.t("ui.mail.openedpicture"), addr));
                } catch (final Exception ex) {
                    DuoUi.error(d, DuoUi.t("ui.mail.fail") + "\n" + ex.getMessage());
                }
                return;
            }
            final String number = channel.number(d, app);
            if (number.isEmpty()) return;
            try {
                openWhatsApp(number, note.getText().trim(), pic[0], auto.isSelected());
                // The picture travels with the chat: paste is automatic when the switch is on,
                // otherwise one Ctrl+V from the cashier finishes the job.
                status.setText(java.text.MessageFormat.format(DuoUi.t(
                        auto.isSelected() ? "ui.card.waopened" : "ui.card.whatsappdone"), "+" + number)
                        .replace("\n", " "));
            } catch (final Exception e) {
                DuoUi.error(d, DuoUi.t("ui.card.whatsappfail") + "\n" + e.getMessage());
            }
        });

        d.addCancel(DuoUi.t("ui.close"));
        d.open();
    }

    /**
     * The card on screen only: the QR/barcode choice and an optional hint line, with a close
     * button and no sending, printing or saving.
     */
    public static void view(final Component parent, final AppView app, final Spec card, final String hint) {
        final BufferedImage logo = logo(app);
        final String shop = DuoSettings.get(app, "shop.name", "");
        card.in(words(app));

        final boolean[] useQr = {true};
        final JLabel preview = new JLabel();
        preview.setHorizontalAlignment(SwingConstants.CENTER);
        final Runnable refresh = () -> {
            final BufferedImage p = render(card, useQr[0], logo, shop);
            preview.setIcon(new ImageIcon(p.getScaledInstance(
                    620, 620 * p.getHeight() / WIDTH, Image.SCALE_SMOOTH)));
        };
        refresh.run();

        // Same two encodings as show().
        final JToggleButton qrBtn = new JToggleButton(DuoUi.t("ui.card.qr"), true);
        final JToggleButton barBtn = new JToggleButton(DuoUi.t("ui.card.barcode"));
        final ButtonGroup codeKind = new ButtonGroup();
        final JPanel codeRow = new JPanel(new GridLayout(1, 2, 8, 0));
        codeRow.setOpaque(false);
        for (final JToggleButton b : new JToggleButton[]{qrBtn, barBtn}) {
            codeKind.add(b);
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(120, 40));
            codeRow.add(b);
        }
        qrBtn.addActionListener(ev -> { useQr[0] = true; refresh.run(); });
        barBtn.addActionListener(ev -> { useQr[0] = false; refresh.run(); });

        final JPanel previewBox = new JPanel(new java.awt.BorderLayout());
        previewBox.setBackground(DuoTheme.PAGE);
        previewBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        previewBox.add(preview, java.awt.BorderLayout.CENTER);

        final List<Object> cells = new ArrayList<Object>(java.util.Arrays.<Serializable>asList(
                null, previewBox,
                DuoUi.t("ui.card.codekind"), codeRow));
        if (hint != null && !hint.isEmpty()) {
            // The hint is wrapped in html tags, so any markup in it is rendered.
            final JLabel why = new JLabel("<html>" + hint + "</html>");
            why.setForeground(DuoTheme.MUTED);
            why.setFont(DuoTheme.font(Font.PLAIN, 13));
            why.setIcon(DuoIcons.get("Info", 16, DuoTheme.MUTED));
            why.setIconTextGap(8);
            cells.add(null);
            cells.add(gap(why));
        }

        final DuoUi.Dialog d = new DuoUi.Dialog(parent,
                DuoUi.t(card.coupon ? "ui.card.coupontitle" : "ui.card.vouchertitle")
                        + " \u00b7 " + DuoUi.t("ui.card.viewonlytitle"),
                DuoUi.form(cells.toArray()), 700);
        d.addCancel(DuoUi.t("ui.close"));
        d.open();
    }

    /** The component in a row with some space above it. */
    private static JComponent gap(final JComponent c) {
        final JPanel p = new JPanel(new java.awt.BorderLayout());
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
        p.add(c, java.awt.BorderLayout.CENTER);
        return p;
    }

    /**
     * One page, scaled to fit, through the system print dialog; the outcome goes to the print log.
     */
    static void print(final Component parent, final BufferedImage image, final String kind,
            final String docName) {
        final PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName("DuoPOS card");
        job.setPrintable((graphics, format, page) -> {
            // The card always prints on exactly one page.
            if (page > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            final Graphics2D g = (Graphics2D) graphics;
            final double w = format.getImageableWidth();
            final double h = format.getImageableHeight();
            // Scales the card to fit the printable area while keeping its shape. It may scale up
            // as well as down.
            final double k = Math.min(w / image.getWidth(), h / image.getHeight());
            g.translate(format.getImageableX(), format.getImageableY());
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(image, 0, 0, (int) (image.getWidth() * k), (int) (image.getHeight() * k), null);
            return Printable.PAGE_EXISTS;
        });
        if (!job.printDialog()) {
            return;
        }
        // Read after the dialog, so the name is that of the printer the cashier picked.
        final String printer = job.getPrintService() == null ? "" : job.getPrintService().getName();
        try {
            job.print();
            DuoPrintLog.record(kind, docName, printer, 1, true, "");
        } catch (final PrinterException e) {
            DuoPrintLog.record(kind, docName, printer, 1, false, e.getMessage());
            DuoUi.error(parent, e.getMessage());
        }
    }

    /** Save as PNG, named after the code by default. */
    static void save(final Component parent, final BufferedImage image, final String code) {
        final JFileChooser fc = new JFileChooser();
        // Characters outside letters, digits, "_" and "-" become "_". For example "AB 12/3" gives
        // "AB_12_3.png".
        fc.setSelectedFile(new File((code.isEmpty() ? "card" : code.replaceAll("[^A-Za-z0-9_-]", "_")) + ".png"));
        fc.setFileFilter(new FileNameExtensionFilter("PNG (*.png)", "png"));
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            final File out = ReceiptImage.save(image, fc.getSelectedFile());
            DuoUi.notice(parent, java.text.MessageFormat.format(DuoUi.t("ui.export.saved"), out.getAbsolutePath()));
        } catch (final Exception ex) {
            DuoUi.error(parent, ex.getMessage());
        }
    }
}
