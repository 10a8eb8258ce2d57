package com.brivaro.pos.online;

import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.printer.ticket.IndicText;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.DoubleFunction;

/**
 * Turns an online order into the printout XML of a slip kept with the
 * order on paper. The words come from {@link ReceiptText} and the
 * amounts are formatted by the caller's function.
 */
public final class OrderSlip {

  /**
   * Paper width in columns; every line is laid out to this.
   */
  private static final int WIDTH = 42;
  private static final int AMOUNT = 13;

  private OrderSlip() {
  }

  /**
   * Builds the printout XML for one order.
   * <p>
   * The amount column of an order line gets at least {@link #AMOUNT}
   * columns and more when the amount needs them, so an amount is never
   * cut; the line's name wraps in the room that is left.
   *
   * @param o the order being printed
   * @param words the localised words the slip is written in
   * @param shop the store name for the top of the slip
   * @param money turns an amount into text
   * @return the printer-control XML
   */
  public static String xml(WebOrders.Order o, ReceiptText words,
          String shop, DoubleFunction<String> money) {
    StringBuilder x = new StringBuilder();
    x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    x.append("<output><ticket>\n");

    blank(x);
    if (shop != null && !shop.trim().isEmpty()) {
      for (String part : wrap(shop.trim(), WIDTH)) {
        centered(x, part, true);
      }
    }
    centered(x, words.get("ui.webord.slip.title"), true);
    blank(x);

    pair(x, words.get("ui.webord.order"), "#" + o.number);
    if (o.created != null) {
      pair(x, words.get("ui.webord.created"),
              words.dateTime(Date.from(
                      o.created.atZone(ZoneId.systemDefault()).toInstant())));
    }
    fact(x, words.get("ui.webord.customer"), o.name);
    fact(x, words.get("ui.webord.phone"), o.phone);
    fact(x, words.get("ui.webord.ship"), o.shipTitle);
    List<String> place = new ArrayList<>();
    for (String s : new String[]{o.address, o.city, o.province, o.postcode}) {
      if (s != null && !s.trim().isEmpty()) {
        place.add(s.trim());
      }
    }
    fact(x, words.get("ui.webord.address"), String.join(", ", place));
    fact(x, words.get("ui.webord.paid"), o.payTitle);
    rule(x);

    // each line: quantity and name on the left, the amount on the right
    // of the first row; the rest of the name wraps onto further rows
    for (WebOrders.Line l : o.lines) {
      String name = quantity(l.quantity) + " x " + clean(l.name);
      String amount = money.apply(l.total);
      // The +1 keeps a space between name and amount. An amount of 5 columns gets max(13, 6) = 13,
      // leaving 29 for the name. An amount of 15 columns gets 16, leaving 26.
      int room = WIDTH - Math.max(AMOUNT, cols(amount) + 1);
      List<String> parts = wrap(name, room);
      for (int i = 0; i < parts.size(); i++) {
        if (i == 0) {
          row(x, parts.get(i), amount, false);
        } else {
          left(x, parts.get(i));
        }
      }
      // a chosen variant goes on its own indented rows
      if (l.variant != null && !l.variant.trim().isEmpty()) {
        for (String part : wrap("  " + clean(l.variant), WIDTH)) {
          left(x, part);
        }
      }
    }
    rule(x);

    // the money part, from the sent figures, not from the sum of the lines
    if (o.shipping != 0) {
      pair(x, words.get("ui.webord.shipline"), money.apply(o.shipping));
    }
    if (o.fees != 0) {
      pair(x, words.get("ui.webord.feeline"), money.apply(o.fees));
    }
    if (o.discount != 0) {
      pair(x, words.get("ui.webord.discount"), money.apply(o.discount));
    }
    row(x, words.get("ui.webord.total"),
            money.apply(o.total)
            + (o.currency == null || o.currency.isEmpty() ? "" : " " + o.currency),
            true);

    if (o.note != null && !o.note.trim().isEmpty()) {
      blank(x);
      left(x, clean(words.get("ui.webord.note")));
      for (String part : wrap(clean(o.note), WIDTH)) {
        left(x, part);
      }
    }

    blank(x);
    centered(x, words.get("ui.webord.slip.notfiscal"), false);
    blank(x);

    x.append("</ticket></output>\n");
    return x.toString();
  }

  // ---- formatting -----------------------------------------------------

  /**
   * A quantity, as a whole number when it is one.
   *
   * @param q the quantity
   * @return a whole number, or the quantity itself
   */
  private static String quantity(double q) {
    // 2.0 prints as "2" and 1.5 as "1.5".
    return q == Math.rint(q) ? String.valueOf((long) q)
            : String.valueOf(q);
  }

  private static void fact(StringBuilder x, String label, String value) {
    if (value == null || value.trim().isEmpty()) {
      return;
    }
    // Label and value are wrapped as one text, so a long value continues on the next rows.
    String one = clean(label) + ": " + clean(value);
    for (String part : wrap(one, WIDTH)) {
      left(x, part);
    }
  }

  private static void pair(StringBuilder x, String label, String value) {
    row(x, label, value, false);
  }

