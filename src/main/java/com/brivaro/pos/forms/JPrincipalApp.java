/*
 * Holds a signed-in user's sidebar, page header and pages, and switches between pages. The
 * constructor calls buildMenu. buildMenu reads the menu script once, parses it into the managed
 * tree, and runs it against a MenuBuilder that collects pictures, links and the exit action.
 * addAll then turns that tree into sidebar entries, and page() records each page key's label and
 * opening task as it goes. A click on an entry calls showTask. showTask maps the class to a page
 * key through JOINS, creates the page once by reflection, asks the current page to deactivate,
 * then activates the new page and refreshes the header and card. The root must call showFirst
 * after construction and deactivate before it drops this panel.
 */
package com.brivaro.pos.forms;

import com.brivaro.basic.BasicException;
import com.brivaro.pos.config.MenuAccess;
import com.brivaro.pos.scripting.ScriptEngine;
import com.brivaro.pos.scripting.ScriptException;
import com.brivaro.pos.scripting.ScriptFactory;
import com.brivaro.pos.ui.DuoDeliveriesPanel;
import com.brivaro.pos.ui.DuoPage;
import com.brivaro.pos.ui.DuoSettingsPanel;
import com.brivaro.pos.ui.DuoSidebar;
import com.brivaro.pos.ui.DuoStaffList;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.ui.DuoUi;
import com.brivaro.pos.util.Hashcypher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import lombok.extern.slf4j.Slf4j;

/**
 * The principal window of a signed-in user: the sidebar built from the menu script, a page header
 * and the pages, each created once and activated whenever it is shown.
 */
@Slf4j
public class JPrincipalApp extends JPanel implements AppUserView {

    /** The menu script, shipped with the program. */
    public static final String MENU_SCRIPT = "/com/brivaro/pos/scripts/menu.bsh";

    /** Menu classes that have no page of their own, and the page that carries their job. */
    private static final Map<String, String> JOINS = Map.ofEntries(
        Map.entry("com.brivaro.pos.sales.JPanelTicketEdits", "com.brivaro.pos.ui.DuoSalesPanel"),
        Map.entry("com.brivaro.pos.panels.JPanelPayments", "com.brivaro.pos.ui.DuoPaymentsPanel"),
        Map.entry("com.brivaro.pos.forms.MenuSalesManagement", "com.brivaro.pos.ui.DuoReportsPanel"),
        Map.entry("com.brivaro.pos.forms.MenuCustomers", "com.brivaro.pos.ui.DuoCustomersPanel"),
        Map.entry("com.brivaro.pos.customers.CustomersPanel", "com.brivaro.pos.ui.DuoCustomersPanel"),
        Map.entry("com.brivaro.pos.forms.MenuSuppliers", "com.brivaro.pos.ui.DuoSuppliersPanel"),
        Map.entry("com.brivaro.pos.forms.MenuEmployees", staffTask(DuoStaffList.Mode.CHECKIN)),
        Map.entry("com.brivaro.pos.epm.JPanelEmployeePresence", staffTask(DuoStaffList.Mode.CHECKIN)),
        Map.entry("com.brivaro.pos.config.JPanelConfiguration", "com.brivaro.pos.ui.DuoSettingsPanel"),
        Map.entry("com.brivaro.pos.forms.MenuStockManagement", "com.brivaro.pos.ui.DuoProductsPanel"),
        Map.entry("com.brivaro.pos.inventory.ProductsPanel", "com.brivaro.pos.ui.DuoProductsPanel"),
        Map.entry("com.brivaro.pos.mant.JPanelPlaces", "com.brivaro.pos.ui.DuoTablesPanel"),
        Map.entry("com.brivaro.pos.inventory.LocationsPanel", "com.brivaro.pos.ui.DuoLocationsPanel"));

    /** Pictures for the entries the managed menu adds on its own. */
    private static final Map<String, String> PICTURES = Map.of(
        "com.brivaro.pos.forms.MenuSalesManagement", "/com/brivaro/images/reports.png",
        "com.brivaro.pos.ui.DuoFeedbackPanel", "/com/brivaro/images/feedback.png",
        "com.brivaro.pos.ui.DuoWebOrdersPanel", "/com/brivaro/images/weborders.png",
        "com.brivaro.pos.ui.DuoDeliveriesPanel", "/com/brivaro/images/deliveries.png",
        "com.brivaro.pos.ui.DuoPhoneOrdersPanel", "/com/brivaro/images/phoneorders.png",
        "com.brivaro.pos.ui.DuoWholesalePanel", "/com/brivaro/images/wholesale.png");

