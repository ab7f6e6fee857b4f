/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.commands;

import java.util.List;

public final class Arg<T> {
    public enum Kind { WORD, GREEDY, CHOICE }

    private final String id;
    private final Kind kind;
    private final List<String> choices;
    private boolean optional;
    private Suggester suggester;

    private Arg(String id, Kind kind, List<String> choices) { this.id = id; this.kind = kind; this.choices = choices; }

    public static Arg<String> word(String id) { return new Arg<>(id, Kind.WORD, List.of()); }
    public static Arg<String> greedy(String id) { return new Arg<>(id, Kind.GREEDY, List.of()); }
    public static Arg<String> choice(String id, String... choices) { return new Arg<>(id, Kind.CHOICE, List.of(choices)); }

    public Arg<T> optional() { optional = true; return this; }
    public Arg<T> suggests(Suggester suggester) { this.suggester = suggester; return this; }

    public String id() { return id; }
    public Kind kind() { return kind; }
    List<String> choices() { return choices; }
    boolean isOptional() { return optional; }
    Suggester suggester() { return suggester; }
}
