/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.permissions;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final PermissionDefault defaultValue;

    public Permission(PermissionDefault defaultValue) { this.defaultValue = defaultValue; }

    public PermissionDefault getDefault() { return defaultValue; }
}
