/*
 * Checks the screens the plug-in opens through StandInRun: the account panel, the dialog menu used
 * when the property standin.panels is "false", the player menu, settings and the config editor,
 * the admin dashboard and the player picker. Each test calls start itself, so a property can be
 * set before the server starts, and stop clears it afterwards.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account panel, the dialog menu, the player menu, settings, the config editor and the admin dashboard. */
class ScreensTest {
    @TempDir Path data;
    private StandInRun server;

    private void start() throws Exception {
        server = new StandInRun(data, false);
        server.run("op Alice on", "join Alice", "join Bob", "xp Alice 1000", "tick 20");
    }

    @AfterEach void stop() {
        // A test may fail before start runs, so server can still be null here.
        if (server != null) server.close();
        System.clearProperty("standin.panels");
    }

    @Test void accountPanelPaysThroughPreviewAndConfirm() throws Exception {
        start();
        assertTrue(server.run("Alice /economy").contains("form #pay"));
        server.run("panel-input Alice target Bob", "panel-input Alice amount 30");
        // Submitting the form only shows a confirm button; the XP moves when that button is
        // clicked.
        assertTrue(server.run("panel-submit Alice pay").contains("button #pay-confirm"));
        assertTrue(server.run("panel-click Alice pay-confirm").contains("[Bob] You received 30 XP from Alice."));
        server.run("panel-input Alice target Bob", "panel-input Alice amount 5000");
        // After paying 30, Alice has 970, so 5,000 is more than she has.
        assertTrue(server.run("panel-submit Alice pay").contains("Error: You do not have enough XP"));
    }

    @Test void dialogMenuWhenPanelsAreUnavailable() throws Exception {
        System.setProperty("standin.panels", "false");
        start();
        String menu = server.run("Alice /economy");
        assertTrue(menu.contains("== XP account ==") && menu.contains("Transfer"), menu);
        // Button 1 opens the transfer dialog with an empty target field.
        assertTrue(server.run("press Alice 1").contains("  target = "));
        // Home (the last button) opens the core's menu directory, which lists the tutorial while it is on.
        assertTrue(server.run("Alice /economy", "press Alice 16").contains("tutorial: XPVaultEconomy tutorial"));
        // Turning the tutorial off through the config editor removes it from the directory that
        // Home opens.
        server.run("setting Alice config:XPVaultEconomy tutorial.enabled false");
        String directory = server.run("Alice /economy", "press Alice 16");
        assertTrue(directory.contains("konto: XP account") && !directory.contains("tutorial:"), directory);
    }

    @Test void playerMenuEntriesOpenTheirFlows() throws Exception {
        start();
        String entries = server.run("menu Alice Bob");
        assertTrue(entries.contains("pay") && entries.contains("request") && entries.contains("admin-history"), entries);
        // Bob is not an operator, so his menu has no admin-history entry.
        assertFalse(server.run("menu Bob Alice").contains("admin-history"));
        // Reads the number inside <...> on the line of the pay entry and uses it as the index to
        // click.
        int pay = entries.lines().filter(l -> l.contains("> pay:")).findFirst().map(l -> l.replaceAll(".*<(\\d+)>.*", "$1"))
                .map(Integer::parseInt).orElseThrow();
        // The click opens a dialog, whose output has a "==" heading.
        assertTrue(server.run("menu-click Alice Bob " + pay, "dialog Alice").contains("=="));
    }

    @Test void settingsConfigEditorAndAdminDashboard() throws Exception {
        start();
        assertTrue(server.run("settings Alice").contains("Config editor config:XPVaultEconomy"));
        assertTrue(server.run("setting Alice xpvaulteconomy:privacy hidden true").contains("Saved hidden = true"));
        assertTrue(server.run("setting Alice xpvaulteconomy:server top.page-size 5").contains("Saved"));
        assertTrue(server.run("setting Alice xpvaulteconomy:server top.page-size 500").contains("Error"));
        // Values out of range and unknown choices are refused, and the message gives the allowed
        // range or the allowed values.
        assertTrue(server.run("setting Alice config:XPVaultEconomy top.page-size 100000").contains("must be a number from 1 to 50"));
        assertTrue(server.run("setting Alice config:XPVaultEconomy storage.type foo").contains("must be one of yaml, mysql"));
        server.run("setting Alice xpvaulteconomy:server economy.currency-singular Orb");
        // The saved value is written to config.yml in the data folder.
        assertTrue(java.nio.file.Files.readString(data.resolve("plugins/XPVaultEconomy/config.yml")).contains("Orb"));
        String dashboard = server.run("admin Alice");
        assertTrue(dashboard.contains("/economy admin give <player>") && dashboard.contains("/economy admin reload"), dashboard);
    }

    @Test void pickerChoosesTheRequestTarget() throws Exception {
        start();
        // Carl joins so that the picker offers more than one player.
        server.run("join Carl", "Alice /economy", "panel-click Alice more-request");
        String offered = server.run("panel-click Alice request-player");
        // The picker lists the other online players, not Alice herself.
        assertTrue(offered.contains("Pick a player (Request from): Bob, Carl"), offered);
        // Picking Bob writes his name on the request-player button.
        assertTrue(server.run("pick Alice Bob").contains("button #request-player Asking Bob"));
        server.run("panel-input Alice request-amount 40", "panel-input Alice request-purpose Lunch");
        assertTrue(server.run("panel-click Alice request-send").contains("[Bob] Alice asks you for 40 XP: Lunch"));
    }
}
