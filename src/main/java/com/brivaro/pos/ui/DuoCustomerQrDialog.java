/*
 * Builds two Swing dialogs for customer QR ordering. open() edits shop settings (hours, code and
 * Wi-Fi flags, serve mode) through DuoSettings and lists tables from MobileCustomer, where each
 * row's renewal buttons go through renew(), which then rebuilds the list. Its print action gathers
 * the checked rows and hands them to print(), which lays out cards with card() and centered().
 * productTexts() loads one product's per-language texts, shows a name field and a description area
 * for each LANGS entry, and saves them all on confirm. Each successful save or renewal then calls
 * MobileOrders.catalogChanged().
 */
package com.brivaro.pos.ui;

import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.mobile.MobileCustomer;
import com.brivaro.pos.mobile.MobileOrders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** 고객용 QR 주문 — 좌석별 코드·QR 재발급과 인쇄, 매장 정보(영업시간·코드·Wi-Fi·서빙 방식), 상품별 언어 텍스트. */
public final class DuoCustomerQrDialog {
    /** 상품별 노출 텍스트 입력 언어 (코드, 표시명). */
    private static final String[][] LANGS = {
            {"ko", "한국어"}, {"en", "English"}, {"es", "Español"},
            {"zh", "中文"},   {"pt", "Português"}};

    /**
     * Static-only holder; instances are never created.
     */
    private DuoCustomerQrDialog() {}

