/* Stand-in server (not a real game server): shows chat components as plain text with numbered clickable parts. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Chat {
    /** A click event whose value starts with this runs a registered callback. */
    private static final String CALLBACK = "\u0001callback:";
    private static final Map<String, Consumer<Player>> callbacks = new HashMap<>();
    private static final Map<String, List<ClickEvent>> clicks = new HashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();

    private Chat() { }

    /** A click event that runs the callback as the clicking player. */
    public static synchronized ClickEvent callback(Consumer<Player> action) {
        String id = CALLBACK + ids.incrementAndGet();
        callbacks.put(id, action);
        return ClickEvent.runCommand(id);
    }

    public static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    /** Prints the component to the sender; clickable parts become [label]#N. */
    public static synchronized void show(CommandSender sender, Component component) {
        String who = sender instanceof Player player ? player.getName() : "console";
        StringBuilder out = new StringBuilder();
        render(component, out, clicks.computeIfAbsent(who, k -> new ArrayList<>()));
        Bukkit.getServer().print(who, out.toString());
    }

    private static void render(Component component, StringBuilder out, List<ClickEvent> mine) {
        ClickEvent click = component.clickEvent();
        if (click != null) {
            mine.add(click);
            out.append('[').append(plain(component.clickEvent(null))).append("]#").append(mine.size());
            if (click.action() == ClickEvent.Action.SUGGEST_COMMAND) out.append(" (suggests ").append(click.value()).append(')');
            return;
        }
        if (component instanceof TextComponent text) out.append(text.content());
        for (Component child : component.children()) render(child, out, mine);
    }

    /** Clicks part N of what the player was shown. */
    public static void click(Player player, int number) {
        ClickEvent click;
        Consumer<Player> action;
        synchronized (Chat.class) {
            List<ClickEvent> mine = clicks.getOrDefault(player.getName(), List.of());
            if (number < 1 || number > mine.size()) {
                Bukkit.getServer().print("server", "No clickable part " + number + " for " + player.getName());
                return;
            }
            click = mine.get(number - 1);
            action = callbacks.get(click.value());
        }
        if (action != null) action.accept(player);
        else if (click.action() == ClickEvent.Action.RUN_COMMAND) Console.command(player, click.value());
        else Bukkit.getServer().print(player.getName(), "chat box: " + click.value());
    }
}
