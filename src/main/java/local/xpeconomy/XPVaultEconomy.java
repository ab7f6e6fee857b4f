/*
 * Runs an economy whose currency is the players' real experience points: every wallet in the
 * in-memory account map follows the player's live XP and is pushed back into it, and the class
 * serves these wallets to Vault callers, commands, menus, placeholders and a web page. Startup
 * opens a local or shared balance store, then wires listeners, ledgers, timers and services. Every
 * balance change goes through updateAccount and bumps a revision counter. queueFlush compares that
 * counter with the last saved revision and writes snapshots on one storage thread. Multi-step
 * bookings hold transactionLock and set paymentJournal so that they write their own history rows.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core._uiMethods.admin.AdminAction;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core._uiMethods.settings.ConfigSettings;
import Vystorm.vystorm_core._uiMethods.settings.PlayerPrefsInterface;
import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The owning plugin drives the lifecycle through onEnable and onDisable; the Bukkit data folder,
 * config, logger and scheduler are reached through owner, and the base class's account hooks are
 * answered by the overrides further down.
 */
public final class XPVaultEconomy extends EconomyAccounts implements Listener, EconomyPlugin.Mode {
    /**
     * Every Bukkit registration, task and config read is made against this plugin, so disabling it
     * stops the scheduled work of this class as well.
     */
    private final JavaPlugin owner;

    /**
     * Null until onEnable obtains the core API; onDisable checks for null because a failed startup
     * may never assign it.
     */
    private API core;
    /**
     * Reads per-player hide flags; balanceVisible and dropHidden treat a null value as "storage
     * unavailable" and hide other players' balances.
     */
    private BalancePrivacy privacy;
    /**
     * Holds payment requests and the payment-limit reservations that transfer and standingPayment
     * reserve and later settle.
     */
    private PaymentDesk paymentDesk;

    // Income received while offline, summarised on the next join.
    private AwayIncome awayIncome;

    /**
     * The subsystems below are only created in startWithStore, so they stay null when storage
     * never started; command routing and menus null-check each one before use.
     */
    private Cheques cheques;
    private Banks banks;
    private StandingOrders standingOrders;
    private TermDeposits termDeposits;
    private Funds funds;
    private PaymentCommands paymentCommands;
    private RewardActivity rewardActivity;
    private EconomyWeb web;

    /**
     * Stores the owner only; all setup waits for onEnable so that nothing touches Bukkit before
     * the plugin is enabled.
     */
    XPVaultEconomy(JavaPlugin owner) {
        this.owner = owner;
    }

    JavaPlugin owner() {
        return owner;
    }

    /**
     * Async callbacks and scheduled tasks check this before touching state, because a disabled
     * plugin may still have tasks in flight.
     */
    @Override
    boolean isEnabled() {
        return owner.isEnabled();
    }

    File getDataFolder() {
        return owner.getDataFolder();
    }

    Logger getLogger() {
        return owner.getLogger();
    }

    FileConfiguration getConfig() {
        return owner.getConfig();
    }

    String getName() {
        return owner.getName();
    }

    /**
     * A null plugin or switches that were never read count as "on", so any feature check made
     * before Feature.Switches.read has run lets the feature through.
     */
    static boolean enabled(XPVaultEconomy plugin, Feature feature) {
        Feature.Switches current = plugin == null ? null : plugin.switches;
        return current == null || current.on(feature);
    }

    boolean on(Feature feature) {
        return enabled(this, feature);
    }

    /**
     * Command gate: true when the feature is switched off, after telling the
     * sender. When only the feature's parent switch is off, the message names
     * that parent switch.
     */
    boolean off(final CommandSender sender, final Feature feature) {
        // Returns false at once when the feature is on, so callers can write "if (off(sender, f))
        // return" as a single gate.
        if (on(feature)) return false;
        final Feature needed = feature.needs();
        // The parent is named only when the parent is off and the feature itself is not in the
        // explicit off list; a feature switched off by its own entry gets the plain message even
        // when its parent is also off.
        if (needed != null   // the parent is switched off too
                && !on(needed) && switches != null && !switches.off().contains(feature)) {
            lang.send(sender, "feature-needs",
                    "switch", needed.path, "name", lang.plain(sender, needed.label()));
        } else {
            lang.send(sender, "feature-off");
        }
        return true;
    }

    /**
     * Language-code variants of the two gate messages, for callers such as checkTransfer that hold
     * a language string instead of a sender.
     */
    Component featureOffText(String language) {
        return lang.component(language, "feature-off");
    }

    Component featureNeedsText(String language, Feature needed) {
        return lang.component(language, "feature-needs",
                "switch", needed.path, "name", lang.plain(language, needed.label()));
    }

    /**
     * Registered in onEnable; apiLanguage, apiText and the placeholder key lookup all fall back
     * when it is still null.
     */
    private Lang lang;
    /**
     * Starts as NONE and is replaced by registerAreaFlags; processOnlineReward and rewardView ask
     * it whether a player's area allows rewards.
     */
    private EconomyFlags flags = EconomyFlags.NONE;

    /**
     * Raw config value; apiLanguage treats null, blank or "auto" as automatic.
     */
    private String languageSetting = "auto";

    /**
     * The authoritative balances keyed by player UUID. It is concurrent because async readers
     * (off-thread balance calls, the storage thread's snapshots) read it while the main thread
     * writes.
     */
    private final Map<UUID, StoredAccount> accounts = new ConcurrentHashMap<>();
    /**
     * Lower-cased account name to UUID, used by resolveKnownPlayer; updateAccount keeps it in step
     * when a name changes.
     */
    private final Map<String, UUID> names = new ConcurrentHashMap<>();
    /**
     * Reward progress per player, kept after logout until the grace period ends so a quick rejoin
     * continues the streak.
     */
    private final Map<UUID, OnlineRewardState> onlineRewards = new ConcurrentHashMap<>();
    /**
     * One monitor for every check-then-change on balances. It is reentrant, so transfer can call
     * withdraw, deposit and undoDebit while already holding it.
     */
    private final Object transactionLock = new Object();
    /**
     * Bumped on every account or reward change; queueFlush saves only when it has moved past
     * savedRevision, and ledger journals are acknowledged up to a saved value.
     */
    private final AtomicLong revision = new AtomicLong();
    /**
     * Lets at most one flush sit in the storage queue; compareAndSet in queueFlush claims it and
     * the task clears it in finally.
     */
    private final AtomicBoolean flushQueued = new AtomicBoolean();

    private BalanceStore store;
    private OnlineRewardStore onlineRewardStore;
    /**
     * Set at the end of startWithStore; until then dispatch answers "storage.loading" and
     * completion returns nothing. Volatile because async code reads it.
     */
    private volatile boolean ready;
    private ExecutorService storageExecutor;
    private XPEconomyProvider economy;
    /**
     * Written by the storage thread after a successful save and read on the main thread by
     * queueFlush, hence volatile.
     */
    private volatile long savedRevision;
    /**
     * Only touched inside flush tasks on the single storage thread, which keeps the counter
     * consistent without a lock.
     */
    private long failedFlushes;

    /**
     * Hard balance limit fixed at enable time and kept between 1 and Integer.MAX_VALUE;
     * reloadSettings only reports a changed value, which then takes effect on restart.
     */
    private long maximumBalance;

    /**
     * Balance of an account created for a player who is offline; clamped to maximumBalance in
     * applySettings.
     */
    private long startingBalance;
    private String currencySingular;
    private String currencyPlural;
    private boolean onlineRewardsEnabled;
    private double onlineRewardBaseXp;
    private double onlineRewardGrowthMultiplier;
    private long onlineRewardIntervalMillis;
    private long onlineRewardGraceMillis;
    private long onlineRewardCheckIntervalTicks;
    private boolean onlineRewardNotificationsEnabled;
    private boolean onlineRewardNotificationsActionBar;
    private boolean showOnlineRewardStatusInBalance;
    private String onlineRewardMessage;
    /**
     * The snapshot last passed to applySettings; reloadSettings compares the next one against it
     * to decide about reward payout and rescheduling.
     */
    private EconomySettings settings;
    /**
     * Task groups created in startWithStore; reward and sync groups are cancelled and refilled on
     * reload, and onDisable closes all three.
     */
    private TaskGroup timers;
    private TaskGroup syncTimers;
    private TaskGroup rewardTimer;
    /**
     * Dialog-based account menu; always created, and used directly whenever the native panel is
     * missing.
     */
    private AccountMenu accountMenu;

    /**
     * Optional HUD; null when it could not start, so every toast call is guarded by a null check.
     */
    private EconomyClient client;

    /**
     * Built in startWithStore on top of the storage executor; requestLeaderboard answers null
     * while it is missing.
     */
    private LeaderboardCache leaderboard;
    private int topPageSize;
    private long topCacheMillis;

    // Players whose web page needs a live push.
    private final Set<UUID> webDirty = ConcurrentHashMap.newKeySet();

    /**
     * Replaced as a whole on each applySettings; volatile so that async readers of on() see the
     * latest set.
     */
    private volatile Feature.Switches switches;

    /**
     * The switches the command list was last sent with; applySwitches refreshes the client command
     * lists only when the current set differs.
     */
    private Feature.Switches commandSwitches;

    static final String MIN_CORE = "0.65.0";

    /**
     * rankingsReady keeps reloadSettings from offering rankings before startup completed;
     * rankingsRefused makes the refusal warning appear once.
     */
    private boolean rankingsReady;
    private boolean rankingsRefused;

    @Override
    public void onEnable() {
        // Without a registered core API orElseThrow fails the enable, since nearly every later
        // step needs the core.
        core = CoreApi.api().orElseThrow();
        core.admin().updates().spigot(owner, 139852);
        DebugMessages.mid("[XPVaultEconomy 90] Vystorm Core API connected");
        // The bundled config is written out before validation, so a first start reads defaults
        // instead of an empty file.
        owner.saveDefaultConfig();
        // A non-null result is the problem text of a broken config; the plugin disables itself
        // before anything is registered.
        if (YamlCheck.readConfig(owner, false) != null) {
            owner.getServer().getPluginManager().disablePlugin(owner);
            return;
        }
        // Read before the rest of startup so that on() checks during command and tutorial
        // registration follow the config.
        switches = Feature.Switches.read(owner.getConfig());
        // Created before any account is loaded so that every later booking can be journaled; an
        // unreadable file is only warned about and left untouched.
        transactionHistory = new TransactionHistory(
                owner.getDataFolder().toPath().resolve("data/transaction-history.json"), core.data().files(),
                TransactionHistory.capacityFrom(owner.getConfig()));
        if (!transactionHistory.readable()) {
            owner.getLogger().warning("data/transaction-history.json is unreadable; booking history and "
                    + "statements are unavailable and the file is left as it is.");
        }

        awayIncome = new AwayIncome(
                owner.getDataFolder().toPath().resolve("data/away-income.json"), core.data().files());
        paymentDesk = new PaymentDesk(
                owner.getDataFolder().toPath().resolve("data/payment-requests.json"),
                Clock.systemUTC(), core.data().files());
        privacy = new BalancePrivacy(
                owner.getDataFolder().toPath().resolve("data/player-privacy.json"), core.data().files());
        if (!privacy.readable()) {
            owner.getLogger().warning("Player privacy storage is unreadable; public balance visibility is disabled.");
        }
        // Language registration must come before area flags, payment commands, the language
        // setting and commands, which all use lang.
        lang = core.lang().register(owner);
        registerAreaFlags();
        paymentCommands = new PaymentCommands(this, core, paymentDesk);
        applyLanguageSetting();
        registerCommands();
        if (on(Feature.TUTORIAL)) core.registerTutorial(owner);

        // Worked values: a configured 5_000_000_000 becomes 2147483647, 0 or a negative value
        // becomes 1, and the default gives 2_000_000_000.
        maximumBalance = Math.max(1L, Math.min(Integer.MAX_VALUE,
                owner.getConfig().getLong("economy.maximum-balance", 2_000_000_000L)));
        // Must follow maximumBalance, because applySettings clamps the starting balance to it.
        applySettings(EconomySettings.read(owner.getConfig(), maximumBalance));

        // Normalized, so " YAML " selects the yaml store; any other value ends in failStorage
        // through the exception below.
        String storageType = owner.getConfig().getString("storage.type", "yaml")
                .trim().toLowerCase(Locale.ROOT);

        // Load the persistent reward state so grace periods survive restarts.
        // A corrupt file stops startup along with the account store instead of silently losing bonus progress.
        try {
            // Loaded before the balance store, and its failure also goes to failStorage, so a
            // broken reward file stops the start.
            onlineRewardStore = new OnlineRewardStore(OnlineRewardStore.open(owner, core));
            onlineRewards.putAll(onlineRewardStore.load());
            if (storageType.equals("yaml")) {
                BalanceStore localStore = new LocalBalanceStore(LocalBalanceStore.open(owner, core));
                // The local store loads synchronously and startup continues at once on the main
                // thread.
                startWithStore(localStore, localStore.load());
            } else if (storageType.equals("mysql")) {
                // The shared store finishes later in an async callback, so onEnable returns before
                // startWithStore runs.
                openSharedDatabase();
            } else {
                throw new IllegalArgumentException("Unknown storage.type: " + storageType
                        + " (allowed: yaml, mysql)");
            }
        } catch (Exception exception) {
            failStorage(exception);
        }
    }

    /// The native account panel; where it cannot start, the dialog menu
    /// registers itself instead.
    private void registerAccountMenu() {
        // When the native panel starts, openAccount prefers it; on a RuntimeException accountPanel
        // stays null and the dialog menu registers itself instead.
        try {
            final AccountPanel panel = new AccountPanel(
                    owner, core.gui().panels(), accountBackend(), lang);
            panel.register(accountMenu);
            accountPanel = panel;
        } catch (RuntimeException panelFailure) {
            DebugMessages.high("[XPVaultEconomy/Client] Native account panel "
                    + "not available, using the dialog", panelFailure);
            accountMenu.register();
        }
    }

    /**
     * The optional client HUD; without it, chat and action bar stay the
     * notification channels.
     */
    private void startClient() {
        // client is assigned only after start and settings registration both succeed, so a
        // half-started HUD is never used; timers must already exist because start receives them.
        try {
            final EconomyClient started = new EconomyClient(this, core, lang);
            started.start(timers);
            core.settings().register(owner, started.settingsSection());
            client = started;
        } catch (RuntimeException hudFailure) {
            client = null;
            DebugMessages.high("[XPVaultEconomy/Client] Client HUD not available; "
                    + "chat and action bar stay", hudFailure);
        }
    }

    /** The native account panel; null where it could not start. */
    private AccountPanel accountPanel;

    /**
     * The native panel wins when present; otherwise the dialog menu opens.
     */
    void openAccount(final Player player) {
        if (off(player, Feature.ACCOUNT_MENU)) return;
        if (accountPanel != null) accountPanel.open(player);
        else accountMenu.open(player);
    }

    /**
     * Opens the dialog transfer flow for a named recipient - the chat-button
     * and command entry point.
     */
    void openTransferTo(final Player player, final String target) {
        if (off(player, Feature.PAYMENTS)) return;
        accountMenu.openTransferTo(player, target);
    }

    /** The named-recipient request flow, for chat buttons and commands. */
    void openRequestTo(final Player player, final String target) {
        if (off(player, Feature.REQUESTS)) return;
        paymentCommands.openRequest(player, target);
    }

    /**
     * Thin pass-through so the panel adapter can reach PaymentCommands without holding it.
     */
    PaymentCommands.Outcome createRequest(final Player payee, final UUID target,
            final String targetName, final String amount, final String purpose) {
        return paymentCommands.request(payee, target, targetName, amount, purpose);
    }

    /**
     * Optional player picker of the core. A core without it throws a
     * LinkageError; both cases fall back to the plain dialog.
     */
    boolean playerPickerAvailable() {
        // A capability query on the core; pickRequestTarget still catches LinkageError because the
        // query alone may not prove the classes link.
        return CoreApi.has("player-picker");
    }

    void pickRequestTarget(final Player player, final String name,
            final String amount, final String purpose,
            final AccountMenu.RequestReturn back) {
        // On any fallback the caller's back path opens with a null first argument and the typed
        // name, amount and purpose unchanged.
        if (playerPickerAvailable()) {
            try {
                EconomyPicks.requestTarget(core, this, lang,
                        player, name, amount, purpose, back);
                return;
            } catch (final LinkageError olderCore) {
                owner.getLogger().fine("Player picker not available: " + olderCore);
            }
        }
        back.open(player, null, name, amount, purpose);
    }

    // Panel builds go through here so an older Core without the picker
    // cannot break panel rendering.
    private Result pickRequestTarget(final PanelAction action) {
        // Null tells the panel to build without the picker.
        if (!playerPickerAvailable()) return null;
        try {
            return EconomyPicks.requestTarget(core, this, lang, action);
        } catch (final LinkageError olderCore) {
            owner.getLogger().fine("Player picker not available: " + olderCore);
            return null;
        }
    }

    /**
     * Returns null while the savings-goal feature is off, and every caller treats null as "no
     * goal".
     */
    PersonalEconomyPrefs.Goal goal(Player player) {
        return on(Feature.SAVINGS_GOAL)
                ? PersonalEconomyPrefs.goal(core.settings().prefs(), owner, player) : null;
    }

    /** Shows an account's booking history to an administrator, as {@code /economy admin history} does. */
    void showAdminHistory(final Player viewer, final String target) {
        // The check lives here because adminHistory itself does not test the admin permission.
        if (!viewer.hasPermission("xpeconomy.admin")) {
            lang.send(viewer, "common.no-permission");
            return;
        }
        adminHistory(viewer, new String[] {"history", target});
    }

    /**
     * Adapter that forwards each panel call to the live economy, so switch and setting changes
     * apply without rebuilding the panel.
     */
    private AccountPanel.Account accountBackend() {
        final XPVaultEconomy economy = this;
        return new AccountPanel.Account() {
            @Override public long balance(Player player) { return economy.balance(player); }
            @Override public long maxBalance() { return economy.maxBalance(); }
            @Override public String formatPoints(String language, long points) {
                return economy.formatPoints(language, points); }
            @Override public RewardView rewardView(UUID player, boolean online) {
                return economy.rewardView(player, online); }
            @Override public int topPageSize() { return economy.topPageSize(); }
            @Override public void requestLeaderboard(Consumer<BalanceRanking> callback) {
                economy.requestLeaderboard(callback); }
            @Override public boolean webAvailable() {
                return economy.webAvailable(); }
            @Override public void openWeb(Player player, String subPath) {
                economy.openWeb(player, subPath); }
            @Override public void openServerSettings(Player player) {
                // Opens the server settings section that registerServerSettings registers under
                // the id "server".
                core.settings().openSection(player, "xpvaulteconomy:server"); }
            @Override public OfflinePlayer resolveKnownPlayer(String name) {
                return economy.resolveKnownPlayer(name); }
            @Override public Component checkTransfer(Player payer, OfflinePlayer target, Long amount) {
                return economy.checkTransfer(payer, target, amount); }
            @Override public Component transfer(Player payer, OfflinePlayer target, long amount) {
                return economy.transfer(payer, target, amount); }
            @Override public String errorText(String language, String key) {
                return economy.errorText(language, key); }
            @Override public String displayName(OfflinePlayer player) {
                return economy.displayName(player); }
            @Override public PersonalEconomyPrefs.Goal goal(Player player) { return economy.goal(player); }
            @Override public List<PersonalEconomyPrefs.Payee> favorites(Player player) {
                return economy.favorites(player); }
            @Override public boolean paymentsEnabled() { return on(Feature.PAYMENTS); }
            @Override public boolean leaderboardEnabled() { return on(Feature.LEADERBOARD); }
            @Override public boolean accountMenuEnabled() { return on(Feature.ACCOUNT_MENU); }
            @Override public OfflinePlayer player(UUID uuid) { return economy.player(uuid); }

            @Override public String hudSettingsKey() {
                // Null means there is no HUD section to link to.
                return client == null ? null : client.settingsKey();
            }

            // The request form needs both requests and payments.
            @Override public boolean requestFormEnabled() {
                return on(Feature.REQUESTS) && on(Feature.PAYMENTS); }
            @Override public boolean playerPicker() { return playerPickerAvailable(); }
            @Override public boolean listLayout() {
                return CoreApi.has("panel-list-layout"); }
            @Override public Result pickRequestTarget(PanelAction action) {
                return economy.pickRequestTarget(action); }

            @Override public PaymentCommands.Outcome createRequest(
                    Player payee, UUID target, String targetName, String amount, String purpose) {
                return economy.createRequest(payee, target, targetName, amount, purpose); }

            // The menu entries reuse the feature's own command or dialog path.
            @Override public boolean featureEnabled(AccountPanel.More feature) {
                // The switch has no default branch, so a new AccountPanel.More value does not
                // compile until it is mapped here.
                return switch (feature) {
                    case TRANSFER -> on(Feature.PAYMENTS);
                    case CHEQUES -> on(Feature.CHEQUES);
                    case BANKS -> banksEnabled();
                    case STANDING -> standingOrdersEnabled();
                    case FUNDS -> fundsEnabled();
                    case TERM -> termDepositsEnabled();
                    case STATEMENT -> on(Feature.STATEMENTS);
                    case LEADERBOARD -> on(Feature.LEADERBOARD);
                    case REQUESTS -> on(Feature.REQUESTS);
                    case SETTINGS -> on(Feature.REQUESTS) || on(Feature.LIMITS);
                };
            }

            @Override public void openFeature(Player player, AccountPanel.More feature) {
                switch (feature) {
                    // An empty recipient opens a blank transfer form.
                    case TRANSFER -> accountMenu.openTransferTo(player, "");
                    // Same gate machinery as the typed cheque command:
                    // permission first, off-switch naming the toggle.
                    case CHEQUES -> dispatch(player, "economy", new String[] {"cheque"});
                    case BANKS -> openBanks(player);
                    case STANDING -> openStandingOrders(player);
                    case FUNDS -> openFunds(player);
                    case TERM -> openTermDeposits(player);
                    case STATEMENT -> openStatement(player);
                    case LEADERBOARD -> accountMenu.openLeaderboard(player);
                    case REQUESTS -> dispatch(player, "economy", new String[] {"requests"});
                    case SETTINGS -> openPaymentSettings(player);
                }
            }
        };
    }

