/*
 * Turns a player's XP balance into paper cheque items and back. With no arguments, the command
 * opens an input form whose button dispatches the economy command with "cheque", amount and count.
 * With arguments, it validates them, checks free inventory slots and shows a confirmation dialog
 * whose button calls issue. issue withdraws the total, records the cheques in the ledger and gives
 * one item per cheque, each tagged with its ledger id, amount and origin label.
 * Sneak-right-clicking an item redeems its id through the ledger and deposits the amount, and
 * crafting with a cheque in the grid is blocked.
 */
package local.xpeconomy;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

final class Cheques implements Listener {
    /**
     * Upper limit on cheques per command; parseCount also rejects more than three digits before
     * comparing against it.
     */
    static final int MAX_COUNT = 64;

    private final XPVaultEconomy economy;

    private final PlatformCompatInterface platform;

    private final ChequeLedger ledger;

    /**
     * Persistent-data keys namespaced to the owning plugin; idKey links an item to its ledger
     * entry, and serverKey holds the origin label shown when a cheque is rejected.
     */
    private final NamespacedKey idKey, amountKey, serverKey;

    Cheques(XPVaultEconomy economy, PlatformCompatInterface platform, ChequeLedger ledger) {
        this.platform = platform;
        this.economy = economy;

        this.ledger = ledger;

        idKey = new NamespacedKey(economy.owner(), "cheque_id");
        serverKey = new NamespacedKey(economy.owner(), "cheque_server");
        amountKey = new NamespacedKey(economy.owner(), "cheque_amount");
    }

    /**
     * Returns 1 when no count argument is given, and null when it is not 1 to 3 digits or falls
     * outside 1..MAX_COUNT; for example "5" gives 5, while "0", "100" and "-3" give null.
     */
    static Integer parseCount(String[] args) {
        if (args.length < 2) return 1;
        // The digit check runs before parseInt, so parsing cannot throw, and signs or inner
        // characters are rejected.
        if (!args[1].trim().matches("\\d{1,3}")) return null;
        int count = Integer.parseInt(args[1].trim());
        return count >= 1 && count <= MAX_COUNT ? count : null;
    }

    /**
     * Returns amount * count, or -1 when either is not positive or the product would exceed
     * maximum. Comparing amount with maximum / count avoids computing a product that could
     * overflow; with maximum 1000 and count 3, the limit is 333, so amount 333 gives 999 and
     * amount 334 gives -1.
     */
    static long total(long amount, int count, long maximum) {
        if (amount <= 0 || count <= 0 || amount > maximum / count) return -1;
        return amount * count;
    }

