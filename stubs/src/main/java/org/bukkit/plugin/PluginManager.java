/* Stand-in for the Bukkit server API (not the real library): only what local.xpeconomy calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the plug-ins, enables and disables them, and delivers events to their handlers by priority. */
public class PluginManager {
    private record Handler(Plugin plugin, Class<?> event, EventPriority priority, boolean ignoreCancelled, Consumer<Event> body) { }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /**
     * This gives a List of JavaPlugin, where Bukkit's getPlugins returns a Plugin array.
     */
    public List<JavaPlugin> getPlugins() { return List.copyOf(plugins.values()); }

    public void addPlugin(JavaPlugin plugin) { plugins.put(plugin.getName(), plugin); }

    public void enablePlugin(Plugin plugin) {
        JavaPlugin java = (JavaPlugin) plugin;
        if (java.isEnabled()) return;
        java.getLogger().info("Enabling " + java.getName() + " v" + java.getDescription().getVersion());
        java.setEnabled(true);
        try {
            java.onEnable();
        } catch (Throwable e) {
            java.getLogger().log(Level.SEVERE, "Error occurred while enabling " + java.getName(), e);
            disablePlugin(java);
        }
    }

    public void disablePlugin(Plugin plugin) {
        JavaPlugin java = (JavaPlugin) plugin;
        if (!java.isEnabled()) return;
        java.getLogger().info("Disabling " + java.getName());
        java.setEnabled(false);
        try {
            java.onDisable();
        } catch (Throwable e) {
            java.getLogger().log(Level.SEVERE, "Error occurred while disabling " + java.getName(), e);
        }
        synchronized (handlers) { handlers.removeIf(h -> h.plugin() == plugin); }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so an @EventHandler that is private, protected or
        // package-private is never registered here. Bukkit also collects the listener class's own
        // declared methods, so such handlers would run on a real server.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            register(plugin, method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled(), event -> {
                try {
                    method.invoke(listener, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                }
            });
        }
    }

    /** One handler for one event class (used by the stand-in core for its event stages). */
    @SuppressWarnings("unchecked")
    public <E extends Event> void register(Plugin plugin, Class<?> event, EventPriority priority, boolean ignoreCancelled, Consumer<E> body) {
        synchronized (handlers) { handlers.add(new Handler(plugin, event, priority, ignoreCancelled, e -> body.accept((E) e))); }
    }

    /**
     * The event is returned, while Bukkit's callEvent returns nothing. There is also no check that
     * an event which is not asynchronous is fired on the main thread; Bukkit throws
     * IllegalStateException in that case.
     */
    public <E extends Event> E callEvent(E event) {
        List<Handler> matching;
        synchronized (handlers) {
            matching = handlers.stream().filter(h -> h.event().isInstance(event))
                    .sorted(Comparator.comparing(Handler::priority)).toList();
        }
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.body().accept(event);
            } catch (RuntimeException | LinkageError e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
        return event;
    }

    public Permission getPermission(String name) {
        for (JavaPlugin plugin : plugins.values()) {
            Permission permission = plugin.getDescription().permissions().get(name);
            if (permission != null) return permission;
        }
        return null;
    }
}
