/*
 * Edits which menu pages each role may open. loadProperties parses the menu script into a tree
 * with MenuAccess and reads every editable role with its permission document; choosing a role
 * builds one check box per tree node, indented by depth, and a click changes that role's set of
 * allowed classes through MenuAccess.set. documents, allowed and changed are all keyed by role id
 * and shared by these steps: a role's set is derived once, on its first showing, and kept until
 * the next load. saveProperties merges the sets of the edited roles only back into their documents
 * and writes them.
 */
package com.brivaro.pos.config;

import com.brivaro.pos.forms.AppConfig;
import com.brivaro.pos.forms.AppLocal;
import com.brivaro.pos.forms.AppUser;
import com.brivaro.pos.forms.AppView;
import com.brivaro.pos.forms.JPrincipalApp;
import com.brivaro.pos.scripting.ScriptException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lombok.extern.slf4j.Slf4j;

/**
 * The menu of each role: every entry of the menu script with a switch, which grants or revokes
 * the entry's pages in the role's permission document ({@link MenuAccess}).
 */
@Slf4j
public class JPanelConfigMenus extends JPanel implements PanelConfig {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);
    /** FlatLaf's client property for a half-ticked box. */
    private static final String STATE = "JButton.selectedState";

    private final AppView app;
    /**
     * Each item is {role id, role name}; the renderer shows the name, the code uses the id.
     */
    private final JComboBox<String[]> role = new JComboBox<>();
    private final JPanel entries = new JPanel();
    private final ConfigHelp status = ConfigHelp.status(560);
    /**
     * Check box to its tree node, in display order; refresh walks it to redraw every box after a
     * click.
     */
    private final Map<JCheckBox, MenuAccess.Node> boxes = new LinkedHashMap<>();

    private List<MenuAccess.Node> tree = new ArrayList<>();
    /** Role id to its permission document as read. */
    private final Map<String, String> documents = new LinkedHashMap<>();
    /** Role id to the classes it is given now, for the roles shown so far. */
    private final Map<String, Set<String>> allowed = new LinkedHashMap<>();
    /**
     * Ids of roles edited since the last load or successful save; hasChanged depends only on this.
     */
    private final Set<String> changed = new java.util.HashSet<>();

    public JPanelConfigMenus(AppView app) {
        super(new BorderLayout(0, 12));
        this.app = app;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(20, 24, 20, 24));

        role.setFont(FONT);
        role.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
                    int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list,
                        value == null ? "" : ((String[]) value)[1], index, selected, focus);
            }
        });
        // The listener may also fire while loadProperties empties and refills the box, which is
        // why showRole accepts an empty selection.
        role.addActionListener(e -> showRole());
        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.setOpaque(false);
        JLabel caption = new JLabel(AppLocal.getIntString("label.cfg.menurole"));
        caption.setFont(FONT);
        top.add(caption, BorderLayout.WEST);
        top.add(role, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);

        entries.setOpaque(false);
        entries.setLayout(new BoxLayout(entries, BoxLayout.Y_AXIS));
        JScrollPane scroll = new JScrollPane(entries);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(scroll, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
    }

    /** Reads the menu and the roles this user may edit; the super-user role only for super users. */
    @Override
    public void loadProperties(AppConfig config) {
        // Reloading drops every unsaved edit and every set derived so far.
        documents.clear();
        allowed.clear();
        changed.clear();
        role.removeAllItems();
        status.setText(" ");
        try {
            // If the script cannot be read the tree stays empty: the roles are still listed, with
            // no switches.
            tree = MenuAccess.parse(JPrincipalApp.menuScript());
        } catch (IOException | ScriptException e) {
            log.warn("Menu script not read", e);
            status.setText(e.getMessage());
            tree = new ArrayList<>();
        }
        // Role id "0" is the super-user role; other users never get it in the list, so they cannot
        // edit its menu.
        boolean superUser = "0".equals(app.getAppUserView().getUser().getRole());
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT ID, NAME, PERMISSIONS FROM roles" + (superUser ? "" : " WHERE ID <> '0'")
                + " ORDER BY NAME");
             ResultSet rs = st.executeQuery()) {
            List<String[]> roles = new ArrayList<>();
            while (rs.next()) {
                byte[] xml = rs.getBytes(3);
                // A null PERMISSIONS column stays null in documents and is passed on as null to
                // AppUser.granted and MenuAccess.update.
                documents.put(rs.getString(1), xml == null ? null : new String(xml, StandardCharsets.UTF_8));
                roles.add(new String[] {rs.getString(1), rs.getString(2)});
            }
            // Items are added only after every document is stored, because adding an item can fire
            // showRole, which reads documents.
            for (String[] r : roles) {
                role.addItem(r);
            }
        } catch (SQLException e) {
            log.warn("Roles not read", e);
            status.setText(e.getMessage());
        }
        // Called once more so the list is redrawn even when no role was read.
        showRole();
    }

    /** Writes the documents of the roles whose menu was changed. */
    @Override
    public void saveProperties(AppConfig config) {
        try (PreparedStatement st = connection().prepareStatement(
                "UPDATE roles SET PERMISSIONS = ? WHERE ID = ?")) {
            for (String id : changed) {
                // The stored document is merged with the role's current set, so parts of it
                // outside the menu tree are passed through MenuAccess.update rather than rebuilt.
                String xml = MenuAccess.update(documents.get(id), tree, allowed.get(id));
                st.setBytes(1, xml.getBytes(StandardCharsets.UTF_8));
                st.setString(2, id);
                st.executeUpdate();
                // Keeps the written text as the base of any later save in this session.
                documents.put(id, xml);
            }
            // On an SQL failure this is skipped, so every edited role stays marked, those already
            // written included, and the next save writes them all again.
            changed.clear();
        } catch (SQLException e) {
            log.warn("Role menus not saved", e);
            status.setText(AppLocal.getIntString("label.cfg.menunotsaved", e.getMessage()));
        }
    }

    @Override
    public boolean hasChanged() {
        return !changed.isEmpty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    private Connection connection() throws SQLException {
        return app.getSession().getConnection();
    }

    /** Lists the menu with the switches of the chosen role. */
    private void showRole() {
        // The whole list is rebuilt for each role change, and the box map with it.
        entries.removeAll();
        boxes.clear();
        String[] r = (String[]) role.getSelectedItem();
        if (r != null) {
            // What the role sees: its classes with the defaults its users get.
            allowed.computeIfAbsent(r[0], id -> AppUser.granted(documents.get(id)));
            // Top-level nodes are shown as bold headings without switches; their children start at
            // depth 0.
            for (MenuAccess.Node group : tree) {
                JLabel head = new JLabel(AppLocal.getIntString(group.labelKey));
                head.setFont(FONT.deriveFont(Font.BOLD));
                head.setBorder(BorderFactory.createEmptyBorder(10, 0, 4, 0));
                entries.add(head);
                for (MenuAccess.Node node : group.children) {
                    add(node, 0);
                }
            }
            refresh();
        }
        entries.add(Box.createVerticalGlue());
        entries.revalidate();
        entries.repaint();
    }

    private void add(MenuAccess.Node node, int depth) {
        JCheckBox box = new JCheckBox(AppLocal.getIntString(node.labelKey));
        box.setFont(node.isLeaf() ? FONT : FONT.deriveFont(Font.BOLD));
        box.setOpaque(false);
        // Each level of depth indents the box by a further 24 pixels.
        box.setBorder(BorderFactory.createEmptyBorder(2, 8 + depth * 24, 2, 0));
        box.addActionListener(e -> {
            // The role is read at click time; the box list always belongs to the role being shown,
            // since showRole rebuilds it.
            String id = ((String[]) role.getSelectedItem())[0];
            // A half-ticked entry becomes fully on with the click.
            boolean on = MenuAccess.stateOf(node, allowed.get(id)) != MenuAccess.State.ON;
            // An entry that is OFF or PARTIAL is switched on, one that is ON is switched off.
            MenuAccess.set(node, on, allowed.get(id));
            changed.add(id);
            // Every box is redrawn, because setting one node can change the state of its parents
            // and children.
            refresh();
        });
        boxes.put(box, node);
        entries.add(box);
        for (MenuAccess.Node child : node.children) {
            add(child, depth + 1);
        }
    }

    private void refresh() {
        Set<String> set = allowed.get(((String[]) role.getSelectedItem())[0]);
        for (Map.Entry<JCheckBox, MenuAccess.Node> e : boxes.entrySet()) {
            MenuAccess.State state = MenuAccess.stateOf(e.getValue(), set);
            // PARTIAL shows as ticked with the half-ticked marker; setting the property to null
            // removes that marker once the state is no longer PARTIAL.
            e.getKey().setSelected(state != MenuAccess.State.OFF);
            e.getKey().putClientProperty(STATE, state == MenuAccess.State.PARTIAL ? "indeterminate" : null);
        }
    }
}
