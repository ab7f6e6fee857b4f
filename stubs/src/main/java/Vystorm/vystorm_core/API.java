/* Stand-in for the Vystorm core plug-in (not the real core): only what local.xpeconomy calls. */
package Vystorm.vystorm_core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.sql.DataSource;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.PlayerPrefsInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.commands.CommandRegistry;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;
import Vystorm.vystorm_core.region.AreaFlags;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.storage.VersionedStore;
import Vystorm.vystorm_core.web.ClientUi;
import Vystorm.vystorm_core.web.WebModule;
import Vystorm.vystorm_core.web.WebOpenResult;
import com.google.gson.JsonObject;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** The core's services, one accessor each. */
public final class API {
    private final CorePlugin core;
    private final Admin admin = new Admin();
    private final Area area = new Area();
    private final Commands commands = new Commands();
    private final Compat compat = new Compat();
    private final Data data = new Data();
    private final Database database = new Database();
    private final Dialogs dialogs = new Dialogs();
    private final Gui gui = new Gui();
    private final LangService lang = new LangService();
    private final Message message = new Message();
    private final PlaceholderInterface placeholders = new PlaceholderInterface();
    private final PlayerXp player = new PlayerXp();
    private final Priority priority = new Priority();
    private final Settings settings;
    private final Tasks tasks = new Tasks();
    private final Web web = new Web();

    API(CorePlugin core) {
        this.core = core;
        this.settings = new Settings(new PlayerPrefsInterface(core.getDataFolder().toPath().resolve("player-prefs.json")));
    }

    public Admin admin() { return admin; }
    public Area area() { return area; }
    public Commands command() { return commands; }
    public Compat compat() { return compat; }
    public Data data() { return data; }
    public Database database() { return database; }
    public Dialogs dialogs() { return dialogs; }
    public Gui gui() { return gui; }
    public LangService lang() { return lang; }
    public Message message() { return message; }
    public PlaceholderInterface placeholders() { return placeholders; }
    public PlayerXp player() { return player; }
    public Priority priority() { return priority; }
    public Settings settings() { return settings; }
    public Tasks tasks() { return tasks; }
    public Web web() { return web; }

    /** A tutorial entry the player can list. */
    public void registerTutorial(JavaPlugin owner) { gui.tutorials.put(owner, owner.getName()); }

    public static final class Admin {
        final Map<String, AdminModule> modules = new ConcurrentHashMap<>();
        private final Updates updates = new Updates();

        public void register(JavaPlugin owner, AdminModule module) { modules.put(module.id(), module); }
        public Updates updates() { return updates; }
        public Map<String, AdminModule> modules() { return modules; }
    }

    /** Update checks need the network; the stand-in makes none. */
    public static final class Updates {
        public void spigot(JavaPlugin owner, int resourceId) { }
    }

    public static final class Area {
        private final AreaFlags flags = new AreaFlags();

        public AreaFlags flags() { return flags; }
    }

    public static final class Commands {
        private final CommandRegistry registry = new CommandRegistry();

        public void register(JavaPlugin owner, Lang lang, CommandSpec spec) { registry.register(owner, lang, spec); }
        public void refresh() { registry.refresh(); }
        public CommandRegistry registry() { return registry; }
    }

    public static final class Compat {
        private final PlatformCompatInterface platform = new PlatformCompatInterface();

        public PlatformCompatInterface platform() { return platform; }
    }

    public final class Data {
        private final AtomicFilesInterface files = new AtomicFilesInterface() {
            @Override public void write(Path file, byte[] bytes) throws IOException {
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.write(temp, bytes);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        };
        private final Versioned versioned = new Versioned();

        public AtomicFilesInterface files() { return files; }
        public Versioned versioned() { return versioned; }
    }

    public final class Versioned {
        public <T> VersionedStore<T> open(JavaPlugin plugin, API core, String folder, String file, Class<T> type, int schema,
                                          Map<?, ?> migrations, Supplier<T> defaults) throws IOException {
            Path dir = plugin.getDataFolder().toPath().resolve(folder);
            Files.createDirectories(dir);
            return new VersionedStore<>(dir.resolve(file), type, schema, defaults, data.files);
        }
    }

    public final class Database {
        public String sharedTableName(String prefix, String name) { return (prefix.isBlank() ? "" : prefix + "_") + name; }

        /** The shared data source, or empty when the shared database is off or cannot connect. */
        public CompletableFuture<Optional<DataSource>> sharedReady() {
            return CompletableFuture.supplyAsync(core::sharedDatabase);
        }
    }

