/*
 * Makes, lists and deletes the single-use numbers of one coupon, stored in duo_coupon_codes, and
 * saves PNG images for the numbers not yet used. newCode builds a random number prefixed by the
 * coupon's code, and counts gives the coupons page its issued and used totals per coupon. In open,
 * the fill lambda reloads one coupon's numbers into the shared rows list and the table. The action
 * handler, delete and saveAll then look rows up by ID in that list. Each path that makes or
 * deletes numbers runs fill again so the list matches the database.
 */
package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import lombok.extern.slf4j.Slf4j;

/**
 * The coupon numbers you can hand out one at a time: each number is shown
 * or saved as its own image, used once, and marked used.
 *
 * <p>A coupon can have just one public number that everyone shares, or
 * numbers of its own issued one at a time.</p>
 */
@Slf4j
final class DuoCouponCodes {

    private DuoCouponCodes() {
    }

    /**
     * 32 characters with no I, O, 0 or 1; five picks from them give 32^5 = 33,554,432 possible
     * suffixes for each prefix.
     */
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** A number for the given coupon that no other number or coupon uses yet. */
    static String newCode(AppView app, String couponCode) throws SQLException {
        // Uppercases the coupon code and drops everything but A-Z and 0-9, so "Summer 10%" becomes
        // "SUMMER10"; a null code becomes empty and gets the prefix "CP" below.
        String base = couponCode == null ? "" : couponCode.toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9]", "");
        // The cap keeps a number at 12 + 1 + 5 = 18 characters at most, well inside the 60 allowed
        // for CODE.
        if (base.length() > 12) {
            base = base.substring(0, 12);
        }
        // SecureRandom keeps later numbers from being predictable from earlier ones.
        Random r = new SecureRandom();

