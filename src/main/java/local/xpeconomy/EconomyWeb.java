/*
 * Connects the economy to a module in the core's web layer. register builds the module with an
 * account snapshot and seven routes. Each handler reads its query or body, does its game-state
 * work inside request.sync, and answers with JSON from EconomyWebJson or the private account and
 * target helpers. The two routes that change balances, /pay and /admin/change, parse their body
 * first and then run through deduped, so a repeated requestId from the same player is handled by
 * the shared RequestDedupe. The permissions map is written by push and meta and read by meta, so
 * an offline player's page can still report what they may do.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.web.WebException;
import Vystorm.vystorm_core.web.WebModule;
import Vystorm.vystorm_core.web.WebOpenResult;
import Vystorm.vystorm_core.web.WebRequest;
import Vystorm.vystorm_core.web.WebResponse;
import Vystorm.vystorm_core.web.WebRoute;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/// Web UI for XP Vault Economy.
///
/// Routes:
/// - `GET  /meta`           — currency, limits, reward rates and what the player may do.
/// - `GET  /account`        — the player's own account.
/// - `GET  /top`            — paged leaderboard.
/// - `GET  /lookup?name=`   — other player's visible balance (`xpeconomy.balance.others`).
/// - `POST /pay`            — validated through `checkTransfer` → `transfer`,
///   deduplicated by request id, permission rechecked.
/// - `GET  /admin/info`     — account count and storage.
/// - `POST /admin/change`   — give/take/set through `adminChange` (`xpeconomy.admin`).
final class EconomyWeb {
    /**
     * Module id shared by register, unregister, available, open, push and configChanged.
     */
    static final String MODULE = "economy";
    /**
     * Node guarding the /pay route; pay rechecks it on the online payer when the work actually
     * runs.
     */
    private static final String PAY = "xpeconomy.pay";
    private static final String TOP = "xpeconomy.top";
    /**
     * Guards both admin routes; requireAdminIfOnline and lookup also check it against the online
     * viewer.
     */
    private static final String ADMIN = "xpeconomy.admin";
    private static final String OTHERS = "xpeconomy.balance.others";

    /// How long a `/top` request waits for the leaderboard before giving up.
    private static final long WAIT_MILLIS = 8_000L;

    /**
     * Plugin facade through which every balance read, transfer, admin change and text lookup goes.
     */
    private final XPVaultEconomy plugin;
    private final API core;
    private final Lang lang;

    /// The permission nodes the page cares about. `defaults` evaluates the
    /// nodes' defaults for a player who is not online.
    private record Permissions(boolean pay, boolean top, boolean admin, boolean others) {
        /**
         * The nodes cannot be asked of an offline player, so each node's registered default is
         * applied to the player's op status, e.g. a node whose default is op comes out true only
         * for an operator.
         */
        static Permissions defaults(org.bukkit.OfflinePlayer player) {
            boolean op = player.isOp();
            return new Permissions(byDefault(PAY, op), byDefault(TOP, op),
                byDefault(ADMIN, op), byDefault(OTHERS, op));
        }

        private static boolean byDefault(String node, boolean op) {
            org.bukkit.permissions.Permission permission = Bukkit.getPluginManager().getPermission(node);
            // A node the plugin manager does not know falls back to Permission.DEFAULT_PERMISSION
            // instead of failing.
            PermissionDefault fallback = permission == null ? Permission.DEFAULT_PERMISSION : permission.getDefault();
            return fallback.getValue(op);
        }

        /**
         * Live check of the four nodes; only usable while the player is online.
         */
        static Permissions of(Player player) {
            return new Permissions(player.hasPermission(PAY), player.hasPermission(TOP),
                player.hasPermission(ADMIN), player.hasPermission(OTHERS));
        }
    }

    /**
     * Deduplicates /pay and /admin/change per player and request id; it shares WAIT_MILLIS with
     * /top, and the clock is passed in as System::currentTimeMillis.
     */
    private final RequestDedupe dedupe = new RequestDedupe(
        120_000L, 512, WAIT_MILLIS, System::currentTimeMillis);

    /// Last permission snapshot per player, taken whenever the player was seen
    /// online; used by `/meta` while the player is offline.
    private final Map<UUID, Permissions> permissions = new ConcurrentHashMap<>();

    /**
     * Captures the plugin's Lang once; every error and message text below is resolved through it
     * in the request's language.
     */
    EconomyWeb(XPVaultEconomy plugin, API core) {
        this.core = core;
        this.plugin = plugin;
        this.lang = plugin.lang();
    }

    /// Register the module with its snapshot and routes.
    void register() {
        // The snapshot and the /account route both build the account inside sync. /pay
        // additionally requires the player to be online, and both POST routes cap the body at 512.
        core.web().register(plugin.owner(), WebModule.builder(MODULE, lang.ref("web.module.title"))
            .description(lang.ref("web.module.description"))
            .permission("xpeconomy.balance")
            .snapshot(context -> Map.of("account", context.sync(() -> account(context.playerId()))))
            .route(WebRoute.get("/meta", this::meta).rateLimit(60).build())
            .route(WebRoute.get("/account", request -> WebResponse.json(
                request.sync(() -> account(request.playerId())))).rateLimit(120).build())
            .route(WebRoute.get("/top", this::top).permission(TOP).rateLimit(60).build())
            .route(WebRoute.post("/pay", this::pay).permission(PAY).requiresOnline()
                .rateLimit(30).maxBody(512).build())
            .route(WebRoute.get("/lookup", this::lookup).permission(OTHERS).rateLimit(60).build())
            .route(WebRoute.get("/admin/info", this::adminInfo).permission(ADMIN).rateLimit(60).build())
            .route(WebRoute.post("/admin/change", this::adminChange).permission(ADMIN).rateLimit(60)
                .maxBody(512).build())
            .build());
    }

    /**
     * A RuntimeException from the web layer is discarded, so callers of unregister never see it.
     */
    void unregister() {
        try {
            core.web().unregister(plugin.owner(), MODULE);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * True only when the web layer is available and this module is registered; any
     * RuntimeException reads as false.
     */
    boolean available() {
        try {
            return core.web().available() && core.web().registered(MODULE);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /// Open (or re-link) this player's session.
    WebOpenResult open(Player player, String subPath) {
        // Hands the player, module id and sub-path to the core, which either opens a new session
        // or links an existing one.
        return core.web().openOrLink(player, MODULE, subPath, null);
    }

    /// A balance changed — keep an open page current.
    void push(UUID player) {
        // Refreshes the cached permission snapshot while the player is online, then sends the
        // account JSON as an "account" event. account runs on the calling thread here, not through
        // sync, and failures are discarded.
        try {
            Player online = Bukkit.getPlayer(player);
            if (online != null) {
                permissions.put(player, Permissions.of(online));
            }
            core.web().push(player, MODULE, "account", account(player));
        } catch (RuntimeException ignored) {
        }
    }

    /// Settings changed — broadcast to every open page.
    void configChanged() {
        try {
            // The payload carries only the current time under "at", not the settings themselves.
            JsonObject json = new JsonObject();
            json.addProperty("at", System.currentTimeMillis());
            core.web().broadcast(MODULE, "config", json);
        } catch (RuntimeException ignored) {
        }
    }

    /// The player's own account snapshot: balance (zero for offline players
    /// without an account) plus the reward countdown.
    private JsonObject account(UUID uuid) {
        // Prefers the online player and falls back to the offline handle. The balance is read only
        // when an account exists or the player is online, otherwise it is 0. The name comes from
        // the online player, then the stored account name, then "". A goal is sent only for an
        // online player.
        Player online = Bukkit.getPlayer(uuid);
        org.bukkit.OfflinePlayer player = online != null ? online : Bukkit.getOfflinePlayer(uuid);
        boolean known = plugin.hasAccount(uuid);
        long balance = known || online != null ? plugin.balance(player) : 0L;
        String name = online != null ? online.getName()
            : plugin.accountName(uuid).orElse("");
        return EconomyWebJson.account(name, known, online != null, balance,
            plugin.maxBalance(), plugin.rewardView(uuid, online != null),
            online == null ? null : plugin.goal(online));
    }

    private WebResponse meta(WebRequest request) {
        // The language is read before entering sync and captured by the lambda.
        String lang = request.language();
        JsonObject json = request.sync(() -> {
            Player player = Bukkit.getPlayer(request.playerId());
            Permissions perms;
            // Online players get a live check. Offline players get the last snapshot taken while
            // they were online, or else the computed defaults; those defaults are not cached.
            if (player != null) {
                perms = Permissions.of(player);
            } else {
                perms = Objects.requireNonNullElseGet(permissions.get(request.playerId()),
                    () -> Permissions.defaults(Bukkit.getOfflinePlayer(request.playerId())));
            }
            // Only a live snapshot is stored, so a fallback from defaults never replaces a real
            // one.
            if (player != null) {
                this.permissions.put(request.playerId(), perms);
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("online", player != null);
            JsonObject currency = new JsonObject();
            currency.addProperty("singular", plugin.currencyName(lang, true));
            currency.addProperty("plural", plugin.currencyName(lang, false));
            meta.add("currency", currency);
            meta.addProperty("max", plugin.maxBalance());
            meta.addProperty("pageSize", plugin.topPageSize());
            JsonObject rewards = new JsonObject();
            rewards.addProperty("enabled", plugin.onlineRewardsEnabled());
            rewards.addProperty("baseXp", plugin.onlineRewardBaseXp());
            rewards.addProperty("growth", plugin.onlineRewardGrowth());
            // Whole seconds with a floor of 1, e.g. 90_000 ms gives 90 and 500 ms gives 1 instead
            // of 0.
            rewards.addProperty("intervalSeconds",
                Math.max(1L, plugin.onlineRewardIntervalMillis() / 1000L));
            // Integer division truncates, e.g. 90_000 ms gives 1 minute.
            rewards.addProperty("graceMinutes", plugin.onlineRewardGraceMillis() / 60_000L);
            meta.add("rewards", rewards);
            JsonObject can = new JsonObject();
            // pay and top need both the permission and the feature switch; admin and others
            // reflect the permission alone.
            can.addProperty("pay", perms.pay() && XPVaultEconomy.enabled(plugin, Feature.PAYMENTS));
            can.addProperty("top", perms.top() && XPVaultEconomy.enabled(plugin, Feature.LEADERBOARD));
            can.addProperty("admin", perms.admin());
            can.addProperty("others", perms.others());
            meta.add("can", can);
            meta.addProperty("settingsPage", true);
            return meta;
        });
        return WebResponse.json(json);
    }

    /**
     * The feature switch is checked before any parsing, so a disabled leaderboard answers 403 even
     * for a malformed page.
     */
    private WebResponse top(WebRequest request) {
        String language = request.language();
        if (!XPVaultEconomy.enabled(plugin, Feature.LEADERBOARD)) {
            throw WebException.forbidden(plainOff(language));
        }
        // With no page parameter the first page is shown; a page that parsePage rejects gives 400.
        // Range handling is left to the ranking.
        int page = 1;
        String raw = request.query("page").orElse(null);
        if (raw != null) {
            Integer parsed = EconomyCommandRoute.parsePage(raw);
            if (parsed == null) {
                throw WebException.badRequest(lang.plain(language, "top.bad-page"));
            }
            page = parsed;
        }
        // requestLeaderboard is called inside sync, but the wait happens afterwards in await,
        // outside the sync block. The callback completes the future whenever the ranking is ready.
        java.util.concurrent.CompletableFuture<BalanceRanking> future =
            new java.util.concurrent.CompletableFuture<>();
        request.sync(() -> {
            // The ranking arrives through the callback; the request waits below.
            plugin.requestLeaderboard(future::complete);
            return null;
        });
        BalanceRanking ranking = await(future, language);
        // A ranking delivered as null is reported the same way as a timeout: 503.
        if (ranking == null) {
            throw new WebException(503, lang.plain(language, "top.unavailable"));
        }
        return WebResponse.json(EconomyWebJson.top(ranking, page, plugin.topPageSize(),
            request.playerId(), System.currentTimeMillis()));
    }

    /**
     * Waits at most WAIT_MILLIS. A timeout or an exceptionally completed future becomes 503; an
     * interrupt restores the thread's flag first and then also gives 503.
     */
    private BalanceRanking await(java.util.concurrent.CompletableFuture<BalanceRanking> future,
                                 String language) {
        try {
            return future.get(WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException | ExecutionException failure) {
            throw new WebException(503, lang.plain(language, "top.unavailable"));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new WebException(503, lang.plain(language, "top.unavailable"));
        }
    }

    /**
     * The body fields are read before dedupe: target up to 64 characters, amount up to 24. A
     * missing or rejected field becomes null, and requestId is null when the body has none.
     */
    private WebResponse pay(WebRequest request) {
        String language = request.language();
        JsonElement body = request.body();
        String target = EconomyWebJson.text(body, "target", 64);
        String amountText = EconomyWebJson.text(body, "amount", 24);
        String requestId = requestId(body, language);
        return deduped(request, requestId, language, () -> {
            // The route requires an online player, but the payer can leave before the deduped work
            // runs, which yields 409.
            Player payer = Bukkit.getPlayer(request.playerId());
            if (payer == null) {
                throw new WebException(409, lang.plain(language, "web.error.offline"));
            }
            // The permission is rechecked at completion time, then the
            // transfer is validated by checkTransfer before it runs.
            if (!payer.hasPermission(PAY)) {
                throw WebException.forbidden(lang.plain(language, "common.no-permission"));
            }
            OfflinePlayer recipient = plugin.resolveKnownPlayer(target);
            // A missing or unparsable amount stays null and is left to checkTransfer to report.
            Long amount = amountText == null ? null : plugin.parsePoints(amountText);
            // Both checkTransfer and transfer return null on success or a message component on
            // failure. The transfer runs only if the check passed, and any message becomes a 409
            // with its plain text.
            Component problem = plugin.checkTransfer(payer, recipient, amount, language);
            if (problem == null) {
                problem = plugin.transfer(payer, recipient, amount, language);
            }
            if (problem != null) {
                throw WebException.conflict(plain(problem));
            }
            JsonObject json = new JsonObject();
            json.addProperty("message", lang.plain(language, "pay.sent",
                "amount", plugin.formatPoints(language, amount),
                "player", plugin.displayName(recipient)));
            // The response carries the payer's refreshed account so the page can update without
            // another request.
            json.add("account", account(payer.getUniqueId()));
            return WebResponse.json(json);
        });
    }

    private WebResponse lookup(WebRequest request) {
        String language = request.language();
        // Blank or longer than 64 characters after stripping gives 404 without entering sync, with
        // the same text as an unknown account.
        String name = request.query("name").map(String::strip).orElse("");
        if (name.isEmpty() || name.length() > 64) {
            throw WebException.notFound(lang.plain(language, "common.unknown-account"));
        }
        return WebResponse.json(request.sync(() -> {
            org.bukkit.OfflinePlayer target = plugin.resolveKnownPlayer(name);
            // Only players with an account can be looked up.
            if (target == null || !plugin.hasAccount(target.getUniqueId())) {
                throw WebException.notFound(lang.plain(language, "common.unknown-account"));
            }
            Player viewer = Bukkit.getPlayer(request.playerId());
            // An offline viewer is never treated as admin for the visibility check, even when the
            // route's permission check let them in.
            boolean admin = viewer != null && viewer.hasPermission(ADMIN);
            // A hidden balance is reported as not found.
            if (!plugin.balanceVisible(request.playerId(), admin, target.getUniqueId())) {
                throw WebException.notFound(lang.plain(language, "privacy.unavailable"));
            }
            return target(target);
        }));
    }

    /**
     * Public view of another account: display name, balance, level derived from that balance, and
     * whether the player is online now.
     */
    private JsonObject target(org.bukkit.OfflinePlayer target) {
        JsonObject json = new JsonObject();
        long balance = plugin.balance(target);
        json.addProperty("name", plugin.displayName(target));
        json.addProperty("balance", balance);
        // Level derived from the balance (BalanceRanking.levelForPoints).
        json.addProperty("level", BalanceRanking.levelForPoints(balance));
        json.addProperty("online", Bukkit.getPlayer(target.getUniqueId()) != null);
        return json;
    }

    private WebResponse adminInfo(WebRequest request) {
        String language = request.language();
        return WebResponse.json(request.sync(() -> {
            // Within sync, accountCount and storageText are each called twice: once for the raw
            // fields and once for the formatted text.
            requireAdminIfOnline(request, language);
            JsonObject json = new JsonObject();
            json.addProperty("accounts", plugin.accountCount());
            json.addProperty("storage", plugin.storageText(language));
            json.addProperty("text", lang.plain(language, "admin.info",
                "accounts", plugin.accountCount(), "storage", plugin.storageText(language)));
            return json;
        }));
    }

    private WebResponse adminChange(WebRequest request) {
        String language = request.language();
        JsonElement body = request.body();
        // The action is validated first, so an unknown action gives 400 before the target, amount
        // or requestId are read.
        String rawAction = EconomyWebJson.text(body, "action", 16);
        String action = EconomyWebJson.adminAction(rawAction);
        if (action == null) {
            throw WebException.badRequest(lang.plain(language, "web.error.bad-action"));
        }
        String name = EconomyWebJson.text(body, "target", 64);
        String amountText = EconomyWebJson.text(body, "amount", 24);
        String requestId = requestId(body, language);
        return deduped(request, requestId, language, () -> {
            // The admin permission is rechecked when the work runs, after dedupe has admitted the
            // request.
            requireAdminIfOnline(request, language);
            OfflinePlayer target = plugin.resolveKnownPlayer(name);
            if (target == null) {
                throw WebException.notFound(lang.plain(language, "admin.unknown-player"));
            }
            // Unlike /pay, a missing or unparsable amount is rejected here with 400.
            Long amount = amountText == null ? null : plugin.parsePoints(amountText);
            if (amount == null) {
                throw WebException.badRequest(lang.plain(language, "admin.bad-amount"));
            }
            // A failed change gives 409 with the plugin's error text plus a trailing period; a
            // success is logged with the acting web user, the action, the amount, the target and
            // the new balance.
            TransactionResult result = plugin.adminChange(action, target, amount);
            if (!result.success()) {
                throw WebException.conflict(plugin.errorText(language, result.error()) + ".");
            }
            DebugMessages.mid("[XPVaultEconomy web] " + request.playerName() + ": " + action + " "
                + amount + " " + plugin.displayName(target) + " -> " + result.balance());
            JsonObject json = new JsonObject();
            json.addProperty("message", lang.plain(language, "admin.new-balance",
                "player", plugin.displayName(target),
                "amount", plugin.formatPoints(language, result.balance())));
            // The target object re-reads the balance after the change.
            json.add("target", target(target));
            return WebResponse.json(json);
        });
    }

    /// Admin gate: the permission is rechecked against the online player at
    /// completion time. An offline session relies on the route's permission
    /// check alone.
    private void requireAdminIfOnline(WebRequest request, String language) {
        // Only an online player without ADMIN is refused; when the player is offline, nothing is
        // checked here.
        Player player = Bukkit.getPlayer(request.playerId());
        if (player != null && !player.hasPermission(ADMIN)) {
            throw WebException.forbidden(lang.plain(language, "common.no-permission"));
        }
    }

    private String requestId(JsonElement body, String language) {
        // A body without a requestId field yields null. A present field that EconomyWebJson.text
        // rejects or RequestDedupe.validId refuses gives 400.
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("requestId")) {
            return null;
        }
        String id = EconomyWebJson.text(body, "requestId", 64);
        if (!RequestDedupe.validId(id)) {
            throw WebException.badRequest(lang.plain(language, "web.error.bad-request"));
        }
        return id;
    }

    private WebResponse deduped(WebRequest request, String requestId, String language,
                                Callable<WebResponse> task) {
        try {
            // request::sync is passed in for dedupe to run the task with; a duplicate that is
            // still in progress surfaces as DuplicateBusyException and becomes 409.
            return dedupe.run(request.playerId(), requestId, request::sync, task);
        } catch (RequestDedupe.DuplicateBusyException busy) {
            throw new WebException(409, lang.plain(language, "web.error.busy"));
        }
    }

    private static String plain(Component component) {
        // Drops formatting so a component can be sent as plain JSON text.
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private String plainOff(String language) {
        return lang.plain(language, "feature-off");
    }
}
