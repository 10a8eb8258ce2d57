/*
 * Runs the coupon management page: reload() queries every coupon with lifetime and in-period use
 * counts and discount sums, drops coupons outside the chosen period, fills the four KPI cards, and
 * hands off to showRows(), which applies the search text and builds the table cells. The rows list
 * and codeCounts map are shared by all of these and are only valid after reload() has run;
 * activate() triggers it each time the page is shown. Table row actions open the card image, the
 * generated-code list, the edit dialog or a delete, and each path that changes data ends in
 * another reload().
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.forms.ReceiptText;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DuoCouponsPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * ISO yyyy-MM-dd is used both to show dates and to parse the edit dialog's date fields, so a
     * date shown in the form parses back unchanged.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.coupon.search"));
    /**
     * Changing the period choice or its date fields calls reload(), which queries the database
     * again rather than just filtering in memory.
     */
    private final DuoPeriod dates = new DuoPeriod(this::reload);

    private final DuoUi.Kpi countKpi = new DuoUi.Kpi(DuoUi.t("ui.coupon.kinds"), "Ticket", DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi activeKpi = new DuoUi.Kpi(DuoUi.t("ui.coupon.active"), "CircleCheck", DuoUi.GREEN, DuoUi.GREEN_SOFT);
    private final DuoUi.Kpi usedKpi = new DuoUi.Kpi(DuoUi.t("ui.coupon.uses"), "Users", DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi givenKpi = new DuoUi.Kpi(DuoUi.t("ui.coupon.given"), "Wallet", DuoUi.PURPLE, DuoUi.PURPLE_SOFT);

    /**
     * showRows() must produce eight cells per row in this column order. The four icons in the
     * actions column map to indexes 0 to 3 in the constructor's onAction handler.
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.coupon.count"), "Ticket", DuoUi.t("ui.coupon.none"),
            new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
            new DuoUi.Column(DuoUi.t("ui.coupon.name"), DuoUi.Kind.TWO_LINES, 220, true),
            new DuoUi.Column(DuoUi.t("ui.coupon.code"), DuoUi.Kind.PILL, 130, true),
            new DuoUi.Column(DuoUi.t("ui.coupon.discount"), DuoUi.Kind.TEXT, 110, true),
            new DuoUi.Column(DuoUi.t("ui.coupon.period"), DuoUi.Kind.MUTED, 190, false),
            new DuoUi.Column(DuoUi.t("ui.coupon.used"), DuoUi.Kind.NUMBER, 90, true),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 100, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 165, false, "Image", "ListChecks", "SquarePen", "Trash2"));

    // Generated-code counts per coupon id.
    private Map<String, int[]> codeCounts = new HashMap<>();

    // id, code, name, kind, amount, mintotal, starts, ends, maxuses, active,
    // uses, given, uses in period, given in period
    private final List<Object[]> rows = new ArrayList<>();

    public DuoCouponsPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        // Typing in the search box only runs showRows() over rows already loaded; no query is
        // made.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        var refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());
        // The action index follows the icon order of the last column: 0 image, 1 code list, 2
        // edit, and anything else delete.
        table.onAction((key, action) -> {
            Object[] r = find(key);
            // A key that is no longer in rows, such as after a reload removed it, is ignored.
            if (r == null) return;
            if (action == 0) {
                // The viewed card always uses the coupon's own code from r[1], not a generated
                // one.
                DuoCardImage.view(this, app, spec(r, DuoDb.s(r[1])), DuoUi.t("ui.coupon.viewhint"));
            } else if (action == 1) {
                openCodes(r);
            } else if (action == 2) {
                edit(r);
            } else {
                delete(r);
            }
        });

        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[]{countKpi, activeKpi, usedKpi, givenKpi}) kpis.add(k);

        add(DuoUi.page(DuoUi.stack(18, kpis,
                DuoUi.filterBar(search, dates.box, dates.fields(), refresh,
                        DuoExport.button(this, () -> table.exportData("duopos-coupons-" + LocalDate.now(),
                                getTitle(), dates.label()))),
                DuoUi.selectBar(table, this::deleteChecked),
                table)), BorderLayout.CENTER);
    }

    private Object[] find(Object key) {
        // Keys come from r[0] in showRows(), and reload() turns r[0] into a String, so equals()
        // matches the stored row.
        for (Object[] r : rows) if (r[0].equals(key)) return r;
        return null;
    }

    private void reload() {
        // The tables are created first so that the code counts and the coupon query do not fail on
        // a fresh database.
        DuoCoupons.ensureTables(app);
        codeCounts = DuoCouponCodes.counts(app);
        rows.clear();
        LocalDateTime from = dates.start();
        LocalDateTime to = dates.end();
        // Period index 0 is the "all" choice, which keeps every coupon regardless of its dates.
        boolean all = dates.index() == 0;
        try {
            // The period bounds are bound twice because two subqueries use them, giving columns 12
            // and 13; columns 10 and 11 are lifetime totals.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT c.ID, c.CODE, c.NAME, c.KIND, c.AMOUNT, c.MINTOTAL, c.STARTS, c.ENDS, "
                            + "c.MAXUSES, c.ACTIVE, "
                            + "(SELECT COUNT(*) FROM duo_coupon_uses u WHERE u.COUPON = c.ID), "
                            + "(SELECT SUM(u.DISCOUNT) FROM duo_coupon_uses u WHERE u.COUPON = c.ID), "
                            + "(SELECT COUNT(*) FROM duo_coupon_uses u WHERE u.COUPON = c.ID AND u.DATENEW >= ? AND u.DATENEW < ?), "
                            + "(SELECT SUM(u.DISCOUNT) FROM duo_coupon_uses u WHERE u.COUPON = c.ID AND u.DATENEW >= ? AND u.DATENEW < ?) "
                            + "FROM duo_coupons c ORDER BY c.NAME", from, to, from, to)) {
                // The id is normalised to a String so find(), the table keys and the codeCounts
                // lookups all compare equal values.
                r[0] = DuoDb.s(r[0]);
                // Outside "all", keep coupons valid during the period or used in it.
                LocalDateTime starts = DuoDb.time(r[6]);
                LocalDateTime ends = DuoDb.time(r[7]);
                // A coupon is valid if it starts before the period's end and its end day is not
                // before the period's first day. Comparing by day means a coupon ending on the
                // first day of the period still counts, while one ending the day before does not.
                boolean valid = (starts == null || starts.isBefore(to))
                        && (ends == null || !ends.toLocalDate().atStartOfDay().isBefore(from.toLocalDate().atStartOfDay()));
                // A coupon that is not valid in the period is still listed if it was used at least
                // once within it.
                if (!all && !valid && !(DuoDb.d(r[12]) > 0)) continue;
                rows.add(r);
            }
        } catch (SQLException e) {
            // On a query error the message is shown, and the KPIs and table are still refreshed
            // from whatever rows holds.
            log.warn("Coupons not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        int active = 0;
        double uses = 0;
        double given = 0;
        for (Object[] r : rows) {
            // Active counts coupons for which problem() finds nothing on the copy without limits,
            // so a minimum total or a used-up shared limit does not make a coupon inactive here.
            if (DuoCoupons.problem(withoutLimits(r), 0.0) == null) active++;
            // The use and discount KPIs sum the in-period columns 12 and 13, not the lifetime
            // columns 10 and 11.
            uses += DuoDb.d(r[12]);
            given += DuoDb.d(r[13]);
        }
        countKpi.set(String.valueOf(rows.size()), dates.label());
        // The active count gets no period subtitle because it does not depend on the period.
        activeKpi.set(String.valueOf(active), "");
        usedKpi.set(DuoUi.number(uses), dates.label());
        givenKpi.set(DuoUi.money(given), dates.label());
        showRows();
    }

    private Object[] withoutLimits(Object[] r) {
        // The minimum total is cleared on a copy before the status test, which is run with a total
        // of 0.0. The stored row keeps its minimum for the table and the card. Places 12 and 13
        // get what problem() reads for a shared code: the count of own numbers and MAIN.
        Object[] c = r.clone();
        c[5] = null;
        int[] own = codeCounts.get(DuoDb.s(r[0]));
        // A coupon with no generated codes gets 0 as its own code count.
        c[12] = own == null ? 0 : own[0];
        c[13] = DuoCoupons.MAIN;
        return c;
    }

    private void showImage(Object[] r) {
        showImage(r, DuoDb.s(r[1]));
    }

    private void openCodes(Object[] r) {
        // The two callbacks let the code list build a card spec or show the share image for any
        // one code, using this coupon's row.
        DuoCouponCodes.open(this, app, DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2]),
                c -> spec(r, c), c -> showImage(r, c));
        reload(); // code counts may have changed
    }

    private DuoCardImage.Spec spec(Object[] r, String code) {
        // Kind 1 is a percentage. For example, amount 15 shows as "15%", while kind 2 shows the
        // amount as money.
        boolean percent = DuoDb.d(r[3]) == 1;
        // Card text comes from the card's own word set rather than DuoUi.t, so the image may use a
        // different language from the screen.
        ReceiptText words = DuoCardImage.words(app);
        String big = percent ? DuoUi.number(DuoDb.d(r[4])) + "%" : DuoUi.money(DuoDb.d(r[4]));
        List<String> lines = new ArrayList<>();
        lines.add(words.get("ui.card.valid") + ": " + validText(words, r));
        if (DuoDb.d(r[5]) > 0) lines.add(MessageFormat.format(words.get("ui.coupon.minshort"), DuoUi.money(DuoDb.d(r[5]))));
        // The use limit is printed only on the card for the coupon's main code. Any other code
        // gets the once-only line instead.
        if (DuoDb.d(r[8]) > 0 && code.equals(DuoDb.s(r[1])))
            lines.add(MessageFormat.format(words.get("ui.card.uses"), DuoUi.number(DuoDb.d(r[8]))));
        if (!code.equals(DuoDb.s(r[1]))) lines.add(words.get("ui.coupon.onceonly"));
        return new DuoCardImage.Spec(true, DuoDb.s(r[2]), big,
                words.get(percent ? "ui.card.off" : "ui.card.discount"),
                lines, code).in(words);
    }

    private static String validText(Object[] r) {
        return validText(ReceiptText.forLanguage(null), r);
    }

    /**
     * Four cases: no dates gives the always text, only an end gives the until text, only a start
     * gives the from text, and both give "start ~ end".
     */
    private static String validText(ReceiptText words, Object[] r) {
        String from = day(r[6]);
        String to = day(r[7]);
        return from.isEmpty() && to.isEmpty() ? words.get("ui.coupon.always")
                : from.isEmpty() ? MessageFormat.format(words.get("ui.card.until"), to)
                : to.isEmpty() ? MessageFormat.format(words.get("ui.card.from"), from)
                : from + " ~ " + to;
    }

    // The share message uses the receipt language from the settings.
    private void showImage(Object[] r, String code) {
        // The spec is built first so the message can reuse its big discount text.
        DuoCardImage.Spec spec = spec(r, code);
        String shop = DuoSettings.get(app, "shop.name", "");
        ReceiptText words = ReceiptText.forSettings(app.getProperties(), false);
        // The message arguments are shop name, coupon name, discount, validity and code, in that
        // order. trim() removes outer whitespace, for example when the shop name is empty.
        String message = MessageFormat.format(words.get("ui.card.couponmsg"),
                shop, DuoDb.s(r[2]), spec.big, validText(words, r), code).trim();
        DuoCardImage.show(this, app, spec, null, message);
    }

    private static String discountText(Object[] r) {
        // This follows the same percent-or-money rule as spec(), for the table's discount column.
        return DuoDb.d(r[3]) == 1 ? DuoUi.number(DuoDb.d(r[4])) + "%" : DuoUi.money(DuoDb.d(r[4]));
    }

    private static String day(Object v) {
        LocalDateTime d = DuoDb.time(v);
        // A missing time gives "", which callers read as no bound on that side.
        return d == null ? "" : d.toLocalDate().format(DAY);
    }

    private void showRows() {
        // Matching ignores case under Locale.ROOT and checks for a substring in either the code or
        // the name. An empty query keeps every row.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Object[]> shown = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Object[] r : rows) {
            String code = DuoDb.s(r[1]);
            String name = DuoDb.s(r[2]);
            if (!q.isEmpty() && !code.toLowerCase(Locale.ROOT).contains(q)
                    && !name.toLowerCase(Locale.ROOT).contains(q)) continue;

            String min = DuoDb.d(r[5]) > 0
                    ? MessageFormat.format(DuoUi.t("ui.coupon.minshort"), DuoUi.money(DuoDb.d(r[5]))) : "";
            int[] codes = codeCounts.get(DuoDb.s(r[0]));
            // When generated codes exist, both numbers of the count pair go into the second line,
            // joined to any minimum text with a dot separator.
            if (codes != null && codes[0] > 0) {
                String c = MessageFormat.format(DuoUi.t("ui.coupon.codesline"), codes[0], codes[1]);
                min = min.isEmpty() ? c : min + "  ·  " + c;
            }

            String from = day(r[6]);
            String to = day(r[7]);
            // Unlike validText(), a single missing date just leaves that side blank around the
            // "~".
            String period = (from.isEmpty() && to.isEmpty()) ? DuoUi.t("ui.coupon.always")
                    : from + " ~ " + to;
            // Lifetime uses, with the limit when one is set. For example, 3 uses of 10 shows "3 /
            // 10", and 3 with no limit shows "3".
            String uses = DuoUi.number(DuoDb.d(r[10]))
                    + (DuoDb.d(r[8]) > 0 ? " / " + DuoUi.number(DuoDb.d(r[8])) : "");

            String problem = DuoCoupons.problem(withoutLimits(r), 0.0);
            DuoUi.Badge status = problem == null
                    ? new DuoUi.Badge(DuoUi.t("ui.active"), DuoUi.GREEN, DuoUi.GREEN_SOFT)
                    : new DuoUi.Badge(DuoUi.t(problem + ".short"), DuoTheme.MUTED, DuoUi.GREY_SOFT);

            // The first cell fills the check column and the last fills the actions column. Active
            // rows sort as 1.0 and others as 0.0, so sorting by status groups active coupons
            // together.
            shown.add(new Object[]{null,
                new DuoUi.TwoLines(name, min), code, discountText(r),
                period, uses, status.sortBy(problem == null ? 1.0 : 0.0), ""});
            // keys stays index-aligned with shown, so the table can map a visible row back to its
            // coupon id.
            keys.add(r[0]);
        }
        table.setRows(shown, keys);
    }

    private void edit(Object[] r) {
        // A null row means a new coupon. Every field then starts empty, the kind defaults to
        // percent and the coupon is active.
        boolean isNew = r == null;
        JTextField name = new JTextField(isNew ? "" : DuoDb.s(r[2]));
        // A new coupon gets a generated code, shown as placeholder, used when none is typed.
        String madeCode = isNew ? newCode() : null;
        JTextField code = new JTextField(isNew ? "" : DuoDb.s(r[1]));
        code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        if (isNew) {
            code.putClientProperty("JTextField.placeholderText", madeCode);
            code.setToolTipText(DuoUi.t("ui.coupon.codeauto"));
        }
        JComboBox<String> kind = new JComboBox<>(new String[]{
                DuoUi.t("ui.discount.percent"), DuoUi.t("ui.discount.amount")});
        // Combo index 0 is percent, stored as kind 1. Index 1 is a fixed amount, stored as kind 2
        // at save.
        kind.setSelectedIndex(isNew || DuoDb.d(r[3]) == 1 ? 0 : 1);
        JTextField amount = new JTextField(isNew ? "" : DuoUi.number(DuoDb.d(r[4])));
        // A minimum or use limit of zero or less is left blank so the placeholder text shows.
        JTextField min = new JTextField(isNew || DuoDb.d(r[5]) <= 0 ? "" : DuoUi.number(DuoDb.d(r[5])));
        JTextField from = new JTextField(isNew ? "" : day(r[6]));
        JTextField to = new JTextField(isNew ? "" : day(r[7]));
        DuoUi.datePicker(from);
        DuoUi.datePicker(to);
        JTextField maxUses = new JTextField(isNew || DuoDb.d(r[8]) <= 0 ? "" : DuoUi.number(DuoDb.d(r[8])));
        maxUses.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.coupon.unlimited"));
        min.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.coupon.nominimum"));
        JCheckBox active = new JCheckBox(DuoUi.t("ui.coupon.activehelp"), isNew || DuoDb.d(r[9]) != 0);
        active.setOpaque(false);

        JPanel body = DuoUi.form(DuoUi.t("ui.coupon.name") + " *", name, null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.coupon.code") + " *", "Hash"), code),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.coupon.kind"), "Percent"), kind))), null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.coupon.discount") + " *", "Tag"), amount),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.coupon.minimum"), "Wallet"), min))), null,
                gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.coupon.from"), "Calendar"), from),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.coupon.to"), "Calendar"), to))),
                DuoUi.label(DuoUi.t("ui.coupon.maxuses"), "Users"), maxUses, null,
                gap(active));

        DuoUi.Dialog d = new DuoUi.Dialog(this, isNew ? DuoUi.t("ui.coupon.add") : DuoUi.t("ui.coupon.edit"), body, 560);
        d.addCancel(DuoUi.t("ui.cancel"));
        // Returning false keeps the dialog open after an error. Only a true result closes it, and
        // reload() then runs when open() reports true.
        d.addMain(isNew ? DuoUi.t("ui.coupon.add") : DuoUi.t("ui.save"), () -> {
            String n = name.getText().trim();
            // A blank code on a new coupon takes the generated one; typed codes are upper-cased.
            String c = (code.getText().trim().isEmpty() && madeCode != null)
                    ? madeCode : code.getText().trim().toUpperCase(Locale.ROOT);
            Double a = DuoProductsPanel.parse(amount.getText());
            Double m = min.getText().trim().isEmpty() ? Double.valueOf(0.0) : DuoProductsPanel.parse(min.getText());
            Double u = maxUses.getText().trim().isEmpty() ? Double.valueOf(0.0) : DuoProductsPanel.parse(maxUses.getText());
            // Name and code must be non-blank and the discount must parse to a positive number.
            if (n.isEmpty() || c.isEmpty() || a == null || a <= 0) {
                DuoUi.error(d, DuoUi.t("ui.coupon.required"));
                return false;
            }
            // A blank minimum or limit counts as 0. A percent above 100 is rejected, for example
            // 120, while a fixed amount has no upper bound here.
            if (m == null || m < 0 || u == null || u < 0
                    || (kind.getSelectedIndex() == 0 && a > 100)) {
                DuoUi.error(d, DuoUi.t("ui.set.badnumber"));
                return false;
            }
            LocalDateTime starts;
            LocalDateTime ends;
            try {
                // Both dates are stored at the start of their day, so an end date means midnight
                // at the start of that day. reload() compares the end by day.
                starts = from.getText().trim().isEmpty() ? null
                        : LocalDate.parse(from.getText().trim(), DAY).atStartOfDay();
                ends = to.getText().trim().isEmpty() ? null
                        : LocalDate.parse(to.getText().trim(), DAY).atStartOfDay();
            } catch (RuntimeException ex) {
                DuoUi.error(d, DuoUi.t("ui.set.badnumber"));
                return false;
            }
            try {
                // Codes are compared upper-cased, and on edit the coupon's own row is excluded by
                // ID so keeping the same code is allowed.
                if (DuoDb.number(app, "SELECT COUNT(*) FROM duo_coupons WHERE UPPER(CODE) = ? AND ID <> ?",
                        c, isNew ? "" : DuoDb.s(r[0])) > 0) {
                    DuoUi.error(d, DuoUi.t("ui.coupon.duplicate"));
                    return false;
                }
                int k = kind.getSelectedIndex() == 0 ? 1 : 2;
                // Zero means unlimited and is stored as NULL. Otherwise the value is rounded, so
                // 2.6 becomes 3.
                Integer uses = u <= 0 ? null : (int) Math.round(u);
                // A minimum of zero is stored as NULL, meaning no minimum.
                Double minimum = m <= 0 ? null : m;
                if (isNew) {
                    DuoDb.write(app, DuoDb.sql("INSERT INTO duo_coupons(ID, CODE, NAME, KIND, AMOUNT, MINTOTAL, "
                                    + "STARTS, ENDS, MAXUSES, ACTIVE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            DuoDb.newId(), c, n, k, a, minimum, starts, ends, uses, active.isSelected() ? 1 : 0));
                } else {
                    DuoDb.write(app, DuoDb.sql("UPDATE duo_coupons SET CODE = ?, NAME = ?, KIND = ?, AMOUNT = ?, "
                                    + "MINTOTAL = ?, STARTS = ?, ENDS = ?, MAXUSES = ?, ACTIVE = ? WHERE ID = ?",
                            c, n, k, a, minimum, starts, ends, uses, active.isSelected() ? 1 : 0, DuoDb.s(r[0])));
                }
            } catch (SQLException ex) {
                DuoUi.error(d, ex.getMessage());
                return false;
            }
            return true;
        });
        if (d.open()) reload();
    }

    // "CP-" plus six characters from an unambiguous charset (no 0/O, 1/I).
    private String newCode() {
        // The 32 characters over six places give 32^6 = 1,073,741,824 possible codes. Uniqueness
        // is not checked here; saving runs the duplicate test.
        final String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder("CP-");
        for (int i = 0; i < 6; i++) {
            sb.append(letters.charAt(rnd.nextInt(letters.length())));
        }
        return sb.toString();
    }

    private void deleteChecked(List<Object> keys) {
        // The confirmation shows how many coupons are selected.
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.sel.ask"), keys.size()))) return;
        int done = 0;
        List<String> failed = new ArrayList<>();
        // Each coupon is deleted in its own write, so one failure does not stop the others.
        // Successes are counted and the failure messages are collected for the summary.
        for (Object key : keys) {
            try {
                // Unused generated codes go with the coupon; used codes and usage history stay.
                DuoDb.write(app,
                        DuoDb.sql("DELETE FROM duo_coupon_codes WHERE COUPON = ? AND USED = 0", DuoDb.s(key)),
                        DuoDb.sql("DELETE FROM duo_coupons WHERE ID = ?", DuoDb.s(key)));
                done++;
            } catch (SQLException e) {
                failed.add(e.getMessage());
            }
        }
        // The selection is cleared before reload() so checks do not stay on rows that no longer
        // exist.
        table.checkNone();
        reload();
        DuoUi.deleted(this, done, failed);
    }

    private void delete(Object[] r) {
        // The confirmation names the coupon.
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.set.deleteask"), DuoDb.s(r[2])))) return;
        try {
            // This removes the same rows as deleteChecked(): unused generated codes first, then
            // the coupon.
            DuoDb.write(app,
                    DuoDb.sql("DELETE FROM duo_coupon_codes WHERE COUPON = ? AND USED = 0", DuoDb.s(r[0])),
                    DuoDb.sql("DELETE FROM duo_coupons WHERE ID = ?", DuoDb.s(r[0])));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // The list is reloaded even after an error, so it reflects the database.
        reload();
    }

    private static JComponent gap(JComponent row) {
        // This sets a 12-pixel top margin on the passed component itself and returns it, so it can
        // be used inline when building the form.
        row.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        return row;
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.coupon.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.coupon.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        JButton add = DuoUi.primary(DuoUi.t("ui.coupon.add"), "Plus");
        // The header button opens the edit dialog with no row, which creates a new coupon.
        add.addActionListener(e -> edit(null));
        return new JComponent[]{add};
    }

    @Override
    public String[] getHelp() {
        return new String[]{DuoUi.t("ui.help.coupon.1"), DuoUi.t("ui.help.coupon.2")};
    }

    @Override
    public void activate() throws BasicException {
        // The list and KPIs are queried again each time the page is shown.
        reload();
    }

    @Override
    public boolean deactivate() {
        // The page never blocks navigating away.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
