/*
 * Represents a signed-in person built from a people row and the role's permission XML. The XML is
 * turned once into an unmodifiable set of keys that hasPermission and mayCard look up. PIN checks
 * compare against a stored hash through Hashcypher, and an empty hash means the user signs in
 * without a PIN.
 */
package com.brivaro.pos.forms;

import com.brivaro.pos.config.MenuAccess;
import com.brivaro.pos.ticket.UserInfo;
import com.brivaro.pos.ui.DuoIcons;
import com.brivaro.pos.ui.DuoTheme;
import com.brivaro.pos.util.Hashcypher;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

/**
 * A person who can sign in: a row of {@code people} with the permissions of its role.
 */
public class AppUser {

    private final String id;
    private final String name;
    private String password;
    private final String role;
    private final String roleName;
    private final Set<String> permissions;

    /**
     * @param password       the stored PIN hash; null or empty for a user without a PIN
     * @param permissionXml  the role's permission document ({@code roles.PERMISSIONS})
     */
    public AppUser(String id, String name, String password, String role, String roleName,
            String permissionXml) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.role = role;
        this.roleName = roleName;
        // The set is fixed at construction, so a change to the role's permissions takes effect
        // only when a new AppUser is built.
        this.permissions = Collections.unmodifiableSet(granted(permissionXml));
    }

    /** The role's classes, plus the settings cards and pages it gets by default. */
    public static Set<String> granted(String permissionXml) {
        // settingsDefaults and pageDefaults receive this set and their results are unused, so they
        // act on it in place and the caller gets the grants and defaults in one set.
        Set<String> allowed = MenuAccess.allowedIn(permissionXml);
        MenuAccess.settingsDefaults(allowed);
        MenuAccess.pageDefaults(allowed);
        return allowed;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public Icon getIcon() {
        return DuoIcons.get("User", 20, DuoTheme.PRIMARY);
    }

    /** Id of the person's role. */
    public String getRole() {
        return role;
    }

    /** Name of the person's role, for display. */
    public String getRoleName() {
        return roleName;
    }

    /** Keeps a new PIN hash after the user changed it. */
    void setPassword(String hash) {
        this.password = hash;
    }

    /** True when the user has no PIN and signs in at once. */
    public boolean authenticate() {
        return password == null || password.isEmpty();
    }

    /** True when the PIN matches the stored one, or the user has none. */
    public boolean authenticate(String pin) {
        // A null PIN is compared as an empty string. When no hash is stored, any PIN passes,
        // including a wrong one.
        return authenticate() || Hashcypher.authenticate(pin == null ? "" : pin, password);
    }

    /** Whether the role allows the page class or action id. */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    /** Whether the role may see the settings card with this key. */
    public boolean mayCard(String cardKey) {
        // Card permissions are stored as SETTINGS_CARD followed by the card key, so the lookup
        // joins the two into one string.
        return permissions.contains(MenuAccess.SETTINGS_CARD + cardKey);
    }

    public UserInfo getUserInfo() {
        return new UserInfo(id, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
