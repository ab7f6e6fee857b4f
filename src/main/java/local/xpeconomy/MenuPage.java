/*
 * Splits a list of size entries into pages of width entries, and adds previous and next buttons
 * that reopen the menu at a neighbouring page.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.lang.Lang;

import java.util.List;
import java.util.function.IntConsumer;

import org.bukkit.entity.Player;

record MenuPage(int number, int size, int width) {
    // Keeps the page number between the first and the last page.
    MenuPage { number = Math.clamp(number, 1, Math.max(1, Math.ceilDiv(size, width))); }
    int pages() { return Math.max(1, Math.ceilDiv(size, width)); }
    <T> List<T> rows(List<T> values) { return values.subList((number - 1) * width, Math.min(number * width, size)); }
    void navigate(List<DialogButton> controls, Lang text, Player p, IntConsumer open) {
        if (number > 1) controls.add(new DialogButton(text.component(p, "top.previous"),
                (view, actor) -> open.accept(number - 1)));
        if (number * width < size) controls.add(new DialogButton(text.component(p, "top.next"),
                (view, actor) -> open.accept(number + 1)));
    }
}
