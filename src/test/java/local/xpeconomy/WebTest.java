/*
 * Before each test, starts a full-mode server with Alice as operator holding 500 XP and Bob
 * holding none, and closes it after. Tests get a player's web link from the /economy web command,
 * call routes over loopback HTTP while ticking the server, and check JSON bodies and status codes.
 * Other tests check that balance changes and reloads are pushed to the live route, that the web
 * setting switches the page off, and that the client HUD follows the balance and the player's
 * toggles.
 */
package local.xpeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web page over HTTP on loopback, and the client HUD. */
class WebTest {
    @TempDir Path data;
    private StandInRun server;
    /**
     * One HTTP client serves every request of a test.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach void start() throws Exception {
        server = new StandInRun(data, false);
        server.run("op Alice on", "join Alice", "join Bob", "xp Alice 500", "tick 20");
    }

    @AfterEach void stop() { server.close(); }

    /** The page link the player is given. */
    private String link(String player) {
        String shown = server.run(player + " /economy web");
        // The greedy leading .* makes this pick the last "Web page:" in the output; with no match
        // replaceAll returns the whole output unchanged.
        return shown.replaceAll("(?s).*Web page: (\\S+).*", "$1");
    }

    /** Sends the request while the server keeps ticking, as the main thread answers request.sync. */
    private HttpResponse<String> call(String link, String route, String postBody) throws Exception {
        String base = link.substring(0, link.indexOf('?'));
        String token = link.substring(link.indexOf("token="));
        String url = base.replaceAll("/$", "") + route + (route.contains("?") ? "&" : "?") + token;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (postBody != null) request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        // The request is sent asynchronously so this thread stays free to tick the server; the
        // short sleep keeps the loop from spinning.
        CompletableFuture<HttpResponse<String>> answer = http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
        while (!answer.isDone()) {
            server.run("tick");
            Thread.sleep(5);
        }
        return answer.get();
    }

    @Test void routesAnswerForTheSession() throws Exception {
        String alice = link("Alice");
        assertTrue(call(alice, "/account", null).body().contains("\"balance\":500"));
        // Bob appears in the top list even with 0 XP.
        assertTrue(call(alice, "/top?page=1", null).body().contains("\"name\":\"Bob\""));
        assertTrue(call(alice, "/lookup?name=Bob", null).body().contains("\"balance\":0"));
        assertTrue(call(alice, "/meta", null).body().contains("\"admin\":true"));
        assertEquals(404, call(alice, "/lookup?name=Nobody", null).statusCode());
        String pay = "{\"target\":\"Bob\",\"amount\":\"10\",\"requestId\":\"request-0001\"}";
        assertEquals(200, call(alice, "/pay", pay).statusCode());
        // The same requestId is sent twice and both calls answer 200, yet Bob ends with 10 XP, so
        // the repeat pays nothing.
        assertEquals(200, call(alice, "/pay", pay).statusCode());
        assertTrue(server.run("xp Bob").contains("total 10 XP"), "the same request id pays once");
        // 100000 is far above Alice's remaining 490, so the payment is refused with 409.
        assertEquals(409, call(alice, "/pay", "{\"target\":\"Bob\",\"amount\":\"100000\"}").statusCode());
        assertEquals(400, call(alice, "/pay", "{bad").statusCode());
        assertTrue(call(alice, "/admin/info", null).body().contains("\"accounts\":2"));
        String give = "{\"action\":\"give\",\"target\":\"Bob\",\"amount\":\"7\",\"requestId\":\"admin-0001\"}";
        // Bob was never made operator, so his own session gets 403 on an admin route; Alice's call
        // then raises Bob from 10 to 17.
        assertEquals(403, call(link("Bob"), "/admin/change", give).statusCode());
        assertEquals(200, call(alice, "/admin/change", give).statusCode());
        assertTrue(server.run("xp Bob").contains("total 17 XP"));
    }

    @Test void balanceChangesArePushedAndTheSwitchStopsThePage() throws Exception {
        String alice = link("Alice");
        // 500 + 25 = 525 must reach the live route after the ticks.
        server.run("/economy admin give Alice 25", "tick 25");
        assertTrue(call(alice, "/live", null).body().contains("\"balance\":525"));
        server.run("/economy admin reload");
        assertTrue(call(alice, "/live", null).body().contains("\"config\""));
        // Once web.enabled is set to false, the command reports the page as switched off and the
        // existing link answers 404.
        server.run("setting Alice config:XPVaultEconomy web.enabled false");
        assertTrue(server.run("Alice /economy web").contains("switched off"));
        assertEquals(404, call(alice, "/account", null).statusCode());
    }

    @Test void hudFollowsTheBalanceAndItsToggles() throws Exception {
        assertTrue(server.run("hud Alice").contains("500 XP"));
        server.run("/economy admin give Alice 25", "tick 25");
        assertTrue(server.run("hud Alice").contains("525 XP"));
        // Bob turns on payment toasts before Alice pays him 5, so his HUD must then show a toast.
        server.run("setting Bob xpvaulteconomy:client payment-toast true", "Alice /pay Bob 5", "press Alice 1");
        assertTrue(server.run("hud Bob").contains("toast"));
        // With client-hud off for Alice, the account element must be gone from her HUD after the
        // ticks.
        server.run("setting Alice xpvaulteconomy:client client-hud false", "tick 25");
        assertFalse(server.run("hud Alice").contains("\"id\":\"account\""));
    }
}
