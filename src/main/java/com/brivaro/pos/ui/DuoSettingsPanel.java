package com.brivaro.pos.ui;

import com.formdev.flatlaf.ui.FlatLineBorder;
import com.brivaro.basic.BasicException;
import com.brivaro.pos.config.JPanelConfigLocale;
import com.brivaro.pos.config.JPanelConfigSystem;
import com.brivaro.pos.config.JPanelConfiguration;
import com.brivaro.pos.config.MenuAccess;
import com.brivaro.pos.dashboard.DashboardPanel;
import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.online.Delivery;
import com.brivaro.pos.online.OrderFlow;
import com.brivaro.pos.online.Parcel;
import com.brivaro.pos.sales.DuoPayPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Admin Settings page: each group is a {@link DuoUi.Card} with an icon, title, help line
 * and its settings as labelled form rows; the legacy configuration panels are embedded
 * as cards of their own.
 */
@Slf4j
public class DuoSettingsPanel extends JPanel implements JPanelView, DuoPage {

    /** Language + country pairs; index 0 means "match the computer". */
    private static final String[][] LANGUAGES = {
        {"", "", null},                // sentinel: follow the operating system
        {"ko", "KR", "한국어"},
        {"en", "US", "English"},
        {"es", "ES", "Español (España)"},
        {"es", "419", "Español (Latinoamérica)"},
        {"zh", "CN", "中文"},
        {"pt", "BR", "Português (Brasil)"},
        {"pt", "PT", "Português (Portugal)"},
        {"hi", "IN", "हिन्दी (Hindi)"},
        {"gu", "IN", "ગુજરાતી (Gujarati)"},
    };
    /** Payment method values for the default-payment selector (stable across language). */
    private static final String[] PAY_METHODS =
            {"cash", "easypay", "bank", "ccard"};
    /**
     * Parallel to PAY_METHODS: the label at index i is the combo item for method i. Both arrays
     * must keep the same order and length.
     */
    private static final String[] PAY_KEYS =
            {"ui.pay.cash", "ui.pay.easypay", "ui.pay.bank", "ui.pay.card"};

    private final AppView app;

    // ---- store identity ----
    private final JComboBox<String> language = new JComboBox<>();
    private final JTextField shopName = new JTextField();
    private final JTextField phone = new JTextField();
    private final JTextField email = new JTextField();
    private final JComboBox<String> currency = new JComboBox<>();
    private final JTextArea address = new JTextArea(3, 20);

    // ---- POS behaviour ----
    private final DuoUi.ToggleTile print = new DuoUi.ToggleTile(
            DuoUi.t("ui.set.print"), DuoUi.t("ui.set.printhelp"), true);
    private final DuoUi.ToggleTile showZero = new DuoUi.ToggleTile(
            DuoUi.t("ui.set.showzero"), DuoUi.t("ui.set.showzerohelp"), true);
    private final DuoUi.ToggleTile autofill = new DuoUi.ToggleTile(
            DuoUi.t("ui.set.autofill"), DuoUi.t("ui.set.autofillhelp"), false);
    private final DuoUi.ToggleTile memo = new DuoUi.ToggleTile(
            DuoUi.t("ui.set.memo"), DuoUi.t("ui.set.memohelp"), false);
    /** Whether the dashboard includes website orders; editable only when orders are enabled. */
    private final DuoUi.ToggleTile dashWeb = new DuoUi.ToggleTile(
            DuoUi.t("ui.set.dashweb"), DuoUi.t("ui.set.dashwebhelp"), false);
    private final JComboBox<String> payDefault = new JComboBox<>();
    private final JComboBox<String[]> tax = new JComboBox<>(); // [id, name]
    private final JTextField lowStock = new JTextField();

    // ---- points / about links / delivery (shop-local) ----
    private final DuoUi.ToggleTile pointsEarn = new DuoUi.ToggleTile(
            DuoUi.t("ui.set.pointsearn"), DuoUi.t("ui.set.pointsearnhelp"), false);
    private final JTextField pointsRate = new JTextField();
    private final JTextField pointsValue = new JTextField();
    private final JTextField aboutPhone = new JTextField();
    private final JTextField aboutSite = new JTextField();
    private final DuoUi.ToggleTile pointsPay = new DuoUi.ToggleTile(
            DuoUi.t("ui.set.pointspay"), DuoUi.t("ui.set.pointspayhelp"), true);

    private final DuoUi.ToggleTile deliveryOn = new DuoUi.ToggleTile(
            DuoUi.t("ui.dlv.seton"), DuoUi.t("ui.dlv.setonhelp"), false);
    private final Map<String, DuoUi.ToggleTile> deliveryApps = new LinkedHashMap<>();
    private final JTextField deliveryFrom = new JTextField();
    private final JTextField deliveryBaseKm = new JTextField();
    private final JComboBox<String> deliveryTravel = new JComboBox<>();
    private final JTextField deliveryBaseFee = new JTextField();
    private final JTextField deliveryPerKm = new JTextField();
    private final JTextField deliveryCustomName = new JTextField();
    private final JTextField deliveryCustomLink = new JTextField();
    /** Carrier key -> tracking-URL template, for the carriers other than "own". */
    private final Map<String, JTextField> parcelLinks = new LinkedHashMap<>();
    /** Whether the distance fare table is used. */
    private final DuoUi.ToggleTile deliveryTableOn = new DuoUi.ToggleTile(
            DuoUi.t("ui.dlv.tableon"), DuoUi.t("ui.dlv.tableonhelp"), false);
    private final JPanel deliveryTableRows = new JPanel();
    private final List<JTextField[]> deliveryBands = new ArrayList<>();
    /** The fare-table block (rows + add button), shown only while deliveryTableOn is on. */
    private JComponent deliveryTableBox;
    /** flow.msg.* key -> message text field. */
    private final Map<String, JTextField> flowMessages = new LinkedHashMap<>();

    /** Which payment buttons to show in the sales pad; {@link DuoPayPanel#OPTIONAL}. */
    private final Map<String, DuoUi.ToggleTile> payButtons = new LinkedHashMap<>();
    private final Map<String, DuoUi.ToggleTile> featureTiles = new LinkedHashMap<>();

    /** Place kinds the sales / manage screens surface, with their setting keys. */
    private final Map<String, DuoUi.ToggleTile> placeKinds = new LinkedHashMap<>();
    private static final String[][] PLACE_KINDS = {
        {"table", "restaurant.show.table", "ui.kind.table"},
        {"room", "restaurant.show.room", "ui.kind.room"},
        {"delivery", "restaurant.show.delivery", "ui.kind.delivery"},
    };

    // ---- legacy screens embedded as sections ----
    private final JPanelConfiguration all;
    /** Section key -> [title, built panel] (removed when its card takes it). */
    private final Map<String, Object[]> sections;

    /** The locale/admin values shown when fields last loaded - used to spot user changes. */
    private final Map<String, String> shownLocal = new LinkedHashMap<>();

    public DuoSettingsPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        all = new JPanelConfiguration(app);
        all.setEmbedded();
        sections = all.takeSections();

