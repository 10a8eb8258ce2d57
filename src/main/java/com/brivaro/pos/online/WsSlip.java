package com.brivaro.pos.online;

import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.mobile.WsStore;

import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;

/**
 * The printouts of wholesale orders, as printer XML in the layout of
 * {@link OrderSlip}: a delivery note per order, and a picking slip that adds
 * up the quantities of each product over several orders.
 */
public final class WsSlip {

    private static final int WIDTH = 42;
    private static final int AMOUNT = 13;

    private WsSlip() {
    }

    /** One delivery note per order: who, when, each line with its amount, and the total. */
    public static String notes(List<WsStore.Order> orders, ReceiptText words, String shop,
            DoubleFunction<String> money) {
        StringBuilder x = new StringBuilder(start());
        boolean first = true;
        for (WsStore.Order o : orders) {
            if (!first) {
                blank(x);
                left(x, "=".repeat(WIDTH));
            }
            first = false;
            header(x, shop, words.get("ui.ws.printnotes"));
            pair(x, words.get("ui.ws.col.order"), "#" + (o.no.isEmpty() ? o.id : o.no));
            if (o.created != null) {
                pair(x, words.get("ui.webord.created"), words.dateTime(
                        Date.from(o.created.atZone(ZoneId.systemDefault()).toInstant())));
            }
            fact(x, words.get("ui.ws.col.customer"), o.who());
            if (!o.company.isEmpty()) {
                fact(x, words.get("ui.ws.contact"), o.contact);
            }
            fact(x, words.get("ui.ws.col.delivery"), o.delivery);
            rule(x);
            for (WsStore.Line l : o.lines) {
                String amount = money.apply(Math.round(l.qty * l.price * 100.0) / 100.0);
                int room = WIDTH - Math.max(AMOUNT, OrderSlip.cols(amount) + 1);
                List<String> parts = OrderSlip.wrap(quantity(l.qty) + " x " + l.name, room);
                for (int i = 0; i < parts.size(); i++) {
                    if (i == 0) {
                        row(x, parts.get(i), amount, false);
                    } else {
                        left(x, parts.get(i));
                    }
                }
                left(x, "  " + quantity(l.qty) + " x " + money.apply(l.price));
            }
            rule(x);
            row(x, words.get("ui.ws.col.total"), money.apply(o.total()), true);
            if (!o.memo.trim().isEmpty()) {
                blank(x);
                left(x, words.get("ui.webord.note"));
                for (String part : OrderSlip.wrap(o.memo, WIDTH)) {
                    left(x, part);
                }
            }
            blank(x);
            centered(x, words.get("ui.webord.slip.notfiscal"), false);
        }
        return end(x);
    }

    /** One picking slip: every product of the orders with its summed quantity. */
    public static String sums(List<WsStore.Order> orders, ReceiptText words, String shop) {
        StringBuilder x = new StringBuilder(start());
        header(x, shop, words.get("ui.ws.printsums"));
        Map<String, double[]> qty = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (WsStore.Order o : orders) {
            for (WsStore.Line l : o.lines) {
                String key = l.product.isEmpty() ? "name:" + l.name : l.product;
                names.putIfAbsent(key, l.name);
                qty.computeIfAbsent(key, k -> new double[1])[0] += l.qty;
            }
        }
        pair(x, words.get("ui.ws.col.order"), String.valueOf(orders.size()));
        rule(x);
        for (Map.Entry<String, String> e : names.entrySet()) {
            String count = quantity(qty.get(e.getKey())[0]);
            int room = WIDTH - Math.max(8, OrderSlip.cols(count) + 1);
            List<String> parts = OrderSlip.wrap(e.getValue(), room);
            for (int i = 0; i < parts.size(); i++) {
                if (i == 0) {
                    row(x, parts.get(i), count, false);
                } else {
                    left(x, parts.get(i));
                }
            }
        }
        rule(x);
        for (WsStore.Order o : orders) {
            fact(x, "#" + (o.no.isEmpty() ? o.id : o.no), o.who());
        }
        return end(x);
    }

    // ---- layout ---------------------------------------------------------------

    private static String start() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<output><ticket>\n";
    }

    private static String end(StringBuilder x) {
        blank(x);
        x.append("</ticket></output>\n");
        return x.toString();
    }

    private static void header(StringBuilder x, String shop, String title) {
        blank(x);
        if (shop != null && !shop.trim().isEmpty()) {
            for (String part : OrderSlip.wrap(shop.trim(), WIDTH)) {
                centered(x, part, true);
            }
        }
        centered(x, title, true);
        blank(x);
    }

    private static String quantity(double q) {
        return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q);
    }

    private static void fact(StringBuilder x, String label, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        for (String part : OrderSlip.wrap(label + ": " + value, WIDTH)) {
            left(x, part);
        }
    }

    private static void pair(StringBuilder x, String label, String value) {
        row(x, label, value, false);
    }

    private static void row(StringBuilder x, String label, String value, boolean bold) {
        String b = bold ? " bold=\"true\"" : "";
        int labW = Math.max(1, WIDTH - OrderSlip.cols(value) - (OrderSlip.cols(label) - label.length()));
        x.append("<line><text align=\"left\" length=\"").append(labW).append("\"").append(b).append(">")
                .append(OrderSlip.esc(label)).append("</text>")
                .append("<text align=\"right\" length=\"").append(value.length()).append("\"").append(b)
                .append(">").append(OrderSlip.esc(value)).append("</text></line>\n");
    }

    private static void left(StringBuilder x, String text) {
        x.append("<line><text align=\"left\" length=\"").append(WIDTH).append("\">")
                .append(OrderSlip.esc(text)).append("</text></line>\n");
    }

    private static void centered(StringBuilder x, String text, boolean bold) {
        x.append("<line><text align=\"center\" length=\"")
                .append(WIDTH - (OrderSlip.cols(text) - text.length())).append("\"")
                .append(bold ? " bold=\"true\"" : "").append(">")
                .append(OrderSlip.esc(text)).append("</text></line>\n");
    }

    private static void blank(StringBuilder x) {
        x.append("<line></line>\n");
    }

    private static void rule(StringBuilder x) {
        left(x, "-".repeat(WIDTH));
    }
}