    /** The menu labels of the staff pages, in the order of {@link DuoStaffList.Mode}. */
    private static final String[] STAFF_LABELS = {
        "Menu.CheckInCheckOut", "Menu.Breaks", "Menu.Leaves",
        "Menu.EPM.DailyPresenceReport", "Menu.EPM.DailyScheduleReport", "Menu.EPM.PerformanceReport"
    };

    /**
     * Permission of the employees entry, which becomes a parent with one child per staff mode
     * instead of a page entry.
     */
    private static final String EMPLOYEES = "com.brivaro.pos.forms.MenuEmployees";
    /**
     * A submenu with this permission is also made to open the settings page itself when clicked.
     */
    private static final String SETTINGS = "com.brivaro.pos.config.JPanelConfiguration";
    private static final String SETTINGS_PAGE = "com.brivaro.pos.ui.DuoSettingsPanel";
    /**
     * Used both as the permission that marks the change-password entry and as the label key of its
     * dialog.
     */
    private static final String CHANGE_PASSWORD = "Menu.ChangePassword";
    /**
     * Page that allowed() hides unless DuoDeliveriesPanel.on reports it is switched on, whatever
     * the user's permissions.
     */
    private static final String DELIVERIES = "com.brivaro.pos.ui.DuoDeliveriesPanel";

    private final StartPOS root;
    private final AppUser user;
    private final DuoSidebar sidebar;
    /**
     * Each card is added under its page key, so CardLayout.show(pages, key) in showTask finds it
     * by that same string.
     */
    private final JPanel pages = new JPanel(new CardLayout());
    private final JLabel title = new JLabel();
    private final JLabel subtitle = new JLabel();
    /**
     * Emptied and refilled by showHeader on every page switch with the current page's own header
     * buttons.
     */
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    /**
     * Hidden by showHeader unless the page on screen is a DuoPage whose getHelp() is non-null.
     */
    private final JButton help = DuoUi.iconButton("Info", AppLocal.getIntString("ui.help"));

    /** Pages made so far, by page key. */
    private final Map<String, JPanelView> made = new HashMap<>();
    /** Menu label of each page key, for pages without a title of their own. */
    private final Map<String, String> labels = new HashMap<>();
    /** The sidebar task that opens each page key, so the right entry is highlighted. */
    private final Map<String, String> tasks = new LinkedHashMap<>();

    /**
     * Null before the first page and after deactivate(); showTask skips deactivation when it is
     * null.
     */
    private JPanelView current;
    /**
     * Compared by showTask so that reopening the page already on screen only moves the highlight
     * and does not deactivate and reactivate it.
     */
    private String currentKey;

