/*
 * Reads stroke icons once, during class initialization, from a text resource where each line is an
 * icon name followed by pipe-separated SVG elements, and turns each element into a Java2D shape in
 * a 24-unit space. A second table maps the basenames of older image files to icon names. forImage
 * resolves an image path through that table, and get wraps the shapes for a name in a LineIcon
 * that scales them to the requested pixel size when painted. Both steps fall back to "Circle" for
 * unknown names.
 */
package com.brivaro.pos.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import lombok.extern.slf4j.Slf4j;

/**
 *  Ícones Lucide lidos de lucide.txt (elementos SVG em 24x24) e
 * desenhados como traço vetorial de 2px, redondo, no tamanho pedido.
 */
@Slf4j
public final class DuoIcons {

    /**
     * Maps an icon name to its shapes and is filled by load(). Static initializers run in textual
     * order, so this field must be initialized before the static block below calls load(), or
     * load() would find it null.
     */
    private static final Map<String, List<Shape>> ICONS = new HashMap<>();

    static {
        // Any read failure is logged inside load(), so class initialization still completes with
        // at least the "Circle" entry.
        load();
    }

    private DuoIcons() {
    }

    /**
     * Maps an old image basename, without its extension, to an icon name. The mapping block below
     * runs after this field is created, again because of textual order.
     */
    private static final Map<String, String> BY_IMAGE = new HashMap<>();

    /**
     * HashMap.put replaces an existing key, which is why a later map() call for the same image
     * name wins.
     */
    private static void map(String icon, String... images) {
        for (String image : images) {
            BY_IMAGE.put(image, icon);
        }
    }

    //  Nome da imagem antiga -> ícone Lucide; entradas posteriores sobrescrevem as anteriores.
    static {
        map("ShoppingCart", "sale", "sale_new", "products24", "receive", "pay");
        map("MessageSquare", "feedback");
        map("SquarePen", "saleedit", "sale_editline", "edit", "editcut", "sale_edit");
        map("LayoutDashboard", "chart", "dashboard");
        map("Wallet", "customerpay", "payments", "cash", "money");
        map("Calculator", "calculator");
        map("Users", "customer", "customers", "users", "people");
        map("User", "customer_sml", "user_sml", "user", "roles", "employee");
        map("UserPlus", "customer_add_sml", "useradd");
        map("Truck", "stockmaint", "supplier", "suppliers");
        map("Package", "products", "product", "bundle", "uom", "stock");
        map("ChartColumn", "sales", "reports", "report", "chart_bar");
        map("Settings", "maintain", "resources", "configuration", "config", "attributes");
        map("Timer", "clock", "checkinout", "time");
        map("Wrench", "utilities", "tools");
        map("Key", "password", "encrypted", "keyboard");
        map("Printer", "printer", "printer24", "yast_printer", "remote_print", "reprint24", "label", "labels");
        map("LogOut", "logout", "exit", "fileclose");
        map("Check", "ok", "button_ok");
        map("X", "cancel", "button_cancel", "editdelete");
        map("RefreshCw", "reload", "refresh");
        map("Calendar", "date", "leaves");
        map("Info", "info", "help");
        map("FolderOpen", "fileopen", "inbox");
        map("Save", "filesave");
        map("Trash2", "sale_delete", "delete", "trash");
        map("ScanBarcode", "barcode", "barcode24");
        map("Search", "search24", "search32", "search", "viewmag-", "viewmag", "viewmag+");
        map("ChevronRight", "1rightarrow");
        map("ChevronLeft", "1leftarrow");
        map("ChevronsRight", "2rightarrow");
        map("ChevronsLeft", "2leftarrow");
        map("ChevronDown", "1downarrow");
        map("ChevronUp", "1uparrow");
        map("Minus", "btnminus");
        map("Plus", "btnplus", "editnew", "sale_add");
        map("Tag", "bookmark", "voucher", "discount", "tag");
        map("LayoutGrid", "tables", "floors", "category", "subcategory");
        map("ArrowLeftRight", "movetable");
        map("Split", "sale_split_sml", "split");
        map("Clock", "sale_pending", "pending");
        map("RotateCcw", "refundit", "refund");
        map("Mail", "mail24", "mail");
        map("Upload", "import");
        map("Download", "export");
        map("Database", "database");
        map("MapPin", "location");
        map("Monitor", "display");
        map("Scale", "scale");
        map("Image", "no_photo", "no_image", "mime", "mime2", "mime3", "image");
        map("Link", "link-dollar", "link-arca", "link");
        map("Coffee", "coffee");
        map("Lock", "lock");
        map("Layers", "auxiliary");
        map("Menu", "menu", "menu-right", "menu-left");
        map("FileText", "document", "ticket", "link-arca");
        // "payments" was first mapped to Wallet further up; this line replaces it, so
        // forImage("payments.png") returns "CreditCard". The same happens to "users", "maintain",
        // "roles", "cash", "discount" and others further down.
        map("CreditCard", "payments");
        map("CalendarClock", "users");
        map("Settings2", "maintain");
        map("Settings", "configuration");
        map("Wrench", "utilities");
        map("Info", "openbravo");
        map("DollarSign", "link-dollar");
        map("Shield", "roles");
        map("Layers", "resources");
        map("Boxes", "auxiliary");
        map("Timer", "timer");
        map("Globe", "weborders");
        map("Bike", "deliveries");
        map("Smartphone", "phoneorders");
        map("Store", "wholesale");
        map("ClipboardList", "orders");
        map("Banknote", "cash");
        map("CreditCard", "ccard");
        map("FileText", "cheque", "slip");
        map("Building2", "bank");
        map("Wallet", "wallet");
        map("MonitorSmartphone", "easypay");
        map("Percent", "discount");
        map("Printer", "printer24_off");
    }