    /**
     * 고객 QR 관리 대화상자 — 매장 설정을 저장하고, 좌석 목록에서 코드·QR 을 재발급하거나
     * 고른 좌석의 QR 카드를 인쇄한다.
     */
    public static void open(Component parent, AppView app) {
        // An unset key shows as an empty field, which the save check accepts only when both hours
        // are empty.
        JTextField open = new JTextField(DuoSettings.get(app, "customer.open", ""), 6);
        JTextField close = new JTextField(DuoSettings.get(app, "customer.close", ""), 6);
        JCheckBox codeOn = new JCheckBox(DuoUi.t("ui.custqr.codeon"),
                DuoSettings.flag(app, "customer.codeon", false));
        JCheckBox wifi = new JCheckBox(DuoUi.t("ui.custqr.wifi"), DuoSettings.flag(app, "customer.wifi", false));
        codeOn.setOpaque(false);
        wifi.setOpaque(false);
        JComboBox<String> serve = new JComboBox<>(new String[]{
                DuoUi.t("ui.custqr.servepickup"), DuoUi.t("ui.custqr.servetable")});
        // Index 1 is table service and index 0 is pickup; the stored value goes through
        // MobileCustomer.serveOf, and anything not mapped to "table" selects pickup. The save step
        // writes back by the same index order, so the combo items must stay in this order.
        serve.setSelectedIndex("table".equals(MobileCustomer.serveOf(
                DuoSettings.get(app, "customer.serve", ""))) ? 1 : 0);
        JPanel serveRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        serveRow.setOpaque(false);
        serveRow.add(new JLabel(DuoUi.t("ui.custqr.serve")));
        serveRow.add(serve);
        JPanel hoursRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        hoursRow.setOpaque(false);
        hoursRow.add(new JLabel(DuoUi.t("ui.custqr.open")));
        hoursRow.add(open);
        hoursRow.add(new JLabel(DuoUi.t("ui.custqr.close")));
        hoursRow.add(close);
        JLabel hoursHelp = new JLabel("<html>" + DuoUi.t("ui.custqr.hourshelp") + "</html>");
        hoursHelp.setForeground(DuoTheme.MUTED);

        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBackground(Color.WHITE);
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setPreferredSize(new Dimension(620, 300));
        listScroll.getVerticalScrollBar().setUnitIncrement(24);
        List<JCheckBox> boxes = new ArrayList<>();
        // Maps each row checkbox to its table so the print action can recover the picked tables;
        // boxes and byBox are rebuilt together on every reload.
        Map<JCheckBox, MobileCustomer.Table> byBox = new java.util.HashMap<>();

        // The one-element array lets the lambda refer to itself, so each row's buttons can pass
        // reload[0] to renew and the list is redrawn after a renewal.
        Runnable[] reload = new Runnable[1];
        reload[0] = () -> {
            // Clearing rows, boxes and map together keeps them in step; if the query fails
            // partway, the rows added before the failure stay and the error message is shown.
            list.removeAll();
            boxes.clear();
            byBox.clear();
            try {
                for (MobileCustomer.Table tableItem : MobileCustomer.tables(DuoDb.connection(app))) {
                    JPanel row = new JPanel(new BorderLayout(10, 0));
                    row.setOpaque(false);
                    row.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 6));
                    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
                    // The floor prefix is added only when non-empty, e.g. floor "2F" with name
                    // "A1" gives "2F · A1", an empty floor gives just "A1". Every row starts
                    // checked, so printing defaults to all tables.
                    String label = (tableItem.floor.isEmpty() ? "" : tableItem.floor + " · ") + tableItem.name;
                    JCheckBox check = new JCheckBox(label, true);
                    check.setOpaque(false);
                    boxes.add(check);
                    byBox.put(check, tableItem);
                    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
                    actions.setOpaque(false);
                    actions.add(new JLabel(DuoUi.t("ui.custqr.code") + " " + tableItem.code));
                    JButton renewCode = DuoUi.secondary(DuoUi.t("ui.custqr.newcode"), "RotateCcw");
                    // Code renewal runs at once with no confirmation, unlike QR renewal below.
                    renewCode.addActionListener(e -> renew(parent,
                            () -> MobileCustomer.renewCode(DuoDb.connection(app), tableItem.placeId), reload[0]));
                    JButton renewQr = DuoUi.secondary(DuoUi.t("ui.custqr.newqr"), "ScanBarcode");
                    renewQr.addActionListener(e -> {
                        // QR renewal asks first; declining leaves the table unchanged and skips
                        // the reload.
                        if (DuoUi.confirm(parent, DuoUi.t("ui.custqr.newqrask"))) {
                            renew(parent, () -> MobileCustomer.renewQr(DuoDb.connection(app), tableItem.placeId), reload[0]);
                        }
                    });
                    actions.add(renewCode);
                    actions.add(renewQr);
                    row.add(check, BorderLayout.CENTER);
                    row.add(actions, BorderLayout.EAST);
                    list.add(row);
                }
            } catch (SQLException ex) {
                DuoUi.error(parent, ex.getMessage());
            }
            // Needed because rows are replaced after the dialog is already showing when a renewal
            // triggers a reload.
            list.revalidate();
            list.repaint();
        };
        reload[0].run();

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        // Every part gets the same left alignment, since a Y_AXIS BoxLayout offsets children whose
        // alignmentX differ; a 6px strut follows each part.
        for (JComponent part : new JComponent[]{hoursRow, hoursHelp, codeOn, wifi, serveRow}) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            top.add(part);
            top.add(Box.createVerticalStrut(6));
        }

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setOpaque(false);
        content.add(top, BorderLayout.NORTH);
        content.add(listScroll, BorderLayout.CENTER);

        DuoUi.Dialog dlgRef = new DuoUi.Dialog(parent, DuoUi.t("ui.custqr.manage"), content, 700);
        dlgRef.addCancel(DuoUi.t("ui.cancel"));
        // Picks checked rows in list order; with none checked it shows an error and never opens
        // the printer dialog. The shop name is read at click time.
        dlgRef.addExtra(DuoUi.t("ui.custqr.print"), "Printer", () -> {
            List<MobileCustomer.Table> picked = new ArrayList<>();
            for (JCheckBox box : boxes) {
                if (box.isSelected()) {
                    picked.add(byBox.get(box));
                }
            }
            if (picked.isEmpty()) {
                DuoUi.error(dlgRef, DuoUi.t("ui.del.picknone"));
                return;
            }
            print(dlgRef, DuoSettings.get(app, "shop.name", ""), picked);
        });
        // 영업시간은 둘 다 비우거나 둘 다 올바른 시각이어야 한다.
        dlgRef.addMain(DuoUi.t("ui.save"), () -> {
            String openAt = open.getText().trim();
            String closeAt = close.getText().trim();
            // paired holds when both fields are empty or both are filled, e.g. "09:00" with an
            // empty close fails here. valid needs both to parse through MobileCustomer.time unless
            // open is empty, and pairing then guarantees close is empty too.
            boolean paired = openAt.isEmpty() == closeAt.isEmpty();
            boolean valid = openAt.isEmpty()
                    || (MobileCustomer.time(openAt) != null && MobileCustomer.time(closeAt) != null);
            if (!paired || !valid) {
                DuoUi.error(dlgRef, DuoUi.t("ui.custqr.badtime"));
                return false;
            }
            try {
                java.util.Map<String, String> values = new java.util.HashMap<>();
                values.put("customer.open", openAt);
                values.put("customer.close", closeAt);
                values.put("customer.codeon", String.valueOf(codeOn.isSelected()));
                values.put("customer.wifi", String.valueOf(wifi.isSelected()));
                // Writes "table" for index 1 and "pickup" otherwise, mirroring the index chosen at
                // load.
                values.put("customer.serve", serve.getSelectedIndex() == 1 ? "table" : "pickup");
                DuoSettings.save(app, values);
                // Reached only after DuoSettings.save succeeds; a SQLException skips it, shows the
                // message and returns false.
                MobileOrders.catalogChanged();
                return true;
            } catch (SQLException ex) {
                DuoUi.error(dlgRef, ex.getMessage());
                return false;
            }
        });
        dlgRef.open();
    }

    /** 한 좌석 재발급 액션. */
    @FunctionalInterface
    private interface Change { void run() throws SQLException; }

    /** 재발급 액션을 실행하고 목록을 새로 그린다. */
    private static void renew(Component parent, Change action, Runnable reload) {
        try {
            // Order matters: the change runs first, then catalogChanged and the reload; a failing
            // change skips both, so the list keeps showing the old code.
            action.run();
            MobileOrders.catalogChanged();
            reload.run();
        } catch (SQLException ex) {
            DuoUi.error(parent, ex.getMessage());
        }
    }

    /** 선택한 좌석의 고객 QR 카드를 인쇄한다 — 한 장에 2열×3행 = 최대 6장/페이지. */
    private static void print(Component parent, String shopName, List<MobileCustomer.Table> tables) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName("DuoPOS QR");
        // Six matches the 2-column by 3-row grid computed from the imageable area below.
        final int perPage = 6;
        job.setPrintable((graphics, format, page) -> {
            // Page index times six gives the first table, e.g. with 8 tables page 0 covers 0–5,
            // page 1 covers 6–7, and page 2 returns NO_SUCH_PAGE, which ends the job.
            int from = page * perPage;
            if (from >= tables.size()) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            double left = format.getImageableX();
            double top = format.getImageableY();
            double cellW = format.getImageableWidth() / 2;
            double cellH = format.getImageableHeight() / 3;
            for (int i = from; i < Math.min(from + perPage, tables.size()); i++) {
                // slot % 2 picks the column and slot / 2 the row, e.g. slot 3 lands in column 1,
                // row 1; each card is inset 6px on every side of its cell.
                int slot = i - from;
                int x = (int) (left + (slot % 2) * cellW);
                int y = (int) (top + (slot / 2) * cellH);
                card(g, x + 6, y + 6, (int) cellW - 12, (int) cellH - 12, shopName, tables.get(i));
            }
            return Printable.PAGE_EXISTS;
        });
        // Prints only if the user confirms the system print dialog; a PrinterException is shown as
        // an error.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException ex) {
                DuoUi.error(parent, ex.getMessage());
            }
        }
    }

    /** QR 카드 한 장 — 샵 이름·테이블 이름을 가운데 정렬로 넣고, 그 아래 QR(정사각)을 둔다. */
    private static void card(Graphics2D g, int x, int y, int w, int h, String shopName, MobileCustomer.Table tableItem) {
        g.setColor(new Color(0xCBD5E1));
        g.drawRoundRect(x, y, w, h, 14, 14);
        g.setColor(Color.BLACK);
        centered(g, shopName, x, y + 20, w, DuoTheme.font(Font.BOLD, 12f));
        centered(g, tableItem.name, x, y + 42, w, DuoTheme.font(Font.BOLD, 18f));
        // The QR side is the smaller of width minus 40 and height minus 96, leaving room for two
        // title lines above (QR top at y+52) and two captions below, e.g. w=260, h=240 gives
        // min(220, 144) = 144.
        int qrSize = Math.min(w - 40, h - 96);
        // The image is requested with three times the drawn size and scaled down into a qrSize
        // square by drawImage.
        BufferedImage qr = DuoCardImage.qr(MobileCustomer.url(tableItem.token), qrSize * 3);
        // (w - qrSize) / 2 centers the square horizontally in the card.
        g.drawImage(qr, x + (w - qrSize) / 2, y + 52, qrSize, qrSize, null);
        centered(g, DuoUi.t("ui.custqr.scan"), x, y + h - 22, w, DuoTheme.font(Font.PLAIN, 10f));
        centered(g, "Scan to order · Escanee para pedir", x, y + h - 8, w, DuoTheme.font(Font.PLAIN, 8f));
    }

    private static void centered(Graphics2D g, String text, int x, int y, int w, Font font) {
        g.setFont(font);
        // Measures with the font just set, so setFont must come first; e.g. w=200 and text width
        // 80 start the text 60px in. y is the baseline.
        g.drawString(text, x + (w - g.getFontMetrics().stringWidth(text)) / 2, y);
    }

    /** 한 상품의 고객용 노출 텍스트를 언어별로 입력·저장한다. */
    public static void productTexts(Component parent, AppView app, String productId, String productName) {
        Map<String, String[]> existing;
        try {
            // Holds language code to {name, description}; a product with no stored texts gets an
            // empty map, so every field starts blank.
            existing = (Map) MobileCustomer.texts(DuoDb.connection(app)).getOrDefault(productId, new java.util.HashMap<>());
        } catch (SQLException ex) {
            DuoUi.error(parent, ex.getMessage());
            return;
        }
        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        Map<String, JTextField> nameFields = new java.util.HashMap<>();
        Map<String, JTextArea> descFields = new java.util.HashMap<>();
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 0, 4, 8);
        g.anchor = GridBagConstraints.NORTHWEST;
        int row = 0;
        for (String[] lang : LANGS) {
            // A missing language falls back to two empty strings; values[0] feeds the name and
            // values[1] the description.
            String[] values = existing.getOrDefault(lang[0], new String[]{"", ""});
            JTextField name = new JTextField(values[0], 24);
            JTextArea desc = new JTextArea(values[1], 2, 24);
            desc.setLineWrap(true);
            desc.setWrapStyleWord(true);
            nameFields.put(lang[0], name);
            descFields.put(lang[0], desc);
            // One grid row per language with a fixed label column and a stretching cell column;
            // gridx, weightx and fill are reset each time because the single constraints object is
            // reused for both adds.
            g.gridy = row++;
            g.gridx = 0; g.weightx = 0; g.fill = GridBagConstraints.NONE;
            form.add(new JLabel(lang[1]), g);
            g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
            JPanel cell = new JPanel(new BorderLayout(0, 3));
            cell.setOpaque(false);
            cell.add(name, BorderLayout.NORTH);
            cell.add(new JScrollPane(desc), BorderLayout.CENTER);
            form.add(cell, g);
        }
        JLabel help = new JLabel("<html>" + DuoUi.t("ui.custqr.langshelp") + "</html>");
        help.setForeground(DuoTheme.MUTED);
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setOpaque(false);
        content.add(help, BorderLayout.NORTH);
        content.add(form, BorderLayout.CENTER);
        DuoUi.Dialog dlgRef = new DuoUi.Dialog(parent, DuoUi.t("ui.custqr.langs") + " · " + productName, content, 560);
        dlgRef.addCancel(DuoUi.t("ui.cancel"));
        dlgRef.addMain(DuoUi.t("ui.save"), () -> {
            try {
                // Saves all five languages, blank ones included, one call each; a failure midway
                // leaves earlier languages saved, shows the error and returns false.
                for (String[] lang : LANGS) {
                    MobileCustomer.saveText(DuoDb.connection(app), productId, lang[0],
                            nameFields.get(lang[0]).getText(), descFields.get(lang[0]).getText());
                }
                MobileOrders.catalogChanged();
                return true;
            } catch (SQLException ex) {
                DuoUi.error(dlgRef, ex.getMessage());
                return false;
            }
        });
        dlgRef.open();
    }
}
