/*
 * Shows one chosen day's reservations, read from the reservations tables joined with their
 * customers and with the extension table duo_reservation_place, which holds each reservation's
 * table (PLACE), its state (seated or paid) and the receipt of its sale. reload fills the shared
 * rows list in time order, and showRows filters that list by the search text into the table with
 * status badges. Row actions look a row up by its ID through find and go to arrive, edit or
 * delete, which write to the database. The static afterSale runs after a sale and turns seated
 * reservations on that table into paid ones. ensureTables must run before any query that reads the
 * extension table.
 */
package com.brivaro.pos.ui;

import com.brivaro.pos.customers.CustomerInfo;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.ticket.TicketInfo;
import com.brivaro.pos.ui.DuoUi.Badge;
import com.brivaro.pos.ui.DuoUi.Column;
import com.brivaro.pos.ui.DuoUi.Dialog;
import com.brivaro.pos.ui.DuoUi.Kind;
import com.brivaro.pos.ui.DuoUi.Table;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import lombok.extern.slf4j.Slf4j;

/**
 * The day's book of reservations, read straight from the database.
 *
 * Seating a reservation records its table and hands the guest to the supplied seat consumer.
 * {@link #afterSale} marks a seated reservation as paid once a sale on its table completes.
 */
@Slf4j
public class DuoReservationsPanel extends JPanel {

    /**
     * DAY parses and formats the day field and the dialog date as yyyy-MM-dd; HOUR both shows and
     * parses 24-hour times such as 19:00.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    // the reservation was arrived / settled (duo_reservation_place STATE)
    private static final String SEATED = "seated";
    private static final String PAID = "paid";

    private final AppView app;
    /**
     * Receives the customer of a reservation once arrive has stored it as seated.
     */
    private final Consumer<CustomerInfo> seat;

    /**
     * The text here picks the day that reload queries, and it starts on today. Changing it only
     * takes effect on Enter, on refresh or on a reload after a dialog.
     */
    private final JTextField day = new JTextField(LocalDate.now().format(DAY));
    private final JTextField search = DuoUi.search(DuoUi.t("ui.res.search"));
    /**
     * Raw query rows of the loaded day: 0 ID, 1 DATENEW, 2 customer ID, 3 customer name or title,
     * 4 CHAIRS, 5 ISDONE, 6 DESCRIPTION, 7 place ID, 8 place name, 9 STATE.
     */
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Set by onChange and run after each successful reload; while null, nobody is told.
     */
    private Runnable changed;

    /**
     * The tables runnable is run by the back button.
     */
    public DuoReservationsPanel(AppView app, Consumer<CustomerInfo> seat, Runnable tables) {
        super(new BorderLayout());
        this.app = app;
        this.seat = seat;
        setBackground(DuoTheme.PAGE);

        day.setPreferredSize(new Dimension(140, 40));
        day.setFont(DuoTheme.font(Font.PLAIN, 14f));
        DuoUi.datePicker(day);
        day.addActionListener(e -> reload());

        // Search filters the loaded rows in memory and never queries the database.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));

        JButton back = DuoUi.secondary(DuoUi.t("ui.res.tables"), "LayoutGrid");
        back.addActionListener(e -> tables.run());
        JButton add = DuoUi.primary(DuoUi.t("ui.res.add"), "Plus");
        add.addActionListener(e -> edit(null));

        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());

