/*
 * Builds a tree of menu groups, submenus, sections and entries by running a BeanShell menu script
 * against a Collector, then uses that tree to read, toggle and rewrite class permissions held as
 * lines of a permissions XML text. parse binds a Collector as "menu", lets the script call its
 * Holders, and prunes whatever the running edition rejects. allowedIn reads a mutable set of
 * allowed class names from the XML. settingsDefaults and pageDefaults widen that set, stateOf and
 * set read and change it per node, and update writes it back. update touches only lines for
 * classes the tree governs and adds marks that later stop pageDefaults from granting pages again.
 */
package com.brivaro.pos.config;

import com.brivaro.pos.forms.DuoFeatures;
import com.brivaro.pos.scripting.ScriptEngine;
import com.brivaro.pos.scripting.ScriptException;
import com.brivaro.pos.scripting.ScriptFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MenuAccess {
    private MenuAccess() { }

    /**
     * Only ENTRY counts as a leaf; the other kinds hold children and are on or off only through
     * the entries beneath them.
     */
    public enum Kind {
        GROUP,
        SUBMENU,
        SECTION,
        ENTRY
    }

    /**
     * The permission is the class name written to the XML. It is null for groups, sections and
     * detached submenus, and prune never removes a node whose permission is null.
     */
    public static final class Node {
        public final Kind kind;
        public final String labelKey;
        public final String permission;
        public final List<Node> children = new ArrayList<>();
        /**
         * Extra class names that switch together with this entry; isOn treats the entry as on if
         * any one of them is allowed.
         */
        public final List<String> also = new ArrayList<>();

        Node(Kind kind, String labelKey, String permission) {
            this.kind = kind;
            this.labelKey = labelKey;
            this.permission = permission;
        }

        public boolean isLeaf() {
            return kind == Kind.ENTRY;
        }
    }

    /**
     * ON when every leaf under a node is on, OFF when none is or there are no leaves, PARTIAL
     * otherwise.
     */
    public enum State {
        ON,
        OFF,
        PARTIAL
    }

    /**
     * Bound as "menu" in the script; the nameless root group collects the top-level groups and is
     * never returned itself.
     */
    public static final class Collector {
        private final Node root = new Node(Kind.GROUP, "", null);

        public Holder addGroup(String key) {
            Node group = new Node(Kind.GROUP, key, null);
            root.children.add(group);
            return new Holder(group);
        }
    }

    /**
     * Entries go to target, which starts as node and moves to the newest section after each
     * addTitle call, so later entries land in that section.
     */
    public static final class Holder {
        private final Node node;
        private Node target;

        Holder(Node node) {
            this.node = node;
            this.target = node;
        }

        public void addPanel(String icon, String key, String classname) {
            // Inserted at index 0, so the dashboard comes first in its group whatever the script's
            // order.
            if (DASHBOARD.equals(classname)) {
                target.children.add(0, new Node(Kind.ENTRY, key, classname));
            } else if (PRESENCE.equals(classname)) {
                // Not an entry of the managed menu.
            } else if (CUSTOMERS_PAYMENT.equals(classname)) {
                // Not an entry of the managed menu.
            } else if (SETTINGS.equals(classname)) {
                // Settings becomes a submenu with one entry per card, e.g. card "shop" gets
                // permission "settings.card.shop". No child carries the Settings class, so update
                // derives that class from the cards.
                Node settings = new Node(Kind.SUBMENU, key, classname);
                for (String[] card : SETTINGS_CARDS) {
                    settings.children.add(new Node(Kind.ENTRY, card[1], SETTINGS_CARD + card[0]));
                }
                target.children.add(settings);
                // Reports and feedback are placed at the same level, right after the Settings
                // submenu.
                target.children.add(new Node(Kind.ENTRY, "ui.reports.title",
                    "com.brivaro.pos.forms.MenuSalesManagement"));
                target.children.add(new Node(Kind.ENTRY, "ui.fb.menu", "com.brivaro.pos.ui.DuoFeedbackPanel"));
            } else if (SALES_HISTORY.equals(classname)) {
                // The history class is repeated as the first child entry, so ownsEntry holds and
                // the submenu's permission follows that entry instead of being derived.
                Node history = new Node(Kind.SUBMENU, key, classname);
                history.children.add(new Node(Kind.ENTRY, key, classname));
                for (String[] page : HISTORY_PAGES) {
                    history.children.add(new Node(Kind.ENTRY, page[0], page[1]));
                }
                target.children.add(history);
                // These four pages sit beside the history submenu, not inside it.
                target.children.add(new Node(Kind.ENTRY, "ui.webord.title", "com.brivaro.pos.ui.DuoWebOrdersPanel"));
                target.children.add(new Node(Kind.ENTRY, "ui.dlvm.title", "com.brivaro.pos.ui.DuoDeliveriesPanel"));
                target.children.add(new Node(Kind.ENTRY, "ui.phone.title", "com.brivaro.pos.ui.DuoPhoneOrdersPanel"));
                target.children.add(new Node(Kind.ENTRY, "ui.ws.title", "com.brivaro.pos.ui.DuoWholesalePanel"));
            } else if (PAYMENTS.equals(classname)) {
                // Same shape as history: the payments class as its own first entry, then the pages
                // from PAYMENT_PAGES.
                Node payments = new Node(Kind.SUBMENU, key, classname);
                payments.children.add(new Node(Kind.ENTRY, key, classname));
                for (String[] page : PAYMENT_PAGES) {
                    payments.children.add(new Node(Kind.ENTRY, page[0], page[1]));
                }
                target.children.add(payments);
            } else if (LABELS.equals(classname)) {
                // The labels class stays an entry of its own, and the print log page follows it.
                Node labels = new Node(Kind.SUBMENU, key, classname);
                labels.children.add(new Node(Kind.ENTRY, key, classname));
                labels.children.add(new Node(Kind.ENTRY, "ui.plog.title", PRINT_LOG));
                target.children.add(labels);
            } else {
                // Any other panel becomes a plain entry; the icon is not used.
                target.children.add(new Node(Kind.ENTRY, key, classname));
            }
        }

        /**
         * Executions become plain entries at the current target, with no special cases.
         */
        public void addExecution(String icon, String key, String classname) {
            target.children.add(new Node(Kind.ENTRY, key, classname));
        }

        public Holder addSubmenu(String icon, String key, String classname) {
            // A hidden key returns a Holder on a node that is attached nowhere, so everything the
            // script adds through it is dropped.
            if (HIDDEN.contains(key)) {
                return new Holder(new Node(Kind.SUBMENU, key, null));
            }

            // A FLAT submenu collapses into one entry whose permission is the submenu class, and
            // the other array items go to also. For example, MenuCustomers gives entry
            // "ui.customers.title" with also CustomersPanel. MenuSuppliers has only a label, so
            // its also list is empty.
            String[] flat = FLAT.get(classname);
            if (flat != null) {
                Node entry = new Node(Kind.ENTRY, flat[0], classname);
                for (int i = 1; i < flat.length; i++) {
                    entry.also.add(flat[i]);
                }
                target.children.add(entry);
                // The script's children for a flattened submenu go to a detached node and are
                // discarded.
                return new Holder(new Node(Kind.SUBMENU, key, null));
            } else {
                Node submenu = new Node(Kind.SUBMENU, key, classname);
                target.children.add(submenu);
                return new Holder(submenu);
            }
        }

        /**
         * Sections are added to node rather than target, so each title starts a sibling section
         * and titles never nest.
         */
        public void addTitle(String key) {
            Node section = new Node(Kind.SECTION, key, null);
            node.children.add(section);
            target = section;
        }

        /**
         * The permission equals the key "Menu.ChangePassword"; it is not a class name.
         */
        public void addChangePasswordAction() {
            target.children.add(new Node(Kind.ENTRY, "Menu.ChangePassword", "Menu.ChangePassword"));
        }

        /**
         * Links add nothing to the tree, so they are never managed.
         */
        public void addLink(String icon, String key, String url, String property) {
        }

        /**
         * Exit actions add nothing to the tree either.
         */
        public void addExitAction() {
        }
    }

    /* Settings cards: permission suffix and label key. */
    public static final String[][] SETTINGS_CARDS = {
        { "shop", "ui.set.shop" },
        { "company", "ui.setcard.company" },
        { "locale", "ui.setcard.locale" },
        { "pos", "ui.set.pos" },
        { "ticket", "ui.setcard.ticket" },
        { "peripheral", "ui.setcard.peripheral" },
        { "system", "ui.setcard.system" },
        { "people", "ui.set.people" },
        { "tables", "ui.set.tables" },
        { "taxes", "ui.set.taxes" },
        { "locations", "ui.set.locations" },
        { "menus", "label.menusettab" },
        { "payment", "ui.setcard.payment" },
        { "paybuttons", "ui.set.paybuttons" },
        { "points", "ui.set.points" },
    };

    /** Key prefix of a settings card permission. */
    public static final String SETTINGS_CARD = "settings.card.";

    private static final String SETTINGS = "com.brivaro.pos.config.JPanelConfiguration";

    /**
     * A role that has Settings but no card permission yet gets every card.
     */
    public static void settingsDefaults(Set<String> allowed) {
        // The method does nothing for a role without Settings. It also leaves the set alone once
        // any "settings.card." key exists, so cards switched off later are not granted back. The
        // set must be mutable.
        if (!allowed.contains(SETTINGS)) {
            return;
        }
        // This scan finishes before any add, so the set is not changed while it is iterated.
        for (String name : allowed) {
            if (name.startsWith(SETTINGS_CARD)) {
                return;
            }
        }
        // Adds all 15 card keys, e.g. "settings.card.points".
        for (String[] card : SETTINGS_CARDS) {
            allowed.add(SETTINGS_CARD + card[0]);
        }
    }

    /*
     * Page class to the launcher whose permission grants it by default.
     */
    public static final Map<String, String> PAGES = Map.of(
        "com.brivaro.pos.ui.DuoReservationListPanel",
        "com.brivaro.pos.sales.JPanelTicketEdits",
        "com.brivaro.pos.ui.DuoCreditPanel",
        "com.brivaro.pos.sales.JPanelTicketEdits",
        "com.brivaro.pos.ui.DuoRefundsPanel",
        "com.brivaro.pos.sales.JPanelTicketEdits",
        "com.brivaro.pos.ui.DuoVouchersPanel",
        "com.brivaro.pos.inventory.ProductsPanel",
        "com.brivaro.pos.ui.DuoPointsPanel",
        "com.brivaro.pos.sales.JPanelTicketEdits",
        "com.brivaro.pos.ui.DuoCouponsPanel",
        "com.brivaro.pos.inventory.ProductsPanel",
        "com.brivaro.pos.ui.DuoFeedbackPanel",
        "com.brivaro.pos.forms.MenuSalesManagement"
    );

    /** Written once the pages are managed; stops pageDefaults adding them again. */
    public static final String PAGES_MARK = "duo.menu.pages";

    private static final String SALES_HISTORY =
        "com.brivaro.pos.sales.JPanelTicketEdits";

    /** Pages listed under the sales history submenu: label key and class. */
    private static final String[][] HISTORY_PAGES = {
        { "ui.resv.title",   "com.brivaro.pos.ui.DuoReservationListPanel" },
        { "ui.creditm.title","com.brivaro.pos.ui.DuoCreditPanel" },
        { "ui.refunds.title","com.brivaro.pos.ui.DuoRefundsPanel" },
        { "ui.menu.vouchers","com.brivaro.pos.ui.DuoVouchersPanel" },
        { "ui.pointsm.title","com.brivaro.pos.ui.DuoPointsPanel" },
        { "ui.menu.coupons", "com.brivaro.pos.ui.DuoCouponsPanel" },
    };

    /**
     * Grants the pages a role gets by default through the launchers it holds.
     */
    public static void pageDefaults(Set<String> allowed) {
        // The checks below read this snapshot, so they see the set as it was passed in, not the
        // pages already added by this loop.
        Set<String> before = new HashSet<>(allowed);
        for (Map.Entry<String, String> e : FURTHER_PAGES.entrySet()) {
            // A further page is granted only while it has no mark of its own and its launcher is
            // held. Example: JPanelPayments is held and neither the expense page mark nor
            // OLD_EXPENSE_MARK is present, so DuoExpensePanel is added.
            if (!followsSwitch(e.getKey(), before) && before.contains(e.getValue())) {
                allowed.add(e.getKey());
            }
        }
        // PAGES_MARK stops only the PAGES grants below; the further pages above are decided page
        // by page, whatever this mark says.
        if (allowed.contains(PAGES_MARK)) {
            return;
        }
        for (Map.Entry<String, String> e : PAGES.entrySet()) {
            // Example: holding ProductsPanel grants both DuoVouchersPanel and DuoCouponsPanel.
            if (allowed.contains(e.getValue())) {
                allowed.add(e.getKey());
            }
        }
    }

    /*
     * Further pages, each with the launcher whose permission grants it by
     * default until the page is managed on its own.
     */
    public static final Map<String, String> FURTHER_PAGES = Map.of(
        "com.brivaro.pos.ui.DuoExpensePanel",
        "com.brivaro.pos.panels.JPanelPayments",

        "com.brivaro.pos.ui.DuoPrintLogPanel",
        "com.brivaro.pos.inventory.LabelPrintPanel",

        "com.brivaro.pos.ui.DuoWebOrdersPanel",
        "com.brivaro.pos.sales.JPanelTicketEdits",

        "com.brivaro.pos.ui.DuoDeliveriesPanel",
        "com.brivaro.pos.sales.JPanelTicketEdits",

        "com.brivaro.pos.ui.DuoPhoneOrdersPanel",
        "com.brivaro.pos.sales.JPanelTicketEdits",

        "com.brivaro.pos.ui.DuoWholesalePanel",
        "com.brivaro.pos.sales.JPanelTicketEdits"
    );

    private static final String LABELS = "com.brivaro.pos.inventory.LabelPrintPanel";

    /** Print log page, listed under the labels submenu. */
    private static final String PRINT_LOG = "com.brivaro.pos.ui.DuoPrintLogPanel";

    /** Older mark that still counts as managed for the expense page. */
    public static final String OLD_EXPENSE_MARK = "duo.menu.pages.117";

    /**
     * Mark written once the given page is managed on its own.
     */
    public static String pageMark(String page) {
        // Example: DuoPrintLogPanel gives "duo.menu.seen.com.brivaro.pos.ui.DuoPrintLogPanel".
        return "duo.menu.seen." + page;
    }

    /**
     * True when {@code page} is managed on its own and no longer follows its
     * launcher by default.
     */
    public static boolean followsSwitch(String page, Set<String> allowed) {
        // && binds tighter than ||. The expense page counts as managed with either
        // "duo.menu.seen.com.brivaro.pos.ui.DuoExpensePanel" or OLD_EXPENSE_MARK present.
        return allowed.contains(pageMark(page))
                || "com.brivaro.pos.ui.DuoExpensePanel".equals(page)
                        && allowed.contains(OLD_EXPENSE_MARK);
    }

    /**
     * Label key and class of each page listed under the payments submenu after the payments entry.
     */
    public static final String[][] PAYMENT_PAGES = {
        { "ui.expense.title", "com.brivaro.pos.ui.DuoExpensePanel" }
    };

    private static final String PAYMENTS =
        "com.brivaro.pos.panels.JPanelPayments";
    private static final String DASHBOARD =
        "com.brivaro.pos.dashboard.DashboardPanel";
    static final String CUSTOMERS_PAYMENT =
        "com.brivaro.pos.customers.CustomersPayment";
    /**
     * Submenu keys whose content never reaches the tree; see addSubmenu.
     */
    private static final Set<String> HIDDEN = Set.of(
        "Menu.Tools",
        "Menu.SalesManagement",
        "Menu.Maintenance"
    );

    /**
     * The first item is the label key of the flattened entry, and any further items become its
     * also classes.
     */
    private static final Map<String, String[]> FLAT = Map.of(
        "com.brivaro.pos.forms.MenuStockManagement",
            new String[] {"ui.products.title", "com.brivaro.pos.inventory.ProductsPanel"},
        "com.brivaro.pos.forms.MenuCustomers",
            new String[] {"ui.customers.title", "com.brivaro.pos.customers.CustomersPanel"},
        "com.brivaro.pos.forms.MenuSuppliers",
            new String[] {"ui.suppliers.title"},
        "com.brivaro.pos.forms.MenuEmployees",
            new String[] {"ui.attend.title", "com.brivaro.pos.epm.JPanelEmployeePresence"}
    );

    private static final String PRESENCE =
        "com.brivaro.pos.epm.JPanelEmployeePresence";

    /**
     * Each call builds a fresh Collector, so trees from separate calls share no nodes. A
     * ScriptException from evaluation propagates to the caller before any pruning.
     */
    public static List<Node> parse(String menuScript) throws ScriptException {
        Collector collector = new Collector();
        ScriptEngine engine = ScriptFactory.getScriptEngine("beanshell");
        engine.put("menu", collector);
        engine.eval(menuScript);

        List<Node> groups = new ArrayList<>();
        // The root itself is not returned; only top-level groups that still have children after
        // pruning are kept.
        for (Node group : collector.root.children) {
            prune(group);
            if (!group.children.isEmpty()) {
                groups.add(group);
            }
        }
        return groups;
    }

    /** Remove entries the running edition does not provide, and empty groups. */
    private static void prune(Node node) {
        // An explicit iterator is used so children can be removed while they are walked.
        Iterator<Node> it = node.children.iterator();
        while (it.hasNext()) {
            Node child = it.next();
            // A node with a permission the edition does not allow is dropped with its whole
            // subtree. Nodes without a permission are kept and descended into.
            if (child.permission != null && !DuoFeatures.allows(child.permission)) {
                it.remove();
            } else {
                prune(child);
                // The child is pruned first, so a section whose entries were all removed is
                // dropped too, and its group may then become empty and be left out by parse.
                // Entries are kept even though they have no children.
                if (!child.isLeaf() && child.children.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Every permission class the managed menu governs. The update may write or
     * remove lines for these and touches no other line in permissions.xml.
     */
    public static Set<String> managed(List<Node> tree) {
        // Keeps tree order and lists a class once even when several nodes carry it. Submenu
        // permissions and also classes count as managed as well.
        Set<String> classes = new LinkedHashSet<>();
        for (Node node : tree) {
            collect(node, classes);
        }
        return classes;
    }

    private static void collect(Node node, Set<String> into) {
        if (node.permission != null) {
            into.add(node.permission);
        }
        into.addAll(node.also);
        for (Node child : node.children) {
            collect(child, into);
        }
    }

    /**
     * Example: a submenu with three entries, one of them on, gives PARTIAL. A bare entry gives ON
     * or OFF.
     */
    public static State stateOf(Node node, Set<String> allowed) {
        int on = 0;
        int total = 0;
        for (Node leaf : leaves(node)) {
            total++;
            if (isOn(leaf, allowed)) {
                on++;
            }
        }
        if (total == 0 || on == 0) {
            return State.OFF;
        }
        return on == total ? State.ON : State.PARTIAL;
    }

    /**
     * An entry is on if its own permission or any also class is in the set.
     */
    private static boolean isOn(Node leaf, Set<String> allowed) {
        if (allowed.contains(leaf.permission)) {
            return true;
        }
        for (String c : leaf.also) {
            if (allowed.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only leaves change; a submenu's own permission is never touched here and is derived in
     * update. Switching off removes the entry's also classes even if another entry that is still
     * on lists them.
     */
    public static void set(Node node, boolean on, Set<String> allowed) {
        for (Node leaf : leaves(node)) {
            if (on) {
                allowed.add(leaf.permission);
                allowed.addAll(leaf.also);
            } else {
                allowed.remove(leaf.permission);
                allowed.removeAll(leaf.also);
            }
        }
    }

    /**
     * Collects entries depth first in tree order; a bare entry yields itself.
     */
    private static List<Node> leaves(Node node) {
        List<Node> leaves = new ArrayList<>();
        if (node.isLeaf()) {
            leaves.add(node);
        } else {
            for (Node child : node.children) {
                leaves.addAll(leaves(child));
            }
        }
        return leaves;
    }

    /** The classes a permission document allows, in file order. */
    public static Set<String> allowedIn(String permissionXml) {
        // A null document gives an empty set.
        Set<String> allowed = new LinkedHashSet<>();
        if (permissionXml == null) {
            return allowed;
        }
        // Only lines that hold a single class element and nothing else match; elements sharing a
        // line with other text are not read.
        Matcher m = LINE.matcher(permissionXml);
        while (m.find()) {
            // Names are unescaped so they compare equal to the class names in the tree.
            allowed.add(unescape(m.group(1)));
        }
        return allowed;
    }

    /**
     * A class line by itself. Whitespace around the element is confined to
     * space and tab so a match never extends onto a neighbouring line.
     */
    private static final Pattern LINE = Pattern.compile(
        "^[ \\t]*<class\\s+name=\"([^\"]*)\"\\s*/>[ \\t]*$",
        Pattern.MULTILINE
    );

    /**
     * Rewrite permissions.xml for the new selection. Lines for classes the
     * managed menu does not govern are kept as found.
     */
    public static String update(String permissionXml, List<Node> tree, Set<String> allowed)
    {
        Set<String> managed = managed(tree);

        // Collects, in tree order, the classes the current selection needs, including derived
        // submenu permissions.
        Set<String> wanted = new LinkedHashSet<>();
        for (Node node : tree) {
            wanted(node, allowed, wanted);
        }
        /*
         * Once any page is managed, mark it so pageDefaults no longer grants
         * the pages through their launchers.
         */
        for (String page : PAGES.keySet()) {
            // One managed PAGES key is enough to write PAGES_MARK, once.
            if (managed.contains(page)) {
                wanted.add(PAGES_MARK);
                break;
            }
        }
        // Each managed further page gets its own mark. Marks are never in managed, so the removal
        // loop below keeps them once written.
        for (String page : FURTHER_PAGES.keySet()) {
            if (managed.contains(page)) {
                wanted.add(pageMark(page));
            }
        }

        // A null or blank document is replaced by an empty permissions element, so the appending
        // step has a closing tag to insert before.
        String xml = permissionXml == null || permissionXml.trim().isEmpty()
            ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<permissions>\n</permissions>\n"
            : permissionXml;

        /*
         * Remove each managed line that is no longer wanted. The match is
         * replaced by a sentinel so the line and its line break can be dropped
         * afterwards; all text between matches is copied unchanged.
         */
        Matcher m = LINE.matcher(xml);
        // A StringBuffer is used because it is the type appendReplacement accepts here.
        StringBuffer out = new StringBuffer();
        Set<String> present = new LinkedHashSet<>();
        while (m.find()) {
            String name = unescape(m.group(1));
            // Only managed classes that are not wanted are removed; every other matched line is
            // kept and recorded in present.
            if (managed.contains(name) && !wanted.contains(name)) {
                // The sentinel holds no $ or backslash, so it needs no quoting.
                m.appendReplacement(out, "\0");
            } else {
                present.add(name);
                // The original line is quoted because appendReplacement would otherwise read $ or
                // backslash in it as group references.
                m.appendReplacement(out, Matcher.quoteReplacement(m.group()));
            }
        }
        m.appendTail(out);
        // Each sentinel is dropped with the LF or CRLF after it. The match already covered the
        // line's indentation, so the whole line disappears; a sentinel with no line break after it
        // is simply removed.
        xml = out.toString().replaceAll("\0\r?\n", "").replace("\0", "");

        /*
         * Append what the role needs and the file lacks, as one block before
         * </permissions>.
         */
        StringBuilder added = new StringBuilder();
        // Wanted classes missing from the file are escaped and written with four spaces of
        // indentation, in tree order.
        for (String name : wanted) {
            if (!present.contains(name)) {
                added.append("    <class name=\"").append(escape(name)).append("\"/>\n");
            }
        }

        if (added.length() > 0) {
            int close = xml.lastIndexOf("</permissions>");
            if (close < 0) {
                // No closing element: the keys go on the end.
                xml = xml + added;
            } else {
                // This is the start of the line holding the closing tag; when there is no earlier
                // newline, lastIndexOf gives -1 and this becomes 0.
                int lineStart = xml.lastIndexOf('\n', close) + 1;
                // If only whitespace precedes the tag, the block goes before that line and the tag
                // keeps its own line. Otherwise a newline is added first, e.g.
                // "<permissions></permissions>" becomes "<permissions>", the new lines, then
                // "</permissions>".
                boolean closeOnOwnLine = xml.substring(lineStart, close).trim().isEmpty();
                int at = closeOnOwnLine ? lineStart : close;
                xml = xml.substring(0, at)
                    + (closeOnOwnLine ? "" : "\n") + added
                    + xml.substring(at);
            }
        }
        return xml;
    }

    private static void wanted(Node node, Set<String> allowed, Set<String> wanted) {
        // An entry that is on contributes its permission and all its also classes.
        if (node.isLeaf()) {
            if (isOn(node, allowed)) {
                wanted.add(node.permission);
                wanted.addAll(node.also);
            }
            return;
        }

        /*
         * A submenu with its own permission is wanted when any of its
         * children is on.
         */
        boolean any = false;
        for (Node child : node.children) {
            // The child is handled first, so its derived permission is already in wanted when it
            // is checked below.
            wanted(child, allowed, wanted);
            // A leaf uses isOn. A submenu with a derived permission counts as on if that
            // permission was just added. Sections, owned submenus and detached submenus count as
            // on if any leaf beneath them is on.
            boolean childOn = child.isLeaf()
                ? isOn(child, allowed)
                : child.permission != null && !ownsEntry(child)
                    ? wanted.contains(child.permission)
                    : stateOf(child, allowed) != State.OFF;
            if (childOn) {
                any = true;
            }
        }
        // Groups and sections never write a permission of their own. A submenu's permission is
        // derived only here, since set touches leaves alone, unless an entry of its own carries it.
        if (node.kind == Kind.SUBMENU && node.permission != null && any && !ownsEntry(node)) {
            wanted.add(node.permission);
        }
    }

    /**
     * The caller must ensure submenu.permission is non-null; both call sites check this first.
     */
    private static boolean ownsEntry(Node submenu) {
        for (Node child : submenu.children) {
            if (child.isLeaf() && submenu.permission.equals(child.permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers the characters that matter inside a double-quoted attribute; "a&b" becomes "a&amp;b".
     * Apostrophes are left as they are.
     */
    private static String escape(String text) {
        return text
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" reads back as "&lt;", not "<". escape replaces & first
     * for the same reason.
     */
    private static String unescape(String text) {
        return text
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&amp;", "&");
    }
}