    /// Opens the payment settings at their first page.
    void openPaymentSettings(final Player player) {
        // Opens the payment settings view at its first page with an empty string as the second
        // argument.
        paymentCommands.settings(player, "", 1);
    }

    /** Reports a failed storage start and disables the plugin. */
    private void failStorage(final Exception exception) {
        // storageFailure adds the SQL state and the full stack trace to the log line.
        DebugMessages.high("[XPVaultEconomy/Storage] Storage could not be started: "
                + storageFailure(exception));
        DebugMessages.high("[XPVaultEconomy/Storage] Disabling the plugin so that no XP "
                + "balances are lost or diverge.");
        // Guarded because the async shared-database path may call this after the plugin was
        // already disabled.
        if (owner.isEnabled()) Bukkit.getPluginManager().disablePlugin(owner);
    }

    private void openSharedDatabase() {
        // The prefix is trimmed before the core derives the shared table name from it.
        String prefix = owner.getConfig().getString("storage.table-prefix", "xpeco").trim();
        String table = core.database().sharedTableName(prefix, "balances");

        DebugMessages.mid("[XPVaultEconomy/Storage] storage.type=mysql: waiting for Vystorm Core's shared database …");
        // The continuation runs on the async executor given below, so loading all rows never
        // blocks the main thread.
        core.database().sharedReady().thenAcceptAsync(maybeDatabase -> {
            try {
                // An empty Optional means the core's shared database is off or could not connect;
                // the exception routes to failStorage.
                if (maybeDatabase.isEmpty())
                    throw new IllegalStateException("Vystorm Core's shared database is not available "
                            + "(database.shared in plugins/vystorm_core/config.yml disabled or connection failed)");
                SharedBalanceStore shared = SharedBalanceStore.open(maybeDatabase.get(), prefix, table);
                Map<UUID, StoredAccount> loaded = shared.load();
                // Startup continues on the main thread, and only while the plugin is still
                // enabled, since it may have been disabled while the database was loading.
                Bukkit.getScheduler().runTask(owner, () -> {
                    if (owner.isEnabled()) startWithStore(shared, loaded);
                });
            } catch (Exception exception) {
                if (owner.isEnabled()) Bukkit.getScheduler().runTask(owner, () -> failStorage(exception));
            }
        }, task -> {
            // The executor hands work to Bukkit's async scheduler only while enabled; after a
            // disable the callback is dropped and never runs.
            if (owner.isEnabled()) Bukkit.getScheduler().runTaskAsynchronously(owner, task);
        });
    }

