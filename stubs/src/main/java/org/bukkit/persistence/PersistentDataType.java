/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.persistence;

/** Type tokens; the stand-in container keeps the complex value as it is. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Long, Long> LONG = new PersistentDataType<>() { };
    PersistentDataType<String, String> STRING = new PersistentDataType<>() { };
}
