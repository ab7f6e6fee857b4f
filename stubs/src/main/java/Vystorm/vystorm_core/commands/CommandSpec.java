/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** A command node: name, aliases, permission, arguments, executor and sub-commands. */
public final class CommandSpec {
    final String name;
    String permission;
    final List<String> aliases = new ArrayList<>();
    final List<Arg<?>> args = new ArrayList<>();
    CommandHandler handler;
    final Map<String, CommandSpec> subs = new LinkedHashMap<>();
    BooleanSupplier visible = () -> true;

    private CommandSpec(String name) { this.name = name; }

    public static Builder command(String name) { return new Builder(new CommandSpec(name)); }

    public List<Arg<?>> args() { return args; }

    boolean named(String word) { return name.equalsIgnoreCase(word) || aliases.stream().anyMatch(word::equalsIgnoreCase); }

    CommandSpec sub(String word) {
        return subs.values().stream().filter(s -> s.named(word) && s.visible.getAsBoolean()).findFirst().orElse(null);
    }

    public static final class Builder {
        private final CommandSpec spec;

        private Builder(CommandSpec spec) { this.spec = spec; }

        public Builder permission(String permission) { spec.permission = permission; return this; }
        public Builder aliases(String... aliases) { spec.aliases.addAll(List.of(aliases)); return this; }
        public Builder arg(Arg<?> arg) { spec.args.add(arg); return this; }
        public Builder executes(CommandHandler handler) { spec.handler = handler; return this; }
        public Builder visibleWhen(BooleanSupplier visible) { spec.visible = visible; return this; }
        public Builder sub(String name, Consumer<Builder> body) {
            Builder child = new Builder(new CommandSpec(name));
            body.accept(child);
            spec.subs.put(name, child.spec);
            return this;
        }
        public CommandSpec build() { return spec; }
    }
}