    public static final class Dialogs {
        public void open(JavaPlugin owner, Player player, DialogRequest request) { standin.Dialogs.open(owner, player, request); }

        public void confirm(JavaPlugin owner, Player player, String title, String text, Runnable onConfirm, Runnable onCancel,
                            Predicate<Player> stillValid) {
            standin.Dialogs.confirm(owner, player, title, text, onConfirm, onCancel, stillValid);
        }

        public void removeAll(JavaPlugin owner) { standin.Dialogs.removeAll(owner); }
    }

    public static final class Gui {
        /** A menu entry of the core's directory. */
        public record Menu(JavaPlugin owner, String key, String title, Material icon, Predicate<Player> visible,
                           Consumer<Player> open, String group, String description, String permission) { }

        final Map<JavaPlugin, String> tutorials = new ConcurrentHashMap<>();
        private final List<Menu> menus = new ArrayList<>();
        private final PanelsInterface panels = new PanelsInterface();
        private final PlayerMenuInterface playerMenu = new PlayerMenuInterface();
        private final Pickers pickers = new Pickers();
        private final Onboarding onboarding = new Onboarding();

        public synchronized void registerMenu(JavaPlugin owner, String key, String title, Material icon, Predicate<Player> visible,
                                              Consumer<Player> open, String group, String description) {
            menus.removeIf(m -> m.owner() == owner && m.key().equals(key));
            menus.add(new Menu(owner, key, title, icon, visible, open, group, description, null));
        }

        public synchronized void menuRequiredPermission(JavaPlugin owner, String key, String permission) {
            menus.replaceAll(m -> m.owner() == owner && m.key().equals(key)
                    ? new Menu(owner, key, m.title(), m.icon(), m.visible(), m.open(), m.group(), m.description(), permission) : m);
        }

        public synchronized void unregisterMenu(JavaPlugin owner, String key) {
            if (key.equals("tutorial")) tutorials.remove(owner);
            menus.removeIf(m -> m.owner() == owner && m.key().equals(key));
        }

        public synchronized void unregisterMenus(JavaPlugin owner) {
            tutorials.remove(owner);
            menus.removeIf(m -> m.owner() == owner);
        }

        public synchronized List<Menu> menus() { return List.copyOf(menus); }

        /** Prints the directory page (optionally one group) that the player may see. */
        public void openDirectory(Player player, int page) { openDirectory(player, page, null); }

        public void openDirectory(Player player, int page, String group) {
            List<Menu> shown = menus().stream().filter(m -> (group == null || group.equals(m.group()))
                    && (m.permission() == null || player.hasPermission(m.permission())) && m.visible().test(player)).toList();
            StringBuilder out = new StringBuilder("Menu directory, page " + (page + 1) + ":");
            shown.forEach(m -> out.append("\n  ").append(m.key()).append(": ").append(Lang.resolve(m.title(), "en")));
            if (group == null) tutorials.values().forEach(name -> out.append("\n  tutorial: ").append(name).append(" tutorial"));
            org.bukkit.Bukkit.getServer().print(player.getName(), out.toString());
        }

        public PanelsInterface panels() { return panels; }
        public PlayerMenuInterface playerMenu() { return playerMenu; }
        public Pickers pickers() { return pickers; }
        public Onboarding onboarding() { return onboarding; }
    }

    public static final class Pickers {
        public Vystorm.vystorm_core.panel.Result players(Vystorm.vystorm_core.panel.PanelAction action,
                                                         Vystorm.vystorm_core.picker.PlayerPick pick) {
            standin.Pickers.open(action.player(), pick, action.session(), null);
            return Vystorm.vystorm_core.panel.Result.ok();
        }

        public void players(JavaPlugin owner, Player player, Vystorm.vystorm_core.picker.PlayerPick pick,
                            Vystorm.vystorm_core.picker.PickReturn back) {
            standin.Pickers.open(player, pick, null, back);
        }
    }

    /** Marks the features a player has been shown; the stand-in shows no feature hints, so it keeps nothing. */
    public static final class Onboarding {
        public void markFeature(JavaPlugin owner, Player player) { }
    }

    public final class LangService {
        /** The core's own few texts. */
        private static final String CORE_TEXTS = """
                menu.home: "Menu"
                menu.back: "Back"
                menu.settings-button: "Settings"
                common.settings-unavailable: "Settings are not available."
                category.economy.title: "Economy"
                """;
        private final Lang core = new Lang("vystorm_core", name -> name.equals("lang/en.yml")
                ? new java.io.ByteArrayInputStream(CORE_TEXTS.getBytes(java.nio.charset.StandardCharsets.UTF_8)) : null);