    public JPrincipalApp(StartPOS root, AppUser user) {
        super(new BorderLayout());
        this.root = root;
        this.user = user;
        setBackground(DuoTheme.PAGE);

        // The sidebar must exist before buildMenu, because addAll adds its groups and entries to
        // it.
        sidebar = new DuoSidebar("DuoPOS UI", root.getProperties().getHost());
        sidebar.setUser(user.getName(), user.getRoleName());
        // Fills tasks and labels, which showFirst and showHeader depend on.
        buildMenu();
        add(sidebar, BorderLayout.WEST);

        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBackground(DuoTheme.CARD);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DuoTheme.LINE),
                BorderFactory.createEmptyBorder(14, 24, 14, 18)));
        title.setFont(DuoTheme.font(Font.BOLD, 20f));
        title.setForeground(DuoTheme.TEXT);
        subtitle.setFont(DuoTheme.font(Font.PLAIN, 13f));
        subtitle.setForeground(DuoTheme.MUTED);
        JPanel titles = new JPanel(new GridLayout(0, 1, 0, 2));
        titles.setOpaque(false);
        titles.add(title);
        titles.add(subtitle);
        header.add(titles, BorderLayout.CENTER);
        actions.setOpaque(false);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        right.add(actions);
        help.addActionListener(e -> showHelp());
        right.add(help);
        // Null when the installation is not shared, and then nothing is added to the header.
        JComponent badge = root.getShareBadge();
        if (badge != null) {
            right.add(badge);
        }
        header.add(right, BorderLayout.EAST);

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        main.add(header, BorderLayout.NORTH);
        pages.setOpaque(false);
        main.add(pages, BorderLayout.CENTER);
        add(main, BorderLayout.CENTER);
    }

    @Override
    public AppUser getUser() {
        return user;
    }

    /**
     * Shows the page: menu classes without a page of their own open the page that carries their
     * job. The page is made on first use; the page on screen is asked to leave first.
     */
    @Override
    public void showTask(String className) {
        // For example, "com.brivaro.pos.forms.MenuCustomers" and
        // "com.brivaro.pos.customers.CustomersPanel" both map to DuoCustomersPanel and so share
        // one page instance; unknown classes are their own key.
        String key = JOINS.getOrDefault(className, className);
        if (key.equals(currentKey)) {
            // Highlights the entry page() recorded for this key, which may be a different menu
            // entry from the one clicked.
            sidebar.select(tasks.getOrDefault(key, className));
            return;
        }
        JPanelView page = made.get(key);
        // A page that fails to construct is neither cached nor added as a card, and the page
        // already on screen stays as it was.
        if (page == null) {
            try {
                page = create(key);
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.warn("Page {} cannot be opened", key, e);
                DuoUi.error(this, AppLocal.getIntString("ui.start.nopage", className));
                return;
            }
            // The page stays cached even if the deactivation below is refused, so a later attempt
            // reuses it.
            made.put(key, page);
            pages.add(page.getComponent(), key);
        }
        // A page that refuses to leave, for example one with unsaved work, keeps the screen, and
        // nothing below runs.
        if (current != null && !current.deactivate()) {
            return;
        }
        // Recorded before activation, so a page whose activation fails still counts as the current
        // page and is shown.
        current = page;
        currentKey = key;
        try {
            page.activate();
        } catch (BasicException | RuntimeException e) {
            // The page is shown all the same, with what it could load.
            log.warn("Page {} not activated", key, e);
            DuoUi.error(this, e.getMessage());
        }
        // Runs after activation so that a title, subtitle or header actions the page sets while
        // loading are shown.
        showHeader(page, key);
        ((CardLayout) pages.getLayout()).show(pages, key);
        sidebar.select(tasks.getOrDefault(key, className));
    }

    /** Asks the page on screen to leave; false when it refuses. */
    boolean deactivate() {
        if (current != null && !current.deactivate()) {
            return false;
        }
        current = null;
        currentKey = null;
        return true;
    }

    /** Opens the first page the user may see: the dashboard when held, else the first entry. */
    void showFirst() {
        // The value is the task that opens the dashboard key. showTask maps it back through JOINS.
        String first = tasks.get("com.brivaro.pos.dashboard.DashboardPanel");
        if (first == null && !tasks.isEmpty()) {
            // tasks keeps insertion order, so this is the first page entry the menu added. When
            // the menu is empty or failed, nothing is shown.
            first = tasks.values().iterator().next();
        }
        if (first != null) {
            showTask(first);
        }
    }

    /**
     * A key with '#' after its first character is a staff page, for example
     * "com.brivaro.pos.ui.DuoStaffList#CHECKIN" gives Mode.CHECKIN. Any other key must name a
     * class with a public constructor taking AppView. An unknown mode throws
     * IllegalArgumentException, which showTask catches as a RuntimeException.
     */
    private JPanelView create(String key) throws ReflectiveOperationException {
        int mark = key.indexOf('#');
        if (mark > 0) {
            return new DuoStaffList(root, DuoStaffList.Mode.valueOf(key.substring(mark + 1)));
        }
        return (JPanelView) Class.forName(key).getConstructor(AppView.class).newInstance(root);
    }

    /**
     * Builds the class-name#mode key that create() splits, so JOINS, addAll and create always
     * agree on the format.
     */
    private static String staffTask(DuoStaffList.Mode mode) {
        return DuoStaffList.class.getName() + "#" + mode.name();
    }

    /**
     * The title comes from the page, else from the menu label recorded by page(), else is empty.
     * Subtitle, header actions and help come only from DuoPage pages. Changed components are
     * revalidated and repainted.
     */
    private void showHeader(JPanelView page, String key) {
        String text = page.getTitle();
        title.setText(text == null ? labels.getOrDefault(key, "") : text);
        DuoPage duo = page instanceof DuoPage ? (DuoPage) page : null;
        String sub = duo == null ? null : duo.getSubtitle();
        subtitle.setText(sub == null ? "" : sub);
        subtitle.setVisible(sub != null);
        actions.removeAll();
        if (duo != null) {
            for (JComponent c : duo.getHeaderActions()) {
                actions.add(c);
            }
        }
        help.setVisible(duo != null && duo.getHelp() != null);
        actions.revalidate();
        actions.repaint();
    }

    /**
     * Each help paragraph becomes an HTML label wrapped at 440 pixels, with newlines turned into
     * line breaks. The dialog takes the header's current title.
     */
    private void showHelp() {
        if (!(current instanceof DuoPage) || ((DuoPage) current).getHelp() == null) {
            return;
        }
        List<JComponent> parts = new ArrayList<>();
        for (String paragraph : ((DuoPage) current).getHelp()) {
            JLabel l = new JLabel("<html><div style='width:440px'>"
                    + paragraph.replace("\n", "<br>") + "</div></html>");
            l.setFont(DuoTheme.font(Font.PLAIN, 14f));
            parts.add(l);
        }
        DuoUi.Dialog d = new DuoUi.Dialog(this, title.getText(),
                DuoUi.stack(12, parts.toArray(new JComponent[0])), 520);
        d.addMain(AppLocal.getIntString("button.close"), () -> true);
        d.open();
    }

    // ---- the menu --------------------------------------------------------------------------

    /** The menu script text. */
    public static String menuScript() throws IOException {
        try (InputStream in = JPrincipalApp.class.getResourceAsStream(MENU_SCRIPT)) {
            if (in == null) {
                throw new IOException("The menu script " + MENU_SCRIPT + " is missing");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Fills the sidebar. The entries are the tree the menu editor manages ({@link MenuAccess#parse},
     * already without what the edition lacks); the script is run once more against a builder
     * that keeps what that tree leaves out: the pictures, the links and the exit action.
     */
    private void buildMenu() {
        // The script is read once and used twice: parsed for the managed tree, then evaluated so
        // the builder collects what the tree lacks.
        List<MenuAccess.Node> tree;
        MenuBuilder builder = new MenuBuilder();
        try {
            String script = menuScript();
            tree = MenuAccess.parse(script);
            ScriptEngine engine = ScriptFactory.getScriptEngine("beanshell");
            // The script calls the builder through the variable name "menu".
            engine.put("menu", builder);
            engine.eval(script);
        } catch (IOException | ScriptException e) {
            log.error("The menu cannot be built", e);
            DuoUi.error(null, AppLocal.getIntString("ui.start.nomenu", e.getMessage()));
            // After this early return the sidebar and tasks stay empty, so showFirst opens
            // nothing.
            return;
        }
        // The links and the exit action follow each group's entries. They are matched by label
        // key, so a builder group whose key is not in the tree is never shown.
        for (MenuAccess.Node group : tree) {
            DuoSidebar.Group g = sidebar.addGroup(AppLocal.getIntString(group.labelKey));
            addAll(g, group, builder);
            for (Action extra : builder.extras(group.labelKey)) {
                g.add(extra);
            }
        }
    }

    /**
     * Walks one tree level. Sections start a new top-level sidebar group rather than nesting, and
     * submenus become expandable entries. Leaves are added only when allowed().
     */
    private void addAll(DuoSidebar.Group g, MenuAccess.Node parent, MenuBuilder builder) {
        for (MenuAccess.Node node : parent.children) {
            if (node.kind == MenuAccess.Kind.SECTION) {
                // A section heading starts a new captioned part of the nav.
                DuoSidebar.Group part = sidebar.addGroup(AppLocal.getIntString(node.labelKey));
                addAll(part, node, builder);
            } else if (node.kind == MenuAccess.Kind.SUBMENU) {
                addSubmenu(g, node, builder);
            } else if (EMPLOYEES.equals(node.permission)) {
                if (allowed(node)) {
                    DuoSidebar.Entry e = g.add(new Plain(AppLocal.getIntString(node.labelKey),
                            builder.picture(node.permission)));
                    for (DuoStaffList.Mode mode : DuoStaffList.Mode.values()) {
                        e.addChild(page(staffTask(mode), STAFF_LABELS[mode.ordinal()], null));
                    }
                }
            } else if (allowed(node)) {
                g.add(entry(node, builder.picture(node.permission)));
            }
        }
    }

    /**
     * Flattens the allowed leaves and section headings. A submenu with no allowed leaf is left out
     * even when it has headings. Its children carry no picture.
     */
    private void addSubmenu(DuoSidebar.Group g, MenuAccess.Node node, MenuBuilder builder) {
        List<Object> children = new ArrayList<>();
        collect(node, children);
        // Headings are Strings, so only a MenuAccess.Node proves that something under the submenu
        // is allowed.
        if (children.stream().noneMatch(c -> c instanceof MenuAccess.Node)) {
            return;
        }
        String label = AppLocal.getIntString(node.labelKey);
        DuoSidebar.Entry e = g.add(new Plain(label, builder.picture(node.permission)));
        if (SETTINGS.equals(node.permission)) {
            e.opens(page(SETTINGS, node.labelKey, null), label);
        }
        for (Object child : children) {
            if (child instanceof String) {
                e.addHeading((String) child);
            } else {
                e.addChild(entry((MenuAccess.Node) child, null));
            }
        }
    }

    /** The allowed leaves under a submenu, with the section headings (as text) among them. */
    private void collect(MenuAccess.Node node, List<Object> into) {
        for (MenuAccess.Node child : node.children) {
            if (child.kind == MenuAccess.Kind.ENTRY) {
                if (allowed(child)) {
                    into.add(child);
                }
            } else {
                if (child.kind == MenuAccess.Kind.SECTION) {
                    into.add(AppLocal.getIntString(child.labelKey));
                }
                collect(child, into);
            }
        }
    }

    /** Whether the user holds the entry, and the page is switched on for this shop. */
    private boolean allowed(MenuAccess.Node leaf) {
        if (DELIVERIES.equals(leaf.permission) && !DuoDeliveriesPanel.on(root)) {
            return false;
        }
        if (user.hasPermission(leaf.permission)) {
            return true;
        }
        for (String c : leaf.also) {
            if (user.hasPermission(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three kinds of leaf. The change-password entry opens the password dialog. A permission
     * starting with MenuAccess.SETTINGS_CARD opens the settings card named by the rest of the
     * permission. Any other permission is a page task.
     */
    private Action entry(MenuAccess.Node node, String picture) {
        String p = node.permission;
        if (CHANGE_PASSWORD.equals(p)) {
            return new Plain(AppLocal.getIntString(node.labelKey), "/com/brivaro/images/password.png") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    changePassword();
                }
            };
        }
        if (p.startsWith(MenuAccess.SETTINGS_CARD)) {
            String card = p.substring(MenuAccess.SETTINGS_CARD.length());
            return new Plain(AppLocal.getIntString(node.labelKey), null) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    DuoSettingsPanel.openCard(root, card);
                }
            };
        }
        return page(p, node.labelKey, picture);
    }

    /** An entry that opens a page, remembered so the page can find its label and entry. */
    private Action page(String task, String labelKey, String picture) {
        String key = JOINS.getOrDefault(task, task);
        String label = AppLocal.getIntString(labelKey);
        labels.putIfAbsent(key, label);
        tasks.putIfAbsent(key, task);
        return new MenuPanelAction(label, picture, task);
    }

    /**
     * When the no-argument authenticate() returns true, the old-PIN field is left out. Its empty
     * text is then still passed to the check below.
     */
    private void changePassword() {
        JPasswordField old = new JPasswordField();
        JPasswordField next = new JPasswordField();
        JPasswordField again = new JPasswordField();
        JPanel body = user.authenticate()
                ? DuoUi.form(AppLocal.getIntString("ui.start.pwnew"), next,
                        AppLocal.getIntString("ui.start.pwagain"), again)
                : DuoUi.form(AppLocal.getIntString("ui.start.pwold"), old,
                        AppLocal.getIntString("ui.start.pwnew"), next,
                        AppLocal.getIntString("ui.start.pwagain"), again);
        DuoUi.Dialog d = new DuoUi.Dialog(this, AppLocal.getIntString(CHANGE_PASSWORD), body, 440);
        d.addCancel(AppLocal.getIntString("ui.cancel"));
        // Returning false keeps the dialog open after an error message; true closes it.
        d.addMain(AppLocal.getIntString("ui.save"), () -> {
            String pin = new String(next.getPassword());
            if (!user.authenticate(new String(old.getPassword()))) {
                DuoUi.error(d, AppLocal.getIntString("ui.start.pwwrong"));
                return false;
            }
            if (!pin.equals(new String(again.getPassword()))) {
                DuoUi.error(d, AppLocal.getIntString("ui.start.pwdiffer"));
                return false;
            }
            try {
                DataLogicSystem dls = (DataLogicSystem) root.getBean(DataLogicSystem.class.getName());
                // An empty new PIN is stored as a null hash, which removes the password.
                String hash = pin.isEmpty() ? null : Hashcypher.hashString(pin);
                // The database is written before the in-memory user, so a failed write leaves the
                // signed-in user unchanged.
                dls.execChangePassword(user.getId(), hash);
                user.setPassword(hash);
            } catch (BasicException e) {
                DuoUi.error(d, e.getMessage());
                return false;
            }
            return true;
        });
        // The notice appears only when open() reports that the save action completed.
        if (d.open()) {
            DuoUi.notice(this, AppLocal.getIntString("ui.start.pwdone"));
        }
    }

    /** An entry that only runs something, without moving the highlight. */
    private static class Plain extends AbstractAction {

        /**
         * The icon holds no image, only the picture path as its description, which the sidebar
         * reads. A null picture leaves the entry without an icon.
         */
        Plain(String name, String picture) {
            super(name);
            if (picture != null) {
                // The sidebar picks the line icon by the old picture's name.
                ImageIcon icon = new ImageIcon();
                icon.setDescription(picture);
                putValue(Action.SMALL_ICON, icon);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A submenu heading; the sidebar opens and closes it.
        }
    }

    /** An entry that opens a page; the sidebar highlights it. */
    private final class MenuPanelAction extends Plain {

        /**
         * The task is stored under "taskname"; showTask maps it through JOINS when clicked.
         */
        MenuPanelAction(String name, String picture, String task) {
            super(name, picture);
            putValue("taskname", task);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            showTask((String) getValue("taskname"));
        }
    }

    /** Opens a link's address in the browser. */
    private static final class LinkAction extends Plain {

        private final String address;

        LinkAction(String name, String picture, String address) {
            super(name, picture);
            this.address = address;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Surrounding spaces are trimmed first. A malformed address or a desktop without
                // browsing throws a RuntimeException, which is caught and shown.
                Desktop.getDesktop().browse(URI.create(address.trim()));
            } catch (IOException | RuntimeException ex) {
                DuoUi.error(null, ex.getMessage());
            }
        }
    }

    // ---- the builder the menu script calls -------------------------------------------------

    /**
     * The {@code menu} object of the script, with the calls of {@link MenuAccess.Collector}.
     * It keeps each class's picture, and per group the links and the exit action.
     */
    public final class MenuBuilder {

        /**
         * The first icon the script gives a class is kept; picture() falls back to PICTURES for
         * classes the script leaves without one.
         */
        private final Map<String, String> pictures = new HashMap<>();
        /**
         * Per group label key, in the order the script adds them; read by buildMenu after the
         * script has run.
         */
        private final Map<String, List<Action>> extras = new LinkedHashMap<>();

        public MenuHolder addGroup(String key) {
            // The holder stays bound to this group key, so every link and exit action added
            // through it is listed under this group.
            return new MenuHolder(key);
        }

        String picture(String className) {
            return pictures.getOrDefault(className, PICTURES.get(className));
        }

        List<Action> extras(String groupKey) {
            return extras.getOrDefault(groupKey, List.of());
        }

        /** A group or submenu of the script. */
        public final class MenuHolder {

            private final String group;

            MenuHolder(String group) {
                this.group = group;
            }

            public void addPanel(String icon, String key, String classname) {
                pictures.putIfAbsent(classname, icon);
            }

            public void addExecution(String icon, String key, String classname) {
                pictures.putIfAbsent(classname, icon);
            }

            public MenuHolder addSubmenu(String icon, String key, String classname) {
                if (classname != null) {
                    pictures.putIfAbsent(classname, icon);
                }
                // Returns the same holder, so links and the exit action inside a submenu are still
                // filed under the enclosing group.
                return this;
            }

            public void addTitle(String key) {
                // Titles are part of the managed tree.
            }

            public void addChangePasswordAction() {
                // Part of the managed tree.
            }

            /** A link shows while its switch setting is "true". */
            public void addLink(String icon, String key, String url, String property) {
                // The switch setting is read only while the menu is built, so changing it takes
                // effect at the next sign-in.
                if ("true".equals(root.getProperties().getProperty(property))) {
                    extras.computeIfAbsent(group, k -> new ArrayList<>())
                            .add(new LinkAction(AppLocal.getIntString(key), icon, url));
                }
            }

            /** Exit signs the user out, back to the login. */
            public void addExitAction() {
                extras.computeIfAbsent(group, k -> new ArrayList<>())
                        .add(new Plain(AppLocal.getIntString("Menu.Exit"), "/com/brivaro/images/logout.png") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                root.logout();
                            }
                        });
            }
        }
    }
}
