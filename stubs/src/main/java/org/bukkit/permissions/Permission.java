/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.permissions;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) { this.name = name; this.defaultValue = defaultValue; }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
}