    /**
     * Always returns true, so every error is reported through a language message instead of the
     * command's usage text.
     */
    boolean command(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            // The form's text is not parsed here; the preview button passes the typed amount and
            // count as command arguments, so they are checked by the same steps as typed input.
            if (args.length == 0) {
                List<DialogInput> inputs = List.of(
                        DialogInput.text("amount", economy.lang().component(player, "qol.each")).maxLength(16)
                                .build(),
                        DialogInput.text("count", economy.lang().component(player, "qol.count")).initial("1")
                                .maxLength(3).build());
                DialogButton preview = new DialogButton(economy.lang().component(player, "qol.preview"),
                        (p, r) -> economy.dispatch(p, "economy", new String[]{"cheque", r.getText("amount"),
                                r.getText("count")}));
                economy.showDialog(player, new DialogRequest(
                        economy.lang().component(player, "qol.cheques"),
                        List.of(DialogBody.plainMessage(economy.lang().component(player, "cheque.room",
                                "count", freeSlots(player)))),
                        inputs, List.of(preview),
                        p -> p.isOnline() && economy.owner().isEnabled(),
                        () -> {
                        }));
                return true;
            }
            if (args.length > 2) {
                economy.lang().send(player, "cheque.usage");
                return true;
            }
            // The ledger is checked before parsing, so an unreadable ledger is reported even for
            // valid input.
            if (!ledger.readable()) {
                economy.lang().send(player, "cheque.unavailable");
                return true;
            }
            // parsePoints may return null for text it cannot read; zero and negative amounts are
            // rejected alongside it.
            Long amount = economy.parsePoints(args[0]);
            Integer count = parseCount(args);
            if (amount == null || amount <= 0 || count == null) {
                economy.lang().send(player, "cheque.usage");
                return true;
            }
            long total = total(amount, count, economy.maxBalance());
            if (total < 0) {
                economy.lang().send(player, "cheque.usage");
                return true;
            }
            // When more cheques are asked for than there are empty slots, the dialog offers to
            // issue only as many as fit. For example, count 10, room 4 and amount 50 give a button
            // for 4 cheques totalling 200; with room 0 there is no button. amount * room stays
            // below the total already checked, because room < count.
            int room = freeSlots(player);
            if (count > room) {
                List<DialogBody> body = List.of(DialogBody.plainMessage(economy.lang().component(player,
                        "cheque.room", "count", room)));
                List<DialogButton> buttons = room == 0 ? List.of() : List.of(new DialogButton(
                        economy.lang().component(player, "qol.cheque-preview", "count", room, "amount", amount,
                                "total", amount * room),
                        (p, r) -> economy.dispatch(p, "economy",
                                new String[]{"cheque", amount.toString(), Integer.toString(room)})));
                economy.showDialog(player,
                        new DialogRequest(economy.lang().component(player, "qol.cheques"), body, List.of(),
                                buttons, p -> p.isOnline() && economy.owner().isEnabled(), () -> {
                        }));
                return true;
            }
            Component summary = economy.lang().component(player, "qol.cheque-preview", "count", count, "amount",
                    amount, "total", total);
            // The confirm callback checks permission and the CHEQUES feature again when clicked,
            // because the dialog can be answered later; amount, count and total are fixed from
            // this call.
            DialogButton confirm = new DialogButton(economy.lang().component(player, "transfer.confirm"),
                    (p, r) -> {
                        if (!p.hasPermission("xpeconomy.cheque")) {
                            economy.lang().send(p, "common.no-permission");
                            return;
                        }
                        if (!economy.on(Feature.CHEQUES)) {
                            economy.lang().send(p, "feature-off");
                            return;
                        }
                        issue(p, amount, count, total);
                    });
            economy.showDialog(player, new DialogRequest(
                    economy.lang().component(player, "qol.cheques"),
                    List.of(DialogBody.plainMessage(summary)), List.of(), List.of(confirm),
                    p -> p.isOnline() && economy.owner().isEnabled(),
                    () -> {
                    }));
            return true;
        }
        economy.lang().send(sender, "common.players-only");
        return true;
    }

    /**
     * Balance and free space are checked again here, since they may have changed while the dialog
     * was open. Money is withdrawn before the ledger write, so a ledger failure can be undone by
     * refunding, and items are handed out only after both succeed.
     */
    private void issue(Player player, long amount, int count, long total) {
        if (economy.balance(player) < total) {
            economy.lang().send(player, "cheque.insufficient", "amount", economy.formatPoints(player, total));
            return;
        }
        if (freeSlots(player) < count) {
            economy.lang().send(player, "cheque.no-space", "count", count);
            return;
        }
        TransactionResult paid = economy.withdraw(player, total);
        // The withdraw result is checked even after the balance check, and a failure sends the
        // same insufficient-funds message.
        if (!paid.success()) {
            economy.lang().send(player, "cheque.insufficient", "amount", economy.formatPoints(player, total));
            return;
        }
        List<ChequeLedger.Cheque> issued;
        try {
            issued = ledger.issue(player.getUniqueId(), amount, count, System.currentTimeMillis());
        } catch (IOException failure) {
            // Reverses the debit using the balance returned by the withdrawal; if that also fails,
            // a severe log line names the player's UUID. changed() still runs, because the balance
            // was touched.
            if (!economy.undoDebit(player, total, paid.balance(), "credit").success()) {
                economy.getLogger().severe("Cheque issue refund requires manual review for "
                        + player.getUniqueId());
            }
            economy.changed();
            economy.getLogger().severe(
                    "Could not record XP cheques; XP returned to " + player.getName() + ": " + failure);
            economy.lang().send(player, "cheque.unavailable");
            return;
        }
        // One item per recorded cheque; the space check above reserves one slot for each, as items
        // cannot stack.
        for (ChequeLedger.Cheque cheque : issued) {
            player.getInventory().addItem(item(cheque, player.getName(), player));
        }
        economy.changed();
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1F, 1.2F);
        economy.lang().send(player, "cheque.issued", "count", count, "amount", economy.formatPoints(player, amount),
                "total", economy.formatPoints(player, total));
    }

    /**
     * Counts only the main storage slots, via getStorageContents, that are null or air.
     */
    private static int freeSlots(Player player) {
        int free = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) if (item == null || item.getType().isAir())
            free++;
        return free;
    }

    /**
     * Item text is localized for viewer, not for the issuer. The origin label comes from the
     * cheques.server-label setting, or else the first MOTD line, or "Minecraft" when the MOTD has
     * no lines.
     */
    ItemStack item(ChequeLedger.Cheque cheque, String issuerName, CommandSender viewer) {
        ItemStack item = new ItemStack(Material.PAPER);
        String server = economy.owner().getConfig().getString("cheques.server-label", "").strip();
        String issuerServer = server.isEmpty() ? Bukkit.getMotd().lines().findFirst().orElse("Minecraft") : server;
        platform.editMeta(item, meta -> {
            platform.displayName(meta, Component.text(economy.lang().plain(viewer, "cheque.item-name", "amount",
                    economy.formatPoints(viewer, cheque.amount())), NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));
            platform.lore(meta, List.of(
                    Component.text(economy.lang().plain(viewer, "cheque.item-issuer", "player", issuerName),
                            NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                    Component.text(economy.lang().plain(viewer, "cheque.origin", "server", issuerServer),
                            NamedTextColor.GRAY),
                    Component.text(economy.lang().plain(viewer, "cheque.item-hint"), NamedTextColor.YELLOW)
                            .decoration(TextDecoration.ITALIC, false)));
            meta.setEnchantmentGlintOverride(true);
            // A stack size of 1 keeps each cheque and its id in its own slot, which matches
            // freeSlots counting one slot per cheque.
            meta.setMaxStackSize(1);
            meta.getPersistentDataContainer().set(serverKey, PersistentDataType.STRING, issuerServer);
            meta.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, cheque.id());
            meta.getPersistentDataContainer().set(amountKey, PersistentDataType.LONG, cheque.amount());
        });
        return item;
    }

    /**
     * Returns the ledger id, or null for null items, anything other than paper, or paper without
     * the id tag; both redeem and craft use it to recognise cheques.
     */
    String chequeId(ItemStack item) {
        if (item == null || item.getType() != Material.PAPER || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
    }

    void handleEvents(EventStages stages) {
        stages.handle(economy.owner(), PlayerInteractEvent.class, EventStage.ACT, true, this::redeem);
    }

    public void redeem(PlayerInteractEvent event) {
        // Only main-hand right clicks count, so the off-hand copy of the same interaction is
        // ignored.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        String id = chequeId(hand);
        if (id == null) return;
        // Without sneaking, nothing is cancelled, so using a cheque on a block behaves as normal;
        // the hint is sent only for clicks in the air.
        if (!player.isSneaking()) {
            if (event.getAction() == Action.RIGHT_CLICK_AIR) economy.lang().send(player, "cheque.item-hint");
            return;
        }
        Block block = event.getClickedBlock();
        // The redeem flag check uses the clicked block's location, or the player's own location
        // for clicks in the air. The event is cancelled only once it passes.
        if (!economy.flags().redeemCheque(player, block == null ? player.getLocation() : block.getLocation()))
            return;
        event.setCancelled(true);
        if (!player.hasPermission("xpeconomy.cheque")) {
            economy.lang().send(player, "common.no-permission");
            return;
        }
        if (!ledger.readable()) {
            economy.lang().send(player, "cheque.unavailable");
            return;
        }
        Optional<ChequeLedger.Cheque> cheque;
        try {
            cheque = ledger.redeem(id);
        } catch (IOException failure) {
            economy.getLogger().severe("Could not update XP cheques: " + failure);
            economy.lang().send(player, "cheque.unavailable");
            return;
        }
        // An empty result means the ledger gave back no cheque for this id. The origin label read
        // from the item helps the player find where it was issued.
        if (cheque.isEmpty()) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1F, 0.6F);
            economy.lang().send(player, "cheque.invalid");
            String origin = hand.getItemMeta().getPersistentDataContainer()
                    .get(serverKey, PersistentDataType.STRING);
            if (origin != null) economy.lang().send(player, "cheque.origin", "server", origin);
            return;
        }
        // The ledger entry is removed before the deposit. If the deposit fails, restore puts the
        // entry back and the item is not consumed, so the cheque can still be used; a failed
        // restore is only logged.
        TransactionResult result = economy.deposit(player, cheque.get().amount());
        if (!result.success()) {
            try {
                ledger.restore(cheque.get());
            } catch (IOException failure) {
                economy.getLogger().severe("Cheque " + id + " (" + cheque.get().amount()
                        + " XP) could not be restored: " + failure);
            }
            economy.lang().send(player, "cheque.full");
            return;
        }
        // One item is consumed only after a successful deposit, and an emptied hand is set to
        // null.
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? null : hand);
        economy.changed();
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1F, 1F);
        // The issuer name falls back to "?" when the offline player has no known name.
        String issuer = Optional.ofNullable(Bukkit.getOfflinePlayer(cheque.get().issuer()).getName()).orElse("?");
        economy.lang().send(player, "cheque.redeemed", "amount",
                economy.formatPoints(player, cheque.get().amount()), "player", issuer);
    }

    @EventHandler
    public void craft(PrepareItemCraftEvent event) {
        // Clears the craft result when any grid slot holds a cheque; chequeId returns null for
        // empty slots.
        for (ItemStack item : event.getInventory().getMatrix()) if (chequeId(item) != null) {
            event.getInventory().setResult(null);
            return;
        }
    }

    /**
     * Outstanding counts and totals are read straight from the ledger, not from items in
     * inventories.
     */
    int outstanding() {
        return ledger.size();
    }

    long outstandingTotal() {
        return ledger.total();
    }
}