        /** The plug-in's messages from lang/<code>.yml in its jar. */
        public Lang register(JavaPlugin owner) { return new Lang(owner.getName().toLowerCase(Locale.ROOT), owner::getResource); }

        public Lang core() { return core; }
    }

    public static final class Message {
        private final Chat chat = new Chat();
        private final Inbox inbox = new Inbox();
        private final Routine routine = new Routine();

        public Chat chat() { return chat; }
        public Inbox inbox() { return inbox; }
        public Routine routine() { return routine; }
    }

    /** Clickable chat parts. */
    public static final class Chat {
        public net.kyori.adventure.text.Component button(String label, String hover, Consumer<Player> onClick) {
            return part(label, hover).clickEvent(standin.Chat.callback(onClick));
        }

        public net.kyori.adventure.text.Component command(String label, String hover, String command) {
            return part(label, hover).clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(command));
        }

        public net.kyori.adventure.text.Component suggest(String label, String hover, String chatText) {
            return part(label, hover).clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand(chatText));
        }

        private static net.kyori.adventure.text.Component part(String label, String hover) {
            var text = net.kyori.adventure.text.Component.text(label);
            return hover == null ? text : text.hoverEvent(net.kyori.adventure.text.Component.text(hover));
        }
    }

    /** Messages for a player who may be offline: shown now, or at the next join. */
    public static final class Inbox {
        public void send(JavaPlugin owner, UUID player, String langKey, Object... placeholders) {
            standin.Inbox.send(owner, player, langKey, placeholders);
        }
    }

    /** Routine notices. */
    public static final class Routine {
        public void send(JavaPlugin owner, Player player, net.kyori.adventure.text.Component message) { standin.Chat.show(player, message); }
    }

    /** Live experience in total points, as the game counts them. */
    public static final class PlayerXp {
        public long experience(Player player) {
            return player instanceof standin.ServerPlayer p ? p.points() : 0L;
        }

        public void setExperience(Player player, int points) {
            if (player instanceof standin.ServerPlayer p) p.setPoints(points);
        }
    }

    public static final class Priority {
        private final EventStages stages = new EventStages();

        public EventStages stages() { return stages; }
    }

    public static final class Settings {
        private final PlayerPrefsInterface prefs;
        private final ConfigEditorInterface config = new ConfigEditorInterface();
        private final Map<String, SettingsSection> sections = new ConcurrentHashMap<>();

        Settings(PlayerPrefsInterface prefs) { this.prefs = prefs; }

        /** Section keys are "<plugin name lower-case>:<id>". */
        public void register(JavaPlugin owner, SettingsSection section) {
            sections.put(owner.getName().toLowerCase(Locale.ROOT) + ":" + section.id(), section);
        }

        public boolean openSection(Player player, String key) {
            SettingsSection section = sections.get(key);
            if (section == null || section.permission() != null && !player.hasPermission(section.permission())) return false;
            standin.SettingsScreen.show(player, key, section);
            return true;
        }

        public Map<String, SettingsSection> sections() { return sections; }
        public PlayerPrefsInterface prefs() { return prefs; }
        public ConfigEditorInterface config() { return config; }
    }

    public static final class Tasks {
        public TaskGroup of(JavaPlugin owner, String name) { return new TaskGroup(owner); }
    }

    public static final class Web {
        private final standin.WebServer server = new standin.WebServer();
        private final ClientUiFactory clientUi = new ClientUiFactory();
        private final Client client = new Client();

        public void register(Plugin owner, WebModule module) { server.register(owner, module); }
        public void unregister(Plugin owner, String module) { server.unregister(module); }
        public boolean available() { return server.available(); }
        public boolean registered(String module) { return server.registered(module); }
        public WebOpenResult openOrLink(Player player, String module, String subPath, Object options) {
            String link = server.openOrLink(player, module, subPath);
            return link == null ? null : new WebOpenResult(link);
        }
        public void push(UUID player, String module, String key, JsonObject data) { server.push(player, module, key, data); }
        public void broadcast(String module, String event, JsonObject data) { server.broadcast(module, event, data); }
        public standin.WebServer server() { return server; }
        public ClientUiFactory clientUi() { return clientUi; }
        public Client client() { return client; }
    }

    public static final class ClientUiFactory {
        public ClientUi of(Plugin owner) { return new standin.ClientState(); }
    }

    public static final class Client {
        public int capabilities(Player player) { return standin.ClientState.capabilities(); }
    }
}
