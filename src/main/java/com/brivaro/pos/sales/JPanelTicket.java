/*
 * Runs the sales screen as one stateful panel. The current cart is ticket; editing is the stored
 * sale it replaces; placeId and placeName mark an open restaurant table; seated is a reservation
 * guest waiting for a table. A deck of cards switches between the sale view, the floors and the
 * reservations. activate picks the card, opening a pending edit handed over by editNext, the
 * floors in restaurant mode, or a new cart. Product and line actions change ticket and then call
 * refresh, which recalculates taxes and redraws the table and sums. Paying goes through
 * pay(TicketInfo), which loops over the pay panel until the sale is paid or dropped, then calls
 * save. save stores the sale, and afterSale and print follow. Table tickets live in sharedtickets
 * and are locked while open here. parkTable stores and unlocks a table, closeTable deletes it, and
 * sendKitchen prints lines flagged UPDATED.
 */
package com.brivaro.pos.sales;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.arca.ArcaInvoicing;
import com.brivaro.pos.customers.CustomerInfo;
import com.brivaro.pos.customers.CustomerInfoExt;
import com.brivaro.pos.food.FoodChoice;
import com.brivaro.pos.food.FoodConfig;
import com.brivaro.pos.food.FoodOptionDialog;
import com.brivaro.pos.food.FoodOrderBar;
import com.brivaro.pos.food.FoodOrders;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.DataLogicSales;
import com.brivaro.pos.forms.DataLogicSystem;
import com.brivaro.pos.forms.EditionChoice;
import com.brivaro.pos.forms.JPanelView;
import com.brivaro.pos.online.Delivery;
import com.brivaro.pos.payment.JPaymentDiscount;
import com.brivaro.pos.payment.JPaymentFee;
import com.brivaro.pos.payment.JPaymentInterface;
import com.brivaro.pos.payment.JPaymentNotifier;
import com.brivaro.pos.payment.PaymentInfo;
import com.brivaro.pos.printer.TicketParser;
import com.brivaro.pos.ticket.ProductInfoExt;
import com.brivaro.pos.ticket.ProductOptions;
import com.brivaro.pos.ticket.TaxInfo;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ticket.TicketLineInfo;
import com.brivaro.pos.ui.DuoCoupons;
import com.brivaro.pos.ui.DuoCustomersPanel;
import com.brivaro.pos.ui.DuoDb;
import com.brivaro.pos.ui.DuoDeliveryDialog;
import com.brivaro.pos.ui.DuoFloorOrder;
import com.brivaro.pos.ui.DuoLoyalty;
import com.brivaro.pos.ui.DuoPage;
import com.brivaro.pos.ui.DuoParcelDialog;
import com.brivaro.pos.ui.DuoPlaceKinds;
import com.brivaro.pos.ui.DuoPrintLog;
import com.brivaro.pos.ui.DuoProductsPanel;
import com.brivaro.pos.ui.DuoRefundDialog;
import com.brivaro.pos.ui.DuoReservationsPanel;
import com.brivaro.pos.ui.DuoSettings;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;
import com.brivaro.pos.ui.DuoVariants;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import lombok.extern.slf4j.Slf4j;

/**
 * The sales screen: products are added from the catalogue or by code, the
 * cart holds the lines with their quantity, price and discounts and the
 * customer, and the sale is paid through {@link DuoPayPanel}, saved, handed
 * to the after-sale hooks and printed.
 *
 * <p>With {@code machine.ticketsbag = restaurant} the screen opens on the
 * tables: a table's ticket is parked in sharedtickets under the place id
 * (locked while it is open here), its new lines are sent to the kitchen, and
 * it is reopened from the tables. With {@code standard} a sale can be held
 * and taken back later.
 */
@Slf4j
public abstract class JPanelTicket extends JPanel implements JPanelView, DuoPage {

    /** A sale to open for editing on the next activate(): {ticket number, ticket type}. */
    private static volatile int[] pendingEdit;

    /** Line flag: not yet sent to the kitchen. */
    static final String UPDATED = "ticket.updated";

    /**
     * Source of the data beans, properties, the current user, the cash index and the ticket
     * device.
     */
    protected final AppView app;
    private final DataLogicSales dlSales;
    private final DataLogicSystem dlSystem;
    private final DataLogicReceipts dlReceipts;
    /**
     * Starts with no taxes; activate replaces it with the current tax list, so a tax changed
     * elsewhere applies from the next activation.
     */
    private TaxesLogic taxes = new TaxesLogic(new ArrayList<>());

    /**
     * The cart shown on screen. It stays null until activate, newTicket or openTable sets it,
     * which is why LinesModel and addProduct check for null.
     */
    private TicketInfo ticket;
    /** The stored sale being edited, or null. */
    private TicketInfo editing;
    /** The place (restaurant) whose ticket is open, and its name; null otherwise. */
    private String placeId;
    private String placeName;
    /** A reservation's guest waiting for a table. */
    private CustomerInfo seated;

    private final CardLayout cards = new CardLayout();
    /**
     * Holds the "sale" and "floors" cards, plus "reservations", which floorView adds.
     */
    private final JPanel deck = new JPanel(cards);
    private final JTabbedPane floorTabs = new JTabbedPane();
    private final JTextField code = new JTextField();
    private final DuoCustomerBox customerBox;
    private final FoodOrderBar foodBar;
    private final LinesModel model = new LinesModel();
    /**
     * The table reads the cart through LinesModel, so every change to ticket needs refresh to fire
     * the model.
     */
    private final JTable lines = new JTable(model);
    private final JLabel placeLabel = new JLabel();
    private final JLabel subtotal = new JLabel();
    private final JLabel tax = new JLabel();
    private final JLabel total = new JLabel();
    /**
     * Its text is rewritten by refresh to show the total beside the caption.
     */
    private final JButton pay = DuoUi.primary(AppLocal.getIntString("ui.cart.pay"), "Wallet");
    /**
     * Also passed to DuoPayPanel.show as its parent component.
     */
    private final JPanel cart = new JPanel(new BorderLayout(0, 8));

    protected JPanelTicket(AppView app) {
        super(new BorderLayout());
        this.app = app;
        // The three data objects are looked up by class name from the app, so they must be
        // registered there before this panel is built.
        this.dlSales = (DataLogicSales) app.getBean(DataLogicSales.class.getName());
        this.dlSystem = (DataLogicSystem) app.getBean(DataLogicSystem.class.getName());
        this.dlReceipts = (DataLogicReceipts) app.getBean(DataLogicReceipts.class.getName());
        setBackground(DuoTheme.PAGE);

        // The three callbacks pick an existing customer, clear the customer, and add a new
        // customer who is then picked at once.
        customerBox = new DuoCustomerBox(app, this::pickCustomer, () -> setCustomer(null),
                () -> {
                    String id = DuoCustomersPanel.addCustomer(this, app);
                    if (id != null) {
                        pickCustomer(id);
                    }
                });
        // After the customer box closes, focus returns to the code field so the next scan lands
        // there.
        customerBox.setAfterClose(() -> code.requestFocusInWindow());
        // Built only in food mode. Its ticket supplier is a lambda, so it always reads the current
        // cart even after ticket is replaced.
        foodBar = food() ? new FoodOrderBar(() -> ticket, this::sendFood, this::foodOptions) : null;

        deck.setOpaque(false);
        deck.add(saleView(), "sale");
        // floorView runs here, after saleView, and also adds the reservations card to the deck.
        deck.add(floorView(), "floors");
        add(deck, BorderLayout.CENTER);
    }

    /** The product grid; it reports the id of the product pressed. */
    protected abstract JComponent catalog(Consumer<String> onProduct);

    /** Reads the product grid again. */
    protected abstract void reloadCatalog();

    /**
     * Opens a stored sale for editing on the next {@link #activate()}. The caller has checked
     * the permission and that the sale is neither a refund nor refunded.
     */
    public static void editNext(int ticketId, int ticketType) {
        // Kept in a static volatile field, so a request made elsewhere reaches whichever instance
        // activates next; a later call overwrites an earlier one that was never used.
        pendingEdit = new int[]{ticketId, ticketType};
    }

    // ------------------------------------------------------------------ settings

    private boolean restaurant() {
        // restaurant and holding test the same property for different values, so at most one
        // holds; any other value enables neither mode.
        return "restaurant".equals(app.getProperties().getProperty("machine.ticketsbag"));
    }

    private boolean holding() {
        return "standard".equals(app.getProperties().getProperty("machine.ticketsbag"));
    }

    private static boolean food() {
        // Food mode is on with the duopos.food system property or when the edition is food-only.
        return Boolean.getBoolean("duopos.food") || EditionChoice.foodOnly();
    }

    // ------------------------------------------------------------------ layout

