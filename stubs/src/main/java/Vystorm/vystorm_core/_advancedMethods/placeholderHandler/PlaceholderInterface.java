/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** Namespaces registered per plug-in; a plug-in registering its namespace again gets it back, and what it adds replaces the old entries. */
public class PlaceholderInterface {
    private static final Pattern KEY = Pattern.compile("%([a-z0-9]+)_([A-Za-z0-9_]+)%");
    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentHashMap<>();

    private final Map<String, Plugin> owners = new ConcurrentHashMap<>();

    public synchronized PlaceholderNamespace register(Plugin owner, String namespace) {
        if (owners.get(namespace) != owner) namespaces.put(namespace, new PlaceholderNamespace());
        owners.put(namespace, owner);
        return namespaces.get(namespace);
    }

    public Optional<PlaceholderNamespace> namespace(String namespace) { return Optional.ofNullable(namespaces.get(namespace)); }

    /** Replaces every %namespace_key% in the text; unknown keys stay as typed. */
    public String resolve(String text, OfflinePlayer viewer) {
        Matcher matcher = KEY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderNamespace namespace = namespaces.get(matcher.group(1));
            Object value = namespace == null ? null : namespace.resolve(matcher.group(2), viewer);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : String.valueOf(value)));
        }
        return matcher.appendTail(out).toString();
    }
}
