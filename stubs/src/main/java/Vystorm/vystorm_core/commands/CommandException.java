/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.commands;

/** A command failure shown as the message of its language key. */
public class CommandException extends RuntimeException {
    private final String langKey;
    private final Object[] placeholders;

    public CommandException(String langKey, Object... placeholders) {
        super(langKey);
        this.langKey = langKey;
        this.placeholders = placeholders;
    }

    public String langKey() { return langKey; }
    public Object[] placeholders() { return placeholders; }
}
