/*
 * Wraps the core player picker to choose request targets and split participants. Every picker
 * hides the viewer and lists only players who have an account. The PanelAction overload writes the
 * choice into the panel session. The other overload and split keep the choice in a local holder
 * and pass it to a callback once the picker returns.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelSession;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** Player-picker adapters used by the economy UI. */
final class EconomyPicks {
    private EconomyPicks() {}

    static Result requestTarget(API core, XPVaultEconomy plugin, Lang lang, PanelAction action) {
        return core.gui().pickers().players(action, pick(plugin, lang, (session, chosen) -> {
            // Without a session there is nowhere to store the choice, so the pick is dropped.
            if (session == null) return;
            // The target is stored as its UUID string together with its display name, under two
            // separate session keys.
            session.put("req-target", chosen.id().toString());
            session.put("req-target-name", chosen.name());
        }));
    }

    static void requestTarget(API core, XPVaultEconomy plugin, Lang lang, Player player, String name,
                              String amount, String purpose, AccountMenu.RequestReturn back) {
        // This one-element array lets the onPick lambda hand its choice to the return callback; it
        // stays null if the picker returns without a pick.
        PickedPlayer[] chosen = new PickedPlayer[1];
        PlayerPick pick = pick(plugin, lang, (session, picked) -> chosen[0] = picked);
        core.gui().pickers().players(plugin.owner(), player, pick, PickReturn.to(p -> {
            // With no pick, the request form reopens with no id and the earlier name, amount and
            // purpose, so text already entered is kept.
            if (chosen[0] == null) back.open(p, null, name, amount, purpose);
            else back.open(p, chosen[0].id(), chosen[0].name(), amount, purpose);
        }));
    }

    static void split(API core, XPVaultEconomy plugin, Player player, List<UUID> selected,
                      Consumer<List<UUID>> back) {
        // The selection is copied, so if the picker returns without a pick, back receives the
        // original selection unchanged.
        ArrayList<UUID> result = new ArrayList<>(selected);
        // Allows up to 16 players and starts with the current selection already ticked.
        PlayerPick pick = PlayerPick.builder(plugin.lang().ref("qol.players"))
                .includeSelf(false).multiple(16).preselected(Set.copyOf(selected))
                .filter((v, candidate) -> plugin.hasAccount(candidate.id()))
                .onPick((v, picks) -> {
                    result.clear();
                    picks.chosen().forEach(p -> result.add(p.id()));
                    return Result.ok();
                }).build();
        core.gui().pickers().players(plugin.owner(), player, pick, PickReturn.to(p -> back.accept(result)));
    }

    private static PlayerPick pick(XPVaultEconomy plugin, Lang lang,
                                   BiConsumer<PanelSession, PickedPlayer> chosen) {
        return PlayerPick.builder(lang.ref("client.panel-request-pick-title"))
                .subtitle(lang.ref("client.panel-request-pick-subtitle"))
                .includeSelf(false)
                .filter((viewer, candidate) -> plugin.hasAccount(candidate.id()))
                .single()
                .onPick((viewer, picks) -> {
                    // An empty pick still counts as success but does not call the callback.
                    if (picks.chosen().isEmpty()) return Result.ok();
                    chosen.accept(picks.session(), picks.chosen().getFirst());
                    return Result.ok();
                }).build();
    }
}
