/*
 * Builds the back-office screen for wholesale web orders as one Swing panel whose three card pages
 * are swapped by toggle buttons, and loads data only for the page on show. Each load goes through
 * db(), which opens a connection and makes sure the wholesale tables exist. The loaded orders and
 * customers are kept in the lists rows and people, where table actions, printing and dialogs look
 * entries up by id. Changes are written through WsStore and announced to WsOrders (answered, soon
 * or listsChanged) before the page reloads. While the panel is active it listens to WsOrders so
 * that new work triggers the same reload; deactivate removes that listener.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.forms.ReceiptText;
import com.brivaro.pos.mobile.WsCatalog;
import com.brivaro.pos.mobile.WsOrders;
import com.brivaro.pos.mobile.WsStore;
import com.brivaro.pos.online.WsSlip;
import com.brivaro.pos.sales.DuoReceiptPreview;
import com.brivaro.pos.ticket.UserInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import lombok.extern.slf4j.Slf4j;

/**
 * The shopkeeper's side of the wholesale website.
 *
 * <p>Three tabs: the <strong>orders</strong> that came in, the <strong>customers</strong> who may order,
 * and the <strong>page settings</strong> (which product groups are on the website, when they may order,
 * and the rules they run by).
 *
 * <p>An order moves along ({@code received -> accepted -> ready -> out -> done}), can be printed,
 * refused, handed to the till or deleted.
 */
@Slf4j
public class DuoWholesalePanel extends JPanel implements JPanelView, DuoPage {

    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("MM-dd HH:mm");

    /** The steps an order moves along, first to last. */
    private static final String[] STEPS = {"received", "accepted", "ready", "out",
            "done", "rejected", "cancelled"};

    /** "Everything" in the period box. */
    private static final int ALL = 5;

    /**
     * The host application, used for the database connection through DuoDb, the till properties
     * read for receiving mode and tickets bag, the session and logged-in user for held sales, and
     * settings such as the shop name.
     */
    private final AppView app;

    /**
     * Card layout keyed by the names "orders", "customers" and "settings"; the constructor fills
     * body under those names and showTab picks among them.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);
    /**
     * The three tab buttons share one ButtonGroup, so only one is selected at a time; showTab and
     * reload both read which one it is to choose the page and the data to load.
     */
    private final JToggleButton ordersTab    = new JToggleButton(DuoUi.t("ui.ws.tab.orders"));
    private final JToggleButton customersTab = new JToggleButton(DuoUi.t("ui.ws.tab.customers"));
    private final JToggleButton settingsTab  = new JToggleButton(DuoUi.t("ui.ws.tab.settings"));

    // --- orders ---------------------------------------------------------------------------------
    private final JTextField search = DuoUi.search(DuoUi.t("ui.ws.search"));
    /**
     * Item 0 means every stage; items 1 to 7 follow the order of STEPS, so showOrders maps box
     * index s to STEPS[s - 1]. Reordering either list breaks that filter.
     */
    private final JComboBox<String> step = new JComboBox<>(new String[]{
            DuoUi.t("ui.webord.allstages"), DuoUi.t("ui.ws.st.received"), DuoUi.t("ui.ws.st.accepted"),
            DuoUi.t("ui.ws.st.ready"), DuoUi.t("ui.ws.st.out"), DuoUi.t("ui.ws.st.done"),
            DuoUi.t("ui.ws.st.rejected"), DuoUi.t("ui.ws.st.cancelled")});

    /** Which orders to look at. */
    private final JComboBox<String> period = new JComboBox<>(new String[]{
            DuoUi.t("ui.ws.p.open"), DuoUi.t("ui.ws.p.today"), DuoUi.t("ui.ws.p.tomorrow"),
            DuoUi.t("ui.ws.p.week"), DuoUi.t("ui.ws.p.month"), DuoUi.t("ui.expense.allperiod")});

