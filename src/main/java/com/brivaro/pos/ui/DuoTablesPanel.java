/*
 * Lists the places of the room layout (tables, rooms and deliveries) as a searchable, paged table,
 * optionally narrowed to one floor, and lets them be added, edited or removed. Each activate takes
 * any floor handed over by openFloor, then reload reads every place with its floor name into the
 * in-memory places list, and showRows filters and formats that list into the table. Typing in the
 * search box and pressing the all-floors button only re-render from memory. Row actions find the
 * place by id and open the shared static editDialog or delete. Edit reloads after a save, and
 * delete reloads after a confirmed removal attempt.
 */
package com.brivaro.pos.ui;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.extern.slf4j.Slf4j;

/**
 * Tables &amp; Layout list: reads, edits and removes the {@code places}, optionally
 * filtered to one floor. Status shows the live TICKETID state.
 */
@Slf4j
public class DuoTablesPanel extends JPanel implements JPanelView, DuoPage {

    /**
     * Used for every database call and for switching to other tasks by class name.
     */
    private final AppView app;
    private final JTextField search = DuoUi.search(DuoUi.t("ui.tables.search"));
    /**
     * Column order must match the Object[] built in showRows: name, kind badge, floor, seats,
     * detail, size, position, status and an empty actions cell. The two action icons arrive in
     * onAction as index 0 (SquarePen, edit) and 1 (Trash2, delete).
     */
    private final DuoUi.Table table = new DuoUi.Table(DuoUi.t("ui.tables.count"), "LayoutGrid",
            DuoUi.t("ui.tables.none"),
            new DuoUi.Column(DuoUi.t("ui.name"), DuoUi.Kind.TEXT, 200, true),
            new DuoUi.Column(DuoUi.t("ui.kind.type"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.set.floor"), DuoUi.Kind.TEXT, 160, true),
            // Deliveries show 0 seats, as they own none.
            new DuoUi.Column(DuoUi.t("ui.tables.seats"), DuoUi.Kind.NUMBER, 90, true),
            new DuoUi.Column(DuoUi.t("ui.kind.detail"), DuoUi.Kind.MUTED, 150, false),
            new DuoUi.Column(DuoUi.t("ui.tables.size"), DuoUi.Kind.MUTED, 120, false),
            new DuoUi.Column(DuoUi.t("ui.tables.place"), DuoUi.Kind.MUTED, 120, false),
            // Sorts by the underlying busy flag, not the word.
            new DuoUi.Column(DuoUi.t("ui.status"), DuoUi.Kind.BADGE, 110, true),
            new DuoUi.Column(DuoUi.t("ui.actions"), DuoUi.Kind.ACTIONS, 100, false, "SquarePen", "Trash2"));
    /** Raw table data {ID, NAME, FLOOR, floorName, SEATS, WIDTH, HEIGHT, X, Y, TICKETID}. */
    private final List<Object[]> places = new ArrayList<>();

    /**
     * One-shot floor context. Static on purpose: the panel is opened by its class
     * name only, so this is picked up by the next {@link #activate()}.
     */
    private static volatile String[] pendingFloor;

    /**
     * A null floorId means no floor filter; it is set by activate and cleared by the all-floors
     * button, while floorName is only the text shown in the floor bar.
     */
    private String floorId;
    private String floorName = "";

    private final JLabel floorLabel = new JLabel();
    private final JButton allFloors = DuoUi.secondary(DuoUi.t("ui.tables.allfloors"), "Layers");
    private final JPanel floorBar = new JPanel(new BorderLayout(10, 0));

    /**
     * Builds and wires the layout only; no data is read here, since rows first arrive with
     * activate.
     */
    public DuoTablesPanel(AppView app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(DuoTheme.PAGE);
        // Each keystroke re-renders from the in-memory list, without querying the database.
        search.getDocument().addDocumentListener(DuoUi.onChange(this::showRows));
        JButton refresh = DuoUi.iconButton("RefreshCw", DuoUi.t("ui.refresh"));
        refresh.addActionListener(e -> reload());
        table.setPageSize(50);
        // The key is the place id stored as the row key in showRows; a null from find means the id
        // is no longer in the loaded list, so nothing happens.
        table.onAction((key, action) -> {
            Object[] p = find((String) key);
            if (p == null) return;
            if (action == 0) edit(p); else delete(p);
        });

        floorLabel.setFont(DuoTheme.font(Font.BOLD, 16f));
        floorLabel.setForeground(DuoTheme.TEXT);
        floorLabel.setIconTextGap(8);
        // Needs no reload, because reload always reads the places of every floor and the filter is
        // applied only in showRows.
        allFloors.addActionListener(e -> {
            floorId = null;
            floorName = "";
            showFloor();
            showRows();
        });
        floorBar.setOpaque(false);
        floorBar.add(floorLabel, BorderLayout.WEST);
        floorBar.add(allFloors, BorderLayout.EAST);
        // Stays hidden until showFloor sees a floor id.
        floorBar.setVisible(false);
        add(DuoUi.page(DuoUi.stack(18, floorBar,
                DuoUi.filterBar(search, DuoUi.pageSizes(50, table::setPageSize), refresh), table)),
                BorderLayout.CENTER);
    }

    /**
     * Open the table list with a floor context: the list shows that floor's places,
     * and an add from there already knows its floor.
     */
    public static void openFloor(AppView app, String id, String name) {
        // A null name becomes "" so activate can assign it straight to floorName; a second call
        // before activate overwrites the first.
        pendingFloor = new String[]{id, name == null ? "" : name};
        // The panel is opened by its fully qualified class name, and its activate then consumes
        // pendingFloor.
        app.getAppUserView().showTask("com.brivaro.pos.ui.DuoTablesPanel");
    }

    /** Shows the floor bar while a floor filter is set. */
    private void showFloor() {
        floorBar.setVisible(floorId != null);
        floorLabel.setText(floorName);
        floorLabel.setIcon(DuoIcons.get("Layers", 18, DuoTheme.PRIMARY));
        // Revalidation lets the layout give or take back the bar's space when its visibility
        // changes.
        revalidate();
        repaint();
    }

    /** Place kinds, loaded with {@link #reload()}. */
    private Map<String, DuoPlaceKinds.Info> kinds = new HashMap<>();

    /**
     * Kinds are loaded before the rows so showRows labels each place with current kind data; a
     * failure is logged and shown instead of propagating.
     */
    private void reload() {
        kinds = DuoPlaceKinds.load(app);
        try {
            places.clear();
            // The SELECT column order fixes the index layout of each places entry, from p[0] ID to
            // p[9] TICKETID; the LEFT JOIN keeps places whose floor row is missing, with a null
            // floor name that is later shown as "-".
            places.addAll(DuoDb.rows(app, 0,
                    "SELECT p.ID, p.NAME, p.FLOOR, f.NAME, p.SEATS, p.WIDTH, p.HEIGHT, p.X, p.Y, p.TICKETID "
                            + "FROM places p LEFT JOIN floors f ON f.ID = p.FLOOR ORDER BY f.NAME, p.NAME"));
            showRows();
        } catch (SQLException e) {
            log.warn("Tables not loaded: {}", e.getMessage());
            DuoUi.error(this, e.getMessage());
        }
    }

    /**
     * Linear scan that compares ids as strings and returns the first match, or null.
     */
    private Object[] find(String id) {
        for (Object[] p : places) if (DuoDb.s(p[0]).equals(id)) return p;
        return null;
    }

    /** Render from memory, through the floor filter and the search. */
    private void showRows() {
        // Lower-casing with Locale.ROOT keeps the match independent of the default locale.
        String q = search.getText().trim().toLowerCase(java.util.Locale.ROOT);
        List<Object[]> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        for (Object[] p : places) {
            // The floor filter compares the place's FLOOR id, not the floor name.
            if (floorId != null && !floorId.equals(DuoDb.s(p[2]))) continue;
            String name = DuoDb.s(p[1]);
            String floor = DuoDb.s(p[3]);
            // A row passes when its name or its floor name contains the query; an empty query lets
            // every row through.
            if (!q.isEmpty() && !name.toLowerCase(java.util.Locale.ROOT).contains(q)
                    && !floor.toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
            // A place with an open ticket is busy.
            boolean busy = !DuoDb.s(p[9]).isEmpty();
            DuoUi.Badge status = busy
                    ? new DuoUi.Badge(DuoUi.t("ui.tables.busy"), DuoTheme.DANGER, DuoUi.RED_SOFT)
                    : new DuoUi.Badge(DuoUi.t("ui.tables.free"), DuoUi.GREEN, DuoUi.GREEN_SOFT);
            // SEATS is read as text; empty or non-numeric text gives 0, so a delivery's stored ""
            // becomes 0.
            double seats;
            try { seats = Double.parseDouble(DuoDb.s(p[4])); }
            catch (NumberFormatException e) { seats = 0; }
            // The kind is looked up by place id in the map that reload loaded.
            DuoPlaceKinds.Info kind = DuoPlaceKinds.of(kinds, DuoDb.s(p[0]));
            DuoUi.Badge kindBadge = "room".equals(kind.kind)
                    ? new DuoUi.Badge(DuoPlaceKinds.kindName(kind.kind), new Color(0x7C3AED), new Color(0xEDE9FE))
                    : "delivery".equals(kind.kind)
                    ? new DuoUi.Badge(DuoPlaceKinds.kindName(kind.kind), DuoUi.ORANGE, DuoUi.ORANGE_SOFT)
                    : new DuoUi.Badge(DuoPlaceKinds.kindName(kind.kind), DuoTheme.PRIMARY, new Color(0xDBEAFE));
            // sortBy gives each badge a numeric sort key: table 0, room 1, delivery 2, and free 0,
            // busy 1. Size and position are cast to int, so a WIDTH of 120.7 and HEIGHT of 70 show
            // as "120 × 70".
            rows.add(new Object[]{name, kindBadge.sortBy("room".equals(kind.kind) ? 1 : "delivery".equals(kind.kind) ? 2 : 0),
                    floor.isEmpty() ? "-" : floor,
                    "delivery".equals(kind.kind) ? 0 : seats,
                    DuoPlaceKinds.label(kind, DuoDb.s(p[4])),
                    (int) DuoDb.d(p[5]) + " × " + (int) DuoDb.d(p[6]),
                    (int) DuoDb.d(p[7]) + ", " + (int) DuoDb.d(p[8]),
                    status.sortBy(busy ? 1 : 0), ""});
            // Keys stay parallel to rows, index for index, so a row action gets back the matching
            // place id.
            keys.add(DuoDb.s(p[0]));
        }
        table.setRows(rows, keys);
    }

    /**
     * A null p means a new place; a non-null p is an existing row from places.
     */
    private void edit(Object[] p) {
        // Adding while a floor is in view seeds that floor and its usual kind.
        if (p == null && floorId != null) {
            if (editDialog(this, app, null, floorId, floorKind())) reload();
            return;
        }

        // Also covers an add with no floor in view; then floorOf and kindOf are null, and the
        // dialog starts as a plain table.
        if (editDialog(this, app, p)) reload();
    }

    /**
     * The kind of the floor in view — the one most of its places already carry.
     * A floor without places falls back to the kind taken from its name.
     */
    private String floorKind() {
        // Precondition: floorId is non-null, which the only caller checks. Kinds are counted over
        // this floor's places only, so three tables and one room give "table".
        Map<String, Integer> counts = new HashMap<>();
        for (Object[] p : places)
            if (floorId.equals(DuoDb.s(p[2])))
                counts.merge(DuoPlaceKinds.of(kinds, DuoDb.s(p[0])).kind, 1, Integer::sum);
        // Only a strictly greater count replaces best, so between tied kinds the one met first in
        // the HashMap iteration wins.
        String best = null;
        for (Map.Entry<String, Integer> e : counts.entrySet())
            if (best == null || e.getValue() > counts.get(best)) best = e.getKey();
        // Reached only when the floor has no places yet.
        return best != null ? best : DuoFloorOrder.kindOf(floorName);
    }

    /**
     * The place editor: one dialog for adding and editing. Returns whether the
     * place was saved.
     */
    public static boolean editDialog(Component owner, AppView app, Object[] p) {
        // Adding or editing without a floor or kind seed.
        return editDialog(owner, app, p, null, null);
    }

    /**
     * {@code floorOf} seeds the floor picker for a new place; otherwise the place
     * being edited brings its own floor. {@code kindOf} seeds the kind of a new
     * place ({@code null} falls back to {@link DuoPlaceKinds#PLAIN_TABLE}).
     */
    public static boolean editDialog(Component owner, AppView app, Object[] p, String floorOf, String kindOf) {
        // The kind of an existing place is read fresh from the database because this static method
        // has no panel kinds map. A seeded new place starts with own delivery and no partner.
        boolean isNew = p == null;
        DuoPlaceKinds.Info old = isNew
                ? (kindOf == null ? DuoPlaceKinds.PLAIN_TABLE : new DuoPlaceKinds.Info(kindOf, "own", ""))
                : DuoPlaceKinds.of(DuoPlaceKinds.load(app), DuoDb.s(p[0]));
        // {id, name} pairs, shown by name.
        JComboBox<String[]> floor = new JComboBox<>();
        try {
            // Floors are read on every opening. The item matching the edited place's floor, or
            // floorOf for a new place, is selected; if none matches, the combo keeps its default
            // selection of the first item added.
            for (Object[] f : DuoDb.rows(app, 0, "SELECT ID, NAME FROM floors ORDER BY NAME")) {
                floor.addItem(new String[]{DuoDb.s(f[0]), DuoDb.s(f[1])});
                if ((!isNew && DuoDb.s(f[0]).equals(DuoDb.s(p[2])))
                        || (isNew && DuoDb.s(f[0]).equals(floorOf))) {
                    floor.setSelectedIndex(floor.getItemCount() - 1);
                }
            }
        } catch (SQLException e) {
            DuoUi.error(owner, e.getMessage());
            return false;
        }
        // With no floors there is nothing to assign a place to, so the dialog does not open.
        if (floor.getItemCount() == 0) {
            DuoUi.error(owner, DuoUi.t("ui.tables.nofloor"));
            return false;
        }
        // Items are {id, name} pairs, and the renderer shows only the name, or blank for null.
        floor.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> l,
                    Object v, int i, boolean s, boolean f) {
                return super.getListCellRendererComponent(l, v == null ? "" : ((String[]) v)[1], i, s, f);
            }
        });

        // The three kinds, one toggle each.
        String[] kindKeys = {"table", "room", "delivery"};
        // The button index follows kindKeys (0 table, 1 room, 2 delivery), and follow and the save
        // step rely on it. Only the button equal to old.kind starts selected, and the ButtonGroup
        // allows just one.
        JToggleButton[] kindButtons = new JToggleButton[kindKeys.length];
        ButtonGroup kindGroup = new ButtonGroup();
        JPanel kindRow = new JPanel(new GridLayout(1, kindKeys.length, 8, 0));
        kindRow.setOpaque(false);
        for (int i = 0; i < kindKeys.length; i++) {
            kindButtons[i] = new JToggleButton(DuoPlaceKinds.kindName(kindKeys[i]), kindKeys[i].equals(old.kind));
            kindButtons[i].setFont(DuoTheme.font(Font.BOLD, 14f));
            kindButtons[i].setFocusable(false);
            kindButtons[i].setPreferredSize(new Dimension(100, 38));
            kindButtons[i].putClientProperty("JButton.arc", 12);
            kindGroup.add(kindButtons[i]);
            kindRow.add(kindButtons[i]);
        }

        JTextField name = new JTextField(isNew ? "" : DuoDb.s(p[1]));
        // One seats field, relabelled as the kind changes under it; a delivery
        // carries no one and hides it.
        JTextField seats = new JTextField(isNew ? "4" : DuoDb.s(p[4]));
        // Relabelled for rooms by follow and at the initial setup below.
        JLabel seatsLabel = DuoUi.label(DuoUi.t("ui.kind.seatstable"), "Users");
        JPanel seatsRow = DuoUi.form(seatsLabel, seats);
        // New places default to 100 × 70; existing values are truncated to int.
        JTextField width = new JTextField(isNew ? "100" : String.valueOf((int) DuoDb.d(p[5])));
        JTextField height = new JTextField(isNew ? "70" : String.valueOf((int) DuoDb.d(p[6])));
        // New places default to 0/0.
        JTextField x = new JTextField(isNew ? "0" : String.valueOf((int) DuoDb.d(p[7])));
        JTextField y = new JTextField(isNew ? "0" : String.valueOf((int) DuoDb.d(p[8])));

        // Own delivery is preselected unless the stored mode is exactly "partner".
        JToggleButton own = new JToggleButton(DuoUi.t("ui.kind.own"), !"partner".equals(old.delivery));
        JToggleButton partner = new JToggleButton(DuoUi.t("ui.kind.partner"), "partner".equals(old.delivery));
        ButtonGroup deliveryGroup = new ButtonGroup();
        JPanel deliveryRow = new JPanel(new GridLayout(1, 2, 8, 0));
        deliveryRow.setOpaque(false);
        for (JToggleButton b : new JToggleButton[]{own, partner}) {
            b.setFont(DuoTheme.font(Font.BOLD, 14f));
            b.setFocusable(false);
            b.setPreferredSize(new Dimension(100, 38));
            b.putClientProperty("JButton.arc", 12);
            deliveryGroup.add(b);
            deliveryRow.add(b);
        }
        // Prefilled with the stored partner name, so editing keeps the company.
        JTextField company = new JTextField(old.partner);
        company.putClientProperty("JTextField.placeholderText", DuoUi.t("ui.kind.partnerhint"));
        JPanel companyRow = DuoUi.form(DuoUi.label(DuoUi.t("ui.kind.partnername"), "Truck"), company);

        // The partner's logo: one per partner name.
        BufferedImage[] logoImg = {"partner".equals(old.delivery)
                ? (BufferedImage) DuoPlaceKinds.loadLogos(app).get(DuoPlaceKinds.logoKey(old.partner)) : null};
        // Single-element arrays let the lambdas below change the image and flag. logoChanged makes
        // save write the logo only after a pick or a clear.
        boolean[] logoChanged = {false};
        JLabel logoPreview = new JLabel("", JLabel.CENTER);
        logoPreview.setPreferredSize(new Dimension(64, 64));
        logoPreview.setBorder(BorderFactory.createLineBorder(DuoTheme.LINE));
        // The scale factor k fits the image inside 56 × 56 while keeping its aspect ratio: a 200 ×
        // 100 logo gives k = 0.28, so 56 × 28. Math.max(1, …) keeps a very thin image at least one
        // pixel, so 1000 × 5 gives 56 × 1.
        Runnable showLogo = () -> {
            if (logoImg[0] == null) {
                logoPreview.setIcon(null);
                logoPreview.setText(DuoUi.t("ui.kind.nologo"));
                logoPreview.setFont(DuoTheme.font(Font.PLAIN, 11f));
                logoPreview.setForeground(DuoTheme.MUTED);
            } else {
                double k = Math.min(56.0 / logoImg[0].getWidth(), 56.0 / logoImg[0].getHeight());
                logoPreview.setText("");
                logoPreview.setIcon(new ImageIcon(logoImg[0].getScaledInstance(
                        Math.max(1, (int) (logoImg[0].getWidth() * k)),
                        Math.max(1, (int) (logoImg[0].getHeight() * k)),
                        java.awt.Image.SCALE_SMOOTH)));
            }
        };
        // Shows the stored logo, or the no-logo text, before the dialog opens.
        showLogo.run();
        JButton pickLogo = DuoUi.secondary(DuoUi.t("ui.kind.logopick"), "Image");
        pickLogo.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter(DuoUi.t("ui.kind.logofiles"),
                    "png", "jpg", "jpeg", "gif", "bmp"));
            // Cancelling the chooser leaves the current image and the changed flag as they were.
            if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return;
            try {
                // ImageIO.read returns null when no installed reader recognizes the file, which is
                // reported as a bad logo.
                BufferedImage img = ImageIO.read(chooser.getSelectedFile());
                if (img == null) { DuoUi.error(owner, DuoUi.t("ui.kind.logobad")); return; }
                logoImg[0] = img;
                logoChanged[0] = true;
                showLogo.run();
            } catch (IOException ex) {
                DuoUi.error(owner, ex.getMessage());
            }
        });
        JButton clearLogo = DuoUi.secondary(DuoUi.t("ui.kind.logoclear"), "Trash2");
        // Clearing also counts as a change, so saving writes null bytes for this partner.
        clearLogo.addActionListener(e -> { logoImg[0] = null; logoChanged[0] = true; showLogo.run(); });
        JPanel logoTools = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        logoTools.setOpaque(false);
        logoTools.add(logoPreview);
        logoTools.add(pickLogo);
        logoTools.add(clearLogo);
        JPanel logoRow = DuoUi.form(DuoUi.label(DuoUi.t("ui.kind.logo"), "Image"), logoTools);

        JPanel deliveryBlock = DuoUi.form(DuoUi.label(DuoUi.t("ui.kind.deliveryby"), "Truck"), deliveryRow);

        // A single-column grid stacks the size pair above the position pair.
        JPanel sizeRows = new JPanel(new GridLayout(0, 1, 0, 0));
        sizeRows.setOpaque(false);
        sizeRows.add(gap(DuoUi.pair(
                DuoUi.form(DuoUi.label(DuoUi.t("ui.tables.width"), "ArrowLeftRight"), width),
                DuoUi.form(DuoUi.label(DuoUi.t("ui.tables.height"), "ArrowUpDown"), height))));
        sizeRows.add(gap(DuoUi.pair(
                DuoUi.form(DuoUi.label(DuoUi.t("ui.tables.x"), "Move"), x),
                DuoUi.form(DuoUi.label(DuoUi.t("ui.tables.y"), "Move"), y))));

        JPanel body = DuoUi.form(
                DuoUi.label(DuoUi.t("ui.kind.type"), "LayoutGrid"), kindRow,
                DuoUi.t("ui.name") + " *", name,
                null, gap(DuoUi.form(DuoUi.label(DuoUi.t("ui.set.floor"), "Layers"), floor)),
                null, gap(seatsRow),
                null, gap(deliveryBlock),
                null, gap(companyRow),
                null, gap(logoRow),
                null, sizeRows);

        // The fields offered follow the chosen kind and delivery mode.
        Runnable follow = () -> {
            // Indexes 1 and 2 are room and delivery in kindKeys order; otherwise the place is a
            // table.
            boolean room = kindButtons[1].isSelected();
            boolean delivery = kindButtons[2].isSelected();
            seatsLabel.setText(DuoUi.t(room ? "ui.kind.seatsroom" : "ui.kind.seatstable"));
            seatsRow.setVisible(!delivery);
            deliveryBlock.setVisible(delivery);
            companyRow.setVisible(delivery && partner.isSelected());
            logoRow.setVisible(delivery && partner.isSelected());
            // The dialog is already sized; a hidden field must not keep its room.
            java.awt.Window w = SwingUtilities.getWindowAncestor(body);
            // The window is null until the dialog exists, so packing happens only for changes made
            // while it is open.
            if (w != null) w.pack();
        };
        // Each kind and delivery toggle re-runs follow, so the visible fields always match the
        // current choice.
        for (JToggleButton b : new JToggleButton[]{kindButtons[0], kindButtons[1], kindButtons[2], own, partner})
            b.addActionListener(e -> follow.run());
        // Initial visibility mirrors follow but is taken from the stored values, because the
        // buttons' listeners fire only on user clicks.
        seatsRow.setVisible(!"delivery".equals(old.kind));
        deliveryBlock.setVisible("delivery".equals(old.kind));
        companyRow.setVisible("delivery".equals(old.kind) && "partner".equals(old.delivery));
        logoRow.setVisible("delivery".equals(old.kind) && "partner".equals(old.delivery));
        seatsLabel.setText(DuoUi.t("room".equals(old.kind) ? "ui.kind.seatsroom" : "ui.kind.seatstable"));

        DuoUi.Dialog d = new DuoUi.Dialog(owner,
                isNew ? DuoUi.t("ui.tables.add") : DuoUi.t("ui.tables.edit"), body, 520);
        // Returning false from the main action reports the error and keeps the dialog open for
        // correction.
        d.addCancel(DuoUi.t("ui.cancel"));
        boolean[] saved = {false};
        d.addMain(isNew ? DuoUi.t("ui.tables.add") : DuoUi.t("ui.save"), () -> {
            String n = name.getText().trim();
            if (n.isEmpty()) { DuoUi.error(d, DuoUi.t("ui.customers.required")); return false; }
            // With no kind button selected, the place is saved as a table.
            String kind = kindButtons[2].isSelected() ? "delivery"
                    : kindButtons[1].isSelected() ? "room" : "table";
            // A partner name is required only for a delivery by a partner company; the partner
            // toggle is ignored for other kinds.
            boolean byCompany = "delivery".equals(kind) && partner.isSelected();
            if (byCompany && company.getText().trim().isEmpty()) {
                DuoUi.error(d, DuoUi.t("ui.kind.partnerneeded"));
                return false;
            }
            // All five numbers must parse as ints before anything is written; a delivery skips the
            // hidden seats field, so its text is never checked.
            int s, w, h, px, py;
            try {
                s = "delivery".equals(kind) ? 0 : Integer.parseInt(seats.getText().trim());
                w = Integer.parseInt(width.getText().trim());
                h = Integer.parseInt(height.getText().trim());
                px = Integer.parseInt(x.getText().trim());
                py = Integer.parseInt(y.getText().trim());
            } catch (NumberFormatException e1) {
                DuoUi.error(d, DuoUi.t("ui.set.badnumber"));
                return false;
            }
            // Never null here, because the combo holds at least one floor and selects one.
            String f = ((String[]) floor.getSelectedItem())[0];
            try {
                // Makes sure the kind table exists before its row is written below.
                DuoPlaceKinds.ensureTable(app);
                // A new place gets a fresh id; an edit keeps the id of the row being changed.
                String id = isNew ? DuoDb.newId() : DuoDb.s(p[0]);
                // SEATS is stored as text; a delivery holds no one.
                String seatText = "delivery".equals(kind) ? "" : String.valueOf(s);
                // The place row is written first, then its kind row, as separate writes.
                if (isNew)
                    DuoDb.write(app, DuoDb.sql("INSERT INTO places(ID, NAME, SEATS, X, Y, FLOOR, WIDTH, HEIGHT) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                            id, n, seatText, px, py, f, w, h));
                else
                    DuoDb.write(app, DuoDb.sql("UPDATE places SET NAME = ?, SEATS = ?, X = ?, Y = ?, FLOOR = ?, WIDTH = ?, HEIGHT = ? WHERE ID = ?",
                            n, seatText, px, py, f, w, h, id));
                // Places that are not partner deliveries store "own" with an empty partner name,
                // so a previous partner is dropped.
                DuoDb.write(app, DuoPlaceKinds.save(id, new DuoPlaceKinds.Info(kind,
                        byCompany ? "partner" : "own", byCompany ? company.getText().trim() : "")));
                // The logo belongs to the PARTNER, and needs a name to attach to.
                if (byCompany && logoChanged[0]) {
                    // The logo is keyed by the typed company name, not by the place, so every
                    // place with that partner shares it; a null png clears it.
                    DuoPlaceKinds.ensureLogoTable(app);
                    byte[] png = logoImg[0] == null ? null : DuoPlaceKinds.logoBytes(logoImg[0]);
                    DuoDb.write(app, DuoPlaceKinds.saveLogo(company.getText().trim(), png));
                }
                // saved[0] is what editDialog returns once open comes back; a cancel leaves it
                // false.
                saved[0] = true;
                return true;
            } catch (SQLException | IOException e1) {
                DuoUi.error(d, e1.getMessage());
                return false;
            }
        });
        d.open();
        return saved[0];
    }

    /**
     * p is a row from places, so p[9] is its TICKETID and p[1] its name.
     */
    private void delete(Object[] p) {
        // A place with an open ticket cannot be removed.
        if (!DuoDb.s(p[9]).isEmpty()) {
            DuoUi.error(this, DuoUi.t("ui.tables.busydelete"));
            return;
        }
        // The place name fills the confirmation message through MessageFormat.
        if (!DuoUi.confirm(this, java.text.MessageFormat.format(DuoUi.t("ui.set.deleteask"), DuoDb.s(p[1])))) return;
        try {
            // Makes sure the kind table exists before the kind row is deleted.
            DuoPlaceKinds.ensureTable(app);
            // The kind row goes with its place, so a place re-using the id does
            // not inherit it.
            DuoDb.write(app,
                    DuoDb.sql("DELETE FROM duo_place_kind WHERE ID = ?", DuoDb.s(p[0])),
                    DuoDb.sql("DELETE FROM places WHERE ID = ?", DuoDb.s(p[0])));
        } catch (SQLException e) {
            DuoUi.error(this, e.getMessage());
        }
        // Runs after a failed delete too, so the list shows what the database actually holds.
        reload();
    }

    /** Breathe before a row of fields inside a form block. */
    static javax.swing.JComponent gap(javax.swing.JComponent row) {
        // Adds a 12-pixel top margin and returns the same component for inline use.
        row.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        return row;
    }

    /** Shared: back to the settings grid (tagged with {@code duo.back}). */
    static JButton backToSettings(AppView app) {
        // The duo.back client property tags the button for code that looks for it.
        JButton back = DuoUi.secondary(DuoUi.t("ui.back"), "RotateCcw");
        back.putClientProperty("duo.back", Boolean.TRUE);
        back.addActionListener(e -> app.getAppUserView().showTask("com.brivaro.pos.ui.DuoSettingsPanel"));
        return back;
    }

    // ---- JPanelView / DuoPage ----
    @Override public String getTitle() { return DuoUi.t("ui.tables.title"); }
    @Override public String getSubtitle() { return DuoUi.t("ui.tables.subtitle"); }

    @Override
    public JComponent[] getHeaderActions() {
        // A new button per call; edit(null) seeds the floor in view, if any.
        JButton add = DuoUi.primary(DuoUi.t("ui.tables.add"), "Plus");
        add.addActionListener(e -> edit(null));
        return new JComponent[]{backToSettings(app), add};
    }
    @Override public String[] getHelp() { return new String[]{DuoUi.t("ui.help.tables.1"),
            DuoUi.t("ui.help.tables.2")}; }

    /**
     * Clearing pendingFloor before use makes each hand-over apply to one activation only; a null
     * hand-over clears the filter, so a plain visit lists every floor.
     */
    @Override
    public void activate() throws BasicException {
        // Consume any floor hand-over exactly once: a stale pendingFloor must not
        // leak into a later, unrelated visit to this panel via the menu.
        String[] asked = pendingFloor;
        pendingFloor = null;
        floorId = asked == null ? null : asked[0];
        floorName = asked == null ? "" : asked[1];
        showFloor();
        reload();
    }
    /**
     * Always lets the user leave, since nothing is held unsaved between dialogs.
     */
    @Override public boolean deactivate() { return true; }
    @Override public JComponent getComponent() { return this; }
}
