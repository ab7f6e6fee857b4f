/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit;

public enum Material {
    AIR, EXPERIENCE_BOTTLE, WRITABLE_BOOK, CLOCK, ENDER_CHEST, BOOK, PAPER, PLAYER_HEAD;

    public boolean isAir() { return this == AIR; }
}