        for (String[] l : LANGUAGES) {
            // Items are added in LANGUAGES order, so combo index i is LANGUAGES[i]. The sentinel
            // row shows a translated "system language" label.
            language.addItem(l[2] == null ? DuoUi.t("ui.set.systemlang") : l[2]);
        }
        language.setPreferredSize(new Dimension(190, 38));
        // Currency: default first, then every known format; the renderer shows a sample
        // of each format next to its name.
        currency.addItem(DuoUi.t("ui.set.currencydefault"));
        // Item 0 is the default label; formats follow from index 1.
        for (String[] c : JPanelConfigLocale.CURRENCY_FORMATS) {
            currency.addItem(c[0]);
        }
        currency.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean selected, boolean focus) {
                String text = String.valueOf(value);
                for (String[] c : JPanelConfigLocale.CURRENCY_FORMATS) {
                    if (c[0].equals(value)) {
                        // Only real format items are replaced with a sample; the default label at
                        // index 0 is shown as it is.
                        text = sample(c[0]) + "   —   " + AppLocal.getIntString(c[1]);
                    }
                }
                return super.getListCellRendererComponent(list, text, index, selected, focus);
            }
        });
        currency.setPreferredSize(new Dimension(200, 42));
        for (String k : PAY_KEYS) {
            payDefault.addItem(DuoUi.t(k));
        }
        tax.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean selected, boolean focus) {
                // Items are [id, name] pairs; only the name is displayed.
                return super.getListCellRendererComponent(list,
                        value == null ? "" : ((String[]) value)[1], index, selected, focus);
            }
        });
        address.setLineWrap(true);
        address.setWrapStyleWord(true);
        address.setFont(DuoTheme.font(Font.PLAIN, 14));
        // Points rate is a percentage placed below its toggle.
        pointsRate.setPreferredSize(new Dimension(120, 36));
        pointsRate.setMaximumSize(new Dimension(160, 36));
        pointsRate.putClientProperty("JTextField.placeholderText", "1");
        // The % sits INSIDE the field, so it stays visible right where the number is
        // typed and cannot collide with anything to its right.
        pointsRate.putClientProperty("JTextField.trailingComponent", new JLabel("%  "));
        pointsEarn.addBelow(pointsRate);
        // The redemption worth is the money one point is worth ("1 P = $ x").
        pointsValue.setPreferredSize(new Dimension(120, 36));
        pointsValue.setMaximumSize(new Dimension(160, 36));
        pointsValue.putClientProperty("JTextField.placeholderText", "1");
        pointsValue.putClientProperty("JTextField.leadingComponent", new JLabel("  1 P = $ "));
        pointsPay.addBelow(pointsValue);
        // The rate only matters while earning is on - grey it out otherwise so the
        // relationship between the two switches is visible at a glance.
        pointsEarn.toggle.onChange(() -> pointsRate.setEnabled(pointsEarn.toggle.isOn()));

        List<JComponent> cards = new ArrayList<>();
        // The store card also takes the legacy "general" section. Without the card it is removed
        // here, so the catch-all loop does not show it on its own.
        if (shows("shop")) {
            cards.add(keep("shop", shopCard()));
        } else {
            // No store card -> the legacy general panel is unreachable; drop it.
            sections.remove("general");
        }
        addSection(cards, "company", "Building2", DuoUi.t("ui.set.companyhelp"));
        addSection(cards, "locale", "Globe", null);
        if (shows("pos")) {
            cards.add(keep("pos", posCard()));
        }
        addSection(cards, "ticket", "Receipt", null);
        addSection(cards, "peripheral", "Printer", null);
        addSection(cards, "system", "Settings2", null);
        if (isSuper()) {
            cards.add(keep("features", featuresCard()));
        }
        if (shows("people")) {
            // Both parts are null for users who are not role "0" or "3" or who lack the screen
            // permission. addParts then drops the whole card.
            addParts(cards, "people", DuoUi.t("ui.set.people"), DuoUi.t("ui.set.peoplehelp"), "Users",
                    isAdmin() && may("com.brivaro.pos.admin.PeoplePanel") ? DuoSettingsLists.users(app) : null,
                    isAdmin() && may("com.brivaro.pos.admin.RolesPanel") ? DuoSettingsLists.roles(app) : null);
        }
        if (shows("tables")) {
            // The place-kind tiles are never null, so this card appears whenever "tables" is
            // shown.
            addParts(cards, "tables", DuoUi.t("ui.set.tables"), DuoUi.t("ui.set.tableshelp"), "LayoutGrid",
                    placeKindTiles(),
                    may("com.brivaro.pos.mant.JPanelFloors") ? DuoSettingsLists.floors(app) : null,
                    may("com.brivaro.pos.mant.JPanelPlaces")
                            ? openRow("com.brivaro.pos.ui.DuoTablesPanel", "LayoutGrid",
                                    DuoUi.t("ui.set.tablelist"), DuoUi.t("ui.set.tablelisthelp")) : null);
        }
        if (shows("taxes")) {
            addParts(cards, "taxes", DuoUi.t("ui.set.taxes"), DuoUi.t("ui.set.taxeshelp"), "Percent",
                    may("com.brivaro.pos.inventory.TaxPanel") ? DuoSettingsLists.taxes(app) : null,
                    may("com.brivaro.pos.inventory.TaxCategoriesPanel") ? DuoSettingsLists.taxCategories(app) : null,
                    may("com.brivaro.pos.inventory.TaxCustCategoriesPanel") ? DuoSettingsLists.taxCustCategories(app) : null);
        }
        if (shows("locations")) {
            addParts(cards, "locations", DuoUi.t("ui.set.locations"), DuoUi.t("ui.set.locationshelp"), "MapPin",
                    may("com.brivaro.pos.inventory.LocationsPanel")
                            ? openRow("com.brivaro.pos.ui.DuoLocationsPanel", "MapPin",
                                    DuoUi.t("ui.set.locationlist"), DuoUi.t("ui.set.locationlisthelp")) : null);
        }
        addSection(cards, "menus", "ListChecks", null);
        addSection(cards, "payment", "CreditCard", null);
        if (shows("paybuttons")) {
            cards.add(keep("paybuttons", payButtonsCard()));
        }
        // The data-delete card is built only when DuoDataDelete allows it for this user.
        if (DuoDataDelete.allowed(app)) {
            cards.add(keep("datadelete", dataDeleteCard()));
        }
        // Points card, only when the points feature is on.
        if (shows("points") && DuoFeatures.on("points")) {
            cards.add(keep("points", pointsCard()));
        }
        if (shows("pos")) {
            cards.add(keep("delivery", deliveryCard()));
        }
        if (shows("pos") && DuoFeatures.on("orders")) {
            cards.add(keep("flow", flowCard()));
        }
        addSection(cards, "mobile", "MonitorSmartphone", null);
        addSection(cards, "backup", "Archive", null);
        addSection(cards, "links", "Link", null);

        // ---- Anything the legacy page had that we did not catalogue ----
        for (String key : new ArrayList<>(sections.keySet())) {
            // addSection removes entries from sections, so the loop walks a copy of the keys.
            // "database" is skipped so it can be placed last.
            if (!"database".equals(key)) {
                addSection(cards, key, "Settings2", null);
            }
        }
        // The database section goes last.
        addSection(cards, "database", "Database", null);
        // Cards are stacked in the order they were added here.
        cards.add(bottomSave());
        // Cards stack full content width inside the centred column.
        JPanel column = DuoUi.stack(18, cards.toArray(new JComponent[0]));
        add(DuoUi.page(DuoUi.centered(column, 820)), BorderLayout.CENTER);
    }

    /** A number sample in a format pattern; falls back to the pattern when Java rejects it. */
    private static String sample(String pattern) {
        try {
            // Formats 1234.5 with the pattern in the default locale. For example, "#,##0.00" gives
            // "1,234.50" in an English locale.
            return new DecimalFormat(pattern).format(1234.5);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    private JComponent shopCard() {
        // Three rows so a postal address reads as one block.
        address.setRows(3);
        JScrollPane addressScroll = new JScrollPane(address,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        addressScroll.setPreferredSize(new Dimension(300, 70));
        addressScroll.setMinimumSize(new Dimension(100, 70));
        JPanel body = DuoUi.form(
                DuoUi.label(DuoUi.t("ui.set.shopname"), "Store"), shopName,
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.phone"), "Phone"), phone),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.email"), "Mail"), email)),
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.set.currency"), "DollarSign"), currency),
                        new JLabel()),
                DuoUi.label(DuoUi.t("ui.set.address"), "MapPin"), addressScroll);

        // The legacy "General" panel is folded into the same card, beneath the fields above.
        Object[] g = sections.remove("general");
        // With no legacy general panel an empty placeholder is used, so the layout below is
        // unchanged.
        JComponent general = g == null ? new JPanel() : restyle((JComponent) g[1], 730);

        // A hairline divides the two parts.
        JPanel generalBox = new JPanel(new BorderLayout());
        generalBox.setOpaque(false);
        generalBox.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0xF1F5F9)),
                BorderFactory.createEmptyBorder(16, 0, 0, 0)));
        generalBox.add(general, BorderLayout.CENTER);

        JPanel both = new JPanel(new BorderLayout(0, 18));
        both.setOpaque(false);
        both.add(body, BorderLayout.NORTH);
        both.add(generalBox, BorderLayout.CENTER);

        return card(DuoUi.t("ui.set.shop"), DuoUi.t("ui.set.shophelp"), "Store", both);
    }

    /**
     * Restyle a legacy panel to the Duotone look and cap its width so it cannot run
     * across the whole page. The legacy screen is reused as-is; only its dress changes.
     */
    private static JComponent restyle(JComponent c, int max) {
        DuoSections.switches(c);
        DuoSections.icons(c);
        return DuoSections.fit(c, max);
    }

    /**
     * A legacy panel that keeps its form intact as a page section (titled, bordered), and is
     * dropped when it is missing or its card is not shown to this user.
     */
    private void addSection(List<JComponent> cards, String key, String icon, String help) {
        // The section is removed from the map even when it is hidden. The catch-all loop in the
        // constructor then cannot add it back.
        Object[] section = sections.remove(key);
        if (section != null && shows(key)) {
            JComponent content = (JComponent) section[1];
            // The menus panel gets a fixed 520 px height and only its icons restyled. Every other
            // section is restyled and capped at 730 px, or 940 px for peripheral.
            if ("menus".equals(key)) {
                content.setPreferredSize(new Dimension(700, 520));
                content.setMinimumSize(new Dimension(300, 520));
                DuoSections.icons(content);
            } else {
                // Both legacy panels reflow themselves into two columns in place.
                if (content instanceof JPanelConfigLocale) {
                    ((JPanelConfigLocale) content).twoColumns();
                }
                if (content instanceof JPanelConfigSystem) {
                    ((JPanelConfigSystem) content).twoColumns();
                }
                // The peripheral card gets a wider reading column.
                content = restyle(content, "peripheral".equals(key) ? 940 : 730);
            }
            // The card is registered under its section key so openCard can scroll to it.
            cards.add(keep(key, card((String) section[0], help, icon, content)));
        }
    }

    private JComponent posCard() {
        // Two-column toggle grid.
        JPanel tiles = new JPanel(new GridLayout(0, 2, 14, 14));
        tiles.setOpaque(false);
        tiles.add(print);
        tiles.add(showZero);
        tiles.add(autofill);
        tiles.add(memo);
        // The web-orders toggle exists only when the orders feature is on.
        if (DuoFeatures.on("orders")) {
            tiles.add(dashWeb);
        }
        JPanel body = DuoUi.form(null, tiles, null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.set.paydefault"), "CreditCard"), payDefault),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.set.tax"), "Percent"), tax)),
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.set.lowstock"), "Package"), lowStock),
                        new JLabel()),
                // Contact phone and site shown in the About panel.
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.set.aboutphone"), "Phone"), aboutPhone),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.set.aboutsite"), "Globe"), aboutSite)));
        return card(DuoUi.t("ui.set.pos"), DuoUi.t("ui.set.poshelp"), "Settings", body);
    }

    private boolean isAdmin() {
        String role = app.getAppUserView().getUser().getRole();
        // Roles "0" and "3" count as admin here. Only "0" counts for isSuper.
        return "0".equals(role) || "3".equals(role);
    }

    /** Whether the user has the top role ("0"), which may edit the features card. */
    private boolean isSuper() {
        return "0".equals(app.getAppUserView().getUser().getRole());
    }

    /** The features card: every feature listed with its own toggle.
     *  @see DuoFeatures */
    private JComponent featuresCard() {
        JPanel tiles = new JPanel(new GridLayout(0, 2, 14, 14));
        tiles.setOpaque(false);
        for (String[] f : DuoFeatures.LIST) {
            DuoUi.ToggleTile tile = new DuoUi.ToggleTile(
                    DuoUi.t(f[1]), DuoUi.t(f[2]), true);
            featureTiles.put(f[0], tile);
            tiles.add(tile);
        }
        JLabel note = new JLabel("<html><div style='width:600pt'>"
                + DuoUi.t("ui.feat.note") + "</div></html>",
                DuoIcons.get("Info", 16, DuoTheme.PRIMARY), SwingConstants.LEFT);
        note.setIconTextGap(8);
        note.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        note.setForeground(DuoTheme.MUTED);
        JPanel body = new JPanel(new BorderLayout(0, 14));
        body.setOpaque(false);
        body.add(tiles, BorderLayout.CENTER);
        body.add(note, BorderLayout.SOUTH);
        return card(DuoUi.t("ui.feat.card"), DuoUi.t("ui.feat.cardhelp"), "Layers", body);
    }

    /** Where each card landed in the page, so a "where do I set X" link can scroll to it. */
    private final Map<String, JComponent> cardOf = new LinkedHashMap<>();
    /** The card a link asked for, served the next time the page is shown. */
    private static String pendingCard;
    /** The page currently on screen. */
    private static DuoSettingsPanel shownPage;
    /** Whether the last save flipped the delivery switch. */
    private boolean deliveryMenuChanged;

    /** Remember where a card landed, then pass it straight back. */
    private JComponent keep(String key, JComponent card) {
        cardOf.put(key, card);
        return card;
    }

    /** Open Settings scrolled to one card - the "where do I set this" link's target. */
    public static void openCard(AppView app, String key) {
        // The key is kept in a static field so the page can pick it up even when it is shown for
        // the first time. In that case activate() performs the scroll.
        pendingCard = key;
        app.getAppUserView().showTask("com.brivaro.pos.ui.DuoSettingsPanel");
        // On an already visible page activate() may not run, so the scroll is queued here.
        // scrollToPending clears the key, so a second queued call does nothing.
        if (shownPage != null && shownPage.isShowing()) {
            // Already on screen: scroll once the task switch has settled.
            SwingUtilities.invokeLater(shownPage::scrollToPending);
        }
    }

    /** Move the viewport so the target card sits near the top. */
    private void scrollToPending() {
        // The key is consumed before lookup. An unknown key or a missing viewport then does not
        // scroll on a later visit.
        String key = pendingCard;
        pendingCard = null;
        JComponent card = key == null ? null : cardOf.get(key);
        JViewport viewport = card == null ? null
                : (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, card);
        if (viewport != null && viewport.getView() != null) {
            Point at = SwingUtilities.convertPoint(card, 0, 0, viewport.getView());
            // Clamp: a target near the bottom must not ask for a gap past the content.
            int most = Math.max(0, viewport.getView().getHeight() - viewport.getExtentSize().height);
            // The view is clamped so the card sits 16 px below the top without scrolling past the
            // content. With a 3000 px view and 800 px extent the limit is 2200. A card at y 2900
            // stops at 2200; one at y 10 goes to 0.
            viewport.setViewPosition(new Point(0, Math.max(0, Math.min(at.y - 16, most))));
        }
    }

    /** Whether this card is shown to the user reading it. */
    private boolean shows(String key) {
        // Cards listed in MenuAccess.SETTINGS_CARDS follow the user's mayCard grant. Unlisted keys
        // are always shown.
        for (String[] card : MenuAccess.SETTINGS_CARDS) {
            if (card[0].equals(key)) {
                return app.getAppUserView().getUser().mayCard(key);
            }
        }
        return true; // an unlisted card is not ours to hide
    }

    /** Whether the user's role may open this legacy screen. */
    private boolean may(String screen) {
        return app.getAppUserView().getUser().hasPermission(screen);
    }

    /**
     * One settings card whose body is several grouped parts, stacked in a single column
     * with a hairline between parts so each group reads as a block on its own. Parts that
     * are null are skipped; a card with no parts is not added.
     */
    private void addParts(List<JComponent> cards, String key, String cardTitle, String cardHelp,
            String cardIcon, JComponent... parts) {
        JPanel column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        for (JComponent part : parts) {
            // Null parts mark groups this user may not see and are skipped.
            if (part == null) {
                continue;
            }
            // A divider goes only between parts, never before the first.
            if (column.getComponentCount() > 0) {
                JPanel line = new JPanel();
                line.setOpaque(false);
                line.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(16, 0, 16, 0),
                        BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0xEEF2F7))));
                // Height 33 = 16 px gap above + 1 px line + 16 px gap below.
                line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 33));
                line.setAlignmentX(LEFT_ALIGNMENT);
                column.add(line);
            }
            part.setAlignmentX(LEFT_ALIGNMENT);
            column.add(part);
        }
        // A card whose parts were all null is not added at all.
        if (column.getComponentCount() > 0) {
            cards.add(keep(key, card(cardTitle, cardHelp, cardIcon, column)));
        }
    }

    /** A whole group that is simply another screen, reached with one "open" button. */
    private JComponent openRow(String screen, String iconName, String titleText, String helpText) {
        JPanel row = new JPanel(new BorderLayout(14, 0));
        row.setOpaque(false);
        row.setBorder(new FlatLineBorder(
                new Insets(12, 16, 12, 14), new Color(0xE2E8F0), 1, 12));
        JLabel icon = new JLabel(DuoIcons.get(iconName, 20, DuoTheme.PRIMARY));
        JLabel title = new JLabel(titleText);
        title.setFont(DuoTheme.font(Font.BOLD, 14));
        title.setForeground(DuoTheme.TEXT);
        JLabel help = new JLabel(helpText);
        help.setFont(DuoTheme.font(Font.PLAIN, 12f));
        help.setForeground(DuoTheme.MUTED);
        JPanel texts = new JPanel(new GridLayout(2, 1, 0, 2));
        texts.setOpaque(false);
        texts.add(title);
        texts.add(help);
        JButton open = DuoUi.secondary(DuoUi.t("ui.set.open"), "ChevronRight");
        open.addActionListener(e -> app.getAppUserView().showTask(screen));
        JPanel right = new JPanel(new GridBagLayout());
        right.setOpaque(false);
        right.add(open);
        row.add(icon, BorderLayout.WEST);
        row.add(texts, BorderLayout.CENTER);
        row.add(right, BorderLayout.EAST);
        return row;
    }

    /** Which place kinds the sales grid and the manage screens surface. */
    private JComponent placeKindTiles() {
        JPanel tiles = new JPanel(new GridLayout(0, 3, 14, 14));
        tiles.setOpaque(false);
        for (String[] k : PLACE_KINDS) {
            // Each place kind starts on and is reused if the tiles are built again. load() then
            // applies the stored flags, which also default to on.
            tiles.add(placeKinds.computeIfAbsent(k[0], x -> new DuoUi.ToggleTile(
                    DuoUi.t("ui.set.show." + x), DuoUi.t("ui.set.show." + x + "help"), true)));
        }
        JPanel part = new JPanel(new BorderLayout(0, 10));
        part.setOpaque(false);
        JLabel head = new JLabel("<html><b>" + DuoUi.t("ui.set.placekinds")
                + "</b><br><span style='color:#64748B'>" + DuoUi.t("ui.set.placekindshelp") + "</span></html>");
        part.add(head, BorderLayout.NORTH);
        part.add(tiles, BorderLayout.CENTER);
        return part;
    }

    /** Which of the optional payment buttons show in the sales pad. */
    private JComponent payButtonsCard() {
        JPanel tiles = new JPanel(new GridLayout(0, 2, 14, 14));
        tiles.setOpaque(false);
        for (String m : DuoPayPanel.OPTIONAL) {
            // Optional pay buttons start on; load() sets them from DuoPayPanel.shows.
            DuoUi.ToggleTile tile = payButtons.computeIfAbsent(m, k -> new DuoUi.ToggleTile(
                    DuoUi.t("ui.set.paybtn." + k), DuoUi.t("ui.set.paybtn." + k + "help"), true));
            tiles.add(tile);
        }
        return card(DuoUi.t("ui.set.paybuttons"), DuoUi.t("ui.set.paybuttonshelp"), "CreditCard", tiles);
    }

    /** Wipe-data card: whole database, or a date range - see {@link DuoDataDelete}. */
    private JComponent dataDeleteCard() {
        JButton all = DuoUi.red(DuoUi.t("ui.del.alllabel"), "Trash2");
        all.addActionListener(e -> DuoDataDelete.deleteAll(this, app));

        // The period defaults to the first of the current month through today, in ISO yyyy-mm-dd
        // form.
        JTextField from = new JTextField(LocalDate.now().withDayOfMonth(1).toString());
        JTextField to = new JTextField(LocalDate.now().toString());
        // Make the date fields click-to-choose instead of free-text entry.
        DuoUi.datePicker(from);
        DuoUi.datePicker(to);
        JButton period = DuoUi.red(DuoUi.t("ui.del.periodlabel"), "Trash2");
        // The dates are read as text when the button is clicked, not when the card is built.
        period.addActionListener(e -> DuoDataDelete.deletePeriod(this, app, from.getText(), to.getText()));

        // Each button on its own left-aligned row.
        JPanel allRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        allRow.setOpaque(false);
        allRow.add(all);
        JPanel periodRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        periodRow.setOpaque(false);
        periodRow.add(period);

        JLabel warn = new JLabel("<html><div style='width:560pt;color:#B91C1C'>" + DuoUi.t("ui.del.warn") + "</div></html>",
                DuoIcons.get("TriangleAlert", 18, DuoTheme.DANGER), SwingConstants.LEFT);
        warn.setIconTextGap(10);

        JPanel body = DuoUi.form(null,
                warn,
                DuoUi.label(DuoUi.t("ui.del.allhead"), "Trash2"), allRow,
                DuoUi.label(DuoUi.t("ui.del.periodhead"), "Calendar"),
                DuoUi.pair(DuoUi.form(DuoUi.t("ui.del.from"), from), DuoUi.form(DuoUi.t("ui.del.to"), to)),
                null,
                periodRow);
        return card(DuoUi.t("ui.del.card"), DuoUi.t("ui.del.cardhelp"), "Trash2", body);
    }

    /** The points settings. The two toggles are two decisions: earn points, and let a
     *  customer pay part of a bill with their balance. */
    private JComponent pointsCard() {
        JPanel tiles = new JPanel(new GridLayout(0, 2, 14, 14));
        tiles.setOpaque(false);
        tiles.add(pointsEarn);
        tiles.add(pointsPay);
        return card(DuoUi.t("ui.set.points"), DuoUi.t("ui.set.pointshelp"), "Coins", tiles);
    }

    /** One tracking-link field per parcel carrier other than "own".
     *  @see Parcel */
    private JComponent parcelLinksBox() {
        List<Object> parts = new ArrayList<>();
        JLabel head = DuoUi.label(DuoUi.t("ui.parcel.linkstitle"), "Package");
        parts.add(null);
        parts.add(head);
        for (String c : Parcel.CARRIERS) {
            if ("own".equals(c)) {
                continue;
            }
            // One field per carrier is reused across rebuilds. The placeholder shows the carrier's
            // Parcel.HOME entry.
            JTextField field = parcelLinks.computeIfAbsent(c, k -> new JTextField());
            field.putClientProperty("JTextField.placeholderText",
                    Parcel.HOME.get(c));
            parts.add(Parcel.name(c));
            parts.add(field);
        }
        JLabel help = new JLabel("<html><div style='width:640pt'>"
                + DuoUi.t("ui.parcel.linkshelp") + "</div></html>");
        help.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        help.setForeground(DuoTheme.MUTED);
        parts.add(null);
        parts.add(help);
        return DuoUi.form(parts.toArray());
    }

    /** The delivery settings: the on/off switch, which delivery apps are offered, where
     *  deliveries start from, the fee rules and the optional distance fare table.
     *  @see Delivery */
    private JComponent deliveryCard() {
        JPanel apps = new JPanel(new GridLayout(0, 2, 14, 14));
        apps.setOpaque(false);
        for (String a : Delivery.APPS) {
            // Tiles are reused if already created. Uber starts on and every other app off,
            // matching the defaults load() applies.
            DuoUi.ToggleTile tile = deliveryApps.computeIfAbsent(a, k -> new DuoUi.ToggleTile(
                    DuoUi.t("ui.dlv.app." + k), DuoUi.t("ui.dlv.app." + k + "help"), "uber".equals(k)));
            apps.add(tile);
        }
        deliveryCustomName.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.dlv.customnamehint"));
        deliveryCustomLink.putClientProperty("JTextField.placeholderText",
                "https://...{from}...{to}");
        deliveryFrom.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.dlv.fromhint"));
        for (JTextField f : new JTextField[]{deliveryBaseKm, deliveryBaseFee, deliveryPerKm}) {
            f.putClientProperty("JTextField.placeholderText", "0");
        }
        deliveryBaseKm.putClientProperty("JTextField.trailingComponent", new JLabel("km  "));
        // deliveryCard can run more than once against the same combo box, so the travel choices
        // are added only when it is still empty.
        if (deliveryTravel.getItemCount() == 0) { // fill the travel choices only once
            for (String way : Delivery.TRAVELS) {
                deliveryTravel.addItem(DuoUi.t("ui.dlv.travel." + way));
            }
        }
        DuoBalloon.install(deliveryTravel, DuoUi.t("ui.dlv.travelhelp"));
        deliveryBaseFee.putClientProperty("JTextField.leadingComponent", new JLabel("  $ "));
        deliveryPerKm.putClientProperty("JTextField.leadingComponent", new JLabel("  $ "));
        JLabel feeHelp = new JLabel("<html><div style='width:640pt'>"
                + DuoUi.t("ui.dlv.feehelp") + "</div></html>");
        feeHelp.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        feeHelp.setForeground(DuoTheme.MUTED);
        JLabel mapHelp = new JLabel("<html><div style='width:640pt'>"
                + DuoUi.t("ui.dlv.maphelp") + "</div></html>");
        mapHelp.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        mapHelp.setForeground(DuoTheme.MUTED);
        // Each toggle takes half a row, the other half left empty.
        JPanel onRow = new JPanel(new GridLayout(1, 2, 14, 0));
        onRow.setOpaque(false);
        onRow.add(deliveryOn);
        onRow.add(new JLabel());
        JPanel tableOnRow = new JPanel(new GridLayout(1, 2, 14, 0));
        tableOnRow.setOpaque(false);
        tableOnRow.add(deliveryTableOn);
        tableOnRow.add(new JLabel());
        // The table box must exist before the switch listener and the showDeliveryTable call below
        // use it. showDeliveryTable does nothing while it is null.
        deliveryTableBox = deliveryTable();
        deliveryTableOn.toggle.onChange(this::showDeliveryTable);
        JPanel body = DuoUi.form(null,
                onRow,
                DuoUi.label(DuoUi.t("ui.dlv.apps"), "Bike"), apps, null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.dlv.customname"), "ExternalLink"), deliveryCustomName),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.dlv.customlink"), "Link"), deliveryCustomLink)),
                DuoUi.label(DuoUi.t("ui.dlv.from"), "MapPin"), deliveryFrom,
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.dlv.basekm"), "Calculator"), deliveryBaseKm),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.dlv.basefee"), "Banknote"), deliveryBaseFee)),
                null,
                DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.dlv.perkm"), "Banknote"), deliveryPerKm),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.dlv.traveldefault"), "Bike"), deliveryTravel)),
                null,
                feeHelp,
                null, tableOnRow, null, deliveryTableBox, null, mapHelp,
                null, parcelLinksBox());
        showDeliveryTable(); // hidden until the table switch is on
        return card(DuoUi.t("ui.dlv.setcard"), DuoUi.t("ui.dlv.setcardhelp"), "Bike", body);
    }

    /** The distance fare table as an editable bordered table: a header line, one line per
     *  band (from km, to km, fee) and an add button.
     *  @see Delivery#parseTable */
    private JComponent deliveryTable() {
        deliveryTableRows.setOpaque(false);
        deliveryTableRows.setLayout(new BoxLayout(deliveryTableRows, BoxLayout.Y_AXIS));
        JLabel[] heads = {
            new JLabel(DuoUi.t("ui.dlv.bandfrom")),
            new JLabel(DuoUi.t("ui.dlv.bandto")),
            new JLabel(DuoUi.t("ui.dlv.bandfee"))};
        for (JLabel l : heads) {
            l.setFont(DuoTheme.font(Font.BOLD, 12.5f));
            l.setForeground(DuoTheme.MUTED);
        }
        JPanel head = bandLine(heads[0], heads[1], heads[2], new JLabel());
        JButton add = DuoUi.secondary(DuoUi.t("ui.dlv.bandadd"), "Plus");
        add.addActionListener(e -> {
            // A new band continues from the previous band's end, the way a tariff reads.
            String from = "0";
            if (!deliveryBands.isEmpty()) {
                Double lastTo = parse(deliveryBands.get(deliveryBands.size() - 1)[1].getText());
                // The new band starts 0.01 km past the previous band's end, rounded to two
                // decimals. For example, a previous end of 5 gives "5.01" and 3.5 gives "3.51". A
                // blank previous end counts as 0 and gives "0.01"; unparseable text leaves the
                // start blank.
                from = lastTo == null ? "" : plain(Math.round((lastTo + 0.01) * 100.0) / 100.0);
            }
            addBand(from, "", "");
            // Focus moves to the new band's "to" field, since its start is already filled in.
            deliveryBands.get(deliveryBands.size() - 1)[1].requestFocusInWindow();
        });
        JPanel addRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        addRow.setOpaque(false);
        addRow.add(add);
        JLabel help = new JLabel("<html><div style='width:600pt'>"
                + DuoUi.t("ui.dlv.tablehelp") + "</div></html>");
        help.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        help.setForeground(DuoTheme.MUTED);
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        // Rounded hairline frame so the band rows read as one table on the card.
        box.setBorder(BorderFactory.createCompoundBorder(
                new FlatLineBorder(new Insets(0, 0, 0, 0),
                        new Color(0xE2E8F0), 1, 12),
                BorderFactory.createEmptyBorder(12, 16, 14, 16)));
        // The gap is 2 px under the header and 10 px under the rows and the add row; nothing
        // follows the help text.
        for (JComponent part : new JComponent[]{head, deliveryTableRows, addRow, help}) {
            part.setAlignmentX(LEFT_ALIGNMENT);
            box.add(part);
            if (part != help) {
                box.add(Box.createVerticalStrut(part == head ? 2 : 10));
            }
        }
        return box;
    }

    /** One table line: three columns plus a fixed-width trailing cell (the remove button,
     *  or an empty label in the header) - so every cell starts at the same x on every line. */
    private static JPanel bandLine(JComponent from, JComponent to, JComponent fee, JComponent end) {
        JPanel cols = new JPanel(new GridLayout(1, 3, 12, 0));
        cols.setOpaque(false);
        cols.add(from);
        cols.add(to);
        cols.add(fee);
        JPanel endBox = new JPanel(new BorderLayout());
        endBox.setOpaque(false);
        // The trailing cell has a fixed 40 px width. The header line and every band line then put
        // their three columns at the same x positions.
        endBox.setPreferredSize(new Dimension(40, 36));
        endBox.add(end, BorderLayout.CENTER);
        JPanel line = new JPanel(new BorderLayout(10, 0));
        line.setOpaque(false);
        line.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
        line.add(cols, BorderLayout.CENTER);
        line.add(endBox, BorderLayout.EAST);
        // The maximum height is capped at the preferred height so the vertical BoxLayout does not
        // stretch lines to fill the box.
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, line.getPreferredSize().height));
        return line;
    }

    /** Append one band row panel and remember its three fields. */
    private void addBand(String from, String to, String fee) {
        JTextField f = new JTextField(from);
        JTextField tt = new JTextField(to);
        JTextField m = new JTextField(fee);
        f.putClientProperty("JTextField.trailingComponent", new JLabel("km  "));
        tt.putClientProperty("JTextField.trailingComponent", new JLabel("km  "));
        m.putClientProperty("JTextField.leadingComponent", new JLabel("  $ "));
        for (JTextField x : new JTextField[]{f, tt, m}) {
            x.putClientProperty("JTextField.placeholderText", "0");
        }
        JTextField[] band = {f, tt, m};
        JButton remove = DuoUi.iconButton("X", DuoUi.t("ui.dlv.bandremove"));
        JPanel line = bandLine(f, tt, m, remove);
        remove.addActionListener(e -> {
            // The band array is removed by identity. Two rows with equal text are still told
            // apart.
            deliveryBands.remove(band);
            deliveryTableRows.remove(line);
            deliveryTableRows.revalidate();
            deliveryTableRows.repaint();
        });
        line.setAlignmentX(LEFT_ALIGNMENT);
        // deliveryBands and the row panels in deliveryTableRows are added and removed together, so
        // the list holds exactly the rows on screen.
        deliveryBands.add(band);
        deliveryTableRows.add(line);
        deliveryTableRows.revalidate();
        deliveryTableRows.repaint();
    }

    /** Show the fare table only while its switch is on. */
    private void showDeliveryTable() {
        if (deliveryTableBox != null) {
            deliveryTableBox.setVisible(deliveryTableOn.toggle.isOn());
            deliveryTableBox.revalidate();
        }
    }

    private static String plain(double v) {
        // Writes a double without trailing zeros or exponent: 5.0 gives "5", 2.50 gives "2.5",
        // 1.0E7 gives "10000000".
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /** The fare table as entered, sorted by start distance, or null when a row is wrong
     *  (it is then named and focused). Blank rows are skipped. */
    private List<Delivery.Band> typedBands() {
        List<Delivery.Band> out = new ArrayList<>();
        for (JTextField[] b : deliveryBands) {
            // A fully blank row is skipped rather than parsed. Blank text parses as 0, so such a
            // row would otherwise fail on "to must be above 0".
            if (b[0].getText().trim().isEmpty() && b[1].getText().trim().isEmpty()
                    && b[2].getText().trim().isEmpty()) {
                continue;
            }
            Double from = parse(b[0].getText());
            Double to = parse(b[1].getText());
            Double fee = parse(b[2].getText());
            // The value is the index of the first bad field in the row: 0 = from, 1 = to, 2 = fee,
            // or -1 when the row is valid. From must be at least 0, to must be above 0 and not
            // below from, and the fee must be at least 0.
            int bad = from == null || from < 0 ? 0
                    : (to == null || to <= 0 || to < from) ? 1
                    : (fee == null || fee < 0) ? 2 : -1;
            if (bad >= 0) {
                DuoUi.error(this, DuoUi.t("ui.dlv.bandbad"));
                b[bad].requestFocusInWindow();
                return null;
            }
            out.add(new Delivery.Band(from, to, fee));
        }
        // Bands are returned in start-distance order whatever order the rows were typed in.
        out.sort((x, y) -> Double.compare(x.from, y.from));
        return out;
    }

    /** The order-flow messages: one editable line per message, with the shipped text as
     *  the placeholder.
     *  @see OrderFlow */
    private JComponent flowCard() {
        List<Object> parts = new ArrayList<>();
        for (String[] m : OrderFlow.MESSAGES) {
            // One field per message key, reused across rebuilds. The placeholder is the receipt
            // text the message would otherwise use.
            String key = OrderFlow.messageKey(m[0], m[1]);
            JTextField field = flowMessages.computeIfAbsent(key, k -> new JTextField());
            // The part after "flow.msg." names both the label key and the placeholder key.
            String name = key.replace("flow.msg.", "");
            field.putClientProperty("JTextField.placeholderText",
                    ReceiptText.forSettings(app.getProperties(), false)
                            .get("ui.flow.wa." + (name.equals("out") ? "out" : name)));
            parts.add(DuoUi.label(DuoUi.t("ui.flow.msg." + name), "MessageSquare"));
            parts.add(field);
        }
        JLabel help = new JLabel("<html><div style='width:640pt'>"
                + DuoUi.t("ui.flow.msghelp") + "</div></html>");
        help.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
        help.setForeground(DuoTheme.MUTED);
        parts.add(null);
        parts.add(help);
        return card(DuoUi.t("ui.flow.card"), DuoUi.t("ui.flow.cardhelp"), "MessageSquare",
                DuoUi.form(parts.toArray()));
    }

    private JComponent bottomSave() {
        JButton save = DuoUi.primary(DuoUi.t("ui.set.save"), "Save");
        save.addActionListener(e -> save());
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        p.setOpaque(false);
        p.add(save);
        return p;
    }

    /** A Duotone card: title row (icon + label) over its help line, then the body. */
    private static JComponent card(String title, String help, String icon, JComponent body) {
        DuoUi.Card card = new DuoUi.Card(new BorderLayout());
        JLabel l = new JLabel(title, DuoIcons.get(icon, 18, DuoTheme.PRIMARY), SwingConstants.LEFT);
        l.setIconTextGap(10);
        l.setFont(DuoTheme.font(Font.BOLD, 16));
        l.setForeground(DuoTheme.TEXT);
        JPanel head = new JPanel(new GridLayout(help == null ? 1 : 2, 1, 0, 2));
        head.setOpaque(false);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xF1F5F9)),
                BorderFactory.createEmptyBorder(18, 24, 16, 24)));
        head.add(l);
        if (help != null) {
            JLabel h = new JLabel(help);
            h.setFont(DuoTheme.font(Font.PLAIN, 12.5f));
            h.setForeground(DuoTheme.MUTED);
            h.setBorder(BorderFactory.createEmptyBorder(0, 28, 0, 0));
            head.add(h);
        }
        card.add(head, BorderLayout.NORTH);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.setBorder(BorderFactory.createEmptyBorder(18, 24, 22, 24));
        holder.add(body);
        card.add(holder, BorderLayout.CENTER);
        return card;
    }

    /** The config file, freshly read: current values and where to write back. */
    private AppConfig config() {
        // The file is read from disk on every call, so each caller sees what is currently saved.
        AppConfig c = new AppConfig(app.getProperties().getConfigFile());
        c.load();
        return c;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private void load() {
        all.loadAll();
        AppConfig c = config();

        // language: exact language + country first, else the first entry of that language
        String lang = nz(c.getProperty("user.language"));
        String country = nz(c.getProperty("user.country"));
        language.setSelectedIndex(0);
        // An exact language and country match selects that entry. Otherwise index 0 (follow the
        // system) stays selected.
        for (int i = 1; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i][0].equals(lang) && LANGUAGES[i][1].equals(country)) {
                language.setSelectedIndex(i);
            }
        }
        // With only the language matching, the first entry of that language wins. For example,
        // "es" with country "MX" selects Español (España), and "pt" with no country selects
        // Português (Brasil).
        if (language.getSelectedIndex() == 0 && !lang.isEmpty()) {
            for (int i = 1; i < LANGUAGES.length; i++) {
                if (LANGUAGES[i][0].equals(lang)) { language.setSelectedIndex(i); break; }
            }
        }
        // currency (an exact stored format, else default)
        String cur = nz(c.getProperty("format.currency"));
        currency.setSelectedIndex(0);
        // Only an exact stored format string selects an item; anything else shows the default.
        for (int i = 1; i < currency.getItemCount(); i++) {
            if (currency.getItemAt(i).equals(cur)) {
                currency.setSelectedIndex(i);
            }
        }
        shopName.setText(nz(c.getProperty("shop.name")));
        address.setText(nz(c.getProperty("shop.address")));
        phone.setText(nz(c.getProperty("shop.phone")));
        email.setText(nz(c.getProperty("shop.email")));
        memo.toggle.setOn("true".equals(c.getProperty("duo.cart.memo")));
        print.toggle.setOn(DuoSettings.flag(app, "pay.print", true));
        showZero.toggle.setOn(DuoSettings.flag(app, "catalog.showzero", true));
        autofill.toggle.setOn(DuoSettings.flag(app, "pay.autofill", false));
        String method = DuoSettings.get(app, "pay.default", "cash");
        // An unknown stored method gives index -1, clamped to 0 (cash). Combo index i always maps
        // to PAY_METHODS[i].
        payDefault.setSelectedIndex(Math.max(0, Arrays.asList(PAY_METHODS).indexOf(method)));
        lowStock.setText(DuoUi.number(DuoSettings.number(app, "stock.low", 5.0)));
        // tax categories from the table, then the saved default
        tax.removeAllItems();
        // Categories are reloaded on every load, in name order. If the query fails, the list stays
        // empty and product.tax saves as "".
        try {
            for (Object[] r : DuoDb.rows(app, 0, "SELECT ID, NAME FROM taxcategories ORDER BY NAME")) {
                tax.addItem(new String[]{DuoDb.s(r[0]), DuoDb.s(r[1])});
            }
        } catch (SQLException e) {
            log.warn("Tax categories not read: {}", e.getMessage());
        }
        // Swing selects the first item added to an empty combo box. A saved id that no longer
        // exists therefore leaves the first category by name selected.
        String taxId = DuoSettings.get(app, "product.tax", "");
        for (int i = 0; i < tax.getItemCount(); i++) {
            if (tax.getItemAt(i)[0].equals(taxId)) {
                tax.setSelectedIndex(i);
            }
        }
        pointsEarn.toggle.setOn(DuoSettings.flag(app, "points.earn", false));
        pointsRate.setText(DuoUi.number(DuoSettings.number(app, "points.rate", 1.0)));
        // Set directly as well, so the rate field's enabled state matches the earning switch as
        // loaded.
        pointsRate.setEnabled(pointsEarn.toggle.isOn());
        pointsPay.toggle.setOn(DuoSettings.flag(app, "points.pay", true));
        pointsValue.setText(DuoUi.number(DuoSettings.number(app, "points.value", 1.0)));
        aboutPhone.setText(DuoSettings.get(app, "about.phone", ""));
        aboutSite.setText(DuoSettings.get(app, "about.site", ""));
        deliveryOn.toggle.setOn(DuoSettings.flag(app, "delivery.on", false));
        // Tick what was saved; until then only Uber is on by default.
        for (Map.Entry<String, DuoUi.ToggleTile> a : deliveryApps.entrySet()) {
            // Uber defaults to on when never saved; every other app defaults to off.
            a.getValue().toggle.setOn(a.getKey().equals("uber")
                    ? DuoSettings.flag(app, "delivery.app.uber", true)
                    : DuoSettings.flag(app, "delivery.app." + a.getKey(), false));
        }
        deliveryFrom.setText(DuoSettings.get(app, "delivery.from", ""));
        deliveryBaseKm.setText(DuoUi.number(DuoSettings.number(app, "delivery.basekm", 0.0)));
        // An unrecognised stored travel mode gives index -1, clamped to the first entry of
        // Delivery.TRAVELS.
        if (deliveryTravel.getItemCount() > 0) {
            deliveryTravel.setSelectedIndex(Math.max(0,
                    Arrays.asList(Delivery.TRAVELS)
                            .indexOf(Delivery.travel(
                                    DuoSettings.get(app, "delivery.travel", "")))));
        }
        deliveryBaseFee.setText(DuoUi.number(DuoSettings.number(app, "delivery.basefee", 0.0)));
        deliveryPerKm.setText(DuoUi.number(DuoSettings.number(app, "delivery.perkm", 0.0)));
        deliveryCustomName.setText(DuoSettings.get(app, "delivery.customname", ""));
        deliveryCustomLink.setText(DuoSettings.get(app, "delivery.customlink", ""));
        for (Map.Entry<String, JTextField> p : parcelLinks.entrySet()) {
            p.getValue().setText(DuoSettings.get(app, "parcel.link." + p.getKey(), ""));
        }
        for (Map.Entry<String, JTextField> m : flowMessages.entrySet()) {
            m.getValue().setText(DuoSettings.get(app, m.getKey(), ""));
        }
        deliveryTableOn.toggle.setOn(DuoSettings.flag(app, "delivery.tableon", false));
        // The band list and its row panels are cleared before rebuilding, so each reload does not
        // append the stored bands again.
        deliveryBands.clear();
        deliveryTableRows.removeAll();
        for (Delivery.Band b : Delivery.parseTable(
                DuoSettings.get(app, "delivery.table", ""))) {
            addBand(plain(b.from), plain(b.to), plain(b.fee));
        }
        // Called after the switch and rows are set, so visibility matches the loaded switch state.
        showDeliveryTable();
        dashWeb.toggle.setOn(DashboardPanel.showWebOrders(
                true, DuoSettings.get(app, "dash.weborders", "")));
        for (Map.Entry<String, DuoUi.ToggleTile> b : payButtons.entrySet()) {
            b.getValue().toggle.setOn(DuoPayPanel.shows(app, b.getKey()));
        }
        // Place kinds: a flag saved off reads false; absence (first visit) stays on.
        for (String[] k : PLACE_KINDS) {
            DuoUi.ToggleTile t = placeKinds.get(k[0]);
            if (t != null) {
                t.toggle.setOn(DuoSettings.flag(app, k[1], true));
            }
        }
        // The feature switches - only present when the features card is.
        Map<String, Boolean> features = DuoFeatures.current();
        for (Map.Entry<String, DuoUi.ToggleTile> f : featureTiles.entrySet()) {
            // A feature absent from DuoFeatures.current() shows as off.
            f.getValue().toggle.setOn(Boolean.TRUE.equals(features.get(f.getKey())));
        }
        // The baseline must be taken last, after every locale and store field is filled. save()
        // writes only values that differ from it.
        shownLocal.clear();
        shownLocal.putAll(local());
    }

    /** The values this page writes to the config file (locale + store identity). */
    private Map<String, String> local() {
        // With no selection (index -1) this falls back to entry 0, which writes an empty language
        // and country.
        String[] l = LANGUAGES[Math.max(0, language.getSelectedIndex())];
        Map<String, String> local = new LinkedHashMap<>();
        local.put("user.language", l[0]);
        local.put("user.country", l[1]);
        // Combo index 0 is the translated "default" label and is stored as "". Any other item is
        // the format string itself.
        local.put("format.currency",
                currency.getSelectedIndex() <= 0 ? "" : (String) currency.getSelectedItem());
        local.put("shop.name", shopName.getText().trim());
        // Line breaks in the address become spaces, so it is stored as one line.
        local.put("shop.address", address.getText().trim().replace("\n", " "));
        local.put("shop.phone", phone.getText().trim());
        local.put("shop.email", email.getText().trim());
        // The memo flag lives in the config file with the locale values, not in the shop settings.
        local.put("duo.cart.memo", String.valueOf(memo.toggle.isOn()));
        return local;
    }

    private void save() {
        // Validate every numeric field BEFORE saving anything, so a bad entry is caught and
        // nothing is half-written.
        Double low = parse(lowStock.getText());
        Double rate = parse(pointsRate.getText());
        Double pointWorth = parse(pointsValue.getText());
        // Empty fields parse as 0. An empty low-stock or rate field therefore saves 0, but an
        // empty point worth fails because the worth must be above 0. The rate must lie between 0
        // and 100 inclusive.
        if (low == null || low < 0 || rate == null || rate < 0 || rate > 100 || pointWorth == null || pointWorth <= 0) {
            DuoUi.error(this, DuoUi.t("ui.set.badnumber")); return;
        }
        Double baseKm = parse(deliveryBaseKm.getText());
        Double baseFee = parse(deliveryBaseFee.getText());
        Double perKm = parse(deliveryPerKm.getText());
        if (baseKm == null || baseKm < 0 || baseFee == null || baseFee < 0 || perKm == null || perKm < 0) {
            DuoUi.error(this, DuoUi.t("ui.set.badnumber")); return;
        }
        // typedBands runs only when the fare table is on the page. A null result means a row was
        // rejected and nothing is saved.
        List<Delivery.Band> bands =
                deliveryTableOn.getParent() != null ? typedBands() : Collections.emptyList();
        if (bands == null) {
            return; // the bad row is already named and focused
        }
        // A fare table that is switched on must hold at least one band. Blank rows do not count,
        // because typedBands skips them.
        if (deliveryTableOn.getParent() != null && deliveryTableOn.toggle.isOn() && bands.isEmpty()) {
            // The fare table is switched on but has no bands.
            DuoUi.error(this, DuoUi.t("ui.dlv.bandnone"));
            return;
        }
        // The delivery fields exist only when the delivery card is shown - otherwise the
        // stored values it never displayed are left alone.
        Map<String, String> shop = new LinkedHashMap<>();
        // This compares the switch with the value still stored, before DuoSettings.save overwrites
        // it. It picks which notice the save shows.
        deliveryMenuChanged = deliveryOn.getParent() != null
                && deliveryOn.toggle.isOn() != DuoSettings.flag(app, "delivery.on", false);
        // The delivery card is built only when the "pos" card shows. Without it, every delivery,
        // parcel and message key keeps its stored value.
        if (deliveryOn.getParent() != null) {
            // flowMessages is empty unless the flow card was built (orders feature on), so no
            // message keys are written otherwise.
            for (Map.Entry<String, JTextField> m : flowMessages.entrySet()) {
                shop.put(m.getKey(), m.getValue().getText().trim());
            }
            // The typed table is written even while the table switch is off, so bands survive
            // turning the switch off and on again.
            shop.put("delivery.tableon", String.valueOf(deliveryTableOn.toggle.isOn()));
            shop.put("delivery.table", Delivery.tableText(bands));
            shop.put("delivery.on", String.valueOf(deliveryOn.toggle.isOn()));
            for (Map.Entry<String, DuoUi.ToggleTile> a : deliveryApps.entrySet()) {
                shop.put("delivery.app." + a.getKey(), String.valueOf(a.getValue().toggle.isOn()));
            }
            shop.put("delivery.from", deliveryFrom.getText().trim());
            shop.put("delivery.basekm", String.valueOf(baseKm));
            shop.put("delivery.travel", Delivery.TRAVELS[
                    Math.max(0, deliveryTravel.getSelectedIndex())]);
            shop.put("delivery.basefee", String.valueOf(baseFee));
            shop.put("delivery.perkm", String.valueOf(perKm));
            shop.put("delivery.customname", deliveryCustomName.getText().trim());
            shop.put("delivery.customlink", deliveryCustomLink.getText().trim());
            for (Map.Entry<String, JTextField> p : parcelLinks.entrySet()) {
                shop.put("parcel.link." + p.getKey(), p.getValue().getText().trim());
            }
        }
        shop.put("pay.print", String.valueOf(print.toggle.isOn()));
        shop.put("catalog.showzero", String.valueOf(showZero.toggle.isOn()));
        shop.put("pay.autofill", String.valueOf(autofill.toggle.isOn()));
        // Index -1 (no selection) clamps to the first method, cash.
        shop.put("pay.default", PAY_METHODS[Math.max(0, payDefault.getSelectedIndex())]);
        shop.put("stock.low", String.valueOf(low));
        // An empty tax list stores an empty id.
        shop.put("product.tax", tax.getSelectedItem() == null ? "" : ((String[]) tax.getSelectedItem())[0]);
        shop.put("points.earn", String.valueOf(pointsEarn.toggle.isOn()));
        shop.put("points.rate", String.valueOf(rate));
        shop.put("points.pay", String.valueOf(pointsPay.toggle.isOn()));
        shop.put("points.value", String.valueOf(pointWorth));
        shop.put("about.phone", aboutPhone.getText().trim());
        shop.put("about.site", aboutSite.getText().trim());
        // dashWeb is added to the POS card only when the orders feature is on. Otherwise the
        // stored dash.weborders value is left alone.
        if (dashWeb.getParent() != null) { // only when the toggle is mounted
            shop.put("dash.weborders", dashWeb.toggle.isOn() ? "1" : "0");
        }
        for (Map.Entry<String, DuoUi.ToggleTile> b : payButtons.entrySet()) {
            shop.put(DuoPayPanel.showKey(b.getKey()),
                    String.valueOf(b.getValue().toggle.isOn()));
        }
        for (String[] k : PLACE_KINDS) {
            DuoUi.ToggleTile t = placeKinds.get(k[0]);
            if (t != null) {
                shop.put(k[1], String.valueOf(t.toggle.isOn()));
            }
        }
        // Read the old locale before writing, and only persist the fields the user
        // actually changed - so a plain save never rewrites locale values.
        Map<String, String> local = local();
        String oldLang;
        String oldCurrency;
        AppConfig c;
        try {
            // The old language and currency are read from the file before the legacy panels save.
            // A locale change made through those panels also counts toward the restart notice.
            AppConfig before = config();
            oldLang = nz(before.getProperty("user.language")) + "_"
                    + nz(before.getProperty("user.country"));
            oldCurrency = nz(before.getProperty("format.currency"));
            all.saveAll();   // terminal settings: the legacy panels' own save
            // The config file is re-read after the legacy save. Writing c back then starts from
            // whatever that save left in the file, with only the changed locale values added on
            // top.
            c = config();    // shop + locale, saved to the config file (see config())
        } catch (IOException e) {
            DuoUi.error(this, e.getMessage()); return;
        }
        // Only locale and store fields whose value differs from the baseline taken at the end of
        // load() get written. A save that touches nothing here leaves the config file's values as
        // they were. For example, a stored currency format that is not in the list shows as the
        // default and has a baseline of "", so it is not overwritten with "".
        local.entrySet().removeIf(e -> e.getValue().equals(shownLocal.get(e.getKey())));
        // The language dropdown owns user.language AND user.country as one pair.
        if (local.containsKey("user.language") || local.containsKey("user.country")) {
            // If either half of the language pair changed, both halves are written together and
            // user.variant is blanked. A stale country or variant can never pair with a new
            // language.
            local.put("user.language", LANGUAGES[Math.max(0, language.getSelectedIndex())][0]);
            local.put("user.country", LANGUAGES[Math.max(0, language.getSelectedIndex())][1]);
            local.put("user.variant", "");
        }
        // Feature switches are written only when the card is mounted and something changed.
        Map<String, Boolean> features = new LinkedHashMap<>();
        Map<String, Boolean> before = DuoFeatures.current();
        for (Map.Entry<String, DuoUi.ToggleTile> f : featureTiles.entrySet()) {
            features.put(f.getKey(), f.getValue().toggle.isOn());
        }
        // featureTiles is empty unless the features card was built (role "0" only). Other users
        // therefore never write feature switches.
        boolean featuresChanged = !featureTiles.isEmpty() && !features.equals(before);
        try {
            // Writes run in this order: features, shop settings, then the config file. An
            // exception stops the remaining steps and shows its message.
            if (featuresChanged) {
                DuoFeatures.save(app, features);
            }
            DuoSettings.save(app, shop);
            for (Map.Entry<String, String> e : local.entrySet()) {
                // Each value goes into the freshly read file copy. It also goes into the live
                // session properties when they are an AppConfig, so the running session sees the
                // change without re-reading.
                c.setProperty(e.getKey(), e.getValue());
                // Mirror the change into the running session's properties too.
                if (app.getProperties() instanceof AppConfig) {
                    ((AppConfig) app.getProperties()).setProperty(e.getKey(), e.getValue());
                }
            }
            c.save();
        } catch (SQLException | IOException e) {
            DuoUi.error(this, e.getMessage()); return;
        }
        // A restart is needed only when the stored language_country pair or currency format now
        // differs from the values read before saving. The page then reloads, which also resets the
        // change baseline to the saved values.
        boolean restart = !oldLang.equals(nz(c.getProperty("user.language")) + "_"
                + nz(c.getProperty("user.country")))
                || !oldCurrency.equals(nz(c.getProperty("format.currency")));
        // Reload so the fields and the change baseline match what was saved.
        load();
        // A language or currency change needs a restart; a feature or delivery switch
        // change gets its own notice.
        DuoUi.notice(this, DuoUi.t(restart ? "ui.set.savedrestart"
                : (featuresChanged || deliveryMenuChanged) ? "ui.feat.saved" : "ui.set.saved"));
    }

    /**
     * Commas and percent signs are stripped before parsing, so "1,234.5" reads as 1234.5 and "5%"
     * as 5. Blank text reads as 0.0, and unparseable text returns null for the caller to reject.
     */
    private static Double parse(String s) {
        try {
            String v = s.trim().replace(",", "").replace("%", "");
            return v.isEmpty() ? 0.0 : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null; // surfaces as an error, never saved
        }
    }

    @Override
    public String getTitle() {
        return DuoUi.t("ui.set.title");
    }

    @Override
    public String getSubtitle() {
        return DuoUi.t("ui.set.subtitle");
    }

    @Override
    public JComponent[] getHeaderActions() {
        // The language picker rides beside the save button, in a white rounded pill.
        JPanel lang = new JPanel(new BorderLayout(14, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(Color.WHITE);
                // One pixel is subtracted from width and height so the outline stroke stays inside
                // the panel.
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
                g2.setColor(DuoTheme.LINE);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
                g2.dispose();
            }
        };
        lang.setOpaque(false); // paintComponent draws the surface
        lang.setBorder(BorderFactory.createEmptyBorder(6, 14, 6, 8));
        JLabel title = new JLabel(DuoUi.t("ui.set.language") + " / Language",
                DuoIcons.get("Globe", 15, DuoTheme.PRIMARY), SwingConstants.LEFT);
        title.setFont(DuoTheme.font(Font.BOLD, 13));
        JLabel help = new JLabel(DuoUi.t("ui.set.languagehelp"));
        help.setFont(DuoTheme.font(Font.PLAIN, 11.5f));
        help.setForeground(DuoTheme.MUTED);
        JPanel texts = new JPanel(new GridLayout(2, 1));
        texts.setOpaque(false);
        texts.add(title);
        texts.add(help);
        lang.add(texts, BorderLayout.CENTER);
        // The combo sits vertically centred rather than stretched.
        JPanel box = new JPanel(new GridBagLayout());
        box.setOpaque(false);
        box.add(language);
        lang.add(box, BorderLayout.EAST);
        JButton save = DuoUi.primary(DuoUi.t("ui.set.save"), "Save");
        save.addActionListener(e -> save());
        return new JComponent[] {lang, save};
    }

    @Override
    public String[] getHelp() {
        return new String[] {
            DuoUi.t("ui.help.settings.1"),
            DuoUi.t("ui.help.settings.2"),
            DuoUi.t("ui.help.settings.3")
        };
    }

    @Override
    public void activate() throws BasicException {
        // A static reference to the most recently activated page, used by openCard.
        shownPage = this;
        // Queue the scroll two event turns out, so it runs after the page is laid out again.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(this::scrollToPending));
        // Every activation reloads all fields from storage, so unsaved edits from an earlier visit
        // are discarded.
        load();
    }

    @Override
    public boolean deactivate() {
        // Leaving the page is never blocked; unsaved edits are dropped by the next load().
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
