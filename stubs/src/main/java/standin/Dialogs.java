/* Stand-in server (not a real game server): the one open dialog of each player, printed as text. */
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.DialogResponse;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Dialogs {
    private record Open(Plugin owner, DialogRequest request, Map<String, String> values) { }

    private static final Map<UUID, Open> open = new ConcurrentHashMap<>();

    private Dialogs() { }

    public static void open(Plugin owner, Player player, DialogRequest request) {
        Map<String, String> values = new HashMap<>();
        for (DialogInput input : request.inputs()) values.put(input.key(), input.initial());
        open.put(player.getUniqueId(), new Open(owner, request, values));
        print(player);
    }

    public static void confirm(Plugin owner, Player player, String title, String text, Runnable onConfirm, Runnable onCancel,
                               Predicate<Player> stillValid) {
        open(owner, player, new DialogRequest(Component.text(title), List.of(DialogBody.plainMessage(Component.text(text))), List.of(),
                List.of(new DialogButton(Component.text("Confirm"), (p, r) -> onConfirm.run()),
                        new DialogButton(Component.text("Cancel"), (p, r) -> onCancel.run())),
                stillValid, () -> { }));
    }

    public static void removeAll(Plugin owner) { open.values().removeIf(o -> o.owner() == owner); }

    /** Prints the player's open dialog: title, body, inputs and numbered buttons. */
    public static void print(Player player) {
        Open dialog = open.get(player.getUniqueId());
        if (dialog == null) { Bukkit.getServer().print(player.getName(), "(no dialog open)"); return; }
        StringBuilder out = new StringBuilder("== ").append(Chat.plain(dialog.request().title())).append(" ==");
        for (DialogBody body : dialog.request().body()) out.append('\n').append(Chat.plain(body.text()));
        for (DialogInput input : dialog.request().inputs())
            out.append("\n  ").append(input.key()).append(" = ").append(dialog.values().get(input.key()))
                    .append("   (").append(Chat.plain(input.label())).append(')');
        List<DialogButton> buttons = dialog.request().buttons();
        for (int i = 0; i < buttons.size(); i++) out.append("\n  <").append(i + 1).append("> ").append(Chat.plain(buttons.get(i).label()));
        Bukkit.getServer().print(player.getName(), out.toString());
    }

    public static void input(Player player, String key, String value) {
        Open dialog = open.get(player.getUniqueId());
        if (dialog == null || !dialog.values().containsKey(key)) { Bukkit.getServer().print("server", "No input " + key); return; }
        dialog.values().put(key, value);
    }

    /** Presses button N; the dialog closes first, then the callback runs while it is still valid. */
    public static void press(Player player, int number) {
        Open dialog = open.get(player.getUniqueId());
        if (dialog == null || number < 1 || number > dialog.request().buttons().size()) {
            Bukkit.getServer().print("server", "No dialog button " + number);
            return;
        }
        open.remove(player.getUniqueId(), dialog);
        if (dialog.request().stillValid() != null && !dialog.request().stillValid().test(player)) {
            Bukkit.getServer().print("server", "The dialog is no longer valid");
            return;
        }
        dialog.request().buttons().get(number - 1).callback().on(player, new DialogResponse(Map.copyOf(dialog.values())));
    }
}