        for (int tries = 0; tries < 100; tries++) {
            StringBuilder sb = new StringBuilder(base.isEmpty() ? "CP" : base).append('-');
            for (int i = 0; i < 5; i++) {
                sb.append(LETTERS.charAt(r.nextInt(LETTERS.length())));
            }
            String order = sb.toString();
            // A candidate must match no own number and no shared code, ignoring case;
            // DuoCoupons.find tries shared codes first, so a clash would hide the number. Numbers
            // made earlier in the same unsaved batch are not in the tables yet, which is why the
            // make button checks for repeats itself.
            if (DuoDb.number(app,
                            "SELECT COUNT(*) FROM duo_coupon_codes WHERE UPPER(CODE) = ?", order) == 0
                    && DuoDb.number(app,
                            "SELECT COUNT(*) FROM duo_coupons WHERE UPPER(CODE) = ?", order) == 0) {
                return order;
            }
        }
        // Reached only when all 100 candidates were taken; the make button shows this message.
        throw new SQLException("no free number");
    }

    /** Counts for the coupons page: coupon id -> {issued, used}. */
    static Map<String, int[]> counts(AppView app) {
        // A coupon with no numbers has no key here; after an SQLException the map may be empty or
        // partial and only a warning is logged.
        Map<String, int[]> out = new HashMap<>();
        try {
            DuoCoupons.ensureTables(app);
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT COUPON, COUNT(*), SUM(USED) FROM duo_coupon_codes GROUP BY COUPON")) {
                // USED is only ever 0 or 1 in this class, so SUM(USED) is the number used.
                out.put(DuoDb.s(r[0]), new int[]{(int) DuoDb.d(r[1]), (int) DuoDb.d(r[2])});
            }
        } catch (SQLException e) {
            log.warn("Coupon numbers not counted: {}", e.getMessage());
        }
        return out;
    }

    /** Make and list the numbers of one coupon. */
    static void open(Component parent, AppView app, String couponId, String couponCode,
            String title, java.util.function.Function<String, DuoCardImage.Spec> specOf,
            java.util.function.Consumer<String> showImage) {
        DuoCoupons.ensureTables(app);

        DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.coupon.codecount"), "Ticket",
                DuoUi.t("ui.coupon.nocodes"),
                new DuoUi.Column("", DuoUi.Kind.CHECK, 48, false),
                new DuoUi.Column(DuoUi.t("ui.coupon.onecode"), DuoUi.Kind.PILL, 170, true),
                new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 90, true),
                new DuoUi.Column(DuoUi.t("ui.coupon.usedon"), DuoUi.Kind.MUTED, 140, true),
                new DuoUi.Column(DuoUi.t("ui.coupon.receipt"), DuoUi.Kind.TEXT, 80, true),
                new DuoUi.Column(DuoUi.t("ui.customer"), DuoUi.Kind.TEXT, 130, true),
                // Action 0 shows the number's image, action 1 deletes the number.
                new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 100, false,
                        "Image", "Trash2"));
        table.setPageSize(10);

        // Each entry is {ID, code, used flag, used-on time, "#" receipt number or "", customer
        // name}, shared by the table actions, delete and saveAll.
        List<Object[]> rows = new ArrayList<>();
        javax.swing.JLabel summary = new javax.swing.JLabel();
        summary.setFont(DuoTheme.font(Font.BOLD, 14));

        // After an SQLException the list stays cleared, so the table and summary show no numbers.
        Runnable fill = () -> {
            rows.clear();
            try {
                for (Object[] r : DuoDb.rows(app, 0,
                        "SELECT k.ID, k.CODE, k.USED, k.USED_ON, t.TICKETID, cu.NAME "
                                + "FROM duo_coupon_codes k LEFT JOIN tickets t ON t.ID = k.RECEIPT "
                                + "LEFT JOIN customers cu ON cu.ID = k.CUSTOMER "
                                + "WHERE k.COUPON = ? ORDER BY k.CREATED, k.CODE", couponId)) {
                    // A joined ticket number of 42 becomes "#42"; without a receipt the text is
                    // empty and the table shows "-".
                    rows.add(new Object[]{DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.d(r[2]) != 0,
                            DuoDb.time(r[3]), r[4] == null ? "" : "#" + (long) DuoDb.d(r[4]),
                            DuoDb.s(r[5])});
                }
            } catch (SQLException e) {
                DuoUi.error(parent, e.getMessage());
            }
            List<Object[]> view = new ArrayList<>();
            List<Object> keys = new ArrayList<>();
            int used = 0;
            for (Object[] r : rows) {
                boolean u = (Boolean) r[2];
                if (u) {
                    used++;
                }
                // The leading null fills the tick column and the trailing "" the action column;
                // keys gets the row IDs in the same order, so each table callback receives the
                // row's ID.
                view.add(new Object[]{null, r[1],
                        u ? new DuoUi.Badge(DuoUi.t("ui.coupon.codeusedshort"),
                                DuoTheme.MUTED, DuoUi.GREY_SOFT)
                                : new DuoUi.Badge(DuoUi.t("ui.coupon.codefree"),
                                        DuoUi.GREEN, DuoUi.GREEN_SOFT),
                        r[3] == null ? "-" : ((LocalDateTime) r[3]).format(
                                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                        ((String) r[4]).isEmpty() ? "-" : r[4],
                        ((String) r[5]).isEmpty() ? "-" : r[5], ""});
                keys.add(r[0]);
            }
            table.setRows(view, keys);
            // With 10 numbers of which 3 are used, the summary gets 10, 3 and 7.
            summary.setText(MessageFormat.format(DuoUi.t("ui.coupon.codesummary"),
                    rows.size(), used, rows.size() - used));
        };
        fill.run();

        table.onAction((key, action) -> {
            Object[] r = null;
            for (Object[] x : rows) {
                if (x[0].equals(key)) {
                    r = x;
                }
            }
            if (r == null) {
                return;
            }
            if (action == 0) {
                // A used number gets no image, matching saveAll, which skips used numbers.
                if ((Boolean) r[2]) {
                    DuoUi.error(parent, DuoUi.t("ui.coupon.codeused"));
                    return;
                }
                showImage.accept((String) r[1]);
            } else {
                delete(parent, app, java.util.Collections.singletonList(key), rows);
                fill.run();
            }
        });

        // From 1 to 1000 numbers per click, 10 by default.
        javax.swing.JSpinner howMany = new javax.swing.JSpinner(
                new javax.swing.SpinnerNumberModel(10, 1, 1000, 1));
        howMany.setPreferredSize(new Dimension(90, 40));
        JButton make = DuoUi.primary(DuoUi.t("ui.coupon.makecodes"), "Plus");
        make.addActionListener(e -> {
            int n = ((Number) howMany.getValue()).intValue();
            try {
                List<DuoDb.Statement> st = new ArrayList<>();
                // Every row in the batch gets CREATED = now plus i microseconds, so row 3 is 3000
                // ns after row 0 and ORDER BY k.CREATED lists numbers in the order they were made.
                LocalDateTime now = LocalDateTime.now();
                java.util.Set<String> made = new java.util.HashSet<String>();
                for (int i = 0; i < n; i++) {
                    String code = newCode(app, couponCode);
                    // Lowering i makes the loop draw again, so the batch still ends with n
                    // different numbers.
                    if (!made.add(code)) {       // already made in this batch: try again
                        i--;
                        continue;
                    }
                    st.add(DuoDb.sql(
                            "INSERT INTO duo_coupon_codes(ID, COUPON, CODE, USED, CREATED)"
                                    + " VALUES (?, ?, ?, 0, ?)",
                            DuoDb.newId(), couponId, code, now.plusNanos((long) i * 1000)));
                }
                // Inserts are sent only after the whole batch is built; if newCode throws first,
                // none of that batch is written.
                DuoDb.write(app, st.toArray(new DuoDb.Statement[0]));
            } catch (SQLException ex) {
                DuoUi.error(parent, ex.getMessage());
            }
            fill.run();
        });

        JButton saveAll = DuoUi.secondary(DuoUi.t("ui.coupon.saveallimages"), "Download");
        saveAll.addActionListener(e -> saveAll(parent, app, rows, specOf));

        // Shows the image for the coupon's shared number.
        JButton sendShared = DuoUi.secondary(
                MessageFormat.format(DuoUi.t("ui.coupon.sendshared"), couponCode),
                "MessageSquare");
        // Shows the shared code as given, without uppercasing or checking it.
        sendShared.addActionListener(e -> showImage.accept(couponCode));

        javax.swing.JLabel howManyLabel = new javax.swing.JLabel(DuoUi.t("ui.coupon.howmany"));
        howManyLabel.setFont(DuoTheme.font(Font.PLAIN, 14));
        JPanel makeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        makeRow.setOpaque(false);
        makeRow.add(howManyLabel);
        makeRow.add(howMany);
        makeRow.add(make);
        makeRow.add(Box.createHorizontalStrut(10));
        makeRow.add(saveAll);
        makeRow.add(sendShared);

        javax.swing.JLabel help = new javax.swing.JLabel("<html>"
                + DuoUi.t("ui.coupon.codeshelp") + "</html>");
        help.setForeground(DuoTheme.MUTED);
        help.setFont(DuoTheme.font(Font.PLAIN, 12));

        // The select bar hands the ticked IDs to delete, then the ticks are cleared and the list
        // reloaded.
        JPanel top = DuoUi.stack(10, summary, help, makeRow,
                DuoUi.selectBar(table, keys -> {
                    delete(parent, app, keys, rows);
                    // Clear the ticks before the list is filled again.
                    table.checkNone();
                    fill.run();
                }));

        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        body.add(top, BorderLayout.NORTH);
        body.add(table, BorderLayout.CENTER);

        DuoUi.Dialog d = new DuoUi.Dialog(parent,
                MessageFormat.format(DuoUi.t("ui.coupon.codestitle"), title), body, 820);
        d.addCancel(DuoUi.t("ui.close"));
        d.open();
    }

    /**
     * Take numbers off the list. A number that has been used stays.
     */
    private static void delete(Component parent, AppView app, List<Object> keys,
            List<Object[]> rows) {
        // Asks once for the whole selection; answering no deletes nothing.
        if (!DuoUi.confirm(parent, MessageFormat.format(DuoUi.t("ui.sel.ask"), keys.size()))) {
            return;
        }
        int done = 0;
        List<String> failed = new ArrayList<>();
        for (Object key : keys) {
            Object[] r = null;
            for (Object[] x : rows) {
                if (x[0].equals(key)) {
                    r = x;
                }
            }
            if (r == null) {
                continue;
            }
            // A used number is never deleted here; it is reported with the keep message instead.
            if ((Boolean) r[2]) {
                failed.add(r[1] + ": " + DuoUi.t("ui.coupon.codekeep"));
                continue;
            }
            try {
                // USED = 0 in the statement also leaves a number in place if it was used after the
                // list was loaded.
                DuoDb.write(app, DuoDb.sql(
                        "DELETE FROM duo_coupon_codes WHERE ID = ? AND USED = 0", key));
                done++;
            } catch (SQLException e) {
                failed.add(r[1] + ": " + e.getMessage());
            }
        }
        // Shows how many were deleted and why the others were not.
        DuoUi.deleted(parent, done, failed);
    }

    /** Save an image for every number that is still free. */
    private static void saveAll(Component parent, AppView app, List<Object[]> rows,
            java.util.function.Function<String, DuoCardImage.Spec> specOf) {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(DuoUi.t("ui.coupon.saveallimages"));
        if (chooser.showSaveDialog(parent) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }
        java.io.File folder = chooser.getSelectedFile();
        // The logo and shop name are read once and used for every image.
        java.awt.image.BufferedImage logo = DuoCardImage.logo(app);
        String shop = DuoSettings.get(app, "shop.name", "");
        int saved = 0;
        try {
            for (Object[] r : rows) {
                if ((Boolean) r[2]) {
                    continue;       // used numbers get no image
                }
                java.awt.image.BufferedImage img = DuoCardImage.render(specOf.apply((String) r[1]),
                        true, logo, shop);
                // Characters other than letters, digits, _ and - become _ in the file name, so an
                // existing file with the same name is overwritten.
                javax.imageio.ImageIO.write(img, "png", new java.io.File(folder,
                        ((String) r[1]).replaceAll("[^A-Za-z0-9_-]", "_") + ".png"));
                saved++;
            }
        } catch (java.io.IOException e) {
            DuoUi.error(parent, e.getMessage());
            return;
        }
        DuoUi.notice(parent, MessageFormat.format(DuoUi.t("ui.voucher.savedall"),
                saved, folder.getAbsolutePath()));
    }
}
