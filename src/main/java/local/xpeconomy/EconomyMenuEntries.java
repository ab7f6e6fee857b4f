/*
 * Registers five player-menu entries that act on a target player: pay, request, standing order,
 * bank member and admin history. Each entry has a priority. Its visibility lambda requires the
 * PLAYER_MENU feature and its own feature through on, plus permission and account checks. Its icon
 * is a localized item whose name and lore are filled with the target's name or a balance. Its
 * click handler passes the target to a plugin method and then closes the menu.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** PlayerMenu entries grouped with economy domain logic. */
final class EconomyMenuEntries {
    private EconomyMenuEntries() {}

    static void register(PlayerMenuInterface menu, XPVaultEconomy plugin, Lang lang) {
        // The pay icon's lore shows the viewer's own balance, formatted as points, rather than the
        // target's balance.
        menu.register(plugin.owner(), PlayerMenuEntry.builder("pay").priority(20)
                .visibleWhen((viewer, target) ->
                        on(plugin, Feature.PAYMENTS) && canPay(viewer, target, plugin))
                .icon((viewer, target) -> lang.lore(lang.name(new ItemStack(Material.EXPERIENCE_BOTTLE),
                        viewer, "playermenu.pay", "player", target.getName()), viewer,
                        "playermenu.pay-lore", "amount",
                        plugin.formatPoints(viewer, plugin.balance(viewer))))
                .onClick((viewer, target, click) -> {
                    plugin.openTransferTo(viewer, target.getName());
                    return PlayerMenu.Result.CLOSE;
                }).build());

        // Request needs both the REQUESTS and PAYMENTS features and the same canPay checks as pay,
        // so it is only shown where pay is also shown.
        menu.register(plugin.owner(), PlayerMenuEntry.builder("request").priority(25)
                .visibleWhen((viewer, target) ->
                        on(plugin, Feature.REQUESTS) && on(plugin, Feature.PAYMENTS)
                                && canPay(viewer, target, plugin))
                .icon((viewer, target) -> lang.lore(lang.name(new ItemStack(Material.WRITABLE_BOOK),
                        viewer, "playermenu.request", "player", target.getName()), viewer,
                        "playermenu.request-lore"))
                .onClick((viewer, target, click) -> {
                    plugin.openRequestTo(viewer, target.getName());
                    return PlayerMenu.Result.CLOSE;
                }).build());

        // Standing orders do not go through canPay. They check their own permission and
        // plugin.standingOrdersEnabled() instead, and repeat the self and account checks inline.
        menu.register(plugin.owner(), PlayerMenuEntry.builder("standing").priority(30)
                .visibleWhen((viewer, target) -> on(plugin, Feature.STANDING_ORDERS)
                        && viewer.hasPermission("xpeconomy.standing") && plugin.standingOrdersEnabled()
                        && !viewer.getUniqueId().equals(target.getUniqueId())
                        && plugin.hasAccount(target.getUniqueId()))
                .icon((viewer, target) -> lang.lore(lang.name(new ItemStack(Material.CLOCK), viewer,
                        "playermenu.standing", "player", target.getName()), viewer,
                        "playermenu.standing-lore"))
                .onClick((viewer, target, click) -> {
                    plugin.openStandingOrderTo(viewer, target.getName());
                    return PlayerMenu.Result.CLOSE;
                }).build());

        // Apart from the feature switch, visibility depends entirely on canAddBankMember. The
        // click passes the target Player object, whereas the other entries pass only the name.
        menu.register(plugin.owner(), PlayerMenuEntry.builder("bank-member").priority(35)
                .visibleWhen((viewer, target) -> on(plugin, Feature.BANKS)
                        && plugin.canAddBankMember(viewer, target))
                .icon((viewer, target) -> lang.lore(lang.name(new ItemStack(Material.ENDER_CHEST),
                        viewer, "playermenu.bank", "player", target.getName()), viewer,
                        "playermenu.bank-lore"))
                .onClick((viewer, target, click) -> {
                    plugin.openAddBankMember(viewer, target);
                    return PlayerMenu.Result.CLOSE;
                }).build());

        // The admin entry needs only the PLAYER_MENU feature and the admin permission, and its
        // lore shows the target's balance rather than the viewer's.
        menu.register(plugin.owner(), PlayerMenuEntry.builder("admin-history").priority(900)
                .visibleWhen((viewer, target) -> on(plugin, Feature.PLAYER_MENU)
                        && viewer.hasPermission("xpeconomy.admin")
                        && plugin.hasAccount(target.getUniqueId()))
                .icon((viewer, target) -> lang.lore(lang.name(new ItemStack(Material.BOOK), viewer,
                        "playermenu.history", "player", target.getName()), viewer,
                        "playermenu.history-lore", "amount", plugin.formatPoints(viewer,
                                plugin.balance(target))))
                .onClick((viewer, target, click) -> {
                    plugin.showAdminHistory(viewer, target.getName());
                    return PlayerMenu.Result.CLOSE;
                }).build());
    }

    /**
     * Every entry is tied to the global PLAYER_MENU switch as well as its own feature. For the
     * admin entry the feature passed is PLAYER_MENU itself, so the same check runs twice.
     */
    static boolean on(XPVaultEconomy plugin, Feature feature) {
        return XPVaultEconomy.enabled(plugin, Feature.PLAYER_MENU) && XPVaultEconomy.enabled(plugin, feature);
    }

    /**
     * Targets are compared by UUID, which rules out paying yourself; a target without an account
     * is also refused.
     */
    static boolean canPay(Player viewer, Player target, XPVaultEconomy plugin) {
        return viewer.hasPermission("xpeconomy.pay")
                && !viewer.getUniqueId().equals(target.getUniqueId())
                && plugin.hasAccount(target.getUniqueId());
    }
}
