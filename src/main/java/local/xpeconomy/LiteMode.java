/*
 * Runs an economy whose balance is each online player's own vanilla experience. On enable it
 * checks config.yml, registers Vault v1 and v2 providers that call back into this class, listens
 * for joins, and records each player's first-seen XP in their persistent data. Balances are
 * computed from level and bar progress. Deposits and withdrawals rewrite level, bar and total
 * experience on the server thread, and every other account operation just reflects who is online.
 */
package local.xpeconomy;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

final class LiteMode extends EconomyAccounts implements EconomyPlugin.Mode, Listener {
    static final String START_XP_KEY = "lite_start_xp";
    static final String NOTICE = "Running in Lite mode. Install Vystorm Core for menus, settings and more: https://www.spigotmc.org/resources/vystorm-core.139848/";
    private final JavaPlugin owner;

    LiteMode(JavaPlugin owner) { this.owner = owner; }

    @Override public void onEnable() {
        var server = owner.getServer();
        var config = new File(owner.getDataFolder(), "config.yml");
        // A broken config stops startup before any provider is registered, so no economy service
        // exists while the file cannot be parsed.
        var problem = YamlCheck.problem(config);
        if (problem != null) {
            owner.getLogger().severe("config.yml has a YAML error at " + problem + ". Economy startup stopped.");
            server.getPluginManager().disablePlugin(owner);
            return;
        }
        var services = server.getServicesManager();
        // Both Vault interfaces are registered at Highest priority, so lookups by either one
        // prefer these providers over lower-priority ones.
        services.register(Economy.class, new XPEconomyProvider(this), owner, ServicePriority.Highest);
        services.register(net.milkbowl.vault2.economy.Economy.class, new XPEconomyProviderV2(this), owner, ServicePriority.Highest);
        server.getPluginManager().registerEvents(this, owner);
        // Players already online at enable never fire a join event, so their starting value is
        // recorded here instead.
        server.getOnlinePlayers().forEach(this::rememberStartingBalance);
        owner.getLogger().info(NOTICE);
    }

    @Override public void onDisable() { owner.getServer().getServicesManager().unregisterAll(owner); }

    @EventHandler public void onJoin(PlayerJoinEvent event) {
        var player = event.getPlayer();
        rememberStartingBalance(player);
        // Every joining player gets a starting value recorded, but only operators see the notice
        // in chat.
        if (player.isOp()) player.sendMessage(NOTICE);
    }

    // Stores the player's XP the first time they are seen; later visits keep the original value.
    private void rememberStartingBalance(Player player) {
        var key = new NamespacedKey(owner, START_XP_KEY);
        var store = player.getPersistentDataContainer();
        if (store.has(key, PersistentDataType.LONG)) return;
        store.set(key, PersistentDataType.LONG, points(player));
    }

    // Total experience points from the level and the progress towards the next level.
    static long points(Player player) {
        long level = player.getLevel();
        if (level > 30_000L) return Integer.MAX_VALUE;
        // Piecewise totals for reaching a level. Level 10 gives 10*16 = 160, level 20 gives (2000
        // - 1620 + 720)/2 = 550, and level 40 gives (14400 - 13000 + 4440)/2 = 2920. Both halved
        // numerators are always even, so the division is exact.
        long base = level <= 16 ? level * (level + 6)
                : level <= 31 ? (5 * level * level - 81 * level + 720) / 2
                : (9 * level * level - 325 * level + 4_440) / 2;
        // Adds the partial level, because getExp is the bar's fraction: 0.5 of a 20-point level
        // adds 10.
        return base + Math.round(player.getExp() * player.getExpToLevel());
    }

    @Override long balance(OfflinePlayer account) {
        var online = account.getPlayer();
        // XP is read from the live entity, so offline players read as 0.
        return online == null ? 0 : points(online);
    }

    @Override TransactionResult withdraw(OfflinePlayer player, long amount) {
        return change(player, amount, false);
    }

    @Override TransactionResult deposit(OfflinePlayer player, long amount) {
        return change(player, amount, true);
    }

    private TransactionResult change(OfflinePlayer account, long amount, boolean deposit) {
        // Player state is changed only on the main thread; off-thread calls fail with balance 0
        // without reading XP.
        if (!Bukkit.isPrimaryThread()) return TransactionResult.failure(0, "XP changes require the server thread.");
        var player = account.getPlayer();
        if (player == null) return TransactionResult.failure(0, "The player must be online.");
        long old = points(player);
        // Negative amounts and amounts above the 2,000,000,000 cap are rejected before the
        // direction is applied; every failure reports the unchanged balance.
        if (amount < 0 || amount > maxBalance()) return TransactionResult.failure(old, "Invalid XP amount.");
        long updated = deposit ? old + amount : old - amount;
        // For example, withdrawing 100 from 60 gives -40 and fails with nothing changed.
        if (updated < 0) return TransactionResult.failure(old, "Not enough XP.");
        if (updated > maxBalance()) return TransactionResult.failure(old, "Maximum balance exceeded.");
        // A zero amount succeeds without touching the player.
        if (amount > 0) {
            long[] progress = BalanceRanking.levelProgress(updated);
            // The result is used as level, points into that level and points that level needs; the
            // last two give the bar fraction.
            player.setLevel((int) progress[0]);
            player.setExp((float) progress[1] / progress[2]);
            // The int cast cannot overflow, because updated is at most 2,000,000,000, below
            // Integer.MAX_VALUE.
            player.setTotalExperience((int) updated);
        }
        return TransactionResult.success(amount, updated);
    }

    @Override boolean isEnabled() { return owner.isEnabled(); }
    @Override OfflinePlayer resolveKnownPlayer(String name) { return name == null ? null : Bukkit.getPlayerExact(name); }
    /**
     * An account exists only while its player is online, so createAccount cannot create one and
     * only reports that.
     */
    @Override boolean hasAccount(UUID uuid) { return Bukkit.getPlayer(uuid) != null; }
    @Override boolean createAccount(OfflinePlayer player) { return player.isOnline(); }
    @Override boolean createAccount(UUID uuid, String name) { return hasAccount(uuid); }
    @Override boolean renameAccount(UUID uuid, String name) { return false; }
    @Override Optional<String> accountName(UUID uuid) { return Optional.ofNullable(Bukkit.getPlayer(uuid)).map(Player::getName); }
    @Override Map<UUID, String> accountNames() {
        return Bukkit.getOnlinePlayers().stream()
                .collect(Collectors.toMap(OfflinePlayer::getUniqueId, Player::getName));
    }
    @Override long maxBalance() { return 2_000_000_000L; }
    @Override String currencyPlural() { return "XP"; }
    @Override String currencySingular() { return "XP"; }
    @Override String formatPointsForApi(long points) { return points + " XP"; }
    @Override String apiLanguage() { return "en"; }
    @Override String errorText(String language, String key) { return key; }
    /**
     * The values argument is ignored, and unknown keys fall back to the unsupported-currency text.
     */
    @Override String apiText(String key, Object... values) {
        return switch (key) {
            case "vault.invalid-amount", "vault.invalid-amount-value" -> "Use a whole, non-negative XP amount.";
            case "vault.unknown-account" -> "The player must be online.";
            case "vault.no-banks" -> "Banks require Vystorm Core.";
            default -> "Unsupported currency.";
        };
    }
    /**
     * Returning null means this mode has no bank ledger.
     */
    @Override BankLedger vaultBanks() { return null; }
    @Override Object transactionLock() { return this; }
}