    {
        step.setPreferredSize(new Dimension(140, 42));
        period.setPreferredSize(new Dimension(160, 42));
        period.setSelectedIndex(ALL);                  // everything, until someone narrows it
        // Listeners are added only after setSelectedIndex above, so choosing the default fires no
        // showOrders while the table and counters declared further down are still unset. Each
        // later change of stage, period or search text re-filters the loaded rows without going
        // back to the database.
        step.addActionListener(e -> showOrders());
        period.addActionListener(e -> showOrders());
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showOrders));
    }

    /**
     * newKpi, todayKpi and openKpi are counted over every loaded order whatever the filters, while
     * totalKpi sums only the orders that are shown.
     */
    private final DuoUi.Kpi newKpi   = new DuoUi.Kpi(DuoUi.t("ui.ws.kpi.new"),   "Bell",          DuoUi.ORANGE,    DuoUi.ORANGE_SOFT);
    private final DuoUi.Kpi todayKpi = new DuoUi.Kpi(DuoUi.t("ui.ws.kpi.today"), "Truck",         DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
    private final DuoUi.Kpi openKpi  = new DuoUi.Kpi(DuoUi.t("ui.ws.kpi.open"),  "Clock",         DuoUi.PURPLE,    DuoUi.PURPLE_SOFT);
    private final DuoUi.Kpi totalKpi = new DuoUi.Kpi(DuoUi.t("ui.ws.kpi.total"), "Banknote",      DuoUi.GREEN,     DuoUi.GREEN_SOFT);

    /** Whether orders are received here and how the last pull went. */
    private final JLabel state = new JLabel();

    /**
     * Columns, left to right, match the Object[] cells built in showOrders: a tick box, number
     * with received time, customer, delivery, items, total, stage badge and the action icons. Row
     * keys are order ids, so ticks and actions report ids rather than row positions.
     */
    private final DuoUi.Table orders = new DuoUi.Table(DuoUi.t("ui.ws.count"), "Truck",
            DuoUi.t("ui.ws.none"),
            new DuoUi.Column("",                      DuoUi.Kind.CHECK,    48,   false),
            new DuoUi.Column(DuoUi.t("ui.ws.col.order"),   DuoUi.Kind.TWO_LINES, 120, true),
            new DuoUi.Column(DuoUi.t("ui.ws.col.customer"), DuoUi.Kind.TWO_LINES, 170, true),
            new DuoUi.Column(DuoUi.t("ui.ws.col.delivery"), DuoUi.Kind.TWO_LINES, 120, true),
            new DuoUi.Column(DuoUi.t("ui.ws.col.items"),   DuoUi.Kind.TWO_LINES, 300, true),
            new DuoUi.Column(DuoUi.t("ui.ws.col.total"),   DuoUi.Kind.MONEY,     110, true),
            new DuoUi.Column(DuoUi.t("ui.ws.col.step"),  DuoUi.Kind.BADGE,     110, true),
            new DuoUi.Column(DuoUi.t("ui.actions"),   DuoUi.Kind.ACTIONS,   230, false,
                    "CircleCheck", "X", "ShoppingCart", "Printer", "Trash2"));

    /**
     * Every order from the last load, unfiltered; showOrders filters from here, and find,
     * checkedOrders and printSums look orders up here, so a tick or action on an order that a
     * reload removed finds nothing.
     */
    private final List<WsStore.Order> rows = new ArrayList<>();

    // --- customers ------------------------------------------------------------------------------
    private final JTextField address = new JTextField();
    private final JLabel customersState = new JLabel();
    /**
     * Customer rows are keyed by customer id; the four action icons are matched by position in
     * customerAction.
     */
    private final DuoUi.Table customers = new DuoUi.Table(DuoUi.t("ui.ws.ccount"), "Users",
            DuoUi.t("ui.ws.cnone"),
            new DuoUi.Column(DuoUi.t("ui.ws.col.company"),  DuoUi.Kind.TWO_LINES, 200, true),
            new DuoUi.Column(DuoUi.t("ui.ws.col.login"),  DuoUi.Kind.TEXT,      130, true),
            new DuoUi.Column(DuoUi.t("ui.ws.col.products"), DuoUi.Kind.TEXT,      90, true),
            new DuoUi.Column(DuoUi.t("ui.ws.col.password"),  DuoUi.Kind.TEXT,     150, true),
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE,    100, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS,  190, false,
                    "Pencil", "Tag", "Key", "Trash2"));
    /**
     * Customers from the last loadCustomers, used by person to resolve actions, by editCustomer to
     * leave out till customers already set up, and by editPrices to offer others to copy from.
     */
    private final List<WsStore.Customer> people = new ArrayList<>();

    // --- settings -------------------------------------------------------------------------------
    private final JPanel categoryBoxes = new JPanel(new GridLayout(0, 3, 10, 6));
    /**
     * Days of notice, 1 by default, limited to 0 through 30 in whole steps; loadSettings clamps a
     * stored value into the same range.
     */
    private final JSpinner minDays = new JSpinner(new SpinnerNumberModel(1, 0, 30, 1));
    /**
     * Cutoff time on a 24-hour clock or blank; saveSettings checks the format.
     */
    private final JTextField cutoff = new JTextField();
    /**
     * Index i stands for DayOfWeek.of(i + 1), so index 0 is Monday and 6 is Sunday; the saved
     * value is the list of those numbers 1 to 7.
     */
    private final JCheckBox[] offDays = new JCheckBox[7];
    /**
     * Free text of dates without delivery, separated by commas, semicolons or whitespace;
     * saveSettings requires each to be an ISO year-month-day date.
     */
    private final JTextArea offDates = new JTextArea(3, 30);
    private final JTextField minAmount = new JTextField();
    private final JTextField note = new JTextField();
    /**
     * WhatsApp number as typed; it is stored as digits only and shown again with a leading plus.
     */
    private final JTextField wa = new JTextField();
    private final JCheckBox waOpen = new JCheckBox(DuoUi.t("ui.ws.set.waopen"));
    /**
     * The items must stay in step with WsStore.MSG_LANGS: the selected index is looked up in that
     * array when saving and when sending a test mail, and loadSettings selects by the position
     * found in it.
     */
    private final JComboBox<String> msgLang = new JComboBox<>(new String[]{
            "Español", "한국어", "English", "中文", "Português"});
    /**
     * Checked with DuoCardImage.isEmail before a test mail or a save; a blank address is allowed
     * on save.
     */
    private final JTextField email = new JTextField();

    /** Runs whenever the order pickup reports new work. */
    private final Runnable refresh = this::reload;

    /** Builds the panel and its three tabs. */
    public DuoWholesalePanel(AppView app) {
        // All three pages are built here but hold no data yet; the first load happens in activate,
        // or when a tab is picked.
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);

        body.setOpaque(false);
        // These names must match the ones showTab passes to cards.show.
        body.add(ordersPage(),    "orders");
        body.add(customersPage(), "customers");
        body.add(settingsPage(),  "settings");

        JPanel tabs = new JPanel(new GridLayout(1, 3, 4, 0));
        tabs.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (JToggleButton b : new JToggleButton[]{ordersTab, customersTab, settingsTab}) {
            b.setFocusable(false);
            b.setFont(DuoTheme.font(Font.BOLD, 14));
            b.setPreferredSize(new Dimension(170, 40));
            // Every tab button runs showTab, which switches the card and reloads it.
            b.addActionListener(e -> showTab());
            group.add(b);
            tabs.add(b);
        }
        // Orders is the starting tab, so reload loads orders until another tab is picked.
        ordersTab.setSelected(true);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        top.setBackground(DuoTheme.PAGE);
        top.setBorder(BorderFactory.createEmptyBorder(18, 26, 0, 26));
        top.add(tabs);
        add(top, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
    }

    /** Shows the chosen tab and reloads it. */
    private void showTab() {
        // The nested condition falls through to settings when neither of the other two buttons is
        // selected.
        cards.show(body, ordersTab.isSelected() ? "orders"
                : customersTab.isSelected() ? "customers" : "settings");
        // Switching tabs always reloads, so a page shows data no older than the moment it was
        // picked.
        reload();
    }

    /** Reloads only what is on screen. */
    private void reload() {
        // Only the visible page is queried; the others are loaded when shown, so a callback from
        // WsOrders never loads all three.
        if (ordersTab.isSelected()) loadOrders();
        else if (customersTab.isSelected()) loadCustomers();
        else loadSettings();
    }

    /** One connection, with the wholesale tables present. */
    private Connection db() throws SQLException {
        // Each call opens through DuoDb and runs WsStore.ensureTables, so every caller can query
        // the wholesale tables even on a database where they were not created yet.
        Connection c = DuoDb.connection(app);
        WsStore.ensureTables(c);
        return c;
    }

    // --- orders ---------------------------------------------------------------------------------

    /** The orders tab: the counters, the state, the actions, the filters and the list. */
    private JComponent ordersPage() {
        JButton again = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        // Calls WsOrders.soon() and then reloads what is stored now; anything WsOrders brings in
        // afterwards reaches the page through the refresh listener registered in activate.
        again.addActionListener(e -> { WsOrders.soon(); loadOrders(); });

        // The key is the order id; col picks one of the five icons of the actions column.
        orders.onAction((key, col) -> orderAction(String.valueOf(key), col));

        state.setFont(DuoTheme.font(Font.PLAIN, 14));

        JPanel kpis = new JPanel(new GridLayout(1, 4, 18, 0));
        kpis.setOpaque(false);
        for (DuoUi.Kpi k : new DuoUi.Kpi[]{newKpi, todayKpi, openKpi, totalKpi}) kpis.add(k);

        JButton notes = DuoUi.primary(DuoUi.t("ui.ws.printnotes"), "Printer");
        // Delivery notes go only to ticked orders; with none ticked printNotes shows an error
        // instead of printing the whole list.
        notes.addActionListener(e -> printNotes(checkedOrders()));
        JButton sums = DuoUi.secondary(DuoUi.t("ui.ws.printsums"), "ClipboardList");
        // Unlike the notes button, sums fall back to all open orders in the period when nothing is
        // ticked.
        sums.addActionListener(e -> printSums());
        JButton remove = DuoUi.secondary(DuoUi.t("ui.del.checked"), "Trash2");
        remove.addActionListener(e -> deleteOrders(orders.getChecked()));
        // The export file name carries today's date, and the label of the chosen period goes along
        // with the title.
        JButton export = DuoExport.button(this, () -> orders.exportData(
                "duopos-wholesale-" + LocalDate.now(), DuoUi.t("ui.ws.title"),
                (String) period.getSelectedItem()));

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        tools.setOpaque(false);
        for (JComponent b : new JComponent[]{notes, sums, remove, export}) tools.add(b);

        // pageSizes starts at 25 rows per page and hands later choices to orders.setPageSize.
        return DuoUi.page(DuoUi.stack(18,
                kpis,
                state,
                tools,
                DuoUi.filterBar(search, step, period, DuoUi.pageSizes(25, orders::setPageSize), again),
                orders));
    }

    /** Loads the wholesale orders. */
    private void loadOrders() {
        // The list is cleared before the query so that a failed load leaves no stale orders that
        // actions could still act on.
        rows.clear();
        // The null argument is passed as is; which orders come back is up to WsStore.since, and
        // all filtering by stage, period and text is done afterwards in memory by showOrders.
        try { rows.addAll(WsStore.since(db(), null)); }
        catch (SQLException e) {
            log.warn("Wholesale orders not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
        // The state line and the table are refreshed even after an error, so the status from
        // WsOrders still shows.
        showState(state);
        showOrders();
    }

    /** Shows whether orders are received here and how the last pull went. */
    private void showState(JLabel label) {
        // The checks run in priority order: not receiving on this till, then the last error, then
        // a warning, then the time of the last pull, and only then the starting text. A receiving
        // till with both an error and a warning shows only the error, in red.
        String warning = WsOrders.lastWarning();
        if (!WsOrders.receivesHere(app.getProperties())) {
            // This till does not receive the orders.
            label.setForeground(DuoUi.ORANGE);
            label.setText(DuoUi.t("ui.ws.notreceiving"));
        } else if (WsOrders.lastError() != null) {
            label.setForeground(DuoTheme.DANGER);
            label.setText(MessageFormat.format(DuoUi.t("ui.phone.setproblem"), WsOrders.lastError()));
        } else if (warning != null) {
            label.setForeground(DuoUi.ORANGE);
            label.setText(warning);
        } else if (WsOrders.lastPull() != null) {
            label.setForeground(DuoTheme.SUCCESS);
            // The last pull time is shown as hours, minutes and seconds.
            label.setText(MessageFormat.format(DuoUi.t("ui.phone.setlast"),
                    WsOrders.lastPull().format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
        } else {
            label.setForeground(DuoTheme.MUTED);
            label.setText(DuoUi.t("ui.phone.starting"));
        }
    }

    /** Whether an order falls inside the chosen period. */
    private boolean inPeriod(WsStore.Order o, LocalDate today) {
        LocalDate day = o.deliveryDay();
        // The cases follow the six items of the period box; index 5 (ALL) and any other index fall
        // to the default. Only case 0 looks at the stage; cases 1 to 3 use the delivery day, which
        // may be null, and case 4 uses the received time.
        switch (period.getSelectedIndex()) {
            case 0:  return o.open();                                     // still to be done
            case 1:  return today.equals(day);                            // deliver today
            case 2:  return today.plusDays(1).equals(day);                // deliver tomorrow
            // Delivery from today through six days later: with today a Monday, Monday to Sunday of
            // this week qualify and next Monday does not.
            case 3:  return day != null && !day.isBefore(today)
                             && day.isBefore(today.plusDays(7));          // the next seven days
            // Received on or after the first of the current month; an order with no received time
            // is left out.
            case 4:  return o.received != null                            // this month, when entered
                             && !o.received.toLocalDate()
                                    .isBefore(today.withDayOfMonth(1));
            default: return true;                                         // everything
        }
    }

    /** Shows the orders that match the chosen stage, period and search. */
    private void showOrders() {
        // Both the query and the searched text are lower-cased with Locale.ROOT, so matching
        // ignores case the same way whatever the system locale.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        int s = step.getSelectedIndex();
        LocalDate today = LocalDate.now();

        List<WsStore.Order> shown = new ArrayList<>();
        // These counters run over all loaded rows before any filter, so the stage, period and
        // search fields never change them: fresh counts received orders, forToday open orders due
        // today, open the open orders already past received.
        int fresh = 0, forToday = 0, open = 0;
        for (WsStore.Order o : rows) {
            if ("received".equals(o.step)) fresh++;
            if (o.open() && today.equals(o.deliveryDay())) forToday++;
            if (o.open() && !"received".equals(o.step)) open++;

            // A chosen stage keeps only orders at exactly that step.
            if (s > 0 && !STEPS[s - 1].equals(o.step)) continue;
            // A chosen stage of closed orders overrides the "open" period.
            if (s <= 0 || o.open() || period.getSelectedIndex() != 0) {
                if (!inPeriod(o, today)) continue;
            }
            // The searched text joins number, company, contact, login, the item summary and the
            // memo, so typing a product name finds the orders that contain it.
            String text = (o.no + " " + o.company + " " + o.contact + " " + o.login + " "
                    + items(o) + " " + o.memo).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !text.contains(q)) continue;
            shown.add(o);
        }
        // Open orders first, by delivery.
        arrange(shown);

        List<Object[]> list = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        double total = 0;
        for (WsStore.Order o : shown) {
            // Rejected and cancelled orders are listed but left out of the total: shown orders of
            // 100, 50 (rejected) and 20 give 120.
            if (!"rejected".equals(o.step) && !"cancelled".equals(o.step)) total += o.total();
            // Cells follow the column order. The customer's second line is the contact when
            // present and different from who(), otherwise the login; the items' second line names
            // the held sale when there is one, with the memo after a dot.
            list.add(new Object[]{null,
                    new DuoUi.TwoLines("#" + o.no,
                            o.received == null ? "" : o.received.format(WHEN)),
                    new DuoUi.TwoLines(o.who(), !o.contact.isEmpty() && !o.contact.equals(o.who())
                            ? o.contact : o.login),
                    new DuoUi.TwoLines(o.delivery, dayWord(o.deliveryDay(), today)),
                    new DuoUi.TwoLines(items(o), !o.held.isEmpty()
                            ? MessageFormat.format(DuoUi.t("ui.ws.inheld"), o.held)
                                    + (o.memo.isEmpty() ? "" : " · " + o.memo)
                            : o.memo),
                    o.total(), badge(o.step), ""});
            // keys run parallel to list, one order id per row, which the table uses to report
            // ticks and actions.
            keys.add(o.id);
        }
        orders.setRows(list, keys);
        // Ticks on orders no longer shown are dropped, so printing and deleting act only on
        // visible ticked rows.
        orders.retainChecked(keys);
        newKpi.set(String.valueOf(fresh), "");
        todayKpi.set(String.valueOf(forToday), "");
        openKpi.set(String.valueOf(open), "");
        totalKpi.set(DuoUi.money(total), "");
    }

    /**
     * Puts the open orders first, sorted by delivery, and leaves the closed ones after them in the
     * order they had.
     */
    static void arrange(List<WsStore.Order> list) {
        // Open orders sort before the rest; two open orders compare by their delivery text with
        // String.compareTo, and two orders that are not open compare equal. List.sort is stable,
        // so equal entries keep the order they had in the list.
        list.sort((a, b) -> a.open() != b.open() ? (a.open() ? -1 : 1)
                : (a.open() ? a.delivery.compareTo(b.delivery) : 0));
    }

    /** The day an order is wanted, said as a day. */
    private static String dayWord(LocalDate day, LocalDate today) {
        // Returns a blank for no date, the words for today or tomorrow, else the short weekday
        // name in the default locale, such as "Fri" in English; later weeks are not told apart
        // from this one.
        if (day == null) return "";
        if (day.equals(today)) return DuoUi.t("ui.ws.today");
        if (day.equals(today.plusDays(1))) return DuoUi.t("ui.ws.tomorrow");
        return day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault());
    }

    /** What an order holds, written out for the table. */
    static String items(WsStore.Order o) {
        List<String> parts = new ArrayList<>();
        // Each line shows name and quantity; BigDecimal drops trailing zeros, so quantities 2.0
        // and 1.50 print as ×2 and ×1.5, giving for example "Rice ×2, Oil ×1.5".
        for (WsStore.Line l : o.lines)
            parts.add(l.name + " ×" + BigDecimal.valueOf(l.qty).stripTrailingZeros().toPlainString());
        return String.join(", ", parts);
    }

    /** The badge for an order's stage. */
    static DuoUi.Badge badge(String step) {
        // Any step other than the six named cases, including "rejected" itself, gets the red
        // rejected badge.
        switch (step) {
            case "received": return new DuoUi.Badge(DuoUi.t("ui.ws.st.received"),  DuoUi.ORANGE, DuoUi.ORANGE_SOFT);
            case "accepted": return new DuoUi.Badge(DuoUi.t("ui.ws.st.accepted"),  DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
            case "ready":    return new DuoUi.Badge(DuoUi.t("ui.ws.st.ready"),     DuoTheme.PRIMARY, DuoUi.BLUE_SOFT);
            case "out":      return new DuoUi.Badge(DuoUi.t("ui.ws.st.out"),       DuoUi.PURPLE, DuoUi.PURPLE_SOFT);
            case "done":     return new DuoUi.Badge(DuoUi.t("ui.ws.st.done"),      DuoUi.GREEN, DuoUi.GREEN_SOFT);
            case "cancelled":return new DuoUi.Badge(DuoUi.t("ui.ws.st.cancelled"), DuoTheme.MUTED, DuoUi.GREY_SOFT);
            default:         return new DuoUi.Badge(DuoUi.t("ui.ws.st.rejected"),  DuoTheme.DANGER, DuoUi.RED_SOFT);
        }
    }

    /** The order with that id, if it is on this window's list. */
    private WsStore.Order find(String id) {
        // Linear search over the loaded orders; returns null when the id is not in the last load.
        for (WsStore.Order o : rows) if (o.id.equals(id)) return o;
        return null;
    }

    /** The ticked orders that are still on the list. */
    private List<WsStore.Order> checkedOrders() {
        List<WsStore.Order> out = new ArrayList<>();
        // Ticked keys come back as objects and are turned into strings to compare with order ids;
        // keys with no loaded order are skipped.
        for (Object k : orders.getChecked()) {
            WsStore.Order o = find(String.valueOf(k));
            if (o != null) out.add(o);
        }
        return out;
    }

    /** The five buttons on an order's line. */
    private void orderAction(String id, int col) {
        // An action on an order missing from the last load does nothing. Cases 0 and 1 change the
        // stage and go on to the notify-and-reload steps at the end; the others return early and
        // handle their own reload.
        WsStore.Order o = find(id);
        if (o == null) return;
        try {
            switch (col) {
                case 0:                                   // move to the next stage
                    // WsStore.next gives the following stage or null; an order that is not open is
                    // refused even when next returns a stage.
                    String next = WsStore.next(o.step);
                    if (next == null || !o.open()) { DuoUi.notice(this, DuoUi.t("ui.ws.nonext")); return; }
                    WsStore.setStep(db(), id, next, "");
                    break;
                case 1:                                   // refuse it
                    // Only received or accepted orders can be refused, and only after confirming a
                    // question that names the customer and order number.
                    if (!"received".equals(o.step) && !"accepted".equals(o.step)) {
                        DuoUi.notice(this, DuoUi.t("ui.ws.norefuse")); return; }
                    if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.ws.rejectask"),
                            o.who(), o.no))) return;
                    WsStore.setStep(db(), id, "rejected", "");
                    break;
                case 2:                                   // hand it to the till as a sale
                    toSale(o);
                    return;
                case 3:                                   // print a delivery note
                    printNotes(Collections.singletonList(o));
                    return;
                default:                                  // delete it
                    deleteOrders(Collections.singletonList(id));
                    return;
            }
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); return; }
        // The stage changed: tell the order pickup and reload.
        WsOrders.answered();
        WsOrders.soon();
        loadOrders();
    }

    /**
     * Turns the order into a held sale in the tickets bag, where the till can take it up and ring it up.
     */
    private void toSale(WsStore.Order o) {
        // Rejected and cancelled orders cannot become a sale.
        if ("rejected".equals(o.step) || "cancelled".equals(o.step)) {
            DuoUi.notice(this, DuoUi.t("ui.ws.nosale")); return; }

        // Only the "restaurant" and "standard" tickets bags can hold the order.
        String mode = app.getProperties().getProperty("machine.ticketsbag");
        // The machine.ticketsbag property decides both whether the order can be held at all and
        // whether a table must be picked.
        boolean restaurant = "restaurant".equals(mode);
        if (!restaurant && !"standard".equals(mode)) {
            DuoUi.notice(this, DuoUi.t("ui.ws.noheld")); return; }

        // Already held once: ask before holding it again.
        if (!o.held.isEmpty()) {
            // The question names the earlier held sale when there is one, else the customer and
            // total; declining either ends here without reloading.
            if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.ws.heldagain"), o.held))) return;
        } else if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.ws.saleask"),
                o.who(), DuoUi.money(o.total())))) return;
        try {
            // The logged-in user goes to WsOrders.toHeld together with the session and the chosen
            // table.
            UserInfo user = app.getAppUserView().getUser().getUserInfo();

            // A restaurant holds the order at a free table, picked here.
            String[] table = null;
            if (restaurant) {
                // Each free-table row has its display name at [1] and optional extra text at [2];
                // the box items are added in the same order, so the selected index picks the
                // matching row.
                List<String[]> free = WsStore.freeTables(db());
                if (free.isEmpty()) { DuoUi.notice(this, DuoUi.t("ui.ws.notable")); return; }
                JComboBox<String> box = new JComboBox<>();
                for (String[] p : free)
                    box.addItem(p[1] + (p[2].isEmpty() ? "" : "  ·  " + p[2]));
                DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.ws.picktable"),
                        DuoUi.form(DuoUi.t("ui.ws.freetable"), box), 420);
                d.addCancel(DuoUi.t("ui.cancel"));
                d.addMain(DuoUi.t("ui.ok"), () -> true);
                // Closing the dialog without OK abandons the sale without reloading.
                if (!d.open()) return;
                table = free.get(box.getSelectedIndex());
            }

            // table stays null for a standard tickets bag; the returned name is shown to the user
            // in the notice.
            String name = WsOrders.toHeld(db(), app.getSession(), o, user, table);
            DuoUi.notice(this, MessageFormat.format(
                    DuoUi.t(restaurant ? "ui.ws.tabledone" : "ui.ws.saledone"), name));
        } catch (SQLException | RuntimeException e) {
            DuoUi.error(this, String.valueOf(e.getMessage()));
        }
        // Reloads after success and after a caught error alike, so the order's held marker is up
        // to date.
        loadOrders();
    }

    /** The receipt wording for this till's settings. */
    private ReceiptText words() {
        // The false argument is passed to ReceiptText.forSettings as is; delivery notes and sums
        // share this wording.
        return ReceiptText.forSettings(app.getProperties(), false);
    }

    // --- printing -------------------------------------------------------------------------------

    /** Shows a wholesale delivery note for each order in the receipt preview. */
    private void printNotes(List<WsStore.Order> list) {
        // An empty list, such as nothing ticked, gives an error rather than an empty preview.
        if (list.isEmpty()) { DuoUi.error(this, DuoUi.t("ui.ws.picknone")); return; }
        // The shop name falls back to blank, and DuoUi::money formats the amounts on each note.
        DuoReceiptPreview.showText(this, app, WsSlip.notes(list, words(),
                DuoSettings.get(app, "shop.name", ""), DuoUi::money));
    }

    /**
     * Shows a slip summing up the orders in the receipt preview. Uses the orders ticked on the list,
     * or — when none are ticked — every open order in the chosen period.
     */
    private void printSums() {
        List<WsStore.Order> list = checkedOrders();
        if (list.isEmpty()) {
            LocalDate today = LocalDate.now();
            // The fallback ignores the stage box and the search text: it takes open orders in the
            // chosen period from every loaded row.
            for (WsStore.Order o : rows) if (o.open() && inPeriod(o, today)) list.add(o);
        }
        if (list.isEmpty()) { DuoUi.error(this, DuoUi.t("ui.ws.picknone")); return; }
        DuoReceiptPreview.showText(this, app, WsSlip.sums(list, words(),
                DuoSettings.get(app, "shop.name", "")));
    }

    /** Deletes the given orders after asking. */
    private void deleteOrders(List<Object> keys) {
        // keys are order ids, from the ticks or from a single row's action.
        if (keys.isEmpty()) { DuoUi.error(this, DuoUi.t("ui.del.picknone")); return; }
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.ws.deleteask"), keys.size()))) return;
        try {
            // Orders are deleted one at a time; an SQL error stops the loop, so orders before the
            // failing one stay deleted and later ones remain.
            for (Object k : keys) WsStore.delete(db(), String.valueOf(k));
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); }
        // Ticks are cleared and the list reloaded whether or not every delete succeeded.
        orders.checkNone();
        loadOrders();
    }

    // --- customers ------------------------------------------------------------------------------

    /** The customers tab: the store address and the customer list. */
    private JComponent customersPage() {
        // The field is read-only; loadCustomers fills it with the page URL or the no-store text,
        // and the copy button puts exactly that text on the clipboard.
        address.setEditable(false);
        address.setFont(DuoTheme.font(Font.PLAIN, 14));
        address.setPreferredSize(new Dimension(420, 40));
        JButton copy = DuoUi.secondary(DuoUi.t("ui.ws.copy"), "Copy");
        copy.addActionListener(e -> copy(address.getText()));
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.add(address, BorderLayout.CENTER);
        row.add(copy, BorderLayout.EAST);
        JLabel help = new JLabel("<html>" + DuoUi.t("ui.ws.addresshelp") + "</html>");
        help.setForeground(DuoTheme.MUTED);
        help.setFont(DuoTheme.font(Font.PLAIN, 13));
        DuoUi.Card link = new DuoUi.Card(new BorderLayout(0, 8));
        JLabel addressLabel = new JLabel(DuoUi.t("ui.ws.address"));
        addressLabel.setFont(DuoTheme.font(Font.BOLD, 14));
        link.add(addressLabel, BorderLayout.NORTH);
        link.add(row, BorderLayout.CENTER);
        JPanel below = new JPanel(new GridLayout(0, 1, 0, 4));
        below.setOpaque(false);
        below.add(help);
        below.add(customersState);
        link.add(below, BorderLayout.SOUTH);

        // Filled by showState, the same status check used on the orders tab.
        customersState.setFont(DuoTheme.font(Font.PLAIN, 13.5f));

        customers.onAction((key, col) -> customerAction(String.valueOf(key), col));

        JButton add = DuoUi.primary(DuoUi.t("ui.ws.addcustomer"), "UserPlus");
        // Passing null opens the editor in new-customer mode.
        add.addActionListener(e -> editCustomer(null));
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        tools.setOpaque(false);
        tools.add(add);

        return DuoUi.page(DuoUi.stack(18, link, tools, customers));
    }

    /** Loads the customers and shows the site's address. */
    private void loadCustomers() {
        // people is cleared before loading, so a failed query leaves an empty list.
        people.clear();
        try { people.addAll(WsStore.customers(db())); }
        catch (SQLException e) { DuoUi.error(this, e.getMessage()); }

        String url = WsOrders.pageUrl(app.getProperties());
        // An empty pageUrl means no store address, shown with the no-store text instead.
        address.setText(url.isEmpty() ? DuoUi.t("ui.ws.nostore") : url);
        showState(customersState);

        List<Object[]> list = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (WsStore.Customer u : people) {
            // The password column prefers a pending new password, then the time one was set, then
            // the no-password text.
            String pw = !u.newPassword.isEmpty() ? DuoUi.t("ui.ws.pw.waiting")
                    : u.passwordSet != null ? u.passwordSet.format(WHEN)
                    : DuoUi.t("ui.ws.pw.none");
            // Inactive customers show as off whatever their password; active ones without a
            // password get the orange no-password badge.
            DuoUi.Badge badge = !u.active ? new DuoUi.Badge(DuoUi.t("ui.ws.c.off"), DuoTheme.MUTED, DuoUi.GREY_SOFT)
                    : !u.hasPassword() ? new DuoUi.Badge(DuoUi.t("ui.ws.c.nopass"), DuoUi.ORANGE, DuoUi.ORANGE_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.ws.c.on"), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            // The second line of the company cell is the contact, or the till customer name when
            // the contact is blank.
            list.add(new Object[]{new DuoUi.TwoLines(u.shownName(),
                            u.contact.isEmpty() ? u.posName : u.contact),
                    u.login, MessageFormat.format(DuoUi.t("ui.ws.nprod"), u.products),
                    pw, badge, ""});
            keys.add(u.id);
        }
        customers.setRows(list, keys);
    }

    /** The customer with that id, if it is on this window's list. */
    private WsStore.Customer person(String id) {
        // Linear search over people; null when a reload no longer has the id.
        for (WsStore.Customer u : people) if (u.id.equals(id)) return u;
        return null;
    }

    /** The four buttons on a customer's line. */
    private void customerAction(String id, int col) {
        WsStore.Customer u = person(id);
        if (u == null) return;
        // The cases follow the four icons of the actions column: edit, prices, password, and
        // remove as the default.
        switch (col) {
            case 0: editCustomer(u); break;
            case 1: editPrices(u);   break;
            case 2: newPassword(u);  break;
            default:
                if (!DuoUi.confirm(this, MessageFormat.format(
                        DuoUi.t("ui.ws.removeask"), u.shownName()))) return;
                // After a removal WsOrders.listsChanged is called; the list is reloaded even when
                // the removal fails.
                try { WsStore.removeCustomer(db(), u.id); WsOrders.listsChanged(); }
                catch (SQLException e) { DuoUi.error(this, e.getMessage()); }
                loadCustomers();
        }
    }

    /**
     * A customer's details: for a new one, pick the till customer (or make a new one), set the login
     * and a password.
     *
     * <p>{@code old == null} means a new customer. For it the till's own customer list is offered,
     * leaving out the ones already set up; a new till customer is only created when none is picked.
     */
    private void editCustomer(WsStore.Customer old) {
        boolean isNew = old == null;

        // --- the till's customers, to choose from (new customers only) ---------------------------
        List<String[]> pos = new ArrayList<>();              // id, name, phone, email
        // Wholesale customers share their id with the till customer they were made from, so these
        // ids mark the till customers to leave out of the choice.
        Set<String> taken = new LinkedHashSet<>();
        for (WsStore.Customer u : people) taken.add(u.id);
        if (isNew) {
            try {
                // Up to 20000 visible till customers are read, sorted by name; any error ends the
                // editor before it opens.
                for (Object[] r : DuoDb.rows(app, 20000,
                        "SELECT ID, NAME, PHONE, EMAIL FROM customers WHERE VISIBLE = 1 ORDER BY NAME"))
                    if (!taken.contains(DuoDb.s(r[0])))      // not already set up
                        pos.add(new String[]{DuoDb.s(r[0]), DuoDb.s(r[1]), DuoDb.s(r[2]), DuoDb.s(r[3])});
            } catch (SQLException e) { DuoUi.error(this, e.getMessage()); return; }
        }
        // whoRows holds the row behind each item of the box; the first item (null) is a new customer.
        JComboBox<String> who = new JComboBox<>();
        // whoRows stays index-aligned with the items of who; fill rebuilds both together.
        List<String[]> whoRows = new ArrayList<>();
        JTextField find = DuoUi.search(DuoUi.t("ui.cust.find"));
        // fill runs once now and again on every change of the search text, matching name, phone or
        // email. Typing a phone fragment that only one till customer has leaves two items, the
        // new-customer entry and that customer, with the customer selected.
        Runnable fill = () -> {
            String q = find.getText().trim().toLowerCase(Locale.ROOT);
            who.removeAllItems();
            whoRows.clear();
            who.addItem(DuoUi.t("ui.ws.newposcustomer"));
            whoRows.add(null);
            for (String[] p : pos) {
                if (!q.isEmpty()
                        && !(p[1] + " " + p[2] + " " + p[3]).toLowerCase(Locale.ROOT).contains(q))
                    continue;
                who.addItem(p[1] + (p[2].isEmpty() ? "" : "  ·  " + p[2]));
                whoRows.add(p);
            }
            // Found by name, phone or email: while searching, the first match is picked.
            if (!q.isEmpty() && who.getItemCount() > 1) who.setSelectedIndex(1);
        };
        fill.run();
        find.getDocument().addDocumentListener(DuoUi.onChange(fill));

        JTextField company = new JTextField(isNew ? "" : old.company);
        JTextField contact = new JTextField(isNew ? "" : old.contact);
        // For an edit the fields start with the stored company, contact and login.
        JTextField login   = new JTextField(isNew ? "" : old.login);

        // Left blank on an edit, the password stays as it is.
        JTextField pw = new JTextField();
        JButton make = DuoUi.secondary(DuoUi.t("ui.ws.generate"), "RefreshCw");
        // The generate button replaces whatever is typed with a fresh generate() password.
        make.addActionListener(e -> pw.setText(generate()));
        JPanel pwRow = new JPanel(new BorderLayout(8, 0));
        pwRow.setOpaque(false);
        pwRow.add(pw, BorderLayout.CENTER);
        pwRow.add(make, BorderLayout.EAST);

        // New customers start active; an edit keeps the stored flag.
        JCheckBox active = new JCheckBox(DuoUi.t("ui.ws.active"), isNew || old.active);
        active.setOpaque(false);

        // Picking an existing customer pre-fills the company name.
        who.addActionListener(e -> {
            // The company is filled only while it is still blank, so a typed company name survives
            // a change of pick; the first item maps to null and fills nothing.
            int i = who.getSelectedIndex();
            String[] picked = (i >= 0 && i < whoRows.size()) ? whoRows.get(i) : null;
            if (picked != null && company.getText().trim().isEmpty()) company.setText(picked[1]);
        });
        JLabel help = new JLabel("<html>" + DuoUi.t(isNew ? "ui.ws.addhelp" : "ui.ws.edithelp")
                + "</html>");
        help.setForeground(DuoTheme.MUTED);

        // The new-customer form adds the search field and the till-customer box and marks the
        // password as required; the edit form labels it as kept when left blank.
        JPanel form = isNew
                ? DuoUi.form(DuoUi.t("ui.ws.poscustomer"), find, null, who,
                        DuoUi.t("ui.ws.company") + " *", company,
                        DuoUi.t("ui.ws.contact"), contact,
                        DuoUi.t("ui.ws.login") + " *", login, DuoUi.t("ui.ws.password") + " *", pwRow,
                        null, active, null, help)
                : DuoUi.form(DuoUi.t("ui.ws.company") + " *", company,
                        DuoUi.t("ui.ws.contact"), contact,
                        DuoUi.t("ui.ws.login") + " *", login,
                        DuoUi.t("ui.ws.passwordkeep"), pwRow, null, active, null, help);

        DuoUi.Dialog d = new DuoUi.Dialog(this,
                DuoUi.t(isNew ? "ui.ws.addcustomer" : "ui.ws.editcustomer"), form, 520);
        d.addCancel(DuoUi.t("ui.cancel"));
        // The array lets the save lambda hand login and password to the code after open(); it is
        // filled only on a successful save.
        final String[] saved = new String[2];                 // login, password — to show afterwards
        d.addMain(DuoUi.t("ui.save"), () -> {
            // cleanLogin runs before the emptiness check, so a login that cleans down to nothing
            // is refused.
            String l = WsStore.cleanLogin(login.getText());
            String p = pw.getText().trim();
            if (company.getText().trim().isEmpty()) { DuoUi.error(d, DuoUi.t("ui.ws.needcompany")); return false; }
            if (l.isEmpty()) { DuoUi.error(d, DuoUi.t("ui.ws.badlogin")); return false; }
            // A new customer needs a password of at least 4 characters; on an edit the length is
            // only checked when something is typed.
            if (isNew || !p.isEmpty()) {
                if (p.length() < 4) { DuoUi.error(d, DuoUi.t("ui.ws.shortpass")); return false; }
            }
            try {
                Connection c = db();
                // loginOwner is asked whether someone else holds the login; the edited customer's
                // own id is passed to leave that customer out, and a new customer passes an empty
                // id.
                if (WsStore.loginOwner(c, l, isNew ? "" : old.id) != null) {
                    DuoUi.error(d, DuoUi.t("ui.ws.logintakenone")); return false; }
                WsStore.Customer u = new WsStore.Customer();
                if (isNew) {
                    // Existing customer: keep the till's id. None picked: make one.
                    int i = who.getSelectedIndex();
                    String[] picked = (i >= 0 && i < whoRows.size()) ? whoRows.get(i) : null;
                    // No pick, or the first (null) item, makes a new till customer first on the
                    // same connection, and its id becomes the wholesale id.
                    u.id = picked != null ? picked[0] : newPosCustomer(c, company.getText().trim(), l);
                } else {
                    u.id = old.id;
                }
                u.login = l;
                u.company = company.getText().trim();
                u.contact = contact.getText().trim();
                u.active = active.isSelected();
                u.newPassword = p;                            // blank on an edit = keep as it is
                WsStore.saveCustomer(c, u);
                saved[0] = l; saved[1] = p;
                return true;
            } catch (SQLException e) { DuoUi.error(d, e.getMessage()); return false; }
        });
        // On save, lists are reported changed and the customers reloaded; the credentials dialog
        // appears only when a password was typed, so an edit that left it blank shows nothing.
        if (d.open()) { WsOrders.listsChanged(); loadCustomers();
            // A new password is shown to hand over.
            if (!saved[1].isEmpty()) showCredentials(saved[0], saved[1]); }
    }

    /**
     * Creates a new till customer and returns its id. The search key is the login, made unique.
     */
    private String newPosCustomer(Connection c, String name, String login) throws SQLException {
        // The id is a random UUID. The search key tries the login, then login-2, login-3 and so
        // on: if "acme" and "acme-2" are taken, "acme-3" is used.
        String id = UUID.randomUUID().toString();
        String key = login;
        int n = 2;
        while (exists(c, key)) { key = login + "-" + n; n++; }
        // The new till customer is visible, with zero debt limit, not VIP, no discount and no
        // current debt.
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO customers (ID, SEARCHKEY, NAME, VISIBLE, MAXDEBT, ISVIP, DISCOUNT, CURDEBT)"
                + " VALUES (?, ?, ?, 1, 0, 0, 0, 0)")) {
            st.setString(1, id); st.setString(2, key); st.setString(3, name); st.executeUpdate();
        }
        return id;
    }

    /**
     * Whether any till customer already has this search key; one row is enough.
     */
    private static boolean exists(Connection c, String searchKey) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("SELECT 1 FROM customers WHERE SEARCHKEY = ?")) {
            st.setString(1, searchKey);
            try (java.sql.ResultSet rs = st.executeQuery()) { return rs.next(); }
        }
    }

    /**
     * Sets a fresh password for an existing customer: generates one, saves it and shows it to hand over.
     */
    private void newPassword(WsStore.Customer u) {
        // The dialog opens with a password already generated, which can be regenerated or edited.
        JTextField pw = new JTextField(generate());
        JButton make = DuoUi.secondary(DuoUi.t("ui.ws.generate"), "RefreshCw");
        make.addActionListener(e -> pw.setText(generate()));
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.add(pw, BorderLayout.CENTER);
        row.add(make, BorderLayout.EAST);
        JLabel help = new JLabel("<html>" + DuoUi.t("ui.ws.newpasshelp") + "</html>");
        help.setForeground(DuoTheme.MUTED);
        DuoUi.Dialog d = new DuoUi.Dialog(this,
                MessageFormat.format(DuoUi.t("ui.ws.newpasstitle"), u.shownName()),
                DuoUi.form(DuoUi.t("ui.ws.login"), new JLabel(u.login),
                        DuoUi.t("ui.ws.password"), row, null, help), 480);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.save"), () -> {
            String p = pw.getText().trim();
            // The same 4-character minimum as in editCustomer.
            if (p.length() < 4) { DuoUi.error(d, DuoUi.t("ui.ws.shortpass")); return false; }
            try { WsStore.setNewPassword(db(), u.id, p); } catch (SQLException e) {
                DuoUi.error(d, e.getMessage()); return false; }
            return true;
        });
        // After a save WsOrders.soon is called, the list reloads and the saved password is shown
        // for handing over; cancelling leaves the stored password as it was.
        if (d.open()) { WsOrders.soon(); loadCustomers(); showCredentials(u.login, pw.getText().trim()); }
    }

    /** Shows a customer's address, login and password so they can be given them. */
    private void showCredentials(String login, String password) {
        // A missing page URL shows as "-" in the text.
        String url = WsOrders.pageUrl(app.getProperties());
        String text = MessageFormat.format(DuoUi.t("ui.ws.credtext"),
                url.isEmpty() ? "-" : url, login, password);
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(DuoTheme.font(Font.PLAIN, 14));
        area.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel help = new JLabel("<html>" + DuoUi.t("ui.ws.credhelp") + "</html>");
        help.setForeground(DuoTheme.MUTED);

        JPanel box = new JPanel(new BorderLayout(0, 10));
        box.setOpaque(false);
        box.add(area, BorderLayout.CENTER);
        box.add(help, BorderLayout.SOUTH);

        DuoUi.Dialog d = new DuoUi.Dialog(this, DuoUi.t("ui.ws.credtitle"), box, 520);
        // The copy button copies the same text the area shows.
        d.addExtra(DuoUi.t("ui.ws.copy"), "Copy", () -> copy(text));
        d.addMain(DuoUi.t("ui.ok"), () -> true);
        d.open();
    }

    /** Puts the text on the system clipboard. */
    private static void copy(String text) {
        // The null owner means nothing is notified when the clipboard contents are later replaced.
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(text), null);
    }

    /** A password that can be read to someone (no lookalike letters or digits). */
    static String generate() {
        // 31 characters drawn 8 times with SecureRandom, which gives 31^8, about 8.5 × 10^11,
        // possible passwords.
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(chars.charAt(r.nextInt(chars.length())));
        return b.toString();
    }

    /**
     * What one customer pays for what — chosen product by product, set from the retail price by
     * percentage, or copied from another customer.
     */
    private void editPrices(WsStore.Customer u) {
        // Offered rows also hold p[2], shown after the category in the name label. mine maps
        // product id to this customer's price; a product found in it starts ticked with that
        // price.
        List<String[]> offered;                       // [0] id, [1] name, [3] category, [4] retail
        Map<String, Double> mine;
        try {
            offered = WsCatalog.offered(db());
            mine = WsStore.prices(db(), u.id);
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); return; }

        // With no products on offer there is nothing to price, so no dialog opens.
        if (offered.isEmpty()) { DuoUi.notice(this, DuoUi.t("ui.ws.noproducts")); return; }

        // One row per product: tick, name, retail price, and the customer's own price.
        JPanel list = new JPanel(new GridBagLayout());
        list.setBackground(Color.WHITE);
        List<JCheckBox> ticks = new ArrayList<>();
        List<JTextField> fields = new ArrayList<>();
        List<JComponent[]> lines = new ArrayList<>();          // so the search can show them
        // One GridBagConstraints is reused for every cell; only gridx, gridy and weightx change,
        // and the name column alone takes extra width.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 6, 3, 6);
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        String[] heads = {"", DuoUi.t("ui.ws.col.product"),
                DuoUi.t("ui.ws.retail"), DuoUi.t("ui.ws.price")};
        for (int i = 0; i < heads.length; i++) {
            JLabel h = new JLabel(heads[i]);
            h.setFont(DuoTheme.font(Font.BOLD, 12.5f));
            h.setForeground(DuoTheme.MUTED);
            c.gridx = i; c.weightx = (i == 1 ? 1 : 0);
            list.add(h, c);
        }
        for (String[] p : offered) {
            c.gridy++;
            Double price = mine.get(p[0]);

            // A row starts ticked when the customer already has a price for that product.
            JCheckBox tick = new JCheckBox("", price != null);
            tick.setOpaque(false);
            // Product and category texts go through esc because they are placed inside HTML.
            JLabel name = new JLabel("<html><b>" + esc(p[1]) + "</b> <span style='color:#64748b'>"
                    + esc(p[3]) + (p[2].isEmpty() ? "" : " · " + esc(p[2])) + "</span></html>");
            name.setFont(DuoTheme.font(Font.PLAIN, 13.5f));
            // The retail text is parsed with Double.parseDouble here for display and again for
            // percentage pricing.
            JLabel retail = new JLabel(DuoUi.money(Double.parseDouble(p[4])));
            retail.setForeground(DuoTheme.MUTED);

            JTextField field = new JTextField(price == null ? "" : plain(price), 8);
            field.setHorizontalAlignment(JTextField.RIGHT);
            field.setFont(DuoTheme.font(Font.PLAIN, 14));
            // Typing a price ticks the row; clearing the field does not untick it.
            field.getDocument().addDocumentListener(DuoUi.onChange(() -> {
                if (!field.getText().trim().isEmpty() && !tick.isSelected()) tick.setSelected(true);
            }));

            c.gridx = 0; c.weightx = 0; list.add(tick, c);
            c.gridx = 1; c.weightx = 1; list.add(name, c);
            c.gridx = 2; c.weightx = 0; list.add(retail, c);
            c.gridx = 3;                list.add(field, c);

            ticks.add(tick); fields.add(field);
            // lines, ticks and fields stay index-aligned with offered, which the search, tick-all,
            // percentage and copy actions all rely on.
            lines.add(new JComponent[]{tick, name, retail, field});
        }
        // Glue in the last row takes the vertical weight, keeping the rows at the top when the
        // list is short.
        c.gridy++; c.weighty = 1;
        list.add(Box.createGlue(), c);

        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(680, 420));
        scroll.getVerticalScrollBar().setUnitIncrement(24);

        JTextField find = DuoUi.search(DuoUi.t("ui.ws.search"));
        // A row that does not match has all four parts hidden; matching uses name, p[2] and
        // category.
        find.getDocument().addDocumentListener(DuoUi.onChange(() -> {
            String q = find.getText().trim().toLowerCase(Locale.ROOT);
            for (int i = 0; i < offered.size(); i++) {
                String[] p = offered.get(i);
                boolean show = q.isEmpty()
                        || (p[1] + " " + p[2] + " " + p[3]).toLowerCase(Locale.ROOT).contains(q);
                for (JComponent part : lines.get(i)) part.setVisible(show);
            }
            list.revalidate();
            list.repaint();
        }));

        // Ticks all shown rows, or unticks them when they are all ticked already.
        JButton all = DuoUi.secondary(DuoUi.t("ui.ws.tickall"), "ListChecks");
        all.addActionListener(e -> {
            // any is true when some shown row is unticked, and every shown row is then set to any.
            // With three shown rows of which two are ticked, the third gets ticked; with all three
            // ticked, all are unticked. Hidden rows are untouched.
            boolean any = false;
            for (int i = 0; i < ticks.size(); i++) any |= lines.get(i)[0].isVisible()
                    && !ticks.get(i).isSelected();
            for (int i = 0; i < ticks.size(); i++)
                if (lines.get(i)[0].isVisible()) ticks.get(i).setSelected(any);
        });

        // Sets the ticked, shown prices to a percentage of the retail price, rounded to cents.
        JTextField pct = new JTextField("80", 4);
        pct.setHorizontalAlignment(JTextField.RIGHT);
        JButton apply = DuoUi.secondary(DuoUi.t("ui.ws.applypct"), "Percent");
        apply.addActionListener(e -> {
            // A blank, zero or unreadable percentage does nothing.
            double v = WsCatalogNumber.of(pct.getText());
            if (v <= 0) return;
            for (int i = 0; i < ticks.size(); i++) {
                if (!ticks.get(i).isSelected() || !lines.get(i)[0].isVisible()) continue;
                double retail = Double.parseDouble(offered.get(i)[4]);
                // retail × v is the price in cents at that percentage; rounding and dividing by
                // 100 keeps whole cents. Retail 12.49 at 80 gives 999.2, rounded to 999, shown as
                // 9.99.
                fields.get(i).setText(plain(Math.round(retail * v) / 100.0));
            }
        });

        // Copying from a customer that is already set up.
        JComboBox<String> from = new JComboBox<>();
        List<WsStore.Customer> others = new ArrayList<>();
        // Only other customers with at least one product price are offered as sources.
        for (WsStore.Customer o : people) if (!o.id.equals(u.id) && o.products > 0) {
            others.add(o); from.addItem(o.shownName()); }
        JButton take = DuoUi.secondary(DuoUi.t("ui.ws.copyfrom"), "Copy");
        take.addActionListener(e -> {
            int i = from.getSelectedIndex();
            if (i < 0) return;
            try {
                // Copying replaces every row, hidden ones included: products the source has no
                // price for are unticked and emptied.
                Map<String, Double> theirs = WsStore.prices(db(), others.get(i).id);
                for (int k = 0; k < offered.size(); k++) {
                    Double v = theirs.get(offered.get(k)[0]);
                    ticks.get(k).setSelected(v != null);
                    fields.get(k).setText(v == null ? "" : plain(v));
                }
            } catch (SQLException ex) { DuoUi.error(this, ex.getMessage()); }
        });

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        tools.setOpaque(false);
        tools.add(all);
        tools.add(new JLabel(DuoUi.t("ui.ws.retailpct")));
        tools.add(pct);
        tools.add(new JLabel("%"));
        tools.add(apply);
        // The copy controls appear only when there is someone to copy from.
        if (!others.isEmpty()) { tools.add(from); tools.add(take); }

        JLabel help = new JLabel("<html>" + DuoUi.t("ui.ws.priceshelp") + "</html>");
        help.setForeground(DuoTheme.MUTED);

        JPanel box = new JPanel(new BorderLayout(0, 10));
        box.setOpaque(false);
        JPanel north = new JPanel(new GridLayout(0, 1, 0, 8));
        north.setOpaque(false);
        north.add(find);
        north.add(tools);
        box.add(north, BorderLayout.NORTH);
        box.add(scroll, BorderLayout.CENTER);
        box.add(help, BorderLayout.SOUTH);

        DuoUi.Dialog d = new DuoUi.Dialog(this, MessageFormat.format(
                DuoUi.t("ui.ws.pricestitle"), u.shownName()), box, 760);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(DuoUi.t("ui.save"), () -> {
            // LinkedHashMap keeps the offered order; unticked rows are not in the map handed to
            // savePrices.
            Map<String, Double> chosen = new LinkedHashMap<>();
            for (int i = 0; i < offered.size(); i++) {
                if (!ticks.get(i).isSelected()) continue;
                // A ticked row needs a price above 0; blank reads as 0 and unreadable text as -1,
                // and either stops the save with an error naming that product.
                double v = WsCatalogNumber.of(fields.get(i).getText());
                if (v <= 0) {
                    DuoUi.error(d, MessageFormat.format(DuoUi.t("ui.ws.needprice"), offered.get(i)[1]));
                    return false;
                }
                chosen.put(offered.get(i)[0], v);
            }
            try { WsStore.savePrices(db(), u.id, chosen); }
            catch (SQLException e) { DuoUi.error(d, e.getMessage()); return false; }
            return true;
        });
        // After a save the lists are reported changed and the customers reloaded, so the product
        // count in the table follows.
        if (d.open()) { WsOrders.listsChanged(); loadCustomers(); }
    }

    /** Reads a typed amount with comma or dot as decimal mark; blank is 0, unreadable is -1. */
    static final class WsCatalogNumber {
        private WsCatalogNumber() { }

        /**
         * Spaces are removed first. The later separator decides: a comma after any dot is the
         * decimal mark ("1.234,56" gives 1234.56, "1,5" gives 1.5), and a dot after a comma is the
         * decimal mark ("1,234.56" gives 1234.56).
         */
        static double of(String s) {
            String t = s == null ? "" : s.trim().replace(" ", "");
            if (t.isEmpty()) return 0;
            int comma = t.lastIndexOf(','), dot = t.lastIndexOf('.');
            if (comma > dot) t = t.replace(".", "").replace(',', '.');
            else if (dot > comma && comma >= 0) t = t.replace(",", "");
            else if (dot >= 0 && t.length() - dot - 1 == 3 && t.indexOf('.') == dot && !t.startsWith("0"))
                t = t.replace(".", "");
            // A single dot with exactly three digits after it and no leading zero is read as a
            // thousands mark: "1.234" gives 1234, while "0.125" and "12.5" stay decimals. Text
            // Double cannot parse returns -1, and a leading minus parses to a negative number.
            try { return Double.parseDouble(t); } catch (NumberFormatException e) { return -1; }
        }
    }

    /** A number rounded to cents, without trailing zeros or exponent. */
    private static String plain(double v) {
        // Rounds half up to cents, then strips zeros: 10.0 gives "10", 9.5 gives "9.5", 3.14159
        // gives "3.14".
        return BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    /** Escapes text for an HTML label. */
    private static String esc(String s) {
        // The ampersand is replaced first so the entities added after it are not escaped twice;
        // quotes are left as they are.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // --- page settings --------------------------------------------------------------------------

    /** What the shop sells, the days it will deliver, and the rules it runs by. */
    private JComponent settingsPage() {
        // The category boxes start empty; loadSettings fills them each time this tab is loaded.
        categoryBoxes.setOpaque(false);
        DuoUi.Card cats = DuoUi.section(DuoUi.t("ui.ws.set.categories"), "Package",
                DuoTheme.PRIMARY, wrap(categoryBoxes, "ui.ws.set.categorieshelp"));

        // Weekdays and dates without delivery.
        JPanel days = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        days.setOpaque(false);
        for (int i = 0; i < 7; i++) {
            // DayOfWeek.of(1) is Monday, so the boxes run Monday to Sunday, labelled in the
            // default locale's short form.
            offDays[i] = new JCheckBox(DayOfWeek.of(i + 1)
                    .getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault()));
            offDays[i].setOpaque(false);
            days.add(offDays[i]);
        }
        offDates.setLineWrap(true);
        offDates.setFont(DuoTheme.font(Font.PLAIN, 14));
        JScrollPane datesScroll = new JScrollPane(offDates);
        datesScroll.setPreferredSize(new Dimension(400, 80));

        // The tooltip shows the expected hour:minute form.
        cutoff.setToolTipText("18:00");

        JPanel dayForm = DuoUi.form(
                DuoUi.t("ui.ws.set.mindays"), minDays,
                DuoUi.t("ui.ws.set.cutoff"), cutoff,
                DuoUi.t("ui.ws.set.offdays"), days,
                DuoUi.t("ui.ws.set.offdates"), datesScroll,
                null, helpLabel("ui.ws.set.dayshelp"));
        DuoUi.Card when = DuoUi.section(DuoUi.t("ui.ws.set.days"), "Calendar",
                DuoUi.PURPLE, dayForm);

        JPanel orderForm = DuoUi.form(
                DuoUi.t("ui.ws.set.minamount"), minAmount,
                DuoUi.t("ui.ws.set.note"), note,
                null, helpLabel("ui.ws.set.notehelp"));
        DuoUi.Card rules = DuoUi.section(DuoUi.t("ui.ws.set.orders"), "ShoppingBag",
                DuoUi.GREEN, orderForm);

        // --- contact --------------------------------------------------------------------------
        waOpen.setOpaque(false);

        // Sends a test mail to the typed address, in the chosen language.
        JButton mailTest = DuoUi.secondary(DuoUi.t("ui.ws.set.mailtest"), "Mail");
        // The address is checked first, and the button is disabled while the mail is sent so a
        // second send cannot start alongside it.
        mailTest.addActionListener(e -> {
            String to = email.getText().trim();
            if (!DuoCardImage.isEmail(to)) { DuoUi.error(this, DuoUi.t("ui.mail.noaddress")); return; }
            mailTest.setEnabled(false);
            // The language chosen in the box, not the saved one.
            String lang = WsStore.MSG_LANGS[msgLang.getSelectedIndex()];
            // The send runs in doInBackground off the event thread; done runs back on the event
            // thread, re-enables the button and reports. A null result from mailTest means sent,
            // any text is the problem, and an exception from get is reported by its message.
            new SwingWorker<String, Void>() {
                @Override protected String doInBackground() {
                    return WsOrders.mailTest(app.getProperties(), to, lang);
                }
                @Override protected void done() {
                    mailTest.setEnabled(true);
                    String problem;
                    try { problem = get(); } catch (Exception ex) { problem = String.valueOf(ex.getMessage()); }
                    if (problem == null)
                        DuoUi.notice(DuoWholesalePanel.this,
                                MessageFormat.format(DuoUi.t("ui.ws.set.mailsent"), to));
                    else
                        DuoUi.error(DuoWholesalePanel.this,
                                MessageFormat.format(DuoUi.t("ui.ws.mailerror"), problem));
                }
            }.execute();
        });
        JPanel mailRow = new JPanel(new BorderLayout(8, 0));
        mailRow.setOpaque(false);
        mailRow.add(email, BorderLayout.CENTER);
        mailRow.add(mailTest, BorderLayout.EAST);

        DuoUi.Card told = DuoUi.section(DuoUi.t("ui.ws.set.told"), "Bell", DuoUi.ORANGE,
                DuoUi.form(
                        DuoUi.t("ui.ws.set.wa"), wa,
                        null, waOpen,
                        DuoUi.t("ui.ws.set.email"), mailRow,
                        DuoUi.t("ui.ws.set.msglang"), msgLang,
                        null, helpLabel("ui.ws.set.toldhelp")));

        JButton save = DuoUi.primary(DuoUi.t("ui.save"), "Save");
        // Nothing on this page is stored until Save; leaving the tab and coming back reloads the
        // stored values over unsaved edits.
        save.addActionListener(e -> saveSettings());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.setOpaque(false);
        buttons.add(save);

        JLabel receive = helpLabel("ui.ws.set.receivehelp");

        return DuoUi.page(DuoUi.stack(18, cats, when, rules, told, receive, buttons));
    }

    /** A wrapping help line for under a box. */
    private static JLabel helpLabel(String key) {
        JLabel l = new JLabel("<html>" + DuoUi.t(key) + "</html>");
        l.setForeground(DuoTheme.MUTED);
        l.setFont(DuoTheme.font(Font.PLAIN, 13));
        return l;
    }

    /** A widget with its help line under it. */
    private static JComponent wrap(JComponent content, String helpKey) {
        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setOpaque(false);
        p.add(content, BorderLayout.CENTER);
        p.add(helpLabel(helpKey), BorderLayout.SOUTH);
        return p;
    }

    /** Fills the settings page with what is saved and the categories there are. */
    private void loadSettings() {
        // Boxes are removed first so repeated loads do not pile up duplicates. Each box keeps its
        // category id under the client property "id", which saveSettings reads back.
        categoryBoxes.removeAll();
        try {
            Connection c = db();
            Set<String> chosen = WsStore.list(c, "ws.categories");
            // Up to 2000 categories, by name; a box is ticked when its id is in the stored
            // ws.categories list.
            for (Object[] r : DuoDb.rows(app, 2000, "SELECT ID, NAME FROM categories ORDER BY NAME")) {
                JCheckBox b = new JCheckBox(DuoDb.s(r[1]), chosen.contains(DuoDb.s(r[0])));
                b.setOpaque(false);
                b.setFont(DuoTheme.font(Font.PLAIN, 14));
                b.putClientProperty("id", DuoDb.s(r[0]));
                categoryBoxes.add(b);
            }
            // A stored value that is not a whole number falls back to 1, then is kept within 0 to
            // 30 to suit the spinner model: "45" shows as 30.
            minDays.setValue(Math.max(0, Math.min(30, intOf(WsStore.setting(c, "ws.mindays", "1"), 1))));
            cutoff.setText(WsStore.setting(c, "ws.cutoff", ""));
            Set<String> off = WsStore.list(c, "ws.offdays");
            for (int i = 0; i < 7; i++) offDays[i].setSelected(off.contains(String.valueOf(i + 1)));
            offDates.setText(String.join(", ", WsStore.list(c, "ws.offdates")));
            minAmount.setText(WsStore.setting(c, "ws.minamount", ""));
            note.setText(WsStore.setting(c, "ws.note", ""));
            String number = WsStore.setting(c, "ws.wa", "");
            // The number is stored without a plus; one is put back for display, and whatsAppNumber
            // reduces it to digits again on save.
            wa.setText(number.isEmpty() ? "" : "+" + number);
            // Only the exact text "false" turns the option off; a missing setting defaults to on.
            waOpen.setSelected(!"false".equals(WsStore.setting(c, "ws.waopen", "true")));
            // The stored language goes through WsStore.msgLang, and its position in MSG_LANGS
            // selects the box item.
            msgLang.setSelectedIndex(java.util.Arrays.asList(WsStore.MSG_LANGS)
                    .indexOf(WsStore.msgLang(WsStore.setting(c, "ws.msglang", ""))));
            email.setText(WsStore.setting(c, "ws.email", ""));
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); }
        // revalidate and repaint make the rebuilt boxes appear in the panel already on screen.
        categoryBoxes.revalidate();
        categoryBoxes.repaint();
    }

    /** Checks and saves the page settings. */
    private void saveSettings() {
        List<String> cats = new ArrayList<>();
        // Ticked boxes give the category ids stored on them by loadSettings.
        for (Component comp : categoryBoxes.getComponents())
            if (comp instanceof JCheckBox && ((JCheckBox) comp).isSelected())
                cats.add(String.valueOf(((JCheckBox) comp).getClientProperty("id")));

        String cut = cutoff.getText().trim();
        // Blank is allowed. The hour runs 0 to 23 with an optional leading digit and the minutes
        // 00 to 59: "7:30", "07:30" and "23:59" pass, "24:00" and "7:5" do not.
        if (!cut.isEmpty() && !cut.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
            DuoUi.error(this, DuoUi.t("ui.ws.set.badcutoff")); return; }

        List<String> dates = new ArrayList<>();
        // Parts split on commas, semicolons and whitespace; each must parse as an ISO date, and
        // the first that does not stops the save and is named in the error. Parsed dates are
        // stored in ISO form.
        for (String part : offDates.getText().split("[,;\\s]+")) {
            String d = part.trim();
            if (d.isEmpty()) continue;
            try { dates.add(LocalDate.parse(d).toString()); }   // ISO dates only
            catch (RuntimeException e) {
                DuoUi.error(this, MessageFormat.format(DuoUi.t("ui.ws.set.baddate"), d)); return; }
        }

        List<String> off = new ArrayList<>();
        // Ticked weekdays are stored as 1 for Monday through 7 for Sunday, matching DayOfWeek.
        for (int i = 0; i < 7; i++) if (offDays[i].isSelected()) off.add(String.valueOf(i + 1));

        // Blank means no minimum. Unreadable text reads as -1 and a typed negative stays negative,
        // so both are refused; zero is stored as an empty value.
        double min = minAmount.getText().trim().isEmpty() ? 0
                : WsCatalogNumber.of(minAmount.getText());
        if (min < 0) { DuoUi.error(this, DuoUi.t("ui.ws.set.badamount")); return; }

        // Digits only, in international form.
        String number = DuoCardImage.whatsAppNumber(wa.getText(),
                DuoSettings.get(app, "wa.country", ""));
        if (!wa.getText().trim().isEmpty() && !number.matches("\\d{8,15}")) {
            DuoUi.error(this, DuoUi.t("ui.ws.set.badwa")); return; }
        if (!email.getText().trim().isEmpty() && !DuoCardImage.isEmail(email.getText())) {
            DuoUi.error(this, DuoUi.t("ui.mail.noaddress")); return; }

        // Values are gathered only after every check has passed, so a refused field saves nothing
        // at all.
        Map<String, String> values = new HashMap<>();
        values.put("ws.wa", number);
        values.put("ws.waopen", String.valueOf(waOpen.isSelected()));
        values.put("ws.msglang", WsStore.MSG_LANGS[msgLang.getSelectedIndex()]);
        values.put("ws.email", email.getText().trim());
        values.put("ws.categories", String.join(",", cats));
        values.put("ws.mindays", String.valueOf(minDays.getValue()));
        values.put("ws.cutoff", cut);
        values.put("ws.offdays", String.join(",", off));
        values.put("ws.offdates", String.join(",", dates));
        values.put("ws.minamount", min == 0 ? "" : plain(min));
        values.put("ws.note", note.getText().trim());
        try {
            // After saving, WsOrders.listsChanged is called and a notice confirms it.
            WsStore.saveSettings(db(), values);
            WsOrders.listsChanged();
            DuoUi.notice(this, DuoUi.t("ui.ws.set.saved"));
        } catch (SQLException e) { DuoUi.error(this, e.getMessage()); }
        // This also runs after a failed save, replacing the typed values with the stored ones.
        loadSettings();                          // show what was saved
    }

    /** The whole number in s, or def when it does not parse. */
    private static int intOf(String s, int def) {
        // Catching RuntimeException covers both a null s and text that is not a whole number.
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
    }

    // --- frame ----------------------------------------------------------------------------------

    @Override public String getTitle()    { return DuoUi.t("ui.ws.title"); }
    @Override public String getSubtitle() { return DuoUi.t("ui.ws.subtitle"); }
    /**
     * No buttons are added to the frame header for this page.
     */
    @Override public JComponent[] getHeaderActions() { return new JComponent[0]; }

    @Override
    public void activate() throws BasicException {
        // refresh is one stored Runnable rather than a new method reference made here, so
        // removeListener in deactivate receives the same object that was added.
        WsOrders.addListener(refresh);          // work that lands here while the window is shown
        reload();
    }

    @Override
    public boolean deactivate() {
        // Always allows leaving; with the listener removed, later pulls no longer reload this
        // hidden panel.
        WsOrders.removeListener(refresh);
        return true;
    }

    @Override
    public JComponent getComponent() {
        // The panel itself is the view's component.
        return this;
    }
}
