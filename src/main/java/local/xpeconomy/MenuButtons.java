/*
 * Factory helpers that build the shared navigation DialogButtons. Each one takes its label from
 * core translations and acts on the clicking player through the core GUI or settings services.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.compat.dialog.DialogButton;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Shared dialog buttons for menu navigation. */
final class MenuButtons {
    private MenuButtons() { }

    /**
     * Opens page 0 of the top-level directory.
     */
    static DialogButton home(API core) {
        return new DialogButton(core.lang().core().translatable("menu.home"),
            (player, response) -> core.gui().openDirectory(player, 0));
    }

    /**
     * The label is an up arrow followed by the category's title; clicking opens page 0 of that
     * category's group.
     */
    static DialogButton category(API core, MenuCategory category) {
        return new DialogButton(
            Component.text("↑").append(core.lang().core().translatable(category.langKey() + ".title")),
            (player, response) -> core.gui().openDirectory(player, 0, category.group()));
    }

    static DialogButton back(API core, Consumer<Player> action) {
        return new DialogButton(core.lang().core().translatable("menu.back"),
            (player, response) -> action.accept(player));
    }

    static DialogButton settings(API core, String key) {
        return new DialogButton(core.lang().core().translatable("menu.settings-button"),
            (player, response) -> {
            // When the settings section cannot be opened, the player gets a notice instead.
            if (!core.settings().openSection(player, key)) {
                core.lang().core().send(player, "common.settings-unavailable");
            }
        });
    }
}
