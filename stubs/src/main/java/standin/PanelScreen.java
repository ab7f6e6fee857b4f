/* Stand-in server (not a real game server): prints a player's open panel and runs its buttons, inputs and forms. */
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PanelScreen {
    /** What the player typed into the inputs of the open page, by input id. */
    private static final Map<UUID, Map<String, String>> typed = new ConcurrentHashMap<>();

    private PanelScreen() { }

    private static PanelsInterface panels() { return CoreApi.api().orElseThrow().gui().panels(); }

    public static void print(Player player) {
        PanelsInterface.Open open = panels().open(player);
        if (open == null) { Bukkit.getServer().print(player.getName(), "(no panel open)"); return; }
        StringBuilder out = new StringBuilder();
        render(open.rendered(), "", out, typed.getOrDefault(player.getUniqueId(), Map.of()));
        Bukkit.getServer().print(player.getName(), out.toString().stripTrailing());
    }

    private static void render(Ui.Element element, String indent, StringBuilder out, Map<String, String> values) {
        String id = element.elementId() == null ? "" : " #" + element.elementId();
        String label = element.labelText() == null ? "" : " " + element.labelText();
        switch (element.type()) {
            case "text", "cell" -> out.append(indent).append(element.labelText()).append('\n');
            case "input" -> out.append(indent).append("input").append(id).append(label).append(" = ")
                    .append(values.getOrDefault(element.elementId(), String.valueOf(element.properties().getOrDefault("value", ""))))
                    .append('\n');
            case "progress", "timer" -> out.append(indent).append(element.type()).append(id).append(label).append(' ')
                    .append(element.properties()).append('\n');
            default -> {
                out.append(indent).append(element.type()).append(id).append(label);
                if (element.properties().containsKey("value")) out.append(" = ").append(values.getOrDefault(element.elementId(),
                        String.valueOf(element.properties().get("value"))));
                if (element.type().equals("select")) out.append(" options ").append(element.elements().stream().map(Ui.Element::labelText).toList());
                out.append('\n');
                if (!element.type().equals("select")) for (Ui.Element child : element.elements()) render(child, indent + "  ", out, values);
            }
        }
    }

    private static Ui.Element find(Ui.Element at, String id) {
        if (id.equals(at.elementId())) return at;
        for (Ui.Element child : at.elements()) {
            Ui.Element found = find(child, id);
            if (found != null) return found;
        }
        return null;
    }

    private static Ui.Element element(Player player, String id) {
        PanelsInterface.Open open = panels().open(player);
        Ui.Element found = open == null ? null : find(open.rendered(), id);
        if (found == null) Bukkit.getServer().print("server", "No panel element " + id + " for " + player.getName());
        return found;
    }

    /** Shows a handler's result, then the page again while it is still open. */
    private static void after(Player player, PanelsInterface.Open before, Result result) {
        if (result != null && result.message() != null) Bukkit.getServer().print(player.getName(), (result.success() ? "" : "Error: ") + result.message());
        if (result != null) result.fieldErrors().forEach((field, error) -> Bukkit.getServer().print(player.getName(), "Error at " + field + ": " + error));
        PanelsInterface.Open now = panels().open(player);
        if (now != null && now == before) panels().action(player).refresh();
        if (panels().open(player) != null) print(player);
    }

    public static void click(Player player, String id) {
        if (!(element(player, id) instanceof Ui.Button button)) return;
        PanelsInterface.Open open = panels().open(player);
        Object settings = button.properties().get("settings");
        if (settings != null) {
            CoreApi.api().orElseThrow().settings().openSection(player, settings.toString());
            return;
        }
        if (button.clickHandler() == null) return;
        after(player, open, button.clickHandler().apply(panels().action(player)));
    }

    public static void input(Player player, String id, String value) {
        if (!(element(player, id) instanceof Ui.Element input)) return;
        typed.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>()).put(id, value);
        if (input instanceof Ui.Input field && field.changeHandler() != null) {
            PanelsInterface.Open open = panels().open(player);
            after(player, open, field.changeHandler().apply(panels().action(player), value));
        }
    }

    public static void submit(Player player, String formId) {
        if (!(element(player, formId) instanceof Ui.Form form) || form.submitHandler() == null) return;
        PanelsInterface.Open open = panels().open(player);
        Map<String, Object> values = new LinkedHashMap<>();
        collect(form, values, typed.getOrDefault(player.getUniqueId(), Map.of()));
        typed.remove(player.getUniqueId());
        PanelAction action = panels().action(player);
        after(player, open, form.submitHandler().apply(action, values));
    }

    private static void collect(Ui.Element at, Map<String, Object> values, Map<String, String> entered) {
        for (Ui.Element child : at.elements()) {
            if (child.type().equals("input") || child.type().equals("select"))
                values.put(child.elementId(), entered.getOrDefault(child.elementId(), String.valueOf(child.properties().getOrDefault("value", ""))));
            collect(child, values, entered);
        }
    }
}