    private JComponent saleView() {
        code.putClientProperty("JTextField.placeholderText", AppLocal.getIntString("ui.cart.code"));
        code.putClientProperty("JTextField.leadingIcon", com.brivaro.pos.ui.DuoIcons.get("ScanBarcode", 16, DuoTheme.MUTED));
        code.setFont(DuoTheme.font(Font.PLAIN, 15));
        code.setPreferredSize(new Dimension(200, 44));
        // Enter in the code field runs the lookup.
        code.addActionListener(e -> enterCode());

        JPanel left = new JPanel(new BorderLayout(0, 12));
        left.setOpaque(false);
        left.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 10));
        left.add(code, BorderLayout.NORTH);
        // A press in the catalogue adds one of that product through addProduct(String).
        left.add(catalog(this::addProduct), BorderLayout.CENTER);

        lines.setRowHeight(46);
        lines.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lines.setShowVerticalLines(false);
        lines.setFillsViewportHeight(true);
        lines.getTableHeader().setReorderingAllowed(false);
        lines.getColumnModel().getColumn(0).setPreferredWidth(200);
        DefaultTableCellRenderer right = new DefaultTableCellRenderer();
        right.setHorizontalAlignment(SwingConstants.RIGHT);
        // Columns 1 to 3 (quantity, price, value) are right-aligned; quantity gets 50 pixels and
        // the others 80.
        for (int i = 1; i < 4; i++) {
            lines.getColumnModel().getColumn(i).setCellRenderer(right);
            lines.getColumnModel().getColumn(i).setPreferredWidth(i == 1 ? 50 : 80);
        }
        JScrollPane scroll = new JScrollPane(lines);
        scroll.setBorder(BorderFactory.createLineBorder(DuoTheme.LINE));
        scroll.getViewport().setBackground(Color.WHITE);

        JPanel lineButtons = new JPanel(new GridLayout(1, 0, 4, 0));
        lineButtons.setOpaque(false);
        // At quantity 1 the minus button removes the line, because changeQuantity treats a result
        // of 0 or less as a removal.
        lineButtons.add(lineButton("Minus", "ui.cart.less", () -> changeQuantity(-1)));
        lineButtons.add(lineButton("Plus", "ui.cart.more", () -> changeQuantity(1)));
        lineButtons.add(lineButton("Hash", "ui.cart.quantity", this::askQuantity));
        lineButtons.add(lineButton("DollarSign", "ui.cart.price", this::askPrice));
        lineButtons.add(lineButton("Percent", "ui.cart.linediscount", this::lineDiscount));
        lineButtons.add(lineButton("StickyNote", "ui.cart.notes", this::lineNotes));
        if (foodBar != null) {
            lineButtons.add(lineButton("Utensils", "food.options", this::foodOptions));
        }
        lineButtons.add(lineButton("Trash2", "ui.cart.remove", this::removeLine));

        JPanel head = new JPanel();
        head.setLayout(new javax.swing.BoxLayout(head, javax.swing.BoxLayout.Y_AXIS));
        head.setOpaque(false);
        placeLabel.setFont(DuoTheme.font(Font.BOLD, 15));
        placeLabel.setForeground(DuoTheme.PRIMARY);
        placeLabel.setAlignmentX(LEFT_ALIGNMENT);
        head.add(placeLabel);
        head.add(customerBox);
        if (foodBar != null) {
            // the cart is too narrow for the bar on one row: its buttons go two to a row
            foodBar.setLayout(new GridLayout(0, 2, 6, 4));
            foodBar.setAlignmentX(LEFT_ALIGNMENT);
            head.add(foodBar);
        }

        JPanel sums = new JPanel(new GridLayout(0, 2, 0, 2));
        sums.setOpaque(false);
        sums.add(new JLabel(AppLocal.getIntString("ui.cart.subtotal")));
        sums.add(subtotal);
        sums.add(new JLabel(AppLocal.getIntString("ui.cart.tax")));
        sums.add(tax);
        JLabel totalCaption = new JLabel(AppLocal.getIntString("ui.cart.total"));
        totalCaption.setFont(DuoTheme.font(Font.BOLD, 18));
        sums.add(totalCaption);
        sums.add(total);
        for (JLabel l : new JLabel[]{subtotal, tax, total}) {
            l.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        total.setFont(DuoTheme.font(Font.BOLD, 22));
        total.setForeground(DuoTheme.PRIMARY);

        pay.setFont(DuoTheme.font(Font.BOLD, 17));
        pay.setPreferredSize(new Dimension(100, 56));
        pay.addActionListener(e -> pay());

        JPanel more = new JPanel(new GridLayout(1, 0, 6, 0));
        more.setOpaque(false);
        JButton clear = DuoUi.secondary(AppLocal.getIntString("ui.cart.new"), "RotateCcw");
        clear.addActionListener(e -> discard());
        more.add(clear);
        // The kitchen memo button appears only when duo.cart.memo is exactly "true".
        if ("true".equals(app.getProperties().getProperty("duo.cart.memo"))) {
            JButton memo = DuoUi.secondary(AppLocal.getIntString("ui.cart.memo"), "StickyNote");
            memo.addActionListener(e -> memo());
            more.add(memo);
        }
        if (restaurant()) {
            JButton kitchen = DuoUi.secondary(AppLocal.getIntString("ui.cart.kitchen"), "Coffee");
            kitchen.addActionListener(e -> sendKitchen(true));
            more.add(kitchen);
            JButton tables = DuoUi.secondary(AppLocal.getIntString("ui.cart.tables"), "LayoutGrid");
            tables.addActionListener(e -> leaveTable());
            more.add(tables);
        } else if (holding()) {
            JButton hold = DuoUi.secondary(AppLocal.getIntString("ui.cart.hold"), "Archive");
            hold.addActionListener(e -> hold());
            more.add(hold);
            JButton held = DuoUi.secondary(AppLocal.getIntString("ui.cart.held"), "ClipboardList");
            held.addActionListener(e -> takeHeld());
            more.add(held);
        }
        // With more than two buttons the row becomes a two-column grid; a restaurant cart has new,
        // kitchen and tables, giving two rows.
        if (more.getComponentCount() > 2) {
            more.setLayout(new GridLayout(0, 2, 6, 6));
        }

        JPanel bottom = new JPanel(new BorderLayout(0, 8));
        bottom.setOpaque(false);
        bottom.add(lineButtons, BorderLayout.NORTH);
        bottom.add(sums, BorderLayout.CENTER);
        JPanel actions = new JPanel(new BorderLayout(0, 6));
        actions.setOpaque(false);
        actions.add(pay, BorderLayout.CENTER);
        actions.add(more, BorderLayout.SOUTH);
        bottom.add(actions, BorderLayout.SOUTH);

        cart.setBackground(Color.WHITE);
        cart.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 0, 0, DuoTheme.LINE),
                BorderFactory.createEmptyBorder(14, 14, 14, 14)));
        cart.setPreferredSize(new Dimension(440, 100));
        cart.add(head, BorderLayout.NORTH);
        cart.add(scroll, BorderLayout.CENTER);
        cart.add(bottom, BorderLayout.SOUTH);

        JPanel view = new JPanel(new BorderLayout());
        view.setOpaque(false);
        view.add(left, BorderLayout.CENTER);
        view.add(cart, BorderLayout.EAST);
        return view;
    }

    private JButton lineButton(String icon, String key, Runnable action) {
        JButton b = DuoUi.iconButton(icon, AppLocal.getIntString(key));
        b.addActionListener(e -> action.run());
        return b;
    }

    private JComponent floorView() {
        JPanel view = new JPanel(new BorderLayout(0, 10));
        view.setOpaque(false);
        view.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        JButton reservations = DuoUi.secondary(AppLocal.getIntString("ui.cart.reservations"), "CalendarClock");
        // Picking a guest stores them in seated and returns to the floors; the second callback
        // returns to the floors without a guest.
        DuoReservationsPanel booked = new DuoReservationsPanel(app, c -> {
            seated = c;
            showFloors();
        }, this::showFloors);
        deck.add(booked, "reservations");
        reservations.addActionListener(e -> {
            // The reservations list is reloaded each time before its card is shown.
            booked.activate();
            cards.show(deck, "reservations");
        });
        JButton refresh = DuoUi.iconButton("RefreshCw", AppLocal.getIntString("ui.refresh"));
        refresh.addActionListener(e -> showFloors());
        JPanel bar = new JPanel(new BorderLayout(8, 0));
        bar.setOpaque(false);
        JPanel right = new JPanel(new GridLayout(1, 0, 6, 0));
        right.setOpaque(false);
        right.add(reservations);
        right.add(refresh);
        bar.add(right, BorderLayout.EAST);
        view.add(bar, BorderLayout.NORTH);
        view.add(floorTabs, BorderLayout.CENTER);
        return view;
    }

    // ------------------------------------------------------------------ page

    @Override
    public String getSubtitle() {
        // Shows the number of the stored sale being edited, or no subtitle for an ordinary sale.
        return editing != null ? MessageFormat.format(AppLocal.getIntString("ui.cart.editing"),
                String.valueOf(editing.getTicketId())) : null;
    }

    @Override
    public void activate() throws BasicException {
        // Taxes and the catalogue are reloaded on every activation, so changes made on other
        // screens show up here.
        taxes = new TaxesLogic(dlSales.getTaxList().list());
        reloadCatalog();
        int[] asked = pendingEdit;
        // The request is cleared before edit runs, so it is used once even if edit fails or asks
        // to discard.
        pendingEdit = null;
        if (asked != null) {
            edit(asked[0], asked[1]);
        } else if (restaurant() && placeId == null) {
            // Returns before refresh, which needs a ticket, so the floors can show while ticket is
            // still null on the first restaurant activation.
            showFloors();
            return;
        } else if (ticket == null) {
            newTicket();
        }
        cards.show(deck, "sale");
        refresh();
        code.requestFocusInWindow();
    }

    @Override
    public boolean deactivate() {
        // Leaving the screen with a table open stores its ticket and releases the lock; an empty
        // ticket frees the table instead.
        if (placeId != null) {
            parkTable();
        }
        return true;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    // ------------------------------------------------------------------ the ticket

    private void newTicket() {
        // Takes the current user and cash index, clears editing and empties the customer box;
        // callers call refresh themselves.
        ticket = new TicketInfo();
        ticket.setUser(app.getAppUserView().getUser().getUserInfo());
        ticket.setActiveCash(app.getActiveCashIndex());
        editing = null;
        customerBox.setCustomer(null, null);
    }

    /** Opens a stored sale in the cart; it replaces the stored one when paid again. */
    private void edit(int number, int type) {
        // The discard question appears only for a cart with lines that is neither an edited sale
        // nor a table ticket, since a table ticket is parked rather than lost.
        if (ticket != null && ticket.getLinesCount() > 0 && editing == null && placeId == null
                && !DuoUi.confirm(this, AppLocal.getIntString("ui.cart.discardask"))) {
            return;
        }
        try {
            TicketInfo stored = dlSales.loadTicket(type, number);
            if (stored == null) {
                DuoUi.error(this, AppLocal.getIntString("message.notexiststicket"));
                return;
            }
            if (placeId != null) {
                // An open table is stored and unlocked before the cart is replaced; parkTable also
                // clears placeId.
                parkTable();
            }
            // editing gets its own load of the same sale, kept apart from the ticket put into the
            // cart, and save deletes it when the cart is paid again.
            editing = dlSales.loadTicket(type, number);
            ticket = stored;
            // showCustomer fills the customer box and then calls refresh, so the loaded lines
            // appear.
            showCustomer();
        } catch (BasicException e) {
            DuoUi.error(this, AppLocal.getIntString("message.cannotloadticket") + "\n" + e.getMessage());
        }
    }

    /** Lays the ticket out again: lines, sums and the place. */
    private void refresh() {
        try {
            taxes.calculateTaxes(ticket);
        } catch (TaxesException e) {
            // A tax failure is only logged; the sums below still show whatever the ticket holds.
            log.warn("Taxes: {}", e.getMessage());
        }
        int row = lines.getSelectedRow();
        model.fireTableDataChanged();
        if (ticket.getLinesCount() > 0) {
            // The previous row stays selected when it still exists. With row 5 selected and 3
            // lines left, row 2 is chosen; with nothing selected (-1), row 0 is.
            int r = Math.min(Math.max(row, 0), ticket.getLinesCount() - 1);
            lines.setRowSelectionInterval(r, r);
        }
        subtotal.setText(DuoUi.money(ticket.getSubTotal()));
        tax.setText(DuoUi.money(ticket.getTax()));
        total.setText(DuoUi.money(ticket.getTotal()));
        pay.setText(AppLocal.getIntString("ui.cart.pay") + "  " + DuoUi.money(ticket.getTotal()));
        // The label shows the table first, then the edited sale's number, then the ticket's name,
        // and otherwise a single space.
        placeLabel.setText(placeName != null ? AppLocal.getIntString("ui.cart.table", placeName)
                : editing != null ? AppLocal.getIntString("ui.cart.editing", String.valueOf(editing.getTicketId()))
                : ticket.getProperty("name") != null ? ticket.getProperty("name") : " ");
        if (foodBar != null) {
            foodBar.refresh();
        }
    }

    private TicketLineInfo selected() {
        int r = lines.getSelectedRow();
        // Null when nothing is selected or the selection is beyond the lines, for example after
        // they changed.
        return r < 0 || r >= ticket.getLinesCount() ? null : ticket.getLine(r);
    }

    // ------------------------------------------------------------------ customer

    private void pickCustomer(String id) {
        try {
            setCustomer(dlSales.loadCustomerExt(id));
        } catch (BasicException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    private void setCustomer(CustomerInfoExt c) {
        ticket.setCustomer(c);
        showCustomer();
    }

    private void showCustomer() {
        CustomerInfoExt c = ticket.getCustomer();
        if (c == null) {
            customerBox.setCustomer(null, null);
        } else {
            double debt = c.getAccdebt() == null ? 0 : c.getAccdebt();
            // A debt above half a cent is shown in place of the phone number; smaller amounts
            // count as no debt.
            customerBox.setCustomer(c.getName(), debt > 0.005
                    ? AppLocal.getIntString("ui.cart.customer.debt") + " " + DuoUi.money(debt)
                    : c.getPhone1());
        }
        refresh();
    }

    // ------------------------------------------------------------------ adding lines

    /** "3*code" adds three; the code is a barcode or a reference. */
    private void enterCode() {
        String text = code.getText().trim();
        if (text.isEmpty()) {
            return;
        }
        double qty = 1;
        int star = text.indexOf('*');
        // "3*1234" adds 3 of code 1234. A star in first place gives no quantity and the whole text
        // is looked up, and a quantity of 0 or less is refused.
        if (star > 0) {
            Double q = DuoProductsPanel.parse(text.substring(0, star));
            if (q == null || q <= 0) {
                DuoUi.error(this, AppLocal.getIntString("ui.cart.badquantity"));
                return;
            }
            qty = q;
            text = text.substring(star + 1).trim();
        }
        try {
            ProductInfoExt p = dlSales.getProductInfoByCode(text);
            // A barcode match is tried first, then the product reference; an empty id afterwards
            // means neither matched.
            String id = p != null ? p.getID()
                    : DuoDb.s(DuoDb.value(app, "SELECT ID FROM products WHERE REFERENCE = ?", text));
            if (id.isEmpty()) {
                DuoUi.error(this, AppLocal.getIntString("ui.cart.nocode", text));
                code.selectAll();
                return;
            }
            // The field is cleared only after a match; on a miss its text stays selected so it can
            // be typed over.
            code.setText("");
            addProduct(id, qty);
        } catch (BasicException | SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    private void addProduct(String id) {
        addProduct(id, 1);
    }

    /** Adds a product, asking its size/colour, options and food choices first. */
    private void addProduct(String id, double qty) {
        // Nothing can be added while no cart exists, as on the floors before a table is opened.
        if (ticket == null) {
            return;
        }
        ProductInfoExt p;
        try {
            p = dlSales.getProductInfo(id);
        } catch (BasicException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        if (p == null) {
            DuoUi.error(this, AppLocal.getIntString("ui.cart.nocode", id));
            return;
        }
        TaxInfo t = taxes.getTaxInfo(p.getTaxCategoryID());
        if (t == null) {
            DuoUi.error(this, AppLocal.getIntString("ui.cart.notax", p.getName()));
            return;
        }
        double rate = t.getRate();
        // Prices are handled tax-included from here on: a price of 10.00 at rate 0.21 gives 12.10.
        double gross = p.getPriceSell() * (1 + rate);
        // A copy, so removing the variants key and adding choices never changes the product's own
        // properties.
        Properties props = (Properties) p.getProperties().clone();
        props.remove(ProductOptions.VARIANTS_KEY);
        String name = p.getName();
        String instance = null;

        if (DuoVariants.hasOptions(p.getID(), setOf(p.getID()))) {
            // The chooser's result holds the instance id, a ", "-separated label that becomes " /
            // " in the name, and the price with tax.
            Object[] c = DuoVariants.choose(this, app, p.getID(), p.getName(), gross);
            if (c == null) {
                return;
            }
            instance = (String) c[0];
            name = p.getName() + " (" + ((String) c[1]).replace(", ", " / ") + ")";
            gross = (Double) c[2];
        } else if (ProductOptions.hasChoice(p.getProperties())) {
            ProductOptions.Variant v = chooseOption(p, gross);
            if (v == null) {
                return;
            }
            props.setProperty("color", v.color);
            props.setProperty("size", v.size);
            name = p.getName() + " (" + v.label() + ")";
            if (v.price != null) {
                gross = v.price;
                props.setProperty(ProductOptions.PRICE_KEY, String.valueOf(v.price));
            }
        }
        if (food() && FoodConfig.hasChoices(p.getProperties())) {
            FoodChoice c = FoodOptionDialog.ask(this, p.getName(), p.getProperties(), null);
            if (c == null) {
                return;
            }
            c.applyTo(props);
            // Food extras are added to the tax-included price: 12.10 with 1.50 of extras gives
            // 13.60.
            gross += c.extraTotal();
        }
        props.setProperty("product.basename", p.getName());
        if (restaurant()) {
            // In restaurant mode each new line is flagged for the kitchen.
            props.setProperty(UPDATED, "true");
        }

        // the same plain product again raises the quantity of its line
        for (int i = 0; i < ticket.getLinesCount(); i++) {
            TicketLineInfo l = ticket.getLine(i);
            // Only a plain product merges into an existing line: no instance on either side, the
            // same properties and a price within half a cent. In restaurant mode a line already
            // sent has no UPDATED flag while the new one has it, so the new units form their own
            // line for the kitchen.
            if (p.getID().equals(l.getProductID()) && instance == null && l.getProductAttSetInstId() == null
                    && props.equals(plain(l)) && Math.abs(l.getPriceTax() - gross) < 0.005) {
                l.setMultiply(l.getMultiply() + qty);
                refresh();
                lines.setRowSelectionInterval(i, i);
                return;
            }
        }
        // The stored unit price is net of tax: 12.10 / 1.21 gives 10.00.
        TicketLineInfo line = new TicketLineInfo(p, qty, gross / (1 + rate), t, props);
        line.setProperty("product.name", name);
        line.setProductAttSetInstId(instance);
        ticket.addLine(line);
        refresh();
        // The new line is the last one and becomes the selection.
        lines.setRowSelectionInterval(ticket.getLinesCount() - 1, ticket.getLinesCount() - 1);
    }

    /** The line's properties without the product keys, to compare with a new line's. */
    private static Properties plain(TicketLineInfo l) {
        // product.name and the other product keys are removed from the line's copy, because the
        // props of a new line do not carry them at comparison time.
        Properties p = (Properties) l.getProperties().clone();
        for (String k : new String[]{"product.name", "product.reference", "product.categoryid",
            "product.taxcategoryid", "product.service"}) {
            p.remove(k);
        }
        return p;
    }

    /** The product's own size/colour set, when it has instances. */
    private String setOf(String productId) {
        try {
            String set = DuoProductsPanel.setId(productId);
            // The set id is returned only when instances exist for it; a database error counts as
            // no set.
            return DuoDb.number(app, "SELECT COUNT(*) FROM attributesetinstance WHERE ATTRIBUTESET_ID = ?", set) > 0
                    ? set : null;
        } catch (SQLException e) {
            return null;
        }
    }

    /** Asks which of the product's options (colour/size) is sold. */
    private ProductOptions.Variant chooseOption(ProductInfoExt p, double gross) {
        // The arrays let the button lambdas store the chosen variant and close the dialog;
        // cancelling leaves the choice null.
        ProductOptions.Variant[] chosen = new ProductOptions.Variant[1];
        JPanel grid = new JPanel(new GridLayout(0, 3, 10, 10));
        grid.setOpaque(false);
        DuoUi.Dialog[] holder = new DuoUi.Dialog[1];
        for (ProductOptions.Variant v : ProductOptions.variants(p.getProperties())) {
            double price = v.price == null ? gross : v.price;
            // The stock count is shown only when known, in red at zero or below.
            String stock = v.stock == null ? "" : "<br><span style='color:" + (v.stock <= 0 ? "#DC2626" : "#64748B")
                    + "'>" + DuoUi.t("ui.stock") + " " + DuoUi.number(v.stock) + "</span>";
            JButton b = new JButton("<html><div style='text-align:center'><b>" + v.label() + "</b><br>"
                    + DuoUi.money(price) + stock + "</div></html>");
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(150, 70));
            b.addActionListener(e -> {
                chosen[0] = v;
                holder[0].dispose();
            });
            grid.add(b);
        }
        holder[0] = new DuoUi.Dialog(this, MessageFormat.format(DuoUi.t("ui.variant.choose"), p.getName()),
                grid, 560);
        holder[0].addCancel(DuoUi.t("ui.cancel"));
        holder[0].open();
        return chosen[0];
    }

    // ------------------------------------------------------------------ line changes

    private void changeQuantity(double by) {
        TicketLineInfo l = selected();
        // Discount lines (duo.discount) cannot be changed by the quantity, price or line-discount
        // buttons.
        if (l == null || "true".equals(l.getProperty("duo.discount"))) {
            return;
        }
        double q = l.getMultiply() + by;
        // A result of 0 or less removes the line, through removeLine, so in restaurant mode a line
        // already sent still asks first.
        if (q <= 0) {
            removeLine();
            return;
        }
        l.setMultiply(q);
        touched(l);
    }

    private void askQuantity() {
        TicketLineInfo l = selected();
        if (l == null || "true".equals(l.getProperty("duo.discount"))) {
            return;
        }
        Double q = ask(AppLocal.getIntString("ui.cart.quantity"), DuoUi.number(l.getMultiply()));
        if (q == null) {
            return;
        }
        if (q <= 0) {
            DuoUi.error(this, AppLocal.getIntString("ui.cart.badquantity"));
            return;
        }
        l.setMultiply(q);
        touched(l);
    }

    private void askPrice() {
        TicketLineInfo l = selected();
        if (l == null || "true".equals(l.getProperty("duo.discount"))) {
            return;
        }
        // The current price is offered rounded to cents.
        Double p = ask(AppLocal.getIntString("ui.cart.price"), DuoUi.number(Math.round(l.getPriceTax() * 100) / 100.0));
        if (p == null) {
            return;
        }
        if (p < 0) {
            DuoUi.error(this, AppLocal.getIntString("ui.pay.badamount"));
            return;
        }
        // Uses refresh directly rather than touched, so the line's kitchen flag is left as it was.
        l.setPriceTax(p);
        refresh();
    }

    /** A discount on one line, as a percent ("10%") or an amount off its unit price. */
    private void lineDiscount() {
        TicketLineInfo l = selected();
        if (l == null || "true".equals(l.getProperty("duo.discount"))) {
            return;
        }
        String base = l.getProperty("duo.linediscount.price");
        // The price from before the first line discount is kept, so a new discount starts from it.
        // At 20.00, "10%" gives 18.00, and then "5" gives 15.00 rather than 13.00.
        double before = base == null ? l.getPriceTax() : Double.parseDouble(base);
        String text = askText(AppLocal.getIntString("ui.cart.linediscount"),
                l.getProperty("duo.linediscount", ""), AppLocal.getIntString("ui.cart.discounthint"));
        if (text == null) {
            return;
        }
        text = text.trim();
        // An empty entry or "0" restores the price and removes both discount properties.
        if (text.isEmpty() || "0".equals(text)) {
            l.setPriceTax(before);
            l.getProperties().remove("duo.linediscount");
            l.getProperties().remove("duo.linediscount.price");
            refresh();
            return;
        }
        boolean percent = text.endsWith("%");
        Double v = DuoProductsPanel.parse(percent ? text.substring(0, text.length() - 1) : text);
        // A percent must be above 0 and at most 100; an amount must be above 0 and at most the
        // base price plus 0.004, so a line can drop to zero but not below.
        if (v == null || v <= 0 || (percent && v > 100) || (!percent && v > before + 0.004)) {
            DuoUi.error(this, AppLocal.getIntString("ui.pay.badamount"));
            return;
        }
        l.setProperty("duo.linediscount", text);
        l.setProperty("duo.linediscount.price", String.valueOf(before));
        l.setPriceTax(percent ? before * (1 - v / 100.0) : before - v);
        refresh();
    }

    private void lineNotes() {
        TicketLineInfo l = selected();
        if (l == null) {
            return;
        }
        String text = askText(AppLocal.getIntString("ui.cart.notes"), l.getProperty("notes", ""), null);
        if (text == null) {
            return;
        }
        if (text.trim().isEmpty()) {
            l.getProperties().remove("notes");
        } else {
            l.setProperty("notes", text.trim());
        }
        touched(l);
    }

    private void removeLine() {
        int r = lines.getSelectedRow();
        if (r < 0 || r >= ticket.getLinesCount()) {
            return;
        }
        // In restaurant mode a product line without the UPDATED flag is one the kitchen already
        // has, and removing it needs a confirmation.
        TicketLineInfo l = ticket.getLine(r);
        // a line the kitchen already has is only taken off with a confirmation
        if (restaurant() && !"true".equals(l.getProperty(UPDATED)) && l.getProductID() != null
                && !DuoUi.confirm(this, AppLocal.getIntString("ui.cart.removesent"))) {
            return;
        }
        ticket.removeLine(r);
        refresh();
    }

    /** A changed line goes to the kitchen again. */
    private void touched(TicketLineInfo l) {
        // Only product lines are flagged again for the kitchen; lines without a product are only
        // redrawn.
        if (restaurant() && l.getProductID() != null) {
            l.setProperty(UPDATED, "true");
        }
        refresh();
    }

    /** The food choices of the selected line. */
    private void foodOptions() {
        TicketLineInfo l = selected();
        if (l == null || l.getProductID() == null) {
            return;
        }
        try {
            ProductInfoExt p = dlSales.getProductInfo(l.getProductID());
            if (p == null || !FoodConfig.hasChoices(p.getProperties())) {
                DuoUi.notice(this, AppLocal.getIntString("ui.cart.nooptions"));
                return;
            }
            // The old choices' extras are taken off and the new ones added: 13.60 with 1.50 of
            // extras becomes 14.60 when the new extras come to 2.50.
            FoodChoice before = FoodChoice.from(l.getProperties());
            FoodChoice c = FoodOptionDialog.ask(this, p.getName(), p.getProperties(), before);
            if (c == null) {
                return;
            }
            l.setPriceTax(l.getPriceTax() - before.extraTotal() + c.extraTotal());
            FoodChoice.clear(l.getProperties());
            c.applyTo(l.getProperties());
            touched(l);
        } catch (BasicException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    private void memo() {
        // The memo is kept as the ticket's kitchennote property; a blank entry removes it, and
        // cancelling changes nothing.
        String text = askText(AppLocal.getIntString("ui.cart.memo"), ticket.getProperty("kitchennote", ""), null);
        if (text != null) {
            if (text.trim().isEmpty()) {
                ticket.getProperties().remove("kitchennote");
            } else {
                ticket.setProperty("kitchennote", text.trim());
            }
        }
    }

    private Double ask(String title, String value) {
        // Asks again until the text parses as a number or the dialog is cancelled, keeping the
        // rejected text in the field.
        while (true) {
            String text = askText(title, value, null);
            if (text == null) {
                return null;
            }
            Double v = DuoProductsPanel.parse(text);
            if (v != null) {
                return v;
            }
            DuoUi.error(this, AppLocal.getIntString("ui.pay.badamount"));
            value = text;
        }
    }

    private String askText(String title, String value, String hint) {
        JTextField f = new JTextField(value == null ? "" : value);
        f.setPreferredSize(new Dimension(300, 40));
        if (hint != null) {
            f.putClientProperty("JTextField.placeholderText", hint);
        }
        // The field takes focus and selects its text once the dialog shows it, so typing replaces
        // the old value.
        f.addAncestorListener(new javax.swing.event.AncestorListener() {
            @Override
            public void ancestorAdded(javax.swing.event.AncestorEvent e) {
                f.requestFocusInWindow();
                f.selectAll();
            }

            @Override
            public void ancestorRemoved(javax.swing.event.AncestorEvent e) {
            }

            @Override
            public void ancestorMoved(javax.swing.event.AncestorEvent e) {
            }
        });
        DuoUi.Dialog d = new DuoUi.Dialog(this, title, DuoUi.form(title, f), 420);
        d.addCancel(DuoUi.t("ui.cancel"));
        JButton ok = d.addMain(DuoUi.t("ui.ok"), () -> true);
        // Enter in the field presses OK.
        f.addActionListener(e -> ok.doClick());
        // open is true only when the main button closed the dialog; cancelling gives null.
        return d.open() ? f.getText() : null;
    }

    // ------------------------------------------------------------------ discard, hold

    private void discard() {
        // A cart with lines needs a confirmation to be dropped.
        if (ticket.getLinesCount() > 0 && !DuoUi.confirm(this, AppLocal.getIntString("ui.cart.discardask"))) {
            return;
        }
        if (placeId != null) {
            // the table's ticket goes too
            ticket.getLines().clear();
            // At a table the lines are cleared and then the parked ticket is deleted, which frees
            // the table.
            closeTable();
            return;
        }
        newTicket();
        refresh();
    }

    /** Holds the sale under a name, to be taken back later. */
    private void hold() {
        if (ticket.getLinesCount() == 0) {
            return;
        }
        // The suggested name is the ticket's own name, otherwise the customer's name, otherwise
        // empty.
        String name = askText(AppLocal.getIntString("ui.cart.hold"),
                ticket.getProperty("name", ticket.getCustomer() == null ? "" : ticket.getCustomer().getName()), null);
        if (name == null) {
            return;
        }
        // A blank name is replaced with a generated one showing the total.
        ticket.setProperty("name", name.trim().isEmpty()
                ? AppLocal.getIntString("ui.cart.heldname", DuoUi.money(ticket.getTotal())) : name.trim());
        try {
            // Held sales get a random UUID as id, so they never take a place's id.
            dlReceipts.insertSharedTicket(UUID.randomUUID().toString(), ticket, ticket.getPickupId());
            // The cart is emptied only after the insert succeeded; on failure the sale stays in
            // the cart.
            newTicket();
            refresh();
        } catch (BasicException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    /** Takes a held sale back into the cart. */
    private void takeHeld() {
        List<SharedTicketInfo> held;
        try {
            held = dlReceipts.getSharedTicketList();
        } catch (BasicException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        if (held.isEmpty()) {
            DuoUi.notice(this, AppLocal.getIntString("ui.cart.noheld"));
            return;
        }
        JPanel list = new JPanel(new GridLayout(0, 1, 0, 6));
        list.setOpaque(false);
        String[] chosen = new String[1];
        DuoUi.Dialog[] holder = new DuoUi.Dialog[1];
        for (SharedTicketInfo s : held) {
            // A held ticket without a name is listed under its id.
            JButton b = DuoUi.secondary(s.getName() == null || s.getName().isEmpty() ? s.getId() : s.getName(), "Archive");
            b.addActionListener(e -> {
                chosen[0] = s.getId();
                holder[0].dispose();
            });
            list.add(b);
        }
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(null);
        // The list grows 50 pixels per entry and stops at 400, then scrolls.
        scroll.setPreferredSize(new Dimension(400, Math.min(400, held.size() * 50 + 10)));
        holder[0] = new DuoUi.Dialog(this, AppLocal.getIntString("ui.cart.held"), scroll, 460);
        holder[0].addCancel(DuoUi.t("ui.cancel"));
        holder[0].open();
        if (chosen[0] == null) {
            return;
        }
        // A cart with lines is held first; if that hold is cancelled or fails, the cart still has
        // lines and nothing is taken.
        if (ticket.getLinesCount() > 0) {
            hold();
            if (ticket.getLinesCount() > 0) {
                return;
            }
        }
        try {
            TicketInfo t = dlReceipts.getSharedTicket(chosen[0]);
            if (t == null) {
                return;
            }
            // The held row is deleted before the ticket enters the cart, so it cannot be taken
            // twice. The ticket then gets this till's user and cash.
            dlReceipts.deleteSharedTicket(chosen[0]);
            t.setUser(app.getAppUserView().getUser().getUserInfo());
            t.setActiveCash(app.getActiveCashIndex());
            ticket = t;
            editing = null;
            showCustomer();
        } catch (BasicException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    // ------------------------------------------------------------------ tables

    /** Shows the floors with their places; a busy place holds a parked ticket. */
    private void showFloors() {
        // Any ID in sharedtickets marks the place with that id as busy, whatever else the table
        // holds.
        floorTabs.removeAll();
        try {
            List<String[]> floors = new ArrayList<>();
            for (Object[] f : DuoDb.rows(app, 0, "SELECT ID, NAME FROM floors")) {
                floors.add(new String[]{DuoDb.s(f[0]), DuoDb.s(f[1])});
            }
            // Floors are put in the saved floor order before the tabs are built.
            DuoFloorOrder.sort(floors, DuoFloorOrder.load(app), f -> f[0], f -> f[1]);
            List<String> busy = new ArrayList<>();
            for (Object[] s : DuoDb.rows(app, 0, "SELECT ID FROM sharedtickets")) {
                busy.add(DuoDb.s(s[0]));
            }
            Map<String, DuoPlaceKinds.Info> kinds = DuoPlaceKinds.load(app);
            List<Object[]> places = DuoDb.rows(app, 0,
                    "SELECT ID, NAME, FLOOR, X, Y, WIDTH, HEIGHT FROM places ORDER BY NAME");
            for (String[] f : floors) {
                JPanel floor = new JPanel(null);
                floor.setBackground(Color.WHITE);
                int w = 0;
                int h = 0;
                for (Object[] p : places) {
                    String id = DuoDb.s(p[0]);
                    // Places on other floors, or of a kind hidden on this till, are left out.
                    if (!f[0].equals(DuoDb.s(p[2])) || !DuoPlaceKinds.visible(app, DuoPlaceKinds.of(kinds, id).kind)) {
                        continue;
                    }
                    boolean taken = busy.contains(id);
                    JButton b = new JButton("<html><div style='text-align:center'><b>" + DuoDb.s(p[1]) + "</b><br>"
                            + AppLocal.getIntString(taken ? "ui.tables.busy" : "ui.tables.free") + "</div></html>");
                    b.setBackground(taken ? new Color(0xFEE2E2) : new Color(0xDCFCE7));
                    b.setFocusable(false);
                    // A missing or zero width or height falls back to 110 by 80 pixels.
                    int bw = DuoDb.d(p[5]) > 0 ? (int) DuoDb.d(p[5]) : 110;
                    int bh = DuoDb.d(p[6]) > 0 ? (int) DuoDb.d(p[6]) : 80;
                    // Buttons are placed at the stored coordinates, since the floor panel has no
                    // layout manager.
                    b.setBounds((int) DuoDb.d(p[3]), (int) DuoDb.d(p[4]), bw, bh);
                    w = Math.max(w, b.getX() + bw);
                    h = Math.max(h, b.getY() + bh);
                    b.addActionListener(e -> openTable(id, DuoDb.s(p[1])));
                    floor.add(b);
                }
                // The preferred size reaches the furthest button plus 20 pixels, so the scroll
                // pane can reach every place.
                floor.setPreferredSize(new Dimension(w + 20, h + 20));
                JScrollPane scroll = new JScrollPane(floor);
                scroll.setBorder(BorderFactory.createLineBorder(DuoTheme.LINE));
                floorTabs.addTab(f[1], scroll);
            }
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        if (floorTabs.getTabCount() == 0) {
            JLabel none = new JLabel(AppLocal.getIntString("ui.tables.none"), SwingConstants.CENTER);
            // With no floors, one placeholder tab keeps the view from being empty.
            floorTabs.addTab(" ", none);
        }
        cards.show(deck, "floors");
    }

    /** Opens a place's parked ticket (locking it), or starts one. */
    private void openTable(String id, String name) {
        try {
            // A free table gets an empty ticket inserted first, so the lock below has a row to
            // update.
            TicketInfo t = dlReceipts.getSharedTicket(id);
            if (t == null) {
                t = new TicketInfo();
                dlReceipts.insertSharedTicket(id, t, 0);
            }
            // The lock is taken only if nobody holds it; otherwise the table is refused and the
            // cart is left as it was.
            if (!lock(id, true)) {
                DuoUi.error(this, AppLocal.getIntString("ui.cart.tablelocked", name));
                return;
            }
            t.setUser(app.getAppUserView().getUser().getUserInfo());
            t.setActiveCash(app.getActiveCashIndex());
            t.setProperty("place", name);
            ticket = t;
            editing = null;
            placeId = id;
            placeName = name;
            // A waiting guest goes only to a ticket with no customer and no lines. A known
            // customer is loaded, a walk-in guest becomes the ticket name, and seated is then
            // cleared.
            if (seated != null && t.getCustomer() == null && t.getLinesCount() == 0) {
                if (seated.getId() != null) {
                    t.setCustomer(dlSales.loadCustomerExt(seated.getId()));
                } else {
                    t.setProperty("name", seated.getName());
                }
                seated = null;
            }
            // Records on the place which ticket is open there.
            DuoDb.write(app, DuoDb.sql("UPDATE places SET TICKETID = ? WHERE ID = ?", t.getId(), id));
            showCustomer();
            cards.show(deck, "sale");
            code.requestFocusInWindow();
        } catch (BasicException | SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    /** Takes or gives back the lock of a parked ticket; false when someone else holds it. */
    private boolean lock(String id, boolean take) throws SQLException {
        Connection c = DuoDb.connection(app);
        // Taking the lock updates the row only while LOCKED is empty, so an update count of 0
        // means another holder or no row. Giving it back always clears the lock.
        try (PreparedStatement st = c.prepareStatement(take
                ? "UPDATE sharedtickets SET LOCKED = 'locked' WHERE ID = ? AND (LOCKED IS NULL OR LOCKED = '')"
                : "UPDATE sharedtickets SET LOCKED = NULL WHERE ID = ?")) {
            st.setString(1, id);
            return st.executeUpdate() > 0;
        }
    }

    /** Parks the open table's ticket and goes back to the tables. */
    private void leaveTable() {
        if (placeId != null) {
            parkTable();
        }
        newTicket();
        showFloors();
    }

    /** Stores the table's ticket and gives its lock back; an empty ticket frees the table. */
    private void parkTable() {
        // A table with no lines is freed rather than parked; closeTable also starts a new cart and
        // shows the floors in restaurant mode.
        if (ticket.getLinesCount() == 0) {
            closeTable();
            return;
        }
        try {
            dlReceipts.updateRSharedTicket(placeId, ticket, ticket.getPickupId());
            // The lock is released only after the content is stored.
            lock(placeId, false);
        } catch (BasicException | SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // The table state is cleared even when storing failed, so this screen no longer counts the
        // table as open.
        placeId = null;
        placeName = null;
    }

    /** Frees the table: its parked ticket is removed. */
    private void closeTable() {
        try {
            dlReceipts.deleteSharedTicket(placeId);
            DuoDb.write(app, DuoDb.sql("UPDATE places SET TICKETID = NULL WHERE ID = ?", placeId));
        } catch (BasicException | SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        placeId = null;
        placeName = null;
        newTicket();
        if (restaurant()) {
            showFloors();
        } else {
            refresh();
        }
    }

    /**
     * Prints the lines the kitchen has not had yet, one slip per kitchen printer
     * ("product.printer", 1 when unset), and marks them sent.
     */
    private void sendKitchen(boolean tell) {
        // A linked map keeps printers in the order of their first flagged line.
        Map<String, List<TicketLineInfo>> byPrinter = new LinkedHashMap<>();
        for (TicketLineInfo l : ticket.getLines()) {
            if ("true".equals(l.getProperty(UPDATED))) {
                String printer = l.getProperty("product.printer", "1");
                // Only printer names 1 to 6 are used; "7", an empty name or any other value goes
                // to printer 1.
                byPrinter.computeIfAbsent(printer.matches("[1-6]") ? printer : "1", k -> new ArrayList<>()).add(l);
            }
        }
        if (byPrinter.isEmpty()) {
            if (tell) {
                DuoUi.notice(this, AppLocal.getIntString("ui.cart.kitchennone"));
            }
            return;
        }
        for (Map.Entry<String, List<TicketLineInfo>> e : byPrinter.entrySet()) {
            // Each slip copies the ticket's user, customer, pickup number and properties, and
            // carries only this printer's lines.
            TicketInfo slip = new TicketInfo();
            slip.setUser(ticket.getUser());
            slip.setCustomer(ticket.getCustomer());
            slip.setPickupId(ticket.getPickupId());
            slip.getProperties().putAll(ticket.getProperties());
            slip.getLines().addAll(e.getValue());
            slip.refreshLines();
            // Printer 3 prints with the template Printer.Ticket.P3.
            String template = "Printer.Ticket.P" + e.getKey();
            try {
                String xml = DuoReceiptPreview.receiptXml(app, slip, template);
                DuoPrintLog.describe(DuoPrintLog.kindOf(template), placeName == null ? "" : placeName);
                new TicketParser(app.getDeviceTicket(), dlSystem).printTicket(xml);
            } catch (Exception ex) {
                DuoUi.error(this, AppLocal.getIntString("message.cannotprint") + "\n" + ex.getMessage());
                // A failed slip stops the sending. Its lines and those of later printers keep
                // their UPDATED flag, while earlier printers' lines are already marked sent, and
                // the table ticket is not stored.
                return;
            } finally {
                // The slip holds the same line objects as the cart, so the cart's refreshLines
                // runs after every slip, printed or not.
                ticket.refreshLines();
            }
            for (TicketLineInfo l : e.getValue()) {
                // The flag comes off only after the slip printed, so failed lines go again next
                // time.
                l.getProperties().remove(UPDATED);
            }
        }
        if (placeId != null) {
            try {
                // At a table the sent state is stored at once, so a reopened table does not resend
                // these lines.
                dlReceipts.updateRSharedTicket(placeId, ticket, ticket.getPickupId());
            } catch (BasicException ex) {
                DuoUi.error(this, ex.getMessage());
            }
        }
        refresh();
    }

    /** Food: the order goes to the orders board, and its new lines to the kitchen. */
    private void sendFood() {
        if (ticket.getLinesCount() == 0) {
            return;
        }
        try {
            // The order is submitted first; the kitchen send then runs quietly and says nothing
            // when no lines are new.
            FoodOrders.submit(DuoDb.connection(app), ticket, placeName);
            sendKitchen(false);
            DuoUi.notice(this, AppLocal.getIntString("ui.cart.foodsent"));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
    }

    // ------------------------------------------------------------------ paying

    private void pay() {
        if (ticket.getLinesCount() == 0) {
            DuoUi.error(this, AppLocal.getIntString("ui.cart.empty"));
            return;
        }
        // refresh recalculates taxes so the total checked below is current.
        refresh();
        if (ticket.getTotal() < 0) {
            DuoUi.error(this, AppLocal.getIntString("ui.cart.negative"));
            return;
        }
        if (pay(ticket)) {
            // After a saved payment a table is freed, otherwise a new cart starts; the catalogue
            // is reloaded too.
            if (placeId != null) {
                closeTable();
            } else {
                newTicket();
                refresh();
            }
            reloadCatalog();
        }
    }

    /** Pays, saves and prints a ticket; true when it was saved. */
    private boolean pay(TicketInfo t) {
        // The loop shows the pay panel again after actions that only change the ticket, such as a
        // discount, delivery or an empty classic payment.
        while (true) {
            try {
                taxes.calculateTaxes(t);
            } catch (TaxesException e) {
                DuoUi.error(this, e.getMessage());
                return false;
            }
            int vouchers = 0;
            for (TicketLineInfo l : t.getLines()) {
                // Counts voucher lines with a positive quantity, rounded to whole vouchers, for
                // the pay panel.
                if (DuoLoyalty.isVoucher(l) && l.getMultiply() > 0) {
                    vouchers += (int) Math.round(l.getMultiply());
                }
            }
            // Only an edited sale passes its own day to the panel; new sales pass null.
            LocalDate day = editing == null || t.getDate() == null ? null
                    : t.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            DuoPayPanel.Result r = DuoPayPanel.show(cart, app, t.getTotal(), t.getCustomer(),
                    DuoSettings.flag(app, DuoSettings.PAY_PRINT, true),
                    "true".equals(app.getProperties().getProperty("payment.terminal")), vouchers, 0, day);
            if (r == null) {
                return false;
            }
            if (r.action == null) {
                // Closing the classic window without paying returns to the pay panel.
                List<PaymentInfo> payments = r.useOldWindow ? classicPayment(t) : r.payments;
                if (payments == null) {
                    continue;
                }
                // the classic window's discount tender is a discount line, as the pay panel's discount
                for (PaymentInfo p : new ArrayList<>(payments)) {
                    // Works on a copy of the list so the discount tender can be removed from
                    // payments while looping; its amount becomes discount lines through
                    // ticketDiscount with kind 2.
                    if ("discount".equals(p.getName())) {
                        ticketDiscount(t, 2, String.valueOf(p.getTotal()));
                        payments.remove(p);
                    }
                }
                // A day other than today dates the sale on that day at the current time. Otherwise
                // a new sale gets the current time and an edited sale keeps its date.
                if (r.day != null && !r.day.equals(LocalDate.now())) {
                    t.setDate(Date.from(r.day.atTime(java.time.LocalTime.now()).atZone(ZoneId.systemDefault()).toInstant()));
                } else if (editing == null) {
                    t.setDate(new Date());
                }
                t.setPayments(new ArrayList<>(payments));
                return save(t, r.print);
            }
            // discount changes the ticket and loops; split and refund end the loop; delivery and
            // parcel add their fee and loop; any other action drops the payment.
            switch (r.action) {
                case "discount" -> ticketDiscount(t, r.discountType, r.discountValue);
                case "split" -> {
                    return split(t);
                }
                case "refund" -> {
                    refund();
                    return false;
                }
                case "delivery", "parcel" -> sendOut(t, r);
                default -> {
                    return false;
                }
            }
        }
    }

    /**
     * The ticket discount as one negative line per tax of the ticket, each taking its share of
     * the discount and of what the lines come to past their rounded total (the ticket ends at its
     * rounded total less the discount), marked "duo.discount".
     */
    private void ticketDiscount(TicketInfo t, int kind, String value) {
        Double v = DuoProductsPanel.parse(value);
        if (v == null || v <= 0) {
            return;
        }
        Map<String, double[]> byTax = new LinkedHashMap<>();
        Map<String, TaxInfo> taxOf = new LinkedHashMap<>();
        double all = 0;
        for (TicketLineInfo l : t.getLines()) {
            if (l.getTaxInfo() == null) {
                continue;
            }
            // Sums line values per tax id, skipping lines without tax. Lines of 60 at tax A and 40
            // at tax B give all = 100.
            byTax.computeIfAbsent(l.getTaxInfo().getId(), k -> new double[1])[0] += l.getValue();
            taxOf.put(l.getTaxInfo().getId(), l.getTaxInfo());
            all += l.getValue();
        }
        // Nothing to discount when the lines come to 0 or less.
        if (all <= 0) {
            return;
        }
        String label = AppLocal.getIntString("ui.cart.discount") + " " + (kind == 1 ? DuoUi.number(v) + "%" : DuoUi.money(v));
        // rest is what the lines come to beyond their total rounded to cents: 100.004 gives 0.004.
        double rest = all - Math.round(all * 100) / 100.0;
        for (Map.Entry<String, double[]> e : byTax.entrySet()) {
            // Kind 1 takes a percent of each tax group, otherwise the amount is shared by value.
            // An amount of 10 over 60 and 40 gives 6 and 4, and 10% gives the same.
            double gross = kind == 1 ? e.getValue()[0] * v / 100.0 : v * e.getValue()[0] / all;
            TaxInfo ti = taxOf.get(e.getKey());
            // Each group's share, rounded to cents, plus its share of rest, becomes one negative
            // line; dividing by 1 + rate stores it net, so 6.00 at rate 0.2 gives a net price of
            // -5.00.
            TicketLineInfo line = new TicketLineInfo(label, ti.getTaxCategoryID(), null, 1,
                    -(Math.round(gross * 100) / 100.0 + rest * e.getValue()[0] / all) / (1 + ti.getRate()), ti);
            line.setProperty("duo.discount", "true");
            t.addLine(line);
        }
        // Only the cart on screen is redrawn; a split's paying ticket is not shown.
        if (t == ticket) {
            refresh();
        }
    }

    /** Pays part of the lines now; the rest stays in the cart. */
    private boolean split(TicketInfo t) {
        TicketInfo staying = new TicketInfo();
        TicketInfo paying = new TicketInfo();
        // The dialog fills staying and paying from t; cancelling leaves t unchanged.
        if (!DuoSplitDialog.show(this, t, staying, paying)) {
            return false;
        }
        paying.setUser(t.getUser());
        paying.setActiveCash(t.getActiveCash());
        paying.setCustomer(t.getCustomer());
        paying.getProperties().putAll(t.getProperties());
        // When an edited sale is paid in full through the split, it is paid whole instead, so it
        // still replaces the stored sale.
        if (editing != null && staying.getLinesCount() == 0) {
            // every line is paid now: the sale is paid whole and replaces the stored one
            return pay(t);
        }
        // editing is cleared while the part is paid so that save does not delete the stored sale
        // for it, then restored.
        TicketInfo keep = editing;
        editing = null;
        boolean paid = pay(paying);
        editing = keep;
        if (paid) {
            // After the part is paid, the cart keeps only the staying lines; an empty result
            // counts as fully paid for the caller.
            t.getLines().clear();
            for (TicketLineInfo l : staying.getLines()) {
                t.addLine(l);
            }
            if (t.getLinesCount() == 0) {
                return true;
            }
            if (placeId != null) {
                try {
                    // At a table the reduced ticket is stored at once.
                    dlReceipts.updateRSharedTicket(placeId, t, t.getPickupId());
                } catch (BasicException e) {
                    DuoUi.error(this, e.getMessage());
                }
            }
            refresh();
        }
        // A partial payment returns false so the cart stays open with the remaining lines.
        return false;
    }

    /** Returns goods of an earlier sale, asked by its number. */
    private void refund() {
        String number = askText(AppLocal.getIntString("ui.cart.refundno"),
                editing == null ? "" : String.valueOf(editing.getTicketId()), null);
        if (number == null) {
            return;
        }
        try {
            // A number that does not parse is reported as a ticket that does not exist.
            DuoRefundDialog.open(this, app, Integer.parseInt(number.trim()));
        } catch (NumberFormatException e) {
            DuoUi.error(this, AppLocal.getIntString("message.notexiststicket"));
        }
    }

    /** Sends the sale out (delivery or parcel); the fee becomes a line before paying. */
    private void sendOut(TicketInfo t, DuoPayPanel.Result r) {
        CustomerInfoExt c = t.getCustomer();
        // A fee typed in the pay panel is passed on only when the discount type is 2.
        Double typed = r.discountType == 2 ? DuoDeliveryDialog.parse(r.discountValue) : null;
        String feeName = AppLocal.getIntString("delivery".equals(r.action) ? "ui.pay.delivery" : "ui.pay.parcel");
        Consumer<Delivery.Record> kept = rec -> {
            if (rec.fee > 0) {
                String taxCat = DuoSettings.get(app, DuoSettings.DEFAULT_TAX, "");
                // The fee takes the default tax from the settings, otherwise the first line's tax,
                // and with neither it is untaxed. A fee of 12.10 at rate 0.21 is stored as a net
                // price of 10.00.
                TaxInfo ti = taxes.getTaxInfo(taxCat);
                if (ti == null && t.getLinesCount() > 0) {
                    ti = t.getLine(0).getTaxInfo();
                }
                double rate = ti == null ? 0 : ti.getRate();
                TicketLineInfo fee = new TicketLineInfo(feeName, ti == null ? null : ti.getTaxCategoryID(), null,
                        1, rec.fee / (1 + rate), ti);
                fee.setProperty("duo.deliveryfee", "true");
                t.addLine(fee);
            }
        };
        if ("delivery".equals(r.action)) {
            DuoDeliveryDialog.openForSale(this, app, c == null ? "" : c.getName(),
                    c == null ? "" : c.getPhone1(), c == null ? "" : c.getAddress(), t.getId(),
                    r.discountType, typed, kept, null);
        } else {
            DuoParcelDialog.To to = new DuoParcelDialog.To();
            if (c != null) {
                to.name = c.getName() == null ? "" : c.getName();
                to.phone = c.getPhone1() == null ? "" : c.getPhone1();
                to.address = c.getAddress() == null ? "" : c.getAddress();
            }
            // Parcel recipients take the customer's details with nulls turned into empty strings;
            // without a customer the fields stay empty.
            DuoParcelDialog.openNew(this, app, to, t.getId(), r.discountType, typed, kept, null);
        }
        // A fee line added to the cart shows once the dialog returns.
        if (t == ticket) {
            refresh();
        }
    }

    /** The classic payment window for a card terminal: card (with its fee) and discount tenders. */
    private List<PaymentInfo> classicPayment(TicketInfo t) {
        List<PaymentInfo> done = new ArrayList<>();
        JLabel due = new JLabel();
        due.setFont(DuoTheme.font(Font.BOLD, 18));
        JLabel preview = new JLabel(" ");
        JButton[] add = new JButton[1];
        JPaymentNotifier notifier = new JPaymentNotifier() {
            @Override
            public void setStatus(boolean acceptable, boolean complete) {
                if (add[0] != null) {
                    add[0].setEnabled(acceptable);
                }
            }

            @Override
            public void setPreview(double fee, double discount) {
                preview.setText(fee > 0 ? AppLocal.getIntString("ui.cart.fee", DuoUi.money(fee))
                        : discount > 0 ? AppLocal.getIntString("ui.cart.discount") + " " + DuoUi.money(discount) : " ");
            }
        };
        JPaymentInterface[] tenders = {new JPaymentFee(notifier, "ccard"), new JPaymentDiscount(notifier)};
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(DuoUi.t("ui.pay.card"), tenders[0].getComponent());
        tabs.addTab(DuoUi.t("ui.pay.discountbtn"), tenders[1].getComponent());
        // Amount still due, in a one-element array so the lambdas can change it.
        double[] left = {t.getTotal()};
        Runnable activate = () -> {
            due.setText(AppLocal.getIntString("ui.cart.due", DuoUi.money(left[0])));
            // Each activation hands the selected tender the current due amount and a fresh random
            // transaction id.
            tenders[tabs.getSelectedIndex()].activate(t.getCustomer(), left[0], UUID.randomUUID().toString());
        };
        tabs.addChangeListener(e -> activate.run());
        JPanel body = new JPanel(new BorderLayout(0, 8));
        body.setOpaque(false);
        body.add(due, BorderLayout.NORTH);
        body.add(tabs, BorderLayout.CENTER);
        body.add(preview, BorderLayout.SOUTH);
        DuoUi.Dialog d = new DuoUi.Dialog(this, AppLocal.getIntString("ui.pay"), body, 720);
        d.addCancel(DuoUi.t("ui.cancel"));
        add[0] = d.addMain(DuoUi.t("ui.ok"), () -> {
            PaymentInfo p = tenders[tabs.getSelectedIndex()].executePayment();
            if (p == null) {
                return false;
            }
            done.add(p);
            // The due amount drops by what the tender applied, rounded to cents. With 50.00 due
            // and a 30.00 card payment, 20.00 remains and the window stays open.
            left[0] = Math.round((left[0] - p.getApplied()) * 100) / 100.0;
            // At 0.004 or less the sale counts as paid and the window closes.
            if (left[0] <= 0.004) {
                return true;
            }
            activate.run();
            return false;
        });
        activate.run();
        // Cancelling drops the tenders already taken in this window.
        return d.open() ? done : null;
    }

    /**
     * Saves the paid ticket (replacing the edited sale), runs the after-sale hooks and prints
     * the receipt. True when the ticket was saved.
     */
    private boolean save(TicketInfo t, boolean print) {
        // The invoicing step can stop the save, and then nothing is stored.
        if (!ArcaInvoicing.beforeSave(this, app.getProperties(), t)) {
            return false;
        }
        // Only the cart's own ticket replaces the edited sale; a split's paying ticket is saved as
        // a new sale.
        TicketInfo replaced = t == ticket ? editing : null;
        try {
            // In food mode a sale that is not dine-in and has no pickup number gets the next one;
            // a missing index gives 0.
            if (food() && t.getPickupId() == 0 && !"dinein".equals(FoodOrders.typeOf(t))) {
                Integer pickup = dlSales.getNextPickupIndex();
                t.setPickupId(pickup == null ? 0 : pickup);
            }
            if (placeId != null) {
                t.setProperty("place", placeName);
            }
            if (replaced != null) {
                // The stored sale is deleted before the new one is saved; if that save fails, the
                // old sale is saved back and the error is still reported.
                dlSales.deleteTicket(replaced, app.getInventoryLocation());
                try {
                    dlSales.saveTicket(t, app.getInventoryLocation());
                } catch (BasicException e) {
                    dlSales.saveTicket(replaced, app.getInventoryLocation());
                    throw e;
                }
            } else {
                // the shift open now, not the one open when the ticket was started
                t.setActiveCash(app.getActiveCashIndex());
                // A new sale takes the cash index of the shift open now.
                dlSales.saveTicket(t, app.getInventoryLocation());
            }
        } catch (BasicException e) {
            DuoUi.error(this, AppLocal.getIntString("message.nosaveticket") + "\n" + e.getMessage());
            return false;
        }
        // The hooks and printing run only after a successful save, and a print failure does not
        // undo the sale.
        afterSale(t, replaced != null);
        if (print) {
            print(t);
        }
        return true;
    }

    /** What a saved sale owes the other parts of the program. */
    private void afterSale(TicketInfo t, boolean edited) {
        List<String> vouchers = new ArrayList<>();
        // an edited sale had its points, vouchers and coupon uses when it was first made
        if (!edited) {
            vouchers = DuoLoyalty.afterSale(app, t);
            DuoCoupons.afterSale(app, t);
        }
        // placeId is still set here, because the pay path frees the table only after save returns.
        DuoReservationsPanel.afterSale(app, t, placeId);
        if (food()) {
            try {
                FoodOrders.afterSale(DuoDb.connection(app), t, placeName);
            } catch (SQLException e) {
                log.warn("Food order not updated: {}", e.getMessage());
            }
        }
        // Each voucher issued by this sale prints on its own slip with the voucher template.
        for (String number : vouchers) {
            Object[] v = DuoLoyalty.voucher(app, number);
            TicketInfo slip = new TicketInfo();
            slip.setDate(t.getDate());
            slip.setUser(t.getUser());
            slip.setCustomer(t.getCustomer());
            slip.setProperty("voucher.no", number);
            slip.setProperty("voucher.value", v == null ? "" : String.valueOf(DuoDb.d(v[0])));
            slip.setProperty("voucher.issued", LocalDate.now().toString());
            slip.setProperty("voucher.expires", v == null || v[3] == null ? "" : String.valueOf(DuoDb.time(v[3]).toLocalDate()));
            print(slip, "Printer.VoucherIssue", DuoPrintLog.VOUCHER);
        }
    }

    private void print(TicketInfo t) {
        // A ticket of type 2 prints with the debt-payment template; any other type prints as a
        // normal receipt.
        print(t, t.getTicketType() == 2 ? "Printer.DebtPayment" : "Printer.Ticket", DuoPrintLog.RECEIPT);
    }

    private void print(TicketInfo t, String template, String kind) {
        try {
            String xml = DuoReceiptPreview.receiptXml(app, t, template);
            // The history title is "#" and the ticket number, or the voucher number for a voucher
            // slip.
            DuoPrintLog.describe(kind, t.getTicketId() > 0 ? "#" + t.getTicketId() : t.getProperty("voucher.no", ""));
            new TicketParser(app.getDeviceTicket(), dlSystem).printTicket(xml);
        } catch (Exception e) {
            DuoUi.error(this, AppLocal.getIntString("message.cannotprintticket") + "\n" + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ lines table

    private final class LinesModel extends AbstractTableModel {

        private final String[] heads = {AppLocal.getIntString("ui.cart.item"), AppLocal.getIntString("ui.cart.qty"),
            AppLocal.getIntString("ui.cart.price"), AppLocal.getIntString("ui.cart.value")};

        @Override
        public int getRowCount() {
            // No ticket gives no rows, as on the floors before a table is opened.
            return ticket == null ? 0 : ticket.getLinesCount();
        }

        @Override
        public int getColumnCount() {
            return heads.length;
        }

        @Override
        public String getColumnName(int c) {
            return heads[c];
        }

        @Override
        public Object getValueAt(int r, int c) {
            TicketLineInfo l = ticket.getLine(r);
            switch (c) {
                case 0: {
                    List<String> notes = new ArrayList<>();
                    // The second row of the item cell joins the food summary, the notes and the
                    // line discount (with a minus sign), plus a not-sent tag for lines still
                    // flagged for the kitchen.
                    for (String k : new String[]{"food.summary", "notes", "duo.linediscount"}) {
                        if (l.getProperty(k) != null && !l.getProperty(k).isEmpty()) {
                            notes.add(("duo.linediscount".equals(k) ? "-" : "") + l.getProperty(k));
                        }
                    }
                    if ("true".equals(l.getProperty(UPDATED))) {
                        notes.add(AppLocal.getIntString("ui.cart.notsent"));
                    }
                    return "<html><b>" + esc(l.getProductName()) + "</b>" + (notes.isEmpty() ? ""
                            : "<br><span style='color:#64748B'>" + esc(String.join(" · ", notes)) + "</span>") + "</html>";
                }
                case 1:
                    return DuoUi.number(l.getMultiply());
                case 2:
                    return DuoUi.money(l.getPriceTax());
                default:
                    return DuoUi.money(l.getValue());
            }
        }
    }

    private static String esc(String s) {
        // The ampersand is escaped first, so the entities added after it are not escaped twice.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
