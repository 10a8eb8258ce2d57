package com.brivaro.pos.forms;

import com.brivaro.format.Formats;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.printer.ticket.BasicTicket;
import com.brivaro.pos.printer.ticket.IndicText;
import com.brivaro.pos.scripting.ScriptEngine;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ReceiptText {

    /** Setting keys: separate language for the customer receipt and the kitchen ticket. */
    public static final String RECEIPT_LANGUAGE = "receipt.language";
    /**
     * Empty or missing values mean no dedicated bundle.
     */
    public static final String KITCHEN_LANGUAGE = "kitchen.language";

    private static final String BUNDLE = "pos_messages";

    private final ResourceBundle bundle;  // null -> falls back to AppLocal
    private final String language;        // null when no dedicated bundle

    private ReceiptText(ResourceBundle bundle, String language) {
        this.bundle = bundle;
        this.language = language;
    }

    /**
     * A date/time formatted for this receipt language. Without a language
     * bundle or for an unlisted language the default timestamp format is used.
     *
     * @param date the timestamp to print (can be null)
     */
    public String dateTime(Date date) {
        if (date == null) {
            return "";
        }
        // No bundle or no language means the default timestamp format is used.
        if (bundle == null || this.language == null) {
            return Formats.TIMESTAMP.formatValue(date);
        }
        String pattern;
        Locale loc;
        switch (this.language) {
            case "es":
                pattern = "dd/MM/yyyy HH:mm:ss";
                loc = new Locale("es");
                break;
            case "pt":
                pattern = "dd/MM/yyyy HH:mm:ss";
                loc = new Locale("pt", "BR");
                break;
            case "en":
                // The "a" marker prints am/pm in the words of the chosen locale.
                pattern = "MM/dd/yyyy hh:mm:ss a";
                loc = Locale.ENGLISH;
                break;
            case "ko":
                pattern = "yyyy. MM. dd. a hh:mm:ss";
                loc = Locale.KOREAN;
                break;
            case "zh":
                pattern = "yyyy-MM-dd HH:mm:ss";
                loc = Locale.CHINESE;
                break;
            case "hi":
            case "gu":
                // Hindi and Gujarati use the English locale for the am/pm marker.
                pattern = "dd/MM/yyyy hh:mm:ss a";
                loc = Locale.ENGLISH;
                break;
            case "ja":
                pattern = "yyyy/MM/dd HH:mm:ss";
                loc = Locale.JAPANESE;
                break;
            default:
                return Formats.TIMESTAMP.formatValue(date);
        }
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, loc);
        return fmt.format(date);
    }

    /** A {@code ReceiptText} for a language code (eg "ko"); empty/unknown -> no bundle, AppLocal fallback. */
    public static ReceiptText forLanguage(String code) {
        if (code == null || code.trim().isEmpty()) {
            return new ReceiptText(null, null);
        }
        String lang = code.trim();
        // "en" looks up the base pos_messages bundle directly.
        Locale locale = "en".equals(lang)
                ? Locale.ROOT : new Locale(lang);
        try {
            // The no-fallback control keeps the JVM default locale out of the lookup. The trimmed
            // code is kept as the language even when only the base file is found.
            return new ReceiptText(ResourceBundle.getBundle(BUNDLE, locale,
                    ResourceBundle.Control.getNoFallbackControl(
                            ResourceBundle.Control.FORMAT_PROPERTIES)), lang);
        } catch (MissingResourceException none) {
            return new ReceiptText(null, null);
        }
    }

    /** Resolves a {@code ReceiptText} from settings: kitchen templates read KITCHEN_LANGUAGE, everything else RECEIPT_LANGUAGE. */
    public static ReceiptText forSettings(AppProperties props, boolean kitchen) {
        String key = kitchen ? KITCHEN_LANGUAGE : RECEIPT_LANGUAGE;
        return forLanguage(props == null ? null : props.getProperty(key));
    }

    /**
     * Wires a {@code ReceiptText} into a ticket-template script engine as the {@code "tr"} binding, alongside the display-setting booleans
     * ({@code memo*}, {@code show*}) and the points and QR bindings.
     *
     * @param resourceName template name; kitchen templates use KITCHEN_LANGUAGE
     */
    public static void bindTo(ScriptEngine script, AppProperties props,
                              DataLogicSystem dlSystem, String resourceName) {
        // Every flag below is true unless its setting is exactly "false". A missing key counts as
        // on.
        script.put("tr", forSettings(props, isKitchenTemplate(resourceName)));
        // The shop's details for the receipt header, as the settings page saves them.
        script.put("shop", props);
        //language-independent receipt content controls
        script.put("memokitchen", !"false".equals(props.getProperty("memo.kitchen")));
        script.put("memoreceipt", !"false".equals(props.getProperty("memo.receipt")));
        script.put("taxreceipt", !"false".equals(props.getProperty("tax.receipt")));
        //Receipt line visibility
        script.put("showcount", !"false".equals(props.getProperty("receipt.show.count")));
        script.put("showsubtotal", !"false".equals(props.getProperty("receipt.show.subtotal")));
        script.put("showdiscount", !"false".equals(props.getProperty("receipt.show.discount")));
        script.put("showpay", !"false".equals(props.getProperty("receipt.show.pay")));
        script.put("showpaid", !"false".equals(props.getProperty("receipt.show.paid")));
        script.put("duopoints", new ReceiptPoints(dlSystem));
        //true only when a non-empty QR image resource exists
        byte[] qrImg = dlSystem.getResourceAsBinary("Printer.Ticket.QR");
        // An absent or zero-length resource gives false.
        script.put("qrimage", qrImg != null && qrImg.length > 0);
    }

    /** Kitchen templates are {@code Printer.Ticket.P1}..{@code P6}. */
    public static boolean isKitchenTemplate(String resourceName) {
        // The whole name must match, so P7, P10 and lowercase variants are not kitchen templates.
        return resourceName != null && resourceName.matches("Printer\\.Ticket\\.P[1-6]");
    }

    /**
     * Look up a UI message. Used as the {@code "tr"} binding inside receipt
     * templates (e.g. {@code $!{tr.get('Label.SubTotal')}}).
     */
    public String get(String key) {
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException ignored) {
                // key missing in this language -> fall through to the default lookup
            }
        }
        // A key missing in this language, or having no bundle at all, falls back to the default
        // lookup.
        return AppLocal.getIntString(key);
    }

    /**
     * Encode text for embedding in the receipt XML. Delegates to
     * {@link StringUtils#encodeXML(String)}.
     */
    public String xml(String value) {
        return value == null ? "" : StringUtils.encodeXML(value);
    }

    /** Reverse of the basic XML entity encoding. */
    public String unxml(String value) {
        if (value == null) {
            return "";
        }
        // &amp; is replaced last. Doing it first would turn "&amp;lt;" into "<" instead of "&lt;".
        return value.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** Formatted monetary value. */
    public String money(double amount) {
        return Formats.CURRENCY.formatValue(amount);
    }

    /** Formatted monetary value from a String payload; empty for blank/invalid. */
    public String moneyOf(String payload) {
        try {
            return payload == null || payload.trim().isEmpty()
                    ? "" : money(Double.parseDouble(payload.trim()));
        } catch (NumberFormatException e) {
            // Unparsable text such as "abc" gives "" instead of failing the template.
            return "";
        }
    }

    /** Amount paid: total minus discount minus debt, rounded to cents, never negative. */
    public double paid(TicketInfo t) {
        if (t == null) {
            return 0.0;
        }
        // Example: total 10.00, discount 1.00, debt 3.00 gives 6.00. A result below zero prints as
        // 0.0.
        return Math.max(0.0, Math.round((t.getTotal() - t.getDiscountAmount() - debt(t)) * 100d) / 100d);
    }

    /** Removes all minus signs from the text. */
    public String plain(String value) {
        // Every "-" is removed, including hyphens inside words.
        return value == null ? "" : value.replace("-", "");
    }

    /**
     * Sum of the ticket's payments named "debt".
     */
    public double debt(TicketInfo t) {
        double sum = 0.0;
        if (t != null && t.getPayments() != null) {
            for (PaymentInfo p : t.getPayments()) {
                // Matching is case-sensitive and exact.
                if ("debt".equals(p.getName())) {
                    sum += p.getTotal();
                }
            }
        }
        return sum;
    }

    /**
     * Break one text into printable lines that each fit "width" columns,
     * measured with {@link #columns(String)}. Breaks prefer the last space;
     * cuts never land where {@code IndicText.canCut} refuses.
     */
    public List<String> wrap(String value, int width) {
        List<String> lines = new ArrayList<String>();
        // Null or blank input returns a single empty line.
        String rest = value == null ? "" : value.trim();
        while (!rest.isEmpty()) {
            if (columns(rest) <= width) {
                lines.add(rest);
                break;
            }
            //longest prefix that fits "width" columns...
            int fit = 1;
            // fit starts at 1, so at least one character is taken even when it alone is wider than
            // width. This guarantees the loop progresses.
            while (fit < rest.length() && columns(rest.substring(0, fit + 1)) <= width) {
                fit++;
            }
            //...for Indic text also try longer prefixes, since its width is not monotonic in length
            if (IndicText.has(rest)) {
                // The search is capped at width*4 characters so long text is not measured over its
                // full length.
                for (int g = Math.min(rest.length() - 1, width * 4); g > fit; g--) {
                    if (columns(rest.substring(0, g)) <= width) {
                        fit = g;
                        break;
                    }
                }
            }
            //...prefer breaking at the last space so words stay whole.
            int space = rest.lastIndexOf(' ', fit);
            // The space itself starts the next piece and is trimmed off.
            int cut = (space > 0) ? space : fit;
            //step back until the cut is allowed
            while (cut > 1 && !IndicText.canCut(rest, cut)) {
                cut--;
            }
            lines.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * Display width of a string in printer columns: Hangul, Han, Hiragana and
     * Katakana count as wide, everything else as 1, plus the Indic extra.
     */
    public int columns(String value) {
        if (value == null) {
            return 0;
        }
        double total = 0.0;
        for (int i = 0; i < value.length(); i++) {
            Character.UnicodeScript s = Character.UnicodeScript.of(value.charAt(i));
            boolean wide = s == Character.UnicodeScript.HANGUL
                    || s == Character.UnicodeScript.HAN
                    || s == Character.UnicodeScript.HIRAGANA
                    || s == Character.UnicodeScript.KATAKANA;
            //wide glyphs take 2.0 columns on even-metric printers, 2.25 otherwise
            total += wide ? (BasicTicket.evenKorean() ? 2.0 : 2.25) : 1.0;
        }
        // Example: two Hangul characters count 4.0 on even-metric printers, or 4.5 rounded up to 5
        // otherwise.
        return (int) Math.ceil(total) + IndicText.extra(value);
    }
}