        // table is declared further down, but field initializers run before the constructor body
        // whatever their textual order, so it is already built here.
        table.setPageSize(50);
        // The key is the reservation ID that showRows passed in keys. A null from find means the
        // row is gone from the current load, and the click is ignored. Action indexes follow the
        // icon order of the actions column: 0 Check, 1 SquarePen, anything else Trash2.
        table.onAction((key, action) -> {
            Object[] r = find((String) key);
            if (r == null) {
                return;
            }
            if (action == 0) {
                arrive(r);
            } else if (action == 1) {
                edit(r);
            } else {
                delete(r);
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        buttons.add(back);
        buttons.add(add);

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        JLabel title = new JLabel(DuoUi.t("ui.res.title"), DuoIcons.get("Calendar", 20, DuoTheme.PRIMARY), SwingConstants.LEFT);
        title.setIconTextGap(10);
        title.setFont(DuoTheme.font(Font.BOLD, 18f));
        title.setForeground(DuoTheme.TEXT);
        head.add(title, BorderLayout.WEST);
        head.add(buttons, BorderLayout.EAST);

        // The export file name carries today's date, while the day field's text is handed over as
        // the third argument.
        add(DuoUi.page(DuoUi.stack(18,
                head,
                DuoUi.filterBar(search, day, refresh, DuoExport.button(this, () -> table.exportData(
                        "duopos-reservations-day-" + LocalDate.now(), DuoUi.t("ui.res.title"), day.getText()))),
                table)), BorderLayout.CENTER);
    }

    // ====================================================================
    // PUBLIC
    // ====================================================================

    /** Creates the extension table if missing. */
    static void ensureTables(AppView app) {
        // CREATE fails once the table exists, and the SQLException is swallowed, so callers can
        // run this before every use; any other SQLException is swallowed as well.
        try (Statement st = DuoDb.connection(app).createStatement()) {
            st.executeUpdate("CREATE TABLE duo_reservation_place (ID VARCHAR(255) NOT NULL,"
                    + " PLACE VARCHAR(255), STATE VARCHAR(20), RECEIPT VARCHAR(255), PRIMARY KEY (ID))");
        } catch (SQLException e) {
            // already exists
        }
    }

    /**
     * Marks the reservation as paid once a sale on it completes — keyed on the place name or id,
     * narrowed to reservations from yesterday and today.
     */
    public static void afterSale(AppView app, TicketInfo ticket, Object place) {
        // Only tickets of type 0 count, and a null place means there is nothing to match.
        if (place == null || ticket.getTicketType() != 0) {
            return;
        }
        try {
            ensureTables(app);
            // The window runs from the start of yesterday to the start of tomorrow. A sale on day
            // D therefore matches reservations dated D-1 00:00 up to D 23:59, so a guest seated
            // late on the previous day is still found.
            LocalDate today = LocalDate.now();
            // place is compared with both the table name and the table ID, since either may be
            // passed. Every seated match is updated, so two seated reservations on one table both
            // become paid.
            for (Object[] r : DuoDb.rows(app, 0,
                    "SELECT x.ID FROM duo_reservation_place x"
                    + " JOIN reservations R ON R.ID = x.ID"
                    + " JOIN places p ON p.ID = x.PLACE"
                    + " WHERE (p.NAME = ? OR p.ID = ?) AND x.STATE = ?"
                    + " AND R.DATENEW >= ? AND R.DATENEW < ?",
                    place.toString(), place.toString(), SEATED,
                    today.minusDays(1).atStartOfDay(), today.plusDays(1).atStartOfDay())) {
                // RECEIPT stores the sale's ticket ID, and edit later keeps it.
                DuoDb.write(app, DuoDb.sql("UPDATE duo_reservation_place SET STATE = ?, RECEIPT = ?"
                        + " WHERE ID = ?", PAID, ticket.getId(), DuoDb.s(r[0])));
            }
        } catch (SQLException e) {
            // A failure is only logged; the sale itself is not affected.
            log.warn("Reservation not marked paid: {}", e.getMessage());
        }
    }

    public void activate() {
        // Returns to today each time the panel is activated, whatever day was shown before.
        day.setText(LocalDate.now().format(DAY));
        reload();
    }

    private LocalDate chosenDay() {
        try {
            // Empty or malformed text falls back to today without telling the user.
            return LocalDate.parse(day.getText().trim(), DAY);
        } catch (RuntimeException e) {
            return LocalDate.now();
        }
    }

    void onChange(Runnable r) {
        // Holds one listener; a later call replaces the earlier one.
        changed = r;
    }

    // ====================================================================
    // DATA — the day's reservations, in time order
    // ====================================================================

    private void reload() {
        // Half-open interval: from the start of day d up to, but not including, the start of day
        // d+1.
        LocalDate d = chosenDay();
        // The query LEFT JOINs the extension table, so it must exist first.
        ensureTables(app);
        try {
            rows.clear();
            // All joins are LEFT, so reservations without a linked customer or a table still
            // appear. COALESCE shows the linked customer's name and falls back to the reservation
            // title.
            rows.addAll(DuoDb.rows(app, 0,
                    "SELECT R.ID, R.DATENEW, C.CUSTOMER, COALESCE(customers.NAME, R.TITLE), R.CHAIRS,"
                    + " R.ISDONE, R.DESCRIPTION, x.PLACE, p.NAME, x.STATE"
                    + " FROM reservations R"
                    + " LEFT OUTER JOIN reservation_customers C ON R.ID = C.ID"
                    + " LEFT OUTER JOIN customers ON C.CUSTOMER = customers.ID"
                    + " LEFT OUTER JOIN duo_reservation_place x ON x.ID = R.ID"
                    + " LEFT OUTER JOIN places p ON p.ID = x.PLACE"
                    + " WHERE R.DATENEW >= ? AND R.DATENEW < ?"
                    + " ORDER BY R.DATENEW",
                    d.atStartOfDay(), d.plusDays(1).atStartOfDay()));
            // The table is refreshed before the changed listener runs.
            showRows();
            if (changed != null) {
                changed.run();
            }
        } catch (SQLException e) {
            log.warn("Reservations not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
    }

    private Object[] find(String id) {
        // Linear search on the ID string; returns null when no row matches.
        for (Object[] r : rows) {
            if (DuoDb.s(r[0]).equals(id)) {
                return r;
            }
        }
        return null;
    }

    // ====================================================================
    // UI — the reservations table, filtered by the search box
    // ====================================================================

    private final Table table = new Table(DuoUi.t("ui.res.count"), "Calendar", DuoUi.t("ui.res.none"),
            new Column(DuoUi.t("ui.res.time"), Kind.TEXT, 80, true),
            new Column(DuoUi.t("ui.res.table"), Kind.PILL, 130, true),
            new Column(DuoUi.t("ui.customer"), Kind.TWO_LINES, 220, true),
            new Column(DuoUi.t("ui.res.people"), Kind.NUMBER, 80, true),
            new Column(DuoUi.t("ui.status"), Kind.BADGE, 110, true),
            new Column(DuoUi.t("ui.actions"), Kind.ACTIONS, 130, false,
                    "Check", "SquarePen", "Trash2"));

    private void showRows() {
        // ROOT-locale lowercasing keeps the match independent of the user's locale.
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        List<Object[]> shown = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Object[] r : rows) {
            String name = DuoDb.s(r[3]);
            String memo = DuoDb.s(r[6]);
            String place = DuoDb.s(r[8]);
            // A row stays when the query is empty or when it is a substring of the name, the memo
            // or the table name.
            if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)
                    && !memo.toLowerCase(Locale.ROOT).contains(q)
                    && !place.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            LocalDateTime when = DuoDb.time(r[1]);
            String state = DuoDb.s(r[9]);
            // A nonzero ISDONE means the guest has arrived.
            boolean done = DuoDb.d(r[5]) != 0;
            Badge status;
            int order;
            // Paid wins over arrived, which wins over booked: a row with ISDONE 1 and STATE paid
            // shows Paid. The order values 0, 1 and 2 make a status sort put booked rows first and
            // paid rows last.
            if (PAID.equals(state)) {
                status = new Badge(DuoUi.t("ui.res.paid"), DuoTheme.MUTED, DuoUi.GREY_SOFT);
                order = 2;
            } else if (done) {
                status = new Badge(DuoUi.t("ui.res.arrived"), DuoUi.GREEN, DuoUi.GREEN_SOFT);
                order = 1;
            } else {
                status = new Badge(DuoUi.t("ui.res.booked"), DuoTheme.PRIMARY, new Color(0xDBEAFE));
                order = 0;
            }
            // The last cell stays empty for the actions column.
            shown.add(new Object[]{
                when == null ? "-" : when.format(HOUR),
                place.isEmpty() ? "-" : place,
                new DuoUi.TwoLines(name, memo),
                DuoDb.d(r[4]),
                status.sortBy(order),
                ""
            });
            // keys runs parallel to shown, so each table row's key is its reservation ID.
            keys.add(DuoDb.s(r[0]));
        }
        table.setRows(shown, keys);
    }

    // ====================================================================
    // DB — tables of the plan with their seat count (first entry: no table)
    // ====================================================================

    private JComboBox<String[]> placeBox(String selected) {
        JComboBox<String[]> box = new JComboBox<>();
        // The first entry has a null ID and stands for no table; choosing it stores a null PLACE.
        box.addItem(new String[]{null, DuoUi.t("ui.res.notable")});
        try {
            for (Object[] p : DuoDb.rows(app, 0,
                    "SELECT p.ID, p.NAME, f.NAME, p.SEATS FROM places p"
                    + " LEFT JOIN floors f ON f.ID = p.FLOOR ORDER BY f.NAME, p.NAME")) {
                String seats = DuoDb.s(p[3]).trim();
                // Label reads "Floor · Table  (seats)". The floor part is dropped when the table
                // has no floor, and the seats part is dropped when SEATS is empty.
                box.addItem(new String[]{DuoDb.s(p[0]),
                    (DuoDb.s(p[2]).isEmpty() ? "" : DuoDb.s(p[2]) + " · ") + DuoDb.s(p[1])
                            + (seats.isEmpty() ? "" : "  (" + MessageFormat.format(DuoUi.t("ui.res.seats"), seats) + ")")});
            }
        } catch (SQLException e) {
            log.warn("Tables not read: {}", e.getMessage());
        }
        // Items are {id, label} arrays, and only the label is rendered; a null value renders
        // blank.
        box.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                return super.getListCellRendererComponent(list, value == null ? "" : ((String[]) value)[1], index, sel, focus);
            }
        });
        for (int i = 0; i < box.getItemCount(); i++) {
            // Objects.equals lets a null selected pick the no-table entry. An unknown ID leaves
            // the first entry selected, since the first item added to an empty combo box becomes
            // its selection.
            if (Objects.equals(box.getItemAt(i)[0], selected)) {
                box.setSelectedIndex(i);
            }
        }
        return box;
    }

    // ====================================================================
    // DIALOGS — seating, editing
    // ====================================================================

    /** Marks a reservation arrived, records its table and hands its customer to the seat callback. */
    void arrive(Object[] r) {
        // A paid reservation is finished; seating it again would drop its receipt.
        if (PAID.equals(DuoDb.s(r[9]))) {
            return;
        }
        // A reservation that already has a table is seated there without asking.
        String place = r[7] == null ? null : DuoDb.s(r[7]);
        if (place == null) {
            JComboBox<String[]> box = placeBox(null);
            Dialog d = new Dialog(this, DuoUi.t("ui.res.seat"),
                    DuoUi.form(DuoUi.label(DuoUi.t("ui.res.table"), "LayoutGrid"), box), 420);
            d.addCancel(DuoUi.t("ui.cancel"));
            // The main button always accepts, so choosing no table still seats the reservation
            // with a null place.
            d.addMain(DuoUi.t("ui.res.seat"), () -> true);
            if (!d.open()) {
                return;
            }
            place = ((String[]) box.getSelectedItem())[0];
        }
        try {
            String id = DuoDb.s(r[0]);
            // The delete followed by the insert replaces any earlier extension row, setting STATE
            // to seated and clearing RECEIPT.
            DuoDb.write(app,
                    DuoDb.sql("UPDATE reservations SET ISDONE = 1 WHERE ID = ?", id),
                    DuoDb.sql("DELETE FROM duo_reservation_place WHERE ID = ?", id),
                    DuoDb.sql("INSERT INTO duo_reservation_place (ID, PLACE, STATE) VALUES (?, ?, ?)",
                            id, place, SEATED));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
            return;
        }
        // The customer carries the linked ID, or null for a reservation without a customer, and
        // the shown name.
        CustomerInfo c = new CustomerInfo(r[2] == null ? null : DuoDb.s(r[2]));
        c.setName(DuoDb.s(r[3]));
        // Reached only after the write succeeded.
        seat.accept(c);
    }

    /** Adds or edits a reservation: customer, day/time, table, people, memo. */
    void edit(Object[] r) {
        // A null row means a new reservation; otherwise r has the layout of rows.
        boolean isNew = r == null;

        JComboBox<String[]> customer = new JComboBox<>();
        // Editable, so a name that is not on the customer list can be typed; items are {id, name}
        // arrays.
        customer.setEditable(true);
        try {
            for (Object[] c : DuoDb.rows(app, 0, "SELECT ID, NAME FROM customers WHERE VISIBLE = 1 ORDER BY NAME")) {
                customer.addItem(new String[]{DuoDb.s(c[0]), DuoDb.s(c[1])});
            }
        } catch (SQLException e) {
            log.warn("Customers not read: {}", e.getMessage());
        }
        customer.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list,
                        value instanceof String[] ? ((String[]) value)[1] : value, index, selected, focus);
            }
        });
        // The editor shows the name of a picked entry but remembers the entry itself.
        customer.setEditor(new BasicComboBoxEditor() {
            private Object entry;

            @Override
            public void setItem(Object item) {
                entry = item;
                super.setItem(item instanceof String[] ? ((String[]) item)[1] : item);
            }

            // The entry while its name is the text, so leaving the field keeps the pick.
            @Override
            public Object getItem() {
                Object text = super.getItem();
                return entry instanceof String[] && ((String[]) entry)[1].equals(text) ? entry : text;
            }
        });
        // Starts with the shown name as text, then the loop below may switch to the linked entry.
        customer.setSelectedItem(isNew ? "" : DuoDb.s(r[3]));
        // A linked reservation starts on its customer's entry.
        for (int i = 0; !isNew && r[2] != null && i < customer.getItemCount(); i++) {
            if (customer.getItemAt(i)[0].equals(DuoDb.s(r[2]))) {
                customer.setSelectedIndex(i);
            }
        }

        // A new reservation starts at the next whole hour on the chosen day: at 14:37 it starts at
        // 15:00. Near midnight it wraps to 00:00 of that same day.
        LocalDateTime when = isNew ? chosenDay().atTime(LocalTime.now().plusHours(1).withMinute(0)) : DuoDb.time(r[1]);
        // If the stored DATENEW cannot be read, when is null and the chosen day is used.
        JTextField date = new JTextField((when == null ? chosenDay() : when.toLocalDate()).format(DAY));
        DuoUi.datePicker(date);
        JComboBox<String> time = new JComboBox<>();
        time.setEditable(true);
        // Minutes 540 to 1425 in steps of 15 give 60 slots, 09:00 to 23:45. The box is editable,
        // so other times can be typed.
        for (int m = 9 * 60; m < 24 * 60; m += 15) {
            time.addItem(String.format("%02d:%02d", m / 60, m % 60));
        }
        time.setSelectedItem(when == null ? "19:00" : when.format(HOUR));
        JComboBox<String[]> place = placeBox(isNew || r[7] == null ? null : DuoDb.s(r[7]));
        // The seat count is truncated to an int for display.
        JTextField people = new JTextField(isNew ? "" : String.valueOf((int) DuoDb.d(r[4])));
        people.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.res.peoplehint"));
        JTextField memo = new JTextField(isNew ? "" : DuoDb.s(r[6]));

        JPanel body = DuoUi.form(
                DuoUi.t("ui.customer") + " *", customer,
                null, gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.date"), "Calendar"), date),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.res.time"), "Clock"), time))),
                null, gap(DuoUi.pair(
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.res.table"), "LayoutGrid"), place),
                        DuoUi.form(DuoUi.label(DuoUi.t("ui.res.people") + " *", "Users"), people))),
                DuoUi.label(DuoUi.t("ui.res.memo"), "FileText"), memo);

        Dialog d = new Dialog(this, isNew ? DuoUi.t("ui.res.add") : DuoUi.t("ui.res.edit"), body, 520);
        d.addCancel(DuoUi.t("ui.cancel"));
        d.addMain(isNew ? DuoUi.t("ui.res.add") : DuoUi.t("ui.save"), () -> {
            // The name comes from the editor: a picked entry's name, or the typed text trimmed.
            Object chosen = customer.getEditor().getItem();
            String name = chosen instanceof String[] ? ((String[]) chosen)[1]
                    : chosen == null ? "" : chosen.toString().trim();
            String customerId = null;
            Object picked = customer.getSelectedItem();
            // The customer link is kept only when the selected entry's name still equals the name.
            // If "Anna" is picked and then edited to "Anna B.", there is no link and the title
            // becomes "Anna B.".
            if (picked instanceof String[] && ((String[]) picked)[1].equals(name)) {
                customerId = ((String[]) picked)[0];
            }
            if (name.isEmpty()) {
                DuoUi.error(d, DuoUi.t("ui.customers.required"));
                return false;
            }
            LocalDateTime at = null;
            int n;
            try {
                // A bad date or time leaves at unset and asks for the time; otherwise the head
                // count was bad.
                at = LocalDate.parse(date.getText().trim(), DAY)
                        .atTime(LocalTime.parse(String.valueOf(time.getEditor().getItem()).trim(), HOUR));
                n = Integer.parseInt(people.getText().trim());
            } catch (RuntimeException ex) {
                DuoUi.error(d, DuoUi.t(at == null ? "ui.custqr.badtime" : "ui.res.badpeople"));
                return false;
            }
            // Zero or a negative head count is rejected.
            if (n <= 0) {
                DuoUi.error(d, DuoUi.t("ui.res.badpeople"));
                return false;
            }
            // A blank memo is stored as null.
            String text = memo.getText().trim().isEmpty() ? null : memo.getText().trim();
            // Null when no table is chosen.
            String placeId = ((String[]) place.getSelectedItem())[0];
            try {
                String id = isNew ? DuoDb.newId() : DuoDb.s(r[0]);
                // The existing seated or paid state survives an edit.
                String state = isNew || r[9] == null ? null : DuoDb.s(r[9]);
                // A paid reservation keeps the receipt of its sale.
                Object receipt = isNew ? null : DuoDb.value(app,
                        "SELECT RECEIPT FROM duo_reservation_place WHERE ID = ?", id);
                if (isNew) {
                    // A new reservation starts with ISDONE 0. The customer link row is written
                    // only when an existing customer was picked, and null is passed in its place
                    // otherwise.
                    DuoDb.write(app,
                            DuoDb.sql("INSERT INTO reservations (ID, CREATED, DATENEW, TITLE, CHAIRS,"
                                    + " ISDONE, DESCRIPTION) VALUES (?, ?, ?, ?, ?, 0, ?)",
                                    id, LocalDateTime.now(), at, name, n, text),
                            customerId == null ? null : DuoDb.sql(
                                    "INSERT INTO reservation_customers (ID, CUSTOMER) VALUES (?, ?)", id, customerId));
                } else {
                    DuoDb.write(app,
                            DuoDb.sql("UPDATE reservations SET DATENEW = ?, TITLE = ?, CHAIRS = ?,"
                                    + " DESCRIPTION = ? WHERE ID = ?", at, name, n, text, id),
                            DuoDb.sql("DELETE FROM reservation_customers WHERE ID = ?", id),
                            customerId == null ? null : DuoDb.sql(
                                    "INSERT INTO reservation_customers (ID, CUSTOMER) VALUES (?, ?)", id, customerId));
                }
                // The extension row is rewritten whenever there is a table or a state, so a booked
                // reservation without a table has no row.
                DuoDb.write(app,
                        DuoDb.sql("DELETE FROM duo_reservation_place WHERE ID = ?", id),
                        placeId == null && state == null ? null : DuoDb.sql(
                                "INSERT INTO duo_reservation_place (ID, PLACE, STATE, RECEIPT) VALUES (?, ?, ?, ?)",
                                id, placeId, state, receipt));
                // Setting the text fires no action; the reload after open reads this day through
                // chosenDay.
                day.setText(at.toLocalDate().format(DAY)); // show the day that now holds it
                return true;
            } catch (SQLException ex) {
                DuoUi.error(d, ex.getMessage());
                return false;
            }
        });
        // open returns true only when the main action returned true.
        if (d.open()) {
            reload();
        }
    }

    /** Removes a reservation after confirmation. */
    void delete(Object[] r) {
        if (!DuoUi.confirm(this, MessageFormat.format(DuoUi.t("ui.set.deleteask"), DuoDb.s(r[3])))) {
            return;
        }
        try {
            // Dependent rows are deleted before the reservation itself.
            DuoDb.write(app,
                    DuoDb.sql("DELETE FROM duo_reservation_place WHERE ID = ?", DuoDb.s(r[0])),
                    DuoDb.sql("DELETE FROM reservation_customers WHERE ID = ?", DuoDb.s(r[0])),
                    DuoDb.sql("DELETE FROM reservations WHERE ID = ?", DuoDb.s(r[0])));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // Reloads even when the delete failed.
        reload();
    }

    private static JComponent gap(JComponent row) {
        // Adds 12 pixels of space above the row.
        row.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        return row;
    }
}
