/*
 * Stand-in server (not a real game server): starts the plug-in from its plugin.yml, with the core
 * stand-in first unless --lite, and runs console lines between ticks (../shared/console.md).
 * Usage: Console DATA-FOLDER [--lite]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.CorePlugin;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Console {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Server server;
    private static Path root;
    private static boolean running;

    private Console() { }

    /** A player as players.json keeps it between runs. */
    private record Saved(String name, boolean op, boolean playedBefore, int points, Map<String, Boolean> permissions, Map<String, Object> data) { }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Console DATA-FOLDER [--lite]");
            System.exit(2);
        }
        start(Path.of(args[0]), Arrays.asList(args).contains("--lite"), System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (IOException | InterruptedException ignored) {
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : null;
            if (line != null) {
                line(line);
                continue;
            }
            tick(1);
            next += 50_000_000L;
        }
        System.exit(0);
    }

    /** Starts the server: the core (unless lite), then the plug-in that plugin.yml names. */
    public static Server start(Path data, boolean lite, Consumer<String> out) throws Exception {
        root = data;
        server = new Server(out);
        Bukkit.setServer(server);
        loadPlayers();
        if (!lite) {
            CorePlugin core = new CorePlugin();
            core.init(server, new PluginDescriptionFile("vystorm_core", "0.65.0", CorePlugin.class.getName(), Map.of()),
                    data.resolve("plugins/vystorm_core").toFile());
            server.getPluginManager().addPlugin(core);
            server.getPluginManager().enablePlugin(core);
        }
        PluginDescriptionFile description = describe();
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.main()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, data.resolve("plugins/" + description.getName()).toFile());
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        running = true;
        return server;
    }

    private static PluginDescriptionFile describe() throws IOException {
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found on the class path");
            Map<?, ?> yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, Permission> permissions = new LinkedHashMap<>();
            if (yml.get("permissions") instanceof Map<?, ?> declared) declared.forEach((node, body) -> {
                Object value = body instanceof Map<?, ?> m ? m.get("default") : null;
                String text = String.valueOf(value).toUpperCase(Locale.ROOT).replace(' ', '_');
                PermissionDefault def = value == null ? Permission.DEFAULT_PERMISSION
                        : text.equals("NOT_OP") ? PermissionDefault.NOT_OP : text.equals("OP") ? PermissionDefault.OP
                        : Boolean.parseBoolean(text) ? PermissionDefault.TRUE : PermissionDefault.FALSE;
                permissions.put(String.valueOf(node), new Permission(def));
            });
            return new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                    String.valueOf(yml.get("main")), permissions);
        }
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
    }

    /** Runs one console line; false once the server stopped. */
    public static boolean line(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return running;
        try {
            // Tab completion keeps a trailing space: it asks for the next word.
            run(text.startsWith("tab ") ? line.stripLeading() : text);
        } catch (RuntimeException e) {
            server.print("server", "Error: " + e);
        }
        return running;
    }

    private static void run(String text) {
        if (text.startsWith("/")) { command(server.getConsoleSender(), text); return; }
        String[] w = text.split("\\s+");
        String verb = w[0];
        if (w.length >= 2 && w[1].startsWith("/") && !verb.equals("tab")) {
            Player player = online(verb);
            if (player != null) command(player, text.substring(text.indexOf('/')));
            return;
        }
        if (w.length >= 3 && w[1].equals("say")) {
            Player player = online(verb);
            if (player != null) chat(player, text.substring(text.indexOf("say") + 4));
            return;
        }
        switch (verb) {
            case "join" -> join(need(w, 2)[1]);
            case "quit" -> { Player p = online(need(w, 2)[1]); if (p != null) quit((ServerPlayer) p); }
            case "op" -> server.player(need(w, 3)[1]).setOp(w[2].equals("on"));
            case "perm" -> server.player(need(w, 4)[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "xp" -> xp(need(w, 2));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "sleep" -> sleep(Double.parseDouble(need(w, 2)[1]));
            case "stop" -> stop();
            case "click" -> { Player p = online(need(w, 3)[1]); if (p != null) Chat.click(p, Integer.parseInt(w[2])); }
            case "dialog" -> { Player p = online(need(w, 2)[1]); if (p != null) Dialogs.print(p); }
            case "input" -> { Player p = online(need(w, 4)[1]); if (p != null) Dialogs.input(p, w[2], String.join(" ", Arrays.copyOfRange(w, 3, w.length))); }
            case "press" -> { Player p = online(need(w, 3)[1]); if (p != null) Dialogs.press(p, Integer.parseInt(w[2])); }
            case "pick" -> { Player p = online(need(w, 3)[1]); if (p != null) Pickers.pick(p, w[2]); }
            case "tab" -> tab(text);
            case "placeholder" -> placeholder(text);
            case "panel" -> { Player p = online(need(w, 2)[1]); if (p != null) PanelScreen.print(p); }
            case "panel-click" -> { Player p = online(need(w, 3)[1]); if (p != null) PanelScreen.click(p, w[2]); }
            case "panel-input" -> { Player p = online(need(w, 4)[1]); if (p != null) PanelScreen.input(p, w[2], String.join(" ", Arrays.copyOfRange(w, 3, w.length))); }
            case "panel-submit" -> { Player p = online(need(w, 3)[1]); if (p != null) PanelScreen.submit(p, w[2]); }
            case "menu" -> menu(need(w, 3), 0);
            case "menu-click" -> menu(need(w, 4), Integer.parseInt(w[3]));
            case "settings" -> { Player p = online(need(w, 2)[1]); if (p != null) SettingsScreen.list(p); }
            case "setting" -> { Player p = online(need(w, 5)[1]); if (p != null) SettingsScreen.change(p, w[2], w[3], String.join(" ", Arrays.copyOfRange(w, 4, w.length))); }
            case "admin" -> { Player p = online(need(w, 2)[1]); if (p != null) admin(p); }
            case "web" -> { Player p = online(need(w, 2)[1]); if (p != null) CoreApi.api().orElseThrow().web().server().openOrLink(p, "economy", ""); }
            case "hand" -> { Player p = online(need(w, 2)[1]); if (p != null) server.print("server", describe(p.getInventory().getItemInMainHand())); }
            case "use" -> use(need(w, 2)[1]);
            case "die" -> fire(need(w, 2)[1], PlayerDeathEvent::new);
            case "respawn" -> respawn(need(w, 2)[1]);
            case "move" -> move(need(w, 2)[1]);
            case "break" -> fire(need(w, 2)[1], BlockBreakEvent::new);
            case "place" -> fire(need(w, 2)[1], BlockPlaceEvent::new);
            case "inventory" -> fire(need(w, 2)[1], InventoryClickEvent::new);
            case "craft" -> craft(need(w, 2)[1]);
            case "ranking" -> ranking(need(w, 3));
            case "flag" -> CoreApi.api().ifPresent(api -> server.print("server",
                    api.area().flags().set(need(w, 3)[1], w[2].equals("allow")) ? "flag " + w[1] + " " + w[2] : "No flag " + w[1]));
            case "hud" -> { Player p = online(need(w, 2)[1]); if (p != null) server.print("server", ClientState.describe(p)); }
            case "vault" -> vault(net.milkbowl.vault.economy.Economy.class, w, false);
            case "vault2" -> vault(net.milkbowl.vault2.economy.Economy.class, w, true);
            default -> server.print("server", "Unknown verb: " + verb);
        }
    }

    private static String[] need(String[] words, int count) {
        if (words.length < count) throw new IllegalArgumentException(words[0] + " needs " + (count - 1) + " argument(s)");
        return words;
    }

    private static Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) server.print("server", name + " is not online");
        return player;
    }

    /** A typed command: players fire the command event first; then the registered commands run it. */
    static void command(CommandSender sender, String typed) {
        String line = typed.startsWith("/") ? typed.substring(1) : typed;
        // A handler that cancels this event does not stop the command here, since dispatch below
        // runs either way. The game skips a cancelled command. Console commands fire no
        // ServerCommandEvent here, while the game fires one for them.
        if (sender instanceof Player player) server.getPluginManager().callEvent(new PlayerCommandPreprocessEvent(player));
        boolean known = CoreApi.api().map(api -> api.command().registry().dispatch(sender, line)).orElse(false);
        if (!known) server.print(sender instanceof Player p ? p.getName() : "console", "Unknown command. Type \"/help\" for help.");
    }

    private static void chat(Player player, String message) {
        // The message is printed whatever the handlers do, even if they cancel the event or change
        // the message. The event also fires on the calling thread. The game fires it off the main
        // thread for player chat and sends nothing when it is cancelled.
        server.getPluginManager().callEvent(new org.bukkit.event.player.AsyncPlayerChatEvent(player));
        server.print("chat", "<" + player.getName() + "> " + message);
    }

    private static void tab(String text) {
        String[] w = text.split(" +", 3);
        Player player = online(need(w, 3)[1]);
        if (player == null) return;
        String line = w[2].startsWith("/") ? w[2].substring(1) : w[2];
        List<String> offered = CoreApi.api().map(api -> api.command().registry().complete(player, line)).orElse(List.of());
        server.print(player.getName(), "suggestions: " + String.join(", ", offered));
    }

    private static String describe(org.bukkit.inventory.ItemStack item) {
        if (item == null) return "(empty hand)";
        var meta = item.hasItemMeta() ? item.getItemMeta() : null;
        return item.getAmount() + " x " + item.getType() + (meta == null ? "" : " \"" + (meta.displayName() == null ? "" : Chat.plain(meta.displayName()))
                + "\" lore=" + meta.lore().stream().map(Chat::plain).toList() + " glint=" + meta.glint() + " max-stack=" + meta.maxStackSize()
                + " data=" + meta.getPersistentDataContainer().values());
    }

    /** A sneak-right-click in the air with the held item. */
    private static void use(String name) {
        ServerPlayer player = (ServerPlayer) online(name);
        if (player == null) return;
        player.setSneaking(true);
        try {
            server.getPluginManager().callEvent(new org.bukkit.event.player.PlayerInteractEvent(player, org.bukkit.event.block.Action.RIGHT_CLICK_AIR, null));
        } finally {
            player.setSneaking(false);
        }
    }

    /** Fires the event the game fires for what the online player did. */
    private static void fire(String name, java.util.function.Function<Player, org.bukkit.event.Event> event) {
        Player player = online(name);
        if (player != null) server.getPluginManager().callEvent(event.apply(player));
    }

    /** The player comes back with what the death left: no experience, as without keep-level. */
    private static void respawn(String name) {
        ServerPlayer player = (ServerPlayer) online(name);
        if (player == null) return;
        player.setPoints(0);
        server.getPluginManager().callEvent(new PlayerRespawnEvent(player));
    }

    /** One step east. */
    private static void move(String name) {
        ServerPlayer player = (ServerPlayer) online(name);
        if (player == null) return;
        Location from = player.getLocation();
        Location to = new Location(from.world(), from.x() + 1, from.y(), from.z());
        // The player is moved before the event fires, and a cancelled event is not undone. The
        // game sends a player back to the from location when PlayerMoveEvent is cancelled.
        player.setLocation(to);
        server.getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
    }

    /** Puts the held item into a crafting grid and shows the result the plug-ins leave. */
    private static void craft(String name) {
        Player player = online(name);
        if (player == null) return;
        var item = player.getInventory().getItemInMainHand();
        var grid = new org.bukkit.inventory.CraftingInventory(new org.bukkit.inventory.ItemStack[] {item},
                item == null ? null : new org.bukkit.inventory.ItemStack(org.bukkit.Material.BOOK));
        server.getPluginManager().callEvent(new org.bukkit.event.inventory.PrepareItemCraftEvent(grid));
        server.print("server", "craft result: " + describe(grid.getResult()));
    }

    /** Lists the player-menu entries the viewer sees for the target, or clicks entry N. */
    private static void menu(String[] w, int click) {
        Player viewer = online(w[1]);
        Player target = online(w[2]);
        if (viewer == null || target == null) return;
        var entries = CoreApi.api().orElseThrow().gui().playerMenu().visible(viewer, target);
        if (click > 0) {
            if (click > entries.size()) { server.print("server", "No menu entry " + click); return; }
            server.print("server", "menu entry -> " + entries.get(click - 1).onClick().click(viewer, target, "LEFT"));
            return;
        }
        StringBuilder out = new StringBuilder("Player menu of " + target.getName() + ":");
        for (int i = 0; i < entries.size(); i++)
            out.append("\n  <").append(i + 1).append("> ").append(entries.get(i).id()).append(": ")
                    .append(describe(entries.get(i).icon().apply(viewer, target)));
        server.print(viewer.getName(), out.toString());
    }

    /** The admin dashboard: modules and their actions as command lines. */
    private static void admin(Player player) {
        StringBuilder out = new StringBuilder("Admin dashboard:");
        CoreApi.api().orElseThrow().admin().modules().values().forEach(module -> {
            if (module.permission() != null && !player.hasPermission(module.permission())) return;
            out.append("\n  ").append(module.id()).append(": ").append(Vystorm.vystorm_core.lang.Lang.resolve(module.title(), "en"));
            module.actions().stream().filter(a -> a.permission() == null || player.hasPermission(a.permission())).forEach(a ->
                    out.append("\n    ").append(a.id()).append(": ").append(Vystorm.vystorm_core.lang.Lang.resolve(a.label(), "en"))
                            .append("  /").append(module.command()).append(a.fixedArgs() == null || a.fixedArgs().isEmpty() ? "" : " " + a.fixedArgs())
                            .append(a.hint() == null || a.hint().isEmpty() ? "" : " " + a.hint()));
        });
        server.print(player.getName(), out.toString());
    }

    private static void placeholder(String text) {
        String[] w = text.split("\\s+", 3);
        OfflinePlayer player = server.player(need(w, 3)[1]);
        CoreApi.api().ifPresent(api -> server.print(player.getName(), api.placeholders().resolve(w[2], player)));
    }

    private static void ranking(String[] w) {
        var source = CoreApi.api().flatMap(api -> api.placeholders().namespace(w[1])).map(n -> n.rankingSource(w[2])).orElse(null);
        if (source == null) { server.print("server", "No ranking " + w[1] + " " + w[2]); return; }
        StringBuilder out = new StringBuilder("Ranking " + w[1] + " " + w[2] + ":");
        source.top(w.length > 3 ? Integer.parseInt(w[3]) : 10).forEach(row -> out.append("\n  ")
                .append(source.rank(row.uuid()).orElse(0)).append(". ").append(row.name()).append(' ').append((long) row.value()));
        server.print("server", out.toString());
    }

    private static void join(String name) {
        ServerPlayer player = server.player(name);
        if (player.isOnline()) { server.print("server", name + " is already online"); return; }
        player.setOnline(true);
        Inbox.deliver(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        if (CoreApi.api().isPresent()) server.getPluginManager().callEvent(new Vystorm.vystorm_core.web.VystormClientReadyEvent(player));
    }

    private static void quit(ServerPlayer player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        ClientState.forget(player);
        savePlayers();
    }

    private static void xp(String[] w) {
        ServerPlayer player = server.player(w[1]);
        if (w.length > 2) {
            int oldLevel = player.getLevel();
            // Handlers cannot change what is given. The event fires before the change, and its
            // result is never read: the points below are set to the typed total regardless.
            if (player.isOnline()) server.getPluginManager().callEvent(new PlayerExpChangeEvent(player));
            player.setPoints(Integer.parseInt(w[2]));
            if (player.isOnline() && player.getLevel() != oldLevel) server.getPluginManager().callEvent(new PlayerLevelChangeEvent(player));
        }
        server.print("server", player.getName() + ": level " + player.getLevel() + ", bar "
                + String.format(Locale.ROOT, "%.3f", player.getExp()) + ", total " + player.points() + " XP");
    }

    private static void sleep(double seconds) {
        long until = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < until) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            tick(1);
        }
    }

    /** Calls the method of the registered economy whose parameters the words fit; prints the result. */
    private static void vault(Class<?> service, String[] w, boolean uuids) {
        Object economy = server.getServicesManager().load(service);
        if (economy == null) { server.print("server", "No " + service.getName() + " is registered"); return; }
        String[] args = Arrays.copyOfRange(need(w, 2), 2, w.length);
        List<Method> candidates = new ArrayList<>(Arrays.stream(service.getMethods())
                .filter(m -> m.getName().equals(w[1]) && m.getParameterCount() == args.length).toList());
        // Overloads that take a player come first, so a player's name stands for that player.
        candidates.sort((a, b) -> Long.compare(playerParams(b), playerParams(a)));
        for (Method method : candidates) {
            Object[] values = convert(method.getParameterTypes(), args, uuids);
            if (values == null) continue;
            try {
                server.print("server", w[1] + " -> " + describe(method.invoke(economy, values)));
            } catch (ReflectiveOperationException e) {
                server.print("server", w[1] + " failed: " + (e.getCause() == null ? e : e.getCause()));
            }
            return;
        }
        server.print("server", "No method " + w[1] + " with " + args.length + " fitting argument(s)");
    }

    private static long playerParams(Method method) {
        return Arrays.stream(method.getParameterTypes()).filter(t -> t == OfflinePlayer.class || t == UUID.class).count();
    }

    private static Object[] convert(Class<?>[] types, String[] args, boolean uuids) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            boolean quoted = arg.length() > 1 && arg.startsWith("\"") && arg.endsWith("\"");
            OfflinePlayer known = quoted ? null : server.knownPlayers().stream()
                    .filter(p -> p.getName().equalsIgnoreCase(arg)).findFirst().orElse(null);
            try {
                if (types[i] == String.class) out[i] = quoted ? arg.substring(1, arg.length() - 1) : arg;
                else if (types[i] == OfflinePlayer.class && known != null) out[i] = known;
                else if (types[i] == UUID.class) out[i] = known != null && uuids ? known.getUniqueId() : UUID.fromString(arg);
                else if (types[i] == double.class) out[i] = Double.parseDouble(arg);
                else if (types[i] == BigDecimal.class) out[i] = new BigDecimal(arg);
                else if (types[i] == boolean.class) out[i] = Boolean.parseBoolean(arg);
                else return null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return out;
    }

    private static String describe(Object result) {
        if (result instanceof net.milkbowl.vault.economy.EconomyResponse r)
            return "amount=" + r.amount + " balance=" + r.balance + " type=" + r.type + " message=" + r.errorMessage;
        if (result instanceof net.milkbowl.vault2.economy.EconomyResponse r)
            return "amount=" + r.amount + " balance=" + r.balance + " type=" + r.type + " message=" + r.errorMessage;
        return String.valueOf(result);
    }

    /** Disables the plug-ins (the core last), saves the players and ends the run. */
    public static void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(server.getPluginManager().getPlugins());
        java.util.Collections.reverse(plugins);
        plugins.forEach(server.getPluginManager()::disablePlugin);
        savePlayers();
        running = false;
    }

    private static void loadPlayers() throws IOException {
        Path file = root.resolve("players.json");
        if (!Files.isRegularFile(file)) return;
        List<Saved> saved = GSON.fromJson(Files.readString(file), new TypeToken<List<Saved>>() { }.getType());
        for (Saved s : saved) {
            ServerPlayer player = server.player(s.name());
            player.setOp(s.op());
            if (s.playedBefore()) player.setOnline(false);
            player.setPoints(s.points());
            s.permissions().forEach(player::setPermission);
            player.getPersistentDataContainer().values().putAll(s.data());
        }
    }

    private static void savePlayers() {
        List<Saved> saved = server.knownPlayers().stream().map(p -> new Saved(p.getName(), p.isOp(), p.hasPlayedBefore() || p.isOnline(),
                (int) p.points(), p.permissions(), p.getPersistentDataContainer().values())).toList();
        try {
            Files.createDirectories(root);
            Files.writeString(root.resolve("players.json"), GSON.toJson(saved));
        } catch (IOException e) {
            server.print("server", "players.json not saved: " + e.getMessage());
        }
    }
}