    /** Lucide pelo nome do .png/.gif antigo (só o basename importa). */
    public static String forImage(String path) {
        if (path == null) {
            return null;
        }
        // Only the basename counts: "/com/brivaro/images/sale.png" gives "sale", which maps to
        // ShoppingCart. With no '/', lastIndexOf returns -1 and the whole string is kept.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Only the last extension is removed, so "a.b.png" becomes "a.b". Testing dot > 0 keeps a
        // name such as ".png" whole instead of reducing it to an empty string.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        String icon = BY_IMAGE.get(name);
        // Unmapped names give "Circle", so this method returns null only for a null path.
        return icon != null ? icon : "Circle";
    }

    public static Icon get(String name, int size, Color color) {
        // load() registers "Circle" before reading the resource, and a later line can only replace
        // it with another list. The fallback therefore never leaves shapes null. Each call builds
        // a new LineIcon that shares the list held in ICONS.
        List<Shape> shapes = ICONS.get(name);
        if (shapes == null) {
            shapes = ICONS.get("Circle");
        }
        return new LineIcon(shapes, size, color);
    }

    /** Indica se o texto traz um caminho antigo de "/com/brivaro/images/". */
    public static boolean isOldPicture(String image) {
        // This is a plain substring test, so the prefix may appear anywhere in the text.
        return image != null && image.contains("/com/brivaro/images/");
    }

    /** Ícone de traço desenhado vetorial no tamanho pedido. */
    private static final class LineIcon implements Icon {

        private final List<Shape> shapes;
        private final int size;
        private final Color color;

        /**
         * Keeps the shape list passed in, which is the same list stored in ICONS.
         */
        LineIcon(List<Shape> shapes, int size, Color color) {
            this.shapes = shapes;
            this.size = size;
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the Graphics, so the translate, scale, colour and stroke set here
            // do not leak into the caller's painting. The copy is released by dispose() at the
            // end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // The translate comes before the scale so that x and y stay in pixels, while the
            // shapes stay in 24-unit coordinates.
            g2.translate(x, y);
            // For size 16 the factor is 16/24 ≈ 0.667, so the 2-unit stroke below is drawn about
            // 1.33 px wide.
            g2.scale(size / 24.0, size / 24.0);
            // A null component counts as enabled. A disabled component gets the same RGB at alpha
            // 90 of 255.
            boolean enabled = c == null || c.isEnabled();
            g2.setColor(enabled ? color
                    : new Color(color.getRed(), color.getGreen(), color.getBlue(), 90));
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (Shape s : shapes) {
                g2.draw(s);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            // Width and height both return size, so the icon is always square.
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    private static void load() {
        //  círculo: ícone padrão quando o nome não existe
        List<Shape> circle = new ArrayList<>();
        // Registers the fallback first, so it exists even when the resource is missing or reading
        // stops partway.
        circle.add(new Ellipse2D.Double(2, 2, 20, 20));
        ICONS.put("Circle", circle);
        // A missing resource yields null and the method returns with only "Circle" registered.
        try (InputStream in = DuoIcons.class.getResourceAsStream("/com/brivaro/pos/ui/lucide.txt")) {
            if (in == null) {
                return;
            }
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    // Ignora linhas vazias ou comentários.
                    continue;
                }
                // parts[0] is the icon name and every later part is one element. A line with no
                // pipe gives an icon with an empty shape list, which paints nothing.
                String[] parts = line.split("\\|");
                List<Shape> shapes = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    Shape s = element(parts[i]);
                    if (s != null) {
                        shapes.add(s);
                    }
                }
                // Elements that element() rejected are simply left out. A name that appears twice
                // keeps the later line's shapes.
                ICONS.put(parts[0], shapes);
            }
        } catch (Exception e) {
            // An exception stops reading the remaining lines, but the icons already stored stay
            // usable.
            log.warn("Icons not read: {}", e.getMessage());
        }
    }