    /**
     * Finishes startup once balances are loaded. The order matters: accounts before ledger replay,
     * the storage executor before the leaderboard, all four ledgers before replayPendingBookings,
     * the account menu before its panel, timers before the HUD, and ready before placeholders and
     * the join pass.
     */
    private void startWithStore(BalanceStore balanceStore, Map<UUID, StoredAccount> loaded) {
        store = balanceStore;
        // putLoadedAccount clamps each balance and indexes its name without bumping revision, so
        // loading alone queues no save.
        for (StoredAccount account : loaded.values()) putLoadedAccount(account);
        // An administrator may permanently lower the hard limit. Existing XP is retained instead of being
        // deleted during startup; affected wallets simply cannot receive more XP until they spend below the limit.
        long overLimit = accounts.values().stream().filter(account -> account.balance() > maximumBalance).count();
        if (overLimit > 0)
            owner.getLogger().warning(overLimit + " wallets exceed the configured maximum of "
                    + maximumBalance + " XP. Existing XP is retained and these wallets can spend down.");
        // One daemon thread runs every save in submission order, so a later snapshot is never
        // overwritten by an earlier one, and the thread cannot hold the JVM open at shutdown.
        storageExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "XPVaultEconomy-Storage");
            thread.setDaemon(true);
            return thread;
        });
        // Rankings are computed on the storage thread and their callbacks are delivered on the
        // main thread through runTask.
        leaderboard = new LeaderboardCache(storageExecutor, task -> Bukkit.getScheduler().runTask(owner, task),
                System::currentTimeMillis, failure -> DebugMessages.high(
                        "[XPVaultEconomy LeaderboardCache] Leaderboard could not be calculated", failure));
        // Both Vault registrations use Highest priority so that they win over other providers; the
        // v1 provider object is also kept in the economy field.
        economy = new XPEconomyProvider(this);
        // Vault 1: das bisherige, klassische Bukkit-Interface bleibt für
        // bestehende Plugins/Hooks erhalten.
        Bukkit.getServicesManager().register(Economy.class, economy, owner, ServicePriority.Highest);
        // Vault 2: das moderne Interface als eigenständiges Service parallel -
        // alte und neue Hooks sprechen denselben einen Balance-Raum an.
        Bukkit.getServicesManager().register(net.milkbowl.vault2.economy.Economy.class,
                new XPEconomyProviderV2(this), owner, ServicePriority.Highest);
        // Joins, quits and XP events reach the @EventHandler methods of this class from here.
        Bukkit.getPluginManager().registerEvents(this, owner);
        // The AFK timeout is passed as a supplier, so reloads change it without rebuilding the
        // activity tracker.
        rewardActivity = new RewardActivity(System::currentTimeMillis, this::afkGraceMillis);
        Bukkit.getPluginManager().registerEvents(rewardActivity, owner);
        rewardActivity.handleBlockEvents(owner, core.priority().stages());
        rewardActivity.handleActivityEvents(owner, core.priority().stages());
        // onDeath has no @EventHandler annotation; it is reached only through this observe-stage
        // registration with the core.
        core.priority().stages().handle(owner, PlayerDeathEvent.class,
                EventStage.OBSERVE, true, this::onDeath);

        cheques = new Cheques(this, core.compat().platform(),
                new ChequeLedger(owner.getDataFolder().toPath().resolve("data/cheques.json"),
                        core.data().files()));
        Bukkit.getPluginManager().registerEvents(cheques, owner);
        cheques.handleEvents(core.priority().stages());
        // Each ledger opens its JSON file; an unreadable one is logged as severe and its feature
        // stays locked rather than failing the plugin.
        banks = new Banks(this, core, new BankLedger(
                owner.getDataFolder().toPath().resolve("data/banks.json"), core.data().files()));
        if (!banks.ledger().readable())
            owner.getLogger().severe("data/banks.json is unreadable; XP banks are locked until an admin repairs it.");
        standingOrders = new StandingOrders(this, core, new StandingOrderBook(
                owner.getDataFolder().toPath().resolve("data/standing-orders.json"), core.data().files()));
        // Catching up missed standing orders is done only when the order book could be read.
        if (standingOrders.book().readable()) standingOrders.afterDowntime();
        if (!standingOrders.book().readable())
            owner.getLogger().severe("data/standing-orders.json is unreadable; standing orders are paused until an admin repairs it.");
        termDeposits = new TermDeposits(this, core, new TermDepositBook(
                owner.getDataFolder().toPath().resolve("data/term-deposits.json"), core.data().files()),
                termWallet());
        if (!termDeposits.book().readable())
            owner.getLogger().severe("data/term-deposits.json is unreadable; term deposits are locked until an admin repairs it.");
        funds = new Funds(this, core, new FundBook(
                owner.getDataFolder().toPath().resolve("data/funds.json"), core.data().files()),
                fundWallet());
        if (!funds.book().readable())
            owner.getLogger().severe("data/funds.json is unreadable; donation goals are locked until an admin repairs it.");
        // Runs after all four ledgers exist and all accounts are loaded, so unsaved bookings are
        // reapplied before any player sees a balance.
        replayPendingBookings();

        // The menu must exist before registerAccountMenu, which either hands it to the panel or
        // registers it as the fallback.
        accountMenu = new AccountMenu(this, core);
        registerAccountMenu();

        registerServerSettings();
        // The config editor is optional; a failed registration is only logged.
        try {
            // Both the editor and its switch declarations sit in one try, so a failure leaves the
            // plugin working without the editor.
            EconomyConfigEditor.register(core.settings().config(), owner, lang, this::reloadSettings);
            EconomyConfigEditor.declareSwitches(core.settings().config(), owner, lang);
        } catch (RuntimeException failure) {
            DebugMessages.high("[XPVaultEconomy] Config editor registration failed", failure);
        }
        // individuelle Einstellung: Sichtbarkeit der eigenen Kontosaldo-
        // Anzeige (Sperrliste in data/player-privacy.json).
        core.settings().register(owner, SettingsSection.player("privacy",
                lang.ref("privacy.title"), lang.ref("privacy.description"),
                List.of(Setting.toggle("hidden", lang.ref("privacy.hidden"), "",
                        player -> privacy.hidden(player.getUniqueId()),
                        (player, hidden) -> on(Feature.PRIVACY)
                                ? setPrivacy(player, hidden) : lang.plain(player, "feature-off")))));
        // The module's actions map onto the "economy admin" subcommands handled by adminCommand.
        core.admin().register(owner, adminModule(owner.getName(), lang));
        EconomyMenuEntries.register(core.gui().playerMenu(), this, lang);

        // The web page starts only with its switch on; applySwitches starts or stops it later on
        // reload.
        if (on(Feature.WEB)) startWeb();

        // The three task groups must exist before scheduleSync, scheduleOnlineRewards and
        // startClient use them.
        timers = core.tasks().of(owner, "timers");
        rewardTimer = core.tasks().of(owner, "online-rewards");
        syncTimers = core.tasks().of(owner, "wallet-sync");
        scheduleSync();
        // Every 20 ticks, first after 20, the queued web snapshots are pushed.
        timers.timer(20L, 20L, this::pushWebChanges);
        // First after 200 ticks, then every 600, due ledger work runs; queueFlush follows so the
        // balance moves it caused are saved.
        timers.timer(200L, 600L, () -> {
            standingOrders.runDue();
            termDeposits.runDue();
            funds.runDue();
            queueFlush();
        });
        if (onlineRewardsEnabled) scheduleOnlineRewards();
        startClient();
        // Set before placeholders and the join pass, because handleJoin and commands expect a
        // fully started economy.
        ready = true;
        try {
            registerPlaceholders(core.placeholders());
        } catch (RuntimeException unavailable) {
            // Placeholders are optional; the economy works without them.
            owner.getLogger().log(Level.WARNING, "Placeholders not registered", unavailable);
        }
        // Rankings nach ready schalten - die Werte kommen aus dem
        // Leaderboard-Cache (asynchron).
        rankingsReady = true;
        // Offered only now, after ready, since the ranking values come from the async leaderboard
        // cache.
        applyRankings();
        // Players already online when startup finishes (a plugin reload, or a shared store that
        // loaded late) get the same import as a real join.
        for (Player player : Bukkit.getOnlinePlayers()) handleJoin(player);
        DebugMessages.mid("[XPVaultEconomy 135] Vault economy registered: 1 unit = 1 real XP point; storage: "
                + store.description() + "; accounts loaded: " + accounts.size());
        if (onlineRewardsEnabled)
            DebugMessages.mid("[XPVaultEconomy 138] Online bonus active: "
                    + onlineRewardBaseXp + " XP per " + (onlineRewardIntervalMillis / 1000) + " seconds, factor "
                    + onlineRewardGrowthMultiplier + ", rejoin grace "
                    + (onlineRewardGraceMillis / 60_000) + " minutes; streaks loaded: " + onlineRewards.size());
    }

    /**
     * Timers close first so no sync, reward or flush runs alongside the final save; dialogs and
     * menus are removed because their callbacks would reach state that is going away.
     */
    @Override public void onDisable() {
        if (syncTimers != null) syncTimers.close();
        if (timers != null) timers.close();
        if (rewardTimer != null) rewardTimer.close();
        if (web != null) { web.unregister(); web = null; }
        if (core != null) {
            core.gui().unregisterMenus(owner);
            // Open confirm dialogs would otherwise outlive the plugin and its state objects.
            core.dialogs().removeAll(owner);
        }
        Bukkit.getServicesManager().unregisterAll(owner);
        // With no store, storage never started and there is nothing to save.
        if (store == null) return;

        // Pay out due online rewards and take the players' current XP before
        // the final snapshot is saved.
        if (Bukkit.isPrimaryThread()) {
            if (onlineRewardsEnabled) processOnlineRewards();
            syncOnlinePlayers();
        }
        // The revision is read before the snapshot is taken, so acknowledgeBookings clears journal
        // entries only up to a state the snapshot surely contains.
        long finalRevision = revision.get();
        Collection<StoredAccount> finalAccounts = snapshot();
        Collection<OnlineRewardState> finalRewards = onlineRewardSnapshot();
        // Accounts, rewards and history save in separate try blocks so one failure does not skip
        // the rest, and the store is closed in finally whatever happened.
        Runnable finalSave = () -> {
            try {
                try {
                    store.save(finalAccounts);
                    acknowledgeBookings(finalRevision);
                } catch (Exception exception) {
                    DebugMessages.high("[XPVaultEconomy/Storage] Final account save failed: "
                            + storageFailure(exception));
                }
                try {
                    if (onlineRewardStore != null) onlineRewardStore.save(finalRewards);
                } catch (Exception exception) {
                    DebugMessages.high("[XPVaultEconomy/Storage] Final online-reward save failed: "
                            + storageFailure(exception));
                }
                try {
                    if (transactionHistory != null) transactionHistory.flush();
                } catch (Exception exception) {
                    DebugMessages.high("[XPVaultEconomy/Storage] Final transaction-history save failed: "
                            + storageFailure(exception));
                }
            } finally {
                try {
                    store.close();
                } catch (Exception exception) {
                    DebugMessages.high("[XPVaultEconomy/Storage] Store close failed: "
                            + storageFailure(exception));
                }
            }
        };
        // Without a storage thread the final save runs inline on the calling thread.
        if (storageExecutor == null) {
            finalSave.run();
            return;
        }
        // Queued behind any pending flush on the same single thread, so this snapshot is written
        // last; shutdown then refuses further tasks.
        storageExecutor.execute(finalSave);
        storageExecutor.shutdown();
        try {
            // Disable waits at most 15 seconds; a slower save is logged and the disable continues
            // anyway.
            if (!storageExecutor.awaitTermination(15, TimeUnit.SECONDS))
                DebugMessages.high("[XPVaultEconomy/Storage] Final save took longer than 15 seconds.");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Created in onEnable before storage starts; the null checks around it cover a disable that
     * happens before that point.
     */
    private TransactionHistory transactionHistory;

    /**
     * One settings snapshot distributed behind all read accessors: startup,
     * reload and toggles can therefore never leave currency and reward reads
     * mixed across different configuration states.
     */
    private void applySettings(EconomySettings next) {
        settings = next;
        // Switches are re-read from the live config each time, so reloads and config-editor
        // changes toggle features.
        switches = Feature.Switches.read(owner.getConfig());
        // The AFK pause switch decides before the configured seconds.
        afkTimeoutMillis = afkTimeoutMillis(
                owner.getConfig().getLong("online-rewards.afk.pause-after-seconds", 0L), switches);
        // Depends on maximumBalance already being set, which is why onEnable computes it first.
        startingBalance = clamp(next.startingBalance());
        currencySingular = next.currencySingular();
        currencyPlural = next.currencyPlural();
        onlineRewardsEnabled = next.onlineRewardsEnabled();
        onlineRewardBaseXp = next.onlineRewardBaseXp();
        onlineRewardGrowthMultiplier = next.onlineRewardGrowthMultiplier();
        onlineRewardIntervalMillis = next.onlineRewardIntervalMillis();
        onlineRewardGraceMillis = next.onlineRewardGraceMillis();
        onlineRewardCheckIntervalTicks = next.onlineRewardCheckIntervalTicks();
        onlineRewardNotificationsEnabled = next.notificationsEnabled();
        onlineRewardNotificationsActionBar = next.notificationsActionBar();
        onlineRewardMessage = next.notificationMessage();
        showOnlineRewardStatusInBalance = next.showStatusInBalance();
        topPageSize = next.topPageSize();
        topCacheMillis = next.topCacheMillis();
        // The history capacity follows the config on reload as well.
        if (transactionHistory != null) transactionHistory.capacity(
                TransactionHistory.capacityFrom(owner.getConfig()));
        // Page size or cache time may have changed, so the next ranking request rebuilds.
        if (leaderboard != null) leaderboard.invalidate();
    }

    /// Idle time after which online rewards pause; 0 when the pause is off.
    private long afkTimeoutMillis;

    /** Zero when the AFK pause is switched off; otherwise the configured seconds, capped at one day. */
    static long afkTimeoutMillis(final long configuredSeconds, final Feature.Switches switches) {
        if (!switches.on(Feature.AFK_PAUSE)) return 0L;
        return Math.max(0L, Math.min(86_400L, configuredSeconds)) * 1000L;
    }

    /** Registers the economy's placeholder sources with the core. */
    void registerPlaceholders(final PlaceholderInterface placeholders) {
        // The placeholder source reads live economy state on every call rather than a copy.
        XpVaultPlaceholders.register(placeholders, owner, new XpVaultPlaceholders.Source() {
            @Override public boolean on(Feature feature) { return XPVaultEconomy.this.on(feature); }
            @Override public long balance(OfflinePlayer player) { return XPVaultEconomy.this.balance(player); }
            @Override public String formatted(OfflinePlayer player, long points) {
                // The player's language when online, otherwise the API language.
                final Player online = player.getPlayer();
                return XPVaultEconomy.this.formatPoints(
                        online != null ? XPVaultEconomy.this.lang.language(online)
                                : XPVaultEconomy.this.apiLanguage(), points);
            }
            // Serves the cached ranking; see placeholderRanking().
            @Override public BalanceRanking ranking() { return placeholderRanking(); }
            @Override public List<Long> banks(UUID player) {
                // Balances of every bank the player belongs to; an empty list before banks exist.
                return banks == null ? List.of() : banks.ledger().of(player).stream()
                        .map(BankLedger.Bank::balance).toList(); }
            @Override public int goalPercent(Player player) {
                final PersonalEconomyPrefs.Goal goal = goal(player);
                // Worked values: balance 250 and target 1_000 give 25; balance 5_000 is capped at
                // the target and gives 100; no goal or a target of 0 or less gives −1.
                return goal == null || goal.target() <= 0 ? -1 : (int) Math.min(100L,
                        Math.min(balance(player), goal.target()) * 100 / goal.target()); }
            @Override public RewardView reward(UUID player, boolean online) {
                return rewardView(player, online); }
            @Override public int accounts() { return accountCount(); }
        }, key -> lang == null ? key : lang.ref(key));
    }

    /**
     * Offers the balance rankings to the core when it supports them; a
     * refusal is logged once and the plugin keeps working.
     */
    private void applyRankings() {
        // Reload calls this too, and before onEnable has the core there is nothing to offer to.
        if (core == null) return;
        Throwable refused = rankings(CoreApi.has("placeholder-rankings"),
                owner, core::placeholders, on(Feature.RANKINGS),
                this::placeholderRanking,
                key -> lang == null ? key : lang.ref(key));
        if (refused != null && !rankingsRefused) {
            rankingsRefused = true;
            owner.getLogger().warning("Rankings not offered: " + refused);
        }
    }

    /**
     * Attaches the rankings when the core offers them. Without the capability
     * nothing is attempted; a refusal is returned, never thrown.
     */
    static Throwable rankings(boolean coreHasRankings, Plugin plugin,
                              Supplier<PlaceholderInterface> registry, boolean on,
                              Supplier<BalanceRanking> ranking,
                              UnaryOperator<String> ref) {
        if (!coreHasRankings) return null;
        try {
            XpVaultRankings.apply(plugin, registry.get(), on, ranking, ref);
            return null;
        } catch (final RuntimeException | LinkageError refused) {
            return refused;
        }
    }

    /**
     * First the committed cache snapshot; when it is missing or older than the
     * refresh window, one rebuild is requested on the main thread.
     */
    private BalanceRanking placeholderRanking() {
        // Placeholders never wait: the current cached ranking, possibly stale or null, is returned
        // while a rebuild is requested.
        if (leaderboard == null) return null;
        BalanceRanking cached = leaderboard.cached();
        // The refresh window is at least 30 seconds; with top.cache-seconds at 0 a snapshot older
        // than 30 s triggers one rebuild request.
        final long maxAge = Math.max(30_000L, topCacheMillis);
        // Rebuilds are requested only from the main thread, because the snapshot supplier reads
        // online players.
        if (Bukkit.isPrimaryThread()
                && (cached == null
                || System.currentTimeMillis() - cached.createdAtMillis() > maxAge)) {
            requestLeaderboard(ignored -> { });
        }
        return cached;
    }

    private void applySwitches() {
        // commandSwitches is null before registerCommands, so nothing is refreshed during early
        // startup.
        if (commandSwitches != null && !commandSwitches.equals(switches)) {
            commandSwitches = switches;
            try { core.command().refresh(); } catch (RuntimeException refreshFailure) {
                owner.getLogger().log(Level.WARNING, "Command lists could not be sent again", refreshFailure);
            }
        }
        // Starting the web page needs the objects created in startWithStore, so web toggling waits
        // for ready.
        if (!ready) return;
        // The web page follows its switch.
        if (on(Feature.WEB) && web == null) startWeb();
        else if (!on(Feature.WEB) && web != null) {
            web.unregister();
            web = null;
            // Pending pushes are dropped along with the page they were meant for.
            webDirty.clear();
        }
    }

    /**
     * Worked bounds: a sync interval below 1 tick becomes 1, a save interval below 20 becomes 20;
     * defaults are 20 and 100 ticks.
     */
    private void scheduleSync() {
        long sync = Math.max(1L, owner.getConfig().getLong("sync.online-interval-ticks", 20L));
        long save = Math.max(20L, owner.getConfig().getLong("sync.save-interval-ticks", 100L));
        // The group is emptied first so that a reload replaces the two timers instead of adding
        // more.
        syncTimers.cancel();
        syncTimers.timer(sync, sync, this::syncOnlinePlayers);
        syncTimers.timer(save, save, this::queueFlush);
    }

    private void scheduleOnlineRewards() {
        // Cancelled and refilled for the same reason as the sync timers.
        rewardTimer.cancel();
        rewardTimer.timer(onlineRewardCheckIntervalTicks, onlineRewardCheckIntervalTicks, this::processOnlineRewards);
    }

    /**
     * Returns null on success, otherwise the config problem text; an invalid config aborts before
     * any setting changes.
     */
    String reloadSettings() {
        String problem = YamlCheck.readConfig(owner, true);
        if (problem != null) return problem;

        // Language and area flags are reloaded before the settings are read.
        if (lang != null) {
            lang.reload();
            applyLanguageSetting();
            registerAreaFlags();
        }
        // maximumBalance is passed unchanged, because the balance limit only changes on restart.
        EconomySettings next = EconomySettings.read(owner.getConfig(), maximumBalance);

        EconomySettings previous = settings;
        boolean wasEnabled = onlineRewardsEnabled;

        // Der noch aktive, alte "Vertrag" soll abgeschlossene Intervalle unter den
        // bisherigen Regeln sauber mitnehmen. Anschließend beginnt exakt das laufende
        // Intervall unter den neuen Regeln. Ein reiner Check-Intervallwechsel bleibt
        // bewusst stetig ohne Vorab-Zahlung derselben Restzeit.
        if (wasEnabled && next.rewardRulesDiffer(previous)) processOnlineRewards();
        // Both switches are read before applySettings so their change can be detected after it.
        boolean tutorialWasEnabled = on(Feature.TUTORIAL);
        boolean standingWasEnabled = on(Feature.STANDING_ORDERS);
        applySettings(next);
        // The tutorial follows the switch without a restart.
        if (core != null && tutorialWasEnabled != on(Feature.TUTORIAL)) {
            if (on(Feature.TUTORIAL)) core.registerTutorial(owner);
            else core.gui().unregisterMenu(owner, "tutorial");
        }
        // Re-enabling catches up the missed window like a restart would.
        if (!standingWasEnabled && on(Feature.STANDING_ORDERS) && standingOrders != null) {
            standingOrders.afterDowntime();
        }
        // Ledger recovery and the limit report need loaded accounts, so both wait for ready.
        if (ready) {
            recoverLedgers();
            // A changed balance limit takes effect on restart; report how many wallets are above it.
            long configuredCap = Math.clamp(owner.getConfig()
                    .getLong("economy.maximum-balance", maximumBalance), 1L, Integer.MAX_VALUE);
            if (configuredCap != maximumBalance) {
                long affected = accounts.values().stream()
                        .filter(account -> account.balance() > configuredCap).count();
                owner.getLogger().info("Balance limit change on restart: " + affected
                        + " wallets above " + configuredCap + " XP will retain their balances.");
            }
        }
        // The sync timers are rebuilt because their intervals may have changed.
        if (syncTimers != null) scheduleSync();
        if (termDeposits != null) termDeposits.reloadTerms();
        if (onlineRewardsEnabled) {
            // Rewards were just switched on, so every online player starts a state now; otherwise
            // the first check would find none and only then start.
            if (!wasEnabled) {
                long now = System.currentTimeMillis();
                for (Player player : Bukkit.getOnlinePlayers()) handleOnlineRewardJoin(player, now);
            }
            // Reconfigure only after the old contract above has been credited.
            if (!wasEnabled || previous == null
                    || previous.onlineRewardCheckIntervalTicks() != next.onlineRewardCheckIntervalTicks()) {
                scheduleOnlineRewards();
            }
        } else if (rewardTimer != null) {
            rewardTimer.cancel();
        }
        // Runs after applySettings so command lists and the web page follow the new switches.
        applySwitches();
        if (rankingsReady) applyRankings();
        // Open web pages pick up the new settings.
        if (web != null) {
            // Open pages get the new settings and every online player's snapshot is queued for a
            // push.
            web.configChanged();
            for (Player player : Bukkit.getOnlinePlayers()) markWeb(player.getUniqueId());
        }
        DebugMessages.mid("[XPVaultEconomy] Settings reloaded; online bonus "
                + (onlineRewardsEnabled ? "on" : "off"));
        return null;
    }

    /**
     * The dashboard's actions reuse the permissions and subcommands of the typed commands; "Steve"
     * and the numbers are only the examples shown in each hint.
     */
    static AdminModule adminModule(final String pluginName, final Lang lang) {
        final String admin = "xpeconomy.admin";
        return new AdminModule("economy", lang.ref("admin.dashboard.title"), pluginName, "economy", admin,
                "economy account", List.of(
                        adminAction(lang, "info", "admin.dashboard.info", admin, "admin info", "", "", false),
                        adminAction(lang, "balance", "admin.dashboard.balance",
                                "xpeconomy.balance.others", "balance", "<player>", "Steve", false),
                        adminAction(lang, "top", "admin.dashboard.top", "xpeconomy.top", "top", "[page]", "1", false),
                        adminAction(lang, "give", "admin.dashboard.give", admin, "admin give",
                                "<player> <XP>", "Steve 100", false),
                        adminAction(lang, "take", "admin.dashboard.take", admin, "admin take",
                                "<player> <XP>", "Steve 100", false),
                        adminAction(lang, "set", "admin.dashboard.set", admin, "admin set",
                                "<player> <XP>", "Steve 500", false),
                        adminAction(lang, "reload", "admin.dashboard.reload", admin, "admin reload",
                                "", "", true)
                ));
    }

    private static AdminAction adminAction(
            final Lang lang, final String id, final String labelKey, final String permission,
            final String fixed, final String hint, final String example, final boolean mutating) {
        return new AdminAction(id, lang.ref(labelKey), permission, fixed, hint, example, mutating);
    }

    /**
     * Each entry writes into the live config and saves it; leaving the section reloads, so edits
     * take effect without a command.
     */
    private void registerServerSettings() {
        core.settings().register(owner, ConfigSettings.of(owner::getConfig, () -> YamlCheck.saveConfig(owner))
                .integer("economy.starting-balance", lang.ref("settings.starting-balance"),
                        lang.ref("settings.starting-balance-description"), 0, 10_000, 10)
                .add(currencyName("economy.currency-singular", "settings.currency-singular"))
                .add(currencyName("economy.currency-plural", "settings.currency-plural"))
                .toggle("online-rewards.enabled", lang.ref("settings.rewards-enabled"),
                        lang.ref("settings.rewards-enabled-description"))
                .decimal("online-rewards.base-xp", lang.ref("settings.base-xp"),
                        lang.ref("settings.base-xp-description"), 0.0D, 100.0D, 0.5D)
                // 1.000-1.200 in steps of 0.005.
                .decimal("online-rewards.growth-multiplier", lang.ref("settings.growth"),
                        lang.ref("settings.growth-description"), 1.000D, 1.200D, 0.005D)
                .integer("online-rewards.interval-seconds", lang.ref("settings.interval"),
                        lang.ref("settings.interval-description"), 10, 3_600, 10)
                .integer("online-rewards.afk.pause-after-seconds", lang.ref("settings.afk"),
                        lang.ref("settings.afk-description"), 0, 86_400, 1)
                .integer("online-rewards.reconnect-grace-minutes", lang.ref("settings.grace"),
                        lang.ref("settings.grace-description"), 0, 1_440, 5)
                .integer("online-rewards.check-interval-ticks", lang.ref("settings.check-interval"),
                        lang.ref("settings.check-interval-description"), 1, 1_200, 1)
                .toggle("online-rewards.show-status-in-expbal",
                        lang.ref("settings.show-status"),
                        lang.ref("settings.show-status-description"))
                .toggle("online-rewards.notifications.enabled", lang.ref("settings.notifications"),
                        lang.ref("settings.notifications-description"))
                .toggle("online-rewards.notifications.action-bar", lang.ref("settings.action-bar"),
                        lang.ref("settings.action-bar-description"))
                .text("online-rewards.notifications.message", lang.ref("settings.message"),
                        lang.ref("settings.message-description"), 200)
                .integer("top.page-size", lang.ref("settings.top-page-size"),
                        lang.ref("settings.top-page-size-description"), 1, 50, 1)
                .integer("top.cache-seconds", lang.ref("settings.top-cache"),
                        lang.ref("settings.top-cache-description"), 0, 3_600, 5)
                .section("server", lang.ref("settings.section"), lang.ref("settings.section-description"),
                        "xpeconomy.admin", player -> {
                            // After a successful reload with rewards on, the editor sees the new
                            // payout preview.
                            String problem = reloadSettings();
                            if (problem == null && onlineRewardsEnabled) previewRewards(player);
                            if (problem != null) lang.send(player, "config-error", "problem", problem);
                        }));
    }

    /**
     * Payout previews for one and eight hours from a fresh streak. Example: base 1.0, growth 1.0
     * and a 60 s interval give 60 intervals per hour, so 60 XP, and 480 for eight hours.
     */
    private void previewRewards(Player viewer) {
        // Integer division drops a partial interval: with a 7 minute interval an hour counts 8
        // intervals.
        long hour = calculateReward(onlineRewardBaseXp, onlineRewardGrowthMultiplier,
                0, 3_600_000L / onlineRewardIntervalMillis, 0.0D).payout();
        long eightHours = calculateReward(onlineRewardBaseXp, onlineRewardGrowthMultiplier,
                0, 28_800_000L / onlineRewardIntervalMillis, 0.0D).payout();
        lang.send(viewer, "reward.preview",
                "hour", formatPoints(viewer, Math.min(maximumBalance, hour)),
                "eight", formatPoints(viewer, Math.min(maximumBalance, eightHours)));

        if (onlineRewardMessage == null || onlineRewardMessage.isBlank()) return;
        // Preview of the configured message with sample values.
        final String language = lang.language(viewer);
        // The sample uses fixed values (2 XP, streak 1, balance 2) so the admin sees the layout of
        // the configured message.
        String sample = onlineRewardMessage
                .replace("{xp}", "2")
                .replace("{streak}", "1")
                .replace("{next_xp}", formatReward(language,
                        onlineRewardBaseXp * onlineRewardGrowthMultiplier))
                .replace("{multiplier}", formatReward(language, onlineRewardGrowthMultiplier))
                .replace("{balance}", "2");
        core.compat().platform().sendMessage(viewer, Component.text(sample));
        // The HUD toast gets the same sample, matching a real payout with that message.
        if (client != null) client.rewardToast(viewer, 2, 1, "", sample);
    }

    /**
     * Registers the player web page; a missing web API only misses the
     * optional page.
     */
    private void startWeb() {
        // web is assigned only after register succeeds, so a failed page leaves it null and the
        // rest of the plugin unaffected.
        try {
            EconomyWeb page = new EconomyWeb(this, core);
            page.register();
            web = page;
        } catch (RuntimeException registrationFailure) {
            web = null;
            DebugMessages.high("[XPVaultEconomy web] Web page could not be registered; the plugin works without it",
                    registrationFailure);
        }
    }

    /** True when the web page is registered and available. */
    boolean webAvailable() {
        // Both a registered page and a page reporting itself available are needed.
        return web != null && web.available();
    }

    /**
     * Opens a page URL for the player; without a page the chat explains it
     * instead of pointing at nothing.
     */
    void openWeb(final Player player, final String subPath) {
        if (off(player, Feature.WEB)) return;
        if (web == null) {
            lang.send(player, "web.unavailable");
            return;
        }
        web.open(player, subPath);
    }

    /** The chat button opening the (sub-)page; empty without a page. */
    Component webButton(final Player viewer, final String subPath) {
        // An empty component lets callers append the button unconditionally.
        if (!webAvailable()) return Component.empty();
        return Component.space().append(core.message().chat().button(
                lang.plain(viewer, "button.web"), lang.plain(viewer, "button.web-hover"),
                player -> openWeb(player, subPath)));
    }

    /** Queues one player's snapshot for the next live-push cycle. */
    private void markWeb(final UUID uuid) {
        // Without a page nothing is queued, so the set cannot grow while the web feature is off.
        if (web != null && uuid != null) webDirty.add(uuid);
    }

    /// Pushes the queued player snapshots to the web page.
    private void pushWebChanges() {
        // Each id is removed before its push, so a mark that arrives during the push is kept for
        // the next cycle.
        if (web == null || webDirty.isEmpty()) return;
        for (UUID uuid : List.copyOf(webDirty)) {
            webDirty.remove(uuid);
            web.push(uuid);
        }
    }

    /** Text setting for a configured currency name. */
    private Setting currencyName(final String path, final String key) {
        // The settings id keeps only lower-case letters, digits, dots, underscores and hyphens;
        // "economy.currency-singular" stays as it is, while an upper-case letter would become "_".
        return Setting.text(path.replaceAll("[^a-z0-9_.-]", "_"), lang.ref(key),
                lang.ref(key + "-description"), 32,
                player -> owner.getConfig().getString(path, ""),
                (player, value) -> {
                    // Stores the trimmed text, or an empty string for null; returning null reports
                    // success to the settings UI.
                    owner.getConfig().set(path, value == null ? "" : value.trim());
                    return null;
                });
    }

    private void applyLanguageSetting() {
        languageSetting = owner.getConfig().getString("language", "auto");
        lang.setLanguage(languageSetting);
    }

    Lang lang() { return lang; }

    private void registerAreaFlags() {
        // EconomyFlags.register receives whether the core has area flags, and its result replaces
        // the NONE default.
        flags = EconomyFlags.register(CoreApi.has("area-flags"), core, owner, lang);
    }

    EconomyFlags flags() { return flags; }

    private void registerCommands() {
        // Remembers the switches the commands were registered with.
        commandSwitches = switches == null ? Feature.Switches.without() : switches;
        // on is passed along so the specs can depend on the current feature switches.
        for (CommandSpec spec : EconomyCommands.specs(EconomyCommands.target(this), this::on)) {
            core.command().register(owner, lang, spec);
        }
    }

    /**
     * Loaded values are clamped to 0..Integer.MAX_VALUE and the name trimmed; the map is written
     * directly, so loading does not bump revision.
     */
    private void putLoadedAccount(StoredAccount loaded) {
        StoredAccount account = new StoredAccount(loaded.uuid(), safeName(loaded.name()),
                Math.clamp(loaded.balance(), 0L, Integer.MAX_VALUE), loaded.initialized());
        accounts.put(account.uuid(), account);
        indexName(account.name(), account.uuid());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) { handleJoin(event.getPlayer()); }

    /**
     * Decides how the stored wallet and the player's XP meet on join, then restores reward,
     * favorite, goal, request and away-income state for the session.
     */
    void handleJoin(Player player) {
        StoredAccount stored = accounts.get(player.getUniqueId());
        // The marker key is read here and removed after use; whatever sets it is outside this
        // class.
        NamespacedKey liteKey = new NamespacedKey(owner, "lite_start_xp");
        PersistentDataContainer playerData = player.getPersistentDataContainer();
        Long liteStart = playerData.get(liteKey, PersistentDataType.LONG);
        if (stored == null) {
            // First join: the wallet starts from the player's current XP.
            long imported = firstWallet(player, 0L);
            updateAccount(player.getUniqueId(), player.getName(), imported, true, false);
            // XP is written back only when the grant or the limit changed the imported value.
            if (imported != core.player().experience(player)) applyExperience(player, imported);
        } else if (!stored.initialized()) {
            // A stored but not yet initialized wallet adds the player's game XP once.
            long imported = firstWallet(player, stored.balance());
            updateAccount(player.getUniqueId(), player.getName(), imported, true, false);
            applyExperience(player, imported);
        } else {
            // Credit the XP gained in lite mode since its start marker was set.
            long balance = stored.balance();
            if (liteStart != null) {
                // Worked example: stored 500, marker 100, lite points now 180 gives 580, limited
                // by max(500, maximumBalance).
                balance = limitBalance(balance + LiteMode.points(player) - liteStart,
                        balance, maximumBalance);
            }
            updateAccount(player.getUniqueId(), player.getName(), balance, true, false);
            applyExperience(player, balance);
        }
        // Removed after crediting so the same lite gain cannot be credited twice.
        if (liteStart != null) playerData.remove(liteKey);
        if (onlineRewardsEnabled) handleOnlineRewardJoin(player, System.currentTimeMillis());
        // Saved favorites carry the counterpart's name: whoever rejoins under a
        // new name refreshes the stored copy.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Every online player's saved favorites are refreshed in case they hold this player
            // under an old name.
            PersonalEconomyPrefs.refreshFavoriteName(core.settings().prefs(), owner,
                    viewer, player.getUniqueId(), player.getName());
        }
        checkSavingGoal(player);
        markWeb(player.getUniqueId());
        if (paymentDesk != null && on(Feature.REQUESTS)
                && player.hasPermission("xpeconomy.pay")) {
            final long now = System.currentTimeMillis();
            // Open, unexpired requests in which the joining player is the one asked to pay.
            final List<PaymentDesk.Request> incoming = paymentDesk.requests(player.getUniqueId()).stream()
                    .filter(request -> request.payer().equals(player.getUniqueId())
                            && request.status() == PaymentDesk.Status.OPEN && request.expires() > now)
                    .toList();
            // Only the earliest expiry is reported, together with the total count.
            incoming.stream().mapToLong(PaymentDesk.Request::expires).min()
                    .ifPresent(first -> lang.send(player, "requests.join",
                            "count", incoming.size(),
                            "time", StandingOrders.remaining(first - now)));
        }
        if (standingOrders != null) standingOrders.join(player);
        // Runs last; the summary itself is delayed so it appears after the join messages.
        showAwayIncome(player);
    }

    /** XP of the starting wallet: seed plus game XP plus first-join grant, hard-limited. */
    private long firstWallet(final Player player, final long seed) {
        long grant = player.hasPlayedBefore() ? 0L : Math.clamp(
                owner.getConfig().getLong("economy.first-join-grant", 0L), 0L, maximumBalance);
        return limitBalance(seed + core.player().experience(player) + grant, seed, maximumBalance);
    }

    /** Records income for an offline recipient, summarised on the next join. */
    private void noteAwayIncome(final OfflinePlayer recipient, final String payer, final long amount) {
        // Only offline recipients get an entry; an online recipient is told directly.
        if (awayIncome == null || recipient.getPlayer() != null || !on(Feature.AWAY_SUMMARY)) return;
        awayIncome.record(recipient.getUniqueId(), payer, amount);
    }

    /** Sends the accumulated away-income summary - off while the module is off. */
    private void showAwayIncome(final Player player) {
        if (awayIncome == null) return;
        final UUID uuid = player.getUniqueId();
        // Sent 60 ticks after the join; if the player left meanwhile, the entries stay for the
        // next join.
        Bukkit.getScheduler().runTaskLater(owner, () -> {
            if (!player.isOnline()) return;   // session gone: keep the entries
            // take removes the entries, so a summary is shown once.
            final AwayIncome.Summary summary = awayIncome.take(uuid);
            // With the module off, the taken entries are dropped.
            if (summary == null || !on(Feature.AWAY_SUMMARY)) return;
            core.compat().platform().sendMessage(player, lang.component(player,
                    summary.count() == 1 ? "away.summary-one" : "away.summary",
                    "amount", formatPoints(player, summary.total()),
                    "count", summary.count(), "players", summary.names())
                    .append(Component.space()).append(accountButton(player)));
        }, 60L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (onlineRewardsEnabled) processOnlineReward(event.getPlayer(), System.currentTimeMillis());
        syncFromPlayer(event.getPlayer());
        queueFlush();
        markWeb(event.getPlayer().getUniqueId());
    }

    /**
     * The XP event fires before the change is applied, so reading is deferred to a task on a later
     * tick.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExperienceChange(PlayerExpChangeEvent event) { scheduleSync(event.getPlayer()); }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLevelChange(PlayerLevelChangeEvent event) { scheduleSync(event.getPlayer()); }
    /**
     * Registered through the core's event stages in startWithStore instead of an annotation.
     */
    public void onDeath(PlayerDeathEvent event) { scheduleSync(event.getEntity()); }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) { scheduleSync(event.getPlayer()); }

    private void scheduleSync(Player player) {
        // The player is checked again in the task because they may have left before it runs.
        Bukkit.getScheduler().runTask(owner, () -> {
            if (player.isOnline()) {
                syncFromPlayer(player);
                checkSavingGoal(player);
            }
        });
    }

    /**
     * Runs on the sync timer and at disable, where the owner already reads as disabled.
     */
    private void syncOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            syncFromPlayer(player);
            checkSavingGoal(player);
        }
    }

    /**
     * Starts a reward session: within the grace period the stored streak, fraction and partial
     * interval carry over, otherwise everything restarts at zero.
     */
    private void handleOnlineRewardJoin(Player player, long now) {
        // A fresh session starts as active.
        if (rewardActivity != null) rewardActivity.action(player.getUniqueId());
        OnlineRewardState previous = onlineRewards.get(player.getUniqueId());
        // Within the grace period, continuing a partial interval and streak is an intentional anti-abuse design:
        // otherwise dropping one minute before a payout would reset the entire reward.
        boolean keepStreak = previous != null && withinGrace(previous, now, onlineRewardGraceMillis);
        // Either way the timestamp is now, so offline time never counts. Example: grace 10
        // minutes, left 5 minutes ago keeps the streak; left 15 minutes ago starts at 0.
        OnlineRewardState next = keepStreak
                ? new OnlineRewardState(player.getUniqueId(), player.getName(), previous.completedIntervals(),
                        previous.fractionalXp(), previous.partialIntervalMillis(), now)
                : new OnlineRewardState(player.getUniqueId(), player.getName(), 0, 0.0D, 0L, now);
        putOnlineReward(next);
    }

    /** The idle time after which rewards pause; 0 when the pause is off. */
    private long afkGraceMillis() { return afkTimeoutMillis; }

    /** True while the activity listener sees the player idle. */
    boolean rewardAfk(UUID id) {
        // False while no activity tracker exists, so no one is treated as idle before startup
        // finished.
        return rewardActivity != null && rewardActivity.afk(id);
    }

    /**
     * Chat counts as activity; the event is asynchronous, so the activity is
     * noted on the main thread.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRewardChat(AsyncPlayerChatEvent event) {
        // Only the UUID is captured for the main-thread task; the player is looked up again there.
        final UUID id = event.getPlayer().getUniqueId();
        Bukkit.getScheduler().runTask(owner, () -> {
            if (rewardActivity == null || Bukkit.getPlayer(id) == null) return;
            rewardActivity.action(id);
        });
    }

    /**
     * Pays every online player, then drops the states of offline players whose grace has ended.
     */
    private void processOnlineRewards() {
        if (!onlineRewardsEnabled) return;
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) processOnlineReward(player, now);
        boolean removed = onlineRewards.entrySet().removeIf(entry -> Bukkit.getPlayer(entry.getKey()) == null
                && !withinGrace(entry.getValue(), now, onlineRewardGraceMillis));
        // The removal also bumps revision so the reward store saves without those states.
        if (removed) revision.incrementAndGet();
    }

    /**
     * Turns active time since the last check into whole intervals and pays their geometric reward,
     * capped by the room left below the limit.
     */
    private void processOnlineReward(Player player, long now) {
        OnlineRewardState previous = onlineRewards.get(player.getUniqueId());
        // A missing state starts a session instead of paying.
        if (previous == null) {
            handleOnlineRewardJoin(player, now);
            return;
        }
        if (!flags.onlineRewards(player) || balance(player) >= maximumBalance) {
            // A blocked area or a full wallet keeps the streak, but the
            // timestamp moves on: time spent there does not count.
            putOnlineReward(new OnlineRewardState(player.getUniqueId(), player.getName(),
                    previous.completedIntervals(), previous.fractionalXp(),
                    previous.partialIntervalMillis(), now));
            return;
        }

        // The tracker reports how much of the time since the last timestamp was active; without a
        // tracker all elapsed time counts.
        long elapsed = rewardActivity == null
                ? Math.max(0L, now - previous.lastActiveEpochMillis())
                : rewardActivity.eligible(player.getUniqueId(),
                        previous.lastActiveEpochMillis(), now);
        // Worked example with a 60_000 ms interval: partial 45_000 plus 30_000 elapsed gives
        // 75_000, so one interval is due and 15_000 carries over.
        long accumulated = saturatingAdd(previous.partialIntervalMillis(), elapsed);
        long dueIntervals = accumulated / onlineRewardIntervalMillis;
        long remainder = accumulated % onlineRewardIntervalMillis;
        RewardGrant grant = calculateReward(onlineRewardBaseXp, onlineRewardGrowthMultiplier,
                previous.completedIntervals(), dueIntervals, previous.fractionalXp());

        // The new state is stored before payment, so a failed or capped deposit still advances the
        // streak.
        OnlineRewardState next = new OnlineRewardState(player.getUniqueId(), player.getName(),
                grant.completedIntervals(), grant.fractionalXp(), remainder, now);
        putOnlineReward(next);
        if (grant.payout() <= 0) return;

        long currentBalance = balance(player);
        // Worked example: limit 1_000, balance 995, grant 8 pays 5; the cut part is not carried
        // forward.
        long actualPayout = Math.min(grant.payout(), Math.max(0L, maximumBalance - currentBalance));
        if (actualPayout <= 0) return;
        TransactionResult result = deposit(player, actualPayout);
        if (result.success()) notifyOnlineReward(player, actualPayout, next, result.balance());
        else DebugMessages.high("[XPVaultEconomy 337] Online bonus for "
                + player.getName() + " failed: " + errorText("en", result.error()));
    }

    private void putOnlineReward(OnlineRewardState state) {
        OnlineRewardState previous = onlineRewards.put(state.uuid(), state);
        // Unchanged states do not bump revision, so idle checks queue no saves.
        if (!state.equals(previous)) revision.incrementAndGet();
        // Only a new streak level changes what the page shows.
        if (previous == null || previous.completedIntervals() != state.completedIntervals()) {
            markWeb(state.uuid());
        }
    }

    /**
     * The single reward snapshot shared by every surface. For online players
     * the status additionally reflects a blocked area, a full wallet and the
     * AFK pause.
     *
     * @param uuid the player whose reward state is read
     * @param online whether the player is currently joined
     */
    RewardView rewardView(UUID uuid, boolean online) {
        // Builds one reward view for the menu, panel and placeholders from the stored state and
        // current settings, then applies the live status of an online player.
        OnlineRewardState state = onlineRewards.get(uuid);
        long now = System.currentTimeMillis();
        // An idle online player is frozen at the beginning of the idle
        // period: the view must not count time the next payout would void.
        if (online && state != null && rewardActivity != null) {
            // For an online player, now is moved back to the end of the counted active time, so
            // idle time does not run the countdown.
            now = state.lastActiveEpochMillis()
                    + rewardActivity.eligible(uuid, state.lastActiveEpochMillis(), now);
        }
        RewardView view = RewardView.of(state, online, onlineRewardsEnabled, now,
                onlineRewardIntervalMillis, onlineRewardGraceMillis,
                onlineRewardBaseXp, onlineRewardGrowthMultiplier);
        if (!online || !onlineRewardsEnabled || state == null) return view;
        final Player player = Bukkit.getPlayer(uuid);
        if (player == null) return view;
        final long room = Math.max(0L, maximumBalance - balance(player));
        // Status precedence: blocked area, then full wallet, then AFK, otherwise active.
        final String status = !flags.onlineRewards(player) ? "area"
                : room == 0L ? "full"
                : rewardAfk(uuid) ? "afk" : "active";
        // While progress does not count, the remaining time does not run.
        return new RewardView(status,
                status.equals("active") ? view.streak() : state.completedIntervals(),
                Math.min(room, view.nextXp()), view.intervalSeconds(),
                status.equals("active") ? view.remainingSeconds() : 0L, 0);
    }

    double onlineRewardBaseXp() {
        return onlineRewardBaseXp;
    }

    double onlineRewardGrowth() {
        return onlineRewardGrowthMultiplier;
    }

    long onlineRewardIntervalMillis() {
        return onlineRewardIntervalMillis;
    }

    long onlineRewardGraceMillis() {
        return onlineRewardGraceMillis;
    }

    static boolean withinGrace(OnlineRewardState state, long now, long graceMillis) {
        // A timestamp of 0 or less never counts as within grace.
        if (state == null || state.lastActiveEpochMillis() <= 0)
            return false;
        // Worked example: grace 600_000 ms and a last timestamp 300_000 ms ago is within; a
        // timestamp in the future counts as 0 elapsed.
        long elapsed = Math.max(0L, now - state.lastActiveEpochMillis());
        return elapsed <= Math.max(0L, graceMillis);
    }

    /**
     * Reward for the due intervals as a geometric series starting at the
     * completed streak. Fractional XP is carried instead of being truncated
     * away. Overflows are intentionally saturated: normal hard balance limits
     * still apply, while rounding or rapid growth can never wrap into a
     * negative payout.
     */
    static RewardGrant calculateReward(double baseXp, double multiplier,
            long completedIntervals, long dueIntervals, double fractionalXp) {
        // Negative counts become 0, and a carry outside [0, 1) or not finite is dropped.
        long completed = Math.max(0L, completedIntervals);
        long due = Math.max(0L, dueIntervals);
        double carry = Double.isFinite(fractionalXp) && fractionalXp >= 0.0D
                && fractionalXp < 1.0D ? fractionalXp : 0.0D;
        // Nothing due or a non-positive base pays 0 and leaves streak and carry unchanged.
        if (due == 0L || baseXp <= 0.0D)
            return new RewardGrant(0L, carry, completed);

        // Growth below 1 is raised to 1, so rewards never shrink with the streak.
        double growth = Math.max(1.0D, multiplier);
        double first = baseXp * StrictMath.pow(growth, completed);
        // Worked example: base 2, growth 1.5, completed 2, due 3 gives first 4.5 and series 4.5 ×
        // (3.375 − 1) / 0.5 = 21.375; a carry of 0.4 makes 21.775.
        double series = growth == 1.0D
                ? first * due
                : first * (StrictMath.pow(growth, due) - 1.0D) / (growth - 1.0D);
        double total = series + carry;
        long payout;
        double remaining;
        if (!Double.isFinite(total) || total >= Long.MAX_VALUE) {
            payout = Long.MAX_VALUE;
            remaining = 0.0D;
        } else {
            // Epsilon only corrects floating-point values such as 249.9999999999999;
            // it does not round a 249.9 reward up to 250.
            payout = Math.max(0L, (long) StrictMath.floor(total + 0.000000001D));
            // The carry is kept below 1, so it never turns into a whole point on its own.
            remaining = Math.max(0.0D, Math.min(0.999999999D, total - payout));
        }
        return new RewardGrant(payout, remaining, saturatingAdd(completed, due));
    }

    // Shared overflow guard of both long accumulators (elapsed millis,
    // completed intervals): a sum past Long.MAX_VALUE must saturate, not
    // wrap into a negative value.
    private static long saturatingAdd(long first, long second) {
        // Worked example: Long.MAX_VALUE − 5 plus 10 gives Long.MAX_VALUE; a negative second value
        // is added normally.
        return second > 0 && first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
    }

    /**
     * Reward of the next single interval at the current streak; an infinite value is reported as
     * maximumBalance.
     */
    private double nextOnlineReward(OnlineRewardState state) {
        double reward = onlineRewardBaseXp * StrictMath.pow(
                onlineRewardGrowthMultiplier, state.completedIntervals());
        return Double.isFinite(reward) ? reward : maximumBalance;
    }

    /**
     * Sends the payout notice in the player's chosen mode; the balance was already changed before
     * this runs.
     */
    private void notifyOnlineReward(Player player, long paid, OnlineRewardState state, long newBalance) {
        if (!onlineRewardNotificationsEnabled) return;
        // The reward is already paid; notifications never affect the balance.
        // The player's preference chooses each, summary (every 15 minutes) or silent.
        PlayerPrefsInterface prefs = core.settings().prefs();
        String mode = prefs.text(owner, player, "reward-notices", "each");
        if ("silent".equals(mode)) return;
        if ("summary".equals(mode)) {
            // Summary mode: payouts accumulate in the player's prefs, and the sum is sent once 15
            // minutes have passed since the window started.
            long sum = (long) prefs.number(owner, player, "bonus-summary-total", 0.0D) + paid;
            long now = System.currentTimeMillis();
            long start = (long) prefs.number(owner, player, "bonus-summary-start", now);
            // Inside the window the total is stored and nothing is shown; the stored start keeps
            // the window from sliding.
            if (now - start < 15 * 60_000L) {
                prefs.setNumber(owner, player, "bonus-summary-total", sum);
                prefs.setNumber(owner, player, "bonus-summary-start", start);
                return;
            }
            // The window resets to now with an empty total, and the sent sum already includes this
            // payout.
            prefs.setNumber(owner, player, "bonus-summary-total", 0.0D);
            prefs.setNumber(owner, player, "bonus-summary-start", now);
            lang.send(player, "client.summary-paid",
                    "amount", formatPoints(player, sum));
            return;
        }
        String language = lang.language(player);
        Object[] values = {
                "xp", Long.toString(paid),
                "streak", Long.toString(state.completedIntervals()),
                "next_xp", formatReward(language, nextOnlineReward(state)),
                "multiplier", formatReward(language, onlineRewardGrowthMultiplier),
                "balance", Long.toString(newBalance)
        };

        // A configured message replaces the language text and is also the toast body.
        final String toastBody;
        final Component component;
        if (onlineRewardMessage != null && !onlineRewardMessage.isBlank()) {
            String message = onlineRewardMessage;
            // Replaces each "{key}" of the configured message with its value pair from the array.
            for (int i = 0; i + 1 < values.length; i += 2) {
                message = message.replace("{" + values[i] + "}", String.valueOf(values[i + 1]));
            }
            component = Component.text(message, NamedTextColor.GREEN);
            toastBody = message;
        } else {
            component = lang.component(player, "reward.notification", values);
            toastBody = null;
        }
        // A shown toast replaces the chat or action-bar line.
        if (client != null && client.rewardToast(player, paid, state.completedIntervals(),
                formatReward(language, nextOnlineReward(state)), toastBody)) return;
        if (onlineRewardNotificationsActionBar) {
            core.compat().platform().sendActionBar(player, component);
        } else {
            core.compat().platform().sendMessage(player,
                    component.append(Component.space()).append(accountButton(player)));
        }
    }

    /**
     * Reads live XP into the wallet. Example: limit 1_000, stored 1_200 and live XP 1_300 gives
     * 1_200, because the ceiling is max(existing, limit).
     */
    private void syncFromPlayer(Player player) {
        StoredAccount existing = accounts.get(player.getUniqueId());
        long limited = limitBalance(core.player().experience(player),
                existing == null ? 0L : existing.balance(), maximumBalance);
        updateAccount(player.getUniqueId(), player.getName(), limited, true, false);
    }

    // Applies the balance as the player's experience, always on the main thread.
    private void applyExperience(Player player, long balance) {
        // Clamped into the int range the XP setter takes; off the main thread it is deferred to a
        // main-thread task.
        Runnable apply = () -> {
            if (player.isOnline()) core.player().setExperience(player, (int) Math.clamp(balance, 0L, Integer.MAX_VALUE));
        };
        if (Bukkit.isPrimaryThread()) apply.run();
        else Bukkit.getScheduler().runTask(owner, apply);
    }

    /**
     * The single write path for accounts: it clamps, keeps known names, updates the name index,
     * marks the web page and bumps revision; an unchanged account returns early without bumping.
     */
    private StoredAccount updateAccount(UUID uuid, String name, long balance,
                                        boolean initialized, boolean applyToPlayer) {
        StoredAccount previous = accounts.get(uuid);
        long clamped = Math.clamp(balance, 0L, Integer.MAX_VALUE);
        String safeName = safeName(name);
        // A blank new name keeps the previously known one.
        if (safeName.isBlank() && previous != null && !previous.name().isBlank())
            safeName = previous.name(); // Ältere Dateien ohne Namen verlieren keinen später bekannten Anzeigenamen.
        if (previous != null && previous.balance() == clamped && previous.name().equals(safeName)
                && previous.initialized() == initialized) {
            // Even when nothing changed, the caller may still want the player's XP set to the
            // balance.
            if (applyToPlayer) {
                Player online = Bukkit.getPlayer(uuid);
                if (online != null) applyExperience(online, clamped);
            }
            return previous;
        }
        StoredAccount next = new StoredAccount(uuid, safeName, clamped, initialized);
        accounts.put(uuid, next);
        // Web pushes follow balance changes only, not renames.
        if (previous == null || previous.balance() != clamped) markWeb(uuid);
        if (previous != null && !previous.name().equalsIgnoreCase(safeName)) {
            // remove(key, uuid) deletes the old index entry only while it still points at this
            // account.
            names.remove(previous.name().toLowerCase(Locale.ROOT), uuid);
        }
        indexName(safeName, uuid);
        revision.incrementAndGet();
        if (applyToPlayer) {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) applyExperience(online, clamped);
        }
        return next;
    }

    private void indexName(String name, UUID uuid) {
        if (name == null || name.isBlank()) return;
        names.put(name.toLowerCase(Locale.ROOT), uuid);
    }

    private String safeName(String name) { return name == null ? "" : name.trim(); }

    @Override boolean hasAccount(UUID uuid) { return accounts.containsKey(uuid); }

    /**
     * An online player gets firstWallet and an initialized account; an offline one gets
     * startingBalance and is not initialized, so handleJoin adds the game XP on the first join.
     */
    @Override boolean createAccount(OfflinePlayer player) {
        synchronized (transactionLock) {
            if (accounts.containsKey(player.getUniqueId())) return false;
            Player online = Bukkit.getPlayer(player.getUniqueId());
            long initial = online == null ? startingBalance : firstWallet(online, 0L);
            updateAccount(player.getUniqueId(), player.getName(), initial, online != null, online != null);
            return true;
        }
    }

    /**
     * @param name the account name; null takes the online player's name
     */
    @Override boolean createAccount(UUID uuid, String name) {
        // Same rules as above for a UUID-only call.
        synchronized (transactionLock) {
            if (accounts.containsKey(uuid)) return false;
            Player online = Bukkit.getPlayer(uuid);
            long initial = online == null ? startingBalance : firstWallet(online, 0L);
            updateAccount(uuid, name == null ? (online == null ? "" : online.getName()) : name,
                    initial, online != null, online != null);
            return true;
        }
    }

    @Override boolean renameAccount(UUID uuid, String newName) {
        synchronized (transactionLock) {
            StoredAccount current = accounts.get(uuid);
            // Refused for unknown accounts and null or blank names; balance and initialized stay
            // as they were.
            if (current == null || newName == null || newName.isBlank()) return false;
            updateAccount(uuid, newName, current.balance(), current.initialized(), false);
            return true;
        }
    }

    @Override Map<UUID, String> accountNames() {
        Map<UUID, String> result = new ConcurrentHashMap<>();
        accounts.forEach((uuid, account) -> result.put(uuid, account.name()));
        // An immutable copy detached from the live map.
        return Map.copyOf(result);
    }

    /**
     * Best display name of an account: the player's name when known, else
     * the name saved with the wallet, else the UUID.
     */
    String displayName(final OfflinePlayer player) {
        if (player.getName() != null) return player.getName();
        return accountName(player.getUniqueId()).orElse(player.getUniqueId().toString());
    }

    @Override Optional<String> accountName(UUID uuid) {
        StoredAccount account = accounts.get(uuid);
        return account == null || account.name().isBlank()
                ? Optional.empty() : Optional.of(account.name());
    }

    /**
     * On the main thread this first pulls the online player's live XP into the wallet, so a read
     * can change the stored balance.
     */
    @Override long balance(OfflinePlayer player) {
        // Bukkit-Aufrufe duerfen nur auf dem primären Thread laufen. Asynchrone Leser
        // bekommen deshalb den gespeicherten Kontowert statt die Live-XP.
        Player online = Bukkit.getPlayer(player.getUniqueId());
        if (online != null && Bukkit.isPrimaryThread()) syncFromPlayer(online);
        StoredAccount account = accounts.get(player.getUniqueId());
        return account == null ? 0L : account.balance();
    }

    /**
     * Negative amounts fail, a missing account is created first, and 0 succeeds without changing
     * anything.
     */
    @Override TransactionResult withdraw(OfflinePlayer player, long amount) {
        synchronized (transactionLock) {
            if (amount < 0)
                return TransactionResult.failure(balance(player), "error.negative-amount");
            // Ein angeforderter Vault-Abzug erstellt einen Kontoeintrag, damit
            // der Vorgang persistiert und widerspruchsfrei lesbar ist.
            createAccountIfMissing(player);
            long current = balance(player);
            if (current < amount)
                return TransactionResult.failure(current, "error.insufficient");
            long updated = current - amount;
            StoredAccount state = accounts.get(player.getUniqueId());
            updateAccount(player.getUniqueId(), player.getName(), updated,
                    state != null && state.initialized(), true);
            // Composite bookings set paymentJournal and record their own rows, so this plain debit
            // row is written only for direct calls.
            if (!paymentJournal.get() && transactionHistory != null)
                transactionHistory.record(UUID.randomUUID(), player.getUniqueId(), null, "debit", current, updated);

            return TransactionResult.success(amount, updated);
        }
    }

    /**
     * Deposits fail instead of going past the limit.
     */
    @Override TransactionResult deposit(OfflinePlayer player, long amount) {
        synchronized (transactionLock) {
            if (amount < 0)
                return TransactionResult.failure(balance(player), "error.negative-amount");
            createAccountIfMissing(player);
            long current = balance(player);
            // Written as a subtraction so the check cannot overflow. Example: limit 1_000, balance
            // 995, deposit 10 fails; deposit 5 succeeds.
            if (amount > maximumBalance - current)
                return TransactionResult.failure(current, "error.maximum-exceeded");
            long updated = current + amount;
            StoredAccount state = accounts.get(player.getUniqueId());
            updateAccount(player.getUniqueId(), player.getName(), updated,
                    state != null && state.initialized(), true);
            if (!paymentJournal.get() && transactionHistory != null)
                transactionHistory.record(UUID.randomUUID(), player.getUniqueId(), null, "credit", current, updated);

            return TransactionResult.success(amount, updated);
        }
    }

    /**
     * Adds back a debit whose matching credit could not happen, but only
     * while the balance is still the post-debit value. A non-null
     * {@code cause} records the refund in the history.
     */
    TransactionResult undoDebit(OfflinePlayer player, long amount, long after, String cause) {
        synchronized (transactionLock) {
            StoredAccount account = accounts.get(player.getUniqueId());
            // Refused when the account is gone, the balance differs from the post-debit value, the
            // amount is not positive, or the sum would pass Integer.MAX_VALUE.
            if (account == null || account.balance() != after
                    || amount <= 0 || amount > Integer.MAX_VALUE - after) {
                return TransactionResult.failure(after, "error.out-of-range");
            }
            updateAccount(account.uuid(), account.name(), after + amount,
                    account.initialized(), true);
            if (cause != null && transactionHistory != null) {
                transactionHistory.record(UUID.randomUUID(), account.uuid(), null,
                        cause, after, after + amount);
            }
            return TransactionResult.success(amount, after + amount);
        }
    }

    /**
     * Worked bound: with limit 1_000 and a balance of 1_500, values 0..1_500 are allowed, so an
     * over-limit wallet can be lowered but nothing can be raised past the limit.
     */
    TransactionResult setBalance(OfflinePlayer player, long amount) {
        synchronized (transactionLock) {
            // Admins may lower a balance above the current hard cap,
            // but may not set a value above the configured limit.
            if (amount < 0 || amount > Math.max(balance(player), maximumBalance))
                return TransactionResult.failure(balance(player), "error.out-of-range");
            createAccountIfMissing(player);
            long before = balance(player);
            updateAccount(player.getUniqueId(), player.getName(), amount, true, true);
            // Journaled callers record their own rows.
            if (!paymentJournal.get() && transactionHistory != null) {
                transactionHistory.record(UUID.randomUUID(), player.getUniqueId(), null, "set", before, amount);
            }
            return TransactionResult.success(amount, amount);
        }
    }

    /**
     * Same starting rules as createAccount, used by the booking methods before they read a
     * balance.
     */
    private void createAccountIfMissing(OfflinePlayer player) {
        if (!accounts.containsKey(player.getUniqueId())) {
            Player online = Bukkit.getPlayer(player.getUniqueId());
            long initial = online == null ? startingBalance : firstWallet(online, 0L);
            updateAccount(player.getUniqueId(), player.getName(), initial, online != null, online != null);
        }
    }

    /**
     * Resolves a player argument: online name, account name, cached Bukkit
     * identity. Unlike {@code Bukkit.getOfflinePlayer(name)} this only
     * resolves identities the server already knows.
     */
    @Override OfflinePlayer resolveKnownPlayer(final String name) {
        if (name == null || name.isBlank()) return null;
        final Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        final UUID indexed = names.get(name.toLowerCase(Locale.ROOT));
        if (indexed != null) return Bukkit.getOfflinePlayer(indexed);
        // Last chance: the cached Bukkit identity; unknown names resolve to null.
        return core.compat().platform().getOfflinePlayerIfCached(name);
    }

    /**
     * Worked example: requested 1_300, existing 1_200, limit 1_000 gives 1_200; requested −5 gives
     * 0.
     */
    static long limitBalance(long requested, long existing, long maximum) {
        // A reduced hard limit must never destroy points that already exist.
        // The ceiling therefore follows both the existing balance and the configured limit:
        // additions stay blocked, while existing wallets remain intact and can be spent down.
        return Math.clamp(requested, 0L, Math.max(existing, maximum));
    }

    /**
     * A plain clamp to 0..maximumBalance that ignores existing balances, used for configured
     * values.
     */
    private long clamp(long value) {
        return Math.max(0L, Math.min(maximumBalance, value));
    }

    /**
     * Copies so the storage thread writes a fixed list while the live map keeps changing.
     */
    private Collection<StoredAccount> snapshot() { return new ArrayList<>(accounts.values()); }
    private Collection<OnlineRewardState> onlineRewardSnapshot() { return new ArrayList<>(onlineRewards.values()); }

    /**
     * The ranking input: the stored accounts minus names matching a
     * configured hidden prefix, with the online players' current XP, minus
     * players who hide their balance.
     */
    private Collection<StoredAccount> leaderboardSnapshot() {
        Map<UUID, StoredAccount> copy = new HashMap<>(accounts);
        List<String> hidden = owner.getConfig().getStringList("top.hide-name-prefixes");
        // Prefixes match case-insensitively and empty prefixes are ignored; e.g. "npc_" drops
        // "NPC_Guard".
        if (!hidden.isEmpty()) copy.values().removeIf(account -> account.name() != null
                && hidden.stream().anyMatch(prefix -> !prefix.isEmpty()
                && account.name().toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))));
        // Online players' entries are replaced with their current balance; balance() here also
        // syncs live XP when on the main thread.
        for (Player player : Bukkit.getOnlinePlayers()) {
            copy.put(player.getUniqueId(), new StoredAccount(player.getUniqueId(),
                    safeName(player.getName()), balance(player), true));
        }
        dropHidden(copy, privacy, on(Feature.PRIVACY));
        return copy.values();
    }

    /// Removes players who hide their balance; without privacy storage every entry is removed.
    static void dropHidden(final Map<UUID, ?> accounts, final BalancePrivacy privacy, final boolean privacyOn) {
        accounts.keySet().removeIf(id -> privacy == null || privacyOn && privacy.hidden(id));
    }

    /**
     * Requests the ranking from the cache; the callback receives null when
     * no leaderboard is available.
     */
    void requestLeaderboard(Consumer<BalanceRanking> callback) {
        // The callback gets null at once when there is no cache or the plugin is disabled.
        if (leaderboard == null || !owner.isEnabled()) { callback.accept(null); return; }
        leaderboard.request(topCacheMillis, this::leaderboardSnapshot, callback);
    }

    int topPageSize() { return topPageSize; }

    Component leaderboardLine(CommandSender viewer, BalanceRanking.Entry entry,
                                     boolean own) {
        // The shown level is derived from the balance by BalanceRanking.levelForPoints.
        return lang.component(viewer, "top.line",
                "rank", entry.rank(),
                "name", Component.text(entry.name(), own ? NamedTextColor.GREEN : NamedTextColor.WHITE),
                "amount", formatPoints(viewer, entry.balance()),
                "level", BalanceRanking.levelForPoints(entry.balance()));
    }

    /**
     * Only main-thread callers queue a save; async callers rely on the next save timer.
     */
    void changed() { if (Bukkit.isPrimaryThread()) queueFlush(); }

    /**
     * Skipped when nothing changed since the last save or a flush is already queued; the snapshots
     * are taken on the caller's thread.
     */
    private void queueFlush() {
        if (storageExecutor == null || storageExecutor.isShutdown()) return;
        long targetRevision = revision.get();
        if (targetRevision <= savedRevision || !flushQueued.compareAndSet(false, true)) return;
        Collection<StoredAccount> snapshot = snapshot();
        Collection<OnlineRewardState> rewardSnapshot = onlineRewardSnapshot();
        storageExecutor.execute(() -> {
            try {
                store.save(snapshot);
                if (onlineRewardStore != null) onlineRewardStore.save(rewardSnapshot);
                if (transactionHistory != null) transactionHistory.flush();
                // max keeps the saved revision from moving backwards.
                savedRevision = Math.max(savedRevision, targetRevision);
                acknowledgeBookings(targetRevision);
                if (failedFlushes > 0) {
                    DebugMessages.mid("[XPVaultEconomy 587] Saving works again; current state saved after "
                            + failedFlushes + " failed attempts.");
                    failedFlushes = 0;
                }
            } catch (Exception exception) {
                failedFlushes++;
                // During a storage outage only the first and every twelfth failure is logged.
                if (failedFlushes == 1 || failedFlushes % 12 == 0) {
                    DebugMessages.high("[XPVaultEconomy 594] Saving failed (attempt "
                            + failedFlushes + "); balances stay in memory, retrying at the next save interval: "
                            + storageFailure(exception));
                }
            } finally {
                flushQueued.set(false);
            }
        });
    }

    /**
     * SQL errors get their state and vendor code first, then the full stack trace.
     */
    private static String storageFailure(Exception exception) {
        StringWriter details = new StringWriter();
        if (exception instanceof SQLException sql)
            details.append("SQLState=").append(String.valueOf(sql.getSQLState()))
                    .append(", error code=").append(String.valueOf(sql.getErrorCode())).append('\n');
        exception.printStackTrace(new PrintWriter(details));
        return details.toString();
    }

    @Override String currencySingular() { return currencyName(apiLanguage(), true); }
    @Override String currencyPlural() { return currencyName(apiLanguage(), false); }
    /**
     * A configured name wins in every language; otherwise the language file's name is used.
     */
    String currencyName(String language, boolean singular) {
        String configured = singular ? currencySingular : currencyPlural;
        if (configured != null && !configured.isBlank()) return configured;
        return lang.plain(language, singular ? "currency.singular" : "currency.plural");
    }
    @Override long maxBalance() { return maximumBalance; }
    // Vault transports no caller locale. With language "auto", legacy German
    // default settings keep German; otherwise the server language applies.
    // Explicit language settings still decide for every operator.
    @Override String apiLanguage() {
        // Vault calls have no caller, so API texts use this server-wide language choice.
        if (lang == null) return "en";
        boolean auto = languageSetting == null || languageSetting.isBlank()
                || languageSetting.equalsIgnoreCase("auto");
        if (auto && settings != null && settings.legacyGermanDefaults()) return lang.resolveLanguage("de");
        return lang.language(Bukkit.getConsoleSender());
    }
    @Override String apiText(String key, Object... placeholders) {
        return lang == null ? key : lang.plain(apiLanguage(), key, placeholders);
    }
    @Override String errorText(String language, String key) {
        return lang.plain(language, key, "currency", currencyName(language, false));
    }
    /**
     * Worked values: "de_DE" becomes de-DE, null becomes English, and a tag without a language
     * part falls back to English.
     */
    static Locale numberLocale(String language) {
        Locale locale = Locale.forLanguageTag(language == null ? "en" : language.replace('_', '-'));
        return locale.getLanguage().isEmpty() ? Locale.ENGLISH : locale;
    }
    /**
     * The singular is used only for exactly 1; e.g. 1234 in English gives "1,234" followed by the
     * plural name.
     */
    String formatPoints(String language, long points) {
        return NumberFormat.getIntegerInstance(numberLocale(language)).format(points) + " "
                + currencyName(language, points == 1);
    }
    String formatPoints(CommandSender viewer, long points) {
        return formatPoints(lang.language(viewer), points);
    }
    @Override String formatPointsForApi(long points) {
        return formatPoints(apiLanguage(), points);
    }
    /**
     * At most two decimals; e.g. 1234.5 in English gives "1,234.5" and 2.0 gives "2".
     */
    static String formatReward(String language, double value) {
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(numberLocale(language));
        format.applyPattern("#,##0.##");
        return format.format(value);
    }

    /**
     * Gate order: ready, a known route, permission, the feature switch, then the menu shortcut;
     * false means the command was not recognized.
     */
    boolean dispatch(CommandSender sender, String command, String... args) {
        if (!ready) { lang.send(sender, "storage.loading"); return true; }
        EconomyCommandRoute route = EconomyCommandRoute.parse(command, args);
        // An empty permission marks an unknown route, so the caller shows usage.
        if (route.permission().isEmpty()) return false;
        if (!sender.hasPermission(route.permission())) {
            lang.send(sender, "common.no-permission");
            return true;
        }
        // Feature switch of the subcommand, if it has one.
        final Feature feature = EconomyCommandRoute.feature(route.action());
        if (feature != null && off(sender, feature)) return true;
        // Account actions and a bare /economy open the account menu for players,
        // or the balance line when the menu is switched off.
        if (sender instanceof Player player && (EconomyCommandRoute.isAccountAction(route.action())
                || command.equalsIgnoreCase("economy") && args.length == 0)) {
            if (on(Feature.ACCOUNT_MENU)) openAccount(player);
            else balanceCommand(sender, new String[0]);
            return true;
        }
        if (route.action().equals("web")) {
            if (sender instanceof Player player) openWeb(player, "");
            else lang.send(sender, "common.players-only");
            return true;
        }
        // German aliases route to the same handlers as the English actions.
        return switch (route.action()) {
            case "balance", "guthaben", "konto", "account", "menu" -> balanceCommand(sender, route.arguments());
            case "pay", "zahlen" -> payCommand(sender, route.arguments());
            case "privacy" -> privacyCommand(sender, route.arguments());
            case "history" -> historyCommand(sender, route.arguments());
            case "statement" -> new StatementCommands(this, core, transactionHistory,
                    core.data().files()).command(sender, route.arguments());
            case "request", "requests", "split", "requestblock", "limits" ->
                    paymentCommands.command(sender, route.action(), route.arguments());
            case "goal", "ziel" -> goalCommand(sender, route.arguments());
            case "favorite", "favorit" -> favoriteCommand(sender, route.arguments());
            case "top", "rangliste" -> topCommand(sender, route.arguments());
            // Ledger commands answer false while their subsystem is missing.
            case "cheque", "scheck", "withdraw" -> cheques != null && cheques.command(sender, route.arguments());
            case "bank", "kasse" -> banks != null && banks.command(sender, route.arguments());
            case "standing", "dauerauftrag" -> standingOrders != null && standingOrders.command(sender, route.arguments());
            case "term", "festgeld" -> termDeposits != null && termDeposits.command(sender, route.arguments());
            case "fund", "spende" -> funds != null && funds.command(sender, route.arguments());
            case "admin" -> adminCommand(sender, route.arguments());
            default -> false;
        };
    }

    /**
     * Shows one balance line with action buttons; another player's balance needs the others
     * permission and passes the privacy rule.
     */
    private boolean balanceCommand(CommandSender sender, String[] args) {
        OfflinePlayer target;
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                lang.send(sender, "balance.console-usage");
                return true;
            }
            target = player;
        } else {
            if (!sender.hasPermission("xpeconomy.balance.others")) {
                lang.send(sender, "common.no-permission");
                return true;
            }
            target = resolveKnownPlayer(args[0]);
            if (target == null || !hasAccount(target.getUniqueId())) {
                core.compat().platform().sendMessage(sender,
                        lang.component(sender, "common.unknown-account").colorIfAbsent(NamedTextColor.RED));
                return true;
            }
        }
        // The console has no UUID, so it passes only through the admin permission or when privacy
        // lets anyone see.
        if (!balanceVisible(sender instanceof Player p ? p.getUniqueId() : null,
                sender.hasPermission("xpeconomy.admin"), target.getUniqueId())) {
            lang.send(sender, "privacy.unavailable");
            return true;
        }
        String targetName = displayName(target);
        Component line = lang.component(sender, "balance.line",
                "player", targetName, "amount", formatPoints(sender, balance(target)));
        // Immediate action buttons reduce command typing only; every action still enters through the established
        // and validated permission paths when clicked.
        if (sender instanceof Player viewer && viewer.getUniqueId().equals(target.getUniqueId())) {
            line = line.append(Component.space()).append(accountButton(viewer));
            if (viewer.hasPermission("xpeconomy.pay") && on(Feature.PAYMENTS)) {
                line = line.append(Component.space()).append(core.message().chat().suggest(
                        lang.plain(viewer, "button.pay"), lang.plain(viewer, "button.pay-hover"),
                        "/pay "));
            }
            line = line.append(webButton(viewer, ""));
        } else if (sender.hasPermission("xpeconomy.admin") && target.getName() != null) {
            // Prefills only the player name; the amount is left to the admin.
            line = line.append(Component.space()).append(core.message().chat().suggest(
                    lang.plain(sender, "button.admin-edit"), lang.plain(sender, "button.admin-edit-hover"),
                    "/economy admin give " + target.getName() + " "));
        }
        core.compat().platform().sendMessage(sender, line);

        if (onlineRewardsEnabled && showOnlineRewardStatusInBalance)
            core.compat().platform().sendMessage(sender, onlineRewardStatus(sender, target));
        return true;
    }

    /**
     * Whether viewer may see target's balance: administrators and the owner
     * always; others unless the target hides it while privacy is on. Without
     * privacy storage, other balances stay hidden.
     */
    boolean balanceVisible(final UUID viewer, final boolean administrator, final UUID target) {
        return administrator || target.equals(viewer)
                || privacy != null && (!on(Feature.PRIVACY) || !privacy.hidden(target));
    }

    /** Persists the preference; null on success, the chat text on error. */
    private String setPrivacy(final Player player, final boolean hidden) {
        try {
            privacy.set(player.getUniqueId(), hidden);
            // A ranking entry must not linger after the player went hidden.
            if (leaderboard != null) leaderboard.invalidate();
            for (final Player online : Bukkit.getOnlinePlayers()) markWeb(online.getUniqueId());
            return null;
        } catch (IOException storage) {
            owner.getLogger().warning("Privacy preference could not be saved: " + storage.getMessage());
            return lang.plain(player, "privacy.save-failed");
        }
    }

    /**
     * A fresh command object is built on each call, so it always holds the current history.
     */
    void openStatement(final Player player) {
        if (off(player, Feature.STATEMENTS)) return;
        new StatementCommands(this, core, transactionHistory, core.data().files())
                .command(player, new String[0]);
    }

    /**
     * Players only: "export" writes the player's history file, no argument lists the latest ten
     * rows.
     */
    private boolean historyCommand(final CommandSender sender, final String[] args) {
        if (!(sender instanceof Player player)) {
            lang.send(sender, "common.players-only");
            return true;
        }
        if (transactionHistory == null || !transactionHistory.readable()) {
            lang.send(player, "history.unavailable");
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("export")) {
            try {
                Path file = transactionHistory.export(owner.getDataFolder().toPath().resolve("exports"),
                        player.getUniqueId());
                lang.send(player, "history.exported", "file", "exports/snapshots/" + file.getFileName());
            } catch (IOException failure) {
                lang.send(player, "history.unavailable");
            }
            return true;
        }
        if (args.length != 0) {
            lang.send(player, "history.usage");
            return true;
        }
        lang.send(player, "history.scope", "max", transactionHistory.capacity());
        List<TransactionHistory.Booking> rows = transactionHistory.recent(player.getUniqueId(), 10);
        if (rows.isEmpty()) lang.send(player, "history.empty");
        // Times always show in UTC, whatever the player's locale.
        DateTimeFormatter time = DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);
        for (TransactionHistory.Booking b : rows) {
            Component label = lang.component(player, historyCause(b.cause()));
            if (b.counterparty() != null)
                label = label.append(Component.text(
                        (b.after() > b.before() ? " ← " : " → ") + displayName(player(b.counterparty()))));
            // The row carries the transaction ID: shortened in the line,
            // the full value on hover and copied on click.
            String id = b.paymentId().toString();
            // The first eight characters identify the row in chat; hover shows the full id and a
            // click copies it.
            Component reference = Component.text(id.substring(0, 8))
                    .hoverEvent(Component.text(id))
                    .clickEvent(ClickEvent.copyToClipboard(id));
            core.compat().platform().sendMessage(player, lang.component(player, "history.row",
                    "id", reference,
                    "time", time.format(Instant.ofEpochMilli(b.time())), "cause", label,
                    "delta", b.after() - b.before(), "balance", b.after()));
        }
        return true;
    }

    /**
     * Any unknown cause, including "set", shows the set label.
     */
    static String historyCause(final String cause) {
        return switch (cause) {
            case "pay" -> "history.cause.pay";
            case "bank" -> "history.cause.bank";
            case "standing" -> "history.cause.standing";
            case "term" -> "history.cause.term";
            case "fund" -> "history.cause.fund";
            case "debit" -> "history.cause.debit";
            case "credit" -> "history.cause.credit";
            default -> "history.cause.set";
        };
    }

    private boolean privacyCommand(final CommandSender sender, final String[] args) {
        if (!(sender instanceof Player)) {
            lang.send(sender, "common.players-only");
            return true;
        }
        final Player player = (Player) sender;
        // Exactly one argument, "on" or "off" in any case, otherwise usage.
        if (args.length != 1 || !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off")) {
            lang.send(player, "privacy.usage");
            return true;
        }
        final boolean hidden = args[0].equalsIgnoreCase("on");
        final String error = setPrivacy(player, hidden);
        if (error != null) core.compat().platform().sendMessage(player, Component.text(error));
        else lang.send(player, hidden ? "privacy.enabled" : "privacy.disabled");
        return true;
    }

    /**
     * Shows, clears, sets or toggles notification of the savings goal; German aliases are
     * accepted.
     */
    private boolean goalCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { lang.send(sender, "common.players-only"); return true; }
        if (args.length == 0 || args[0].equalsIgnoreCase("show") || args[0].equalsIgnoreCase("anzeigen")) {
            core.compat().platform().sendMessage(player, savingGoalStatus(player));
            return true;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("clear") || action.equals("remove") || action.equals("löschen")) {
            PersonalEconomyPrefs.clearGoal(core.settings().prefs(), owner, player);
            lang.send(player, "goal.cleared");
            markWeb(player.getUniqueId());
            return true;
        }
        if (action.equals("notify") || action.equals("benachrichtigung")) {
            if (args.length != 2 || !(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off")
                    || args[1].equalsIgnoreCase("an") || args[1].equalsIgnoreCase("aus"))) {
                lang.send(player, "goal.notify-usage"); return true;
            }
            boolean enabled = args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("an");
            core.settings().prefs().setBool(owner, player, "saving-goal-notify", enabled);
            // Re-enabling resets the remembered notified target, so an already reached goal can
            // notify again.
            if (enabled) core.settings().prefs().setNumber(
                    owner, player, "saving-goal-notified-target", 0.0D);
            lang.send(player, enabled ? "goal.notify-on" : "goal.notify-off");
            checkSavingGoal(player);
            markWeb(player.getUniqueId());
            return true;
        }
        if ((action.equals("set") || action.equals("setzen")) && args.length >= 2) {
            Long target = parsePoints(args[1]);
            if (target == null || target <= 0L) {
                lang.send(player, "goal.bad-target", "max", formatPoints(player, maxBalance())); return true;
            }
            // Everything after the amount becomes the label, cleaned by PersonalEconomyPrefs.
            String label = PersonalEconomyPrefs.cleanLabel(
                    args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "");
            PersonalEconomyPrefs.setGoal(core.settings().prefs(), owner, player, target, label);
            if (target > 0L) core.gui().onboarding().markFeature(owner, player);
            lang.send(player, "goal.set",
                    "label", label.isBlank() ? lang.plain(player, "goal.default-label") : label,
                    "target", formatPoints(player, target));
            checkSavingGoal(player);
            markWeb(player.getUniqueId());
            return true;
        }
        lang.send(player, "goal.usage");
        return true;
    }

    /**
     * Reads the goal straight from prefs, without the feature check that goal() applies.
     */
    Component savingGoalStatus(Player player) {
        PersonalEconomyPrefs.Goal goal = PersonalEconomyPrefs.goal(core.settings().prefs(), owner, player);
        if (goal == null) return lang.component(player, "goal.none");
        long current = balance(player);
        long progress = Math.min(current, goal.target());
        // Worked example: balance 300 and target 1_200 give 25; anything at or above the target
        // gives 100.
        int percent = (int) Math.min(100, progress * 100 / goal.target());
        return lang.component(player, "goal.progress",
                "label", goal.label().isBlank() ? lang.plain(player, "goal.default-label") : goal.label(),
                "current", formatPoints(player, current),
                "target", formatPoints(player, goal.target()),
                "percent", percent,
                "notify", lang.plain(player, goal.notifyOnReach()
                        ? "goal.notify-on-short" : "goal.notify-off-short"));
    }

    /**
     * Notifies once per target: the reached target is remembered and compared before sending.
     */
    private void checkSavingGoal(Player player) {
        PersonalEconomyPrefs.Goal goal = goal(player);
        if (goal == null || !goal.notifyOnReach()) return;
        double notified = core.settings().prefs().number(
                owner, player, "saving-goal-notified-target", 0.0D);
        // Example: after reaching 1_000 the stored 1_000 blocks repeats; a new target of 2_000 can
        // notify again.
        if (notified == goal.target() || balance(player) < goal.target()) return;
        core.settings().prefs().setNumber(
                owner, player, "saving-goal-notified-target", goal.target());
        Component reached = lang.component(player, "goal.reached",
                "label", goal.label().isBlank()
                        ? lang.plain(player, "goal.default-label") : goal.label(),
                "target", formatPoints(player, goal.target()));
        core.message().routine().send(owner, player, reached);
    }

    /** The saved favorites with current names, refreshing stored names that changed. */
    List<PersonalEconomyPrefs.Payee> favorites(Player player) {
        List<PersonalEconomyPrefs.Payee> result = new ArrayList<>();
        for (PersonalEconomyPrefs.Payee favorite : PersonalEconomyPrefs.favorites(
                core.settings().prefs(), owner, player)) {
            OfflinePlayer current = Bukkit.getOfflinePlayer(favorite.uuid());
            String name = current.getName();
            if (name == null || name.isBlank()) { result.add(favorite); continue; }
            PersonalEconomyPrefs.refreshFavoriteName(
                    core.settings().prefs(), owner, player, favorite.uuid(), name);
            result.add(new PersonalEconomyPrefs.Payee(favorite.uuid(), name));
        }
        return List.copyOf(result);
    }

    /** Current stored favorite name; empty when the ID is not saved. */
    String favoriteName(Player player, UUID uuid) {
        return favorites(player).stream().filter(favorite -> favorite.uuid().equals(uuid))
                .map(PersonalEconomyPrefs.Payee::name).findFirst().orElse("");
    }

    /** The OfflinePlayer for a UUID; null for null. */
    OfflinePlayer player(UUID uuid) {
        return uuid == null ? null : Bukkit.getOfflinePlayer(uuid);
    }

    /**
     * Matches by stored name or by UUID text, so chat buttons that insert a UUID resolve too.
     */
    private PersonalEconomyPrefs.Payee savedPayee(Player player, String text) {
        return favorites(player).stream().filter(favorite -> favorite.name().equalsIgnoreCase(text)
                || favorite.uuid().toString().equalsIgnoreCase(text))
                .findFirst().orElse(null);
    }

    private boolean favoriteCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { lang.send(sender, "common.players-only"); return true; }
        // "pay <favorite> <amount>" validates like /pay and opens the same confirmation.
        if (args.length == 3 && args[0].equalsIgnoreCase("pay")) {
            PersonalEconomyPrefs.Payee saved = savedPayee(player, args[1]);
            if (saved == null) {
                lang.send(player, "favorite.not-saved", "name", args[1]);
                return true;
            }
            OfflinePlayer target = player(saved.uuid());
            Long amount = parsePoints(args[2]);
            Component error = checkTransfer(player, target, amount);
            // Runs only after checkTransfer passed, which ensures a positive amount.
            if (error == null && balance(player) < amount) {
                error = Component.text(errorText(lang.language(player), "error.insufficient"));
            }
            if (error != null) core.compat().platform().sendMessage(player, error);
            else accountMenu.confirmTransfer(player, target, amount);
            return true;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("list") || args[0].equalsIgnoreCase("liste")) {
            List<PersonalEconomyPrefs.Payee> payees = favorites(player);
            if (payees.isEmpty()) {
                lang.send(player, "favorite.empty");
                return true;
            }
            lang.send(player, "favorite.header");
            for (int i = 0; i < payees.size(); i++) {
                PersonalEconomyPrefs.Payee payee = payees.get(i);
                core.compat().platform().sendMessage(player,
                        lang.component(player, "favorite.entry", "index", i + 1, "name", payee.name())
                                .append(Component.space()).append(core.message().chat().suggest(
                                        lang.plain(player, "button.pay"), lang.plain(player, "button.pay-hover"),
                                        "/economy favorite pay " + payee.uuid() + " ")));
            }
            return true;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if (args.length != 2 || !(action.equals("add") || action.equals("hinzufügen")
                || action.equals("remove") || action.equals("entfernen"))) {
            lang.send(player, "favorite.usage");
            return true;
        }
        // Removal looks in the favorites first, so a favorite whose name is unknown can still be
        // removed.
        PersonalEconomyPrefs.Payee saved = action.equals("remove") || action.equals("entfernen")
                ? savedPayee(player, args[1]) : null;
        OfflinePlayer target = saved == null ? resolveKnownPlayer(args[1]) : player(saved.uuid());
        if (target == null || !hasAccount(target.getUniqueId())) {
            lang.send(player, "common.unknown-account");
            return true;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            lang.send(player, "pay.self");
            return true;
        }
        String targetName = displayName(target);
        if (action.equals("add") || action.equals("hinzufügen")) {
            boolean added = PersonalEconomyPrefs.addFavorite(core.settings().prefs(), owner,
                    player, target.getUniqueId(), targetName);
            lang.send(player, added ? "favorite.added" : "favorite.limit", "name", targetName,
                    "limit", PersonalEconomyPrefs.MAX_FAVORITES);
        } else {
            boolean removed = PersonalEconomyPrefs.removeFavorite(core.settings().prefs(), owner,
                    player, target.getUniqueId());
            lang.send(player, removed ? "favorite.removed" : "favorite.not-saved", "name", targetName);
        }
        return true;
    }

    boolean onlineRewardsEnabled() { return onlineRewardsEnabled; }

    /** The online-reward status line shown with a balance. */
    Component onlineRewardStatus(CommandSender viewer, OfflinePlayer target) {
        if (!onlineRewardsEnabled) return lang.component(viewer, "reward.status-disabled");
        OnlineRewardState state = onlineRewards.get(target.getUniqueId());
        if (state == null) return lang.component(viewer, "reward.status-none");

        Player online = Bukkit.getPlayer(target.getUniqueId());
        long now = System.currentTimeMillis();
        if (online != null) {
            processOnlineReward(online, now);
            state = onlineRewards.get(target.getUniqueId());
            // A protected payout area does not hide a streak started previously. What is hidden is the impossible
            // promise of active progress: without a new interval being counted, there is no countdown and no next reward.
            if (!flags.onlineRewards(online))
                return lang.component(viewer, "reward.status-area");
            long room = maximumBalance - balance(online);
            if (room <= 0)
                return lang.component(viewer, "reward.status-full");
            if (rewardAfk(target.getUniqueId()))
                return lang.component(viewer, "reward.status-afk", "streak", state.completedIntervals());
            // Remaining seconds round up, at least 1. Example: interval 60_000 and partial 59_500
            // give 1; partial 0 gives 60.
            long seconds = Math.max(1L, (onlineRewardIntervalMillis - state.partialIntervalMillis()
                    + 999L) / 1000L);
            return lang.component(viewer, "reward.status-active",
                    "streak", state.completedIntervals(),
                    "next_xp", formatReward(lang.language(viewer), Math.min(room, nextOnlineReward(state))),
                    "seconds", seconds);
        }
        // Offline targets show the rest of their grace in minutes rounded up; e.g. 90_000 ms left
        // shows 2.
        long remaining = onlineRewardGraceMillis - Math.max(0L, now - state.lastActiveEpochMillis());
        if (remaining < 0L)
            return lang.component(viewer, "reward.status-none");
        long minutes = (remaining + 59_999L) / 60_000L;
        return lang.component(viewer, "reward.status-paused",
                "streak", state.completedIntervals(), "minutes", minutes);
    }

    /**
     * No argument shows page 1; an invalid page is answered at once.
     */
    private boolean topCommand(CommandSender sender, String[] args) {
        int page = 1;
        if (args.length > 0) {
            Integer parsed = EconomyCommandRoute.parsePage(args[0]);
            if (parsed == null) { lang.send(sender, "top.bad-page"); return true; }
            page = parsed;
        }
        final int requested = page;
        requestLeaderboard(ranking -> {
            // The player may have left before the ranking is ready.
            if (sender instanceof Player player && !player.isOnline()) return;
            if (ranking == null) { lang.send(sender, "top.unavailable"); return; }
            sendLeaderboard(sender, ranking, requested);
        });
        return true;
    }

    private void sendLeaderboard(CommandSender sender, BalanceRanking ranking, int requested) {
        if (ranking.size() == 0) {
            lang.send(sender, "top.empty");
            return;
        }
        // The header's age is in whole seconds and left out when 0.
        BalanceRanking.Page page = ranking.page(requested, topPageSize);
        long age = Math.max(0L, (System.currentTimeMillis() - ranking.createdAtMillis()) / 1000L);
        lang.send(sender, "top.header", "page", page.page(), "pages", page.pages(), "total", page.total(),
                "age", age > 0L ? lang.plain(sender, "top.header-age", "seconds", age) : "");
        UUID viewer = sender instanceof Player player ? player.getUniqueId() : null;
        boolean ownOnPage = false;
        for (BalanceRanking.Entry entry : page.entries()) {
            boolean own = entry.uuid().equals(viewer);
            ownOnPage |= own;
            core.compat().platform().sendMessage(sender, leaderboardLine(sender, entry, own));
        }
        // When the viewer's own entry is not on the page, it is shown beneath the page.
        if (viewer != null && !ownOnPage) {
            ranking.find(viewer).ifPresent(found -> core.compat().platform().sendMessage(sender,
                    lang.component(sender, "top.own", "line", leaderboardLine(sender, found, true))));
        }
        if (sender instanceof Player player) {
            // Previous and next buttons run /baltop with the neighbouring page.
            Component navigation = Component.empty();
            if (page.page() > 1)
                navigation = navigation.append(core.message().chat().command(
                        lang.plain(player, "top.previous"),
                        lang.plain(player, "top.page-hover", "page", page.page() - 1),
                        "/baltop " + (page.page() - 1))).append(Component.space());
            if (page.page() < page.pages())
                navigation = navigation.append(core.message().chat().command(
                        lang.plain(player, "top.next"),
                        lang.plain(player, "top.page-hover", "page", page.page() + 1),
                        "/baltop " + (page.page() + 1))).append(Component.space());
            core.compat().platform().sendMessage(sender, navigation.append(accountButton(player))
                    .append(webButton(player, "top")));
        }
    }

    private boolean payCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            lang.send(sender, "common.players-only");
            return true;
        }
        // With fewer than two arguments the transfer form opens, prefilled with a recipient when
        // one was given.
        if (args.length < 2) {
            // Without an amount the transfer screen opens, prefilled with the recipient.
            openTransferTo(player, args.length == 0 ? "" : args[0]);
            return true;
        }
        if (args.length != 2) {
            core.compat().platform().sendMessage(sender, lang
                    .component(player, "pay.usage")
                    .append(core.message().chat().suggest(
                            lang.plain(player, "button.pay"),
                            lang.plain(player, "button.pay-usage-hover"),
                            args.length == 1 ? "/pay " + args[0] + " " : "/pay "))
                    .append(Component.space()).append(accountButton(player)));
            return true;
        }

        OfflinePlayer target = resolveKnownPlayer(args[0]);
        Long amount = parsePoints(args[1]);
        // The insufficient-balance test is added here because checkTransfer never reads balances.
        Component error = checkTransfer(player, target, amount);
        if (error == null && balance(player) < amount)
            error = Component.text(errorText(lang.language(player), "error.insufficient"));
        if (error == null) {
            // A valid payment is not made here; it opens the confirmation, which performs the
            // transfer.
            accountMenu.confirmTransfer(player, target, amount);
            return true;
        }
        if (error != null) {
            Component line = error.colorIfAbsent(NamedTextColor.RED).append(Component.space());
            // The retry button prefills the recipient only when it is a known account other than
            // the payer.
            boolean knownTarget = target != null && target.getName() != null
                    && hasAccount(target.getUniqueId()) && !target.getUniqueId().equals(player.getUniqueId());
            line = line.append(core.message().chat().suggest(
                    lang.plain(player, "button.fix"), lang.plain(player, "button.fix-hover"),
                    knownTarget ? "/pay " + target.getName() + " " : "/pay "));
            core.compat().platform().sendMessage(sender, line.append(Component.space())
                    .append(accountButton(player)));
            return true;
        }
        core.compat().platform().sendMessage(sender, lang.component(player, "pay.sent",
                        "amount", formatPoints(player, amount), "player", displayName(target))
                .append(Component.space()).append(accountButton(player)));
        return true;
    }

    /**
     * Everything {@link #transfer} would refuse - never touching a balance -
     * so screens can preview legality. Null when the payment is possible.
     */
    Component checkTransfer(final Player payer, final OfflinePlayer target, final Long amount) {
        return checkTransfer(payer, target, amount, lang.language(payer));
    }

    /**
     * Checks in order: payments switch, known recipient, not the payer, positive amount; balance
     * and permission are left to transfer.
     */
    Component checkTransfer(final Player payer, final OfflinePlayer target, final Long amount,
                                   final String language) {
        if (!on(Feature.PAYMENTS)) return featureOffText(language);
        if (target == null || !hasAccount(target.getUniqueId()))
            return lang.component(language, "common.unknown-account");
        if (target.getUniqueId().equals(payer.getUniqueId()))
            return lang.component(language, "pay.self");
        if (amount == null || amount <= 0)
            return lang.component(language, "pay.bad-amount");
        return null;
    }

    /**
     * Moves the amount from payer to target and notifies the recipient; null
     * on success, otherwise the error text.
     */
    Component transfer(final Player payer, final OfflinePlayer target, final long amount) {
        return transfer(payer, target, amount, lang.language(payer));
    }

    /** As above, with the texts in the given language. */
    Component transfer(final Player payer, final OfflinePlayer target, final long amount,
                             final String language) {
        return transfer(payer, target, amount, language, UUID.randomUUID());
    }

    /**
     * As {@link #transfer(Player, OfflinePlayer, long, String)} with a caller
     * chosen booking id for the limit reservation, whose id is also the
     * payment id in the history.
     */
    Component transfer(final Player payer, final OfflinePlayer target, final long amount,
                             final String language, final UUID bookingId) {
        if (!payer.hasPermission("xpeconomy.pay"))
            return lang.component(language, "common.no-permission");
        Component invalid = checkTransfer(payer, target, amount, language);
        if (invalid != null) return invalid;
        synchronized (transactionLock) {
            // Reserve the amount against the payer's payment limits before any balance moves.
            UUID transactionId;
            try {
                // An IOException message of "single" or "daily" names the exceeded limit; any
                // other message is reported as a storage error.
                transactionId = paymentDesk.reserve(payer.getUniqueId(), amount, on(Feature.LIMITS), bookingId);
            } catch (IOException failure) {
                String reason = failure.getMessage();
                return lang.component(language, PaymentCommands.errorKey("single".equals(reason)
                        || "daily".equals(reason) ? reason : "storage"));
            }
            long payerBefore = balance(payer);
            long targetBefore = balance(target);
            boolean paid = false;
            boolean outcomeKnown = false;
            // Suppresses the single debit and credit rows, since this method writes two "pay" rows
            // with the reservation id.
            paymentJournal.set(true);
            try {
                TransactionResult withdrawal = withdraw(payer, amount);
                if (!withdrawal.success()) {
                    outcomeKnown = true;
                    return Component.text(errorText(language, withdrawal.error()) + ".");
                }
                TransactionResult deposit = deposit(target, amount);
                if (!deposit.success()) {
                    // The refund requires the payer's balance to still be the post-debit value.
                    TransactionResult refund = undoDebit(payer, amount, withdrawal.balance(), null);
                    outcomeKnown = refund.success();
                    if (!refund.success()) {
                        owner.getLogger().severe("Payment refund failed for "
                                + payer.getUniqueId() + "; manual balance review required.");
                        // outcomeKnown stays false, so the reservation is left unsettled for the
                        // review queue.
                        throw new IllegalStateException("Payment refund outcome requires manual review");
                    }
                    return lang.component(language, "pay.reverted",
                            "error", errorText(language, deposit.error()));
                }
                paid = true;
                outcomeKnown = true;
            } finally {
                paymentJournal.remove();
                if (paid && transactionHistory != null) {
                    // The reservation id doubles as the payment id of both rows.
                    transactionHistory.record(transactionId, payer.getUniqueId(),
                            target.getUniqueId(), "pay", payerBefore, payerBefore - amount);
                    transactionHistory.record(transactionId, target.getUniqueId(),
                            payer.getUniqueId(), "pay", targetBefore, targetBefore + amount);
                }
                // A paid transfer settles as used, an early failure releases the budget; a failed
                // settle leaves the budget reserved.
                if (outcomeKnown) {
                    try { paymentDesk.settle(transactionId, paid); }
                    catch (IOException failure) {
                        owner.getLogger().warning("Payment limit reservation " + transactionId
                                + " could not be settled; budget remains reserved.");
                    }
                }
            }
        }
        // Notifications run after the lock is released.
        Player targetOnline = target.getPlayer();
        if (targetOnline != null) {
            Component line = lang.component(targetOnline, "pay.received",
                    "player", payer.getName(), "amount", formatPoints(targetOnline, amount))
                    .append(Component.space()).append(accountButton(targetOnline));
            // Returning money needs an open form, not a retyped name.
            if (targetOnline.hasPermission("xpeconomy.pay")) {
                line = line.append(Component.space()).append(core.message().chat().suggest(
                        lang.plain(targetOnline, "button.reply"),
                        lang.plain(targetOnline, "button.reply-hover",
                                "player", payer.getName()), "/pay " + payer.getName() + " "));
            }
            // The toast is used only with a HUD and the recipient's "payment-toast" preference on.
            boolean popup = client != null
                    && core.settings().prefs().bool(owner, targetOnline, "payment-toast", false)
                    && client.paymentToast(targetOnline, payer.getName(),
                            formatPoints(targetOnline, amount));
            // With a popup shown, the reply button still goes to chat.
            if (!popup) {
                core.compat().platform().sendMessage(targetOnline, line);
            } else if (targetOnline.hasPermission("xpeconomy.pay")) {
                core.compat().platform().sendMessage(targetOnline, core.message().chat().suggest(
                        lang.plain(targetOnline, "button.reply"),
                        lang.plain(targetOnline, "button.reply-hover",
                                "player", payer.getName()), "/pay " + payer.getName() + " "));
            }
        } else {
            // An offline recipient gets the payment in their away summary instead.
            noteAwayIncome(target, payer.getName(), amount);
        }

        queueFlush();
        return null;
    }

    /**
     * Handles reload, info, migration, review and history, then "give|take|set <player> <amount>
     * [reason]".
     */
    private boolean adminCommand(CommandSender sender, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            String problem = reloadSettings();
            if (problem != null) lang.send(sender, "config-error", "problem", problem);
            else lang.send(sender, "admin.reloaded");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("info")) {
            lang.send(sender, "admin.info",
                    "accounts", accounts.size(), "storage", storageText(sender));
            if (cheques != null) lang.send(sender, "cheque.admin-info",
                    "count", cheques.outstanding(),
                    "amount", formatPoints(sender, cheques.outstandingTotal()));
            if (banks != null && !banks.ledger().readable()) lang.send(sender, "bank.error.storage");
            else if (banks != null) lang.send(sender, "bank.admin-info",
                    "count", banks.ledger().size(),
                    "amount", formatPoints(sender, banks.ledger().total()));
            if (standingOrders != null && !standingOrders.book().readable())
                lang.send(sender, "standing.error.storage");
            else if (standingOrders != null) lang.send(sender, "standing.admin-info",
                    "count", standingOrders.book().size());
            if (funds != null) lang.send(sender, "fund.admin-info", "count", funds.book().size());
            if (termDeposits != null) lang.send(sender, "term.admin-info",
                    "count", termDeposits.book().size(),
                    "amount", formatPoints(sender, termDeposits.book().total()));
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("migration")) {
            previewMigration(sender); return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("review"))
            return reviewRequests(sender, args);
        if (args.length >= 1 && args[0].equalsIgnoreCase("history"))
            return adminHistory(sender, args);
        if (args.length < 3) return false;
        // Words after the amount form the reason; a reason over 200 characters rejects the
        // command.
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        if (reason.length() > 200) return false; // Caps the reason length.
        String action = args[0].toLowerCase(Locale.ROOT);
        OfflinePlayer target = resolveKnownPlayer(args[1]);
        Long amount = parsePoints(args[2]);
        if (target == null) {
            lang.send(sender, "admin.unknown-player");
            return true;
        }
        // Validate the exact public amount syntax before opening confirmation.
        if (amount == null) {
            lang.send(sender, "admin.bad-amount");
            return true;
        }
        if (!List.of("give", "take", "set").contains(action)) return false;
        // Players confirm in a dialog; the console applies immediately.
        if (sender instanceof Player player) {
            confirmAdmin(player, action, target, amount, reason);
            return true;
        }
        return applyAdmin(sender, action, target, amount, reason);
    }

    /**
     * Shows an administrative change with the balance before and after for
     * confirmation; invalid results are refused right away.
     */
    private void confirmAdmin(final Player player, final String action,
                              final OfflinePlayer target, final long amount, final String reason) {
        final long before = balance(target);
        // setBalance is an administrative correction tool deliberately allowed
        // to remove over-limit balances, so its preview uses the exact execution bound.
        final long after = switch (action) {
            case "give" -> before + amount;
            case "take" -> before - amount;
            default -> amount;
        };
        // The bound matches setBalance, so an over-limit wallet can still be lowered.
        if (after < 0L || after > Math.max(before, maximumBalance)) {
            send(player, errorText(lang.language(player), after < 0L
                    ? "error.insufficient" : "error.maximum-exceeded"), NamedTextColor.RED);
            return;
        }
        Component preview = lang.component(player, "qol.admin-preview",
                "player", displayName(target), "before", before, "after", after)
                // The reason is shown as it will be recorded.
                .append(reason.isBlank() ? Component.empty()
                        : Component.newline().append(Component.text(reason)));
        DialogButton confirm = new DialogButton(lang.component(player, "transfer.confirm"),
                (p, response) -> {
                    if (!p.hasPermission("xpeconomy.admin")) {
                        lang.send(p, "common.no-permission");
                        return;
                    }
                    // If the balance changed meanwhile, show a fresh preview.
                    synchronized (transactionLock()) {
                        if (balance(target) == before) applyAdmin(p, action, target, amount, reason);
                        else confirmAdmin(p, action, target, amount, reason);
                    }
                });
        showDialog(player, new DialogRequest(
                lang.component(player, "web.ui.admin.confirm-title"),
                List.of(DialogBody.plainMessage(preview)), List.of(), List.of(confirm),
                p -> p.isOnline() && owner.isEnabled(), () -> { }));
    }

    void showDialog(final Player player, final DialogRequest dialog) {
        core.dialogs().open(owner, player, dialog);
    }

    /**
     * Executes the change itself. Returns false for an action outside the
     * set, so the caller can fall through to the usage line. The adjustment
     * is journaled under the same lock as the balance change.
     */
    private boolean applyAdmin(final CommandSender sender, final String action,
                               final OfflinePlayer target, final long amount, final String reason) {
        TransactionResult result;
        synchronized (transactionLock) {
            long before = balance(target);
            // Suppresses the plain debit, credit or set row; an adjustment row with actor and
            // reason is written instead.
            paymentJournal.set(true);
            try {
                result = adminChange(action, target, amount);
            } finally {
                paymentJournal.remove();
            }
            if (result != null && result.success() && transactionHistory != null) {
                transactionHistory.adjustment(target.getUniqueId(), sender.getName(),
                        action, reason, before, result.balance());
            }
        }
        if (result == null) return false;
        if (!result.success()) {
            send(sender, errorText(lang.language(sender), result.error()) + ".",
                    NamedTextColor.RED);
            return true;
        }
        lang.send(sender, "admin.new-balance",
                "player", displayName(target),
                "amount", formatPoints(sender, result.balance()));
        queueFlush();
        return true;
    }

    /// Previews the legacy balance files on the storage thread, after the current state was queued for saving.
    private void previewMigration(CommandSender sender) {
        if (!ready || storageExecutor == null) { lang.send(sender, "storage.loading"); return; }
        Path folder = owner.getDataFolder().toPath();
        // The flush is queued on the same single thread first, so the current state is saved
        // before the files are read.
        queueFlush();
        storageExecutor.execute(() -> {
            List<MigrationPreview> previews = new ArrayList<>();
            try {
                for (String source : List.of("balances.yml", "data/balances.yml")) {
                    Path path = folder.resolve(source);
                    if (!Files.isRegularFile(path)) continue;
                    previews.add(MigrationPreview.inspect(path, source.equals("balances.yml"),
                            folder.resolve("migration-backups")));
                }
                Bukkit.getScheduler().runTask(owner, () -> {
                    if (previews.isEmpty()) lang.send(sender, "admin.migration-empty");
                    for (MigrationPreview preview : previews) {
                        lang.send(sender, "admin.migration-preview",
                                "accounts", preview.accounts(), "xp", preview.xp(),
                                "backup", preview.backup().getFileName());
                    }
                });
            } catch (Exception failure) {
                owner.getLogger().warning("Migration preview failed: " + failure);
                Bukkit.getScheduler().runTask(owner,
                        () -> lang.send(sender, "admin.migration-failed"));
            }
        });
    }

    /**
     * Lists payment requests stuck in processing with their journal evidence,
     * or resolves one as paid or unpaid after confirmation.
     */
    private boolean reviewRequests(CommandSender sender, String[] args) {
        if (paymentDesk == null || !paymentDesk.readable()) {
            lang.send(sender, "requests.error.storage");
            return true;
        }
        if (args.length == 1) {
            List<PaymentDesk.Request> queue = paymentDesk.processing();
            lang.send(sender, "requests.queue", "count", queue.size());
            for (PaymentDesk.Request request : queue) {
                // A completed transfer writes two rows under its id, so the count suggests whether
                // money moved.
                int evidence = transactionHistory == null
                        ? 0 : transactionHistory.paymentRows(request.id());
                lang.send(sender, "requests.evidence",
                        "id", request.id(), "payer", displayName(player(request.payer())),
                        "payee", displayName(player(request.payee())),
                        "amount", request.amount(), "rows", evidence);
            }
            return true;
        }
        if (args.length != 3 || !List.of("paid", "unpaid").contains(args[2])) return false;
        final UUID id;
        try { id = UUID.fromString(args[1]); }
        catch (IllegalArgumentException invalid) { return false; }
        // The permission is checked again when the confirmation is accepted.
        final Runnable resolve = () -> {
            if (!sender.hasPermission("xpeconomy.admin")) {
                lang.send(sender, "common.no-permission");
                return;
            }
            try {
                paymentDesk.resolve(id, args[2].equals("paid"), sender.getName());
                lang.send(sender, "requests.resolved", "id", id, "result", args[2]);
            } catch (IOException failure) {
                lang.send(sender, PaymentCommands.errorKey(failure.getMessage()));
            }
        };
        if (sender instanceof Player p)
            core.dialogs().confirm(owner, p, lang.plain(p, "requests.review-title"),
                    id + " → " + args[2], resolve, () -> { },
                    v -> v.isOnline() && owner.isEnabled());
        else resolve.run();
        return true;
    }

    /**
     * The operator view of a player's journal: the same rows the player sees
     * in {@code /history}, with booking ids, the recorded actor and reason.
     * The count is capped.
     */
    private boolean adminHistory(final CommandSender sender, final String[] args) {
        if (args.length < 2 || args.length > 3) {
            lang.send(sender, "admin.history-usage");
            return true;
        }
        final Integer count = args.length == 3 ? adminHistoryCount(args[2]) : Integer.valueOf(10);
        if (count == null) {
            lang.send(sender, "admin.history-usage");
            return true;
        }
        final OfflinePlayer target = resolveKnownPlayer(args[1]);
        if (target == null || !hasAccount(target.getUniqueId())) {
            lang.send(sender, "admin.unknown-player");
            return true;
        }
        if (transactionHistory == null || !transactionHistory.readable()) {
            lang.send(sender, "history.unavailable");
            return true;
        }
        final List<TransactionHistory.Booking> rows =
                transactionHistory.recent(target.getUniqueId(), count);
        final String name = displayName(target);
        if (rows.isEmpty()) {
            lang.send(sender, "admin.history-empty", "player", name);
            return true;
        }
        lang.send(sender, "admin.history-header", "player", name, "count", rows.size());
        for (final TransactionHistory.Booking b : rows) {
            final OfflinePlayer other = b.counterparty() == null ? null : player(b.counterparty());
            String detail = other == null ? "-" : displayName(other);
            if (b.actor() != null) {
                detail = b.actor() + " (" + b.action() + ")"
                        + (b.reason() == null || b.reason().isBlank() ? "" : " — " + b.reason());
            }
            lang.send(sender, "admin.history-row",
                    "id", b.paymentId(), "time", Instant.ofEpochMilli(b.time()),
                    "cause", lang.component(sender, historyCause(b.cause())),
                    "delta", b.after() - b.before(), "balance", b.after(),
                    "other", detail);
        }
        return true;
    }

    /** Row count for the operator history: 1 to 50, otherwise null. */
    static Integer adminHistoryCount(final String text) {
        // Worked values: "007" gives 7, "0" and "51" give null, and "1000" fails the three-digit
        // pattern.
        if (text == null || !text.matches("\\d{1,3}")) return null;
        final int value = Integer.parseInt(text);
        return value >= 1 && value <= 50 ? value : null;
    }

    @Override
    Object transactionLock() {
        return transactionLock;
    }

    /**
     * Set while a composite booking records its own journal rows, so the
     * single debit and credit steps do not journal themselves.
     */
    private final ThreadLocal<Boolean> paymentJournal = ThreadLocal.withInitial(() -> false);

    /** The bank wallet: bookings that land in the history as bank rows. */
    BankTransfers.Wallet bankWallet() {
        return new BankTransfers.Wallet() {
            public TransactionResult take(UUID player, long amount) {
                return book(player(player), amount, false, "bank");
            }
            public TransactionResult give(UUID player, long amount) {
                return book(player(player), amount, true, "bank");
            }
            public TransactionResult refund(UUID player, long amount, long after) {
                return undoDebit(player(player), amount, after, "bank");
            }
            public PendingBookings.Intent intent(UUID player, long before, long after) {
                return pendingIntent(player, before, after);
            }
        };
    }

    /** Monotonic sequence seeded from the clock in microseconds. */
    private final AtomicLong intentSeq = new AtomicLong();

    PendingBookings.Intent pendingIntent(final UUID player, final long before, final long after) {
        // Worked example: last 5_000_000_000 and clock × 1000 = 4_999_999_000 give 5_000_000_001,
        // so sequences keep rising even within one millisecond or when the clock steps back.
        final long seq = intentSeq.updateAndGet(last -> Math.max(last + 1L, System.currentTimeMillis() * 1000L));
        // The current revision is recorded with the intent for later acknowledgement.
        return new PendingBookings.Intent(player, before, after, seq, revision.get());
    }

    /**
     * On reload, a bank or standing-order ledger repaired on disk is loaded
     * again when its pending bookings match the live balances. Runs under
     * {@link #transactionLock}.
     */
    private void recoverLedgers() {
        // Replaces an unreadable ledger only when its repaired file loads and its pending bookings
        // agree with live balances.
        synchronized (transactionLock) {
            final Path data = owner.getDataFolder().toPath().resolve("data");
            if (banks != null && !banks.ledger().readable()
                    && Files.isRegularFile(data.resolve("banks.json"))) {
                final BankLedger repaired = new BankLedger(data.resolve("banks.json"), core.data().files());
                if (repaired.readable() && recoverIntents(repaired.pending())) {
                    // Rebasing on a fresh revision keeps the old journal from being replayed
                    // again.
                    repaired.rebase(revision.incrementAndGet());
                    banks = new Banks(this, core, repaired);
                    owner.getLogger().info("Repaired bank ledger loaded.");
                }
            }
            if (standingOrders != null && !standingOrders.book().readable()
                    && Files.isRegularFile(data.resolve("standing-orders.json"))) {
                final StandingOrderBook repaired = new StandingOrderBook(
                        data.resolve("standing-orders.json"), core.data().files());
                if (repaired.readable() && recoverIntents(repaired.pending())) {
                    repaired.rebase(revision.incrementAndGet());
                    standingOrders = new StandingOrders(this, core, repaired);
                    standingOrders.afterDowntime();
                    owner.getLogger().info("Repaired standing-order ledger loaded.");
                }
            }
        }
    }

    /** Replays the intents, or reports non-equivalence without touching the balances. */
    private boolean recoverIntents(final List<PendingBookings.Intent> intents) {
        // Recovery fails as soon as an intent names an unknown account.
        final Map<UUID, Long> balances = new HashMap<>();
        for (final PendingBookings.Intent intent : intents) {
            // Unknown accounts cannot be replayed. The ledger is then
            // deliberately treated as not equivalent.
            if (!accounts.containsKey(intent.account())) return false;
            balances.computeIfAbsent(intent.account(), id -> balance(player(id)));
        }
        // Each account's latest intent after ordering by sequence must equal its replayed balance;
        // any mismatch keeps the ledger locked.
        final Map<UUID, Long> changes = PendingBookings.replay(intents, balances);
        // Every account's latest recorded state must match the replayed balance.
        final HashMap<UUID, Long> latest = new HashMap<>();
        intents.stream().sorted(Comparator.comparingLong(PendingBookings.Intent::seq))
                .forEach(intent -> latest.put(intent.account(), intent.after()));
        for (final Map.Entry<UUID, Long> entry : latest.entrySet()) {
            if (!entry.getValue().equals(changes.getOrDefault(entry.getKey(),
                    balances.get(entry.getKey())))) {
                owner.getLogger().warning("Repaired ledger still locked: verify pending bookings for "
                        + entry.getKey());
                return false;
            }
        }
        // Replayed balances are written and pushed into online players' XP.
        changes.forEach((id, amount) -> {
            final StoredAccount account = accounts.get(id);
            updateAccount(id, account.name(), amount, account.initialized(), true);
        });
        return true;
    }

    /**
     * Replays bookings the ledgers recorded but the balances did not save
     * before the last stop, then rebases all ledgers on a new revision.
     */
    private void replayPendingBookings() {
        final List<PendingBookings.Intent> intents = new ArrayList<>();
        if (banks != null) intents.addAll(banks.ledger().pending());
        if (standingOrders != null) intents.addAll(standingOrders.book().pending());
        if (termDeposits != null) intents.addAll(termDeposits.book().pending());
        if (funds != null) intents.addAll(funds.book().pending());
        if (intents.isEmpty()) return;
        final Map<UUID, Long> saved = new HashMap<>();
        accounts.forEach((uuid, account) -> saved.put(uuid, account.balance()));
        final Map<UUID, Long> replayed = PendingBookings.replay(intents, saved);
        replayed.forEach((uuid, balance) -> {
            final StoredAccount account = accounts.get(uuid);
            if (account != null) {
                // XP is not applied here; handleJoin applies it for online players after startup.
                updateAccount(uuid, account.name(), balance, account.initialized(), false);
            }
        });
        // All ledgers rebase on one new revision, so their journals clear once a save reaches it.
        final long current = revision.incrementAndGet();
        if (banks != null) banks.ledger().rebase(current);
        if (standingOrders != null) standingOrders.book().rebase(current);
        if (termDeposits != null) termDeposits.book().rebase(current);
        if (funds != null) funds.book().rebase(current);
        if (!replayed.isEmpty()) {
            owner.getLogger().warning("Restored " + replayed.size() + " player balance(s) from "
                    + "bank or standing-order bookings that were not saved before the last stop.");
        }
    }

    /**
     * Clears the ledger journals up to the saved revision. A failure keeps
     * them, which is harmless.
     */
    private void acknowledgeBookings(final long savedRevision) {
        try {
            if (banks != null) banks.ledger().acknowledge(savedRevision);
            if (standingOrders != null) standingOrders.book().acknowledge(savedRevision);
            if (termDeposits != null) termDeposits.book().acknowledge(savedRevision);
            if (funds != null) funds.book().acknowledge(savedRevision);
        } catch (IOException | RuntimeException failure) {
            DebugMessages.mid("[XPVaultEconomy] Booking journal not cleared (kept, harmless): " + failure);
        }
    }

    /**
     * Booking channel of the bank, fund and term wallets: the debit or
     * credit lands in {@link TransactionHistory} with the given cause.
     */
    private TransactionResult book(OfflinePlayer player, long amount, boolean credit, String cause) {
        synchronized (transactionLock) {
            long before = balance(player);
            paymentJournal.set(true);
            TransactionResult result;
            try {
                result = credit ? deposit(player, amount) : withdraw(player, amount);
            } finally {
                paymentJournal.remove();
            }
            if (result.success() && transactionHistory != null)
                transactionHistory.record(UUID.randomUUID(), player.getUniqueId(),
                        null, cause, before, result.balance());
            return result;
        }
    }

    /** Executes one due standing order; null on success, otherwise an error key. */
    String standingPayment(final StandingOrderBook.Order order) {
        final OfflinePlayer payer = player(order.payer());
        final OfflinePlayer payee = player(order.payee());
        if (!hasAccount(order.payee()) || !hasAccount(order.payer())) return "standing.error.account";

        final Player online = payer.getPlayer();
        // An offline payer is not checked for the permission.
        if (online != null && !online.hasPermission("xpeconomy.standing")) return "standing.error.permission";

        final long amount = order.amount();
        synchronized (transactionLock) {
            final long payerBefore = balance(payer);
            final long payeeBefore = balance(payee);
            // Both checks run before the reservation, so no budget is reserved for a payment that
            // cannot happen.
            if (payerBefore < amount) return "standing.error.insufficient";
            if (amount > maximumBalance - payeeBefore) return "standing.error.payee-full";

            // Reserve the amount against the payer's payment limits.
            final UUID reservation;
            try {
                // The reservation id also becomes the payment id of both history rows.
                reservation = paymentDesk.reserve(order.payer(), amount, on(Feature.LIMITS));
            } catch (IOException failure) {
                String reason = failure.getMessage();
                return "single".equals(reason) || "daily".equals(reason)
                        ? "standing.error.limit" : "standing.error.storage";
            }
            boolean paid = false;
            boolean outcomeKnown = false;

            paymentJournal.set(true);
            try {
                TransactionResult withdrawal = withdraw(payer, amount);
                if (!withdrawal.success()) {
                    outcomeKnown = true;
                    return "standing.error.insufficient";
                }
                TransactionResult deposit = deposit(payee, amount);
                if (!deposit.success()) {
                    TransactionResult refund = undoDebit(payer, amount, withdrawal.balance(), null);
                    outcomeKnown = refund.success();
                    if (!refund.success()) {
                        owner.getLogger().severe("Standing order #" + order.id() + ": refund to "
                                + order.payer() + " failed; manual balance review required.");
                        throw new IllegalStateException("Standing order refund outcome requires manual review");
                    }
                    return "standing.error.payee-full";
                }
                // Stage the bookings so a stop before the next save can replay them.
                if (standingOrders != null) standingOrders.book().stage(List.of(
                        pendingIntent(order.payer(), payerBefore, withdrawal.balance()),
                        pendingIntent(order.payee(), payeeBefore, deposit.balance())));
                paid = true;
                outcomeKnown = true;
            } finally {
                paymentJournal.remove();
                if (paid && transactionHistory != null) {
                    transactionHistory.record(reservation, order.payer(), order.payee(),
                            "standing", payerBefore, payerBefore - amount);
                    transactionHistory.record(reservation, order.payee(), order.payer(),
                            "standing", payeeBefore, payeeBefore + amount);
                }
                if (outcomeKnown) {
                    try { paymentDesk.settle(reservation, paid); }
                    catch (IOException failure) {
                        owner.getLogger().warning("Payment limit reservation " + reservation
                                + " could not be settled; budget remains reserved.");
                    }
                }
            }
        }
        // Only an offline payee gets an away-income entry; a missing payer name is shown as "?".
        noteAwayIncome(payee, Optional.ofNullable(payer.getName()).orElse("?"), amount);
        return null;
    }

    /** Opens the bank list. */
    void openBanks(final Player player) {
        if (banks != null) banks.openList(player, null);
    }

    /** Opens the dialog adding target to one of the viewer's banks. */
    void openAddBankMember(final Player viewer, final Player target) {
        if (banks != null) banks.openAddMember(viewer, target);
    }

    /**
     * Whether viewer can add target to a bank: banks are on and readable,
     * the viewer may use banks, the target is someone else with an account,
     * and the viewer owns a bank the target is not a member of.
     */
    boolean canAddBankMember(final Player viewer, final Player target) {
        // Requires a bank the viewer owns in which the target is not yet a member.
        return banks != null && banks.enabled() && banks.ledger().readable()
                && viewer.hasPermission("xpeconomy.bank")
                && !viewer.getUniqueId().equals(target.getUniqueId())
                && hasAccount(target.getUniqueId())
                && !banks.ownedWithout(viewer.getUniqueId(), target.getUniqueId()).isEmpty();
    }

    /** Gates for the menu entries. */
    boolean banksEnabled() {
        return banks != null && banks.enabled();
    }

    boolean standingOrdersEnabled() {
        return standingOrders != null && standingOrders.enabled();
    }

    boolean termDepositsEnabled() {
        return termDeposits != null && termDeposits.enabled();
    }

    boolean fundsEnabled() { return funds != null && funds.enabled(); }

    /** Menu entry of the donation goals. */
    void openFunds(final Player player) {
        if (funds != null) funds.openList(player, null);
    }

    /** The fund wallet: bookings that land in the history as fund rows. */
    BankTransfers.Wallet fundWallet() {
        return new BankTransfers.Wallet() {
            public TransactionResult take(UUID player, long amount) {
                return book(player(player), amount, false, "fund");
            }
            public TransactionResult give(UUID player, long amount) {
                return book(player(player), amount, true, "fund");
            }
            public TransactionResult refund(UUID player, long amount, long after) {
                return undoDebit(player(player), amount, after, "fund");
            }
            public PendingBookings.Intent intent(UUID player, long before, long after) {
                return pendingIntent(player, before, after);
            }
        };
    }

    void openTermDeposits(final Player player) {
        if (termDeposits != null) termDeposits.openList(player, null);
    }

    /** The term-deposit wallet: bookings that land in the history as term rows. */
    BankTransfers.Wallet termWallet() {
        return new BankTransfers.Wallet() {
            public TransactionResult take(UUID player, long amount) {
                return book(player(player), amount, false, "term");
            }
            public TransactionResult give(UUID player, long amount) {
                return book(player(player), amount, true, "term");
            }
            public TransactionResult refund(UUID player, long amount, long after) {
                return undoDebit(player(player), amount, after, "term");
            }
            public PendingBookings.Intent intent(UUID player, long before, long after) {
                return pendingIntent(player, before, after);
            }
        };
    }

    void openStandingOrders(final Player player) {
        if (standingOrders != null) standingOrders.openList(player, null);
    }

    /** Chat-button entry point with a prefilled recipient. */
    void openStandingOrderTo(final Player player, final String target) {
        if (standingOrders != null) standingOrders.openCreate(player, target, null);
    }

    @Override boolean bankDepositsEnabled() { return on(Feature.BANK_DEPOSITS); }

    /**
     * The bank ledger offered through the Vault API; null unless banks are
     * on and {@code banks.vault-api} is set.
     */
    @Override BankLedger vaultBanks() {
        // Null unless banks are on and banks.vault-api is true in the config.
        return banks != null && banks.enabled()
                && owner.getConfig().getBoolean("banks.vault-api", false)
                ? banks.ledger() : null;
    }

    /**
     * Returns null for an unknown action; applyAdmin turns that into false.
     */
    TransactionResult adminChange(String action, OfflinePlayer target, long amount) {
        TransactionResult result = switch (action) {
            case "give" -> deposit(target, amount);
            case "take" -> withdraw(target, amount);
            case "set" -> setBalance(target, amount);
            default -> null;
        };
        // A journaled caller queues its own flush, and off-thread callers wait for the timer.
        if (result != null && result.success() && !paymentJournal.get()
                && Bukkit.isPrimaryThread()) queueFlush();
        return result;
    }

    int accountCount() { return accounts.size(); }

    private String storageText(CommandSender viewer) {
        return storageText(lang.language(viewer));
    }

    String storageText(final String language) {
        // The yaml text always names data/balances.yml.
        return store instanceof SharedBalanceStore shared
                ? lang.plain(language, "storage.mysql", "table", shared.table())
                : lang.plain(language, "storage.yaml", "file", "data/balances.yml");
    }

    /// Parses a command amount up to the balance limit; null when invalid.
    Long parsePoints(String text) {
        // Amount syntax and range are checked by EconomySettings against the current limit.
        return EconomySettings.parseCommandAmount(text, maximumBalance);
    }

    Component accountButton(CommandSender viewer) {
        // Empty while the account menu is off, so callers append it unconditionally.
        if (!on(Feature.ACCOUNT_MENU)) return Component.empty();
        return core.message().chat().button(lang.plain(viewer, "button.account"),
                lang.plain(viewer, "button.account-hover"), this::openAccount);
    }

    private void send(CommandSender sender, String message, NamedTextColor color) {
        core.compat().platform().sendMessage(sender,
                Component.text(message, color));
    }

    /**
     * Completion never creates accounts; it suggests pages, ids, bank members and names the sender
     * may already act on.
     */
    List<String> complete(CommandSender sender, String command, String[] args) {
        if (!ready) return List.of();
        if (command.equalsIgnoreCase("baltop"))
            return sender.hasPermission("xpeconomy.top") && args.length == 1
                    ? filter(pageSuggestions(accounts.size(), topPageSize()), args[0]) : List.of();
        // Completion may suggest public identities only; unlike execution it must not
        // create or guess accounts merely because an online name or UUID is visible.
        if (!command.equalsIgnoreCase("money") && !command.equalsIgnoreCase("pay")) {
            if (args.length == 2 && (args[0].equalsIgnoreCase("top")
                    || args[0].equalsIgnoreCase("rangliste")))
                return sender.hasPermission("xpeconomy.top")
                        ? filter(pageSuggestions(accounts.size(), topPageSize()), args[1])
                        : List.of();
            // Storage-backed ids for the third argument of fund and term commands,
            // limited to what the player may act on.
            EconomyCommandRoute route = EconomyCommandRoute.parse(args);
            // The third argument of fund cancel and term withdraw suggests ids the player may act
            // on.
            if (sender instanceof Player p && args.length == 3 && !route.permission().isEmpty()
                    && p.hasPermission(route.permission())) {
                if (route.action().equals("fund") && args[1].equalsIgnoreCase("cancel")
                        && funds != null) {
                    return filter(funds.book().all().stream()
                            .filter(f -> f.owner().equals(p.getUniqueId())
                                    || p.hasPermission("xpeconomy.admin"))
                            .map(f -> Integer.toString(f.id())).toList(), args[2]);
                }
                if (route.action().equals("term") && args[1].equalsIgnoreCase("withdraw")
                        && termDeposits != null) {
                    return filter(termDeposits.book().of(p.getUniqueId()).stream()
                            .map(t -> Integer.toString(t.id())).toList(), args[2]);
                }
            }
            if (sender instanceof Player bankPlayer && args.length == 4
                    && route.action().equals("bank")
                    && bankPlayer.hasPermission("xpeconomy.bank") && banks != null) {
                // Bank suggestions go only to members or admins.
                final BankLedger.Bank bank = banks.ledger().get(args[2]).orElse(null);
                // Only members and administrators get suggestions for a bank.
                if (bank == null || !bank.member(bankPlayer.getUniqueId())
                        && !bankPlayer.hasPermission("xpeconomy.admin")) return List.of();
                if (args[1].equalsIgnoreCase("history"))
                    return filter(pageSuggestions(bank.log().size(), 10), args[3]);
                if (args[1].equalsIgnoreCase("policy") || args[1].equalsIgnoreCase("remove")) {
                    return filter(bank.members().stream().map(this::player)
                            .map(this::displayName).toList(), args[3]);
                }
            }
            return EconomyTab.complete(sender, args, webAvailable(),
                    lang == null ? null : lang.plain(sender, "command.account"),
                    () -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(),
                    () -> sender instanceof Player player && paymentDesk != null && paymentDesk.readable()
                            ? paymentDesk.openIncoming(player.getUniqueId()).stream().map(UUID::toString).toList()
                            : List.of(),
                    () -> banks == null ? List.of()
                            : (sender instanceof Player player ? banks.ledger().of(player.getUniqueId())
                            : banks.ledger().all()).stream().map(BankLedger.Bank::name).toList(),
                    () -> sender instanceof Player player && standingOrders != null
                            ? standingOrders.book().of(player.getUniqueId()).stream()
                            .map(o -> Integer.toString(o.id())).toList() : List.of(),
                    () -> sender instanceof Player player
                            && paymentDesk != null && paymentDesk.readable()
                            ? paymentDesk.openOutgoing(player.getUniqueId())
                            .stream().map(UUID::toString).toList() : List.of(),
                    () -> sender instanceof Player player ? favorites(player).stream()
                            .map(PersonalEconomyPrefs.Payee::name).toList() : List.of());
        }
        // The direct /money and /pay commands suggest online names and sample amounts.
        final EconomyCommandRoute direct = EconomyCommandRoute.parse(command, args);
        if (!sender.hasPermission(direct.permission())) return List.of();
        if (args.length == 1 && (direct.action().equals("pay")
                || sender.hasPermission("xpeconomy.balance.others")))
            return onlineNames(args[0]);
        if (args.length == 2 && direct.action().equals("pay"))
            return filter(List.of("10", "100", "1000"), args[1]);
        return List.of();
    }

    /** Page numbers for completion, at most nine. */
    static List<String> pageSuggestions(int accounts, int pageSize) {
        // Worked example: 45 accounts at 10 per page give pages 1–5; 1_000 accounts stop at 9; a
        // page size of 0 counts as 1.
        int pages = Math.max(1, (accounts + Math.max(1, pageSize) - 1) / Math.max(1, pageSize));
        return IntStream.rangeClosed(1, Math.min(9, pages))
                .mapToObj(Integer::toString).toList();
    }

    private List<String> onlineNames(String prefix) {
        return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), prefix);
    }

    private List<String> filter(List<String> values, String prefix) {
        // Case-insensitive prefix match.
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * Payout in whole XP, the carried fraction below 1, and the new streak length after paying.
     */
    record RewardGrant(long payout, double fractionalXp, long completedIntervals) {}
}
