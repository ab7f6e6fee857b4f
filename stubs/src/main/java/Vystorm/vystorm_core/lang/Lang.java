/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.Yaml;
import standin.Chat;

/**
 * A plug-in's messages: lang/<code>.yml from its jar (English when no file exists for a language),
 * with {name} placeholders. A value may be text, a number or a Component, which is kept as it is.
 */
public final class Lang {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_-]+)}");
    private static final Map<String, Lang> BY_NAMESPACE = new ConcurrentHashMap<>();
    private final String namespace;
    private final Function<String, InputStream> resources;
    private final Map<String, Map<String, String>> texts = new ConcurrentHashMap<>();
    private volatile String configured = "auto";

    public Lang(String namespace, Function<String, InputStream> resources) {
        this.namespace = namespace;
        this.resources = resources;
        BY_NAMESPACE.put(namespace, this);
    }

    public void reload() { texts.clear(); }

    public void setLanguage(String language) { configured = language == null || language.isBlank() ? "auto" : language.trim(); }

    /** The code itself when a file exists for it, else English. */
    public String resolveLanguage(String code) {
        if (code == null) return "en";
        String shortCode = code.trim().toLowerCase(Locale.ROOT).split("[_-]")[0];
        return texts(shortCode) != null ? shortCode : "en";
    }

    /** The configured language; "auto" uses the server language, English here. */
    public String language(CommandSender sender) { return resolveLanguage(configured.equalsIgnoreCase("auto") ? "en" : configured); }

    private Map<String, String> texts(String code) {
        Map<String, String> loaded = texts.get(code);
        if (loaded != null) return loaded.isEmpty() && !code.equals("en") ? null : loaded;
        Map<String, String> read = new HashMap<>();
        try (InputStream in = resources.apply("lang/" + code + ".yml")) {
            if (in != null) flatten("", new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)), read);
        } catch (IOException ignored) {
        }
        texts.put(code, read);
        return read.isEmpty() && !code.equals("en") ? null : read;
    }

    private static void flatten(String prefix, Object node, Map<String, String> out) {
        if (node instanceof Map<?, ?> map) map.forEach((k, v) -> flatten(prefix + k + (v instanceof Map ? "." : ""), v, out));
        else if (node instanceof List<?> list) out.put(prefix, String.join("\n", list.stream().map(String::valueOf).toList()));
        else if (node != null) out.put(prefix, String.valueOf(node));
    }

    private String template(String language, String key) {
        Map<String, String> chosen = texts(resolveLanguage(language));
        String text = chosen == null ? null : chosen.get(key);
        if (text == null) text = texts("en").get(key);
        return text == null ? key : text;
    }

    public Component component(String language, String key, Object... placeholders) {
        return fill(template(language, key), placeholders);
    }

    public Component component(CommandSender sender, String key, Object... placeholders) {
        return component(language(sender), key, placeholders);
    }

    public String plain(String language, String key, Object... placeholders) { return Chat.plain(component(language, key, placeholders)); }

    public String plain(CommandSender sender, String key, Object... placeholders) { return plain(language(sender), key, placeholders); }

    public void send(CommandSender sender, String key, Object... placeholders) { Chat.show(sender, component(sender, key, placeholders)); }

    public Component translatable(String key) { return component("en", key); }

    /** A reference to one of this plug-in's keys, resolved where it is shown. */
    public String ref(String key) { return "@" + namespace + ":" + key; }

    /** The messages a plug-in registered (its namespace is its lower-case name). */
    public static Lang of(org.bukkit.plugin.Plugin owner) { return BY_NAMESPACE.get(owner.getName().toLowerCase(Locale.ROOT)); }

    /** The text of a reference made by {@link #ref}, or the text itself. */
    public static String resolve(String text, String language, Object... placeholders) {
        if (text == null || !text.startsWith("@") || text.indexOf(':') < 0) return text;
        Lang lang = BY_NAMESPACE.get(text.substring(1, text.indexOf(':')));
        return lang == null ? text : lang.plain(language, text.substring(text.indexOf(':') + 1), placeholders);
    }

    public ItemStack name(ItemStack item, Player player, String key, Object... placeholders) {
        item.getItemMeta().displayName(component(player, key, placeholders));
        return item;
    }

    public ItemStack lore(ItemStack item, Player player, String key, Object... placeholders) {
        List<Component> lines = new ArrayList<>();
        for (String line : plain(player, key, placeholders).split("\n")) lines.add(Component.text(line));
        item.getItemMeta().lore(lines);
        return item;
    }

    /** Splits the template at its placeholders; a Component value is inserted as it is. */
    static Component fill(String template, Object... placeholders) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2) values.put(String.valueOf(placeholders[i]), placeholders[i + 1]);
        List<Component> parts = new ArrayList<>();
        Matcher matcher = PLACEHOLDER.matcher(template);
        int at = 0;
        while (matcher.find()) {
            if (!values.containsKey(matcher.group(1))) continue;
            if (matcher.start() > at) parts.add(Component.text(template.substring(at, matcher.start())));
            Object value = values.get(matcher.group(1));
            parts.add(value instanceof Component component ? component : Component.text(String.valueOf(value)));
            at = matcher.end();
        }
        if (at < template.length()) parts.add(Component.text(template.substring(at)));
        return parts.size() == 1 ? parts.getFirst() : Component.empty().children(parts);
    }
}
