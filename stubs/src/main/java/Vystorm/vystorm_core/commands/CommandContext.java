/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.Map;
import org.bukkit.command.CommandSender;

/** One call of a node: who typed it, the sub-command path, the words after the label and the parsed arguments. */
public final class CommandContext {
    private final CommandSender sender;
    private final List<String> path;
    private final String[] rawArgs;
    private final CommandSpec node;
    private final Map<String, Object> values;
    private final String usage;

    CommandContext(CommandSender sender, List<String> path, String[] rawArgs, CommandSpec node, Map<String, Object> values, String usage) {
        this.sender = sender;
        this.path = path;
        this.rawArgs = rawArgs;
        this.node = node;
        this.values = values;
        this.usage = usage;
    }

    public CommandSender sender() { return sender; }
    public List<String> path() { return path; }
    public String[] rawArgs() { return rawArgs.clone(); }
    public CommandSpec node() { return node; }
    public Object get(String argId) { return values.get(argId); }
    public String usage() { return usage; }
}
