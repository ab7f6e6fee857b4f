/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** The commands plug-ins register: typed lines walk the tree by literal words, check permissions and run executors. */
public final class CommandRegistry {
    private record Root(Plugin owner, Lang lang, CommandSpec spec) { }

    private final List<Root> roots = new ArrayList<>();

    public synchronized void register(Plugin owner, Lang lang, CommandSpec spec) {
        roots.removeIf(r -> r.spec().name.equalsIgnoreCase(spec.name));
        roots.add(new Root(owner, lang, spec));
    }

    /** Clients would be sent the command list again; the stand-in reads the tree on every call. */
    public void refresh() { }

    private synchronized Root root(String label) {
        return roots.stream().filter(r -> r.owner().isEnabled() && r.spec().named(label) && r.spec().visible.getAsBoolean())
                .findFirst().orElse(null);
    }

    /** Runs a typed line (without the slash); false when no command of that name exists. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Root root = root(words[0]);
        if (root == null) return false;
        String[] raw = Arrays.copyOfRange(words, 1, words.length);
        if (raw.length == 1 && raw[0].isEmpty()) raw = new String[0];
        CommandSpec node = root.spec();
        List<String> path = new ArrayList<>();
        if (!allowed(sender, node)) { root.lang().send(sender, "common.no-permission"); return true; }
        while (path.size() < raw.length && node.sub(raw[path.size()]) != null) {
            node = node.sub(raw[path.size()]);
            path.add(node.name);
            if (!allowed(sender, node)) { root.lang().send(sender, "common.no-permission"); return true; }
        }
        String usage = usage(root.spec(), path, node);
        Map<String, Object> values = parse(node, raw, path.size());
        try {
            if (values == null || node.handler == null) throw new CommandException("common.usage", "usage", usage);
            node.handler.run(new CommandContext(sender, List.copyOf(path), raw, node, values, usage));
        } catch (CommandException e) {
            root.lang().send(sender, e.langKey(), e.placeholders());
        }
        return true;
    }

    private static boolean allowed(CommandSender sender, CommandSpec node) {
        return node.permission == null || sender.hasPermission(node.permission);
    }

    /** Parsed argument values, or null when a required one is missing or a choice does not match. */
    private static Map<String, Object> parse(CommandSpec node, String[] raw, int at) {
        Map<String, Object> values = new HashMap<>();
        for (Arg<?> arg : node.args) {
            if (at >= raw.length) {
                if (!arg.isOptional()) return null;
                continue;
            }
            switch (arg.kind()) {
                case GREEDY -> { values.put(arg.id(), String.join(" ", Arrays.copyOfRange(raw, at, raw.length))); at = raw.length; }
                case CHOICE -> {
                    String typed = raw[at++];
                    String match = arg.choices().stream().filter(typed::equalsIgnoreCase).findFirst().orElse(null);
                    if (match == null) return null;
                    values.put(arg.id(), match);
                }
                default -> values.put(arg.id(), raw[at++]);
            }
        }
        return values;
    }

    private static String usage(CommandSpec root, List<String> path, CommandSpec node) {
        StringBuilder out = new StringBuilder("/").append(root.name);
        path.forEach(word -> out.append(' ').append(word));
        List<String> subs = node.subs.values().stream().filter(s -> s.visible.getAsBoolean()).map(s -> s.name).toList();
        if (!subs.isEmpty()) out.append(node.handler == null ? " <" : " [").append(String.join("|", subs)).append(node.handler == null ? ">" : "]");
        for (Arg<?> arg : node.args) {
            String name = arg.kind() == Arg.Kind.CHOICE ? String.join("|", arg.choices()) : arg.id();
            out.append(' ').append(arg.isOptional() ? "[" + name + "]" : "<" + name + ">");
        }
        return out.toString();
    }

    /** Tab completion of the last word of a typed line. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        Root root = root(words[0]);
        if (root == null || words.length < 2 || !allowed(sender, root.spec())) return List.of();
        String[] raw = Arrays.copyOfRange(words, 1, words.length);
        CommandSpec node = root.spec();
        List<String> path = new ArrayList<>();
        while (path.size() < raw.length - 1 && node.sub(raw[path.size()]) != null) {
            node = node.sub(raw[path.size()]);
            path.add(node.name);
        }
        if (!allowed(sender, node)) return List.of();
        String partial = raw[raw.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (path.size() == raw.length - 1) {
            node.subs.values().stream().filter(s -> s.visible.getAsBoolean() && allowed(sender, s))
                    .map(s -> s.name).filter(n -> n.startsWith(partial)).forEach(out::add);
        }
        int index = raw.length - 1 - path.size();
        List<Arg<?>> args = node.args;
        Arg<?> arg = index < args.size() ? args.get(index)
                : !args.isEmpty() && args.getLast().kind() == Arg.Kind.GREEDY ? args.getLast() : null;
        if (arg != null) {
            CommandContext ctx = new CommandContext(sender, List.copyOf(path), raw, node, new HashMap<>(), usage(root.spec(), path, node));
            List<String> offered = arg.kind() == Arg.Kind.CHOICE ? arg.choices()
                    : arg.suggester() == null ? List.of() : arg.suggester().suggest(ctx, partial);
            offered.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(partial) && !out.contains(s)).forEach(out::add);
        }
        return out;
    }
}