    /** Um elemento SVG -> forma, desenhado RETO (sem transform). */
    private static Shape element(String spec) {
        // An element has the form "tag k=v;k=v". Text before the first space is the tag. A leading
        // space gives an empty tag, which falls to the default case and returns null.
        int space = spec.indexOf(' ');
        String tag = space < 0 ? spec : spec.substring(0, space);
        Map<String, String> a = new HashMap<>();
        if (space > 0) {
            for (String kv : spec.substring(space + 1).split(";")) {
                int eq = kv.indexOf('=');
                // Entries with no '=' or with an empty key are skipped.
                if (eq > 0) {
                    a.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
            }
        }
        // Malformed numbers, and a polyline with no "points" (its trim() fails on null), throw
        // RuntimeExceptions that are caught below. The element is then dropped instead of aborting
        // the whole icon.
        try {
            switch (tag) {
                case "path":
                    return path(a.get("d"));
                case "circle": {
                    double cx = num(a, "cx"), cy = num(a, "cy"), r = num(a, "r");
                    return new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2);
                }
                case "ellipse": {
                    double cx = num(a, "cx"), cy = num(a, "cy"), rx = num(a, "rx"), ry = num(a, "ry");
                    return new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2);
                }
                case "rect": {
                    // If only rx is given, ry copies it. RoundRectangle2D takes arc diameters, so
                    // a radius of 2 becomes an arc width of 4.
                    double rx = a.containsKey("rx") ? num(a, "rx") : 0,
                            ry = a.containsKey("ry") ? num(a, "ry") : rx;
                    return new RoundRectangle2D.Double(num(a, "x"), num(a, "y"),
                            num(a, "width"), num(a, "height"), rx * 2, ry * 2);
                }
                case "line":
                    return new Line2D.Double(num(a, "x1"), num(a, "y1"), num(a, "x2"), num(a, "y2"));
                case "polyline":
                case "polygon": {
                    // Coordinates may be separated by commas or whitespace. An odd trailing value
                    // is ignored because the loop needs i + 1 < p.length.
                    String[] p = a.get("points").trim().split("[\\s,]+");
                    Path2D.Double path = new Path2D.Double();
                    for (int i = 0; i + 1 < p.length; i += 2) {
                        double px = Double.parseDouble(p[i]), py = Double.parseDouble(p[i + 1]);
                        if (i == 0) {
                            path.moveTo(px, py);
                        } else {
                            path.lineTo(px, py);
                        }
                    }
                    if (tag.equals("polygon")) {
                        path.closePath();
                    }
                    return path;
                }
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            log.warn("Icon part not read: {}", spec);
            return null;
        }
    }

    private static double num(Map<String, String> a, String key) {
        String v = a.get(key);
        // A missing attribute counts as 0. A malformed value throws NumberFormatException, which
        // element() catches.
        return v == null ? 0 : Double.parseDouble(v);
    }

