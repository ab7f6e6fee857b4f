/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