  // a line with a label on the left and its value lined up on the right
  private static void row(StringBuilder x, String label, String value,
          boolean bold) {
    String b = bold ? " bold=\"true\"" : "";
    // Lengths are given in characters. The label's extra wide columns are taken off its length so
    // label and value together fill WIDTH on paper. A value of 5 columns and a plain label gives a
    // label length of 37. It is never below 1.
    int labLen = WIDTH - cols(value);
    int labW = Math.max(1, labLen - wide(label));
    x.append("<line>");
    x.append("<text align=\"left\" length=\"").append(labW).append("\"")
            .append(b).append(">").append(esc(label)).append("</text>");
    x.append("<text align=\"right\" length=\"").append(value.length())
            .append("\"").append(b).append(">").append(esc(value))
            .append("</text>");
    x.append("</line>\n");
  }

  // characters that take two columns on paper (Hangul, CJK and
  // full-width forms)
  private static boolean wideChar(char c) {
    return (c >= '\u1100' && c <= '\u115F') || (c >= '\u2E80' && c <= '\uA4CF')
            || (c >= '\uAC00' && c <= '\uD7A3') || (c >= '\uF900' && c <= '\uFAFF')
            || (c >= '\uFE30' && c <= '\uFE6F') || (c >= '\uFF00' && c <= '\uFF60')
            || (c >= '\uFFE0' && c <= '\uFFE6');
  }

  // how many EXTRA columns the joined scripts and wide characters
  // add (one character takes two on paper but counts as one here)
  private static int wide(String s) {
    // Each wide character adds one to what IndicText.extra counts for the string.
    int n = IndicText.extra(s);
    for (int i = 0; i < s.length(); i++) {
      if (wideChar(s.charAt(i))) {
        n++;
      }
    }
    return n;
  }

  // the columns a string takes on paper
  static int cols(String s) {
    return s.length() + wide(s);
  }

  private static void left(StringBuilder x, String text) {
    x.append("<line>");
    x.append("<text align=\"left\" length=\"").append(WIDTH).append("\">")
            .append(esc(text)).append("</text>");
    x.append("</line>\n");
  }

  private static void centered(StringBuilder x, String text, boolean bold) {
    x.append("<line>");
    // The length is reduced by the extra columns so centring lands right on paper.
    x.append("<text align=\"center\" length=\"")
            .append(WIDTH - wide(text)).append("\"")
            .append(bold ? " bold=\"true\"" : "").append(">")
            .append(esc(text)).append("</text>");
    x.append("</line>\n");
  }

  private static void blank(StringBuilder x) {
    x.append("<line></line>\n");
  }

  private static void rule(StringBuilder x) {
    left(x, "-".repeat(WIDTH));
  }

  // whitespace runs collapsed to one space and trimmed; null is empty
  private static String clean(String s) {
    // "  a\n b " becomes "a b".
    return (s == null ? "" : s.replaceAll("\\s+", " ")).trim();
  }

  // splits text into lines of at most w columns, cut at the last space
  // where there is one
  static List<String> wrap(String text, int w) {
    List<String> out = new ArrayList<>();
    String rest = clean(text);
    // Each pass removes at least one character, because cut is never below 1. This makes the loop
    // end.
    while (cols(rest) > w) {
      // how many characters fit in w columns
      int fit = 0;
      // The longest prefix whose columns stay within w; a wide character that would overflow stops
      // it.
      while (fit < rest.length() && cols(rest.substring(0, fit + 1)) <= w) {
        fit++;
      }
      // in Indic text a longer piece may still fit once its clusters join
      if (IndicText.has(rest)) {
        // Searches down from at most w * 4 characters, which bounds the work on long text.
        for (int k = Math.min(rest.length() - 1, w * 4); k > fit; k--) {
          if (cols(rest.substring(0, k)) <= w) {
            fit = k;
            break;
          }
        }
      }
      // A single character wider than w still takes a line on its own, so the loop advances.
      fit = Math.max(1, fit);
      // cut at the last space before the fit
      int cut = rest.lastIndexOf(' ', fit);
      // With no usable space the text is cut hard at fit. The cut steps back one if it would split
      // a surrogate pair.
      if (cut <= 0) {
        cut = fit;
        if (cut > 1 && Character.isHighSurrogate(rest.charAt(cut - 1))) {
          cut--;
        }
      }
      // and never in the middle of a joined cluster
      while (cut > 1 && !IndicText.canCut(rest, cut)) {
        cut--;
      }
      out.add(rest.substring(0, cut).trim());
      rest = rest.substring(cut).trim();
    }
    if (!rest.isEmpty()) {
      out.add(rest);
    }
    return out;
  }

  // escapes the markup characters and drops characters XML does not allow
  static String esc(String s) {
    if (s == null) {
      return "";
    }
    StringBuilder out = new StringBuilder(s.length() + 8);
    // Works on code points, so a surrogate pair is checked as one character, while a lone
    // surrogate falls outside the allowed ranges.
    s.codePoints().forEach(c -> {
      switch (c) {
        case '&' ->
          out.append("&amp;");
        case '<' ->
          out.append("&lt;");
        case '>' ->
          out.append("&gt;");
        case '"' ->
          out.append("&quot;");
        case '\'' ->
          out.append("&apos;");
        default -> {
          // The XML 1.0 character ranges. Anything outside, such as control character 0x1 or a
          // lone surrogate, is dropped without a trace.
          boolean ok = c == 0x9 || c == 0xA || c == 0xD
                  || (c >= 0x20 && c <= 0xD7FF)
                  || (c >= 0xE000 && c <= 0xFFFD)
                  || (c >= 0x10000 && c <= 0x10FFFF);
          if (ok) {
            out.appendCodePoint(c);
          }
        }
      }
    });
    return out.toString();
  }
}