    /** Path SVG com os conectores principais. */
    static Path2D path(String d) {
        Path2D.Double p = new Path2D.Double();
        Tokens t = new Tokens(d);
        // cmd is the active command and last is the previous one, used for smooth-curve
        // reflection. x,y is the current point, sx,sy the start of the subpath for Z, and lcx,lcy
        // the last control point.
        char cmd = 0, last = 0;
        double x = 0, y = 0, sx = 0, sy = 0, lcx = 0, lcy = 0;
        while (t.more()) {
            // When no letter follows, the previous command repeats with new numbers. For example,
            // "M2 2 4 4" gives moveTo(2,2) and then lineTo(4,4). If the data starts with a number,
            // cmd is still 0 and the default case returns an empty path.
            if (t.isCommand()) {
                cmd = t.command();
            } else if (cmd == 'M') {
                cmd = 'L';        // após o move, pares implícitos viram linha
            } else if (cmd == 'm') {
                cmd = 'l';
            }
            boolean rel = Character.isLowerCase(cmd);
            // Lowercase commands offset from the current point: with x=5, "m1 1" moves to (6,6).
            double ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + t.num();
                    y = oy + t.num();
                    p.moveTo(x, y);
                    sx = x;
                    sy = y;
                    break;
                case 'L':
                    x = ox + t.num();
                    y = oy + t.num();
                    p.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + t.num();
                    p.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + t.num();
                    p.lineTo(x, y);
                    break;
                case 'C':
                    double x1 = ox + t.num(), y1 = oy + t.num(),
                            x2 = ox + t.num(), y2 = oy + t.num();
                    x = ox + t.num();
                    y = oy + t.num();
                    p.curveTo(x1, y1, x2, y2, x, y);
                    lcx = x2;
                    lcy = y2;
                    break;
                case 'S':       // curva suave: 1º controle = espelho do anterior
                    // With the previous control at (4,4) and the current point at (6,6), the first
                    // control becomes (8,8). If the previous command was not a cubic curve, the
                    // current point is used instead. last holds the actual command, so after an
                    // implicit M→L it is 'L'.
                    x1 = "CcSs".indexOf(last) >= 0 ? 2 * x - lcx : x;
                    y1 = "CcSs".indexOf(last) >= 0 ? 2 * y - lcy : y;
                    x2 = ox + t.num();
                    y2 = oy + t.num();
                    x = ox + t.num();
                    y = oy + t.num();
                    p.curveTo(x1, y1, x2, y2, x, y);
                    lcx = x2;
                    lcy = y2;
                    break;
                case 'Q':
                    x1 = ox + t.num();
                    y1 = oy + t.num();
                    x = ox + t.num();
                    y = oy + t.num();
                    p.quadTo(x1, y1, x, y);
                    lcx = x1;
                    lcy = y1;
                    break;
                case 'T':
                    x1 = "QqTt".indexOf(last) >= 0 ? 2 * x - lcx : x;
                    y1 = "QqTt".indexOf(last) >= 0 ? 2 * y - lcy : y;
                    x = ox + t.num();
                    y = oy + t.num();
                    p.quadTo(x1, y1, x, y);
                    lcx = x1;
                    lcy = y1;
                    break;
                case 'A':     // elipse -> bezier por segmentos
                    // Radii and rotation are absolute even for 'a'; only the endpoint takes the
                    // relative offset.
                    double rx = t.num(), ry = t.num(), angle = t.num();
                    boolean large = t.flag(), sweep = t.flag();
                    double ex = ox + t.num(), ey = oy + t.num();
                    arc(p, x, y, rx, ry, angle, large, sweep, ex, ey);
                    x = ex;
                    y = ey;
                    break;
                case 'Z':
                    p.closePath();
                    // Moving back to the subpath start makes a following relative command measure
                    // from there.
                    x = sx;
                    y = sy;
                    break;
                default:
                    // An unsupported letter ends parsing and keeps the segments already added.
                    return p;            // deixa o que leu até onde conseguiu
            }
            last = cmd;
        }
        return p;
    }

    /**
     * Elipse arco SVG -> curvas de bezier (algoritmo endpoint ->
     * centro da especificação).
     */
    private static void arc(Path2D p, double x0, double y0, double rx, double ry,
            double xAngle, boolean large, boolean sweep, double x, double y) {
        // An arc whose endpoints coincide draws nothing.
        if (x0 == x && y0 == y) {
            return;
        }
        // A zero radius degenerates to a straight line.
        if (rx == 0 || ry == 0) {
            p.lineTo(x, y);
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        double phi = Math.toRadians(xAngle % 360);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        double dx2 = (x0 - x) / 2, dy2 = (y0 - y) / 2;
        // Rotates half the chord into the ellipse's own axes, where the center equations are
        // simpler.
        double x1 = cos * dx2 + sin * dy2, y1 = -sin * dx2 + cos * dy2;
        double lambda = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
        // Radii too small to reach the endpoint are scaled up uniformly. For example, rx=ry=1 from
        // (0,0) to (4,0) gives x1=-2, lambda=4, radii 2, and a center at (2,0).
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        double num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
        double den = rx * rx * y1 * y1 + ry * ry * x1 * x1;
        // The sign picks which of the two possible centers matches the large and sweep flags.
        // Math.max clamps small negative rounding results to zero before the square root.
        double coef = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
        double cx1 = coef * rx * y1 / ry, cy1 = coef * -ry * x1 / rx;
        double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2;
        double cy = sin * cx1 + cos * cy1 + (y0 + y) / 2;
        // The start and end angles are measured on the unit circle, after dividing by the radii.
        double a1 = Math.atan2((y1 - cy1) / ry, (x1 - cx1) / rx);
        double a2 = Math.atan2((-y1 - cy1) / ry, (-x1 - cx1) / rx);
        double delta = a2 - a1;
        // The angle is shifted by a full turn so that it runs in the direction sweep asks for.
        if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        } else if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        }
        // Each Bezier segment spans at most 90 degrees, so a half-turn gives 2 segments.
        int segs = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2));
        double step = delta / segs;
        // This is the control-point distance for one segment on the unit circle; for a 90-degree
        // step it is about 0.552.
        double t = 4.0 / 3.0 * Math.tan(step / 4);
        double theta = a1;
        for (int i = 0; i < segs; i++) {
            double th2 = theta + step;
            double c1 = Math.cos(theta), s1 = Math.sin(theta);
            double c2 = Math.cos(th2), s2 = Math.sin(th2);
            // Holds the two control points and the end point on the unit circle. They are then
            // scaled by the radii, rotated by phi and moved to the center.
            double[] q = {c1 - t * s1, s1 + t * c1, c2 + t * s2, s2 - t * c2, c2, s2};
            double[] o = new double[6];
            for (int j = 0; j < 6; j += 2) {
                double ux = q[j] * rx, uy = q[j + 1] * ry;
                o[j] = cos * ux - sin * uy + cx;
                o[j + 1] = sin * ux + cos * uy + cy;
            }
            p.curveTo(o[0], o[1], o[2], o[3], o[4], o[5]);
            theta = th2;
        }
    }

    /** Tokenizar do mini-path SVG (números, flags e comandos). */
    private static final class Tokens {

        private final String s;
        /**
         * Read position in s; every read method advances it past what it consumed.
         */
        private int i;

        Tokens(String d) {
            s = d == null ? "" : d;
        }

        private void skip() {
            // Space, comma, newline and tab are separators; other characters are left for the
            // readers.
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == ',' || s.charAt(i) == '\n' || s.charAt(i) == '\t')) {
                i++;
            }
        }

        boolean more() {
            skip();
            return i < s.length();
        }

        boolean isCommand() {
            skip();
            // Excluding 'e' and 'E' means a token starting with one is never taken as a command.
            return i < s.length() && Character.isLetter(s.charAt(i)) && s.charAt(i) != 'e' && s.charAt(i) != 'E';
        }

        char command() {
            skip();
            return s.charAt(i++);
        }

        boolean flag() {
            skip();
            // Reads exactly one character, so packed flags such as "01" are read as two separate
            // flags.
            return s.charAt(i++) == '1';
        }

        double num() {
            skip();
            int start = i;
            // A sign is only accepted at the start, so "1-2" is read as 1 and then -2.
            if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
                i++;
            }
            boolean dot = false;
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (Character.isDigit(ch)) {
                    i++;
                } else if (ch == '.' && !dot) {
                    dot = true;
                    i++;
                } else if ((ch == 'e' || ch == 'E') && i + 1 < s.length()) {
                    i++;
                    if (s.charAt(i) == '-' || s.charAt(i) == '+') {
                        i++;
                    }
                } else {
                    break;
                }
            }
            // With no digits, the substring is empty and parseDouble throws NumberFormatException.
            return Double.parseDouble(s.substring(start, i));
        }
    }
}
